package com.belleno.escritorio.cartostudio.composicion

import java.util.UUID
import org.json.JSONObject

/** Grupo de capas que se muestran u ocultan a la vez. */
data class GrupoDeCapas(
    val id: String = UUID.randomUUID().toString(),
    val nombre: String,
    val visible: Boolean = true,
    /** Si el grupo está desplegado; se guarda en el JSON. */
    val expandido: Boolean = true
) {
    fun aJson(): JSONObject = JSONObject().put("id", id).put("nombre", nombre)
        .put("visible", visible).put("expandido", expandido)

    companion object {
        // A missing id is not replaced by a new random one. Missing flags read as true, matching
        // the constructor defaults.
        fun deJson(o: JSONObject) = GrupoDeCapas(
            id = o.optString("id"),
            nombre = o.optString("nombre"),
            visible = o.optBoolean("visible", true),
            expandido = o.optBoolean("expandido", true)
        )
    }
}
