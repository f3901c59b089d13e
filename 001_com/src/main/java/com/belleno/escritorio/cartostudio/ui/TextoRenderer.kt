package com.belleno.escritorio.cartostudio.ui

import java.awt.Component

import javax.swing.DefaultListCellRenderer
import javax.swing.JList

/**
 * Muestra un valor con el texto que elija una función.
 */
class TextoRenderer(private val texto: (Any?) -> String) : DefaultListCellRenderer() {
    /**
     * Only the shown text changes; selection and focus styling still come from
     * DefaultListCellRenderer.
     */
    override fun getListCellRendererComponent(
        l: JList<*>?, v: Any?, i: Int, s: Boolean, f: Boolean
    ): Component = super.getListCellRendererComponent(l, texto(v), i, s, f)
}
