/*
 * Turns SVG text into vector shapes by walking the parsed DOM tree. leer sets up the XML parser,
 * takes the drawing size from viewBox or width/height, and starts recorrer at the root. recorrer
 * goes down the tree depth-first. At each element it combines that element's transform with its
 * parent's and merges its style over the inherited Estilo. Each supported shape becomes a Figura
 * already in drawing coordinates. Path data goes through camino, which tracks the current point,
 * the subpath start and the last control point, and hands arcs to arco. The resulting Dibujo
 * either paints itself on a Superficie or rescales its figures into symbol parts.
 */
package com.belleno.escritorio.cartostudio.simbologia

import com.belleno.escritorio.cartostudio.render.Superficie
import com.belleno.escritorio.cartostudio.render.Trazo
import com.belleno.escritorio.cartostudio.render.conOpacidad
import java.awt.Color
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Lee SVG como figuras geométricas, no como imagen, así que escala a cualquier tamaño.
 * Cubre rect, ellipse, circle, line, polygon, polyline, path y transforms.
 */
object Svg {

    /**
     * The shape is already transformed into drawing coordinates. A null colour means that part is
     * not painted. grosor is the stroke width already multiplied by the transform's scale.
     */
    class Figura(val forma: Shape, val relleno: Color?, val trazo: Color?, val grosor: Double)

    /**
     * figuras keeps document order, so later figures are painted over earlier ones.
     */
    class Dibujo(val ancho: Double, val alto: Double, val figuras: List<Figura>) {

        /** Pinta las figuras sobre la superficie con la opacidad dada. */
        fun dibujar(s: Superficie, opacidad: Double = 1.0) {
            // Fill is painted before stroke, so the outline sits on top. A zero or negative width
            // skips the stroke even when it has a colour.
            for (f in figuras) {
                f.relleno?.let { s.rellenar(f.forma, it.conOpacidad(opacidad)) }
                f.trazo?.let {
                    if (f.grosor > 0) s.trazar(f.forma, Trazo(f.grosor, it.conOpacidad(opacidad)))
                }
            }
        }

        /** Las mismas figuras convertidas a partes de símbolo, escaladas a caja 1×1 centrada. */
        internal fun comoSimbolo(): List<Simbolos.Parte> {
            // The longer side sets the scale so the aspect ratio is kept, and a zero-sized drawing
            // falls back to 1. Example: 200×100 gives lado 200. Since scale is applied to points
            // before the translation, x=200 maps to 1.0−0.5=0.5 and y spans −0.25..0.25.
            val lado = max(ancho, alto).takeIf { it > 0 } ?: 1.0
            val volver = AffineTransform.getTranslateInstance(-0.5 * ancho / lado, -0.5 * alto / lado)
            volver.scale(1.0 / lado, 1.0 / lado)
            return figuras.flatMap { f ->
                val forma = volver.createTransformedShape(f.forma)
                buildList {
                    f.relleno?.let { add(Simbolos.Parte(forma, Simbolos.Rol.PROPIO, it)) }
                    // A figure with both fill and stroke yields two parts, fill first. The width
                    // is divided by lado like the geometry and then by 0.06.
                    f.trazo?.let { add(Simbolos.Parte(forma, Simbolos.Rol.SOLO_LINEA, it, f.grosor / lado / 0.06)) }
                }
            }
        }
    }

    /**
     * Inherited presentation state. Colours, width and the partial opacities replace the parent's
     * value, while opacidad multiplies down the tree.
     */
    private data class Estilo(
        val relleno: Color? = Color.BLACK,  // SVG: por defecto negro; null = none/transparente
        val trazo: Color? = null,
        val grosor: Double = 1.0,
        val opacidadRelleno: Double = 1.0,
        val opacidadTrazo: Double = 1.0,
        val opacidad: Double = 1.0
    )

