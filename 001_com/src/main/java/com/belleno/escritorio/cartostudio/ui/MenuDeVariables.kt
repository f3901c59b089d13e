/*
 * Each call builds a new popup listing every Variables.DISPONIBLES entry as {{key}} beside its
 * translated description. Choosing an entry inserts {{key}} at the caret position read at click
 * time, not when the menu was built.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Variables
import com.belleno.escritorio.ui.Idiomas
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JTextArea

class MenuDeVariables(private val area: JTextArea) : () -> Unit {
    override fun invoke() {
        val m = JPopupMenu()
        for ((clave, desc) in Variables.DISPONIBLES) {
            val item = JMenuItem("{{$clave}}  —  ${Idiomas.t(desc)}")
            item.addActionListener { area.insert("{{$clave}}", area.caretPosition) }
            m.add(item)
        }
        // Coordinates 0 and area.height open the menu just below the area's lower-left corner.
        m.show(area, 0, area.height)
    }
}
