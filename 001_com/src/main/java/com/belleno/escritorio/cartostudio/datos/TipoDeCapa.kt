package com.belleno.escritorio.cartostudio.datos

import com.talbetec.data.GeoFeature
import org.json.JSONObject

/**
 * Taxonomía de capas de trabajo: no solo la geometría primitiva, sino el
 * **propósito** de la capa.
 *
 * Cada valor expone [clave] (cadena estable para persistir) y [nombre]
 * (etiqueta legible). [MIXTA] se usa para capas que mezclan geometrías o no
 * encajan en ninguna otra categoría.
 */
enum class TipoDeCapa(val clave: String, val nombre: String) {
    PUNTOS("puntos", "Puntos"),
    LINEAS("lineas", "Líneas"),
    POLIGONOS("poligonos", "Polígonos"),
    RASTER("raster", "Ráster"),
    TRACK("track", "Track GPS"),
    FOTOPUNTOS("fotopuntos", "Foto-puntos"),
    PARCELAS("parcelas", "Parcelas"),
    ARBOLES("arboles", "Árboles inventariados"),
    MIXTA("mixta", "Varias geometrías");

    /** Clase de geometría esperada para esta categoría. */
    val clase: Geometria.Clase
        get() = when (this) {
            PUNTOS, FOTOPUNTOS, ARBOLES -> Geometria.Clase.PUNTO
            LINEAS, TRACK -> Geometria.Clase.LINEA
            POLIGONOS, PARCELAS -> Geometria.Clase.POLIGONO
            // Raster layers carry no vector geometry, so they expect the empty class.
            RASTER -> Geometria.Clase.VACIA
            MIXTA -> Geometria.Clase.MIXTA
        }

    companion object {
        /**
         * A null or unknown key falls back to MIXTA rather than failing.
         */
        fun deClave(clave: String?): TipoDeCapa =
            entries.firstOrNull { it.clave == clave } ?: MIXTA

        /** Deducción heurística a partir de los elementos: mira la geometría
         *  común de los elementos y los atributos (foto_path pasa a FOTOPUNTOS).
         *  Si todos los elementos son track, propone TRACK. */
        fun deducir(elementos: List<GeoFeature>): TipoDeCapa {
            // Checked before the track test because all() is true on an empty list, so an empty
            // layer would otherwise come out as TRACK.
            if (elementos.isEmpty()) return MIXTA
            // Si todos los elementos tienen tipo `track`, la capa es TRACK.
            if (elementos.all { it.tipo.equals("track", ignoreCase = true) }) return TRACK
            val clases = elementos.map { Geometria.claseDe(Geometria.deGeoJson(it.geometryJson)) }
            val clase = Geometria.claseComun(clases)
            return when (clase) {
                // One feature with a photo is enough to make a point layer FOTOPUNTOS.
                Geometria.Clase.PUNTO ->
                    if (elementos.any { tieneFoto(it) }) FOTOPUNTOS else PUNTOS
                Geometria.Clase.LINEA -> LINEAS
                Geometria.Clase.POLIGONO -> POLIGONOS
                else -> MIXTA
            }
        }

        private fun tieneFoto(f: GeoFeature): Boolean {
            // Reads the non-blank "photo_path" attribute; malformed or absent attribute JSON
            // counts as no photo.
            return try {
                val o = JSONObject(f.attributesJson)
                o.optString("photo_path").isNotBlank()
            } catch (_: Throwable) {
                false
            }
        }
    }
}
