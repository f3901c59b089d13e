package com.belleno.escritorio.proyecto

import com.belleno.escritorio.Anfitrion
import com.talbetec.calc.CensoEngine
import com.talbetec.calc.CensoInventarioEngine
import com.talbetec.calc.IncertidumbreDeLaCurva
import com.talbetec.calc.LocalizedVolumeEngine
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.InventoryImport
import com.talbetec.data.registrarError
import java.io.File
import java.util.Locale
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject


/** Inventarios del censo: la lista, el abierto y las caches de sus curvas. */
object InventariosCenso {

    val lista = mutableListOf<CensoInventario>()
    var actual: CensoInventario? = null
        private set
    val extensiones = listOf("xlsx", "csv", "txt", "dbf")
    /** Analisis de volumen cacheado por id de inventario y su marca de tiempo. */
    private val curvas = mutableMapOf<String, Pair<Long, LocalizedVolumeEngine.Analisis?>>()
    /** Modelo de la curva del censo cacheado por id y marca de tiempo. */
    private val curvasCenso = mutableMapOf<String, Pair<Long, CensoEngine.ModeloAjustado?>>()

    /** Curvas por rodal cacheadas por id y marca de tiempo. */
    private val curvasRodal = mutableMapOf<String, Pair<Long, Map<String, CensoInventarioEngine.CurvaDeRodal>>>()

    /** Banda de incertidumbre del volumen, cacheada por fecha de actualización. */
    private val bandas = mutableMapOf<String, Pair<Long, IncertidumbreDeLaCurva.Resultado?>>()

    /** Carpeta propia de los inventarios del censo. */
    private var carpetaPropia: File? = null

    const val MINIMO_ALTURAS = 5

    fun abrir(inv: CensoInventario?) { actual = inv }

    fun nombreDe(inv: CensoInventario): String = inv.nombre.trim().ifEmpty { "Inventario sin nombre" }

    /** Compara sin prestar atencion a las mayusculas. */
    fun buscar(nombre: String): CensoInventario? =
        lista.firstOrNull { nombreDe(it).equals(nombre.trim(), ignoreCase = true) }

    /** Crea el inventario con su primer rodal y lo deja abierto. */
    fun nuevo(nombre: String, primerRodal: String = "Unidad 1"): CensoInventario {
        val inv = CensoInventario(
            nombre = nombre.trim().ifEmpty { "Inventario ${lista.size + 1}" },
            rodales = listOf(CensoRodal(nombre = primerRodal)),
        )
        lista.add(inv)
        actual = inv
        guardar()
        return inv
    }

    fun actualizar(inv: CensoInventario, cambio: CensoInventario.() -> CensoInventario): CensoInventario {
        val i = lista.indexOfFirst { it.id == inv.id }
        // An inventory not yet in the list takes its own mark as the base.
        val anterior = if (i >= 0) lista[i] else inv
        // The new mark is always above the stored one, so the caches keyed by id and mark never
        // serve a result from before the change. For example, stored 1000 and clock 1000 give
        // 1001, and clock 900 also gives 1001.
        val nuevo = inv.cambio().copy(
            updatedAtMillis = siguienteMarca(anterior.updatedAtMillis, System.currentTimeMillis()),
        )
        if (i >= 0) lista[i] = nuevo else lista.add(nuevo)
        // The open inventory is swapped for the new copy so it doesn't keep the old mark.
        if (actual?.id == inv.id) actual = nuevo
        guardar()
        return nuevo
    }

    /**
     * La marca avanza aunque dos guardados corran dentro del mismo milisegundo o el reloj retroceda.
     */
    fun siguienteMarca(anterior: Long, ahora: Long): Long =
        maxOf(ahora, anterior + 1)

    fun borrar(inv: CensoInventario) {
        lista.removeAll { it.id == inv.id }
        curvas.remove(inv.id)
        // When the open inventory is deleted, the first remaining one opens, or none when the list
        // is empty.
        if (actual?.id == inv.id) actual = lista.firstOrNull()
        guardar()
    }

    fun rodal(inv: CensoInventario, nombre: String): CensoRodal? =
        inv.rodales.firstOrNull { it.nombre.equals(nombre.trim(), ignoreCase = true) }

    fun arbolesDe(inv: CensoInventario, rodal: CensoRodal): List<CensoArbol> =
        inv.arbolesDe(rodal)

    fun especiesDe(inv: CensoInventario): List<String> =
        inv.arboles.map { it.especie.trim().uppercase() }
            .filter { it.isNotBlank() }.distinct().sorted()

    /** Rodales que no tienen superficie. */
    fun rodalesSinArea(inv: CensoInventario): List<CensoRodal> =
        inv.rodales.filter { it.areaHa <= 0.0 }

    /** Agrega al inventario los arboles leidos del archivo y devuelve cuantos fueron. */
    fun importarEn(inv: CensoInventario, rodal: CensoRodal, archivo: File): Result<Int> = runCatching {
        // With no trees the count starts at 0, so the first unnumbered tree gets 1.
        val proximo = inv.arboles.maxOfOrNull { it.numero } ?: 0
        val nuevos = leerArchivo(archivo, rodal.id, proximo)
        actualizar(inv) { copy(arboles = arboles + nuevos) }
        nuevos.size
    }

