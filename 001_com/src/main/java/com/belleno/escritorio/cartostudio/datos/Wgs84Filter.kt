package com.belleno.escritorio.cartostudio.datos

import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import org.locationtech.jts.geom.CoordinateSequence
import org.locationtech.jts.geom.CoordinateSequenceFilter

/** Des-proyecta (metros → grados) in situ cada coordenada, X e Y a la vez. isGeometryChanged
 *  fuerza a JTS a recomputar el Envelope cacheado. */
internal class Wgs84Filter(private val s: SistemaDeMapa) : CoordinateSequenceFilter {
    /**
     * Never stops early, so every coordinate in every sequence is unprojected.
     */
    override fun isDone() = false
    override fun isGeometryChanged() = true
    override fun filter(seq: CoordinateSequence, i: Int) {
        // Both original ordinates are read before either is overwritten.
        val p = s.desproyectar(seq.getX(i), seq.getY(i))
        seq.setOrdinate(i, 0, p[0]); seq.setOrdinate(i, 1, p[1])
    }
}
