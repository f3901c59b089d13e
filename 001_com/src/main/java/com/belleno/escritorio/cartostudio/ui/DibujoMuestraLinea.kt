/*
 * Draws a line-style sample: it copies the base style with this sample's line type and strokes it
 * along a horizontal path across the middle of the scaled area.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.render.SuperficieJava2D
import com.belleno.escritorio.cartostudio.simbologia.EstiloDeLinea
import com.belleno.escritorio.cartostudio.simbologia.TipoDeLineaCarto

import java.awt.Graphics2D
import java.awt.geom.Path2D

internal class DibujoMuestraLinea(private val base: () -> EstiloDeLinea, private val tipo: TipoDeLineaCarto) : (Graphics2D, Double) -> Unit {
    override fun invoke(g: Graphics2D, lado: Double) {
        val k = 4.0
        g.scale(k, k)
        val b = base()
        // Same style with the sample's line type; the sixth field is cleared.
        val linea = b.copy(tipo, b.component2(), b.component3(), b.component4(), b.component5(), null)
        val s = SuperficieJava2D(g, k, true)
        val camino = Path2D.Double().apply {
            // Path coordinates are in scaled units: for lado 48 the line runs from x 1.5 to 10.5
            // at y 6.
            moveTo(1.5, lado / k / 2)
            lineTo(lado / k - 1.5, lado / k / 2)
        }
        linea.dibujar(s, camino)
    }
}
