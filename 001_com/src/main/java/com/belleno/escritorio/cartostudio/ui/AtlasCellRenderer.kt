/*
 * Labels each CapaCarto list entry with its nombre and numeroDeElementos, leaving colours,
 * selection and focus to Swing's default list renderer.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList

internal class AtlasCellRenderer : DefaultListCellRenderer() {
    override fun getListCellRendererComponent(
        list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean,
    ): Component {
        val capa = value as? CapaCarto
        // A layer "Ríos" with 12 elements shows "Ríos (12)"; any other value, null included, shows
        // a blank label.
        val texto = if (capa != null) "${capa.nombre} (${capa.numeroDeElementos})" else ""
        return super.getListCellRendererComponent(list, texto, index, isSelected, cellHasFocus)
    }
}
