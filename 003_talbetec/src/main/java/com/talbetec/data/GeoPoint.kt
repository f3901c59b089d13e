package com.talbetec.data

/** Punto geográfico en WGS84, en grados decimales. */
data class GeoPoint(
    val lat: Double,
    val lon: Double
)

/** Zona UTM del punto en el sistema [crs]; la zona del CRS manda sobre la del punto. */
fun GeoPoint.utmForCrs(crs: String): UtmCoordinate = utmForCrs(this, crs)
