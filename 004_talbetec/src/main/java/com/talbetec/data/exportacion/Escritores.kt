package com.talbetec.data.exportacion

import com.talbetec.data.GeoPoint
import com.talbetec.data.automaticUtmCrs
import com.talbetec.data.geometryCentroid
import com.talbetec.data.projectForCrs
import java.util.Locale

// Utilidades internas compartidas por los escritores, para no duplicar formateo
// numérico ni escape XML.

/**
 * Formatea un Double con un número fijo de decimales en locale ROOT (punto
 * decimal, independiente del idioma del dispositivo).
 */
internal fun f(decimales: Int, v: Double): String =
    String.format(Locale.ROOT, "%.${decimales}f", v)

/**
 * Escapa `&`, `<`, `>` y `"`. El orden importa: el `&` se escapa primero para
 * no re-escapar las entidades que se insertan después.
 */
internal fun xml(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/**
 * Devuelve el anillo abierto: si llega cerrado (primer punto igual al último),
 * quita el punto de cierre repetido.
 */
internal fun abierto(anillo: List<GeoPoint>): List<GeoPoint> =
    if (anillo.size > 1 && anillo.first() == anillo.last()) anillo.dropLast(1) else anillo

/**
 * EPSG plano aplicable a las entidades: si el CRS dado ya es plano se devuelve
 * tal cual; si sus unidades son grados, se usa el UTM automático del centroide
 * de todos los puntos. Sin puntos, se devuelve el CRS dado.
 */
fun crsPlanoPara(entidades: List<EntidadExportable>, crs: String): String {
    val muestra = entidades.flatMap { it.puntos }
    if (muestra.isEmpty()) return crs

    // Units depend only on the CRS, so projecting one sample point is enough to tell degrees from
    // planar units.
    return if (projectForCrs(muestra.first(), crs).unidad == "grados") {
        // The zone comes from the centroid of every point of every entity, so all entities share
        // one planar CRS.
        automaticUtmCrs(geometryCentroid(muestra))
    } else {
        crs
    }
}
