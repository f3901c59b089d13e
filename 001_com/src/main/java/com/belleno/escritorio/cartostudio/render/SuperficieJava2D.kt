package com.belleno.escritorio.cartostudio.render

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import kotlin.math.max
import kotlin.math.sqrt

/**
 * `Superficie` sobre un `Graphics2D`. Configura antialias y calidad de render
 * una sola vez, al construirse.
 */
class SuperficieJava2D(
    private val g: Graphics2D,
    override val pixelesPorMm: Double,
    override val esPantalla: Boolean = false,
) : Superficie {
    /**
     * The hints are set on the Graphics2D passed in, so they stay on it after this surface is
     * discarded.
     */
    init {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
        // Sólo la vista de pantalla alejada normaliza los trazos; el resto
        // (vista cercana y toda exportación) los conserva puros.
        g.setRenderingHint(
            RenderingHints.KEY_STROKE_CONTROL,
            if (esPantalla && pixelesPorMm < PIXELES_POR_MM_ALEJADO)
                RenderingHints.VALUE_STROKE_NORMALIZE
            else
                RenderingHints.VALUE_STROKE_PURE,
        )
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    }

    /**
     * Only transformation and clip are stacked; restaurar does not bring back the color, stroke,
     * font or composite set by the drawing calls.
     */
    private val pila = ArrayDeque<Pair<AffineTransform, java.awt.Shape?>>()

    override fun guardar() { pila.addLast(g.transform to g.clip) }

    override fun restaurar() {
        // An unmatched restaurar is ignored instead of throwing.
        val (t, c) = pila.removeLastOrNull() ?: return
        g.transform = t
        g.clip = c
    }

    override fun transformar(t: AffineTransform) { g.transform(t) }

    override fun recortar(forma: java.awt.Shape) { g.clip(forma) }

    override fun rellenar(forma: java.awt.Shape, color: Color) {
        if (color.alpha == 0) return
        g.color = color
        g.fill(forma)
    }

    override fun trazar(forma: java.awt.Shape, trazo: Trazo) {
        // This check runs before comoStroke, so a width of zero or less draws nothing here rather
        // than a 0.001 mm line.
        if (trazo.color.alpha == 0 || trazo.grosorMm <= 0.0) return
        val s = trazo.comoStroke()
        // Ancho efectivo del trazo en píxeles, medido con la transformación actual.
        // En pantalla, un trazo sub-píxel se sube a 1 px y se compensa bajando
        // su opacidad; fuera de pantalla se dibuja tal cual.
        val px = if (esPantalla) s.lineWidth * escalaActual() else Double.MAX_VALUE
        // Off screen px is Double.MAX_VALUE, so this branch only runs on screen. Example: 0.1 mm
        // at a scale of 4 gives 0.4 px, opacity √0.4 ≈ 0.63 and a 0.25 mm stroke.
        if (px < GROSOR_MINIMO_PX) {
            // Below 0.25 px the square root drops under 0.5 and the floor applies.
            val f = max(OPACIDAD_MINIMA, sqrt(px / GROSOR_MINIMO_PX)) // opacidad ∝ √ancho, con un mínimo
            g.color = trazo.color.conOpacidad(f)
            g.stroke = s.alMenosUnPixel()
        } else {
            g.color = trazo.color
            g.stroke = s
        }
        g.draw(forma)
    }

    /** Escala efectiva de la transformación actual (√|det|): píxeles por
     *  unidad del espacio en el que se está dibujando. */
    private fun escalaActual(): Double = sqrt(Math.abs(g.transform.determinant))

    /** Devuelve un stroke con los mismos extremos, unión, raya y fase cuyo
     *  ancho, en el espacio actual, es de al menos un píxel. Si ya lo es, o
     *  la escala no es positiva, devuelve el mismo stroke. */
    private fun BasicStroke.alMenosUnPixel(): BasicStroke {
        // For a non-uniform scale of 4 by 1 the determinant is 4, so the width is measured with
        // the geometric mean, 2.
        val escala = escalaActual() // escala de la transformación actual
        // Written as a negation so NaN also returns early, and a zero scale never reaches the
        // division below.
        if (!(escala > 0.0)) return this
        val anchoPx = lineWidth * escala
        if (anchoPx >= GROSOR_MINIMO_PX) return this // ya ≥1px en pantalla
        val nuevo = (GROSOR_MINIMO_PX / escala).toFloat()
        return BasicStroke(nuevo, endCap, lineJoin, miterLimit, dashArray, dashPhase)
    }

    override fun texto(texto: String, x: Double, y: Double, fuente: FuenteMapa, color: Color) {
        if (texto.isEmpty() || color.alpha == 0) return
        g.color = color
        g.font = fuente.awtEnMm()
        // La transformación actual lleva el tamaño y el punto (x, y) en mm a píxeles.
        g.drawString(texto, x.toFloat(), y.toFloat())
    }

    override fun imagen(img: BufferedImage, deImagen: AffineTransform, opacidad: Double, comoFoto: Boolean) {
        // `comoFoto` no cambia el pintado en esta superficie.
        // Opacidad por composición, restaurada al salir (la pila sólo guarda la
        // transformación y el recorte, así que el composite no se filtra).
        val antes = g.composite
        // Opacity at or above 0.999 counts as opaque and leaves the composite as it is; values
        // below 0 are clamped to 0.
        if (opacidad < 0.999) {
            g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacidad.toFloat().coerceIn(0f, 1f))
        }
        g.drawImage(img, deImagen, null)
        g.composite = antes
    }

    companion object {
        /** Ancho mínimo, en píxeles de pantalla, de un trazo en la vista. */
        const val GROSOR_MINIMO_PX = 1.0

        /** Opacidad mínima de un trazo sub-píxel en pantalla (ver `trazar`). */
        const val OPACIDAD_MINIMA = 0.5

        /** px/mm por debajo de los cuales la vista de pantalla normaliza los trazos. */
        const val PIXELES_POR_MM_ALEJADO = 2.0
    }
}
