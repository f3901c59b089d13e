package com.belleno.escritorio.cartostudio.exportacion

import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.cartostudio.render.Superficie
import com.belleno.escritorio.cartostudio.render.Trazo

import java.awt.Color
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.PathIterator
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.IdentityHashMap

import javax.imageio.ImageIO

/**
 * Escribe el mapa como un SVG editable. El motor de render habla coordenadas en milímetros
 * vía la interfaz [Superficie], y aquí esa secuencia se traduce a texto SVG: las formas como
 * `<path>`, el texto como `<text>`, las imágenes como `<image>` en `<defs>` referenciadas con
 * `<use>`, y cada grupo como una capa `<g inkscape:groupmode="layer">` con etiqueta legible.
 *
 * ## Grupos / transformaciones
 *
 * Cada `transformar()` no identidad abre un `<g transform>` y cada `recortar()` un `clipPath`
 * propio en `<defs>` referenciado por su `<g clip-path>`, que incluye todo lo que le siga dentro
 * de ese mismo estado. Cada `restaurar()` cierra los `g` abiertos desde su `guardar()`.
 */
class SuperficieSvg(
    private val anchoMm: Double,
    private val altoMm: Double,
    private val titulo: String = "",
) : Superficie {

    /** Resolución que se informa al motor de render. */
    override val pixelesPorMm: Double = 1000.0

    private val sb = StringBuilder(1 shl 16)
    private val defs = StringBuilder()
    private var recortes = 0

    /** Cantidad de `<g>` abiertos por `transformar()` o `recortar()` en el estado actual. */
    private var abiertosEnEsteNivel = 0

    /**
     * Profundidad de estados guardados: cada entrada es la cantidad de `g` que el estado
     * anterior tenía abiertos al llamar a `guardar()`, para que la `restaurar()` correspondiente
     * solo cierre los que abrió su propio estado.
     */
    private val pila = ArrayDeque<Int>()
    /**
     * Layer groups are counted apart from the save/restore stack, so restaurar() never closes a
     * layer.
     */
    private var gruposAbiertos = 0

    /**
     * Cada `BufferedImage` se emite una sola vez dentro de `<defs>` y los `imagen(...)`
     * siguientes apuntan a él con `<use>`.
     */
    private val imagenes = IdentityHashMap<BufferedImage, String>()

    /** Formatea un double para texto SVG reutilizando la misma utilidad que el PDF. */
    private fun n(v: Double): String = DocumentoPdf.num(v)

    /** Escapa los caracteres reservados de XML en contenido y valores de atributo. */
    private fun esc(s: String): String = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Only RGB is written. Alpha goes into separate opacity attributes, and only when it is below
     * 255.
     */
    private fun rgb(c: Color): String = "#%02x%02x%02x".format(c.red, c.green, c.blue)

    /**
     * The outer level's count is pushed and the new level starts at zero, so the matching
     * restaurar() closes only the groups opened after this call.
     */
    override fun guardar() { pila.addLast(abiertosEnEsteNivel); abiertosEnEsteNivel = 0 }

    override fun restaurar() {
        // Cerrar los g abiertos en este nivel (transformaciones y recortes).
        repeat(abiertosEnEsteNivel) { sb.append("</g>\n") }
        // A restaurar() with no matching guardar() closes this level's groups and then starts
        // again from zero open groups, instead of failing on an empty stack.
        abiertosEnEsteNivel = pila.removeLastOrNull() ?: 0
    }

    override fun transformar(t: AffineTransform) {
        // An identity transform opens no group, so there is nothing extra for restaurar() to
        // close.
        if (t.isIdentity) return
        // SVG matrix(a b c d e f) maps to scaleX, shearY, shearX, scaleY, translateX, translateY,
        // which is the column order of AffineTransform.
        sb.append(
            "<g transform=\"matrix(${n(t.scaleX)} ${n(t.shearY)} ${n(t.shearX)} ${n(t.scaleY)} " +
                "${n(t.translateX)} ${n(t.translateY)})\">\n",
        )
        abiertosEnEsteNivel++
    }

    /**
     * Convierte cualquier [Shape] a los datos `d` de un `<path>` SVG. Los segmentos se copian
     * tal cual, en las mismas coordenadas de la forma.
     */
    private fun pathData(forma: Shape): String {
        // Passing a null transform yields the shape's own coordinates, and curves arrive as Q/C
        // segments instead of being flattened.
        val it = forma.getPathIterator(null)
        // Six slots hold the largest segment, a cubic with three control/end points. Shorter
        // segments read only the first two or four.
        val c = DoubleArray(6)
        val s = StringBuilder()
        while (!it.isDone) {
            when (it.currentSegment(c)) {
                PathIterator.SEG_MOVETO -> s.append('M').append(n(c[0])).append(' ').append(n(c[1]))
                PathIterator.SEG_LINETO -> s.append('L').append(n(c[0])).append(' ').append(n(c[1]))
                PathIterator.SEG_QUADTO -> s.append('Q').append(n(c[0])).append(' ').append(n(c[1])).append(' ')
                    .append(n(c[2])).append(' ').append(n(c[3]))
                PathIterator.SEG_CUBICTO -> s.append('C').append(n(c[0])).append(' ').append(n(c[1])).append(' ')
                    .append(n(c[2])).append(' ').append(n(c[3])).append(' ').append(n(c[4])).append(' ')
                    .append(n(c[5]))
                PathIterator.SEG_CLOSE -> s.append('Z')
            }
            it.next()
        }
        return s.toString()
    }

    /**
     * La regla de relleno ([PathIterator.WIND_EVEN_ODD] impar/par, o el "no cero" de
     * [PathIterator.WIND_NON_ZERO]) se declara de forma explícita junto con el `d` en vez de
     * darla por asumida: una letra con contraforma (la "o", "e") no se rellena igual si se
     * interpreta con la regla equivocada.
     */
    private fun regla(forma: Shape): String {
        val it: PathIterator = forma.getPathIterator(null)
        return if (it.getWindingRule() == PathIterator.WIND_EVEN_ODD) "evenodd" else "nonzero"
    }

    override fun recortar(forma: Shape) {
        // The counter is incremented first, so ids start at r1. Every call gets its own clipPath,
        // even when it is given the same shape again.
        recortes++
        val id = "r$recortes"
        defs.append("<clipPath id=\"").append(id).append("\">")
            .append("<path clip-rule=\"").append(regla(forma)).append("\" d=\"")
            .append(pathData(forma)).append("\"/></clipPath>\n")
        sb.append("<g clip-path=\"url(#").append(id).append(")\">\n")
        abiertosEnEsteNivel++
    }

    override fun rellenar(forma: Shape, color: Color) {
        if (color.alpha == 0) return
        sb.append("<path d=\"").append(pathData(forma)).append("\" fill=\"").append(rgb(color))
            .append("\" fill-rule=\"").append(regla(forma)).append('"')
        // For example, alpha 128 gives a fill-opacity of 128/255, about 0.502.
        if (color.alpha < 255) sb.append(" fill-opacity=\"").append(n(color.alpha / 255.0)).append('"')
        sb.append("/>\n")
    }

    override fun trazar(forma: Shape, trazo: Trazo) {
        // A transparent or zero-width stroke would draw nothing visible, so no element is written.
        if (trazo.color.alpha == 0 || trazo.grosorMm <= 0.0) return
        sb.append("<path d=\"").append(pathData(forma)).append("\" fill=\"none\" stroke=\"")
            .append(rgb(trazo.color)).append("\" stroke-width=\"").append(n(trazo.grosorMm)).append('"')
            .append(" stroke-linecap=\"").append(
                when (trazo.extremo) {
                    Trazo.Extremo.PLANO -> "butt"
                    Trazo.Extremo.REDONDO -> "round"
                    Trazo.Extremo.CUADRADO -> "square"
                },
            ).append('"')
            .append(" stroke-linejoin=\"").append(
                when (trazo.union) {
                    Trazo.Union.INGLETE -> "miter"
                    Trazo.Union.REDONDA -> "round"
                    Trazo.Union.BISEL -> "bevel"
                },
            ).append('"')
        if (trazo.color.alpha < 255) {
            sb.append(" stroke-opacity=\"").append(n(trazo.color.alpha / 255.0)).append('"')
        }
        // Una raya inválida (vacía o con algún tramo no positivo) deja la línea sólida
        // en vez de emitir un dasharray degenerado.
        val tramos = trazo.raya
        if (tramos != null && tramos.isNotEmpty() && tramos.all { it > 0.0 }) {
            sb.append(" stroke-dasharray=\"").append(tramos.joinToString(" ") { n(it) })
                .append('"')
            // The offset is written only together with a valid dasharray, because it has no effect
            // on a solid line.
            if (trazo.fase != 0.0) sb.append(" stroke-dashoffset=\"").append(n(trazo.fase)).append('"')
        }
        sb.append("/>\n")
    }

    private fun atributosDeLetra(f: FuenteMapa): String {
        val familia = when (f.familia) {
            Familia.SANS -> "Arial, Helvetica, sans-serif"
            Familia.SERIF -> "'Times New Roman', Times, serif"
            Familia.MONO -> "'Courier New', Courier, monospace"
        }
        return " font-family=\"$familia\" font-size=\"${n(f.tamanoMm)}\"${if (f.negrita) " font-weight=\"bold\"" else ""}" +
            if (f.cursiva) " font-style=\"italic\"" else ""
    }

    override fun texto(texto: String, x: Double, y: Double, fuente: FuenteMapa, color: Color) {
        if (texto.isEmpty() || color.alpha == 0) return
        sb.append("<text x=\"").append(n(x)).append("\" y=\"").append(n(y))
            .append("\" xml:space=\"preserve\"").append(atributosDeLetra(fuente))
            .append(" fill=\"").append(rgb(color)).append('"')
        if (color.alpha < 255) sb.append(" fill-opacity=\"").append(n(color.alpha / 255.0)).append('"')
        sb.append('>').append(esc(texto)).append("</text>\n")
    }

    /**
     * A stroke is centred on the glyph outline, so drawing it at twice the width makes it reach
     * grosorMm beyond the outline.
     */
    override fun halo(texto: String, x: Double, y: Double, fuente: FuenteMapa, color: Color, grosorMm: Double) {
        if (texto.isEmpty() || grosorMm <= 0.0 || color.alpha == 0) return
        // El halo es el texto trazado sin relleno con el doble del grosor pedido.
        sb.append("<text x=\"").append(n(x)).append("\" y=\"").append(n(y))
            .append("\" xml:space=\"preserve\"").append(atributosDeLetra(fuente))
            .append(" fill=\"none\" stroke=\"").append(rgb(color))
            .append("\" stroke-width=\"").append(n(grosorMm * 2))
            .append("\" stroke-linejoin=\"round\" stroke-linecap=\"round\"")
        if (color.alpha < 255) sb.append(" stroke-opacity=\"").append(n(color.alpha / 255.0)).append('"')
        sb.append('>').append(esc(texto)).append("</text>\n")
    }

    override fun imagen(img: BufferedImage, deImagen: AffineTransform, opacidad: Double, comoFoto: Boolean) {
        // The cache is keyed by instance identity, not by pixel content, so two distinct
        // BufferedImage objects with equal pixels are still embedded twice. The id is built before
        // the new entry is stored, so the first image becomes im1, the second im2, and so on.
        val id = imagenes.getOrPut(img) {
            val bos = ByteArrayOutputStream()
            // JPEG para fotos sin alfa; PNG en el resto.
            val formato = if (comoFoto && !img.colorModel.hasAlpha()) "jpg" else "png"
            ImageIO.write(img, formato, bos)
            val bytes = bos.toByteArray()
            val nuevo = "im${imagenes.size + 1}"
            // Width and height are in image pixels. The deImagen matrix on each use element maps
            // that pixel space onto the page.
            defs.append("<image id=\"").append(nuevo).append("\" width=\"").append(img.width)
                .append("\" height=\"").append(img.height)
                .append("\" preserveAspectRatio=\"none\" href=\"data:image/")
                .append(if (formato == "jpg") "jpeg" else "png").append(";base64,")
                .append(Base64.getEncoder().encodeToString(bytes)).append("\"/>\n")
            nuevo
        }
        sb.append("<use href=\"#").append(id).append("\" transform=\"matrix(")
            .append(n(deImagen.scaleX)).append(' ').append(n(deImagen.shearY)).append(' ')
            .append(n(deImagen.shearX)).append(' ').append(n(deImagen.scaleY)).append(' ')
            .append(n(deImagen.translateX)).append(' ').append(n(deImagen.translateY)).append(")\"")
        // Opacities from 0.999 upward are treated as fully opaque and get no attribute.
        if (opacidad < 0.999) sb.append(" opacity=\"").append(n(opacidad)).append('"')
        sb.append("/>\n")
    }

    override fun empezarGrupo(nombre: String) {
        sb.append("<g inkscape:groupmode=\"layer\" inkscape:label=\"").append(esc(nombre)).append("\">\n")
        gruposAbiertos++
    }

    override fun terminarGrupo() {
        // An extra terminarGrupo() is ignored, so it never writes an unmatched closing tag.
        if (gruposAbiertos <= 0) return
        sb.append("</g>\n")
        gruposAbiertos--
    }

    /** El documento SVG completo: cierra cualquier `g` dejado abierto, agrega el viewBox en mm. */
    fun documento(): String {
        // Cerrar los g que quedaron abiertos en el nivel actual y después los grupos
        // de capa que no se terminaron.
        repeat(abiertosEnEsteNivel) { sb.append("</g>\n") }
        abiertosEnEsteNivel = 0
        repeat(gruposAbiertos) { sb.append("</g>\n") }
        gruposAbiertos = 0
        return buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            // Namespace de inkscape declarado en el propio elemento svg para poder usar
            // `inkscape:groupmode="layer"` en los grupos.
            append("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" ")
            append("xmlns:inkscape=\"http://www.inkscape.org/namespaces/inkscape\" version=\"1.1\" ")
            // Width and height in mm combined with a viewBox using the same numbers make one user
            // unit equal one millimetre. For example, 210 × 297 gives viewBox 0 0 210 297.
            append("width=\"${n(anchoMm)}mm\" height=\"${n(altoMm)}mm\" ")
            append("viewBox=\"0 0 ${n(anchoMm)} ${n(altoMm)}\">\n")
            // A blank title produces no title element.
            if (titulo.isNotBlank()) append("<title>${esc(titulo)}</title>\n")
            // The defs block is written before the body, so every clip-path and use reference
            // points back to an element that already appeared.
            if (defs.isNotEmpty()) append("<defs>\n").append(defs).append("</defs>\n")
            append(sb)
            append("</svg>\n")
        }
    }
}
