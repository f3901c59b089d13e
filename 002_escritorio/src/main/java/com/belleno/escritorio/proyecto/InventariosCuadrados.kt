package com.belleno.escritorio.proyecto

import com.belleno.escritorio.Anfitrion
import com.talbetec.data.registrarError
import com.talbetec.data.squareplot.SquareInventoryObjective
import com.talbetec.data.squareplot.SquareInventoryResult
import com.talbetec.data.squareplot.SquarePlotEngine
import com.talbetec.data.squareplot.SquarePlotGeometry
import com.talbetec.data.squareplot.SquarePlotInventory
import com.talbetec.data.squareplot.SquarePlotRecord
import com.talbetec.data.squareplot.SquarePlotValidator
import com.talbetec.data.squareplot.SquareTreeRecord

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lo que ve el escritorio de las parcelas cuadradas: una coleccion, un
 * abierto, y calcular(), que delega en el motor comun y registra los fallos.
 */
object InventariosCuadrados {

    val lista = mutableListOf<SquarePlotInventory>()
    var actual: SquarePlotInventory? = null
        private set

    fun abrir(inv: SquarePlotInventory?) { actual = inv }

    /** El nombre con que se le llama al inventario: el suyo, o uno de apoyo. */
    fun nombreDe(inv: SquarePlotInventory): String {
        // buscar compares against this same fallback, so unnamed inventories are found by it.
        val limpio = inv.projectId.trim()
        return if (limpio.isBlank()) "Inventario sin nombre" else limpio
    }

    /**
     * Busca por nombre sin distinguir mayusculas. Los inventarios sin nombre
     * responden a "Inventario sin nombre".
     */
    fun buscar(nombre: String): SquarePlotInventory? =
        lista.firstOrNull { nombreDe(it).equals(nombre.trim(), ignoreCase = true) }

    fun nuevo(
        nombre: String,
        ladoM: Double = 20.0,
        objetivo: SquareInventoryObjective = SquareInventoryObjective.FOREST_STOCK,
    ): SquarePlotInventory {
        val limpio = nombre.trim()
        // A blank name becomes the next position: with two inventories in the list, "Inventario
        // 3".
        val nombreFinal = limpio.ifBlank { "Inventario ${lista.size + 1}" }
        val inv = SquarePlotInventory(
            projectId = nombreFinal,
            objective = objetivo,
            geometry = SquarePlotGeometry.fromSide(ladoM),
        )
        lista.add(inv)
        actual = inv
        guardar()
        return inv
    }

    /** Aplica el cambio, sella la hora y deja `actual` al dia si era el que cambio. */
    fun actualizar(inv: SquarePlotInventory, cambio: (SquarePlotInventory) -> SquarePlotInventory): SquarePlotInventory {
        val i = lista.indexOfFirst { it.id == inv.id }
        // The timestamp is stamped after `cambio` runs, so any updatedAtMillis that `cambio` sets is
        // overwritten.
        val nueva = cambio(inv).copy(updatedAtMillis = System.currentTimeMillis())
        // An inventory not yet in the list is appended rather than dropped.
        if (i >= 0) lista[i] = nueva else lista.add(nueva)
        if (actual?.id == inv.id) actual = nueva
        guardar()
        return nueva
    }

    fun borrar(inv: SquarePlotInventory) {
        lista.removeAll { it.id == inv.id }
        // Its confidence goes too, so the file keeps no entry for a deleted id.
        confianzas.remove(inv.id)
        // Deleting the open inventory opens the first one left, or none if the list is now empty.
        if (actual?.id == inv.id) actual = lista.firstOrNull()
        guardar()
    }

    fun parcela(inv: SquarePlotInventory, numero: Int): SquarePlotRecord? =
        inv.plots.firstOrNull { it.number == numero }

    fun arbolesDe(inv: SquarePlotInventory, parcela: SquarePlotRecord): List<SquareTreeRecord> =
        inv.trees.filter { it.plotId == parcela.id }

