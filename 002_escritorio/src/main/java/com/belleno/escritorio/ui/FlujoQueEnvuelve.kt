package com.belleno.escritorio.ui

import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JPanel

/** FlowLayout que calcula su tamaño según las filas en que envuelve a los hijos dentro del ancho
 *  disponible, en vez de medirlos en una sola fila. */
class FlujoQueEnvuelve(alineacion: Int = LEFT, separacionH: Int = 6, separacionV: Int = 8)
    : FlowLayout(alineacion, separacionH, separacionV) {

    override fun preferredLayoutSize(destino: Container): Dimension = medir(destino, preferido = true)
    override fun minimumLayoutSize(destino: Container): Dimension {
        val m = medir(destino, preferido = false)
        m.width -= hgap + 1   // minimumLayoutSize debe reportar menos que preferred
        return m
    }

    /** Ancho propio o, si aún es cero, el del primer ancestro con ancho, menos sus márgenes. */
    private fun anchoDisponible(destino: Container): Int {
        if (destino.width > 0) return destino.width
        var padre = destino.parent
        while (padre != null) {
            if (padre.width > 0) {
                val m = padre.insets
                return (padre.width - m.left - m.right).coerceAtLeast(1)
            }
            padre = padre.parent
        }
        // If no ancestor has a width yet, every child fits on one row.
        return Int.MAX_VALUE
    }

    /**
     * The tree lock keeps the child list from changing while it is being measured.
     */
    private fun medir(destino: Container, preferido: Boolean): Dimension = synchronized(destino.treeLock) {
        val m = destino.insets
        val padding = m.left + m.right + hgap * 2
        val ancho = (anchoDisponible(destino) - padding).coerceAtLeast(1)

        var anchoMax = 0
        var altoAcum = 0
        var anchoFila = 0
        var altoFila = 0

        fun cerrarFila() {
            anchoMax = maxOf(anchoMax, anchoFila)
            // vgap goes only between rows, not above the first one.
            if (altoAcum > 0) altoAcum += vgap
            altoAcum += altoFila
        }

        for (i in 0 until destino.componentCount) {
            val hijo = destino.getComponent(i)
            if (!hijo.isVisible) continue
            val d = if (preferido) hijo.preferredSize else hijo.minimumSize
            // A child wider than `ancho` still takes a row of its own. The `anchoFila > 0` check
            // keeps an empty row from being closed.
            if (anchoFila > 0 && anchoFila + d.width > ancho) {
                cerrarFila()
                anchoFila = 0; altoFila = 0
            }
            anchoFila += (if (anchoFila > 0) hgap else 0) + d.width
            altoFila = maxOf(altoFila, d.height)
        }
        // Closes the last row. With no visible children this adds a zero-height row, so the height
        // is insets plus 2 × vgap.
        cerrarFila()

        Dimension(anchoMax + padding, altoAcum + m.top + m.bottom + vgap * 2)
    }
}

/** Panel transparente con FlujoQueEnvuelve; su alto máximo queda limitado al preferido. */
fun panelQueEnvuelve(alineacion: Int = FlowLayout.LEFT,
                     separacionH: Int = 6, separacionV: Int = 6): JPanel {
    return object : JPanel(FlujoQueEnvuelve(alineacion, separacionH, separacionV)) {
        init { isOpaque = false }
        /**
         * Capping the maximum height at the preferred height keeps box-style layouts from
         * stretching the panel vertically. The width stays unlimited.
         */
        override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
    }
}
