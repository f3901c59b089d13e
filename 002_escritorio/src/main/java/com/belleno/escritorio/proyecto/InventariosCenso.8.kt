package com.belleno.escritorio.proyecto

import com.belleno.escritorio.Anfitrion
import com.talbetec.calc.CensoEngine
import com.talbetec.calc.CensoInventarioEngine
import com.talbetec.calc.IncertidumbreDeLaCurva
import com.talbetec.calc.LocalizedVolumeEngine
import com.talbetec.data.registrarError
import org.json.JSONArray
import org.json.JSONObject

object InventariosCenso {
    private val lista = mutableListOf<CensoInventario>()
    private var actual: CensoInventario? = null
    private var carpetaPropia: java.io.File? = null

    /**
     * El cálculo completo de la cubicación de un inventario: árboles localizados
     * con su volumen y totales por escala (rodal, especie y clase diamétrica).
     */
    data class Resultado(
        val inventario: CensoInventario,
        val calculados: List<ArbolCalculado>,
        val totales: Totales,
        val porRodal: List<Pair<CensoRodal, Totales>>,
        val porEspecie: List<FilaEspecie>,
        val porClase: List<FilaClase>,
        val porBandaDap: List<FilaBandaDap>,
        val tablaRodal: List<CensoEngine.ClaseRodal>,
        val curva: LocalizedVolumeEngine.Analisis?,
        val curvaCenso: CensoEngine.ModeloAjustado?,
        val curvasRodal: Map<String, CensoInventarioEngine.CurvaDeRodal>,
        val banda: IncertidumbreDeLaCurva.Resultado?,
        /** La ecuación aplicada a cada árbol de este inventario. */
        val ecuaciones: List<EcuacionAplicada>,
    ) {
        val volumenCompleto: Boolean get() = totales.fueraDelVolumen == 0

        /**
         * Diferencia entre el volumen neto total y la suma de las bandas de DAP,
         * en m³ netos, redondeada con r4.
         */
        val diferenciaBandasConElNeto: Double
            get() = CensoEngine.r4(totales.volumenNetoM3 - porBandaDap.sumOf { it.volumenNetoM3 })
    }
    private val curvas = mutableMapOf<String, Pair<Long, LocalizedVolumeEngine.Analisis>>()
    private val curvasCenso = mutableMapOf<String, Pair<Long, CensoEngine.ModeloAjustado>>()
    private val curvasRodal = mutableMapOf<String, Pair<Long, Map<String, CensoInventarioEngine.CurvaDeRodal>>>()
    private val bandas = mutableMapOf<String, Pair<Long, IncertidumbreDeLaCurva.Resultado>>()

    /** Cambia la carpeta del archivo y vacía las curvas y bandas en memoria. */
    fun usarCarpeta(destino: java.io.File?) {
        // Only the caches are emptied; the list and selection are kept.
        carpetaPropia = destino; curvas.clear(); curvasCenso.clear(); curvasRodal.clear(); bandas.clear()
    }

    /**
     * Recomputed on every access, so a folder change applies immediately.
     */
    private val archivo get() = java.io.File(carpetaPropia ?: Anfitrion.carpetaDeDatos, "inventarios-censo.json")

    fun rutaDelArchivo(): String = archivo.absolutePath

    /**
     * Failures are logged and swallowed; only GuardadoSeguro.Conflicto is rethrown to the caller.
     */
    fun guardar() {
        try {
            val raiz = JSONObject().put("version", 1).put("inventarios", JSONArray().apply { lista.forEach { put(it.toJson()) } })
            actual?.let { raiz.put("abierto", it.id) }
            GuardadoSeguro.escribir(archivo, raiz.toString())
        } catch (t: Throwable) { registrarError("No se pudieron guardar los inventarios por censo", t); if (t is GuardadoSeguro.Conflicto) throw t }
    }

    fun cargar() {
        // Runs before the existence check so its outcome counts toward that check.
        GuardadoSeguro.rescatarTemporal(archivo)
        // Without a file the current list and selection stay as they were.
        if (!archivo.exists()) return
        try {
            val raiz = JSONObject(GuardadoSeguro.leer(archivo))
            val arr = raiz.optJSONArray("inventarios") ?: JSONArray()
            // Lists and caches are cleared only after the root parsed, so an unreadable file
            // leaves the previous state intact. Cached curves from earlier data must not survive a
            // reload.
            lista.clear(); curvas.clear(); curvasCenso.clear(); curvasRodal.clear(); bandas.clear()
            // Each inventory parses on its own; a bad entry is logged and skipped while the rest
            // still load.
            for (i in 0 until arr.length()) runCatching { CensoInventario.fromJson(arr.getJSONObject(i)) }
                .onFailure { registrarError("Un inventario por censo no se pudo leer", it) }.getOrNull()?.let(lista::add)
            // Reopens the saved inventory by id, falling back to the first one, or null when the
            // list is empty.
            actual = lista.find { it.id == raiz.optString("abierto") } ?: lista.firstOrNull()
        } catch (t: Throwable) { registrarError("No se pudieron leer los inventarios por censo", t) }
    }
}
