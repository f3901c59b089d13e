/*
 * Draws the parts of a framed box onto a Superficie: the corner shape, a soft drop shadow, the
 * background fill, the border and a header band with its text. forma is the shared base, and the
 * shadow, fill, header clip and every border style build on it so their corners match. The code
 * reads as if a box is painted in the order shadow, background, header, border, with the shadow
 * first so the fill covers it. degradado and encabezado save the surface state, clip or rotate it,
 * and then restore it. altoEncabezado lets a layout reserve the header height before anything is
 * painted.
 */
package com.belleno.escritorio.cartostudio.render

import com.belleno.escritorio.cartostudio.composicion.AlineacionH
import com.belleno.escritorio.cartostudio.composicion.DireccionDeDegradado
import com.belleno.escritorio.cartostudio.composicion.EstiloDeBorde
import com.belleno.escritorio.cartostudio.composicion.Recuadro

import java.awt.Color
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import kotlin.math.PI
import kotlin.math.hypot

/**
 * Utilidades de dibujo sobre la abstracción [Superficie]: formas redondeadas,
 * degradados, SOMBRA difusa, encabezado/banda (con fondo propio) y estilos
 * de borde.
 */
object Cajas {

    /** Margen horizontal (mm) del texto del encabezado. */
    private const val MARGEN_ENCABEZADO = 1.2

    /** Forma del recuadro con las esquinas redondeadas según [radio] (mm). */
    fun forma(r: Rectangle2D, radio: Double): Shape {
        // The radius is clamped to half the shorter side. For a 10×4 box with radio 5, rr becomes
        // 2. A negative radius becomes 0.
        val rr = radio.coerceIn(0.0, minOf(r.width, r.height) / 2)
        // RoundRectangle2D takes the arc diameter, so the radius is doubled. A radius of zero
        // gives a plain rectangle.
        return if (rr > 0) RoundRectangle2D.Double(r.x, r.y, r.width, r.height, 2 * rr, 2 * rr)
        else Rectangle2D.Double(r.x, r.y, r.width, r.height)
    }

    /**
     * Sombra suave simulada (anillos translúcidos desplazados). Conviene
     * pintarla ANTES del relleno. El desplazamiento apunta abajo-derecha.
     */
    fun sombra(s: Superficie, r: Rectangle2D, radio: Double) {
        val capas = 6
        val paso = 0.22   // expansión mm por capa
        val desp = 0.9    // desplazamiento mm
        // Each layer grows by 0.22 mm per side, so layer 5 extends 1.1 mm. The layers are shifted
        // 0.9 mm right and 1.125 mm down. The translucent fills overlap, so the middle ends up
        // darkest and the edge fades.
        for (i in 0 until capas) {
            val infl = i * paso
            val rr = Rectangle2D.Double(
                r.x + desp - infl, r.y + desp * 1.25 - infl,
                r.width + 2 * infl, r.height + 2 * infl
            )
            // The radius grows with the inflation so the rounded corners of each layer stay
            // concentric.
            s.rellenar(forma(rr, radio + infl), Color(0, 0, 0, 11))
        }
    }

    /** Rellena el fondo del recuadro (degradado o sólido), respetando radio e [Recuadro.opacidadFondo]. */
    fun fondo(s: Superficie, r: Rectangle2D, rec: Recuadro) {
        // A box with no fondo colour draws no background at all.
        val c1 = rec.fondo ?: return
        val sh = forma(r, rec.radioMm)
        val op = rec.opacidadFondo
        val c2 = rec.fondo2
        if (c2 == null) {
            s.rellenar(sh, c1.conOpacidad(op))
        } else {
            // The same opacity is applied to both ends of the gradient.
            degradado(s, sh, r, c1.conOpacidad(op), c2.conOpacidad(op), rec.direccion)
        }
    }

    /**
     * Linear blend of each channel, alpha included. t=0 gives a and t=1 gives b.
     */
    private fun mezcla(a: Color, b: Color, t: Double) = Color(
        (a.red + (b.red - a.red) * t).toInt().coerceIn(0, 255),
        (a.green + (b.green - a.green) * t).toInt().coerceIn(0, 255),
        (a.blue + (b.blue - a.blue) * t).toInt().coerceIn(0, 255),
        (a.alpha + (b.alpha - a.alpha) * t).toInt().coerceIn(0, 255)
    )

