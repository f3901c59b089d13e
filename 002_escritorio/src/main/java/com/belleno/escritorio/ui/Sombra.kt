/*
 * Paints a Swing border as a soft drop shadow of difusion stacked rounded outlines at rising
 * alpha, then an optional fill and outline on a shape inset by difusion. The insets reserve margen
 * plus difusion on each side, so content stays clear of the shadow band.
 */
package com.belleno.escritorio.ui

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import javax.swing.border.AbstractBorder

class Sombra(
    private val radio: Int = 12,
    private val difusion: Int = 6,
    private val caida: Int = 1,
    private val relleno: Color? = null,
    private val borde: Color? = Tema.LINEA,
    private val margen: Insets = Insets(10, 12, 12, 12)
) : AbstractBorder() {
    private companion object {
        /**
         * A getter, so the palette colour is read again on every paint.
         */
        private val SOMBRA get() = Tema.paleta.sombra
    }

    override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, ancho: Int, alto: Int) {
        // Drawing on a copy that is disposed in finally keeps the hints, composite and stroke out
        // of the caller's Graphics.
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            // Capas superpuestas con alfa variable simulan el desenfoque.
            for (paso in difusion downTo 1) {
                // Roughly 0.02 times the layer's position from the outside: with difusion 6, paso
                // 6 gives 0.02 and paso 1 gives 0.12. With difusion 0 the loop is skipped.
                val alfa = 0.02f * (difusion - paso + 1) / difusion * difusion
                g2.composite = AlphaComposite.getInstance(
                    AlphaComposite.SRC_OVER,
                    alfa.coerceIn(0f, 1f)
                )
                g2.color = SOMBRA
                g2.stroke = BasicStroke(paso.toFloat())
                // Outer layers are wide and faint, inner ones thin and darker. caida lowers each
                // layer's top edge while its bottom edge stays put, and no size drops below one
                // pixel.
                g2.draw(
                    RoundRectangle2D.Double(
                        x + difusion - paso + 1.0,
                        y + difusion - paso + 1.0 + caida,
                        (ancho - 2 * (difusion - paso) - 2).toDouble().coerceAtLeast(1.0),
                        (alto - 2 * (difusion - paso) - 2 - caida).toDouble().coerceAtLeast(1.0),
                        radio.toDouble(), radio.toDouble()
                    )
                )
            }
            // Opaque again, so the fill and outline ignore the last layer's alpha.
            g2.composite = AlphaComposite.SrcOver
            // The half-pixel offset centres the 1-pixel stroke on pixels: ancho 100 and difusion 6
            // give x+6.5 and width 87.
            val forma = RoundRectangle2D.Double(
                x + difusion + 0.5,
                y + difusion + 0.5,
                (ancho - 2 * difusion - 1).toDouble().coerceAtLeast(1.0),
                (alto - 2 * difusion - 1).toDouble().coerceAtLeast(1.0),
                radio.toDouble(), radio.toDouble()
            )
            if (relleno != null) {
                g2.color = relleno
                g2.fill(forma)
            }
            if (borde != null) {
                g2.color = borde
                g2.stroke = BasicStroke(1f)
                g2.draw(forma)
            }
        } finally {
            g2.dispose()
        }
    }

    override fun getBorderInsets(c: Component): Insets = Insets(
        margen.top + difusion, margen.left + difusion,
        margen.bottom + difusion, margen.right + difusion
    )

    override fun getBorderInsets(c: Component, insets: Insets): Insets {
        insets.set(
            margen.top + difusion, margen.left + difusion,
            margen.bottom + difusion, margen.right + difusion
        )
        return insets
    }

    override fun isBorderOpaque(): Boolean = false
}
