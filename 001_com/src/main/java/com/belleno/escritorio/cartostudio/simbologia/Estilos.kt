package com.belleno.escritorio.cartostudio.simbologia

import com.belleno.escritorio.cartostudio.render.Superficie
import java.awt.Shape
import java.awt.geom.Path2D
import java.awt.geom.PathIterator
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.sin

/**
 * Helpers geométricos — ondulado, zigzag, suavizado, finales con
 * orientación y figuras a lo largo — todo por INSPECCIÓN del Shape de
 * salida.
 */

/** Subtrayectos como vértices, separados por segmentos MOVETO (las anillas
 *  de Area las aportan los CLOSE). */
fun subtrayectos(forma: Shape): List<Pair<List<Pair<Double, Double>>, Boolean>> {
    val salida = ArrayList<Pair<List<Pair<Double, Double>>, Boolean>>()
    // Curves are flattened to straight pieces (flatness 0.05), so only MOVETO, LINETO and CLOSE
    // segments reach the loop below.
    val it = java.awt.geom.FlatteningPathIterator(forma.getPathIterator(null), 0.05)
    val coords = DoubleArray(6)
    var cur = ArrayList<Pair<Double, Double>>()
    fun cerrar(cerrado: Boolean) {
        // A subpath with fewer than 2 vertices, such as a lone MOVETO, is dropped.
        if (cur.size >= 2) salida.add(cur.toList() to cerrado)
        cur = ArrayList()
    }
    while (!it.isDone) {
        when (it.currentSegment(coords)) {
            PathIterator.SEG_MOVETO -> {
                // After a CLOSE the list is already empty, so this flush adds nothing. Otherwise
                // it ends the previous subpath as open.
                cerrar(false)
                cur.add(coords[0] to coords[1])
            }
            PathIterator.SEG_LINETO -> cur.add(coords[0] to coords[1])
            PathIterator.SEG_CLOSE -> cerrar(true)
        }
        it.next()
    }
    // Flushes a trailing subpath that has no CLOSE.
    cerrar(false)
    return salida
}

private fun distancia(a: java.awt.geom.Line2D): Double =
    kotlin.math.sqrt((a.x2 - a.x1) * (a.x2 - a.x1) + (a.y2 - a.y1) * (a.y2 - a.y1))

/** Suavizado por corte de esquinas (tipo Chaikin), `pasadas` veces, por
 *  subtrayecto. */
fun suavizada(forma: Shape, pasadas: Int = 2): Shape {
    val salida = Path2D.Double()
    for ((pts, cerrado) in subtrayectos(forma)) {
        var c = pts
        repeat(pasadas) {
            // Points never decrease, so once a subpath has fewer than 3 points every remaining
            // pass skips it too.
            if (c.size < 3) return@repeat
            val n = ArrayList<Pair<Double, Double>>()
            if (!cerrado) n.add(c.first())
            val tramos = if (cerrado) c.size else c.size - 1
            for (i in 0 until tramos) {
                val a = c[i]
                val b = c[(i + 1) % c.size]
                // Each edge is replaced by its 1/4 and 3/4 points. For example, (0,0)-(4,0)
                // becomes (1,0),(3,0). Open paths keep both ends, so n points become 2n.
                n.add(0.75 * a.first + 0.25 * b.first to 0.75 * a.second + 0.25 * b.second)
                n.add(0.25 * a.first + 0.75 * b.first to 0.25 * a.second + 0.75 * b.second)
            }
            if (!cerrado) n.add(c.last())
            c = n
        }
        c.forEachIndexed { i, (x, y) -> if (i == 0) salida.moveTo(x, y) else salida.lineTo(x, y) }
        if (cerrado) salida.closePath()
    }
    return salida
}

/** Ondulado o zigzag: tramos alternos fuera/dentro (zigzag) o senoidal,
 *  desvío de ±amplitud a cada lado con periodo `periodo`. Muestreo por
 *  longitud de arco a paso constante. */
