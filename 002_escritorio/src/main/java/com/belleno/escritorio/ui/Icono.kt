/*
 * Paints the application icon from shapes sized as fractions of the side, so each size is drawn
 * directly rather than scaled. Layers go in a fixed order, with later ones covering earlier: a
 * rounded gradient background, faint rings from 32 px up, then the pine. imagenes renders one
 * image per listed size.
 */
package com.belleno.escritorio.ui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.GeneralPath
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage

object Icono {

    val TAMANOS = listOf(16, 20, 24, 32, 40, 48, 64, 128, 256)

    fun imagenes(): List<BufferedImage> = TAMANOS.map { dibujar(it) }

    fun dibujar(lado: Int): BufferedImage {
        val img = BufferedImage(lado, lado, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)

        val s = lado.toDouble()
        fondo(g, s)
        if (lado >= 32) anillos(g, s)   // los anillos solo a partir de 32 px
        pino(g, s)
        g.dispose()
        return img
    }

    private fun fondo(g: Graphics2D, s: Double) {
        // The corner radius scales with the side: 64 px gives 15.36.
        val radio = s * 0.24
        g.paint = GradientPaint(0f, 0f, Color(94, 68, 50), 0f, s.toFloat(), Color(58, 41, 30))
        g.fill(RoundRectangle2D.Double(0.0, 0.0, s, s, radio, radio))
    }

    // Anillos de crecimiento
    private fun anillos(g: Graphics2D, s: Double) {
        // An alpha of 26 out of 255 keeps the rings faint.
        g.color = Color(255, 255, 255, 26)
        g.stroke = BasicStroke((s * 0.018).toFloat())
        val cx = s * 0.30
        val cy = s * 0.78
        // The centre sits low on the left and the larger radii reach past the edges, so only arcs
        // show.
        for (f in listOf(0.30, 0.46, 0.62, 0.80)) {
            val r = s * f
            g.draw(Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2))
        }
    }

    /** El pino: tronco y tres copas. */
    private fun pino(g: Graphics2D, s: Double) {
        val cx = s * 0.50
        // tronco
        g.color = Color(200, 135, 60)
        val tronco = s * 0.075
        g.fill(RoundRectangle2D.Double(cx - tronco / 2, s * 0.66, tronco, s * 0.19, tronco * 0.5, tronco * 0.5))
        // tres copas, de abajo hacia arriba
        val copas = listOf(
            Triple(0.72, 0.40, Color(47, 93, 62)),
            Triple(0.56, 0.33, Color(56, 110, 73)),
            Triple(0.40, 0.25, Color(68, 131, 87)),
            )
        // Each crown is a triangle with its apex 0.30 of the side above its base. At 100 px the
        // crowns span y 42-72, 26-56 and 10-40, so they overlap, and the bottom one covers the top
        // of the trunk at 66.
        for ((baseY, medioAncho, color) in copas) {
            val altura = s * 0.30
            val camino = GeneralPath()
            camino.moveTo(cx, s * baseY - altura)
            camino.lineTo(cx + s * medioAncho, s * baseY)
            camino.lineTo(cx - s * medioAncho, s * baseY)
            camino.closePath()
            g.color = color
            g.fill(camino)
        }
    }
}
