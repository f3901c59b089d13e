/*
 * Turns each element of a coordinate analysis into one unsaved GeoFeature, keeping their order.
 * Attributes become a JSON object string, and the geometry kind picks the feature type, the colour
 * and which measure is stored: length for lines, area for polygons.
 */
package com.talbetec.data.coordenadas

import com.talbetec.data.GeoFeature
import com.talbetec.data.geodesicAreaHa
import com.talbetec.data.lineGeometryJson
import com.talbetec.data.lineLengthMeters
import com.talbetec.data.pointGeometryJson
import com.talbetec.data.polygonGeometryJson
import org.json.JSONObject

/**
 * Convierte los elementos ya construidos de un análisis en `GeoFeature`, aún sin guardar.
 */
object EntidadesImportadas {

    /**
     * The layer name defaults to the one proposed by the analysis; projectId and idDeCapa go
     * unchanged into every feature.
     */
    fun de(
        analisis: AnalisisDeCoordenadas,
        projectId: String,
        idDeCapa: String,
        nombreDeCapa: String = analisis.nombreCapa,
    ): List<GeoFeature> = analisis.elementos.map { e ->
        // Solo los campos con nombre no vacío.
        val atributos = JSONObject().apply {
            // Fields whose name is empty or only whitespace are skipped.
            e.atributos.forEach { (campo, valor) ->
                if (campo.isNotBlank()) put(campo, valor)
            }
        }.toString()
        // As the lambda's result, this when must cover every enum value, so a new geometry kind
        // will not compile until it gets a branch here.
        when (e.geometria) {
            // Only the first coordinate is used; an element with no points makes first() throw.
            GeometriaImportada.PUNTOS -> GeoFeature(
                projectId = projectId,
                tipo = "punto",
                nombre = e.nombre,
                descripcion = "",
                geometryJson = pointGeometryJson(e.puntos.first()),
                attributesJson = atributos,
                colorHex = "#27AE60",
                layerId = idDeCapa,
                layerName = nombreDeCapa,
            )
            // The length helper's result is divided by 1000 for longitudKm, so 2500 becomes 2.5.
            GeometriaImportada.LINEAS -> GeoFeature(
                projectId = projectId,
                tipo = "linea",
                nombre = e.nombre,
                geometryJson = lineGeometryJson(e.puntos),
                longitudKm = lineLengthMeters(e.puntos) / 1000.0,
                attributesJson = atributos,
                colorHex = "#E67E22",
                layerId = idDeCapa,
                layerName = nombreDeCapa,
            )
            // The area comes from geodesicAreaHa over the same points that build the polygon JSON.
            GeometriaImportada.POLIGONOS -> GeoFeature(
                projectId = projectId,
                tipo = "poligono",
                nombre = e.nombre,
                geometryJson = polygonGeometryJson(e.puntos),
                areaHa = geodesicAreaHa(e.puntos),
                attributesJson = atributos,
                colorHex = "#F28C28",
                layerId = idDeCapa,
                layerName = nombreDeCapa,
            )
        }
    }
}
