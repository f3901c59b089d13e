package com.belleno.escritorio.proyecto

import com.belleno.escritorio.Anfitrion

import java.io.File

import org.json.JSONObject

/**
 * La tabla de densidades de madera (t/m³), una por especie, guardada en un
 * archivo propio dentro de la carpeta de datos.
 */
object DensidadesDeMadera {

    data class Densidad(val codigo: String, val tM3: Double, val fuente: String)

    /** Carpeta que reemplaza a la de datos; null usa la de [Anfitrion]. */
    private var carpetaDePrueba: File? = null
    private var cache: Map<String, Densidad>? = null

    fun usarCarpeta(carpeta: File?) {
        carpetaDePrueba = carpeta
        cache = null
    }

    private fun archivo(): File =
        File(carpetaDePrueba ?: Anfitrion.carpetaDeDatos, "densidades-de-madera.json")

    /**
     * The result is cached after the first read, including the empty map from a missing or
     * unparseable file. The file is not read again until usarCarpeta clears the cache.
     */
    fun todas(): Map<String, Densidad> = cache ?: runCatching {
        val f = archivo()
        if (!f.isFile) return emptyMap<String, Densidad>().also { cache = it }
        val raiz = JSONObject(f.readText())
        raiz.keySet().mapNotNull { k ->
            val o = raiz.optJSONObject(k) ?: return@mapNotNull null
            val v = o.optDouble("densidad", Double.NaN)
            // Entries whose density is missing, non-numeric, non-finite or not positive are
            // dropped. Keys are normalised, so "pn" and " PN" share one key.
            if (!v.isFinite() || v <= 0) null else llave(k) to Densidad(llave(k), v, o.optString("fuente"))
        }.toMap()
    }.getOrDefault(emptyMap()).also { cache = it }

    fun de(codigo: String): Densidad? = todas()[llave(codigo)]

    /** Guarda (o borra, con `tM3 = null`) la densidad de una especie. */
    fun guardar(codigo: String, tM3: Double?, fuente: String) {
        val nuevas = todas().toMutableMap()
        if (tM3 == null) nuevas.remove(llave(codigo))
        else nuevas[llave(codigo)] = Densidad(llave(codigo), tM3, fuente.trim())

        val raiz = JSONObject()
        // Sorting by code keeps the file order stable between saves.
        nuevas.values.sortedBy { it.codigo }.forEach { d ->
            raiz.put(d.codigo, JSONObject().put("densidad", d.tM3).put("fuente", d.fuente))
        }
        val f = archivo()
        f.parentFile?.mkdirs()
        val tmp = File(f.parentFile, "${f.name}.tmp")
        // Writing to a side file first leaves the previous file whole if the write stops partway.
        tmp.writeText(raiz.toString(2))
        // renameTo can refuse to overwrite an existing file, so the target is deleted and the
        // rename retried.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        cache = nuevas
    }

    /**
     * Codes are compared trimmed and upper-cased everywhere.
     */
    private fun llave(s: String) = s.trim().uppercase()
}
