package com.talbetec.data

import com.talbetec.data.georref.VectoresDePdf
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import kotlin.ranges.coerceIn

/**
 * Capas obtenidas de los vectores de un GeoPDF. Cada elemento vuelve como un [GeoFeature] etiquetado
 * con su capa (un id de capa nuevo por cada capa del PDF).
 */
object CapasDesdeGeoPdf {

    /**
     * Convierte las capas vectoriales parseadas por [VectoresDePdf] en [GeoFeature]s listos para guardar:
     * el origen y la capa del PDF viajan en los atributos, el grosor de línea se normaliza a píxeles de
     * PANTALLA (2-12) y, en polígonos, el color de borde y su grosor se conservan en atributos internos.
     */
    fun elementos(
        capas: List<VectoresDePdf.Capa>,
        projectId: String,
        nombreDelMapa: String,
    ): List<GeoFeature> {
        val res = ArrayList<GeoFeature>()
        for (capa in capas) {
            val nombreDeCapa = capa.nombre
            // A new random id is made per PDF layer and per call, so importing the same map twice
            // gives separate layers rather than merging into existing ones.
            val layerId = UUID.randomUUID().toString()
            // The index restarts at zero for each layer, so visible names are numbered from 1
            // within every layer.
            capa.elementos.forEachIndexed { i, el ->
                val (tipo, geom) = when (capa.geometria) {
                    // PUNTO: un elemento = una parte = un vértice.
                    VectoresDePdf.Geometria.PUNTO -> "punto" to JSONObject()
                        .put("type", "Point").put("coordinates", lonLat(el.partes[0][0]))
                    VectoresDePdf.Geometria.LINEA -> {
                        val coords = JSONArray(); el.partes[0].forEach { coords.put(lonLat(it)) }
                        "linea" to JSONObject().put("type", "LineString").put("coordinates", coords)
                    }
                    VectoresDePdf.Geometria.POLIGONO -> {
                        val rings = JSONArray()
                        // Each part becomes one ring; in GeoJSON the first ring is the outer
                        // boundary and any later rings are holes.
                        el.partes.forEach { rings.put(anilloCerrado(it)) }
                        "poligono" to JSONObject().put("type", "Polygon").put("coordinates", rings)
                    }
                }
                val trazo = el.colorTrazo; val relleno = el.colorRelleno
                // Las líneas toman el color de trazo; el resto, el de relleno (cada uno cae al otro si falta).
                val colorPrincipal = when (capa.geometria) {
                    VectoresDePdf.Geometria.LINEA -> trazo ?: relleno
                    else -> relleno ?: trazo
                }
                val atributos = JSONObject()
                    .put("origen", "GeoPDF $nombreDelMapa")
                    .put("capa_pdf", nombreDeCapa)
                when (capa.geometria) {
                    // Only lines store grosor. For example, 1.5 pt gives 3.75, while 0.5 pt rises
                    // to 2 and 6 pt is capped at 12.
                    VectoresDePdf.Geometria.LINEA -> atributos
                        .put("grosor", grosorEnPantalla(el.grosorPt))
                    VectoresDePdf.Geometria.POLIGONO -> {
                        // The border is stored separately only when it differs from the fill;
                        // otherwise the main colour already covers it.
                        if (trazo != null && relleno != null && trazo != relleno) {
                            atributos.put("_borde", hex(trazo)) // contorno aparte del relleno
                        }
                        if (trazo != null) {
                            atributos.put("_grosor_borde", grosorEnPantalla(el.grosorPt))
                        }
                    }
                    else -> {}
                }
                res.add(
                    GeoFeature(
                        projectId = projectId,
                        tipo = tipo,
                        // Nombre visible: "<capa> <n>".
                        nombre = "$nombreDeCapa ${i + 1}",
                        descripcion = "",
                        geometryJson = geom.toString(),
                        attributesJson = atributos.toString(),
                        colorHex = colorPrincipal?.let(::hex) ?: "#1A3D20",
                        layerId = layerId,
                        layerName = nombreDeCapa,
                    )
                )
            }
        }
        return res
    }

    /** GeoJSON está en lon/lat; internamente el proyecto usa lat,lon. */
    private fun lonLat(latLon: DoubleArray): JSONArray = JSONArray().put(latLon[1]).put(latLon[0])

    /** GeoJSON exige anillos CERRADOS: se repite el primer vértice al final. */
    private fun anilloCerrado(anillo: List<DoubleArray>): JSONArray {
        val arr = JSONArray()
        anillo.forEach { arr.put(lonLat(it)) }
        // An empty ring stays empty and gets no closing vertex.
        if (anillo.isNotEmpty()) arr.put(lonLat(anillo.first()))
        return arr
    }

    /**
     * El grosor en PUNTOS del PDF expresado como grosor en píxeles de PANTALLA, acotado a 2-12.
     */
    fun grosorEnPantalla(grosorPt: Double): Double = (grosorPt * 2.5).coerceIn(2.0, 12.0)

    /**
     * Alpha bits are dropped, so 0xFF336699 gives "#336699"; Locale.ROOT keeps the hex digits the
     * same on every device locale.
     */
    private fun hex(color: Int): String = "#%06X".format(Locale.ROOT, color and 0xFFFFFF)
}