    /** Degradado simulado por bandas finas, recortado a la FORMA (con esquinas). */
    fun degradado(
        s: Superficie, f: Shape, r: Rectangle2D,
        c1: Color, c2: Color, direccion: DireccionDeDegradado
    ) {
        // t runs as i/71, so the first band is exactly c1 and the last is exactly c2. Each band is
        // drawn 0.03 mm wider than its step so neighbouring bands overlap without seams.
        val pasos = 72
        // The clip keeps the bands inside the rounded shape. The restaurar call at the end removes
        // the clip and any rotation.
        s.guardar(); s.recortar(f)
        when (direccion) {
            DireccionDeDegradado.VERTICAL -> for (i in 0 until pasos) {
                val y0 = r.y + r.height * i / pasos
                s.rellenar(
                    Rectangle2D.Double(r.x, y0, r.width, r.height / pasos + 0.03),
                    mezcla(c1, c2, i / (pasos - 1.0))
                )
            }
            DireccionDeDegradado.HORIZONTAL -> for (i in 0 until pasos) {
                val x0 = r.x + r.width * i / pasos
                s.rellenar(
                    Rectangle2D.Double(x0, r.y, r.width / pasos + 0.03, r.height),
                    mezcla(c1, c2, i / (pasos - 1.0))
                )
            }
            DireccionDeDegradado.DIAGONAL -> {
                // The rectangle's diagonal is the side of a square centred on the box. That square
                // covers the whole box at any rotation, so the bands leave no uncovered corners
                // once rotated by 45°.
                val d = hypot(r.width, r.height)
                val rot = AffineTransform.getRotateInstance(-PI / 4, r.centerX, r.centerY)
                s.transformar(rot)
                val x0 = r.centerX - d / 2
                val y0 = r.centerY - d / 2
                for (i in 0 until pasos) s.rellenar(
                    Rectangle2D.Double(x0 + d * i / pasos, y0, d / pasos + 0.03, d),
                    mezcla(c1, c2, i / (pasos - 1.0))
                )
            }
        }
        s.restaurar()
    }

    /** Traza el borde del recuadro con el [estilo] indicado. */
    fun borde(
        s: Superficie, r: Rectangle2D, color: Color, grosor: Double,
        estilo: EstiloDeBorde, radio: Double
    ) {
        // A zero or negative thickness draws nothing.
        if (grosor <= 0.0) return
        val f = forma(r, radio)
        when (estilo) {
            EstiloDeBorde.DOBLE -> {
                s.trazar(f, trazoBorde(radio, color, grosor))
                // The inner line is inset by 2.5×grosor+0.6. For grosor 0.4 that is 1.6 mm, and
                // the inset line is skipped unless the box is wider and taller than 4.2 mm.
                val off = grosor * 2.5 + 0.6
                if (cabeEnBorde(r, off)) s.trazar(
                    dentroBorde(r, radio, off), trazoBorde(radio, color, grosor * 0.45)
                )
            }
            EstiloDeBorde.FINO_GRUESO -> {
                s.trazar(f, trazoBorde(radio, color, grosor * 0.45))
                val off = grosor * 2.5 + 0.6
                if (cabeEnBorde(r, off)) s.trazar(dentroBorde(r, radio, off), trazoBorde(radio, color, grosor))
            }
            EstiloDeBorde.TRIPLE -> {
                s.trazar(f, trazoBorde(radio, color, grosor * 0.4))
                // Lines are inset at off and 2×off. For grosor 0.5 that is 1.4 and 2.8 mm, and
                // each line is checked on its own so small boxes keep only the lines that fit.
                val off = grosor * 1.8 + 0.5
                if (cabeEnBorde(r, off)) s.trazar(dentroBorde(r, radio, off), trazoBorde(radio, color, grosor))
                if (cabeEnBorde(r, off * 2)) s.trazar(
                    dentroBorde(r, radio, off * 2), trazoBorde(radio, color, grosor * 0.4)
                )
            }
            EstiloDeBorde.ESQUINAS -> {
                // Marcas en L en cada esquina (mm de longitud según el tamaño).
                val l = minOf(r.width, r.height) * 0.16 + 1.0
                val p = Path2D.Double().apply {
                    moveTo(r.minX, r.minY + l); lineTo(r.minX, r.minY); lineTo(r.minX + l, r.minY)
                    moveTo(r.maxX - l, r.minY); lineTo(r.maxX, r.minY); lineTo(r.maxX, r.minY + l)
                    moveTo(r.maxX, r.maxY - l); lineTo(r.maxX, r.maxY); lineTo(r.maxX - l, r.maxY)
                    moveTo(r.minX + l, r.maxY); lineTo(r.minX, r.maxY); lineTo(r.minX, r.maxY - l)
                }
                s.trazar(p, Trazo(grosor * 1.4, color, union = Trazo.Union.INGLETE, extremo = Trazo.Extremo.CUADRADO))
            }
            else -> s.trazar(f, trazoBorde(radio, color, grosor, estilo.raya(grosor)))
        }
    }

