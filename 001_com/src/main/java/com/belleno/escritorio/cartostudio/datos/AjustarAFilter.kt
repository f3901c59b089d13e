package com.belleno.escritorio.cartostudio.datos

import kotlin.jvm.internal.Ref
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.CoordinateSequence
import org.locationtech.jts.geom.CoordinateSequenceFilter
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.index.strtree.STRtree
import org.locationtech.jts.operation.distance.DistanceOp

/** Snap a la capa objetivo: cada vértice se acerca a su vértice más cercano dentro de
 *  [tol] o, si no hay, al **punto más cercano sobre la geometría** (vía índice de objetivo). */
internal class AjustarAFilter(
    private val vertices: List<Coordinate>,
    private val movidos: Ref.IntRef,
    private val tol: Double,
    private val indice: STRtree,
) : CoordinateSequenceFilter {
    override fun isDone() = false
    override fun isGeometryChanged() = true
    override fun filter(seq: CoordinateSequence, i: Int) {
        val p = Coordinate(seq.getX(i), seq.getY(i))
        // A vertex within tol always wins, even when a point on a geometry is closer; the geometry
        // search runs only when no vertex qualifies.
        val v = vertices.minByOrNull { it.distance(p) }?.takeIf { it.distance(p) <= tol }
            ?: run {
                // The box reaches tol on each side of p, but the index only filters by envelope,
                // so true distance is checked again below.
                val env = Envelope(p).apply { expandBy(tol) }
                @Suppress("UNCHECKED_CAST")
                (indice.query(env) as List<Geometry>)
                    .map { b -> DistanceOp.nearestPoints(b, Geoprocesos.fabrica.createPoint(p))[0] }
                    .minByOrNull { it.distance(p) }
                    ?.takeIf { it.distance(p) <= tol }
            }
        // Moves under 1e-9 are skipped, so points already in place are not counted in movidos.
        if (v != null && v.distance(p) > 1e-9) {
            seq.setOrdinate(i, 0, v.x); seq.setOrdinate(i, 1, v.y); movidos.element++
        }
    }
}