    /**
     * Agrega a la unidad los arboles ya leidos y revisados en la vista previa,
     * con su posicion cuando la traen y es valida; los que no traen numero
     * siguen contando desde el mayor del inventario. Devuelve cuantos fueron.
     */
    fun importarRevisado(inv: CensoInventario, rodal: CensoRodal, leidos: List<InventoryImport.ImportedTree>, archivo: File): Int {
        if (leidos.isEmpty()) throw IllegalStateException("No se reconocio ningun arbol en ${archivo.name}")
        var siguiente = inv.arboles.maxOfOrNull { it.numero } ?: 0
        val nuevos = leidos.map { a ->
            siguiente++
            CensoArbol(
                rodalId = rodal.id,
                numero = if (a.numero > 0) a.numero else siguiente,
                especie = a.especie.trim(),
                dapCm = a.dap,
                alturaM = a.alt?.takeIf { it > 0 },
                clase = a.clase,
                defectoPct = a.defectoPorcentaje,
                observacion = a.observacion,
                lat = a.lat,
                lon = a.lon,
            ).let { if (it.tieneCoordenadas) it else it.copy(lat = null, lon = null) }
        }
        actualizar(inv) { copy(arboles = arboles + nuevos) }
        return nuevos.size
    }

    /**
     * Lee los arboles del archivo con el parser compartido del motor; los que no
     * traen numero siguen contando desde `desdeNumero`.
     */
    fun leerArchivo(archivo: File, rodalId: String, desdeNumero: Int = 0): List<CensoArbol> {
        // An empty read throws, so in importarEn the Result fails and nothing is added.
        val leidos = InventoryImport.parse(archivo.readBytes(), archivo.name).ifEmpty {
            throw IllegalStateException("No se reconocio ningun arbol en ${archivo.name}")
        }
        var siguiente = desdeNumero
        // `siguiente` advances on every row, numbered or not. From 10, rows numbered 3 then
        // unnumbered give 3 and 12.
        return leidos.map { a ->
            siguiente++
            CensoArbol(
                rodalId = rodalId,
                numero = if (a.numero > 0) a.numero else siguiente,
                especie = a.especie.trim(),
                dapCm = a.dap,
                alturaM = a.alt?.takeIf { it > 0 },
                clase = a.clase,
                defectoPct = a.defectoPorcentaje,
                observacion = a.observacion,
            )
        }
    }

    /** Curva altura-diametro del inventario, cacheada por id y marca de tiempo;
     *  null cuando hay menos de MINIMO_ALTURAS arboles que sirven. */
    fun curvaCenso(inv: CensoInventario): CensoEngine.ModeloAjustado? {
        val hit = curvasCenso[inv.id]
        // A stale mark misses, and the entry is recomputed and overwritten below.
        if (hit != null && hit.first == inv.updatedAtMillis) return hit.second
        val pares = inv.arboles
            .filter { CensoInventarioEngine.sirveParaLaCurva(it.dapCm, it.alturaM, it.clase) }
            .map { it.dapCm to it.alturaM!! }
        val modelo = if (pares.size < MINIMO_ALTURAS) null
            else CensoInventarioEngine.curvaDelRodal(pares)
        // A null model is cached as well, so too few heights is not refitted until the mark
        // changes.
        curvasCenso[inv.id] = inv.updatedAtMillis to modelo
        return modelo
    }

    /** La curva local ajustada con las alturas medidas; null con menos de 5
     *  observaciones o si el ajuste falla. */
    fun curvaDe(inv: CensoInventario): LocalizedVolumeEngine.Analisis? {
        // An entry is reused only while its stored timestamp equals updatedAtMillis; any change to
        // that value forces a refit.
        curvas[inv.id]?.takeIf { it.first == inv.updatedAtMillis }?.let {
            return it.second
        }
        val observaciones = inv.arboles
            .filter { CensoInventarioEngine.sirveParaLaCurva(it.dapCm, it.alturaM, it.clase) }
            .map { LocalizedVolumeEngine.ObservacionAltura(it.dapCm, it.alturaM!!) }
        // With fewer than 5 usable observations the fit is not attempted.
        val analisis = if (observaciones.size < 5) null else runCatching {
            LocalizedVolumeEngine.analizar(
                inv.arboles.filter { it.dapCm > 0.0 }.map { it.dapCm },
                observaciones
            )
        }.onFailure {
            registrarError("No se pudo ajustar la curva de altura", it)
        }.getOrNull()
        // The null result is cached too, so a skipped or failed fit is not retried until
        // updatedAtMillis changes.
        curvas[inv.id] = inv.updatedAtMillis to analisis
        return analisis
    }

    /** La curva de cada rodal; se calcula una vez por fecha de actualización
     *  y se omiten los rodales sin curva. */
    fun curvasPorRodal(
        inv: CensoInventario
    ): Map<String, CensoInventarioEngine.CurvaDeRodal> {
        curvasRodal[inv.id]?.takeIf { it.first == inv.updatedAtMillis }?.let {
            return it.second
        }
        val global = curvaCenso(inv)
        val out = inv.rodales.associate { rodal ->
            rodal.id to CensoInventarioEngine.curvaDeRodal(
                inv.arbolesDe(rodal)
                    .filter { CensoInventarioEngine.sirveParaLaCurva(it.dapCm, it.alturaM, it.clase) }
                    .map { it.dapCm to it.alturaM!! },
                global
            )
        }.filterValues { it != null }.mapValues { it.value!! }
        curvasRodal[inv.id] = inv.updatedAtMillis to out
        return out
    }

    /** La función H = f(D) aplicada al volumen del inventario: el ensamble local
     *  cuando está habilitado, o el modelo H-D ajustado; null si no hay curva. */
    fun curvaAplicada(inv: CensoInventario): ((Double) -> Double)? {
        if (inv.curvaEnsamble) {
            val local = curvaDe(inv)
            // If the ensemble is selected but not enabled, this returns null and does not fall
            // back to the H-D model.
            return if (local != null && local.habilitada) { dap: Double -> local.alturaCombinada(dap) } else null
        }
        return curvaCenso(inv)?.let { m -> { dap: Double -> CensoEngine.alturaHD(m.numero, dap, m.a, m.b, m.c) } }
    }

