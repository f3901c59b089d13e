/*
 * Keeps the circular-plot inventories in memory as a singleton, together with the open inventory
 * and a confidence level per inventory id, and mirrors all of it to one JSON file. Each mutating
 * call (nuevo, actualizar, borrar, fijarConfianza) edits the list and then calls guardar, which
 * rewrites the whole file through GuardadoSeguro. cargar rebuilds the list, the confidences and
 * the open inventory from that file. Because guardar writes whatever is in memory, cargar has to
 * run before the first edit, or the saved file is replaced by the in-memory list.
 * faltaParaCalcular lists in Spanish what blocks a calculation, and calcular runs the engine.
 */
package com.belleno.escritorio.proyecto

import com.belleno.escritorio.Anfitrion
import com.talbetec.data.registrarError
import com.talbetec.data.circularmulti.CircularMultiPlotEngine
import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.circularmulti.CircularMultiPlotRecord
import com.talbetec.data.circularmulti.CircularMultiPlotValidator
import com.talbetec.data.circularmulti.CircularPlotGeometry
import com.talbetec.data.squareplot.SquareInventoryObjective
import com.talbetec.data.squareplot.SquareInventoryResult
import com.talbetec.data.squareplot.SquareTreeRecord
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Los inventarios de parcela circular, guardados en su propio archivo JSON.
 *
 * Si hay mas de un estrato hace falta la superficie a intervenir de cada uno: el peso de un
 * estrato es su superficie.
 */
object InventariosCirculares {

    /**
     * The list is public and mutable, so changes made straight on it reach disk only at the next
     * guardar.
     */
    val lista = mutableListOf<CircularMultiPlotInventory>()
    var actual: CircularMultiPlotInventory? = null
        private set

    /**
     * When this is null, the file lives in Anfitrion.carpetaDeDatos. Changing it does not reload
     * anything.
     */
    private var carpetaPropia: File? = null
    fun usarCarpeta(destino: File?) { carpetaPropia = destino }

    fun abrir(inv: CircularMultiPlotInventory?) { actual = inv }

    /**
     * Every inventory with a blank projectId gets the same placeholder name, so buscar cannot tell
     * them apart.
     */
    fun nombreDe(inv: CircularMultiPlotInventory): String =
        inv.projectId.trim().ifBlank { "Inventario sin nombre" }

    /**
     * The match ignores case and surrounding spaces, and returns the first hit when two
     * inventories share a name.
     */
    fun buscar(nombre: String): CircularMultiPlotInventory? =
        lista.firstOrNull { nombreDe(it).equals(nombre.trim(), ignoreCase = true) }

    /** Un inventario nuevo, ya con su diseno de parcela. Queda abierto y guardado. */
    fun nuevo(
        nombre: String,
        radioM: Double = 11.28,
        objetivo: SquareInventoryObjective = SquareInventoryObjective.DIVERSITY_AND_STRUCTURE,
    ): CircularMultiPlotInventory {
        // The default name comes from the list size and is not checked against existing names:
        // with two inventories it is "Inventario 3".
        val n = nombre.trim().ifBlank { "Inventario ${lista.size + 1}" }
        val inv = CircularMultiPlotInventory(
            projectId = n,
            objective = objetivo,
            geometry = CircularPlotGeometry.fromRadius(radioM),
        )
        lista.add(inv)
        // The new inventory is made the open one before guardar, so the file records it under
        // "abierto".
        actual = inv
        guardar()
        return inv
    }

    /** Cambia un inventario por su copia modificada, con la hora del cambio al dia. */
    fun actualizar(inv: CircularMultiPlotInventory, cambio: (CircularMultiPlotInventory) -> CircularMultiPlotInventory): CircularMultiPlotInventory {
        // The position is looked up by the original id before cambio runs, so cambio may change
        // other fields freely.
        val i = lista.indexOfFirst { it.id == inv.id }
        // The timestamp is set after cambio runs, so any updatedAtMillis cambio sets is overwritten. If
        // no inventory with this id is in the list, the result is appended instead.
        val nuevo = cambio(inv).copy(updatedAtMillis = System.currentTimeMillis())
        if (i >= 0) lista[i] = nuevo else lista.add(nuevo)
        // The open inventory is replaced only when it is this one; another open inventory is left
        // alone.
        if (actual?.id == inv.id) actual = nuevo
        guardar()
        return nuevo
    }

