package com.talbetec.data.edicion

import com.talbetec.data.GeoPoint
import org.json.JSONArray
import org.json.JSONObject

/**
 * Representación interna de una geometría EDITABLE: el anillo de vértices ordenado,
 * con elevación opcional por vértice. La convierte a/desde GeoJSON.
 */
class GeometriaEditable(
    val tipo: TipoEditable,
    vertices: List<VerticeEditable>,
    /**
     * Anillos interiores (agujeros) de un POLÍGONO, conservados tal cual estaban como
     * arrays GeoJSON de coordenadas. No se editan y se devuelven intactos en el GeoJSON.
     */
    val anillosInteriores: List<JSONArray> = emptyList(),
) {
    /** Vértices del anillo exterior, en orden, SIN el punto de cierre repetido. */
    val vertices: List<VerticeEditable> = vertices

    /**
     * Rebuilt from vertices on every access.
     */
    val puntos: List<GeoPoint> get() = vertices.map { it.punto }

    /** Nueva geometría con los vértices sustituidos. */
    fun con(nuevos: List<VerticeEditable>): GeometriaEditable =
        GeometriaEditable(tipo, nuevos, anillosInteriores)

    /** ¿Conserva anillos interiores (agujeros)? */
    fun tieneAnillosInteriores(): Boolean = anillosInteriores.isNotEmpty()

    /** GeoJSON editado. El polígono se cierra (vuelve al vértice 0) y conserva sus huecos. */
    fun aGeoJson(): String {
        val obj = JSONObject()
        when (tipo) {
            // A point needs at least one vertex; deGeoJson always builds it with exactly one.
            TipoEditable.PUNTO -> obj.put("type", "Point").put("coordinates", coordenada(vertices.first()))
            TipoEditable.LINEA -> obj.put("type", "LineString").put(
                "coordinates",
                JSONArray().also { a -> vertices.forEach { a.put(coordenada(it)) } },
            )
            TipoEditable.POLIGONO -> {
                // Anillo exterior editado (cerrado) + cada anillo interior intacto.
                val exterior = JSONArray().also { a ->
                    vertices.forEach { a.put(coordenada(it)) }
                    // The closing vertex is added only on output. A stored A,B,C is written as
                    // [A,B,C,A].
                    a.put(coordenada(vertices.first()))
                }
                val anillos = JSONArray().put(exterior)
                // Holes go after the exterior in their original order, neither re-closed nor
                // checked.
                anillosInteriores.forEach { anillos.put(it) }
                obj.put("type", "Polygon").put("coordinates", anillos)
            }
            else -> {}
        }
        return obj.toString()
    }

    /** Coordenadas GeoJSON EN ORDEN `[lon, lat]` — lon primero, NO lat. */
    private fun coordenada(v: VerticeEditable): JSONArray {
        val a = JSONArray().put(v.punto.lon).put(v.punto.lat)
        // Elevation is written only when present, so 2D input stays 2D.
        v.z?.let { a.put(it) }
        return a
    }

    companion object {
        /** Lee un GeoJSON de Point / LineString / Polygon a una geometría editable, o null. */
        fun deGeoJson(geometryJson: String): GeometriaEditable? = runCatching {
            val obj = JSONObject(geometryJson)
            when (obj.optString("type")) {
                "Point" -> {
                    val a = obj.getJSONArray("coordinates")
                    GeometriaEditable(TipoEditable.PUNTO, listOf(vertice(a)))
                }
                "Polygon" -> {
                    val anillos = obj.getJSONArray("coordinates")
                    // Anillo exterior = el primero; si viene cerrado se quita el cierre.
                    val exteriorCerrado = lista(anillos.getJSONArray(0))
                    // The closing vertex is dropped only when first equals last; an unclosed ring
                    // is kept as given.
                    val exterior = if (exteriorCerrado.size > 1 &&
                        exteriorCerrado.first().punto == exteriorCerrado.last().punto
                    ) exteriorCerrado.dropLast(1) else exteriorCerrado
                    // Los anillos interiores (huecos) se conservan tal cual, intactos.
                    val interiores = (1 until anillos.length()).map { anillos.getJSONArray(it) }
                    val g = GeometriaEditable(TipoEditable.POLIGONO, exterior, interiores)
                    // Counted after removing the closing vertex. [A,B,A] leaves two vertices, so
                    // the result is null.
                    if (g.vertices.size >= 3) g else null
                }
                "LineString" -> {
                    val a = obj.getJSONArray("coordinates")
                    val g = GeometriaEditable(TipoEditable.LINEA, lista(a))
                    // A line needs at least two vertices.
                    if (g.vertices.size >= 2) g else null
                }
                // Otros tipos no se leen como geometría editable.
                else -> null
            }
        }.getOrNull()

        private fun vertice(a: JSONArray): VerticeEditable {
            // GeoJSON stores longitude at index 0 and latitude at index 1.
            val punto = GeoPoint(lat = a.getDouble(1), lon = a.getDouble(0))
            // A missing, null or non-numeric elevation becomes null. optDouble returns NaN for
            // non-numbers, and the finite check drops it.
            val z = if (a.length() > 2 && !a.isNull(2)) a.optDouble(2).takeIf { it.isFinite() } else null
            return VerticeEditable(punto, z)
        }

        private fun lista(a: JSONArray): List<VerticeEditable> =
            (0 until a.length()).map { vertice(a.getJSONArray(it)) }
    }
}
