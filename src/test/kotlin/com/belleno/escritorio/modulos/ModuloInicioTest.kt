/*
 * Creates one census inventory in a temporary folder and checks the home screen. The figure beside
 * the "Inventarios por censo" label must equal the grouped count of saved census inventories.
 * Clicking the Ahusamiento card must report "ahusamiento" to the callback passed to ModuloInicio.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import java.awt.BorderLayout
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

/** Inicio: sus cifras cuentan lo guardado y cada tarjeta lleva a su módulo. */
class ModuloInicioTest {

    @Test
    fun `cuenta los inventarios por censo y la tarjeta abre su modulo`() {
        InventariosCenso.usarCarpeta(createTempDirectory("inicio").toFile())
        val inv = InventariosCenso.nuevo("Inicio")
        try {
            val elegidos = mutableListOf<String>()
            val modulo = ModuloInicio { elegidos += it }
            val raiz = modulo.componente()
            modulo.alMostrar()

            val rotulo = todos(raiz).filterIsInstance<Etiqueta>()
                .first { it.text.equals(Idiomas.t("Inventarios por censo"), ignoreCase = true) }
            // The figure is the CENTER child of the label's parent BorderLayout panel, so moving
            // the label out of that panel breaks this lookup.
            val cifra = ((rotulo.parent as JPanel).layout as BorderLayout).getLayoutComponent(BorderLayout.CENTER) as JLabel
            assertEquals("%,d".format(InventariosCenso.lista.size), cifra.text)

            val tarjeta = todos(raiz).filterIsInstance<Etiqueta>().first { it.text == Idiomas.t("Ahusamiento") }
            // The card is a label rather than a button, so a MOUSE_CLICKED event with one click is
            // dispatched to it directly.
            tarjeta.dispatchEvent(MouseEvent(tarjeta, MouseEvent.MOUSE_CLICKED, 0L, 0, 1, 1, 1, false))
            assertEquals(listOf("ahusamiento"), elegidos)
        } finally {
            InventariosCenso.borrar(inv)
            InventariosCenso.usarCarpeta(null)
        }
    }
}
