package com.belleno.escritorio.cartostudio.simbologia

import com.belleno.escritorio.cartostudio.render.Superficie
import com.belleno.escritorio.cartostudio.render.Trazo
import com.belleno.escritorio.cartostudio.render.aHex
import com.belleno.escritorio.cartostudio.render.colorDeHex
import com.belleno.escritorio.cartostudio.render.conOpacidad
import org.json.JSONObject
import java.awt.Color
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

/**
 * Estilo de una clase de polígonos: relleno + contorno (+ efectos). Cada parámetro de los tipos
 * con trama se controla por separado (color, opacidad, color de la trama, fondo, separación,
 * grosor, ángulo). La trama se genera matemáticamente y se RECORTA al polígono.
 */
data class EstiloDePoligono(
    val relleno: TipoDeRelleno = TipoDeRelleno.SOLIDO,
    val color: Color = Color(143, 181, 106),
    val opacidad: Double = 0.55,
    val colorTrama: Color = Color(62, 92, 43),
    val fondoBajoLaTrama: Boolean = true,
    val separacionMm: Double = 2.4,
    val grosorTramaMm: Double = 0.18,
    val anguloTrama: Double = 45.0,
    val simboloPatron: String = "arbol",
    val contorno: EstiloDeLinea = EstiloDeLinea(TipoDeLineaCarto.CONTINUA, Color(62, 92, 43), 0.35),
    val conContorno: Boolean = true,
    val sombra: Boolean = false,
    val brilloInterior: Boolean = false,
) {
    /**
     * sombra and brilloInterior are written only when true. deJson reads a missing key as false,
     * so they survive a round trip.
     */
    fun aJson() = JSONObject()
        .put("relleno", relleno.clave)
        .put("color", color.aHex())
        .put("opacidad", opacidad)
        .put("colorTrama", colorTrama.aHex())
        .put("fondoBajoLaTrama", fondoBajoLaTrama)
        .put("separacion", separacionMm)
        .put("grosorTrama", grosorTramaMm)
        .put("angulo", anguloTrama)
        .put("simboloPatron", simboloPatron)
        .put("contorno", contorno.aJson())
        .put("conContorno", conContorno)
        .apply { if (sombra) put("sombra", true); if (brilloInterior) put("brilloInterior", true) }

    /**
     * Dibuja el polígono (y su interior si corresponde).
     *  - [colorForzado]: sobrescribe el color del RELLENO; si no, se usa [color].
     *  - [contornoForzado]: color del CONTORNO si se fuerza; se usa también en el brillo interior.
     */
    fun dibujar(s: Superficie, forma: Shape, colorForzado: Color? = null, contornoForzado: Color? = null) {
        val base = colorForzado ?: color
        // Sombra proyectada (efecto sutil)
        if (sombra) {
            // The offset copy is painted before the fill so it lies underneath it, and restaurar
            // drops the translation.
            s.guardar()
            s.transformar(AffineTransform.getTranslateInstance(0.55, 0.7))
            s.rellenar(forma, Color(0, 0, 0, 48))
            s.restaurar()
        }
        // Fondo sólido (si corresponde; las tramas con fondo transparente no lo pintan)
        if (relleno == TipoDeRelleno.SOLIDO || (relleno.esTrama && fondoBajoLaTrama)) {
            s.rellenar(forma, base.conOpacidad(opacidad))
        }
        // Trama recortada al polígono
        if (relleno.esTrama) {
            val colorT = when {
                // A forced colour recolours the hatch only when no background is painted. With a
                // background, the forced colour goes to the fill and the hatch keeps colorTrama.
                colorForzado != null && !fondoBajoLaTrama -> colorForzado   // trama con el color forzado
                else -> colorTrama
            }
            // The clip is restored here, so the contour drawn later is not cut in half.
            s.guardar()
            s.recortar(forma)
            val caja = forma.bounds2D
            // The hatch is drawn at 0.85 opacity or more so it stays readable over a faint fill. A
            // higher fill opacity is used as it is.
            dibujarTrama(s, caja, colorT.conOpacidad(max(opacidad, 0.85)))
            s.restaurar()
        }
        // Brillo interior: halo suave hacia el centro con el color del contorno (estilo "glow")
        if (brilloInterior) {
            val cCont = contornoForzado ?: contorno.color
            s.guardar()
            s.recortar(forma)
            // Stroking inside the clip leaves only the inner half visible. With a 0.35 contour the
            // two passes are 3.35 and 1.575 wide, reaching about 1.68 and 0.79 inward, so the glow
            // gets denser near the edge.
            s.trazar(forma, Trazo(contorno.grosorMm * 5 + 1.6,
                Color(cCont.red, cCont.green, cCont.blue, 60), union = Trazo.Union.REDONDA))
            s.trazar(forma, Trazo(contorno.grosorMm * 2.5 + 0.7,
                Color(cCont.red, cCont.green, cCont.blue, 70), union = Trazo.Union.REDONDA))
            s.restaurar()
        }
        // The contour is drawn last so the outline covers the fill, hatch and glow.
        if (conContorno) contorno.dibujar(s, forma, contornoForzado)
    }

    private fun dibujarTrama(s: Superficie, caja: Rectangle2D, c: Color) {
        // The minimums keep line and point counts finite, since a zero separation would make rango
        // / sep infinite.
        val separar = separacionMm.coerceAtLeast(0.4)
        val grosor = grosorTramaMm.coerceAtLeast(0.03)
        val lineas = Trazo(grosor, c, extremo = Trazo.Extremo.PLANO)
        when (relleno) {
            TipoDeRelleno.DIAGONAL -> trazarLineas(caja, separar, s, lineas, -anguloTrama)
            TipoDeRelleno.DIAGONAL_INVERSA -> trazarLineas(caja, separar, s, lineas, anguloTrama)
            TipoDeRelleno.CRUZADA -> {
                trazarLineas(caja, separar, s, lineas, anguloTrama)
                trazarLineas(caja, separar, s, lineas, -anguloTrama)
            }
            TipoDeRelleno.HORIZONTAL -> trazarLineas(caja, separar, s, lineas, 0.0)
            TipoDeRelleno.VERTICAL -> trazarLineas(caja, separar, s, lineas, 90.0)
            TipoDeRelleno.CUADRICULA -> {
                trazarLineas(caja, separar, s, lineas, 0.0)
                trazarLineas(caja, separar, s, lineas, 90.0)
            }
            TipoDeRelleno.PUNTOS -> {
                // The dot radius comes from the raw grosorTramaMm, not the clamped value, and has
                // its own floor of 0.12.
                val radio = (grosorTramaMm * 1.6).coerceAtLeast(0.12)
                val p = Path2D.Double()
                recorrerRejilla(caja, separar) { x, y ->
                    p.append(Ellipse2D.Double(x - radio, y - radio, radio * 2, radio * 2), false)
                }
                s.rellenar(p, c)
            }
            TipoDeRelleno.CRUCES -> {
                val b = separar * 0.18
                val p = Path2D.Double()
                recorrerRejilla(caja, separar) { x, y ->
                    p.moveTo(x - b, y); p.lineTo(x + b, y)
                    p.moveTo(x, y - b); p.lineTo(x, y + b)
                }
                s.trazar(p, lineas)
            }
            TipoDeRelleno.PASTO -> {
                // "v" pequeñas (brizna)
                val b = separar * 0.22
                val p = Path2D.Double()
                recorrerRejilla(caja, separar) { x, y ->
                    p.moveTo(x - b, y); p.lineTo(x - b * 0.4, y - b * 1.3)
                    p.moveTo(x, y);     p.lineTo(x, y - b * 1.6)
                    p.moveTo(x + b, y); p.lineTo(x + b * 0.4, y - b * 1.3)
                }
                s.trazar(p, lineas)
            }
            TipoDeRelleno.AGUA -> {
                // Ondas horizontales
                val o = separar * 0.5
                val p = Path2D.Double()
                recorrerRejilla(caja, separar) { x, y ->
                    p.moveTo(x - o, y)
                    // Each wave spans x-o..x+o, exactly one sep, so consecutive points on a row
                    // join into one continuous line.
                    p.quadTo(x - o / 2, y - o * 0.45, x, y)
                    p.quadTo(x + o / 2, y + o * 0.45, x + o, y)
                }
                s.trazar(p, lineas)
            }
            // Símbolos colocados en rejilla (el de bosque es siempre el conífera; el personalizado
            // repite el símbolo elegido). Se escalan con la separación.
            TipoDeRelleno.BOSQUE -> recorrerRejilla(caja, separar) { x, y ->
                Simbolos.dibujar(s, "conifera", x, y, separar * 0.62, c, c, 0.0)
            }
            TipoDeRelleno.PERSONALIZADO -> recorrerRejilla(caja, separar) { x, y ->
                Simbolos.dibujar(s, simboloPatron, x, y, separar * 0.62, c, c, 0.0)
            }
            else -> {} // sin trama
        }
    }

    companion object {
        fun deJson(o: JSONObject?): EstiloDePoligono {
            // A null object yields every default.
            if (o == null) return EstiloDePoligono()
            val def = EstiloDePoligono()
            return EstiloDePoligono(
                relleno = TipoDeRelleno.deClave(o.optString("relleno")),
                color = colorDeHex(o.optString("color")) ?: def.color,
                opacidad = o.optDouble("opacidad", def.opacidad),
                colorTrama = colorDeHex(o.optString("colorTrama")) ?: def.colorTrama,
                fondoBajoLaTrama = o.optBoolean("fondoBajoLaTrama", true),
                separacionMm = o.optDouble("separacion", def.separacionMm),
                grosorTramaMm = o.optDouble("grosorTrama", def.grosorTramaMm),
                anguloTrama = o.optDouble("angulo", 45.0),
                simboloPatron = o.optString("simboloPatron", "arbol"),
                contorno = if (o.has("contorno")) EstiloDeLinea.deJson(o.optJSONObject("contorno")) else def.contorno,
                conContorno = o.optBoolean("conContorno", true),
                sombra = o.optBoolean("sombra"),
                brilloInterior = o.optBoolean("brilloInterior"),
            )
        }
    }
}

