package com.belleno.escritorio.cartostudio.etiquetas

import com.belleno.escritorio.cartostudio.render.Metricas
import java.awt.geom.Rectangle2D
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import org.locationtech.jts.algorithm.construct.MaximumInscribedCircle
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.index.quadtree.Quadtree

/**
 * Coloca bloques de texto evitando que se monten entre sí, con los límites del
 * mapa y con los símbolos ya dibujados.
 *
 * Usa un quadtree para no comparar cada etiqueta contra todas las anteriores.
 */
class Colocador(private val marco: Rectangle2D, private val dentroDelMapa: Boolean = true) {

    private val fabrica = GeometryFactory()
    private val ocupado = Quadtree()
    private val obstaculos = Quadtree()
    val resultado = mutableListOf<Colocada>()

    /** Un disco (p. ej. un hito) que las etiquetas no pueden tapar. */
    fun obstaculo(x: Double, y: Double, radio: Double) {
        // A non-positive radius adds nothing.
        if (radio <= 0) return
        // The obstacle is stored as the square around the disc, which blocks its corners too.
        val p = rect(x - radio, y - radio, 2 * radio, 2 * radio)
        obstaculos.insert(p.envelopeInternal, p)
    }

    /**
     * Etiqueta un punto: prueba posiciones alrededor del símbolo y se queda
     * con la primera que cabe. [radioSimbolo] es la separación en mm al centro.
     */
    fun punto(texto: String, config: ConfiguracionDeEtiquetas, x: Double, y: Double,
              radioSimbolo: Double): Colocada? {
        val bloque = bloque(texto, config.estilo) ?: return null
        val e = config.estilo
        val guia = e.guia != GuiaDeEtiqueta.NINGUNA
        // The margin is added only when a background is drawn, because only then is the block
        // enlarged by it.
        val d = radioSimbolo + e.separacionMm + (if (e.fondo == FondoDeEtiqueta.NINGUNO) 0.0 else e.margenMm)
        val w = bloque.ancho; val h = bloque.alto

        // Candidatas en orden de preferencia: arriba-derecha, etc.
        val candidatas = when (config.posicion) {
            PosicionDeEtiqueta.ENCIMA -> listOf(x - w / 2 to y - d - h)
            PosicionDeEtiqueta.DEBAJO -> listOf(x - w / 2 to y + d)
            PosicionDeEtiqueta.IZQUIERDA -> listOf(x - d - w to y - h / 2)
            PosicionDeEtiqueta.DERECHA -> listOf(x + d to y - h / 2)
            PosicionDeEtiqueta.CENTRO, PosicionDeEtiqueta.DENTRO -> listOf(x - w / 2 to y - h / 2)
            else -> listOf(
                x + d * 0.7 to y - d * 0.7 - h, x + d * 0.7 to y + d * 0.7,
                x - d * 0.7 - w to y - d * 0.7 - h, x - d * 0.7 - w to y + d * 0.7,
                x + d to y - h / 2, x - w / 2 to y - d - h,
                x - d - w to y - h / 2, x - w / 2 to y + d,
            ) + listOf( // más lejos, por si todo está ocupado
                x + d * 1.6 to y - d * 1.6 - h, x - d * 1.6 - w to y - d * 1.6 - h,
                x + d * 1.6 to y + d * 1.6, x - d * 1.6 - w to y + d * 1.6,
            )
        }
        for ((cx, cy) in candidatas) {
            val caja = rect(cx, cy, w, h)
            if (cabe(caja, config)) return guardar(
                Colocada.Recta(bloque.lineas, cx, cy, w, h, 0.0, e,
                    if (guia) x to y else null), caja)
        }
        // Sin hueco: según la configuración, no la pongas o ponla igual.
        if (config.evitarSuperposicion) return null
        // The fallback uses the first candidate unchecked, but still marks it as occupied.
        val (cx, cy) = candidatas.first()
        return guardar(Colocada.Recta(bloque.lineas, cx, cy, w, h, 0.0, e,
            if (guia) x to y else null), rect(cx, cy, w, h))
    }

