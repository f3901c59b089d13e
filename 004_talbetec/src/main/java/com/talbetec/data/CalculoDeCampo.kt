package com.talbetec.data

import com.talbetec.data.edicion.PlanoLocal
import java.util.Locale
import kotlin.math.hypot
import org.json.JSONObject

/** Cálculo de campo: rótulo humano, tipo de valor, y con qué tipos de geometría sirve. */
enum class CalculoDeCampo(
    val rotulo: String,
    val tipo: TipoDeCampo,
    val puntos: Boolean,
    val lineas: Boolean,
    val poligonos: Boolean
) {
    AREA_HA("Área (ha)", TipoDeCampo.DECIMAL, false, false, true),
    AREA_M2("Área (m²)", TipoDeCampo.DECIMAL, false, false, true),
    PERIMETRO_M("Perímetro (m)", TipoDeCampo.DECIMAL, false, false, true),
    LONGITUD_M("Longitud (m)", TipoDeCampo.DECIMAL, false, true, false),
    LONGITUD_KM("Longitud (km)", TipoDeCampo.DECIMAL, false, true, false),
    COORDENADA_X("Coordenada X del sistema del proyecto", TipoDeCampo.DECIMAL, true, true, true),
    COORDENADA_Y("Coordenada Y del sistema del proyecto", TipoDeCampo.DECIMAL, true, true, true),
    LATITUD("Latitud (grados decimales)", TipoDeCampo.DECIMAL, true, true, true),
    LONGITUD_GEOGRAFICA("Longitud geográfica (grados decimales)", TipoDeCampo.DECIMAL, true, true, true),
    VERTICES("Número de vértices", TipoDeCampo.ENTERO, false, true, true),
    CONSECUTIVO("Número consecutivo (1, 2, 3…)", TipoDeCampo.ENTERO, true, true, true),
    NOMBRE("Nombre del elemento", TipoDeCampo.TEXTO, true, true, true);

    /** Si este cálculo aplica a una geometría GeoJSON de la entidad. */
    fun sirvePara(geometria: String): Boolean = when (geometria) {
        "Point" -> puntos
        "LineString" -> lineas
        "Polygon" -> poligonos
        else -> false
    }

    companion object {
        /**
         * Qué cálculos aplican a un conjunto de entidades, deducido del tipo de
         * geometría de todas ellas: un cálculo vale si sirve para cada tipo presente.
         * Sin entidades → lista vacía.
         */
        fun para(entidades: List<GeoFeature>): List<CalculoDeCampo> {
            val tipos = entidades.map { tipoDeGeometria(it.geometryJson) }.toSet()
            // An empty list, or any geometry whose type is unreadable (""), makes the result
            // empty, because "" matches no calculation.
            return entries.filter { c -> tipos.isNotEmpty() && tipos.all { c.sirvePara(it) } }
        }

        /**
         * Malformed JSON or a missing "type" gives "", which sirvePara rejects.
         */
        internal fun tipoDeGeometria(geometryJson: String): String =
            runCatching { JSONObject(geometryJson).optString("type") }.getOrDefault("")

        /**
         * Locale.ROOT keeps '.' as the decimal separator whatever the device locale, e.g.
         * formatFixed(3, 1.5) → "1.500".
         */
        private fun formatFixed(decimales: Int, v: Double): String =
            "%.${decimales}f".format(Locale.ROOT, v)

        /**
         * Resultado por entidad (id → texto listo para la capa). Las entidades a las
         * que no les corresponde un valor (tipo incompatible, n/a) se omiten.
         */
        fun calcular(
            calculo: CalculoDeCampo,
            entidades: List<GeoFeature>,
            crs: String
        ): Map<String, String> = buildMap {
            // Every entity gets CONSECUTIVO and NOMBRE, whatever its geometry. Only geometric
            // calculations may skip an entity.
            entidades.forEachIndexed { i, e ->
                when (calculo) {
                    // Numbering follows list order, so index 0 → "1". Reordering the list
                    // renumbers the entities.
                    CONSECUTIVO -> put(e.id, (i + 1).toString())
                    NOMBRE -> put(e.id, e.nombre)
                    else -> valorGeometrico(calculo, e, crs)?.let { put(e.id, it) }
                }
            }
        }

        private fun valorGeometrico(
            calculo: CalculoDeCampo,
            e: GeoFeature,
            crs: String
        ): String? {
            val tipo = tipoDeGeometria(e.geometryJson)
            if (!calculo.sirvePara(tipo)) return null
            val puntos = featureDraftPoints(e.geometryJson)
            if (puntos.isEmpty()) return null
            // La repetición de cierre NO es vértice para el usuario ("polígono de 3").
            val abiertos = if (tipo == "Polygon" && puntos.size > 1 &&
                puntos.first() == puntos.last()
            ) {
                puntos.dropLast(1)
            } else {
                puntos
            }
            return when (calculo) {
                // Area and perimeter need at least 3 distinct vertices. Fewer omit the entity
                // rather than writing 0.
                AREA_HA -> if (abiertos.size >= 3) formatFixed(6, geodesicAreaHa(abiertos)) else null
                AREA_M2 -> if (abiertos.size >= 3) formatFixed(2, geodesicAreaSquareMeters(abiertos)) else null
                PERIMETRO_M -> if (abiertos.size >= 3) formatFixed(3, polygonPerimeterMeters(abiertos)) else null
                LONGITUD_M -> if (puntos.size >= 2) formatFixed(3, lineLengthMeters(puntos)) else null
                LONGITUD_KM -> if (puntos.size >= 2) formatFixed(6, lineLengthMeters(puntos) / 1000.0) else null
                VERTICES -> abiertos.size.toString()
                LATITUD, LONGITUD_GEOGRAFICA, COORDENADA_X, COORDENADA_Y -> {
                    val c = centroide(tipo, abiertos)
                    when (calculo) {
                        LATITUD -> formatFixed(8, c.lat)
                        LONGITUD_GEOGRAFICA -> formatFixed(8, c.lon)
                        COORDENADA_X, COORDENADA_Y -> {
                            val xy = projectForCrs(c, crs)
                            // Degrees need 8 decimals to resolve about a millimetre. Projected
                            // metres need 3.
                            val decimales = if (xy.unidad == "grados") 8 else 3
                            formatFixed(
                                decimales,
                                if (calculo == COORDENADA_X) xy.x else xy.y
                            )
                        }
                        else -> null
                    }
                }
                // Needed only so the when is exhaustive. calcular never routes these two here.
                CONSECUTIVO, NOMBRE -> null
            }
        }

        /**
         * Centroide en grados para los cálculos de coordenadas. Polígono → centroide
         * de área; línea (o polígono de área nula) → centroide de longitud
         * (ponderado por segmento); punto → el propio.
         */
        fun centroide(tipo: String, puntos: List<GeoPoint>): GeoPoint {
            // A lone point is its own centroid and skips the local plane.
            if (puntos.size == 1) return puntos.first()
            // Cálculo en un plano local (metros) tangente en el primer punto, y el
            // centroide de vuelta a grados.
            val plano = PlanoLocal(puntos.first())
            val x = puntos.map { plano.x(it) }
            val y = puntos.map { plano.y(it) }
            if (tipo == "Polygon" && puntos.size >= 3) {
                var a = 0.0; var cx = 0.0; var cy = 0.0
                for (i in puntos.indices) {
                    // j wraps to 0, so the last vertex closes the ring. The points must be open,
                    // as abiertos are.
                    val j = (i + 1) % puntos.size
                    val cruz = x[i] * y[j] - x[j] * y[i]
                    a += cruz
                    cx += (x[i] + x[j]) * cruz
                    cy += (y[i] + y[j]) * cruz
                }
                // a is twice the signed area, so dividing by 3a gives the standard 6A centroid
                // denominator. A zero area (collinear points) falls through to the length-weighted
                // centroid.
                if (a != 0.0) return plano.punto(cx / (3 * a), cy / (3 * a))
            }
            var largo = 0.0; var mx = 0.0; var my = 0.0
            for (i in 0 until puntos.size - 1) {
                val l = hypot(x[i + 1] - x[i], y[i + 1] - y[i])
                largo += l
                mx += (x[i] + x[i + 1]) / 2 * l
                my += (y[i] + y[i + 1]) / 2 * l
            }
            // If every point coincides, the total length is 0, so the first point is returned
            // instead of dividing by zero.
            return if (largo > 0) plano.punto(mx / largo, my / largo) else puntos.first()
        }
    }
}
