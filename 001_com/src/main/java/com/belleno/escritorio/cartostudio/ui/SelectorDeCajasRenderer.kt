/*
 * Renders a CajasRapidas.Rapida as its translated nombre with the icon from
 * AccionesDeCuadro.icono. Any other value shows its toString, and null shows an empty label.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.CajasRapidas
import com.belleno.escritorio.ui.Idiomas
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList

class SelectorDeCajasRenderer : DefaultListCellRenderer() {
    override fun getListCellRendererComponent(
        l: JList<*>?, v: Any?, i: Int, s: Boolean, fo: Boolean,
    ): Component {
        val rap = v as? CajasRapidas.Rapida
        val texto = rap?.let { Idiomas.t(it.nombre) } ?: v?.toString() ?: ""
        // The base renderer clears its icon for values that are not an Icon, so a reused cell
        // keeps no stale icon.
        val c = super.getListCellRendererComponent(l, texto, i, s, fo) as DefaultListCellRenderer
        if (rap != null) c.icon = AccionesDeCuadro.icono(rap)
        return c
    }
}
