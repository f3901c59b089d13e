package com.belleno.escritorio.ui

import com.belleno.escritorio.modulos.todos
import com.belleno.escritorio.proyecto.Proyectos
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
            val panel = PanelDeProyectos(
                alElegir = { Proyectos.activar(it?.id) }, alCerrar = {}, alPedirAcciones = { _, _, _, _ -> }, alNuevo = {},
            )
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
}
