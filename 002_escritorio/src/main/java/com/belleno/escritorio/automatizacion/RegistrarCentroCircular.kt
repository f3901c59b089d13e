/*
 * Sets the center of a circular plot from either geographic arguments (`latitud`, `longitud`) or
 * UTM arguments (`este`, `norte`, `zona`, optional `hemisferio`). Keys from both forms, a partial
 * set of one form, or no coordinates at all raise `ErrorDeOrden`. Either input becomes a WGS84
 * `GeoPoint`, which is converted back to UTM so the stored `CircularPlotCenter` carries both
 * representations. The center is written through `ActualizarCentro`, and the returned record
 * echoes the stored values, rounded.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCirculares
import com.talbetec.data.GeoPoint
import com.talbetec.data.circularmulti.CircularPlotCenter
import com.talbetec.data.formatUtmFull
import com.talbetec.data.utmToWgs84
import com.talbetec.data.wgs84ToUtm

/**
 * Registra el centro de una parcela circular.
 *
 * Entiende las dos formas de coordenada y NO decide por su cuenta cual usar.
 * Si llegan las dos y no coinciden, no hay manera de saber cual es la buena,
 * asi que se rechaza la orden.
 */
internal object RegistrarCentroCircular : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCirculares.inventario(a)
        val p = ContextoCirculares.parcela(inv, a)

        // Any single key selects a form, so passing only `zona` picks UTM and then fails for the
        // missing `este` and `norte`.
        val conGeografica = a.tiene("latitud") || a.tiene("longitud")
        val conProyectada = a.tiene("este") || a.tiene("norte") || a.tiene("zona")
        if (conGeografica && conProyectada) {
            throw ErrorDeOrden(
                "Pon el centro de una sola forma: latitud y longitud, o " +
                    "este, norte y zona. Si llegan las dos y no coinciden, no hay manera de saber " +
                    "cual es la buena."
            )
        }

        val punto: GeoPoint = when {
            conGeografica -> {
                if (!a.tiene("latitud") || !a.tiene("longitud")) {
                    throw ErrorDeOrden("Para el centro en geografica hacen falta latitud y longitud.")
                }
                val lat = a.numero("latitud")
                val lon = a.numero("longitud")
                // Both ranges are inclusive: a latitude of 90.0 or a longitude of -180.0 is
                // accepted.
                if (lat < -90.0 || lat > 90.0) {
                    throw ErrorDeOrden("latitud: tiene que estar entre -90 y 90.")
                }
                if (lon < -180.0 || lon > 180.0) {
                    throw ErrorDeOrden("longitud: tiene que estar entre -180 y 180.")
                }
                GeoPoint(lat, lon)
            }
            conProyectada -> {
                if (!a.tiene("este") || !a.tiene("norte") || !a.tiene("zona")) {
                    throw ErrorDeOrden(
                        "Para el centro en UTM hacen falta este, norte y zona. Sin la zona, " +
                            "un par de coordenadas cae en sesenta sitios distintos del mundo."
                    )
                }
                val zona = a.entero("zona")
                if (zona !in 1..60) {
                    throw ErrorDeOrden("zona: tiene que estar entre 1 y 60.")
                }
                // `hemisferio` defaults to N; an input such as " s " is trimmed and upper-cased to
                // S before the check.
                val hem = a.textoOpcional("hemisferio", "N")!!.trim().uppercase()
                if (hem != "N" && hem != "S") {
                    throw ErrorDeOrden("hemisferio: se escribe \"N\" o \"S\" y llego \"$hem\".")
                }
                // The boolean is true exactly when the hemisphere is N; the check above lets only
                // N and S reach this call.
                utmToWgs84(a.numero("este"), a.numero("norte"), zona, hem == "N")
            }
            else -> throw ErrorDeOrden(
                "No llego ninguna coordenada. Pon latitud y longitud, o este, norte y zona."
            )
        }

        // The zone and coordinates are recomputed from the point, so for UTM input the stored
        // values come from this conversion rather than from the `este`, `norte` and `zona` given.
        val utm = wgs84ToUtm(punto)
        val centro = CircularPlotCenter(
            latitude = punto.lat,
            longitude = punto.lon,
            crsCode = "EPSG:4326",
            utmZone = utm.zone,
            hemisphere = utm.hemisphere,
            easting = utm.easting,
            northing = utm.northing,
        )

        InventariosCirculares.actualizar(inv, ActualizarCentro(p, centro))

        return Valor.registro(
            "parcela" to Valor.de(p.number),
            "latitud" to Valor.redondo(centro.latitude, 6),
            "longitud" to Valor.redondo(centro.longitude, 6),
            "zona_utm" to Valor.de(centro.utmZone),
            "hemisferio" to Valor.Texto(centro.hemisphere ?: ""),
            "este_m" to Valor.redondo(centro.easting, 2),
            "norte_m" to Valor.redondo(centro.northing, 2),
            "utm" to Valor.Texto(formatUtmFull(punto)),
        )
    }
}