    /**
     * Parser errors on malformed XML are not caught here and reach the caller.
     */
    fun leer(texto: String): Dibujo {
        val f = DocumentBuilderFactory.newInstance()
        f.isNamespaceAware = false
        // El texto puede no ser de confianza: sin esto, un DOCTYPE con entidades externas
        // podría leer archivos del disco o hacer peticiones de red (XXE). Se rechaza el DTD
        // y se desactivan las entidades externas.
        runCatching { f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        /**
         * A parser that does not support a feature throws; runCatching lets parsing continue
         * without that setting.
         */
        runCatching { f.setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { f.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        runCatching { f.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "") }
        // con el DOCTYPE rechazado esto ya no expande nada
        f.isExpandEntityReferences = false
        val doc = f.newDocumentBuilder().parse(ByteArrayInputStream(texto.toByteArray(Charsets.UTF_8)))
        val raiz = doc.documentElement

        /**
         * "0 0 24 24" gives [0,0,24,24]. A missing viewBox gives an empty list, and unparsable
         * parts are dropped, which shifts the positions that follow.
         */
        val vb = raiz.getAttribute("viewBox").split(Regex("[\\s,]+")).mapNotNull { it.toDoubleOrNull() }
        /**
         * The viewBox width wins over the width attribute, whose unit suffix is stripped without
         * conversion; 100 is the last fallback.
         */
        val ancho = vb.getOrNull(2) ?: num(raiz, "width") ?: 100.0
        val alto = vb.getOrNull(3) ?: num(raiz, "height") ?: 100.0
        val base = AffineTransform()
        /**
         * Only the origin is shifted, with no scaling to width/height. A viewBox starting at
         * (10,5) moves every shape by (−10,−5).
         */
        if (vb.size == 4) base.translate(-vb[0], -vb[1])  // el origen del viewBox va a (0,0)

        val figuras = mutableListOf<Figura>()
        recorrer(raiz, base, Estilo(), figuras)
        return Dibujo(ancho, alto, figuras)
    }

    // ── recorrido ────────────────────────────────────────────────────────────────────────

    private fun recorrer(e: Element, t: AffineTransform, heredado: Estilo, salida: MutableList<Figura>) {
        // The parent transform is copied so siblings never see this element's transform.
        // concatenate puts the element's own transform on the point side, so it applies first, as
        // SVG nests them.
        val local = AffineTransform(t).apply {
            val tr = e.getAttribute("transform")
            if (tr.isNotBlank()) concatenate(transformacion(tr))
        }
        val estilo = estiloDe(e, heredado)

        // The namespace prefix is cut off, so "svg:rect" matches "rect". Groups and the root give
        // no shape, but their children are still visited.
        val forma: Shape? = when (e.tagName.substringAfter(':')) {
            "rect" -> {
                // Either radius falls back to the other. RoundRectangle2D takes arc diameters, so
                // rx=3 with no ry gives 6×6 corners.
                val rx = num(e, "rx") ?: num(e, "ry") ?: 0.0
                val r = Rectangle2D.Double(num(e, "x") ?: 0.0, num(e, "y") ?: 0.0,
                    num(e, "width") ?: 0.0, num(e, "height") ?: 0.0)
                if (rx > 0) RoundRectangle2D.Double(r.x, r.y, r.width, r.height, 2 * rx,
                    2 * (num(e, "ry") ?: rx)) else r
            }
            "ellipse" -> {
                val rx = num(e, "rx") ?: 0.0
                val ry = num(e, "ry") ?: 0.0
                Ellipse2D.Double((num(e, "cx") ?: 0.0) - rx, (num(e, "cy") ?: 0.0) - ry, 2 * rx, 2 * ry)
            }
            "circle" -> {
                val r = num(e, "r") ?: 0.0
                Ellipse2D.Double((num(e, "cx") ?: 0.0) - r, (num(e, "cy") ?: 0.0) - r, 2 * r, 2 * r)
            }
            "line" -> Line2D.Double(num(e, "x1") ?: 0.0, num(e, "y1") ?: 0.0,
                num(e, "x2") ?: 0.0, num(e, "y2") ?: 0.0)
            "polygon", "polyline" -> {
                val pts = e.getAttribute("points").trim().split(Regex("[\\s,]+"))
                    .mapNotNull { it.toDoubleOrNull() }
                // Fewer than two coordinate pairs gives no shape. A trailing odd number is ignored
                // by the loop condition.
                if (pts.size < 4) null else Path2D.Double().apply {
                    moveTo(pts[0], pts[1])
                    var i = 2
                    while (i + 1 < pts.size) { lineTo(pts[i], pts[i + 1]); i += 2 }
                    if (e.tagName.endsWith("polygon")) closePath()
                }
            }
            "path" -> runCatching { camino(e.getAttribute("d")) }.getOrNull()
            else -> null
        }
        forma?.let {
            val enPagina = local.createTransformedShape(it)
            // The square root of |determinant| is the mean scale factor. scale(2,8) has
            // determinant 16, so a width of 1 becomes 4. A degenerate transform falls back to 1.
            val escala = sqrt(abs(local.determinant)).takeIf { d -> d > 0 } ?: 1.0
            // line elements never get a fill, even though the default inherited fill is black.
            val esLinea = e.tagName.endsWith("line") && !e.tagName.endsWith("polyline")
            salida += Figura(
                forma = enPagina,
                relleno = if (esLinea) null else estilo.relleno?.conOpacidad(estilo.opacidadRelleno * estilo.opacidad),
                trazo = estilo.trazo?.conOpacidad(estilo.opacidadTrazo * estilo.opacidad),
                grosor = estilo.grosor * escala
            )
        }
        // Children receive this element's transform and merged style. The listed element names are
        // skipped together with their whole subtree, so shapes inside them are never drawn.
        for (i in 0 until e.childNodes.length) {
            val h = e.childNodes.item(i)
            if (h.nodeType == Node.ELEMENT_NODE) {
                val nombre = (h as Element).tagName.substringAfter(':')
                if (nombre !in setOf("defs", "clipPath", "mask", "pattern", "linearGradient", "radialGradient",
                        "symbol", "style", "title", "desc", "metadata", "text")) recorrer(h, local, estilo, salida)
            }
        }
    }

    // ── atributos y estilo ───────────────────────────────────────────────────────────────

    private fun estiloDe(e: Element, h: Estilo): Estilo {
        // Attributes are read first and style declarations second. LinkedHashMap.put overwrites,
        // so a style declaration wins over the attribute with the same name.
        val props = LinkedHashMap<String, String>()
        for (a in listOf("fill", "stroke", "stroke-width", "fill-opacity", "stroke-opacity", "opacity")) {
            val v = e.getAttribute(a); if (v.isNotBlank()) props[a] = v
        }
        for (d in e.getAttribute("style").split(';')) {
            // A declaration without a colon gets an empty value and is skipped.
            val k = d.substringBefore(':').trim(); val v = d.substringAfter(':', "").trim()
            if (k.isNotBlank() && v.isNotBlank()) props[k] = v
        }
        // An unparsable width or opacity keeps the inherited value. Opacity compounds, so 0.5
        // inside 0.5 gives 0.25.
        return h.copy(
            relleno = props["fill"].let { if (it == null) h.relleno else color(it, h.relleno) },
            trazo = props["stroke"].let { if (it == null) h.trazo else color(it, h.trazo) },
            grosor = props["stroke-width"]?.let { medida(it) } ?: h.grosor,
            opacidadRelleno = props["fill-opacity"]?.toDoubleOrNull() ?: h.opacidadRelleno,
            opacidadTrazo = props["stroke-opacity"]?.toDoubleOrNull() ?: h.opacidadTrazo,
            opacidad = h.opacidad * (props["opacity"]?.toDoubleOrNull() ?: 1.0)
        )
    }

    /** null = none; "currentColor"/"inherit" y lo que no se reconoce devuelven el color heredado. */
    private fun color(v: String, actual: Color?): Color? {
        // Lowercasing makes keywords, hex digits and colour names case-insensitive.
        val t = v.trim().lowercase()
        return when {
            t == "none" || t == "transparent" -> null
            t == "currentcolor" || t == "inherit" -> actual
            // Short hex doubles each digit, so "#abc" is read as "aabbcc".
            t.startsWith("#") && t.length == 4 -> Color(("$t").let {
                it.substring(1).map { c -> "$c$c" }.joinToString("") }.toInt(16))
            // Only the first six hex digits are used, so an eight-digit form loses its alpha.
            t.startsWith("#") && t.length >= 7 -> Color(t.substring(1, 7).toInt(16))
            t.startsWith("rgb") -> {
                // Only three components are read, so any rgba alpha is ignored. A missing or
                // unreadable component throws inside runCatching, and the inherited colour is
                // used.
                val p = t.substringAfter('(').substringBefore(')').split(',').map { it.trim() }
                runCatching { Color(componenteColor(p[0]).coerceIn(0, 255),
                    componenteColor(p[1]).coerceIn(0, 255),
                    componenteColor(p[2]).coerceIn(0, 255)) }.getOrNull() ?: actual
            }
            else -> NOMBRES[t]?.let { Color(it) } ?: actual
        }
    }

    /**
     * Percentages scale to 0..255, so "50%" gives 127.5, truncated to 127.
     */
    private fun componenteColor(s: String): Int =
        if (s.endsWith("%")) (s.removeSuffix("%").toDouble() * 2.55).toInt() else s.toDouble().toInt()

    private val NOMBRES = mapOf(
        "black" to 0x000000, "white" to 0xFFFFFF, "red" to 0xFF0000, "green" to 0x008000,
        "blue" to 0x0000FF, "yellow" to 0xFFFF00, "orange" to 0xFFA500, "gray" to 0x808080,
        "grey" to 0x808080, "brown" to 0xA52A2A, "darkgreen" to 0x006400, "navy" to 0x000080,
        "maroon" to 0x800000, "olive" to 0x808000, "purple" to 0x800080, "teal" to 0x008080,
        "silver" to 0xC0C0C0, "lime" to 0x00FF00, "aqua" to 0x00FFFF, "cyan" to 0x00FFFF,
        "magenta" to 0xFF00FF, "fuchsia" to 0xFF00FF, "gold" to 0xFFD700, "forestgreen" to 0x228B22)

    /**
     * One trailing unit is removed without conversion ("2mm" gives 2.0). DOM returns an empty
     * string for an absent attribute, which yields null, so callers fall back to their defaults.
     */
    private fun medida(v: String?): Double? = v?.trim()?.replace(Regex("(px|pt|mm|cm|in)$"), "")?.toDoubleOrNull()
    private fun num(e: Element, a: String): Double? = medida(e.getAttribute(a))

    // ── transform ────────────────────────────────────────────────────────────────────────

    private fun transformacion(t: String): AffineTransform {
        val salida = AffineTransform()
        // Each name(args) group is post-multiplied in order, so the last one listed is applied to
        // points first, matching SVG order. Unknown names are ignored, and matrix is applied only
        // with exactly six numbers.
        for (m in Regex("(\\w+)\\s*\\(([^)]*)\\)").findAll(t)) {
            val v = m.groupValues[2].split(Regex("[\\s,]+")).mapNotNull { it.toDoubleOrNull() }
            when (m.groupValues[1]) {
                "matrix" -> if (v.size == 6) salida.concatenate(AffineTransform(v[0], v[1], v[2], v[3], v[4], v[5]))
                "translate" -> salida.translate(v.getOrElse(0) { 0.0 }, v.getOrElse(1) { 0.0 })
                "scale" -> salida.scale(v.getOrElse(0) { 1.0 }, v.getOrElse(1) { v.getOrElse(0) { 1.0 } })
                "rotate" -> if (v.size >= 3) salida.rotate(Math.toRadians(v[0]), v[1], v[2])
                            else salida.rotate(Math.toRadians(v.getOrElse(0) { 0.0 }))
                "skewX" -> salida.shear(tan(Math.toRadians(v.getOrElse(0) { 0.0 })), 0.0)
                "skewY" -> salida.shear(0.0, tan(Math.toRadians(v.getOrElse(0) { 0.0 })))
            }
        }
        return salida
    }

    // ── path.d ───────────────────────────────────────────────────────────────────────────

    internal fun camino(d: String): Path2D.Double {
        val p = Path2D.Double()
        // tokens numéricos simples; los flags de arco (0/1) se leen con bandera()
        val fichas = Regex("[MmLlHhVvCcSsQqTtAaZz]|[-+]?(?:\\d*\\.\\d+|\\d+\\.?)(?:[eE][-+]?\\d+)?")
            .findAll(d).map { it.value }.toMutableList()
        var i = 0
        fun siguiente(): Double = fichas[i++].toDouble()
        // A flag is one character; when it is fused with what follows, the rest stays as a token.
        fun bandera(): Double {
            val f = fichas[i]
            // "1120" returns 1 and leaves "120". The next call returns 1 and leaves "20" for the
            // coordinate.
            if (f.length > 1 && (f[0] == '0' || f[0] == '1')) { fichas[i] = f.substring(1); return (f[0] - '0').toDouble() }
            return siguiente()
        }
        // Number tokens are recognised by their first character: a digit, sign or dot.
        fun hayNumero(): Boolean = i < fichas.size && fichas[i].first().let { it.isDigit() || it == '-' || it == '+' || it == '.' }

        var cmd = ' '; var x = 0.0; var y = 0.0; var inicioX = 0.0; var inicioY = 0.0
        var ctrlX = 0.0; var ctrlY = 0.0; var ultimo = ' '
        while (i < fichas.size) {
            // A number with no letter before it repeats the previous command. If the data starts
            // with a number, cmd is ' ' and the else branch skips it. Z moves the current point
            // back to the subpath start and skips the update of ultimo below.
            if (!hayNumero()) { cmd = fichas[i++][0]; if (cmd == 'Z' || cmd == 'z') { p.closePath(); x = inicioX; y = inicioY; ultimo = 'Z'; continue } }
            val rel = cmd.isLowerCase(); val up = cmd.uppercaseChar()
            when (up) {
                'M' -> { x = siguiente() + (if (rel) x else 0.0); y = siguiente() + (if (rel) y else 0.0)
                    // Extra coordinate pairs after a moveto become linetos, relative after 'm'.
                    p.moveTo(x, y); inicioX = x; inicioY = y; cmd = if (rel) 'l' else 'L' }
                'L' -> { x = siguiente() + (if (rel) x else 0.0); y = siguiente() + (if (rel) y else 0.0); p.lineTo(x, y) }
                'H' -> { x = siguiente() + (if (rel) x else 0.0); p.lineTo(x, y) }
                'V' -> { y = siguiente() + (if (rel) y else 0.0); p.lineTo(x, y) }
                'C' -> { val x1 = siguiente() + (if (rel) x else 0.0); val y1 = siguiente() + (if (rel) y else 0.0)
                    val x2 = siguiente() + (if (rel) x else 0.0); val y2 = siguiente() + (if (rel) y else 0.0)
                    x = siguiente() + (if (rel) x else 0.0); y = siguiente() + (if (rel) y else 0.0)
                    p.curveTo(x1, y1, x2, y2, x, y); ctrlX = x2; ctrlY = y2 }
                'S' -> { val x1 = if ("CS".contains(ultimo.uppercaseChar())) 2 * x - ctrlX else x
                    val y1 = if ("CS".contains(ultimo.uppercaseChar())) 2 * y - ctrlY else y
                    val x2 = siguiente() + (if (rel) x else 0.0); val y2 = siguiente() + (if (rel) y else 0.0)
                    x = siguiente() + (if (rel) x else 0.0); y = siguiente() + (if (rel) y else 0.0)
                    p.curveTo(x1, y1, x2, y2, x, y); ctrlX = x2; ctrlY = y2 }
                'Q' -> { val x1 = siguiente() + (if (rel) x else 0.0); val y1 = siguiente() + (if (rel) y else 0.0)
                    x = siguiente() + (if (rel) x else 0.0); y = siguiente() + (if (rel) y else 0.0)
                    // The quadratic control point is stored so a following T can reflect it.
                    p.quadTo(x1, y1, x, y); ctrlX = x1; ctrlY = y1 }
                'T' -> { val x1 = if ("QT".contains(ultimo.uppercaseChar())) 2 * x - ctrlX else x
                    val y1 = if ("QT".contains(ultimo.uppercaseChar())) 2 * y - ctrlY else y
                    x = siguiente() + (if (rel) x else 0.0); y = siguiente() + (if (rel) y else 0.0)
                    p.quadTo(x1, y1, x, y); ctrlX = x1; ctrlY = y1 }
                'A' -> { val rx = siguiente(); val ry = siguiente(); val giro = siguiente()
                    val grande = bandera() != 0.0; val horario = bandera() != 0.0
                    val x2 = siguiente() + (if (rel) x else 0.0); val y2 = siguiente() + (if (rel) y else 0.0)
                    arco(p, x, y, rx, ry, giro, grande, horario, x2, y2); x = x2; y = y2 }
                else -> { i++ }
            }
            // ultimo stores the case as written, so the S and T checks compare its uppercase form.
            ultimo = cmd
        }
        return p
    }

    /** Arco elíptico de SVG convertido a curvas (parametrización de centro). */
    private fun arco(p: Path2D.Double, x1: Double, y1: Double, rxIn: Double, ryIn: Double,
        giroGrados: Double, grande: Boolean, horario: Boolean, x2: Double, y2: Double) {
        // Coinciding endpoints draw nothing, and a zero radius becomes a straight line.
        if (x1 == x2 && y1 == y2) return
        var rx = abs(rxIn); var ry = abs(ryIn)
        if (rx == 0.0 || ry == 0.0) { p.lineTo(x2, y2); return }
        val fi = Math.toRadians(giroGrados % 360)
        val cf = cos(fi); val sf = sin(fi)
        // Half the endpoint difference, rotated by −fi into the ellipse's axes.
        val x1p = cf * (x1 - x2) / 2 + sf * (y1 - y2) / 2
        val y1p = -sf * (x1 - x2) / 2 + cf * (y1 - y2) / 2
        var s = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry)
        // Radii too small to reach both endpoints are scaled up evenly. The radicand then clamps
        // to 0 and the centre falls on the midpoint.
        if (s > 1) { rx *= sqrt(s); ry *= sqrt(s) }
        // The two flags choose between the two possible centres.
        val signo = if (grande == horario) -1.0 else 1.0
        val raiz = (signo * sqrt(max(0.0, rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p) /
            (rx * rx * y1p * y1p + ry * ry * x1p * x1p)))
        val cxp = raiz * (rx * y1p / ry); val cyp = raiz * -(ry * x1p / rx)
        val cx = cf * cxp - sf * cyp + (x1 + x2) / 2
        val cy = sf * cxp + cf * cyp + (y1 + y2) / 2
        val inicio = angulo(1.0, 0.0, (x1p - cxp) / rx, (y1p - cyp) / ry)
        // Half circle from (0,0) to (2,0) with radius 1: the centre is (1,0), the start angle is
        // π, and the sweep is +π. If horario is false, the sweep becomes −π.
        var barrido = angulo((x1p - cxp) / rx, (y1p - cyp) / ry, (-x1p - cxp) / rx, (-y1p - cyp) / ry)
        if (!horario && barrido > 0) barrido -= 2 * Math.PI
        if (horario && barrido < 0) barrido += 2 * Math.PI
        // The arc is built on the unit circle, with angles negated to pass from SVG's y-down sense
        // to Arc2D's. It is then scaled, rotated and moved onto the ellipse. append with true
        // joins it to the current point instead of starting a new subpath.
        val a = Arc2D.Double(-1.0, -1.0, 2.0, 2.0, -Math.toDegrees(inicio), -Math.toDegrees(barrido), Arc2D.OPEN)
        val t = AffineTransform()
        t.translate(cx, cy); t.rotate(fi); t.scale(rx, ry)
        p.append(t.createTransformedShape(a).getPathIterator(null), true)
    }

    /**
     * Gives the signed angle from u to v. The magnitude comes from the normalised dot product,
     * clamped so rounding cannot make acos return NaN, and the sign comes from the cross product.
     */
    private fun angulo(ux: Double, uy: Double, vx: Double, vy: Double): Double {
        val c = (ux * vx + uy * vy) / (sqrt(ux * ux + uy * uy) * sqrt(vx * vx + vy * vy))
        val a = acos(c.coerceIn(-1.0, 1.0))
        return if (ux * vy - uy * vx < 0) -a else a
    }
}