    fun estratosDe(inv: SquarePlotInventory): List<String> =
        inv.plots.map { it.stratum.trim() }.filter { it.isNotBlank() }.distinct().sorted()

    /** Las especies que ya hay anotadas, sin repetir y ordenadas. */
    fun especiesDe(inv: SquarePlotInventory): List<String> =
        inv.trees.map { it.speciesKey }.filter { it.isNotBlank() }.distinct().sorted()

    /**
     * Lo que falta para poder calcular, en castellano: las incidencias del
     * SquarePlotValidator traducidas, mas las comprobaciones de estratos.
     */
    fun faltaParaCalcular(inv: SquarePlotInventory): List<String> {
        val faltan = mutableListOf<String>()

        // With no plots the other checks would add nothing useful, so only this message is
        // returned.
        if (inv.plots.isEmpty()) {
            faltan += "El inventario \"${nombreDe(inv)}\" no tiene parcelas todavia."
            return faltan
        }
        if (inv.trees.isEmpty()) {
            faltan += "No hay ningun arbol anotado. En parcelas cuadradas se anota arbol por arbol."
        }

        SquarePlotValidator.validate(inv).forEach { incidencia ->
            faltan += enCastellano(incidencia.code, incidencia.message)
        }

        // Con dos o mas estratos, cada uno necesita su superficie para ponderar.
        val estratos = estratosDe(inv)
        if (estratos.size >= 2) {
            // A missing area counts the same as zero. With strata "A" and "B" and areas {"A":
            // 3.0}, only "B" is reported.
            estratos.filter { (inv.stratumAreasHa[it] ?: 0.0) <= 0.0 }.forEach { estrato ->
                faltan += "Falta la superficie a intervenir del estrato \"$estrato\", en hectareas. Sin ella no se puede ponderar: el peso de un estrato es su superficie."
            }
        }
        // Parcelas sin estrato mezcladas con otras que si lo tienen.
        val sinEstrato = inv.plots.count { it.stratum.isBlank() }
        // This only fires when at least one plot has a stratum and at least one does not.
        if (estratos.isNotEmpty() && sinEstrato > 0) {
            faltan += "Hay $sinEstrato parcela(s) sin estrato y ${estratos.size} con estrato. Ponles el suyo, o quitaselo a todas."
        }

        return faltan
    }

    /** De las incidencias del motor, a una frase que la persona entienda. */
    private fun enCastellano(codigo: String, original: String): String = when (codigo) {
        "TREE_DBH" -> "Hay un arbol con diametro cero o negativo."
        "TREE_AGE" -> "Hay un arbol con edad negativa."
        "TREE_HEIGHT" -> "Hay un arbol con altura cero o negativa. Dejala vacia si no se midio."
        "TREE_SPECIES" -> "Hay un arbol sin especie."
        "TREE_PLOT_REFERENCE" -> "Hay un arbol que no pertenece a ninguna parcela del inventario."
        "PROJECT_REQUIRED" -> "El inventario necesita un nombre."
        "GEOMETRY_AREA" -> "La superficie de la parcela tiene que ser mayor que cero."
        "PLOT_AREA_MISMATCH" -> "Una parcela tiene una superficie distinta de la del diseno. En este diseno todas miden igual."
        "PLOT_NUMBER" -> "Hay una parcela sin numero, o con numero cero."
        "PLOT_NUMBER_DUPLICATE" -> "Hay dos parcelas con el mismo numero."
        "CLASS_WIDTH" -> "La amplitud de clase diametrica tiene que ser mayor que cero."
        "CLASS_ORIGIN" -> "El origen de las clases diametricas no puede ser negativo."
        else -> original
    }

