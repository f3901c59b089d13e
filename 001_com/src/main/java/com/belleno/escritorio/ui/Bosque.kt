package com.belleno.escritorio.ui

import java.awt.Color
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.util.Random

/**
 * Paisaje de bosque: montañas de fondo y dos hileras de pinos,
 * dibujados dentro del área pedida. La posición de los árboles solo
 * depende de la semilla, así que repintar no mueve el paisaje.
 */
object Bosque {

    fun pintar(
        g0: Graphics2D,
        x: Int,
        y: Int,
        ancho: Int,
        alto: Int,
        tono: Color,
        opacidad: Float,
        semilla: Long = 7L
    ) {
        // An empty or negative area draws nothing.
        if (ancho <= 0 || alto <= 0) return

        // Example: with opacidad 0.8 and f 0.45, alpha is 91. The value is clamped so opacidad
        // above 1 cannot exceed 255.
        fun color(f: Float) = Color(
            tono.red, tono.green, tono.blue,
            (255 * opacidad * f).toInt().coerceIn(0, 255)
        )

        // Hints and clip go on a copy, so the caller's Graphics is left unchanged. The copy is
        // disposed even if painting throws.
        val g = g0.create() as Graphics2D
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.clipRect(x, y, ancho, alto)
            val base = (y + alto).toDouble()

            // — Montañas de fondo.
            g.color = color(0.45f)
            val sierra = Path2D.Double().apply {
                moveTo(x.toDouble(), base)
                lineTo(x.toDouble(), base - alto * 0.42)
                curveTo(x + ancho * 0.25, base - alto * 0.62, x + ancho * 0.45, base - alto * 0.30,
                    x + ancho * 0.62, base - alto * 0.48)
                curveTo(x + ancho * 0.78, base - alto * 0.64, x + ancho * 0.90, base - alto * 0.40,
                    (x + ancho).toDouble(), base - alto * 0.50)
                lineTo((x + ancho).toDouble(), base)
                closePath()
            }
            g.fill(sierra)

            // — Árboles en dos hileras: fondo más tenue y más chico, frente más opaco y más grande.
            val r = Random(semilla)
            g.color = color(0.6f)
            fila(g, r, x, ancho, base, alto * 0.62, alto * 0.22, alto * 0.20)
            g.color = color(1.0f)
            fila(g, r, x, ancho, base, alto * 0.98, alto * 0.38, alto * 0.34)
        } finally {
            g.dispose()
        }
    }

    /** Una hilera de pinos, con la raíz sobre [base] y altos entre [altoMin] y [altoMax]. */
    private fun fila(
        g: Graphics2D, r: Random, x: Int, ancho: Int,
        base: Double, altoMax: Double, altoMin: Double, paso: Double
    ) {
        // Rows start up to one step left of x and run past the right edge, so trees reach both
        // edges. The clip trims them.
        var cx = x - paso * r.nextDouble()
        while (cx < x + ancho + paso) {
            val h = altoMin + (altoMax - altoMin) * r.nextDouble()
            pino(g, cx, base, h)
            // Each step is 0.55 to 1.25 of paso, always positive, so the loop ends.
            cx += paso * (0.55 + r.nextDouble() * 0.7)
        }
    }

    /** Un pino de tres pisos sobre el tronco. */
    private fun pino(g: Graphics2D, cx: Double, base: Double, h: Double) {
        val a = h * 0.36
        val tronco = h * 0.10
        val copa = Path2D.Double()
        for (i in 0 until 3) {
            // Cada piso arranca más abajo y cierra más ancho que el anterior.
            val arriba = base - tronco - h * 0.90 * (1.0 - i * 0.26)
            // Example: tier 0 spans 0.9h down to 0.432h above the trunk. Tier 2 has a negative
            // factor that is clamped to 0, so it closes right at the trunk top.
            val abajo = base - tronco - h * 0.90 * (0.48 - i * 0.24).coerceAtLeast(0.0)
            val media = a * (0.55 + i * 0.25)
            copa.moveTo(cx, arriba)
            copa.lineTo(cx + media, abajo)
            copa.lineTo(cx - media, abajo)
            copa.closePath()
        }
        // The trunk starts 1 px above its top, so it overlaps the lowest tier and leaves no gap.
        copa.append(Rectangle2D.Double(cx - h * 0.025, base - tronco - 1.0, h * 0.05, tronco + 1.0), false)
        g.fill(copa)
    }
}