    fun borrar(inv: CircularMultiPlotInventory) {
        lista.removeAll { it.id == inv.id }
        // The confidence entry is dropped along with the inventory, so the file does not keep a
        // stale key.
        confianzas.remove(inv.id)
        // If the deleted inventory was open, the first remaining one becomes open, or none when
        // the list is now empty.
        if (actual?.id == inv.id) actual = lista.firstOrNull()
        guardar()
    }

    fun parcela(inv: CircularMultiPlotInventory, numero: Int): CircularMultiPlotRecord? =
        inv.plots.firstOrNull { it.number == numero }

    fun arbolesDe(inv: CircularMultiPlotInventory, parcela: CircularMultiPlotRecord): List<SquareTreeRecord> =
        inv.trees.filter { it.plotId == parcela.id }

    fun estratosDe(inv: CircularMultiPlotInventory): List<String> =
        inv.plots.map { it.stratum.trim() }.filter { it.isNotBlank() }.distinct().sorted()

    fun especiesDe(inv: CircularMultiPlotInventory): List<String> =
        inv.trees.map { it.speciesKey }.filter { it.isNotBlank() }.distinct().sorted()

    /** Cuantas parcelas tienen centro. */
    fun conCentro(inv: CircularMultiPlotInventory): Int = inv.plots.count { it.center != null }

    /**
     * Lo que todavia falta para poder calcular, en castellano. Los avisos del validador con un
     * codigo que no se conoce aqui salen con su mensaje original.
     */
    fun faltaParaCalcular(inv: CircularMultiPlotInventory): List<String> {
        val faltan = mutableListOf<String>()
        if (inv.plots.isEmpty()) {
            faltan += "El inventario \"${nombreDe(inv)}\" no tiene parcelas todavia."
            // With no plots, the later checks are skipped and this is the only message.
            return faltan
        }
        if (inv.trees.isEmpty()) {
            faltan += "No hay ningun arbol anotado. En parcelas circulares se anota arbol por arbol."
        }

        // Each validator message is translated by its code.
        CircularMultiPlotValidator.validate(inv).forEach { m ->
            faltan += enCastellano(m.code, m.message)
        }

        /* La superficie a intervenir solo se pide si hay mas de un estrato. */
        val estratos = estratosDe(inv)
        if (estratos.size >= 2) {
            // A missing area counts as zero. Example: strata A and B with areas {A: 3.0} give one
            // message, for B.
            estratos.filter { (inv.stratumAreasHa[it] ?: 0.0) <= 0.0 }.forEach {
                faltan += "Falta la superficie a intervenir del estrato \"$it\", en hectareas. " +
                    "Sin ella no se puede ponderar: el peso de un estrato es su superficie."
            }
        }

        val sinEstrato = inv.plots.count { it.stratum.isBlank() }
        // This fires only when plots with and without a stratum are mixed. If every plot is blank,
        // estratos is empty and nothing is reported.
        if (estratos.isNotEmpty() && sinEstrato > 0) {
            faltan += "Hay $sinEstrato parcela(s) sin estrato y ${estratos.size} con estrato. " +
                "Ponles el suyo, o quitaselo a todas."
        }
        return faltan
    }

    /**
     * Codes not in this table keep the validator's own message.
     */
    private fun enCastellano(codigo: String, original: String): String = when (codigo) {
        "CLASS_WIDTH_INVALID" -> "La amplitud de clase diametrica tiene que ser mayor que cero."
        "SHARED_CLASS_ORIGIN" -> "El origen de las clases diametricas no puede ser negativo."
        "PLOT_RADIUS_INVALID" -> "El radio de la parcela tiene que ser mayor que cero."
        "SHARED_TREE_SPECIES" -> "Hay un arbol sin especie."
        "SHARED_TREE_HEIGHT" -> "Hay un arbol con altura cero o negativa. Dejala vacia si no se midio."
        "PLOT_AREA_INVALID" -> "La superficie de la parcela tiene que ser mayor que cero."
        "HEMISPHERE_INVALID" -> "El hemisferio de una parcela tiene que ser N o S."
        "UTM_ZONE_INVALID" -> "La zona UTM de una parcela tiene que estar entre 1 y 60."
        "SHARED_PROJECT_REQUIRED" -> "El inventario necesita un nombre."
        "CENTER_INVALID" -> "El centro de una parcela no es una coordenada valida."
        "PLOT_NUMBER_DUPLICATED" -> "Hay dos parcelas con el mismo numero."
        "SHARED_TREE_AGE" -> "Hay un arbol con edad negativa."
        "SHARED_TREE_DBH" -> "Hay un arbol con diametro cero o negativo."
        "PLOT_AREA_MISMATCH" -> "Una parcela tiene una superficie distinta de la del diseno. En este diseno todas miden igual."
        "TREE_WITHOUT_PLOT" -> "Hay un arbol que no pertenece a ninguna parcela del inventario."
        else -> original
    }