    /** El nombre de la curva que usa el inventario. */
    fun nombreDeLaCurva(inv: CensoInventario): String =
        if (inv.curvaEnsamble) "ensamble validado fuera de muestra"
        else curvaCenso(inv)?.let { "modelo H-D M${it.numero}, el de mayor correlacion" }
            ?: "sin curva ajustada"

    /** Cuántos árboles del inventario traen altura medida en campo. */
    fun conAlturaMedida(inv: CensoInventario): Int =
        inv.arboles.count { (it.alturaM ?: 0.0) > 0.0 }

    /** La banda de incertidumbre del volumen, cacheada por fecha.
     *
     *  Null con la curva de ensamble, o cuando la estimación falla. */
    fun bandaDelVolumen(inv: CensoInventario): IncertidumbreDeLaCurva.Resultado? {
        // Returns before the cache is read or written, so nothing is stored for ensemble
        // inventories.
        if (inv.curvaEnsamble) return null
        bandas[inv.id]?.takeIf { it.first == inv.updatedAtMillis }?.let {
            return it.second
        }
        val arboles = inv.arboles.map { a ->
            CensoInventarioEngine.Arbol(
                a.dapCm,
                a.alturaM ?: 0.0,
                especieDeCalculo(inv)(a.especie),
                a.clase,
                a.defectoPct
            )
        }
        val muestra = inv.arboles
            .filter { CensoInventarioEngine.sirveParaLaCurva(it.dapCm, it.alturaM, it.clase) }
            .map { (it.dapCm) to it.alturaM!! }
        // Con la formula capturada a mano, la banda tiene que propagar ESA
        // formula y no un modelo que por dentro no la usa.
        val formulaFija = if (!inv.ecuacionAutomatica && inv.especieUnica.isBlank()) inv.ecuacion else null
        val banda = runCatching {
            // La especie de calculo de cada codigo, para la propagacion.
            IncertidumbreDeLaCurva.propagar(
                arboles, muestra,
                { codigo: String -> CensoInventarioEngine.especieDe(codigo) },
                inv.r1Cm, inv.r4Cm, formulaFija
            )
        }.getOrElse {
            registrarError("No se pudo estimar la banda del volumen", it)
            null
        }
        // As with the curve cache, a failed estimate is stored as null for this timestamp.
        bandas[inv.id] = inv.updatedAtMillis to banda
        return banda
    }

    fun claseDe(inv: CensoInventario, a: CensoArbol): Int =
        CensoInventarioEngine.claseComercial(a.clase, a.dapCm)

    /** Altura del árbol: la medida cuando aplica, la de la curva si no hay. */
    fun alturaDe(
        a: CensoArbol,
        curva: ((Double) -> Double)?,
        r1: Double = 23.9,
        r4: Double = 30.0
    ): AlturaUsada {
        val clase = CensoInventarioEngine.claseComercial(a.clase, a.dapCm)
        val medida = a.alturaM ?: 0.0
        // A tree without a positive diameter gets no height, even when a height was measured.
        if (a.dapCm <= 0) return AlturaUsada(null, Origen.FALTA)
        // La clase 2 no usa la altura medida; pasa por la curva.
        if (medida > 0 && clase != 2) return AlturaUsada(CensoEngine.r1(medida), Origen.MEDIDA)
        if (curva == null) return AlturaUsada(null, Origen.FALTA)
        // If the curve throws, the tree is marked FALTA instead of failing the whole calculation.
        return runCatching {
            CensoEngine.alturaInventarioCon(a.dapCm, clase, medida, curva)
        }.getOrNull()?.let { AlturaUsada(it, Origen.CURVA) } ?: AlturaUsada(null, Origen.FALTA)
    }

    /** De dónde salió la altura de un árbol. */
    enum class Origen { MEDIDA, CURVA, FALTA }

    /** La referencia de una especie, lista para mostrar en pantalla. */
    data class EcuacionAplicada(
        val codigo: String,
        val nombre: String,
        val formula: String,
        val procedencia: CensoInventarioEngine.Origen,
        val advertencia: String?,
        val comoSeResolvio: String,
        /** Cuántos árboles de este inventario usan esta especie. */
        val arboles: Int = 0,
    ) {
        /** Verdadero cuando la especie no se reconoció. */
        val esRespaldoDudoso: Boolean
            get() = procedencia == CensoInventarioEngine.Origen.NO_RECONOCIDA
    }

    /**
     * Qué ecuación se le aplicó a una especie concreta
     *
     * Resuelta con el mismo motor que calcula el volumen.
     */
    fun ecuacionDe(codigo: String): EcuacionAplicada {
        // Asegura que el dataset de especies propias esté cargado, para que la
        // procedencia (y la fórmula coeficiente por coeficiente) salgan.
        runCatching { Anfitrion.cargarCatalogoDeEspecies() }
        // If loading the catalog failed, the failure is ignored and resolution still runs.
        val resuelta = CensoInventarioEngine.resolver(codigo)
        // A blank code is shown as "(sin especie)". The catalog lookup still uses the raw code.
        val codigoVisible = codigo.trim().uppercase().ifBlank { "(sin especie)" }
        // El nombre científico del catálogo o, si no está, el que da el motor.
        val nombreComun = CommercialSpeciesCatalog.detailOf(codigo)?.scientificName
            ?: resuelta.especie.nombre
        return EcuacionAplicada(
            codigo = codigoVisible,
            nombre = nombreComun,
            formula = CensoInventarioEngine.formulaVisible(resuelta.especie),
            procedencia = resuelta.origen,
            advertencia = resuelta.advertencia,
            comoSeResolvio = resuelta.comoSeResolvio,
        )
    }

