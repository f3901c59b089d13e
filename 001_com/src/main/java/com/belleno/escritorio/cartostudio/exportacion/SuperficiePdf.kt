/*
 * Builds the text of one PDF content stream in memory: the constructor opens a saved state and
 * maps millimetres with Y down onto PDF points with Y up, and each drawing call appends path,
 * colour, line-style and text operators in that space. Fonts, images, alpha states and
 * optional-content groups are requested from the DocumentoPdf, which returns the resource names
 * written after '/'. Alpha values already emitted are tracked and pushed and popped along with
 * q/Q, so a gs operator is written only when the alpha changes. terminar must come last, since it
 * closes the open groups and the outer state.
 */
package com.belleno.escritorio.cartostudio.exportacion

import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.cartostudio.render.Superficie
import com.belleno.escritorio.cartostudio.render.Trazo
import java.awt.Color
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Path2D
import java.awt.geom.PathIterator
import java.awt.image.BufferedImage

/**
 * [Superficie] que escribe operadores de contenido PDF para un [DocumentoPdf].
 */
class SuperficiePdf(
    private val doc: DocumentoPdf,
    altoPt: Double,
) : Superficie {
    /**
     * Holds the whole stream until terminar; the starting capacity is 65536 characters.
     */
    private val sb = StringBuilder(1 shl 16)
    override val pixelesPorMm: Double = 1000.0

    /**
     * Counts BDC markers still waiting for their EMC, so terminar can balance them.
     */
    private var gruposAbiertos = 0

    /** Alfa de relleno y de trazo vigentes, apilados junto con guardar/restaurar. */
    private val pilaDeAlfa = ArrayDeque<Pair<Double, Double>>()
    /**
     * Last fill alpha sent through gs; starting at 1.0 means opaque colours write no gs until some
     * alpha differs.
     */
    private var alfaRelleno = 1.0
    private var alfaTrazo = 1.0

    private val vacio = Path2D.Double()

    /**
     * The outer q opened here is closed by the Q in terminar. The scale is 72/25.4, about 2.835
     * points per millimetre, and the translation altoPt makes y = 0 mm land at the top edge of the
     * page.
     */
    init {
        sb.append("q\n")
        // De milímetros con Y hacia abajo a puntos PDF con Y hacia arriba.
        sb.append(DocumentoPdf.preciso(72.0 / 25.4)).append(" 0 0 ")
            .append(DocumentoPdf.preciso(-72.0 / 25.4)).append(" 0 ")
            .append(DocumentoPdf.preciso(altoPt)).append(" cm\n")
    }

    internal fun terminar(): ByteArray {
        repeat(gruposAbiertos) { sb.append("EMC\n") }
        gruposAbiertos = 0
        sb.append("Q\n")
        // ISO-8859-1 turns each character into exactly one byte.
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }

    private fun num(valor: Double): String = DocumentoPdf.num(valor)

    override fun guardar() {
        sb.append("q\n")
        // PDF restores ca/CA on Q, so the tracked values must roll back too, or color() would
        // wrongly skip a needed gs after restaurar.
        pilaDeAlfa.addLast(alfaRelleno to alfaTrazo)
    }

    override fun restaurar() {
        sb.append("Q\n")
        // An unmatched restaurar leaves the tracked alpha unchanged.
        pilaDeAlfa.removeLastOrNull()?.let { (r, t) ->
            alfaRelleno = r
            alfaTrazo = t
        }
    }

    override fun transformar(t: AffineTransform) {
        if (t.isIdentity) return
        // The PDF matrix order a b c d e f matches AffineTransform's m00 m10 m01 m11 m02 m12.
        sb.append(num(t.scaleX)).append(' ').append(num(t.shearY)).append(' ')
            .append(num(t.shearX)).append(' ').append(num(t.scaleY)).append(' ')
            .append(num(t.translateX)).append(' ').append(num(t.translateY)).append(" cm\n")
    }

    /**
     * Writes the path operators and returns true only if at least one line or curve segment
     * appeared. A shape made only of move-to and close still writes its m/h operators, so callers
     * then end it with n or a clip instead of painting.
     */
    private fun camino(forma: Shape): Boolean {
        var hay = false
        val c = DoubleArray(6)
        var cx = 0.0
        var cy = 0.0
        val iter = forma.getPathIterator(null)
        while (!iter.isDone) {
            when (iter.currentSegment(c)) {
                PathIterator.SEG_MOVETO -> {
                    sb.append(num(c[0])).append(' ').append(num(c[1])).append(" m\n")
                    cx = c[0]; cy = c[1]
                }
                PathIterator.SEG_LINETO -> {
                    sb.append(num(c[0])).append(' ').append(num(c[1])).append(" l\n")
                    cx = c[0]; cy = c[1]
                    hay = true
                }
                PathIterator.SEG_QUADTO -> {
                    // PDF no tiene cuadrática: se eleva al mismo segmento cúbico.
                    val x1 = cx + 2.0 / 3.0 * (c[0] - cx)
                    val y1 = cy + 2.0 / 3.0 * (c[1] - cy)
                    val x2 = c[2] + 2.0 / 3.0 * (c[0] - c[2])
                    val y2 = c[3] + 2.0 / 3.0 * (c[1] - c[3])
                    sb.append(num(x1)).append(' ').append(num(y1)).append(' ')
                        .append(num(x2)).append(' ').append(num(y2)).append(' ')
                        .append(num(c[2])).append(' ').append(num(c[3])).append(" c\n")
                    cx = c[2]; cy = c[3]
                    hay = true
                }
                PathIterator.SEG_CUBICTO -> {
                    sb.append(num(c[0])).append(' ').append(num(c[1])).append(' ')
                        .append(num(c[2])).append(' ').append(num(c[3])).append(' ')
                        .append(num(c[4])).append(' ').append(num(c[5])).append(" c\n")
                    cx = c[4]; cy = c[5]
                    hay = true
                }
                PathIterator.SEG_CLOSE -> sb.append("h\n")
            }
            iter.next()
        }
        return hay
    }

    /** Si la forma usa la regla par-impar; el operador de relleno o recorte tiene que saberlo. */
    private fun parOImpar(forma: Shape): Boolean =
        forma.getPathIterator(null).windingRule == PathIterator.WIND_EVEN_ODD

    private fun color(c: Color, relleno: Boolean) {
        // Channels are scaled to 0..1; for example, red 128 becomes about 0.502.
        sb.append(num(c.red / 255.0)).append(' ').append(num(c.green / 255.0)).append(' ')
            .append(num(c.blue / 255.0)).append(if (relleno) " rg\n" else " RG\n")
        val a = c.alpha / 255.0
        if (relleno && a != alfaRelleno) {
            sb.append('/').append(doc.estadoAlfa(a, true)).append(" gs\n")
            alfaRelleno = a
        }
        if (!relleno && a != alfaTrazo) {
            sb.append('/').append(doc.estadoAlfa(a, false)).append(" gs\n")
            alfaTrazo = a
        }
    }

    override fun recortar(forma: Shape) {
        // An empty shape becomes a zero-size rectangle, so the clip hides everything.
        if (!camino(forma)) sb.append("0 0 0 0 re\n")
        sb.append(if (parOImpar(forma)) "W* n\n" else "W n\n")
    }

    override fun rellenar(forma: Shape, color: Color) {
        // A fully transparent fill writes nothing at all, not even the colour.
        if (color.alpha == 0) return
        color(color, relleno = true)
        if (camino(forma)) sb.append(if (parOImpar(forma)) "f*\n" else "f\n") else sb.append("n\n")
    }

    override fun trazar(forma: Shape, trazo: Trazo) {
        if (trazo.color.alpha == 0 || trazo.grosorMm <= 0.0) return
        color(trazo.color, relleno = false)
        // The width is in millimetres, because the coordinates are still in the space set by the
        // initial cm.
        sb.append(num(trazo.grosorMm)).append(" w ")
        // These map to the PDF line cap codes 0 butt, 1 round and 2 projecting square; the joins
        // below use 0 miter, 1 round and 2 bevel.
        sb.append(when (trazo.extremo) {
            Trazo.Extremo.PLANO -> 0
            Trazo.Extremo.REDONDO -> 1
            Trazo.Extremo.CUADRADO -> 2
        }).append(" J ")
        sb.append(when (trazo.union) {
            Trazo.Union.INGLETE -> 0
            Trazo.Union.REDONDA -> 1
            Trazo.Union.BISEL -> 2
        }).append(" j ")
        // The dash is kept only if it has entries and all of them are positive; otherwise "[] 0 d"
        // resets to solid, so no earlier dash carries over.
        val raya = trazo.raya?.takeIf { it.isNotEmpty() && it.all { d -> d > 0.0 } }
        if (raya != null)
            sb.append('[').append(raya.joinToString(" ") { num(it) }).append("] ")
                .append(num(trazo.fase)).append(" d\n")
        else sb.append("[] 0 d\n")
        if (camino(forma)) sb.append("S\n") else sb.append("n\n")
    }

    private fun textoPdf(texto: String): String = DocumentoPdf.cadena(texto)

    override fun texto(texto: String, x: Double, y: Double, fuente: FuenteMapa, color: Color) {
        if (texto.isEmpty() || color.alpha == 0) return
        // The font size is given in millimetres, matching the user space.
        val f = doc.fuente(fuente)
        color(color, relleno = true)
        // El cm inicial invierte Y; la matriz de texto la vuelve a invertir
        // para que las letras no salgan cabeza abajo.
        sb.append("BT /").append(f).append(' ').append(num(fuente.tamanoMm)).append(" Tf ")
            .append("1 0 0 -1 ").append(num(x)).append(' ').append(num(y)).append(" Tm ")
            .append(textoPdf(texto)).append(" Tj ET\n")
    }

    override fun halo(
        texto: String, x: Double, y: Double, fuente: FuenteMapa, color: Color, grosorMm: Double,
    ) {
        if (texto.isEmpty() || grosorMm <= 0.0 || color.alpha == 0) return
        val f = doc.fuente(fuente)
        // The guardar/restaurar pair keeps the doubled width, round caps, stroke alpha and the
        // stroke-only render mode from reaching later drawing.
        guardar()
        color(color, relleno = false)
        // The stroke is centred on the glyph outline, so a width of twice grosorMm reaches
        // grosorMm outside the letters.
        sb.append(num(2 * grosorMm)).append(" w 1 J 1 j [] 0 d\n")
        // Render mode 1 strokes the glyph outlines without filling them.
        sb.append("BT 1 Tr /").append(f).append(' ').append(num(fuente.tamanoMm)).append(" Tf ")
            .append("1 0 0 -1 ").append(num(x)).append(' ').append(num(y)).append(" Tm ")
            .append(textoPdf(texto)).append(" Tj ET\n")
        restaurar()
    }

    override fun imagen(
        img: BufferedImage, deImagen: AffineTransform, opacidad: Double, comoFoto: Boolean,
    ) {
        val nombre = doc.imagen(img, comoFoto)
        guardar()
        // Opacity at or above 0.999 is treated as opaque; the alpha set here is undone by the
        // restaurar below.
        if (opacidad < 0.999) {
            sb.append('/').append(doc.estadoAlfa(opacidad, true)).append(" gs\n")
            alfaRelleno = opacidad
        }
        // Una imagen PDF ocupa el cuadrado unidad: se lleva a píxeles con Y invertida
        // y luego se aplica la transformación recibida.
        val t = AffineTransform(deImagen).apply {
            // For a 200×100 image the matrix is [200 0 0 -100 0 100], so the unit square
            // (0,0)-(1,1) maps to (0,100)-(200,0), and the image's top row lands at y = 0.
            concatenate(AffineTransform(img.width.toDouble(), 0.0, 0.0,
                -img.height.toDouble(), 0.0, img.height.toDouble()))
        }
        transformar(t)
        sb.append('/').append(nombre).append(" Do\n")
        restaurar()
    }

    override fun empezarGrupo(nombre: String) {
        // When the document gives no name for the group, nothing is written and the count stays
        // the same.
        val oc = doc.grupo(nombre) ?: return
        sb.append("/OC /").append(oc).append(" BDC\n")
        gruposAbiertos++
    }

    override fun terminarGrupo() {
        // Calls beyond the number of open groups are ignored.
        if (gruposAbiertos <= 0) return
        sb.append("EMC\n")
        gruposAbiertos--
    }
}
