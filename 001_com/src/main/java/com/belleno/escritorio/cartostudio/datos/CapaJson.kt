/*
 * Converts map layers and their features to and from org.json objects for the `.cartostudio` file.
 * escribir builds one object per layer and hands the nested parts to sincronia and elementos; leer
 * reverses it with leerSincronia and leerElementos. Reading never fails on a missing key: opt*
 * accessors, fresh UUIDs or fixed values fill the gap, and features without geometry are dropped.
 * Both directions must use the same key names, so renaming a key on one side needs the same change
 * on the other.
 */
package com.belleno.escritorio.cartostudio.datos

import com.talbetec.data.GeoFeature
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Serializacion de capas y elementos a/desde el `.cartostudio`. Reutiliza JSONObject/JSONArray.
 * Aguanta faltantes: cada campo ausente toma un valor por defecto.
 */
internal object CapaJson {

    // --- Capas ---

    fun escribir(c: CapaCarto): JSONObject = JSONObject().apply {
        put("formato", 1)
        put("id", c.id); put("nombre", c.nombre); put("descripcion", c.descripcion)
        put("tipo", c.tipo.clave); put("origen", c.origen.clave); put("claveDeOrigen", c.claveDeOrigen)
        put("crsDeOrigen", c.crsDeOrigen); put("crsDescripcion", c.crsDescripcion)
        // Values are written as the map holds them, but leer restores each one with optString, so
        // a reloaded layer always carries a string-to-string map.
        put("metadatos", JSONObject().apply { c.metadatos.forEach { (k, v) -> put(k, v) } })
        put("etiquetaDelTelefono", c.etiquetaDelTelefono)
        put("estiloDeEtiquetaDelTelefono", c.estiloDeEtiquetaDelTelefono)
        put("esquemaDelTelefono", c.esquemaDelTelefono)
        put("sincronia", sincronia(c.sincronia))
        // The raster key is written only when the layer has one; leer turns an absent key back
        // into a null raster.
        c.raster?.let { r ->
            put("raster", JSONObject()
                .put("archivo", r.archivo).put("descripcionCrs", r.descripcionCrs)
                .put("anchoPx", r.anchoPx).put("altoPx", r.altoPx)
                .put("columnasMalla", r.columnasMalla).put("filasMalla", r.filasMalla)
                .put("malla", JSONArray(r.malla)))
        }
        put("creadaMs", c.creadaMs); put("modificadaMs", c.modificadaMs)
        put("elementos", elementos(c.elementos))
    }

    /**
     * A blank id gets a new random UUID, so a layer saved without an id changes id on every load.
     * Other gaps fall back to "Capa", "EPSG:4326" and the current time. modificadaMs falls back to
     * creadaMs first and only then to the current time.
     */
    fun leer(o: JSONObject): CapaCarto = CapaCarto(
        id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
        nombre = o.optString("nombre").ifBlank { "Capa" },
        descripcion = o.optString("descripcion"),
        tipo = TipoDeCapa.deClave(o.optString("tipo")),
        origen = OrigenDeCapa.deClave(o.optString("origen")),
        claveDeOrigen = o.optString("claveDeOrigen"),
        elementos = leerElementos(o.optJSONArray("elementos")),
        crsDeOrigen = o.optString("crsDeOrigen").ifBlank { "EPSG:4326" },
        crsDescripcion = o.optString("crsDescripcion"),
        metadatos = o.optJSONObject("metadatos")?.let { m -> m.keySet().associateWith { m.optString(it) } }
            ?: emptyMap(),
        etiquetaDelTelefono = o.optString("etiquetaDelTelefono"),
        estiloDeEtiquetaDelTelefono = o.optString("estiloDeEtiquetaDelTelefono"),
        esquemaDelTelefono = o.optString("esquemaDelTelefono"),
        sincronia = o.optJSONObject("sincronia")?.let(::leerSincronia) ?: Sincronia(),
        raster = o.optJSONObject("raster")?.let { r ->
            val malla = r.optJSONArray("malla") ?: JSONArray()
            // Each grid value is read with optDouble, so an entry that is not a number becomes
            // NaN. columnasMalla and filasMalla are read on their own and are not compared with
            // the grid length.
            RasterDeCapa(
                archivo = r.optString("archivo"), descripcionCrs = r.optString("descripcionCrs"),
                anchoPx = r.optInt("anchoPx"), altoPx = r.optInt("altoPx"),
                columnasMalla = r.optInt("columnasMalla"), filasMalla = r.optInt("filasMalla"),
                malla = List(malla.length()) { malla.optDouble(it) },
            )
        },
        creadaMs = o.optLong("creadaMs", System.currentTimeMillis()),
        modificadaMs = o.optLong("modificadaMs", o.optLong("creadaMs", System.currentTimeMillis())),
    )