/** Trazos paralelos a [angulo] grados que cubren la caja; el recorte activo los limita. */
private fun trazarLineas(caja: Rectangle2D, sep: Double, s: Superficie, t: Trazo, angulo: Double) {
    val ang = Math.toRadians(angulo)
    val cx = caja.centerX; val cy = caja.centerY
    // Rango suficiente para cubrir la caja al rotar (media diagonal más una separación)
    val rango = hypot(caja.width, caja.height) / 2 + sep
    // Lines sit at k·sep from the box centre for k in -n..n. For a 10×10 box and sep 2.4: rango =
    // 7.07 + 2.4 = 9.47, n = ceil(3.95) = 4, so there are 9 lines, each 18.9 long.
    val n = ceil(rango / sep).toInt()
    val dx = cos(ang); val dy = sin(ang)
    val trazos = Path2D.Double()
    for (k in -n..n) {
        // (-dy, dx) is the unit normal to the line direction, so neighbouring lines are exactly
        // sep apart at any angle.
        val ox = cx - dy * k * sep
        val oy = cy + dx * k * sep
        trazos.moveTo(ox - dx * rango, oy - dy * rango)
        trazos.lineTo(ox + dx * rango, oy + dy * rango)
    }
    s.trazar(trazos, t)
}

/**
 * Recorre una rejilla de puntos que cubre la caja, invocando [bloque] por punto. Las filas
 * impares se desplazan media separación.
 */
private inline fun recorrerRejilla(caja: Rectangle2D, sep: Double, bloque: (Double, Double) -> Unit) {
    // Rows and columns fall on multiples of sep in absolute coordinates, not relative to the box.
    // The half-step on odd rows is counted from this box's first row.
    val x0 = floor(caja.minX / sep) * sep
    val y0 = floor(caja.minY / sep) * sep
    var fila = 0
    var y = y0
    // Both loops stop at 4000 rows or columns, so a huge box with a small separation gives a
    // cut-off pattern instead of millions of points. The extra sep past maxX and maxY lets symbols
    // centred just outside the edge still reach into the clip.
    while (y <= caja.maxY + sep && fila < 4000) {
        val xr0 = x0 + if (fila % 2 == 1) sep / 2 else 0.0
        var x = xr0
        var col = 0
        while (x <= caja.maxX + sep && col < 4000) { bloque(x, y); x += sep; col++ }
        y += sep; fila++
    }
}
