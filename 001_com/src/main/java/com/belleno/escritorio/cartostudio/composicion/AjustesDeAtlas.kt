package com.belleno.escritorio.cartostudio.composicion

import org.json.JSONObject

/** Ajustes del modo Atlas: generar un mapa por cada elemento de una capa.
 *
 *  @property capaIndice clave de la capa de índice (de qué pieza se generan las hojas).
 *  @property campoNombre campo de la capa con el nombre.
 *  @property campoOrden campo por el que ordenar los elementos; vacío = orden del mapa.
 *  @property margen fracción de la hoja que rodea al elemento.
 *  @property escalaFija escala de impresión para todas las hojas; 0 = ajustar elemento.
 *  @property resaltar resaltar el elemento en curso sobre el mapa.
 *  @property salida un PDF por atlas o un PDF por pieza.
 *  @property patron plantilla del nombre por pieza (con etiquetas). */
data class AjustesDeAtlas(
    val capaIndice: String = "",
    val campoNombre: String = "",
    val campoOrden: String = "",
    val margen: Double = 0.12,
    val escalaFija: Double = 0.0,
    val resaltar: Boolean = true,
    val salida: SalidaDeAtlas = SalidaDeAtlas.UN_PDF,
    val patron: String = "{{capa}}_{{n}}"
) {
    /**
     * Keys must match those read by deJson. salida is written as its clave, not as its enum name.
     */
    fun aJson(): JSONObject = JSONObject()
        .put("capaIndice", capaIndice).put("campoNombre", campoNombre)
        .put("campoOrden", campoOrden).put("margen", margen)
        .put("escalaFija", escalaFija).put("resaltar", resaltar)
        .put("salida", salida.clave).put("patron", patron)

    companion object {
        // A null object yields null, meaning no atlas. Missing keys fall back to the constructor
        // defaults. Those defaults are repeated here and must be kept in step.
        fun deJson(o: JSONObject?): AjustesDeAtlas? = if (o == null) null else AjustesDeAtlas(
            o.optString("capaIndice"), o.optString("campoNombre"),
            o.optString("campoOrden"), o.optDouble("margen", 0.12),
            o.optDouble("escalaFija", 0.0), o.optBoolean("resaltar", true),
            SalidaDeAtlas.deClave(o.optString("salida")),
            o.optString("patron", "{{capa}}_{{n}}"))
    }
}
