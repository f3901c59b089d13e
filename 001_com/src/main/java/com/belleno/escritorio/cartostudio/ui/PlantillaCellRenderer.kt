/*
 * Builds an HTML list label for each Plantilla, translating its nombre and descripcion through
 * Idiomas.t, while the default renderer applies selection and focus styling.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Plantilla
import com.belleno.escritorio.ui.Idiomas
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList

/** Nombre en negrita + descripción corta bajo él. */
internal class PlantillaCellRenderer : DefaultListCellRenderer() {
    override fun getListCellRendererComponent(
        list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean,
    ): Component {
        val p = value as? Plantilla
        // The html wrapper makes the Swing label draw the bold name and a smaller description on
        // two lines; non-Plantilla values show blank.
        val texto = if (p != null) {
            "<html><b>${Idiomas.t(p.nombre)}</b><br><span style='font-size:9px'>${Idiomas.t(p.descripcion)}</span></html>"
        } else ""
        return super.getListCellRendererComponent(list, texto, index, isSelected, cellHasFocus)
    }
}
