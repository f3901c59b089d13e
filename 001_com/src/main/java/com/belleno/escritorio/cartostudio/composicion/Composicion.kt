package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.ui.Idiomas
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Un mapa: página + elementos + las capas que pinta + ajustes de exportación
 * + guías. Es JSON-serializable.
 */
data class Composicion(
    val id: String = UUID.randomUUID().toString(),
    val nombre: String = Idiomas.t("Mapa sin título"),
    val pagina: Pagina = Pagina(),
    val elementos: List<Elemento> = emptyList(),
    val capas: List<CapaEnMapa> = emptyList(),
    /** Grupos de capas; si un grupo está oculto, sus capas no se ven (ver [seVe]). */
    val grupos: List<GrupoDeCapas> = emptyList(),
    /** Variables del documento (nombre → valor). */
    val variables: Map<String, String> = emptyMap(),
    /** Nombre de la plantilla desde la que se creó el mapa. Vacío = mapa en blanco. */
    val plantilla: String = "",
    val exportacion: AjustesDeExportacion = AjustesDeExportacion(),
    val guias: List<Guia> = emptyList(),
    /** Serie atlas opcional. */
    val atlas: AjustesDeAtlas? = null,
    /** Etiqueta opcional del formato origen cuando se importó (p. ej. "qpt") — informativa. */
    val origen: String = "",
    /** Marcadores: vistas con nombre y centro. */
    val marcadores: List<Marcador> = emptyList(),
    val creadaMs: Long = System.currentTimeMillis(),
    val modificadaMs: Long = creadaMs,
) {
    /**
     * This is the first MarcoDeMapa in element order, so reordering elementos can change which
     * frame is the main one.
     */
    val marcoPrincipal: Elemento.MarcoDeMapa?
        get() = elementos.filterIsInstance<Elemento.MarcoDeMapa>().firstOrNull()

    /**
     * Falls back to the main frame when no frame has this id, so the result is null only if the
     * map has no frames at all.
     */
    fun marco(id: String): Elemento.MarcoDeMapa? =
        elementos.filterIsInstance<Elemento.MarcoDeMapa>().firstOrNull { it.id == id }
            ?: marcoPrincipal

    fun elemento(id: String): Elemento? = elementos.find { it.id == id }

    /**
     * Replaces by id only. If no element has e.id, the list stays the same and nothing is added.
     * conCapa works the same way with capaId.
     */
    fun con(e: Elemento) = copy(elementos = elementos.map { if (it.id == e.id) e else it })
    fun conCapa(c: CapaEnMapa) = copy(capas = capas.map { if (it.capaId == c.capaId) c else it })

    fun capaEnMapa(capaId: String): CapaEnMapa? = capas.find { it.capaId == capaId }

    /** Si la capa se pinta en el render: su flag propio y el de su grupo (si lo tiene). */
    fun seVe(c: CapaEnMapa): Boolean {
        if (!c.visible) return false
        // A group id that matches no entry in grupos counts as visible, so a missing group never
        // hides a layer.
        val g = c.grupo ?: return true
        return grupos.find { it.id == g }?.visible ?: true
    }

    fun aJson(): JSONObject = JSONObject().apply {
        put("formato", 1)                  // versión del formato de composición
        put("id", id); put("nombre", nombre)
        put("pagina", pagina.aJson())
        put("elementos", JSONArray().apply { elementos.forEach { put(ElementoJson.escribir(it)) } })
        put("capas", JSONArray().apply { capas.forEach { put(it.aJson()) } })
        put("grupos", JSONArray().apply { grupos.forEach { put(it.aJson()) } })
        put("variables", JSONObject().apply { variables.forEach { (k, v) -> put(k, v) } })
        put("plantilla", plantilla)
        put("exportacion", exportacion.aJson())
        put("guias", JSONArray().apply { guias.forEach { put(it.aJson()) } })
        atlas?.let { put("atlas", it.aJson()) }
        // origen and marcadores are left out when empty. deJson reads a missing key as empty, so
        // the round trip keeps the same value.
        if (origen.isNotBlank()) put("origen", origen)
        if (marcadores.isNotEmpty()) put("marcadores", JSONArray().apply { marcadores.forEach { put(it.aJson()) } })
        put("creadaMs", creadaMs); put("modificadaMs", modificadaMs)
    }

    companion object {
        fun deJson(o: JSONObject): Composicion {
            // A missing array gives an empty list, and entries that are not objects are skipped.
            fun arr(c: String) = run {
                val a = o.optJSONArray(c) ?: return@run emptyList<JSONObject>()
                (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            }
            // A blank or missing id gets a fresh UUID, and layers with a blank capaId are dropped.
            return Composicion(
                id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
                nombre = o.optString("nombre", "Mapa sin título"),
                pagina = Pagina.deJson(o.optJSONObject("pagina")),
                elementos = arr("elementos").mapNotNull { ElementoJson.leer(it) },
                capas = arr("capas").map { CapaEnMapa.deJson(it) }.filter { it.capaId.isNotBlank() },
                grupos = arr("grupos").map { GrupoDeCapas.deJson(it) },
                variables = o.optJSONObject("variables")?.let { v ->
                    v.keySet().associateWith { v.optString(it) }
                } ?: emptyMap(),
                plantilla = o.optString("plantilla"),
                exportacion = AjustesDeExportacion.deJson(o.optJSONObject("exportacion")),
                guias = arr("guias").map {
                    Guia(vertical = it.optBoolean("vertical"), posicionMm = it.optDouble("posicion"))
                },
                atlas = AjustesDeAtlas.deJson(o.optJSONObject("atlas")),
                origen = o.optString("origen"),
                // Se descartan los marcadores sin nombre o sin centro válido
                marcadores = arr("marcadores").map { Marcador.deJson(it) }
                    .filter { it.nombre.isNotBlank() && !it.centroX.isNaN() && !it.centroY.isNaN() },
                creadaMs = o.optLong("creadaMs", System.currentTimeMillis()),
                modificadaMs = o.optLong("modificadaMs", System.currentTimeMillis()),
            )
        }
    }
}