    /** Una referencia por cada especie del inventario. Una sola cuando la
     *  ecuacion es unica. */
    fun ecuacionesDe(inv: CensoInventario): List<EcuacionAplicada> {
        if (inv.ecuacionAutomatica) {
            // Cada especie con la suya: y cuantos arboles usan cada una.
            val arbolesPorEspecie = inv.arboles
                .groupingBy { it.especie.trim().uppercase() }
                .eachCount()
            // Counts are keyed by the trimmed, uppercased code, so "cedro " and "CEDRO" add up
            // together. A species with no match counts 0.
            return especiesDe(inv).map { codigo ->
                ecuacionDe(codigo).copy(
                    arboles = arbolesPorEspecie[codigo.trim().uppercase()] ?: 0,
                )
            }
        }
        val unica = inv.especieUnica.trim()
        // With a fixed species every tree is calculated with it, so a single entry counts all
        // trees.
        if (unica.isNotEmpty()) {
            return listOf(
                ecuacionDe(unica).copy(
                    codigo = "Todas (${unica.uppercase()})",
                    arboles = inv.arboles.size,
                ),
            )
        }
        // A hand-written formula is reported as ESPECIE_PROPIA, so esRespaldoDudoso stays false.
        return listOf(
            EcuacionAplicada(
                codigo = "Todas",
                nombre = "Ecuacion unica del inventario",
                formula = inv.ecuacion,
                procedencia = CensoInventarioEngine.Origen.ESPECIE_PROPIA,
                advertencia = null,
                comoSeResolvio = "la escribio el tecnico",
                arboles = inv.arboles.size,
            )
        )
    }

    /** Etiqueta con la ecuación que usa el inventario. */
    fun ecuacionVisible(inv: CensoInventario): String = when {
        inv.ecuacionAutomatica -> {
            val n = especiesDe(inv).size
            "Cada especie con la suya  ·  $n especie(s) en este inventario"
        }
        inv.especieUnica.isNotBlank() ->
            CensoInventarioEngine.formulaVisible(
                CensoInventarioEngine.especieDe(inv.especieUnica),
            )
        else -> inv.ecuacion
    }

    /**
     * Cómo obtiene el motor la especie de cada árbol.
     *
     * En automático cada árbol trae la suya. En modo manual con una especie
     * fijada en el inventario, esa manda sobre la que traiga el árbol.
     */
    internal fun especieDeCalculo(inv: CensoInventario): (String) -> String {
        val unica = inv.especieUnica.trim()
        // In automatic mode, or with no fixed species, each tree keeps its own code. Otherwise the
        // fixed species replaces every tree's code, blank ones included.
        if (inv.ecuacionAutomatica || unica.isEmpty()) return { it }
        return { unica }
    }

    // =================================================================
    //  LAS ALTURAS QUE FALTAN
    // =================================================================

    /** La altura que se usó para un árbol y de dónde salió. */
    data class AlturaUsada(
        val metros: Double?,
        val origen: Origen,
    )

    /** El defecto del árbol en porcentaje; 0 si no lo tiene. */
    fun defectoDe(a: CensoArbol): Double = (a.defectoPct ?: 0.0)

    /** Calcula con el motor la altura, el área basal y los volúmenes de cada
     *  árbol del inventario. */
    fun calcularArboles(inv: CensoInventario): List<ArbolCalculado> {
        // La curva común del inventario.
        val curva = curvaAplicada(inv)
        // Con curvaEnsamble no hay curvas por rodal; si no, cada rodal puede
        // traer la suya.
        val unica = if (inv.curvaEnsamble) emptyMap<String, CensoInventarioEngine.CurvaDeRodal>()
                    else curvasPorRodal(inv)
        val especieDelArbol = especieDeCalculo(inv)
        // Fórmula escrita a mano: solo en modo manual y sin especie fijada.
        val claseUnica = if (!inv.ecuacionAutomatica && inv.especieUnica.isBlank()) inv.ecuacion else null
        /**
         * The engine takes a non-null curve. This one gives no height for any diameter.
         */
        val sinCurva: (Double) -> Double? = { null }
        return inv.arboles.map { a ->
            // El rodal con curva propia la usa; los demás, la común. Sin curva
            // el motor recibe sinCurva.
            val curvaDelRodal = unica[a.rodalId]
            // A stand's own curve wins over the common one. With curvaEnsamble the map is empty,
            // so every tree gets the common curve, which may be null.
            val curvaArbol = if (curvaDelRodal != null) { dap: Double -> curvaDelRodal.altura(dap) } else curva
            val h = alturaDe(a, curvaArbol, inv.r1Cm, inv.r4Cm)
            // Basal area in square metres, from the diameter in centimetres: π/4 · (dap/100)². A
            // dap of 40 cm gives 0.7854 · 0.16 ≈ 0.126 m². A zero or negative dap gives 0.
            val g = if (a.dapCm > 0) Math.PI * 0.25 * (a.dapCm / 100.0).pow(2) else 0.0
            var razon: CensoInventarioEngine.Exclusion? = null
            // When the engine excludes a tree it returns null, and the callback leaves the reason
            // in razon. The volumes then stay null.
            val vol = CensoInventarioEngine.calcular(
                CensoInventarioEngine.Arbol(a.dapCm, a.alturaM ?: 0.0, especieDelArbol(a.especie), a.clase, a.defectoPct),
                curvaArbol ?: sinCurva, inv.r1Cm, inv.r4Cm, claseUnica,
            ) { razon = it }
            // The height prefers the engine's value and falls back to alturaDe. The origin always
            // comes from alturaDe, even when the engine's height is the one shown.
            ArbolCalculado(
                arbol = a,
                alturaM = vol?.alturaM ?: h.metros,
                origenAltura = h.origen,
                clase = if (vol != null) vol.clase else claseDe(inv, a),
                areaBasalM2 = g,
                volumenTotalM3 = vol?.volumenTotalM3,
                volumenNetoM3 = vol?.volumenNetoM3,
                exclusion = razon,
            )
        }
    }