    /** Etiqueta en el centro de un polígono (parte central de la forma). */
    fun poligono(texto: String, config: ConfiguracionDeEtiquetas, figura: Geometry): Colocada? {
        // For a MultiPolygon only the part with the largest area is labelled. Other geometry types
        // get no label.
        val parte = mayorParte(figura) ?: return null
        val bloque = bloque(texto, config.estilo) ?: return null
        val centro = runCatching {
            // MaximumInscribedCircle busca la parte más central de la forma,
            // sea cual sea su figura (cóncava, alargada…).
            MaximumInscribedCircle.getCenter(
                parte, (minOf(parte.envelopeInternal.width, parte.envelopeInternal.height) / 200)
                    .coerceAtLeast(0.02))
        }.getOrNull()?.coordinate ?: parte.interiorPoint.coordinate
        for ((ex, ey) in listOf(centro, parte.interiorPoint.coordinate, parte.centroid.coordinate).map { it.x to it.y }) {
            val caja = rect(ex - bloque.ancho / 2, ey - bloque.alto / 2, bloque.ancho, bloque.alto)
            // If the containment test fails, the box counts as not inside.
            val dentro = runCatching { parte.contains(caja) }.getOrDefault(false)
            if (config.soloSiCabe && !dentro) continue
            if (cabe(caja, config)) return guardar(
                Colocada.Recta(bloque.lineas, caja.envelopeInternal.minX, caja.envelopeInternal.minY,
                    bloque.ancho, bloque.alto, 0.0, config.estilo), caja)
        }
        // With no candidate fitting, the fallback goes at the inscribed-circle centre without
        // checks.
        if (config.evitarSuperposicion || config.soloSiCabe) return null
        val caja = rect(centro.x - bloque.ancho / 2, centro.y - bloque.alto / 2, bloque.ancho, bloque.alto)
        return guardar(Colocada.Recta(bloque.lineas, centro.x - bloque.ancho / 2, centro.y - bloque.alto / 2,
            bloque.ancho, bloque.alto, 0.0, config.estilo), caja)
    }

    private fun mayorParte(g: Geometry): Polygon? = when (g) {
        is Polygon -> g
        is MultiPolygon -> (0 until g.numGeometries).map { g.getGeometryN(it) as Polygon }
            .maxByOrNull { it.area }
        else -> null
    }

    /**
     * Etiqueta una línea a lo largo de sus vértices. Normalmente una vez,
     * pero si la línea es mucho más larga que el texto y se pidió repetición,
     * una copia cada X mm. Cada copia se coloca por separado y entran las que
     * quepan.
     */
    fun linea(texto: String, config: ConfiguracionDeEtiquetas, puntos: List<Pair<Double, Double>>): List<Colocada> {
        // Labels on lines are always a single row.
        val limpio = texto.replace('\n', ' ').trim()
        if (limpio.isEmpty() || puntos.size < 2) return emptyList()
        val ancho = Metricas.ancho(limpio, config.estilo.fuente)
        val largo = longitud(puntos)
        // Si no cabe ni una vez, no se pone ninguna.
        if (largo < ancho * 1.05) return emptyList()
        // Copies are only made when the spacing exceeds 1.5 widths. With largo 100 and spacing 40
        // the centres are 20 and 60. With spacing 300 the only candidate, 150, is past the end, so
        // the midpoint is used.
        var posiciones = if (config.repetirCadaMm > ancho * 1.5) {
            generateSequence(config.repetirCadaMm / 2) { it + config.repetirCadaMm }
                .takeWhile { it < largo }.toList().ifEmpty { listOf(largo / 2) }
        } else listOf(largo / 2)
        val salida = mutableListOf<Colocada>()
        val curva = config.posicion == PosicionDeEtiqueta.SEGUIR_LINEA ||
                config.posicion == PosicionDeEtiqueta.AUTOMATICA
        for (centroDeseado in posiciones) {
            // Con repetición, la colocación libre no puede irse muy lejos de
            // la posición ideal, o dos etiquetas acabarían juntas.
            val rangoBusqueda = if (config.repetirCadaMm > 0) config.repetirCadaMm else largo
            // Primero la posición ideal; después se va probando hacia los
            // lados dentro del tramo más corto.
            val probadas = listOf(centroDeseado, centroDeseado + largo.coerceAtMost(rangoBusqueda) * 0.18,
                centroDeseado - largo.coerceAtMost(rangoBusqueda) * 0.18,
                centroDeseado + largo.coerceAtMost(rangoBusqueda) * 0.34,
                centroDeseado - largo.coerceAtMost(rangoBusqueda) * 0.34)
                // Solo se prueba dónde el texto cabe entero en el tramo:
                // si no, se cortaría a media palabra al salirse por la punta.
                .filter { it - ancho / 2 >= 0 && it + ancho / 2 <= largo }
            for (s in probadas) {
                val et = if (curva) curvada(limpio, config, puntos, s - ancho / 2, ancho)
                         else paralela(limpio, config, puntos, s - ancho / 2, ancho)
                if (et != null) { salida += et; break }
            }
        }
        return salida
    }

