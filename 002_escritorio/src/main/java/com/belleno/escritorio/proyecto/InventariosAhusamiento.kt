/*
 * Keeps the taper studies in memory together with the open study, and writes them all to
 * ahusamiento.json after every change made through nuevo, actualizar or borrar. The tree, import
 * and settings edits all go through actualizar, which stamps the time, swaps the study in the
 * list, updates actual and saves. calcular runs the section, suspicious-slice, taper and
 * volume-equation fitters and caches the result per study id under a fingerprint of its data. Call
 * cargar first to fill the list. usarCarpeta points later saves and loads at another folder and
 * clears the cache, but does not reload the list.
 */
package com.belleno.escritorio.proyecto

import com.belleno.escritorio.Anfitrion
import com.talbetec.calc.Ahusamiento
import com.talbetec.calc.AjusteVolumen
import com.talbetec.calc.ArbolSeccionado
import com.talbetec.calc.RodajaSospechosa
import com.talbetec.calc.RodajasSospechosas
import com.talbetec.calc.StemSectionEngine
import com.talbetec.calc.TaperFitter
import com.talbetec.calc.VolumeEquationFitter
import com.talbetec.calc.VolumenMedido
import com.talbetec.data.AhusamientoImport
import com.talbetec.data.registrarError
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Estudios de ahusamiento guardados en `ahusamiento.json`. El calculo usa
 * StemSectionEngine, RodajasSospechosas, TaperFitter y VolumeEquationFitter.
 */
object InventariosAhusamiento {

    /**
     * lista exposes this same list as read-only, so every change must go through the methods
     * below.
     */
    private val listaInterna = mutableListOf<EstudioAhusamiento>()
    val lista: List<EstudioAhusamiento> get() = listaInterna
    var actual: EstudioAhusamiento? = null
        private set
    private var carpetaPropia: File? = null
    data class Resultado(
        val estudio: EstudioAhusamiento,
        val volumenes: List<VolumenMedido>,
        val sospechas: Map<String, List<RodajaSospechosa>>,
        val curva: Ahusamiento?,
        val ecuaciones: List<AjusteVolumen>
    ) {
        val conCorteza get() = estudio.datos.conCorteza
        val mejorEcuacion: AjusteVolumen? get() = ecuaciones.firstOrNull()
        val volumenMedidoTotal: Double get() = volumenes.sumOf { it.volumenM3 }
        val arbolesConVolumen get() = volumenes.size

        // Total de rodajas sospechosas sumando todos los arboles.
        val nSospechas get() = sospechas.values.sumOf { it.size }
    }

    /**
     * Maps a study id to the fingerprint and result of the last run. The only places that empty it
     * are usarCarpeta and cargar.
     */
    private val calculos = mutableMapOf<String, Pair<Int, Resultado>>()
    private fun huella(e: EstudioAhusamiento): Int {
        val d = e.datos
        // Only trees, bark mode, log length, minimum diameter and stump height feed the hash, so
        // changing any other field leaves the cached result valid.
        return listOf(d.arboles, d.conCorteza, d.largoTrozaM, d.diametroMinimoCm, d.alturaToconM).hashCode()
    }

    fun abrir(estudio: EstudioAhusamiento?) { actual = estudio }
    fun nombreDe(estudio: EstudioAhusamiento): String =
        estudio.nombre.trim().ifBlank { "Estudio sin nombre" }

    fun buscar(nombre: String): EstudioAhusamiento? =
        listaInterna.firstOrNull { nombreDe(it).equals(nombre.trim(), true) }

    fun nuevo(nombre: String, nota: String = ""): EstudioAhusamiento {
        // A blank name takes the next position number: with two studies stored, the new one is
        // named "Estudio 3".
        val clean = nombre.trim().ifBlank { "Estudio ${listaInterna.size + 1}" }
        val estudio = EstudioAhusamiento(nombre = clean, nota = nota.trim())
        listaInterna.add(estudio); actual = estudio; guardar(); return estudio
    }

