/*
 * Mouse listener for the category table: double-clicking column 1 opens a color chooser seeded
 * with that category's point color. A confirmed color replaces the category's style, refreshes
 * that row and rebuilds the chosen symbology.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import com.belleno.escritorio.ui.Idiomas

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JColorChooser
import javax.swing.JComboBox
import javax.swing.JTable

import kotlin.jvm.internal.Ref

class SelectorDeColorCategoria internal constructor(
    private val tablaCat: JTable,
    private val modeloCat: DialogosDeCapa.TablaDeClases,
    private val elegida: Ref.ObjectRef<Simbologia?>,
    private val campoCat: JComboBox<String>
) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        val f = tablaCat.rowAtPoint(e.point)
        // rowAtPoint returns -1 outside any row, so only double clicks on an actual row in column
        // 1 get through.
        if (e.clickCount != 2 || f < 0 || tablaCat.columnAtPoint(e.point) != 1) return
        val cat = modeloCat.categorias[f]
        // showDialog returns null on cancel, in which case nothing changes.
        JColorChooser.showDialog(tablaCat, Idiomas.t("Color"), cat.estilo.punto.color)?.let { c ->
            modeloCat.categorias[f] = cat.copy(estilo = cat.estilo.enColor(c))
            modeloCat.fireTableRowsUpdated(f, f)
            // Rebuilt from the updated list so the stored symbology carries the new color.
            elegida.element = Simbologia.Categorias(campoCat.selectedItem as? String ?: "", modeloCat.categorias, null)
        }
    }
}
