package com.talbetec.data.exportacion

import com.talbetec.data.CalculoDeCampo
import com.talbetec.data.GeoPoint
import com.talbetec.data.geodesicAreaHa
import com.talbetec.data.lineLengthMeters
import com.talbetec.data.polygonPerimeterMeters
import com.talbetec.data.projectForCrs
import java.util.Locale

/**
 * Escritor CSV para la exportación. Produce el documento como texto, UTF-8 con BOM.
 * Añade métricas por geometría y WKT en WGS84.
 */
object EscritorCsv {

    /** Construye el CSV de [entidades] con coordenadas en [crs]. */
    fun escribir(entidades: List<EntidadExportable>, crs: String): String {
        // Unión de campos, conservando el orden de aparición.
        val camposCapa = LinkedHashSet<String>()
        for (e in entidades) camposCapa.addAll(e.campos.keys)

        // Columnas fijas. Un campo propio que coincide con una de ellas (sin distinguir
        // mayúsculas) se renombra con el prefijo campo_ en la cabecera.
        val intrínsecas = listOf(
            "capa",
            "nombre",
            "geometria",
            "x",
            "y",
            "crs",
            "latitud",
            "longitud",
            "area_ha",
            "perimetro_m",
            "longitud_m",
            "vertices",
            "wkt_wgs84",
        )
        // Locale.ROOT keeps the collision check independent of the device locale; for example,
        // "AREA_HA" becomes "campo_AREA_HA". Values are still looked up by the original key.
        val camposLimpios = camposCapa.map { celda(if (it.lowercase(Locale.ROOT) in intrínsecas) "campo_$it" else it) }
        val cabecera = intrínsecas + camposLimpios

        // The leading U+FEFF is the byte order mark, which lets spreadsheet programs recognise the
        // text as UTF-8 once the caller encodes it in UTF-8.
        val sb = StringBuilder("\uFEFF")
        sb.append(cabecera.joinToString(",") { csv(it) }).append("\r\n")

        for (e in entidades) {
            val ring = if (e.tipo == "Polygon") abierto(e.puntos) else e.puntos
            val central =
                if (e.tipo == "Point") {
                    // A Point needs at least one vertex, because first() throws on an empty list.
                    e.puntos.first()
                } else {
                    CalculoDeCampo.centroide(e.tipo, ring)
                }
            val xy = projectForCrs(central, crs)
            // Degrees get 8 decimals; any other unit gets 3.
            val dec = if (xy.unidad == "grados") 8 else 3
            // Rings with fewer than 3 vertices leave area and perimeter empty.
            val area = if (e.tipo == "Polygon" && ring.size >= 3) geodesicAreaHa(ring) else null
            val perimetro =
                if (e.tipo == "Polygon" && ring.size >= 3) polygonPerimeterMeters(ring) else null
            val longitudM = if (e.tipo == "LineString") lineLengthMeters(e.puntos) else null
            // This order must match intrínsecas. Empty strings fill metrics that do not apply.
            val filaFija =
                listOf(
                    celda(e.capa),
                    celda(e.nombre),
                    e.tipo,
                    f(dec, xy.x),
                    f(dec, xy.y),
                    crs,
                    f(8, central.lat),
                    f(8, central.lon),
                    area?.let { f(6, it) }.orEmpty(),
                    perimetro?.let { f(3, it) }.orEmpty(),
                    longitudM?.let { f(3, it) }.orEmpty(),
                    ring.size.toString(),
                    wkt(e),
                )
            // los valores de campo que empiezan como una fórmula llevan un apóstrofo delante
            // y csv() escapa entre comillas.
            val filaCampos = camposCapa.map { celda(e.campos[it].orEmpty()) }
            // CRLF line endings follow RFC 4180.
            sb.append((filaFija + filaCampos).joinToString(",") { csv(it) }).append("\r\n")
        }
        return sb.toString()
    }

    fun wkt(e: EntidadExportable): String =
        when (e.tipo) {
            "Point" -> "POINT (${wktPar(e.puntos.first())})"
            "LineString" -> "LINESTRING (${e.puntos.joinToString(", ") { wktPar(it) }})"
            else -> {
                val anillos = e.anillos.joinToString(", ") { a -> "(${a.joinToString(", ") { wktPar(it) }})" }
                "POLYGON ($anillos)"
            }
        }

    /**
     * WKT puts longitude before latitude.
     */
    private fun wktPar(p: GeoPoint): String = "${f(8, p.lon)} ${f(8, p.lat)}"

    /**
     * Un texto que una hoja de cálculo interpretaría como fórmula (empieza por =, +, -, @,
     * tabulador o retorno y no es un número) se escribe con un apóstrofo delante.
     */
    internal fun celda(v: String): String =
        if (v.isNotEmpty() && v[0] in "=+-@\t\r" && v.toDoubleOrNull() == null) "'$v" else v

    /**
     * Escapado RFC 4180: si el valor contiene coma, comilla, salto de línea o retorno, se
     * envuelve entre comillas dobles y las internas se duplican. Los demás se escriben tal cual.
     */
    internal fun csv(v: String): String =
        if (v.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + v.replace("\"", "\"\"") + "\""
        } else {
            v
        }
}