    fun actualizar(estudio: EstudioAhusamiento, cambio: (EstudioAhusamiento) -> EstudioAhusamiento): EstudioAhusamiento {
        // If the study is not in the list, i is -1 and the updated copy is appended instead of
        // replaced.
        val i = listaInterna.indexOfFirst { it.id == estudio.id }
        // The timestamp is applied after cambio, so cambio cannot set its own actualizadoMillis.
        val nueva = cambio(estudio).copy(actualizadoMillis = System.currentTimeMillis())
        if (i >= 0) listaInterna[i] = nueva else listaInterna.add(nueva)
        if (actual?.id == estudio.id) actual = nueva
        guardar(); return nueva
    }

    fun borrar(estudio: EstudioAhusamiento) {
        listaInterna.removeAll { it.id == estudio.id }
        // When the open study is deleted, the first remaining study becomes open, or none if the
        // list is now empty.
        if (actual?.id == estudio.id) actual = listaInterna.firstOrNull()
        guardar()
    }

    /**
     * The id is trimmed and compared case-insensitively, so " t1 " finds "T1".
     */
    fun arbol(estudio: EstudioAhusamiento, id: String): ArbolSeccionado? =
        estudio.arboles.firstOrNull { it.id.equals(id.trim(), true) }

    fun guardarArbol(estudio: EstudioAhusamiento, arbol: ArbolSeccionado): EstudioAhusamiento =
        actualizar(estudio) { e ->
            val i = e.arboles.indexOfFirst { it.id.equals(arbol.id, true) }
            val nuevos = e.arboles.toMutableList()
            if (i >= 0) nuevos[i] = arbol else nuevos.add(arbol)
            e.copy(datos = e.datos.copy(arboles = nuevos))
        }

    fun borrarArbol(estudio: EstudioAhusamiento, id: String): EstudioAhusamiento =
        actualizar(estudio) { e ->
            e.copy(datos = e.datos.copy(arboles = e.arboles.filterNot { it.id.equals(id.trim(), true) }))
        }

    fun cambiarAjustes(
        estudio: EstudioAhusamiento,
        conCorteza: Boolean = estudio.datos.conCorteza,
        largoTrozaM: Double = estudio.datos.largoTrozaM,
        diametroMinimoCm: Double = estudio.datos.diametroMinimoCm,
        alturaToconM: Double = estudio.datos.alturaToconM,
        intervaloM: Double = estudio.datos.intervaloM,
    ): EstudioAhusamiento = actualizar(estudio) { e ->
        e.copy(datos = e.datos.copy(
            conCorteza = conCorteza,
            largoTrozaM = largoTrozaM,
            diametroMinimoCm = diametroMinimoCm,
            alturaToconM = alturaToconM,
            intervaloM = intervaloM))
    }

    /**
     * Importa arboles desde un archivo al estudio, respetando la corteza del estudio.
     * Los arboles con el mismo id (sin distinguir mayusculas) se reemplazan por los leidos.
     */
    fun importarEn(estudio: EstudioAhusamiento, archivo: File): Result<AhusamientoImport.Resultado> = runCatching {
            // Any exception from reading or parsing becomes a failed Result, and the study is left
            // untouched.
            val leido = AhusamientoImport.leer(archivo.readBytes(), archivo.name, estudio.datos.conCorteza)
            // An empty import fails here, before actualizar, so nothing is saved.
            check(leido.arboles.isNotEmpty()) { "No se reconocio ningun arbol seccionado en ${archivo.name}" }
            actualizar(estudio) { e ->
                val porId = e.arboles.associateBy { it.id.lowercase() }.toMutableMap()
                for (a in leido.arboles) porId[a.id.lowercase()] = a
                e.copy(datos = e.datos.copy(arboles = porId.values.toList()))
            }
            leido
    }