    /**
     * El motor. Si algo sale mal no se cae: se registra el error y no sale el resultado.
     */
    fun calcular(inv: CircularMultiPlotInventory, confianza: Double = confianzaDe(inv)): SquareInventoryResult? =
        try {
            // The default confidence is read when calcular is called, so a change made with
            // fijarConfianza applies to the next calculation.
            CircularMultiPlotEngine.calculate(inv, confianza)
        } catch (t: Throwable) {
            registrarError("No se pudo calcular el inventario circular", t)
            null
        }

    /**
     * La confianza del intervalo, por inventario. Si no se fijo, 0.95.
     */
    private val confianzas = mutableMapOf<String, Double>()
    fun confianzaDe(inv: CircularMultiPlotInventory): Double = confianzas[inv.id] ?: 0.95
    fun fijarConfianza(inv: CircularMultiPlotInventory, confianza: Double) {
        // Both bounds are exclusive. A value outside (0, 1), such as 1.0, is ignored without
        // saving or signalling anything.
        if (confianza <= 0.0 || confianza >= 1.0) return
        confianzas[inv.id] = confianza
        guardar()
    }

    // --- persistencia ----------------------------------------------------

    private val archivo: File
        get() = File(carpetaPropia ?: Anfitrion.carpetaDeDatos, "inventarios-circulares.json")

    /**
     * The path depends on carpetaPropia at call time.
     */
    fun rutaDelArchivo(): String = archivo.absolutePath

    fun guardar() {
        try {
            val raiz = JSONObject()
            raiz.put("version", 1)
            val arr = JSONArray()
            lista.forEach { arr.put(it.toJson()) }
            raiz.put("inventarios", arr)
            // "abierto" is left out when no inventory is open.
            actual?.let { raiz.put("abierto", it.id) }
            if (confianzas.isNotEmpty()) {
                val c = JSONObject()
                confianzas.forEach { (k, v) -> c.put(k, v) }
                raiz.put("confianzas", c)
            }
            GuardadoSeguro.escribir(archivo, raiz.toString())
        } catch (t: Throwable) {
            registrarError("No se pudieron guardar los inventarios circulares", t)
            // Every failure is logged, but only GuardadoSeguro.Conflicto reaches the caller; other
            // failures leave the file as it was and the caller is not told.
            if (t is GuardadoSeguro.Conflicto) throw t
        }
    }

    fun cargar() {
        // A leftover temporary file is dealt with before the existence check, so it can affect
        // whether the file is found.
        GuardadoSeguro.rescatarTemporal(archivo)
        if (!archivo.exists()) return
        try {
            val raiz = JSONObject(GuardadoSeguro.leer(archivo))
            val arr = raiz.optJSONArray("inventarios") ?: JSONArray()
            // The list is cleared only after the whole file parses as JSON, so an unreadable file
            // leaves memory untouched. Entries that fail on their own are logged and skipped.
            lista.clear()
            for (i in 0 until arr.length()) {
                try {
                    lista.add(CircularMultiPlotInventory.fromJson(arr.getJSONObject(i)))
                } catch (t: Throwable) {
                    registrarError("Un inventario circular no se pudo leer", t)
                }
            }
            confianzas.clear()
            raiz.optJSONObject("confianzas")?.let { c ->
                val keys = c.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // A non-numeric value falls back to 0.95 and is stored as 0.95, and
                    // out-of-range values are dropped.
                    val v = c.optDouble(k, 0.95)
                    if (v > 0.0 && v < 1.0) confianzas[k] = v
                }
            }
            val abierto = raiz.optString("abierto")
            // A missing "abierto" reads as an empty string, which matches no id, so the first
            // inventory is opened.
            actual = lista.firstOrNull { it.id == abierto } ?: lista.firstOrNull()
        } catch (t: Throwable) {
            registrarError("No se pudieron leer los inventarios circulares", t)
        }
    }
}
