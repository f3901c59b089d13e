/*
 * List cell renderer for line types: each TipoDeLineaCarto is shown with its translated name and
 * an IconoDibujado of size 48 that draws the base style using that type.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.simbologia.EstiloDeLinea
import com.belleno.escritorio.cartostudio.simbologia.TipoDeLineaCarto
import com.belleno.escritorio.ui.Idiomas

import java.awt.Component

import javax.swing.DefaultListCellRenderer
import javax.swing.JList

class RendererDeLineas internal constructor(private val base: () -> EstiloDeLinea) : DefaultListCellRenderer() {
    override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean): Component {
        val t = value as? TipoDeLineaCarto
        // The default renderer clears the icon for non-Icon values, so anything that is not a line
        // type shows empty text and no icon.
        val c = super.getListCellRendererComponent(list, t?.let { Idiomas.t(it.nombre) } ?: "", index, selected, focus) as DefaultListCellRenderer
        // A new icon is built on each call, and base is read only when the icon paints, so the
        // sample follows the current style.
        if (t != null) c.icon = IconoDibujado(48, DibujoMuestraLinea(base, t))
        return c
    }
}
