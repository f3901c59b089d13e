package com.belleno.escritorio.cartostudio.datos

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.cartostudio.composicion.Variables
import com.belleno.escritorio.proyecto.Proyectos
import com.talbetec.data.registrarError
import com.talbetec.data.writeBytesAtomically
import com.talbetec.data.writeTextAtomically
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Almacén local de CartoStudio: un JSON por capa de elementos, más las carpetas
 * de fotos, raster, mapas, plantillas y símbolos, y los datos del plan recordados.
 *
 *   <carpeta de datos>/cartostudio/
 *     ├── capas/{id}.json          una capa, todos sus elementos
 *     ├── fotos/{id}.jpg           foto por elemento
 *     ├── raster/
 *     ├── mapas/
 *     ├── plantillas/
 *     ├── simbolos/
 *     └── datos-del-plan.json
 *
 * La caché de capas se carga al primer acceso y se tira al cambiar de carpeta.
 */
object Biblioteca {

    /** Quienes quieren enterarse de cada cambio en las capas. */
    private val oyentes = CopyOnWriteArrayList<() -> Unit>()

    /** Carpeta a la que se desvía la Biblioteca, o null para usar la de la aplicación. */
    private var carpetaPropia: File? = null

    /**
     * Desvía la Biblioteca (y [Proyectos]) a otra carpeta. La caché cargada de la
     * carpeta anterior se descarta. Las carpetas derivadas cuelgan todas de
     * [carpeta], que se recalcula sola.
     */
    @Synchronized
    fun usarCarpeta(destino: File?) {
        carpetaPropia = destino
        // Dropping the cache makes the next read load capas from the new folder instead of
        // returning those of the old one.
        cache = null
        Proyectos.usarCarpeta(destino)
    }

    /** La carpeta fijada con [usarCarpeta], o la de la app. */
    val carpeta: File
        get() = File(carpetaPropia ?: Anfitrion.carpetaDeDatos, "cartostudio")

    private val carpetaCapas: File
        get() = File(carpeta, "capas")

    /** Las fotos van una por elemento, atadas por elemento-id. */
    val carpetaFotos: File
        get() = File(carpeta, "fotos")

    val carpetaRaster: File
        get() = File(carpeta, "raster")

    val carpetaMapas: File
        get() = File(carpeta, "mapas")

    val carpetaPlantillas: File
        get() = File(carpeta, "plantillas")

    val carpetaSimbolos: File
        get() = File(carpeta, "simbolos")

    // ===== Oyentes =====

    fun alCambiar(oyente: () -> Unit) { oyentes += oyente }
    fun dejarDeOir(oyente: () -> Unit) { oyentes -= oyente }

    /** Avisa a cada oyente; el fallo de uno no impide avisar a los demás. */
    private fun avisar() {
        // runCatching keeps one failing listener from stopping the rest.
        for (o in oyentes) runCatching { o() }
    }

    // ===== Caché =====

    /** Cada capa cargada, por id. */
    private var cache: LinkedHashMap<String, CapaCarto>? = null

    /**
     * Carga y cachea cada capa de la carpeta de capas, leyendo los archivos en orden
     * de nombre. Un archivo que no se puede leer se registra y se salta.
     */
    @Synchronized
    private fun cargadas(): LinkedHashMap<String, CapaCarto> {
        cache?.let { return it }
        val mapa = LinkedHashMap<String, CapaCarto>()
        // listFiles gives null when the folder is missing, so an empty map is cached; files added
        // there later by other means stay unseen until usarCarpeta resets the cache.
        carpetaCapas.listFiles { f -> f.isFile && f.name.endsWith(".json") }
            ?.sortedBy { it.name }
            ?.forEach { archivo ->
                runCatching { CapaJson.leer(JSONObject(archivo.readText())) }
                    .onSuccess { mapa[it.id] = it }
                    .onFailure { registrarError("CartoStudio: no se pudo leer ${archivo.name}", it) }
            }
        cache = mapa
        return mapa
    }

    /** Todas las capas guardadas, ordenadas por nombre y luego por fecha de creación. */
    @Synchronized
    fun capas(): List<CapaCarto> =
        cargadas().values.sortedWith(compareBy({ it.nombre.lowercase() }, { it.creadaMs }))

    /** La capa con ese id, o null si no existe. */
    @Synchronized
    fun capa(id: String): CapaCarto? = cargadas()[id]

    /** La primera capa con esa [CapaCarto.claveDeOrigen], o null si la clave está en blanco o no hay ninguna. */
    @Synchronized
    fun porClave(clave: String): CapaCarto? {
        if (clave.isBlank()) return null
        return cargadas().values.firstOrNull { it.claveDeOrigen == clave }
    }

