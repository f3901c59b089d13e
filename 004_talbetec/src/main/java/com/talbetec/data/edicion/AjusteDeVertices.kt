package com.talbetec.data.edicion

import com.talbetec.data.GeoPoint

/**
 * "Ajuste por cercanía": snap en vuelo mientras se dibuja/mueve/copia. Busca el vértice existente más
 * cercano dentro de la tolerancia; si no hay, busca el punto más cercano sobre algún BORDE (segmento)
 * dentro de la tolerancia — así se puede pegar un vértice sobre un segmento existente sin crear vértice
 * nuevo. Vértice gana sobre arista si ambos están dentro de tolerancia.
 *
 * El radio de snap es un parámetro; este objeto es la mecánica pura y testeable. Todo el cálculo es en
 * metros respecto de un ancla (plano local), así la tolerancia se expresa en metros de terreno.
 */
class AjusteDeVertices(geometrias: List<Trazo>) {

    data class Trazo(val puntos: List<GeoPoint>, val cerrado: Boolean = false)
    enum class Tipo { VERTICE, BORDE }
    data class Ajuste(val punto: GeoPoint, val tipo: Tipo, val distanciaM: Double)

    /** Precomputa una caja envolvente en grados por geometría para descartar rápido. */
    private val trazos = geometrias.filter { it.puntos.isNotEmpty() }
    private val cajas = trazos.map { t ->
        doubleArrayOf(
            t.puntos.minOf { it.lat }, t.puntos.maxOf { it.lat },   // [0]=minLat [1]=maxLat
            t.puntos.minOf { it.lon }, t.puntos.maxOf { it.lon },   // [2]=minLon [3]=maxLon
        )
    }

    /**
     * El más cercano dentro de toleranciaM, o null. Si hay algún vértice dentro de tolerancia, gana al borde.
     *
     * @param extras puntos adicionales para el snap a vértice. Caen al mismo filtro de distancia que los
     *   vértices propios y no participan del snap a borde.
     */
    fun buscar(p: GeoPoint, toleranciaM: Double, extras: List<GeoPoint> = emptyList()): Ajuste? {
        // A zero or negative tolerance never snaps.
        if (toleranciaM <= 0.0) return null
        val plano = PlanoLocal(p)
        // Margen de la caja en grados a partir de la tolerancia en metros; la distancia exacta se mide abajo.
        val margenLat = toleranciaM / plano.metrosPorGradoLat
        val margenLon = toleranciaM / plano.metrosPorGradoLon
        var mejorVertice: Ajuste? = null
        var mejorBorde: Ajuste? = null

        fun probarVertice(v: GeoPoint) {
            val d = plano.distancia(p, v)
            // Strict < keeps the first candidate on ties, so extras, tested first, win ties.
            if (d <= toleranciaM && (mejorVertice == null || d < mejorVertice!!.distanciaM))
                mejorVertice = Ajuste(v, Tipo.VERTICE, d)
        }

        // Puntos externos: solo compiten por VÉRTICE, igual que los propios.
        for (v in extras) probarVertice(v)

        trazos.forEachIndexed fachadaN@{ i, t ->
            val c = cajas[i]
            if (p.lat < c[0] - margenLat || p.lat > c[1] + margenLat ||
                p.lon < c[2] - margenLon || p.lon > c[3] + margenLon) return@fachadaN

            for (v in t.puntos) probarVertice(v)

            // Bordes: punto más cercano sobre cada segmento (+ cierre), en el plano local en metros.
            val n = t.puntos.size
            // The closing segment is added only for closed shapes with at least 3 points, so a
            // closed pair is not counted twice.
            val segs = if (t.cerrado && n >= 3) n else n - 1
            for (s in 0 until segs) {
                val a = t.puntos[s]
                val b = t.puntos[(s + 1) % n]
                val ax = plano.x(a); val ay = plano.y(a)
                val abx = plano.x(b) - ax; val aby = plano.y(b) - ay
                val l2 = abx * abx + aby * aby
                // Repeated consecutive points give a zero-length segment, which would divide by
                // zero.
                if (l2 == 0.0) continue
                // The plane is anchored at p, so p acts as the origin and (-ax, -ay) is the vector
                // from a to p; u is p's projection along a→b.
                val u = ((-ax) * abx + (-ay) * aby) / l2
                // Solo el interior del segmento: los extremos ya compiten como vértices.
                if (u <= 0.0 || u >= 1.0) continue
                val qx = ax + u * abx; val qy = ay + u * aby
                val d = kotlin.math.hypot(qx, qy)
                if (d <= toleranciaM && (mejorBorde == null || d < mejorBorde!!.distanciaM))
                    mejorBorde = Ajuste(plano.punto(qx, qy), Tipo.BORDE, d)
            }
        }
        // A vertex within tolerance wins even when an edge point is closer.
        return mejorVertice ?: mejorBorde
    }

    /** ¿Hay algo ajustable? */
    val vacio: Boolean get() = trazos.isEmpty()
}