    /**
     * Calcula con el motor comun. Devuelve null si el calculo falla, y la
     * causa va al registro.
     */
    fun calcular(
        inv: SquarePlotInventory,
        confianza: Double = confianzaDe(inv),
    ): SquareInventoryResult? =
        runCatching { SquarePlotEngine.calculate(inv, confianza) }
            .onFailure { registrarError("No se pudo calcular el inventario cuadrado", it) }
            .getOrNull()

    /** El nivel de confianza con que se calcula cada inventario; 0.95 si no se fijo otro. */
    fun confianzaDe(inv: SquarePlotInventory): Double = confianzas[inv.id] ?: 0.95

    /** Fuera de (0, 1) no cambia nada. */
    fun fijarConfianza(inv: SquarePlotInventory, confianza: Double) {
        // The bounds are excluded: 1.0 or 0.0 is ignored and nothing is saved.
        if (confianza <= 0.0 || confianza >= 1.0) return
        confianzas[inv.id] = confianza
        guardar()
    }

    /** id del inventario -> confianza con que se calcula. Tambien se guarda en el archivo. */
    private val confianzas = mutableMapOf<String, Double>()

    // ----- Persistencia -----------------------------------------------------
    //
    // Un JSON en la carpeta propia, o si no hay, en la carpeta de datos del
    // Anfitrion.

    private var carpetaPropia: File? = null

    fun usarCarpeta(destino: File?) { carpetaPropia = destino }

    private val archivo: File
        get() {
            // The folder is resolved on every access, so usarCarpeta takes effect on the next save
            // or load.
            val carpeta = carpetaPropia ?: Anfitrion.carpetaDeDatos
            return File(carpeta, "inventarios-cuadrados.json")
        }

    fun rutaDelArchivo(): String = archivo.absolutePath

    fun guardar() {
        runCatching {
            val raiz = JSONObject()
            raiz.put("version", 1)
            val array = JSONArray()
            lista.forEach { array.put(it.toJson()) }
            raiz.put("inventarios", array)
            actual?.let { raiz.put("abierto", it.id) }
            // The key is left out when there are no confidences; cargar then ends with an empty
            // map.
            if (confianzas.isNotEmpty()) {
                val conf = JSONObject()
                confianzas.forEach { (id, v) -> conf.put(id, v) }
                raiz.put("confianzas", conf)
            }
            GuardadoSeguro.escribir(archivo, raiz.toString())
        }.onFailure {
            registrarError("No se pudieron guardar los inventarios cuadrados", it)
            // Un conflicto se propaga al llamador.
            if (it is GuardadoSeguro.Conflicto) throw it
        }
    }

    fun cargar() {
        // This runs before the existence check, so a file it puts back in place is then read.
        GuardadoSeguro.rescatarTemporal(archivo)
        if (!archivo.exists()) return
        runCatching {
            val raiz = JSONObject(GuardadoSeguro.leer(archivo))
            val array = raiz.optJSONArray("inventarios") ?: JSONArray()
            // The list is cleared only after the file has parsed as JSON, so a malformed file
            // leaves the inventories already in memory untouched.
            lista.clear()
            for (i in 0 until array.length()) {
                // An inventory that cannot be read is logged and skipped while the rest still
                // load. The next save writes the file without it.
                val inv = runCatching { SquarePlotInventory.fromJson(array.getJSONObject(i)) }
                    .onFailure { registrarError("Un inventario cuadrado no se pudo leer", it) }
                    .getOrNull() ?: continue
                lista.add(inv)
            }
            confianzas.clear()
            raiz.optJSONObject("confianzas")?.let { conf ->
                conf.keys().forEach { id ->
                    val v = conf.optDouble(id, 0.95)
                    if (v > 0.0 && v < 1.0) confianzas[id] = v
                }
            }
            val abierto = raiz.optString("abierto")
            // If no inventory carries the saved open id, the first one is opened instead. With an
            // empty list nothing is open.
            actual = lista.firstOrNull { it.id == abierto } ?: lista.firstOrNull()
        }.onFailure {
            registrarError("No se pudieron leer los inventarios cuadrados", it)
        }
    }
}
