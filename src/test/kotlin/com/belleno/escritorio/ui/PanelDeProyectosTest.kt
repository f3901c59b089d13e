/*
 * Two checks on projects kept in a temporary folder. Typing "roble" in the panel's search field
 * leaves one project, and elegirSeleccionada opens it through alElegir. Separately, a truncated
 * proyectos.json must stay unchanged after crear.
 */
package com.belleno.escritorio.ui

import com.belleno.escritorio.modulos.todos
import com.belleno.escritorio.proyecto.Proyectos
import java.io.File
import javax.swing.JList
import javax.swing.JTextField
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

/** La ventana de proyectos: lo escrito en su buscador filtra la lista y Intro abre el que queda. */
class PanelDeProyectosTest {

    @Test
    fun `buscar un proyecto y elegirlo lo deja abierto`() {
        Proyectos.usarCarpeta(createTempDirectory("proyectos").toFile())
        try {
            Proyectos.crear("Finca El Roble")
            Proyectos.crear("Monte Alto")
            // Only alElegir does anything here: it activates the chosen project by its id, which
            // is how activo() later reports it.
            val panel = PanelDeProyectos(
                alElegir = { Proyectos.activar(it?.id) }, alCerrar = {}, alPedirAcciones = { _, _, _, _ -> }, alNuevo = {},
            )
            // The lowercase "roble" still has to match "Finca El Roble", so the filter must ignore
            // case.
            todos(panel).filterIsInstance<JTextField>().first().text = "roble"
            val lista = todos(panel).filterIsInstance<JList<*>>().single()
            assertEquals(1, lista.model.size)
            panel.elegirSeleccionada()
            assertEquals("Finca El Roble", Proyectos.activo()?.nombre)
        } finally {
            Proyectos.activar(null)
            Proyectos.usarCarpeta(null)
        }
    }

    @Test
    fun `un registro que no se puede leer no se pisa al crear un proyecto`() {
        val carpeta = createTempDirectory("proyectos").toFile()
        // Un registro cortado a medias: no se lee, y tampoco se debe sobrescribir.
        val registro = File(carpeta, "proyectos.json")
        // The JSON stops partway through the members array, with no closing brackets or braces.
        val cortado = "{\"proyectos\": [{\"id\": \"a1\", \"nombre\": \"Finca El Roble\", \"miembros\": [\"censo:7\""
        registro.writeText(cortado, Charsets.UTF_8)
        Proyectos.usarCarpeta(carpeta)
        try {
            Proyectos.crear("Monte Alto")
            assertEquals(cortado, registro.readText(Charsets.UTF_8))
        } finally {
            Proyectos.usarCarpeta(null)
        }
    }
}