    private fun desplazamiento(config: ConfiguracionDeEtiquetas) = when (config.posicion) {
        // Below the line: separation plus ascent, so the tops of the letters clear the line.
        // Centre: half the ascent. Anything else sits above by 0.6 of the separation.
        PosicionDeEtiqueta.DEBAJO -> config.estilo.separacionMm + Metricas.ascenso(config.estilo.fuente)
        PosicionDeEtiqueta.CENTRO -> Metricas.ascenso(config.estilo.fuente) / 2
        else -> -config.estilo.separacionMm * 0.6 // encima
    }

    private fun curvada(texto: String, config: ConfiguracionDeEtiquetas, puntos: List<Pair<Double, Double>>,
                        desde: Double, ancho: Double): Colocada? {
        // Si se lee al revés, se da la vuelta para que quede legible.
        var pp = puntos; var inicio = desde
        val ahora = puntoEn(pp, inicio).first
        val despues = puntoEn(pp, inicio + ancho).first
        // The 1e-9 tolerance keeps a vertical stretch from being flipped.
        if (config.orientacionLegible && despues < ahora - 1e-9) {
            pp = pp.reversed()
            // On the reversed line the same stretch starts at the mirrored distance: length 100,
            // desde 20, ancho 30 gives 50.
            inicio = longitud(pp) - desde - ancho
        }
        val e = config.estilo
        val dy = desplazamiento(config)
        val glifos = mutableListOf<Glifo>()
        val cajas = mutableListOf<Polygon>()
        var s = inicio
        var anguloAnt: Double? = null
        for (ch in texto) {
            val w = Metricas.ancho(ch.toString(), e.fuente)
            val centro = s + w / 2
            val (px, py, a) = puntoYAngulo(pp, centro)
            // Si la línea dobla mucho bajo las letras, desistimos.
            anguloAnt?.let { if (abs(diferencia(a, it)) > PI / 5) return null }
            anguloAnt = a
            val nx = -sin(a); val ny = cos(a)
            val px0 = px - cos(a) * w / 2 + nx * dy
            val py0 = py - sin(a) * w / 2 + ny * dy
            glifos += Glifo(ch.toString(), px0, py0, a)
            // The glyph box reaches from one ascent above the baseline, with height 1.25 ascents,
            // rotated about the glyph origin.
            cajas += rotado(px0, py0 - Metricas.ascenso(e.fuente), w,
                Metricas.ascenso(e.fuente) * 1.25, a, px0, py0)
            s += w
        }
        // A clash only rejects the label if overlap is being avoided or the label must stay inside
        // the map. Otherwise it is placed anyway.
        if (cajas.any { !cabe(it, config) } && (config.evitarSuperposicion || dentroDelMapa)) return null
        val c = Colocada.Curva(glifos, e)
        // Each glyph box is stored separately, so later labels can use the gaps around the curve.
        cajas.forEach { ocupado.insert(it.envelopeInternal, it) }
        resultado += c
        return c
    }

    private fun paralela(texto: String, config: ConfiguracionDeEtiquetas, puntos: List<Pair<Double, Double>>,
                         desde: Double, ancho: Double): Colocada? {
        val e = config.estilo
        val (px, py) = puntoEn(puntos, desde)
        val (qx, qy) = puntoEn(puntos, desde + ancho)
        var a = atan2(qy - py, qx - px)
        var x0 = px; var y0 = py
        // When flipped by PI, the anchor moves to the far point so the text still covers the same
        // stretch.
        if (config.orientacionLegible && (a > PI / 2 || a < -PI / 2)) { a += PI; x0 = qx; y0 = qy }
        val alto = Metricas.ascenso(e.fuente) + Metricas.descenso(e.fuente)
        val dy = desplazamiento(config)
        val nx = -sin(a); val ny = cos(a)
        // Moves the top-left corner along the normal so the baseline ends up at the desplazamiento
        // offset.
        val vx = x0 + nx * (dy - Metricas.ascenso(e.fuente)); val vy = y0 + ny * (dy - Metricas.ascenso(e.fuente))
        val caja = rotado(vx, vy, ancho, alto, a, vx, vy)
        if (!cabe(caja, config)) return null
        return guardar(Colocada.Recta(listOf(texto), vx, vy, ancho, alto, a, e), caja)
    }

    // --- bloques y comprobaciones ---

    private class Bloque(val lineas: List<String>, val ancho: Double, val alto: Double)