    /** Un árbol censado, con sus dimensiones derivadas. */
    data class ArbolCalculado(
        val arbol: CensoArbol,
        val alturaM: Double?,
        val origenAltura: Origen,
        /** Clase diamétrica. */
        val clase: Int,
        val areaBasalM2: Double,
        val volumenTotalM3: Double?,
        val volumenNetoM3: Double?,
        /** Por qué se dejó fuera del volumen, si quedó fuera. */
        val exclusion: CensoInventarioEngine.Exclusion? = null,
    )

    /** Totales del censo. Todo lo por hectárea necesita el área. */
    data class Totales(
        val arboles: Int,
        val especies: Int,
        val conAlturaMedida: Int,
        val conAlturaDeCurva: Int,
        val sinDiametro: Int,
        val sinAltura: Int,
        val sinVolumen: Int,
        /** DAP medio, mínimo y máximo (cm). */
        val dapMedioCm: Double,
        val dapMinCm: Double,
        val dapMaxCm: Double,
        val alturaMediaM: Double,
        val areaBasalM2: Double,
        val volumenTotalM3: Double,
        val volumenNetoM3: Double,
        val areaHa: Double,
    ) {
        /**
         * Zero, negative or NaN area makes this false, so every per-hectare value below returns
         * null instead of Infinity or NaN.
         */
        val hayArea: Boolean get() = areaHa > 0.0

        /**
         * The Int count is divided as a Double, with no truncation: 120 trees over 0.5 ha gives
         * 240.0 per hectare.
         */
        val densidadHa: Double? get() = if (hayArea) arboles / areaHa else null
        val areaBasalHa: Double? get() = if (hayArea) areaBasalM2 / areaHa else null
        /**
         * Uses the summed total volume, which leaves out trees excluded from volume.
         */
        val volumenHa: Double? get() = if (hayArea) volumenTotalM3 / areaHa else null
        val volumenNetoHa: Double? get() = if (hayArea) volumenNetoM3 / areaHa else null

        /** Árboles que quedaron fuera del volumen. */
        val fueraDelVolumen: Int get() = sinDiametro + sinAltura + sinVolumen
    }

    private fun netoDelConjunto(calculados: List<ArbolCalculado>, defectoGeneral: Double): Double {
        // Trees with no total volume add nothing to the net.
        val conVolumen = calculados.filter { it.volumenTotalM3 != null }
        // Fuera de la clase III se suma el neto de cada arbol.
        val fueraDeClaseIII = conVolumen.filter { it.clase != 3 }
            .sumOf { it.volumenNetoM3 ?: 0.0 }
        // En la clase III cada grupo aplica su propio factor: defecto
        // promedio de sus arboles mas el general, acotado a 0-100.
        val claseIII = conVolumen.filter { it.clase == 3 }
        // Class III trees are keyed by floor(dap/2), so 30.0 and 31.9 cm share key 15.
        val claseIIINeto = if (claseIII.isEmpty()) 0.0 else {
            // Agrupa por clase diametrica de 2 cm.
            claseIII.groupBy { java.lang.Math.floor(it.arbol.dapCm / 2.0).toInt() }
                .values.sumOf { grupo ->
                    val vol = CensoEngine.r4(grupo.sumOf { it.volumenTotalM3 ?: 0.0 })
                    // Each tree's defect is clamped to 0-100 before averaging. groupBy never
                    // yields an empty group, so the division is safe from zero.
                    val def = grupo.sumOf { defectoDeArbol(it) } / grupo.size
                    // The combined defect is clamped after adding the general one. Example: group
                    // volume 2.0, average 20, general 10 gives 2.0 × 0.7 = 1.4; average 30 with
                    // general 80 clamps to 100 and gives 0.
                    CensoEngine.r4(vol * (1.0 - (def + defectoGeneral)
                        .coerceIn(0.0, 100.0) / 100.0))
                }
        }
        return CensoEngine.r4(fueraDeClaseIII + claseIIINeto)
    }

    private fun defectoDeArbol(c: ArbolCalculado): Double = (c.arbol.defectoPct ?: 0.0).coerceIn(0.0, 100.0)

    /** Totales de una seleccion de filas ya calculadas. */
    fun totalesDe(calculados: List<ArbolCalculado>, areaHa: Double, defectoGeneral: Double): Totales {
        // Mean, min and max DAP use only DAP > 0 and fall back to 0.0 when none remain.
        val conDap = calculados.filter { it.arbol.dapCm > 0 }
        val alturas = calculados.filter { it.volumenTotalM3 != null }.mapNotNull { it.alturaM }
        return Totales(
            calculados.size,
            // Especies distintas (sin espacios, en mayusculas).
            calculados.map { it.arbol.especie.trim().uppercase() }
                .filter { it.isNotBlank() }.distinct().size,
            calculados.count { it.origenAltura == Origen.MEDIDA },
            calculados.count { it.origenAltura == Origen.CURVA },
            calculados.count { it.exclusion == CensoInventarioEngine.Exclusion.SIN_DIAMETRO },
            calculados.count { it.exclusion == CensoInventarioEngine.Exclusion.SIN_ALTURA },
            calculados.count { it.exclusion == CensoInventarioEngine.Exclusion.VOLUMEN_NO_POSITIVO },
            if (conDap.isEmpty()) 0.0 else conDap.sumOf { it.arbol.dapCm } / conDap.size,
            conDap.minOfOrNull { it.arbol.dapCm } ?: 0.0,
            conDap.maxOfOrNull { it.arbol.dapCm } ?: 0.0,
            if (alturas.isEmpty()) 0.0 else alturas.average(),
            calculados.sumOf { it.areaBasalM2 },
            CensoEngine.r4(calculados.sumOf { it.volumenTotalM3 ?: 0.0 }),
            netoDelConjunto(calculados, defectoGeneral),
            areaHa,
        )
    }