    /**
     * El resultado se guarda por id de estudio y se reutiliza mientras la huella de sus
     * datos no cambie.
     */
    fun calcular(estudio: EstudioAhusamiento): Resultado {
        val huella = huella(estudio)
        // On a fingerprint match, this returns from calcular itself with the cached result.
        calculos[estudio.id]?.let { (h, r) -> if (h == huella) return r }
        val d = estudio.datos
        // Trees for which the engine returns null are dropped, so arbolesConVolumen can be lower
        // than the tree count.
        val volumenes = d.arboles.mapNotNull { StemSectionEngine.volumenPorSecciones(it, d.conCorteza) }
        // Se revisan todos los arboles y solo quedan los que tienen rodajas sospechosas.
        val sospechas = d.arboles.associate { it.id to RodajasSospechosas.revisar(it, d.conCorteza) }
            .filterValues { it.isNotEmpty() }
        val curva = TaperFitter.ajustar(d.arboles, d.conCorteza)
        val ecuaciones = VolumeEquationFitter.ajustar(d.arboles, d.conCorteza)
        return Resultado(estudio, volumenes, sospechas, curva, ecuaciones).also { calculos[estudio.id] = huella to it }
    }

    fun faltanArbolesParaEcuacion(estudio: EstudioAhusamiento): Int {
        val utiles = estudio.arboles.count {
            StemSectionEngine.volumenPorSecciones(it, estudio.datos.conCorteza) != null
        }
        // With 14 usable trees this returns 6, and with 25 it returns 0.
        return (20 - utiles).coerceAtLeast(0)
    }

    fun usarCarpeta(destino: File?) { carpetaPropia = destino; calculos.clear() }
    /**
     * The path is rebuilt on every access, so a change of folder takes effect on the next save or
     * load. With no folder set, it falls back to Anfitrion.carpetaDeDatos.
     */
    private val archivo get() = File(carpetaPropia ?: Anfitrion.carpetaDeDatos, "ahusamiento.json")
    fun rutaDelArchivo(): String = archivo.absolutePath
    fun guardar() {
        try {
            val raiz = JSONObject().put("version", 1)
            val estudios = JSONArray()
            listaInterna.forEach { estudios.put(it.toJson()) }
            raiz.put("estudios", estudios)
            // The open study is saved by id so that cargar can reopen it.
            actual?.let { raiz.put("abierto", it.id) }
            GuardadoSeguro.escribir(archivo, raiz.toString())
        } catch (e: Throwable) {
            registrarError("No se pudieron guardar los estudios de ahusamiento", e)
            if (e is GuardadoSeguro.Conflicto) throw e
        }
    }

    fun cargar() {
        // The temporary file is handled before the existence check below.
        GuardadoSeguro.rescatarTemporal(archivo)
        // A missing file resets the list, the cache and the open study.
        if (!archivo.exists()) { listaInterna.clear(); calculos.clear(); actual = null; return }
        try {
            val raiz = JSONObject(GuardadoSeguro.leer(archivo))
            val arr = raiz.optJSONArray("estudios") ?: JSONArray()
            // The list is cleared only after the root object parses, so a broken root leaves the
            // previous studies in place.
            listaInterna.clear(); calculos.clear()
            for (i in 0 until arr.length()) {
                // A study that fails to parse is logged and skipped, and the others still load.
                runCatching { EstudioAhusamiento.fromJson(arr.getJSONObject(i)) }
                    .onSuccess { listaInterna.add(it) }
                    .onFailure { registrarError("Un estudio de ahusamiento no se pudo leer", it) }
            }
            // optString gives an empty string when the key is absent, which matches no id, so the
            // first study opens instead.
            val abierto = raiz.optString("abierto")
            actual = listaInterna.firstOrNull { it.id == abierto } ?: listaInterna.firstOrNull()
        } catch (e: Throwable) {
            registrarError("No se pudieron leer los estudios de ahusamiento", e)
        }
    }
}
