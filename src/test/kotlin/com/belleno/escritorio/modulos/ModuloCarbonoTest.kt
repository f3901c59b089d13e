/*
 * Loads a census of two PINUOO trees through Ordenes commands, then drives the carbon screen. It
 * shows the module, picks that census as the source and presses "Calcular carbono". It then
 * expects a results row with PINUOO in the first column and 2 in the second.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.automatizacion.Ordenes
import com.belleno.escritorio.automatizacion.Ordenes.bien
import com.belleno.escritorio.modulos.carbono.CarbonoDelInventario
import com.belleno.escritorio.modulos.carbono.ModuloCarbono
import com.belleno.escritorio.ui.BarraEstado
import javax.swing.JComboBox
import kotlin.test.Test
import kotlin.test.assertTrue

/** Carbono: elegido un censo como origen, «Calcular carbono» pinta su biomasa por especie. */
class ModuloCarbonoTest {

    @Test
    fun `el carbono del censo elegido sale por especie`() = Ordenes.conDatos {
        bien("censo.crear", "nombre" to "Censo para carbono en pantalla", "area_ha" to 1.0)
        bien(
            "censo.arboles_cargar", "inventario" to "Censo para carbono en pantalla", "especie" to listOf("PINUOO"),
            "dap" to listOf(25.0, 35.0), "altura" to listOf(14.0, 19.0),
        )
        val modulo = ModuloCarbono(BarraEstado())
        val raiz = modulo.componente()
        // The source combo is found by its current item being a CarbonoDelInventario.Fuente, so it
        // must already hold items when searched, and alMostrar is called before that.
        modulo.alMostrar()
        val origen = todos(raiz).filterIsInstance<JComboBox<*>>().first { it.selectedItem is CarbonoDelInventario.Fuente }
        // The item is matched by its text ending with the census name, so any text that comes
        // before the name in the item's label is ignored.
        origen.selectedItem = (0 until origen.itemCount).map { origen.getItemAt(it) }
            .first { it.toString().endsWith("Censo para carbono en pantalla") }
        pulsar(raiz, "Calcular carbono")
        assertTrue(filas(raiz).any { t -> t.any { it[0] == "PINUOO" && it[1] == "2" } })
    }
}