    /** Volumen total y neto por clase comercial (1 a 3). */
    fun porClase(calculados: List<ArbolCalculado>, defectoGeneral: Double): List<FilaClase> {
        // The total sums every tree, including any with a class outside 1 to 3, so the three
        // percentages can add up to less than 100. A null volume counts as 0.
        val total = calculados.sumOf { it.volumenTotalM3 ?: 0.0 }
        // There are always three rows, even for a class with no trees.
        return listOf(1, 2, 3).map { clase ->
            val suyos = calculados.filter { it.clase == clase }
            val volumen = suyos.sumOf { it.volumenTotalM3 ?: 0.0 }
            FilaClase(
                clase,
                suyos.size,
                CensoEngine.r4(volumen),
                netoDelConjunto(suyos, defectoGeneral),
                if (total > 0.0) volumen / total * 100.0 else 0.0
            )
        }
    }

    /** Volumen total y neto por banda de DAP, en el orden de las bandas. */
    fun porBandaDap(
        calculados: List<ArbolCalculado>,
        r1: Double,
        r4: Double,
        defectoGeneral: Double
    ): List<FilaBandaDap> {
        val bandas = CensoInventarioEngine.bandasDeDap(r1, r4)
        // A group whose index matches no entry in bandas is never read, so those trees appear in
        // no row.
        val porIndice = calculados.groupBy { CensoInventarioEngine.bandaDeDap(it.arbol.dapCm, r1, r4) }
        return bandas.map { b ->
            val suyos = porIndice[b.indice] ?: emptyList()
            FilaBandaDap(
                b.indice,
                b.etiqueta,
                suyos.size,
                CensoEngine.r4(suyos.sumOf { it.volumenTotalM3 ?: 0.0 }),
                netoDelConjunto(suyos, defectoGeneral)
            )
        }
    }

    /** Resumen por especie (codigo en mayusculas), ordenado de mayor a menor. */
    fun porEspecie(calculados: List<ArbolCalculado>, defectoGeneral: Double): List<FilaEspecie> {
        val total = calculados.sumOf { it.volumenTotalM3 ?: 0.0 }
        return calculados
            .groupBy { it.arbol.especie.trim().uppercase(Locale.ROOT).ifBlank { "(sin especie)" } }
            .map { (codigo, suyos) ->
                val volumen = suyos.sumOf { it.volumenTotalM3 ?: 0.0 }
                val detalle = CommercialSpeciesCatalog.detailOf(codigo)
                FilaEspecie(
                    codigo,
                    detalle?.scientificName ?: "",
                    suyos.size,
                    suyos.sumOf { it.areaBasalM2 },
                    CensoEngine.r4(volumen),
                    netoDelConjunto(suyos, defectoGeneral),
                    if (total > 0.0) volumen / total * 100.0 else 0.0
                )
            }
            .sortedByDescending { it.volumenTotalM3 }
    }

    /** Tabla de rodal de la unidad; solo entran arboles con volumen y DAP
     *  no menor que el minimo. Los de clase 3 no aportan volumen neto. */
    fun tablaRodal(
        inv: CensoInventario,
        calculados: List<ArbolCalculado>,
        areaHa: Double
    ): List<CensoEngine.ClaseRodal> {
        val entradas = calculados.mapNotNull { c ->
            val vt = c.volumenTotalM3 ?: return@mapNotNull null
            if (c.arbol.dapCm < inv.dapMinimoCm) return@mapNotNull null
            // A class 3 tree always has a net volume of 0. Otherwise a null net volume falls back
            // to the total volume.
            CensoEngine.ArbolRodalGeneral(
                c.arbol.dapCm,
                vt,
                if (c.clase == 3) 0.0 else c.volumenNetoM3 ?: vt,
                defectoDeArbol(c),
                c.clase
            )
        }
        // This returns before any curve lookup when nothing qualifies.
        if (entradas.isEmpty()) return emptyList()
        val m = curvaCenso(inv)
        // Without a curve, the unit carries the number 0 and zero coefficients.
        val unidad = CensoEngine.Unidad(
            nombreDe(inv),
            "-",
            m?.numero ?: 0,
            m?.a ?: 0.0,
            m?.b ?: 0.0,
            m?.c ?: 0.0,
            areaHa
        )
        val curva = curvaAplicada(inv)
        return CensoEngine.tablaRodalGeneral(entradas, unidad, inv.defectoGeneralPct, curva)
    }

    /** Calculo completo del inventario; null si falla (el error se registra). */
    fun calcular(inv: CensoInventario): Resultado? = runCatching {
        val calculados = calcularArboles(inv)
        val totales = totalesDe(calculados, inv.areaTotalHa, inv.defectoGeneralPct)
        Resultado(
            inv,
            calculados,
            totales,
            inv.rodales.map { r ->
                r to totalesDe(
                    calculados.filter { it.arbol.rodalId == r.id },
                    r.areaHa,
                    inv.defectoGeneralPct
                )
            },
            porEspecie(calculados, inv.defectoGeneralPct),
            porClase(calculados, inv.defectoGeneralPct),
            porBandaDap(calculados, inv.r1Cm, inv.r4Cm, inv.defectoGeneralPct),
            tablaRodal(inv, calculados, inv.areaTotalHa),
            curvaDe(inv),
            curvaCenso(inv),
            if (inv.curvaEnsamble) emptyMap() else curvasPorRodal(inv),
            bandaDelVolumen(inv),
            ecuacionesDe(inv)
        )
    }.onFailure {
        // Any failing step discards the whole result.
        registrarError("No se pudo calcular el inventario por censo", it)
    }.getOrNull()