    /** Guarda una capa (reemplaza si el id ya existe). */
    fun guardar(capa: CapaCarto) {
        synchronized(this) {
            carpetaCapas.mkdirs()
            File(carpetaCapas, "${capa.id}.json")
                .writeTextAtomically(CapaJson.escribir(capa).toString())
            // The cache is updated only after the write succeeds, so a failing write throws before
            // the cache changes and nobody is notified.
            cargadas()[capa.id] = capa
        }
        // Listeners run after the lock is released, so a slow listener does not hold up other
        // threads using the Biblioteca.
        avisar()
    }

    /** Guarda un lote de capas en el orden dado y avisa una sola vez, si hubo alguna. */
    fun guardarVarias(lista: List<CapaCarto>) {
        synchronized(this) {
            carpetaCapas.mkdirs()
            for (capa in lista) {
                File(carpetaCapas, "${capa.id}.json")
                    .writeTextAtomically(CapaJson.escribir(capa).toString())
                cargadas()[capa.id] = capa
            }
        }
        if (lista.isNotEmpty()) avisar()
    }

    /** Borra una capa del almacén. */
    fun borrar(id: String) {
        synchronized(this) {
            File(carpetaCapas, "$id.json").delete()
            // The cache entry is removed whether or not a file was actually deleted.
            cargadas().remove(id)
        }
        avisar()
    }

    /** Un nombre de capa que no repita ninguno ya usado. Compara sin distinguir
     *  mayúsculas, como el orden de [capas]. */
    @Synchronized
    fun nombreLibre(base: String): String {
        // A blank base falls back to "Capa".
        val limpio = base.trim().ifBlank { "Capa" }
        val usados = cargadas().values.map { it.nombre.lowercase() }.toSet()
        if (limpio.lowercase() !in usados) return limpio
        var n = 2
        // For example, with "Capa" and "capa (2)" already used, base "Capa" gives "Capa (3)".
        while ("$limpio ($n)".lowercase() in usados) n++
        return "$limpio ($n)"
    }

    // ===== Datos del plan recordados =====

    private val archivoDatosDelPlan: File
        get() = File(carpeta, "datos-del-plan.json")

    /** Las claves de los datos del plan que se recuerdan, en su orden. */
    val DATOS_DEL_PLAN = listOf(
        "sitio", "propietario", "autor", "registro_profesional", "registro",
        "hoja_cartografica", "municipio", "departamento", "ubicacion",
        "area_manejo", "area_anual", "anio", "fuente", "tipo_de_plan", "sigla_plan",
    )

    /** Los datos del plan recordados, con claves vigentes y valores no vacíos. Si el
     *  archivo no existe o no se puede leer, se regresa vacío. */
    @Synchronized
    fun datosDelPlan(): Map<String, String> = try {
        if (!archivoDatosDelPlan.isFile) emptyMap() else {
            val json = JSONObject(archivoDatosDelPlan.readText())
            // optString turns non-text values into text, so numbers stored in the file come back
            // as strings.
            json.keySet().associateWith { json.optString(it) }
                .let(Variables::conClavesVigentes)
                .filterKeys { it in DATOS_DEL_PLAN }
                .filterValues { it.isNotBlank() }
        }
    } catch (t: Throwable) { emptyMap() }

    /**
     * Mezcla en lo recordado los datos del plan que traen las variables: un valor en
     * blanco borra el recordado, los demás lo reemplazan. Sólo escribe si algo cambió.
     */
    @Synchronized
    fun recordarDatosDelPlan(variables: Map<String, String>) {
        val nuevos = Variables.conClavesVigentes(variables).filterKeys { it in DATOS_DEL_PLAN }
        if (nuevos.isEmpty()) return
        val todos = datosDelPlan().toMutableMap()
        for ((k, v) in nuevos) {
            // Blank values remove the key; other values are stored trimmed.
            if (v.isBlank()) todos.remove(k) else todos[k] = v.trim()
        }
        // Compares the merged result with a fresh read of the file, so nothing is rewritten when
        // the merge changes nothing.
        if (todos == datosDelPlan()) return
        try {
            carpeta.mkdirs()
            archivoDatosDelPlan.writeTextAtomically(JSONObject(todos).toString(1))
        } catch (t: Throwable) {
            registrarError("CartoStudio: no se pudieron recordar los datos del plan", t)
        }
    }

    // ===== Fotos =====

    /** El nombre de archivo para un elemento, sin caracteres que molesten en una
     *  ruta, recortado a 120. */
    private fun nombreSeguro(id: String): String =
        id.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(120)

    /** La foto amarrada a un elemento, o null si no tiene. */
    fun fotoDe(elementoId: String): File? =
        File(carpetaFotos, "${nombreSeguro(elementoId)}.jpg").takeIf { it.isFile }

    /** Guarda la foto de un elemento (sustituye la anterior si la hubiera). */
    fun guardarFoto(elementoId: String, jpeg: ByteArray) {
        carpetaFotos.mkdirs()
        File(carpetaFotos, "${nombreSeguro(elementoId)}.jpg").writeBytesAtomically(jpeg)
    }
}
