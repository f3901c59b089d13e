package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.etiquetas.ConfiguracionDeEtiquetas
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import org.json.JSONObject

/**
 * Es la incorporación de una capa de la biblioteca a un mapa concreto: el componente. Solo
 * guarda una referencia —la capa vive en la biblioteca— más todo lo que el proyecto decide sobre
 * ella en ese mapa: visibilidad, opacidad, si está bloqueada, su grupo, su nombre de leyenda, su
 * simbología y cómo se etiqueta.
 *
 * Si la capa ya no está en la biblioteca, [nombre] lo indica en lugar de dejarla sin nombre.
 */
data class CapaEnMapa(
    val capaId: String,
    val visible: Boolean = true,
    val opacidad: Double = 1.0,
    val bloqueada: Boolean = false,
    val grupo: String? = null,
    /** Nombre de leyenda en el mapa; si falta o está en blanco, manda el de la biblioteca. */
    val nombreEnMapa: String? = null,
    val enLeyenda: Boolean = true,
    val simbologia: Simbologia,
    /** Configuración de etiquetas de esta capa en el mapa. */
    val etiquetas: ConfiguracionDeEtiquetas = ConfiguracionDeEtiquetas(),
) {
    /**
     * The keys written here are the same ones deJson reads. Renaming one on either side loses that
     * field when the layer is reloaded.
     */
    fun aJson(): JSONObject = JSONObject()
        .put("capaId", capaId)
        .put("visible", visible)
        .put("opacidad", opacidad)
        .put("bloqueada", bloqueada)
        .put("enLeyenda", enLeyenda)
        .put("simbologia", simbologia.aJson())
        .put("etiquetas", etiquetas.aJson())
        .apply {
            // An unset grupo or nombre is omitted rather than written. deJson turns an absent or
            // blank value back into null.
            if (grupo != null) put("grupo", grupo)
            if (nombreEnMapa != null) put("nombre", nombreEnMapa)
        }

    /** Nombre con el que la capa figura en el mapa y en la leyenda. */
    fun nombre(): String = nombreEnMapa?.takeIf { it.isNotBlank() }
        ?: Biblioteca.capa(capaId)?.nombre
        ?: "(capa que ya no está)"

    companion object {
        /**
         * Fallbacks match the constructor defaults, so an omitted key reloads the same as its
         * default value.
         */
        fun deJson(o: JSONObject): CapaEnMapa = CapaEnMapa(
            capaId = o.optString("capaId"),
            visible = o.optBoolean("visible", true),
            opacidad = o.optDouble("opacidad", 1.0),
            bloqueada = o.optBoolean("bloqueada", false),
            grupo = o.optString("grupo").takeIf { it.isNotBlank() },
            nombreEnMapa = o.optString("nombre").takeIf { it.isNotBlank() },
            enLeyenda = o.optBoolean("enLeyenda", true),
            simbologia = Simbologia.deJson(o.optJSONObject("simbologia")),
            etiquetas = ConfiguracionDeEtiquetas.deJson(o.optJSONObject("etiquetas")),
        )
    }
}