    /** Motivos por los que el inventario aun no se puede calcular; vacio si nada falta. */
    fun faltaParaCalcular(inv: CensoInventario): List<String> {
        val faltan = mutableListOf<String>()
        if (inv.arboles.isEmpty()) {
            faltan += "El inventario \"${nombreDe(inv)}\" no tiene arboles todavia. Importa un archivo de campo o anadelos a mano."
            // An empty list stops here, so no other messages are added.
            return faltan
        }
        // A zero or negative DAP counts as missing.
        if (inv.arboles.none { it.dapCm > 0.0 }) {
            faltan += "Ningun arbol tiene diametro. Sin DAP no hay area basal ni volumen."
        }
        // The formula is checked only when it is entered by hand and there is no single species.
        if (!inv.ecuacionAutomatica && inv.especieUnica.isBlank()) {
            CensoEngine.validarFormulaVolumen(inv.ecuacion)?.let {
                faltan += "La ecuacion de volumen no se puede evaluar: $it Se cambia en Datos del inventario."
            }
        }
        if (inv.dapMinimoCm < 0.0) {
            faltan += "El DAP minimo de la tabla de la unidad no puede ser negativo."
        }
        return faltan
    }

    /** Avisos sobre datos faltantes o incoherentes del inventario, en texto para el usuario. */
    fun avisosDe(inv: CensoInventario): List<String> = buildList {
        val sinArea = rodalesSinArea(inv)
        if (sinArea.isNotEmpty()) add(
            "${sinArea.size} de ${inv.rodales.size} unidad(es) no tienen superficie: " +
                sinArea.joinToString(", ") { formatoRodal(it.nombre) } +
                ". El volumen total sale igual, pero de esas unidades no hay densidad ni volumen por hectarea."
        )

        // Arboles sin altura medida: si hay curva, la altura sale de ella; si no, quedan fuera del volumen.
        val sinAltura = inv.arboles.count { (it.alturaM ?: 0.0) <= 0.0 }
        // A null height and a zero or negative one both count as unmeasured. Which message is
        // shown depends only on whether a curve applies, not on how many trees lack height.
        if (sinAltura > 0) add(
            if (curvaAplicada(inv) != null)
                "$sinAltura arbol(es) sin altura medida. Su altura sale de la curva diametro-altura de " +
                    "este inventario -${nombreDeLaCurva(inv)}-, no de una altura inventada."
            else
                "$sinAltura arbol(es) sin altura medida y sin curva que la estime: quedan FUERA del " +
                    "volumen. Hacen falta al menos 5 arboles con altura medida para ajustar la curva."
        )

        // Solo cuenta la altura CAPTURADA en clase II, no la estimada.
        val claseII = inv.arboles.count { claseDe(inv, it) == 2 && (it.alturaM ?: 0.0) > 0.0 }
        // The class comes from claseDe, not from the tree's own field, so trees without an
        // annotated class can count here too.
        if (claseII > 0) add(
            "$claseII arbol(es) de clase II con altura capturada. En clase II lo que se mide es la altura " +
                "APROVECHABLE, no la total: su altura total sale de la curva y lo que queda por encima se descuenta del volumen neto."
        )

        // Fallback equations are only reported when the equation is chosen automatically. With a
        // manually set equation this check is skipped entirely.
        if (inv.ecuacionAutomatica) {
            val dudosas = ecuacionesDe(inv).filter { it.esRespaldoDudoso }
            if (dudosas.isNotEmpty()) add(
                "${dudosas.size} especie(s) no se reconocen y reciben la ecuacion de latifoliada como respaldo: " +
                    dudosas.joinToString(", ") { nombreDudoso(it) } +
                    ". Su volumen es una aproximacion; comprueba el codigo antes de firmar."
            )
        }

        // La clase II es lo que queda entre R1 y R4: si se cruzan, no hay hueco para ella.
        if (inv.r1Cm >= inv.r4Cm) add(
            "Los limites de clase estan cruzados: la clase I llega hasta " +
                "%.1f cm y la III empieza en %.1f cm. ".format(inv.r1Cm, inv.r4Cm) +
                "Con esos numeros no queda hueco para la clase II. Se arreglan en Datos del inventario."
        )

        // Dos criterios en un mismo inventario: clase anotada en unos arboles y deducida en otros.
        val conClasePropia = inv.arboles.count { it.clase in 1..3 }
        // Warns only when some trees carry a class and others don't: 3 of 10 warns, while 0 or 10
        // of 10 does not. An empty inventory gives the empty range 1 until 0, so no warning. A
        // class value outside 1..3 counts as not annotated.
        if (conClasePropia in 1 until inv.arboles.size) add(
            "$conClasePropia de ${inv.arboles.size} arbol(es) traen su clase anotada del campo y esa manda; " +
                "a los otros se les deduce del diametro con los limites del inventario. Conviene que las " +
                "dos cosas digan lo mismo."
        )

        // A species made only of spaces is also blank, so it falls into the same group.
        val sinEspecie = inv.arboles.count { it.especie.isBlank() }
        if (sinEspecie > 0) add(
            "$sinEspecie arbol(es) sin especie. Entran en los totales, pero en el reparto por especie salen agrupados como \"(sin especie)\"."
        )
    }

    // --- Desgloses -------------------------------------------------------------------------------

    data class FilaClase(
        val clase: Int,
        val arboles: Int,
        val volumenTotalM3: Double,
        val volumenNetoM3: Double,
        val porcentajeVolumen: Double
    ) {
        /** Nombre de la clase para la tabla. */
        val nombre: String get() = when (clase) { 1 -> "Clase I"; 2 -> "Clase II"; else -> "Clase III" }

        /** Lo que resta del volumen total para llegar al neto, en palabras para la tabla. */
        val queSeLeDescuenta: String get() = when (clase) {
            1 -> "el defecto anotado del arbol"
            2 -> "el defecto del arbol y lo que queda sobre la altura aprovechable"
            else -> "el defecto promedio de su clase diametrica mas el general"
        }
    }