    private fun bloque(texto: String, e: EstiloDeEtiqueta): Bloque? {
        val t = texto.trim(); if (t.isEmpty()) return null
        val lineas = if (e.anchoMaximoMm > 0) Metricas.envolver(t, e.fuente, e.anchoMaximoMm)
                     else t.split('\n')
        val ancho = lineas.maxOf { Metricas.ancho(it, e.fuente) }
        /**
         * Three lines with line height 4, ascent 3 and descent 1 give 4·2+3+1 = 12.
         */
        val alto = Metricas.altoDeLinea(e.fuente) * (lineas.size - 1) +
                Metricas.ascenso(e.fuente) + Metricas.descenso(e.fuente)
        val m = if (e.fondo == FondoDeEtiqueta.NINGUNO) 0.0 else e.margenMm
        /**
         * The margin applies on both sides of each dimension.
         */
        return Bloque(lineas, ancho + 2 * m, alto + 2 * m)
    }

    private fun cabe(caja: Polygon, config: ConfiguracionDeEtiquetas): Boolean {
        if (dentroDelMapa) {
            val e = caja.envelopeInternal
            // The whole envelope must lie inside marco. Touching the edge is allowed.
            if (e.minX < marco.minX || e.maxX > marco.maxX ||
                e.minY < marco.minY || e.maxY > marco.maxY) return false
        }
        if (config.evitarSuperposicion && choca(ocupado, caja)) return false
        if (config.evitarSimbolos && choca(obstaculos, caja)) return false
        return true
    }

    private fun choca(indice: Quadtree, caja: Polygon): Boolean {
        @Suppress("UNCHECKED_CAST")
        val cerca = indice.query(caja.envelopeInternal) as List<Polygon>
        // La caja entera interseca, no solo su rectángulo envolvente.
        return cerca.any { it.envelopeInternal.intersects(caja.envelopeInternal) && it.intersects(caja) }
    }

    private fun guardar(c: Colocada, caja: Polygon): Colocada {
        ocupado.insert(caja.envelopeInternal, caja); resultado += c; return c
    }

    private fun rect(x: Double, y: Double, w: Double, h: Double): Polygon =
        fabrica.createPolygon(arrayOf(Coordinate(x, y), Coordinate(x + w, y),
            Coordinate(x + w, y + h), Coordinate(x, y + h), Coordinate(x, y)))

    private fun rotado(x: Double, y: Double, w: Double, h: Double, a: Double, cx: Double, cy: Double): Polygon {
        val c = cos(a); val s = sin(a)
        fun r(px: Double, py: Double): Coordinate {
            val dx = px - cx; val dy = py - cy
            // Rotation by a about (cx, cy).
            return Coordinate(cx + dx * c - dy * s, cy + dx * s + dy * c)
        }
        val a0 = r(x, y); val b = r(x + w, y); val cc = r(x + w, y + h); val d = r(x, y + h)
        return fabrica.createPolygon(arrayOf(a0, b, cc, d, Coordinate(a0)))
    }

    private fun sobre(e: Envelope) = e

    companion object {
        /** Longitud total de una polilínea. */
        fun longitud(p: List<Pair<Double, Double>>): Double =
            p.zipWithNext().sumOf { (a, b) -> hypot(b.first - a.first, b.second - a.second) }

        /** Punto a [s] mm del inicio, interpolado a lo largo de los vértices. */
        fun puntoEn(p: List<Pair<Double, Double>>, s: Double): Pair<Double, Double> {
            val (x, y, _) = puntoYAngulo(p, s)
            return x to y
        }

        fun puntoYAngulo(p: List<Pair<Double, Double>>, s: Double): Triple<Double, Double, Double> {
            // A negative s is clamped to the start. Zero-length segments are skipped. Past the
            // end, the last vertex is returned with the angle of the last segment, which needs at
            // least two points.
            var resto = s.coerceAtLeast(0.0)
            for ((a, b) in p.zipWithNext()) {
                val long = hypot(b.first - a.first, b.second - a.second)
                if (long <= 1e-12) continue
                if (resto <= long) {
                    val t = resto / long
                    return Triple(a.first + (b.first - a.first) * t,
                        a.second + (b.second - a.second) * t,
                        atan2(b.second - a.second, b.first - a.first))
                }
                resto -= long
            }
            val a = p[p.size - 2]; val b = p.last()
            return Triple(b.first, b.second, atan2(b.second - a.second, b.first - a.first))
        }

        /**
         * Wraps the difference into [-PI, PI], so 3.0 and -3.0 differ by about -0.28, not 6.0.
         */
        private fun diferencia(a: Double, b: Double): Double {
            var d = a - b
            while (d > PI) d -= 2 * PI
            while (d < -PI) d += 2 * PI
            return d
        }
    }
}
