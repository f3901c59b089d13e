package com.belleno.escritorio.proyecto

import com.belleno.escritorio.Anfitrion
import com.talbetec.calc.ProductoDeMadera
import com.talbetec.data.registrarError
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Administra las listas de productos aserrables: crear, borrar, actualizar y
 * guardar en `productos.json` junto al resto de datos.
 */
object ListasDeProductos {

    /** Todas las listas, en orden de creación. */
    val lista = mutableListOf<ListaDeProductos>()

    /** La lista abierta (seleccionada), o null si aún no hay ninguna. */
    var actual: ListaDeProductos? = null
        private set

    fun abrir(l: ListaDeProductos?) { actual = l }

    /** Nombre legible de una lista (nunca vacío). */
    fun nombreDe(l: ListaDeProductos): String = l.nombre.trim().ifBlank { "Lista sin nombre" }

    /** Busca una lista por nombre, sin distinguir mayúsculas; null si no existe. */
    fun buscar(nombre: String): ListaDeProductos? =
        lista.firstOrNull { nombreDe(it).equals(nombre.trim(), ignoreCase = true) }

    fun nueva(nombre: String, nota: String = "", moneda: String = ""): ListaDeProductos {
        // The default name counts from the current size, so after deletions it can repeat an
        // existing name and buscar then returns the first match.
        val n = ListaDeProductos(
            nombre = nombre.trim().ifBlank { "Lista ${lista.size + 1}" },
            nota = nota.trim(),
            moneda = moneda.trim(),
        )
        lista.add(n)
        actual = n
        guardar()
        return n
    }

    // Carpeta propia del proyecto (Proyecto). Si es null usa la por omisión.
    private var carpetaPropia: java.io.File? = null
    fun usarCarpeta(destino: java.io.File?) { carpetaPropia = destino }
    /**
     * Resolved on every access, so after usarCarpeta the next guardar writes the current lists
     * into the new folder.
     */
    private val archivo: File get() = File(carpetaPropia ?: com.belleno.escritorio.Anfitrion.carpetaDeDatos, "productos.json")

    /** Reemplaza una lista de productos por su versión actualizada. */
    fun actualizar(l: ListaDeProductos, cambio: (ListaDeProductos) -> ListaDeProductos): ListaDeProductos {
        val i = lista.indexOfFirst { it.id == l.id }
        // Any fecha set by cambio is replaced by the current time, so every update stamps the
        // list.
        val nueva = cambio(l).copy(fecha = System.currentTimeMillis())
        // A list whose id is no longer present is appended instead of dropped.
        if (i >= 0) lista[i] = nueva else lista.add(nueva)
        if (actual?.id == l.id) actual = nueva
        guardar()
        return nueva
    }

    /** Borra la lista por id; si era la abierta, abre la primera que quede. */
    fun borrar(l: ListaDeProductos) {
        lista.removeAll { it.id == l.id }
        if (actual?.id == l.id) actual = lista.firstOrNull()
        guardar()
    }

    /** Productos de ejemplo. */
    fun ejemplo(): List<ProductoDeMadera> = listOf(
        ProductoDeMadera("Troza de aserrio", 25.0, 2.50, 5.0, 0.50, 0.0, sobremedidaM = 0.10),
        ProductoDeMadera("Troza corta", 18.0, 1.50, 2.5, 0.50, 0.0, sobremedidaM = 0.10),
        ProductoDeMadera("Lena", 8.0, 1.00, 1.0, 1.00, 0.0),
    )

    // ── Persistencia en productos.json ─────────────────────────────────

    fun rutaDelArchivo(): String = archivo.absolutePath

    fun guardar() {
        try {
            val raiz = JSONObject()
            raiz.put("version", 1)
            val arr = JSONArray()
            lista.forEach { arr.put(it.toJson()) }
            raiz.put("listas", arr)
            // Recuerda cuál queda abierta para reabrirla al iniciar.
            actual?.let { raiz.put("abierta", it.id) }
            GuardadoSeguro.escribir(archivo, raiz.toString())
        } catch (t: Throwable) {
            registrarError("No se pudieron guardar las listas de productos", t)
            // Only a Conflicto reaches the caller; other write errors are just logged and the
            // in-memory lists stay unsaved.
            if (t is GuardadoSeguro.Conflicto) throw t
        }
    }

    fun cargar() {
        GuardadoSeguro.rescatarTemporal(archivo)
        if (!archivo.exists()) return
        try {
            val raiz = JSONObject(GuardadoSeguro.leer(archivo))
            val arr = raiz.optJSONArray("listas") ?: JSONArray()
            // Cleared only after the root parses, so an unreadable file leaves the loaded lists
            // untouched; single bad entries are skipped.
            lista.clear()
            for (i in 0 until arr.length()) {
                try { lista.add(ListaDeProductos.fromJson(arr.getJSONObject(i))) }
                catch (t: Throwable) { registrarError("Una lista de productos no se pudo leer", t) }
            }
            val abierta = raiz.optString("abierta")
            // A missing or stale "abierta" id falls back to the first list, or null when none
            // loaded.
            actual = lista.firstOrNull { it.id == abierta } ?: lista.firstOrNull()
        } catch (t: Throwable) {
            registrarError("No se pudieron leer las listas de productos", t)
        }
    }
}