fun ondulada(forma: Shape, amplitud: Double, periodo: Double, zigzag: Boolean): Shape {
    val salida = Path2D.Double()
    // Zigzag takes one sample per half period, alternating sides. The sine takes 12 samples per
    // period.
    val paso = if (zigzag) periodo / 2.0 else periodo / 12.0
    for ((puntos, cerrado) in subtrayectos(forma)) {
        // Repeating the first vertex makes the closing edge get sampled too.
        val vertices = if (cerrado) puntos + listOf(puntos.first()) else puntos
        var arco = 0.0
        var primero = true
        var k = 0
        fun pto(x: Double, y: Double) {
            if (primero) { salida.moveTo(x, y); primero = false } else salida.lineTo(x, y)
        }
        for (i in 0 until vertices.size - 1) {
            val (x0, y0) = vertices[i]
            val (x1, y1) = vertices[i + 1]
            val largo = kotlin.math.hypot(x1 - x0, y1 - y0)
            if (largo < 1e-9) continue
            val ux = (x1 - x0) / largo
            val uy = (y1 - y0) / largo
            // Siguiente punto de muestreo (arco desde el inicio del subtrayecto).
            var d = (k * paso - arco).coerceAtLeast(0.0)
            // k restarts for each subpath, so the 200_000 cap applies per subpath.
            while (d < largo && k < 200_000) {
                val a = arco + d
                val desvio = if (zigzag) {
                    if (k % 2 == 0) amplitud else -amplitud
                } else amplitud * sin(2.0 * PI * (a / periodo))
                // Normal unitaria 90° a la izquierda de la dirección.
                val px = x0 + ux * d - uy * desvio
                val py = y0 + uy * d + ux * desvio
                pto(px, py)
                k += 1
                d = k * paso - arco
            }
            arco += largo
        }
        // Ends exactly on the last vertex. It is skipped when every edge was shorter than 1e-9.
        if (!primero) {
            val (x, y) = vertices.last()
            salida.lineTo(x, y)
        }
    }
    return salida
}

/** Finales de los subtrayectos abiertos como (x, y, ángulo-en-radianes). */
fun finalesDe(forma: Shape): List<Triple<Double, Double, Double>> =
    subtrayectos(forma).filter { (puntos, cerrado) -> !cerrado && puntos.size >= 2 }
        .map { (puntos, _) ->
            val (xa, ya) = puntos[puntos.size - 2]
            val (xb, yb) = puntos.last()
            // Angle of the last edge, pointing from the second-to-last point out through the end.
            Triple(xb, yb, atan2(yb - ya, xb - xa))
        }

/** Cada vértice visitado por la geometría (MOVETO/LINETO/QUAD/CUBIC). */
fun verticesDe(forma: Shape): List<Pair<Double, Double>> {
    val salida = ArrayList<Pair<Double, Double>>()
    val it = forma.getPathIterator(null)
    val c = DoubleArray(6)
    while (!it.isDone) {
        when (it.currentSegment(c)) {
            PathIterator.SEG_MOVETO, PathIterator.SEG_LINETO -> salida.add(c[0] to c[1])
            // Only curve end points are added. Control points and CLOSE add nothing.
            PathIterator.SEG_QUADTO -> salida.add(c[2] to c[3])
            PathIterator.SEG_CUBICTO -> salida.add(c[4] to c[5])
        }
        it.next()
    }
    return salida
}

/** Figuras repetidas a lo largo de la forma: `figura(x, y, ángulo)` en cada
 *  múltiplo de `intervalo` (desfase = primer múltiplo), reiniciado en cada
 *  subtrayecto. */
fun figurasALoLargo(
    s: Superficie,
    forma: Shape,
    intervalo: Double,
    desfase: Double,
    figura: (x: Double, y: Double, angulo: Double) -> Unit,
) {
    // A zero or negative interval would never advance past the arc.
    if (intervalo <= 0.0) return
    val it = java.awt.geom.FlatteningPathIterator(forma.getPathIterator(null), 0.05)
    val c = DoubleArray(6)
    var curX = 0.0; var curY = 0.0
    var iniX = 0.0; var iniY = 0.0
    var siguiente = desfase
    var arco = 0.0
    var emitidas = 0
    while (!it.isDone) {
        val tipo = it.currentSegment(c)
        if (tipo == PathIterator.SEG_CLOSE) { c[0] = iniX; c[1] = iniY }
        when (tipo) {
            // Spacing restarts at desfase for each subpath.
            PathIterator.SEG_MOVETO -> { curX = c[0]; curY = c[1]; iniX = c[0]; iniY = c[1]; arco = 0.0; siguiente = desfase }
            PathIterator.SEG_LINETO, PathIterator.SEG_CLOSE -> {
                val dx = c[0] - curX; val dy = c[1] - curY
                val largo = kotlin.math.hypot(dx, dy)
                if (largo > 1e-9) {
                    val angulo = atan2(dy, dx)
                    // The 20_000 cap counts figures over the whole shape. A figure landing exactly
                    // on a vertex is emitted once, on the earlier edge.
                    while (siguiente <= arco + largo && emitidas < 20_000) {
                        val t = (siguiente - arco) / largo
                        figura(curX + dx * t, curY + dy * t, angulo)
                        siguiente += intervalo
                        emitidas++
                    }
                    arco += largo
                }
                curX = c[0]; curY = c[1]
            }
        }
        it.next()
    }
}
