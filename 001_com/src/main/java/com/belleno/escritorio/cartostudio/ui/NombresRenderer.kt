/*
 * List cell renderer that shows each value as the label texto gives it, passed through Idiomas.t,
 * with default Swing rendering otherwise.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.ui.Idiomas

import java.awt.Component

import javax.swing.DefaultListCellRenderer
import javax.swing.JList

class NombresRenderer internal constructor(private val texto: (Any) -> String) : DefaultListCellRenderer() {
    override fun getListCellRendererComponent(
            list: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean
    ): Component {
        // A null value reaches texto as an empty string, so texto must accept a String there.
        return super.getListCellRendererComponent(list, Idiomas.t(texto(value ?: "")), index, selected, focus)
    }
}
