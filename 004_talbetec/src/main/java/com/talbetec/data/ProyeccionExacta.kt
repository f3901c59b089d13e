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
                falsoEste = 500000.0,
                falsoNorte = if (norte) 0.0 else 10000000.0,
            )
        }
    }

    val gtm: MercatorTransversa = MercatorTransversa(
        elipsoide = Elipsoide.WGS84,
        lat0 = 0.0,
        lon0 = Math.toRadians(-90.5), // meridiano central GTM
        k0 = 0.9998,
        falsoEste = 500000.0,
        falsoNorte = 0.0,
    )

    fun adelante(tm: MercatorTransversa, p: GeoPoint): DoubleArray =
        tm.adelante(Math.toRadians(p.lat), Math.toRadians(p.lon))

    fun atras(tm: MercatorTransversa, x: Double, y: Double): GeoPoint {
        val ll = tm.atras(x, y)
        return GeoPoint(Math.toDegrees(ll[0]), Math.toDegrees(ll[1]))
    }
}

/** Identificador del sistema GTM. */
const val GTM_CRS = "ESRI:103598"

/** WKT en formato ESRI del sistema GTM. */
const val GTM_WKT_ESRI = "PROJCS[\"GTM\",GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",-90.5],PARAMETER[\"Scale_Factor\",0.9998],PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]"

/** WGS84 → GTM (ESRI:103598) en metros (usa [ProyeccionExacta]). */
fun wgs84ToGtm(point: GeoPoint): ProjectedXY =
    ProyeccionExacta.adelante(ProyeccionExacta.gtm, point).let { ProjectedXY(it[0], it[1], "m") }

/** GTM (este, norte en metros) → WGS84 (usa [ProyeccionExacta]). */
fun gtmToWgs84(este: Double, norte: Double): GeoPoint =
    ProyeccionExacta.atras(ProyeccionExacta.gtm, este, norte)

/**
 * true si [crs] es Guatemala-TM.
 *
 * Acepta varios alias del mismo sistema.
 */
fun esGtm(crs: String?): Boolean =
    crs?.trim()?.uppercase() in setOf(
        GTM_CRS, "GTM", "103598", "ESRI:103598", "EPSG:103598"
    )
