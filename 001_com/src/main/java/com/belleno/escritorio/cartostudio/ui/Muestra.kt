/*
 * Paints a white swatch previewing a symbol style at four times scale, using the component size
 * divided by four as drawing units. The geometry class picks what is drawn through a Java2D
 * surface: a centred point, an S-shaped curve or an inset rectangle.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.render.SuperficieJava2D
import com.belleno.escritorio.cartostudio.simbologia.EstiloDeElemento
import com.belleno.escritorio.cartostudio.simbologia.PlacaDePunto

import java.awt.Color
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D

import kotlin.math.min

/** Vista previa del símbolo: una muestra representativa de su clase. */
class Muestra(
    private val clase: Geometria.Clase,
    var estilo: EstiloDeElemento,
    lado: Int = 40,
) : javax.swing.JComponent() {
    init {
        preferredSize = java.awt.Dimension(lado + 20, lado)
    }

    override fun paintComponent(g0: java.awt.Graphics) {
        val g = (g0.create() as java.awt.Graphics2D)
        g.color = Color.WHITE
        g.fillRect(0, 0, width, height)
        // ampliar la muestra
        val k = 4.0
        g.scale(k, k)
        val w = width / k
        val h = height / k
        val s = SuperficieJava2D(g, k, true)
        when (clase) {
            Geometria.Clase.PUNTO -> {
                // Caps the point size to a share of the height: 0.62 for a marker plate, otherwise
                // 0.8. At a height of 40 px, h is 10, so a marker is capped at 6.2.
                val t = min(estilo.punto.tamanoMm, h * if (estilo.punto.placa == PlacaDePunto.MARCADOR) 0.62 else 0.8)
                estilo.punto.copy(tamanoMm = t).dibujar(s, w / 2, h / 2 + estilo.punto.desplazamientoVisual(t))
            }
            Geometria.Clase.LINEA -> estilo.linea.dibujar(s, Path2D.Double().apply {
                moveTo(1.0, h * 0.7)
                curveTo(w * 0.35, h * 0.1, w * 0.65, h * 0.95, w - 1.0, h * 0.3)
            })
            else -> estilo.poligono.dibujar(s, Rectangle2D.Double(1.0, 1.0, w - 2, h - 2))
        }
        g.dispose()
    }
}
