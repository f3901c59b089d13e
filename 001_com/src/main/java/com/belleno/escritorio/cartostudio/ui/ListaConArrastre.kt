package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.ui.Tema

/**
 * La lista que reordena con arrastre: pinta una línea de resina en el
 * borde de la fila donde caería, y una gota al inicio.
 */
internal class ListaConArrastre(
    private val panel: PanelDeCapas,
    modelo: javax.swing.DefaultListModel<PanelDeCapas.Fila>,
) : javax.swing.JList<PanelDeCapas.Fila>(modelo) {
    override fun paintComponent(g: java.awt.Graphics) {
        super.paintComponent(g)
        // Draw only while both indices are set and differ, so a row dropped on itself gets no
        // marker.
        if (panel.destinoDelArrastre >= 0 && panel.origenDelArrastre >= 0 &&
            panel.destinoDelArrastre != panel.origenDelArrastre
        ) {
            val r = getCellBounds(panel.destinoDelArrastre, panel.destinoDelArrastre) ?: return
            val abajo = panel.destinoDelArrastre > panel.origenDelArrastre
            // Moving down, the line sits on the target row's bottom edge; moving up, on its top
            // edge.
            val y = if (abajo) r.y + r.height - 2 else r.y
            val g2 = g as java.awt.Graphics2D
            g2.color = Tema.RESINA
            g2.fillRect(4, y, width - 8, 3)
            g2.fillOval(0, y - 3, 9, 9)
        }
    }
}
