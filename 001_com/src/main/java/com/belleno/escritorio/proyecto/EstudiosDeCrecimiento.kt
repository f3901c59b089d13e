/*
 * Keeps the list of growth studies and the open one in memory, and saves both as JSON through
 * GuardadoSeguro after every change. The methods nuevo, actualizar and borrar change lista or
 * actual and then call guardar, while cargar rebuilds both from disk. GuardadoSeguro rejects a
 * write to an existing file that this session has not read, so cargar must run before the first
 * guardar whenever crecimiento.json already exists. Call usarCarpeta before cargar so that reads
 * and writes use the same path.
 */
package com.belleno.escritorio.proyecto

import com.belleno.escritorio.Anfitrion
import com.talbetec.data.registrarError
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lista de estudios de crecimiento y el estudio abierto, guardados en crecimiento.json.
 * Un fallo al guardar se registra y los conflictos de escritura se propagan.
 */
object EstudiosDeCrecimiento {

    val lista: MutableList<EstudioCrecimiento> = mutableListOf()

    var actual: EstudioCrecimiento? = null
        private set

    fun abrir(e: EstudioCrecimiento?) {
        actual = e
    }

    /**
     * Only the query is trimmed; stored names are compared as they are, ignoring case.
     */
    fun buscar(nombre: String): EstudioCrecimiento? =
        lista.firstOrNull { it.nombre.equals(nombre.trim(), ignoreCase = true) }

    fun nuevo(nombre: String): EstudioCrecimiento {
        val base = nombre.trim().ifBlank { "Estudio de crecimiento" }
        var elegido = base
        var n = 2
        // Appends an increasing counter until the name is free. For example, if "Estudio" and
        // "Estudio (2)" exist, nuevo("Estudio") produces "Estudio (3)".
        while (buscar(elegido) != null) {
            elegido = "$base ($n)"
            n++
        }
        val creado = EstudioCrecimiento(nombre = elegido)
        lista.add(creado)
        actual = creado
        guardar()
        return creado
    }

    fun actualizar(e: EstudioCrecimiento, cambio: (EstudioCrecimiento) -> EstudioCrecimiento): EstudioCrecimiento {
        // The timestamp is applied after the change, so any actualizadoMillis set inside it is
        // overwritten.
        val nuevo = cambio(e).copy(actualizadoMillis = System.currentTimeMillis())
        // The match is by id, so the replaced study keeps its position; an id not in the list is
        // appended at the end.
        val i = lista.indexOfFirst { it.id == e.id }
        if (i >= 0) lista[i] = nuevo else lista.add(nuevo)
        if (actual?.id == e.id) actual = nuevo
        guardar()
        return nuevo
    }

    fun borrar(e: EstudioCrecimiento) {
        lista.removeAll { it.id == e.id }
        // When the open study is deleted, the first remaining study opens instead, or none if the
        // list is now empty.
        if (actual?.id == e.id) actual = lista.firstOrNull()
        guardar()
    }

    /** Carpeta que sustituye a la de datos del anfitrión; null usa la predeterminada. */
    private var carpetaPropia: File? = null

    fun usarCarpeta(destino: File?) { carpetaPropia = destino }

    private fun archivo(): File =
        File(carpetaPropia ?: Anfitrion.carpetaDeDatos, "crecimiento.json")

    fun guardar() {
        runCatching {
            val raiz = JSONObject().apply {
                put("version", 1)
                val arr = JSONArray()
                lista.forEach { arr.put(it.toJson()) }
                put("estudios", arr)
                actual?.let { put("abierto", it.id) }
            }
            GuardadoSeguro.escribir(archivo(), raiz.toString())
        }.onFailure {
            registrarError("No se pudieron guardar los estudios de crecimiento", it)
            // Conflicts are rethrown so the caller can warn the user; other failures are only
            // logged, and the in-memory state is kept.
            if (it is GuardadoSeguro.Conflicto) throw it
        }
    }

    fun cargar() {
        val f = archivo()
        // Runs before the existence check, so a .tmp left by an unfinished save can become the
        // main file and still be loaded.
        GuardadoSeguro.rescatarTemporal(f)
        if (!f.exists()) return
        runCatching {
            val raiz = JSONObject(GuardadoSeguro.leer(f))
            val arr = raiz.optJSONArray("estudios") ?: JSONArray()
            // The list is cleared only after the root JSON has parsed, so an unreadable file
            // leaves the previous list in place; each bad entry is skipped on its own.
            lista.clear()
            for (i in 0 until arr.length()) {
                runCatching { EstudioCrecimiento.fromJson(arr.getJSONObject(i)) }
                    .onFailure { registrarError("Un estudio de crecimiento no se pudo leer", it) }
                    .getOrNull()?.let { lista.add(it) }
            }
            val idAbierto = raiz.optString("abierto")
            // When the saved id matches no loaded study, the first study opens, or null when none
            // loaded.
            actual = lista.firstOrNull { it.id == idAbierto } ?: lista.firstOrNull()
        }.onFailure { registrarError("No se pudieron leer los estudios de crecimiento", it) }
    }
}
