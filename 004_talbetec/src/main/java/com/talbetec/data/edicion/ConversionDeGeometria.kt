package com.talbetec.data.edicion

import org.json.JSONObject

/**
 * Conversiones explícitas entre geometrías editables.
 */
object ConversionDeGeometria {

    sealed class Resultado {
        /** Conversión hecha. [avisos] recoge observaciones (p. ej. geometría dudosa). */
        data class Hecha(val geometrias: List<GeometriaEditable>, val avisos: List<String> = emptyList()) : Resultado()
        /** La geometría no se puede convertir así; el motivo se explica al usuario. */
        data class Imposible(val motivo: String) : Resultado()
    }

    /** Convierte una línea cerrada o con 3+ vértices distintos en un polígono. */
    fun lineaAPoligono(geometryJson: String): Resultado {
        // Unlike poligonoALinea, this reads through deGeoJson, so bad JSON, a line with fewer than
        // two vertices or an unreadable coordinate all end up here.
        val g = GeometriaEditable.deGeoJson(geometryJson)
            ?: return Resultado.Imposible("La geometría no se pudo leer.")
        if (g.tipo != TipoEditable.LINEA) {
            return Resultado.Imposible("Solo una línea se puede convertir en polígono.")
        }
        // Quita vértices consecutivos repetidos, conservando el orden.
        val sinRepetidos = ArrayList<VerticeEditable>()
        for (v in g.vertices) {
            // Only adjacent repeats collapse. A,A,B,C,A becomes A,B,C,A; a vertex repeated further
            // away stays.
            if (sinRepetidos.isEmpty() || sinRepetidos.last().punto != v.punto) sinRepetidos.add(v)
        }
        // Una línea cerrada (último = primero) pierde el vértice de cierre repetido.
        val anillo = if (sinRepetidos.size > 1 && sinRepetidos.first().punto == sinRepetidos.last().punto) {
            // Stored without the closing vertex, as GeometriaEditable expects; aGeoJson appends it
            // again.
            sinRepetidos.dropLast(1)
        } else sinRepetidos
        // Counted after both clean-ups. A closed A,B,A leaves A,B and is rejected.
        if (anillo.size < 3) {
            return Resultado.Imposible("Hacen falta al menos tres vértices distintos para formar un polígono.")
        }
        val poligono = GeometriaEditable(TipoEditable.POLIGONO, anillo)
        val avisos = mutableListOf<String>()
        // A self-crossing ring is still converted; it only adds a warning.
        if (SesionDeEdicion.anilloSeCruza(anillo.map { it.punto })) {
            avisos.add("La línea se cruza consigo misma: el polígono resultante también, y su área puede no ser la esperada.")
        }
        return Resultado.Hecha(listOf(poligono), avisos)
    }

    /**
     * Convierte cada anillo de un polígono (exterior y huecos) en una línea cerrada.
     */
    fun poligonoALinea(geometryJson: String): Resultado {
        val json = runCatching { JSONObject(geometryJson) }.getOrNull()
            ?: return Resultado.Imposible("La geometría no se pudo leer.")
        if (json.optString("type") != "Polygon") {
            return Resultado.Imposible("Solo un polígono se puede convertir en línea.")
        }
        val anillos = json.optJSONArray("coordinates")
            ?: return Resultado.Imposible("La geometría no se pudo leer.")
        // Todos los anillos (exterior y huecos) pasan a líneas cerradas independientes.
        val geometrias = (0 until anillos.length()).mapNotNull { i ->
            val linea = JSONObject()
                .put("type", "LineString")
                .put("coordinates", anillos.getJSONArray(i))
                .toString()
            // A ring that cannot be read, or that has fewer than two vertices, is skipped silently
            // rather than failing the whole conversion.
            val g = GeometriaEditable.deGeoJson(linea) ?: return@mapNotNull null
            // Cerrar explícitamente: primero == último.
            val v = g.vertices
            // deGeoJson guarantees at least two vertices here, so first() and last() exist. An
            // open ring A,B,C becomes A,B,C,A.
            if (v.first().punto != v.last().punto) GeometriaEditable(TipoEditable.LINEA, v + v.first()) else g
        }.filter { it.vertices.size >= 4 }
        // Reached when every ring was skipped or had fewer than four vertices counting the closing
        // one.
        if (geometrias.isEmpty()) {
            return Resultado.Imposible("El polígono no tiene vértices suficientes.")
        }
        return Resultado.Hecha(geometrias)
    }
}
