@file:JvmName("FlujoQueEnvuelveKt")

package com.belleno.escritorio.ui

import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JPanel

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
