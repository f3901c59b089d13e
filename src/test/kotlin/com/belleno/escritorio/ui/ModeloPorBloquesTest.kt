/*
 * Fills a two-column model with three rows and enables history. One porBloque then inserts a row
 * and removes another, and deshacer and rehacer must restore the exact rows from before and after.
 */
package com.belleno.escritorio.ui

import kotlin.test.Test
import kotlin.test.assertEquals

/** Las tablas con historial: deshacer y rehacer un bloque que mueve filas. */
class ModeloPorBloquesTest {

    private fun valores(m: ModeloPorBloques) = (0 until m.rowCount).map { f -> (0 until m.columnCount).map { m.getValueAt(f, it) } }

    @Test
    fun `deshacer un bloque que inserta y quita filas por el medio deja la tabla como estaba`() {
        val m = ModeloPorBloques(arrayOf("Especie", "DAP"), 0)
        listOf("PINUOO" to "30", "QUERCUS" to "25", "CUPRLU" to "18").forEach { (e, d) -> m.addRow(arrayOf(e, d)) }
        m.activarHistorial()
        val antes = valores(m)
        // Inserting at 0 shifts the rows down, so row 2 is then QUERCUS. The block leaves ABIES,
        // PINUOO, CUPRLU.
        m.porBloque { m.insertRow(0, arrayOf("ABIES", "40")); m.removeRow(2) }
        val despues = valores(m)
        m.deshacer()
        assertEquals(antes, valores(m))
        m.rehacer()
        assertEquals(despues, valores(m))
    }
}
