package com.talbetec.data

import com.talbetec.data.georref.Elipsoide
import com.talbetec.data.georref.MercatorTransversa
import java.util.concurrent.ConcurrentHashMap

/**
 * Proyección Transversa de Mercator sobre WGS84, sin tablas de zona: cualquier
 * zona UTM 1..60 (hemisferio norte o sur) y la GTM, calculadas a demanda.
 */
object ProyeccionExacta {
    // Una proyección UTM por (zona, hemisferio), cacheada.
    private val utm = ConcurrentHashMap<Int, MercatorTransversa>()

    fun utm(zona: Int, norte: Boolean): MercatorTransversa {
        // Clave negativa para el hemisferio sur.
        val clave = if (norte) zona else -zona
        return utm.getOrPut(clave) {
            MercatorTransversa(
                elipsoide = Elipsoide.WGS84,
                lat0 = 0.0,
                lon0 = Math.toRadians(zona * 6.0 - 183.0),
                k0 = 0.9996,
                x0 = 500000.0,
                y0 = if (norte) 0.0 else 10000000.0,
            )
        }
    }

    val gtm: MercatorTransversa = MercatorTransversa(
        elipsoide = Elipsoide.WGS84,
        lat0 = 0.0,
        lon0 = Math.toRadians(-90.5), // meridiano central GTM
        k0 = 0.9998,
        x0 = 500000.0,
        y0 = 0.0,
    )

    fun adelante(tm: MercatorTransversa, p: GeoPoint): DoubleArray =
        tm.adelante(Math.toRadians(p.lat), Math.toRadians(p.lon))

    fun atras(tm: MercatorTransversa, x: Double, y: Double): GeoPoint {
        val ll = tm.atras(x, y)
        return GeoPoint(Math.toDegrees(ll[0]), Math.toDegrees(ll[1]))
    }
}
