package com.belleno.escritorio.modulos

import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.Idiomas
import java.awt.Component
import java.awt.Container
import javax.swing.JComboBox
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

/** Ajustes: elegir el idioma en su lista lo aplica al momento y queda guardado. */
class ModuloAjustesTest {

    private fun todos(c: Component): List<Component> =
        listOf(c) + ((c as? Container)?.components?.flatMap { todos(it) } ?: emptyList())

    @Test
    fun `elegir ingles traduce y lo guarda`() {
        Preferencias.usarCarpeta(createTempDirectory("ajustes").toFile())
        try {
            val idiomas = todos(ModuloAjustes().componente()).filterIsInstance<JComboBox<*>>().single()
            idiomas.selectedIndex = Idiomas.DISPONIBLES.indexOfFirst { it.first == "en" }
            assertEquals("Save", Idiomas.t("Guardar"))
            assertEquals("en", Preferencias.idioma())
        } finally {
            Idiomas.usar("auto")
            Preferencias.usarCarpeta(null)
        }
    }
}