    /** Alto vertical que ocupa la faja de encabezado (0 si está vacío). */
    fun altoEncabezado(rec: Recuadro): Double {
        // A blank header gives height 0, which encabezado uses to skip painting.
        if (rec.encabezado.isBlank()) return 0.0
        val f = rec.fuenteEncabezado
        // The extra 2.4 mm is padding, 1.2 above and 1.2 below the text.
        return Metricas.ascenso(f) + Metricas.descenso(f) + 2.4
    }

    /** Pinta la faja de encabezado (relleno superior redondeado + texto). */
    fun encabezado(s: Superficie, r: Rectangle2D, rec: Recuadro, texto: String) {
        val h = altoEncabezado(rec)
        if (h <= 0.0) return
        s.guardar()
        // The band is clipped to the box shape so its top corners follow the radius. The state is
        // restored before the text is drawn so the text is not clipped.
        s.recortar(forma(r, rec.radioMm))
        s.rellenar(Rectangle2D.Double(r.x, r.y, r.width, h), rec.colorEncabezado)
        s.restaurar()
        var f = rec.fuenteEncabezado
        val util = r.width - 2.4
        // The font shrinks in 7% steps until the text fits within the width minus both 1.2 mm
        // margins. It stops once the size drops to about 45% of the original, so a very long
        // header can still overflow.
        while (Metricas.ancho(texto, f) > util && f.tamanoPt > rec.fuenteEncabezado.tamanoPt * 0.45) {
            f = f.copy(tamanoPt = f.tamanoPt * 0.93)
        }
        val ancho = Metricas.ancho(texto, f)
        val x = when (rec.alineacionEncabezado) {
            AlineacionH.IZQUIERDA -> r.x + MARGEN_ENCABEZADO
            AlineacionH.DERECHA -> r.x + r.width - MARGEN_ENCABEZADO - ancho
            AlineacionH.CENTRO -> r.x + (r.width - ancho) / 2
        }
        val alto = Metricas.ascenso(f) + Metricas.descenso(f)
        // The baseline is centred in the band, so the shrunken font stays vertically centred even
        // though h was measured with the original font.
        s.texto(texto, x, r.y + (h - alto) / 2 + Metricas.ascenso(f), f, rec.colorTextoEncabezado)
    }

    /**
     * Solid lines get square caps and dashed lines get flat caps. Rounded boxes get round joins,
     * and square boxes get mitred corners.
     */
    private fun trazoBorde(radio: Double, color: Color, g: Double, raya: DoubleArray? = null) =
        Trazo(
            g, color, raya,
            extremo = if (raya == null) Trazo.Extremo.CUADRADO else Trazo.Extremo.PLANO,
            union = if (radio > 0) Trazo.Union.REDONDA else Trazo.Union.INGLETE
        )

    /**
     * The inset shape's radius shrinks by the inset and is clamped at 0, so the inner corners stay
     * parallel to the outer ones.
     */
    private fun dentroBorde(r: Rectangle2D, radio: Double, d: Double): Shape =
        forma(
            Rectangle2D.Double(r.x + d, r.y + d, r.width - 2 * d, r.height - 2 * d),
            (radio - d).coerceAtLeast(0.0)
        )

    /**
     * The inset box must keep more than 1 mm of width and height.
     */
    private fun cabeEnBorde(r: Rectangle2D, d: Double) =
        r.width > 2 * d + 1 && r.height > 2 * d + 1
}