    /**
     * pendiente and ultimoCambio are written only when non-null, which lets leerSincronia restore
     * them as null.
     */
    private fun sincronia(s: Sincronia): JSONObject = JSONObject().apply {
        put("huellaBase", s.huellaBase); put("recibidaMs", s.recibidaMs)
        put("aparato", s.aparato); put("proyectoDelTelefono", s.proyectoDelTelefono)
        s.pendiente?.let { put("pendiente", elementos(it)) }
        put("pendienteRecibidaMs", s.pendienteRecibidaMs)
        put("ultimaRecepcionCambio", s.ultimaRecepcionCambio)
        s.ultimoCambio?.let { put("ultimoCambio", JSONObject().put("nuevos", it.nuevos).put("quitados", it.quitados).put("cambiados", it.cambiados)) }
    }

    /**
     * Missing keys give "", 0 or false, so a layer with no sincronia object matches one with every
     * sync field empty.
     */
    private fun leerSincronia(o: JSONObject): Sincronia = Sincronia(
        huellaBase = o.optString("huellaBase"),
        recibidaMs = o.optLong("recibidaMs"),
        aparato = o.optString("aparato"),
        proyectoDelTelefono = o.optString("proyectoDelTelefono"),
        pendiente = o.optJSONArray("pendiente")?.let { leerElementos(it) },
        pendienteRecibidaMs = o.optLong("pendienteRecibidaMs"),
        ultimaRecepcionCambio = o.optBoolean("ultimaRecepcionCambio"),
        ultimoCambio = o.optJSONObject("ultimoCambio")?.let {
            // The arguments are positional, so their order must match the ResumenDeCambios
            // constructor: new, removed, changed.
            ResumenDeCambios(it.optInt("nuevos"), it.optInt("quitados"), it.optInt("cambiados"))
        },
    )

    // --- Elementos (GeoFeature) ---

    fun elementos(lista: List<GeoFeature>): JSONArray = JSONArray().also { arr -> lista.forEach { arr.put(elemento(it)) } }

    /**
     * The GeoFeature properties are stored under Spanish keys. Geometry and attributes are written
     * as they are held and read back with optString.
     */
    fun elemento(f: GeoFeature): JSONObject = JSONObject().apply {
        put("id", f.id); put("proyecto", f.projectId); put("tipo", f.tipo); put("nombre", f.nombre)
        put("descripcion", f.descripcion); put("geometria", f.geometryJson)
        put("atributos", f.attributesJson); put("color", f.colorHex); put("creadoMs", f.createdAt)
        put("capaId", f.layerId); put("capaNombre", f.layerName)
    }

    /**
     * A null array gives an empty list. Entries that are not objects, or whose geometria is blank
     * or missing, are skipped. For example, three entries with one lacking geometry yield two
     * features.
     */
    fun leerElementos(a: JSONArray?): List<GeoFeature> {
        if (a == null) return emptyList()
        return List(a.length()) { a.optJSONObject(it) }.mapNotNull { o ->
            o ?: return@mapNotNull null
            // Los elementos sin geometria se descartan
            val geo = o.optString("geometria").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Missing values fall back to "{}" for attributes, "#1A3D20" for color and 0 for
            // creadoMs.
            GeoFeature(
                id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
                projectId = o.optString("proyecto"),
                tipo = o.optString("tipo"),
                nombre = o.optString("nombre"),
                descripcion = o.optString("descripcion"),
                geometryJson = geo,
                attributesJson = o.optString("atributos").ifBlank { "{}" },
                colorHex = o.optString("color").ifBlank { "#1A3D20" },
                createdAt = o.optLong("creadoMs"),
                layerId = o.optString("capaId"),
                layerName = o.optString("capaNombre"),
            )
        }
    }
}