    /** Fila de la tabla por banda diametrica: indice de la banda y su etiqueta. */
    data class FilaBandaDap(
        val indice: Int,
        val etiqueta: String,
        val arboles: Int,
        val volumenTotalM3: Double,
        val volumenNetoM3: Double
    )

    data class FilaEspecie(
        val codigo: String,
        val nombre: String,
        val arboles: Int,
        val areaBasalM2: Double,
        val volumenTotalM3: Double,
        val volumenNetoM3: Double,
        val porcentajeVolumen: Double
    )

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

    /** Nombre de una unidad en un aviso: entre comillas, o un rótulo si está en blanco. */
    private fun formatoRodal(nombre: String): String =
        nombre.trim().ifBlank { "(unidad sin nombre)" }.let { "«$it»" }

    /** Una especie no reconocida en un aviso: el código tal como llegó y cuántos árboles lo llevan. */
    internal fun nombreDudoso(e: EcuacionAplicada): String =
        e.codigo.trim().ifBlank { "(sin código)" } + if (e.arboles > 0) " (${e.arboles} árbol(es))" else ""

    // ── Límites y coordenadas de las unidades ──────────────────────────────

    /** El polígono que se asigna a una unidad y de dónde salió (capa o archivo). */
    data class LimiteNuevo(val geometria: String, val origen: String)

    /**
     * Lo que pasó al cargar coordenadas: árboles con coordenadas nuevas, con las
     * suyas cambiadas o dejadas, y los números del archivo que no se usaron.
     */
    data class CargaDeCoordenadas(
        val puestas: Int,
        val cambiadas: Int,
        val yaTenian: Int,
        val sinArbol: List<Int>,
        val ambiguos: List<Int>,
        val repetidos: List<Int>,
    )

    /**
     * Cuántos árboles de la unidad tienen coordenadas y cuántos de ellos caen
     * fuera de [geometria]: (con posición, fuera).
     */
    fun fueraDelLimite(inv: CensoInventario, rodalId: String, geometria: String): Pair<Int, Int> {
        val conPosicion = inv.arboles.filter { it.rodalId == rodalId && it.tieneCoordenadas }
        return conPosicion.size to conPosicion.count { !LimiteDeUnidad.contiene(geometria, it.lat!!, it.lon!!) }
    }

    /**
     * Pone a cada unidad de [limites] (por id) su polígono. Con [usarArea] la
     * superficie de la unidad pasa a ser la del polígono. Guarda y devuelve el
     * inventario nuevo.
     */
    fun asignarLimites(inv: CensoInventario, limites: Map<String, LimiteNuevo>, usarArea: Boolean): CensoInventario =
        actualizar(inv) {
            copy(rodales = rodales.map { r ->
                val l = limites[r.id] ?: return@map r
                r.copy(
                    limite = l.geometria, limiteOrigen = l.origen,
                    areaHa = if (usarArea) LimiteDeUnidad.areaHa(l.geometria) else r.areaHa,
                )
            })
        }

    /** Quita el polígono de una unidad; su superficie no cambia. */
    fun quitarLimite(inv: CensoInventario, rodalId: String): CensoInventario =
        actualizar(inv) {
            copy(rodales = rodales.map { if (it.id == rodalId) it.copy(limite = "", limiteOrigen = "") else it })
        }

    /**
     * Pone a los árboles las posiciones leídas, emparejadas por número de árbol.
     * Con [rodalId] solo se buscan en esa unidad; sin él, en todo el inventario,
     * y la unidad que traiga el archivo (por nombre) decide entre números
     * repetidos. Un número repetido en el archivo con posiciones distintas no se
     * usa. Los árboles que ya tienen coordenadas solo cambian con [reemplazar].
     */
    fun ponerCoordenadas(
        inv: CensoInventario,
        posiciones: List<InventoryImport.PosicionImportada>,
        rodalId: String? = null,
        reemplazar: Boolean = false,
    ): Pair<CensoInventario, CargaDeCoordenadas> {
        val nombreDe = inv.rodales.associate { it.id to it.nombre.trim() }
        val candidatos = inv.arboles.filter { rodalId == null || it.rodalId == rodalId }
        val porClave = posiciones.groupBy { it.numero to (if (rodalId == null) it.unidad.trim() else "") }
        val repetidos = porClave.filter { (_, ps) -> ps.map { it.lat to it.lon }.distinct().size > 1 }
            .keys.map { it.first }.distinct()
        val nuevas = mutableMapOf<String, Pair<Double, Double>>()
        val sinArbol = mutableListOf<Int>(); val ambiguos = mutableListOf<Int>()
        var puestas = 0; var cambiadas = 0; var yaTenian = 0
        for ((clave, ps) in porClave) {
            val (numero, unidad) = clave
            if (numero in repetidos) continue
            val p = ps.first()
            val conNumero = candidatos.filter { it.numero == numero }
            val arboles = if (unidad.isNotBlank() && conNumero.size > 1)
                conNumero.filter { nombreDe[it.rodalId].equals(unidad, ignoreCase = true) } else conNumero
            when {
                arboles.isEmpty() -> sinArbol += numero
                arboles.size > 1 -> ambiguos += numero
                arboles.single().tieneCoordenadas && !reemplazar -> yaTenian++
                else -> {
                    if (arboles.single().tieneCoordenadas) cambiadas++ else puestas++
                    nuevas[arboles.single().id] = p.lat to p.lon
                }
            }
        }
        val carga = CargaDeCoordenadas(puestas, cambiadas, yaTenian,
            sinArbol.distinct().sorted(), ambiguos.distinct().sorted(), repetidos.sorted())
        if (nuevas.isEmpty()) return inv to carga
        val guardado = actualizar(inv) {
            copy(arboles = arboles.map { a -> nuevas[a.id]?.let { (la, lo) -> a.copy(lat = la, lon = lo) } ?: a })
        }
        return guardado to carga
    }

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
