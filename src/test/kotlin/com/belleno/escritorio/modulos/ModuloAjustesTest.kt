/*
 * Checks that choosing English in the settings screen's single combo box translates labels
 * straight away and saves "en" in the preferences, which point at a temporary folder.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.Idiomas
import javax.swing.JComboBox
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

/** Ajustes: elegir el idioma en su lista lo aplica al momento y queda guardado. */
class ModuloAjustesTest {

    @Test
    fun `elegir ingles traduce y lo guarda`() {
        Preferencias.usarCarpeta(createTempDirectory("ajustes").toFile())
        try {
            val idiomas = todos(ModuloAjustes().componente()).filterIsInstance<JComboBox<*>>().single()
            // The index is looked up by the code "en" in Idiomas.DISPONIBLES, so the order of
            // languages in that list does not matter here.
            idiomas.selectedIndex = Idiomas.DISPONIBLES.indexOfFirst { it.first == "en" }
            assertEquals("Save", Idiomas.t("Guardar"))
            assertEquals("en", Preferencias.idioma())
        } finally {
            Idiomas.usar("auto")
            Preferencias.usarCarpeta(null)
        }
    }
}
