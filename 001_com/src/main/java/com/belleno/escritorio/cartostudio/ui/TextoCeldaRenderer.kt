package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.ui.Idiomas

import java.awt.Component

import javax.swing.DefaultListCellRenderer
import javax.swing.JList

/** Las listas muestran el texto de cada valor traducido al idioma de la interfaz; solo cambia la
 *  visualización, el valor guardado sigue siendo el mismo. */
class TextoCeldaRenderer(private val texto: (Any) -> String) : DefaultListCellRenderer() {
    /**
     * A null value reaches the text function as an empty string, and its result passes through
     * Idiomas.t before drawing.
     */
    override fun getListCellRendererComponent(
        l: JList<*>?, v: Any?, i: Int, s: Boolean, f: Boolean,
    ): Component =
        super.getListCellRendererComponent(l, Idiomas.t(texto(v ?: "")), i, s, f)
}
