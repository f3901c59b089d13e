package com.belleno.escritorio.proyecto

import com.belleno.escritorio.Anfitrion
import com.talbetec.data.ArbolTipo
import com.talbetec.data.ConteoEspecie
import com.talbetec.data.DatosRodal
import com.talbetec.data.EquationSnapshot
import com.talbetec.data.MuestreoPorIntensidad
import com.talbetec.data.ParcelaPre
import com.talbetec.data.PremuestreoEngine
import com.talbetec.data.registrarError
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Los inventarios del proyecto: cada uno reune sus parcelas. Se guardan en inventarios.json.
 */
object Inventarios {

    class Inventario(
        var nombre: String = "Inventario sin nombre",
        var areaTotalHa: Double? = null,
        var errorObjetivoPct: Double = 15.0,
        var t: Double = 2.0,
        var origen: String = "",     // de donde salio el inventario
        val parcelas: MutableList<ParcelaPre> = mutableListOf(),
        /** Como se reparten las clases diametricas. Por omision PREDETERMINADO. */
        var disenoClases: DisenoClases = DisenoClases.PREDETERMINADO,
        /** Si es true, el calculo usa [confianza]. */
        var tAutomatico: Boolean = true,
        /** La confianza con la que se calcula cuando tAutomatico esta encendido. */
        var confianza: Double = 0.95,
        /** Superficie efectiva a intervenir de cada estrato, en hectareas. */
        val areasEstratoHa: MutableMap<String, Double> = mutableMapOf(),
        /** Los rodales dados de alta, por nombre. */
        val rodales: MutableMap<String, DatosRodal> = mutableMapOf(),
        /** Si es true, el numero de parcelas sale de una intensidad fija y no del error objetivo. */
        var disenoPorIntensidad: Boolean = false,
        /** La intensidad fija: una parcela cada tantas hectareas. */
        var haPorParcela: Double = MuestreoPorIntensidad.HA_POR_PARCELA_INICIAL,
        /** La superficie de parcela con la que se disena por intensidad, en m2. */
        var areaParcelaDisenoM2: Double = 500.0,
    ) {
        val arboles: Int get() = parcelas.sumOf { arbolesDe(it) }
        val arbolesTipo: Int get() = parcelas.sumOf { it.arbolesTipo.size }
        /**
         * For example, one 500 m2 parcela gives 0.05 ha.
         */
        val superficieMuestreadaHa: Double get() = parcelas.sumOf { it.areaM2 } / 10000.0
        val regeneracionAltura: Int get() = parcelas.sumOf { it.regeneracionAlturaMayor13m }
        val regeneracionDiametro: Int get() = parcelas.sumOf { it.regeneracionDiametroMenor10cm }
        val regeneracion: Int get() = regeneracionAltura + regeneracionDiametro
        val estratos: List<String> get() =
            parcelas.map { it.estrato.trim() }.filter { it.isNotBlank() }.distinct().sorted()

        /** Rodales apuntados en las parcelas. */
        val rodalesEnParcelas: List<String> get() =
            parcelas.map { it.rodal.trim() }.filter { it.isNotBlank() }.distinct().sorted()

        /**
         * Los rodales del plan: los reconocidos y, ademas, los que las parcelas mencionan
         * aunque no se hayan dado de alta.
         */
        val rodalesDelPlan: List<String> get() =
            (rodales.keys + rodalesEnParcelas).map { it.trim() }.filter { it.isNotBlank() }.distinct().sorted()

        /**
         * Añade una parcela con el siguiente numero y 500 m2.
         */
        fun nuevaParcela(): ParcelaPre {
            // Numbers follow the highest, so gaps left by deleted parcelas are not reused. Nothing
            // is saved here.
            val p = ParcelaPre(
                numero = (parcelas.maxOfOrNull { it.numero } ?: 0) + 1,
                areaM2 = 500.0,
            )
            parcelas += p
            return p
        }

        fun toJson(): JSONObject = JSONObject().apply {
            put("nombre", nombre)
            // Omitted when null; fromJson uses has() to restore the null.
            areaTotalHa?.let { put("areaTotalHa", it) }
            put("errorObjetivoPct", errorObjetivoPct)
            put("t", t)
            put("origen", origen)
            put("disenoClases", disenoClases.name)
            put("tAutomatico", tAutomatico)
            put("confianza", confianza)
            put("disenoPorIntensidad", disenoPorIntensidad)
            put("haPorParcela", haPorParcela)
            put("areaParcelaDisenoM2", areaParcelaDisenoM2)
            if (areasEstratoHa.isNotEmpty()) {
                put("areasEstratoHa", JSONObject().apply { areasEstratoHa.forEach { (k, v) -> put(k, v) } })
            }
            if (rodales.isNotEmpty()) {
                put("rodales", JSONArray().apply { rodales.values.forEach { put(it.toJson()) } })
            }
            put("parcelas", JSONArray().apply { parcelas.forEach { put(it.toJson()) } })
        }

        companion object {
            fun fromJson(o: JSONObject): Inventario {
                val inv = Inventario(
                    nombre = o.optString("nombre", "Inventario sin nombre"),
                    areaTotalHa = if (o.has("areaTotalHa")) o.optDouble("areaTotalHa") else null,
                    errorObjetivoPct = o.optDouble("errorObjetivoPct", 15.0),
                    t = o.optDouble("t", 2.0),
                    origen = o.optString("origen", ""),
                    disenoClases = DisenoClases.porNombre(o.optString("disenoClases")),
                    tAutomatico = o.optBoolean("tAutomatico", false),
                    confianza = o.optDouble("confianza", 0.95)
                        .let { if (it > 0.0 && it < 1.0) it else 0.95 },
                    disenoPorIntensidad = o.optBoolean("disenoPorIntensidad", false),
                    haPorParcela = o.optDouble("haPorParcela", MuestreoPorIntensidad.HA_POR_PARCELA_INICIAL)
                        .takeIf { it > 0 } ?: MuestreoPorIntensidad.HA_POR_PARCELA_INICIAL,
                    areaParcelaDisenoM2 = o.optDouble("areaParcelaDisenoM2", 500.0).takeIf { it > 0 } ?: 500.0,
                )
                // optDouble gives NaN for a missing or non-numeric value, and NaN fails the > 0
                // test, so such strata are dropped along with zero or negative areas.
                o.optJSONObject("areasEstratoHa")?.let { areas ->
                    areas.keys().forEach { k -> areas.optDouble(k).takeIf { it > 0 }?.let { inv.areasEstratoHa[k] = it } }
                }
                o.optJSONArray("rodales")?.let { rs ->
                    for (i in 0 until rs.length()) {
                        // Unreadable entries and blank names are skipped; a repeated name
                        // overwrites the earlier rodal.
                        runCatching { DatosRodal.fromJson(rs.getJSONObject(i)) }.getOrNull()
                            ?.takeIf { it.nombre.isNotBlank() }?.let { inv.rodales[it.nombre] = it }
                    }
                }
                val arr = o.optJSONArray("parcelas") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    // A parcela that fails to parse is skipped, and the rest still load.
                    runCatching { ParcelaPre.fromJson(arr.getJSONObject(i)) }.getOrNull()?.let { inv.parcelas += it }
                }
                return inv
            }
        }
    }

    private val listaMutable = mutableListOf<Inventario>()
    /**
     * This is a read-only view of the same list, so it reflects later changes.
     */
    val lista: List<Inventario> get() = listaMutable

    /** El inventario abierto. null hasta que el proyecto cargue o se cree el primero. */
    var actual: Inventario? = null
        private set

    /**
     * Does not save or check that inv belongs to lista.
     */
    fun abrir(inv: Inventario?) { actual = inv }

    /**
     * The default name is based on the count, so it can repeat an existing name after deletions.
     */
    fun nuevo(nombre: String = "Inventario ${listaMutable.size + 1}"): Inventario {
        val inv = Inventario(nombre = nombre)
        listaMutable += inv
        actual = inv
        guardar()
        return inv
    }

    fun borrar(inv: Inventario) {
        listaMutable.remove(inv)
        // When the open inventory is removed, the first remaining one opens, or null if the list
        // is empty.
        if (actual === inv) actual = listaMutable.firstOrNull()
        guardar()
    }

    // Clases diametricas de 2 cm a partir de 10 cm: 146 clases por especie.
    const val CLASE_INICIAL = 10.0
    const val AMPLITUD_CLASE = 2.0

    /**
     * Each class is 2 cm wide and starts at its lower bound. For example, 10.0 and 11.9 give 0,
     * and 12.0 gives 1. The range 0..145 matches the 146 slots per species, so 302 cm and above
     * give null, as does anything under 10.
     */
    fun indiceDeClase(dapCm: Double): Int? {
        if (dapCm < CLASE_INICIAL) return null
        val i = ((dapCm - CLASE_INICIAL) / AMPLITUD_CLASE).toInt()
        return if (i in 0..145) i else null
    }

    /**
     * Returns the lower bound, for example index 3 gives 16.0. Because indiceDeClase maps that
     * back to the same index, lineasDe and aplicarLineas round-trip.
     */
    fun dapDeClase(indice: Int): Double = CLASE_INICIAL + indice * AMPLITUD_CLASE

    /** Una linea de conteo: especie, clase diametrica y numero de arboles. */
    data class LineaConteo(var especie: String, var claseDap: Double, var arboles: Int)

    /**
     * Aplana los conteos de la parcela en una linea por especie y clase. Solo van las
     * celdas con arboles.
     */
    fun lineasDe(parcela: ParcelaPre): List<LineaConteo> =
        parcela.conteos.flatMap { c ->
            c.conteos.mapIndexedNotNull { i, n ->
                if (n <= 0) null else LineaConteo(c.especie, dapDeClase(i), n)
            }
        }

    /**
     * Vuelve a escribir los conteos de la parcela a partir de las lineas.
     */
    fun aplicarLineas(parcela: ParcelaPre, lineas: List<LineaConteo>) {
        // Parte de la plantilla por especie y va poniendo arboles encima.
        val porEspecie = LinkedHashMap<String, ConteoEspecie>()
        // copy keeps the equation and other species data and only zeroes the counts.
        parcela.conteos.forEach { porEspecie[it.especie] = it.copy(conteos = MutableList(146) { 0 }) }
        lineas.filter { it.especie.isNotBlank() && it.arboles > 0 }.forEach { l ->
            val c = porEspecie.getOrPut(l.especie) { ConteoEspecie(especie = l.especie, conteos = MutableList(146) { 0 }) }
            // A class outside the range is dropped silently, and lines for the same species and
            // class add up.
            indiceDeClase(l.claseDap)?.let { c.conteos[it] += l.arboles }
        }
        // Al acabar las lineas, descarta las especies que quedaron vacias, porque una
        // especie con ceros sigue apareciendo en la lista de especies de la parcela.
        parcela.conteos.clear()
        parcela.conteos += porEspecie.values.filter { it.conteos.any { n -> n > 0 } }
    }

    /**
     * Each arbol tipo counts as one tree on top of the counted ones.
     */
    fun arbolesDe(parcela: ParcelaPre): Int = parcela.conteos.sumOf { it.conteos.sum() } + parcela.arbolesTipo.size

    fun especiesDe(parcela: ParcelaPre): List<String> =
        (parcela.conteos.map { it.especie } + parcela.arbolesTipo.map { it.especie })
            .map { it.trim() }.filter { it.isNotBlank() }.distinct()

    fun arbolesTipo(inv: Inventario): List<ArbolTipo> = inv.parcelas.flatMap { it.arbolesTipo }

    /**
     * Ficha nueva con el siguiente numero y los datos fijos de la ultima.
     */
    fun borradorDeParcela(inv: Inventario): ParcelaPre {
        // Fixed data is copied from the last parcela in the list, not the highest-numbered one.
        // Unlike nuevaParcela, the draft is not added to inv.
        val ultima = inv.parcelas.lastOrNull()
        return ParcelaPre(
            numero = (inv.parcelas.maxOfOrNull { it.numero } ?: 0) + 1,
            estrato = ultima?.estrato ?: "",
            rodal = ultima?.rodal ?: "",
            areaM2 = ultima?.areaM2 ?: 500.0,
            sitio = ultima?.sitio ?: "",
            municipio = ultima?.municipio ?: "",
            tecnico = ultima?.tecnico ?: "",
            fecha = ultima?.fecha ?: "",
            datum = ultima?.datum?.takeIf { it.isNotBlank() } ?: "WGS84",
        )
    }

    fun especiesDe(inv: Inventario): List<String> =
        inv.parcelas.flatMap { especiesDe(it) }.distinct().sortedBy { it }

    /**
     * La ecuacion que acompaña a una especie en este inventario, o null si todavia no le
     * han asignado ninguna. Se lee de los conteos.
     */
    fun ecuacionDe(inv: Inventario, especie: String): EquationSnapshot? =
        inv.parcelas.asSequence()
            .flatMap { it.conteos.asSequence() }
            .firstOrNull { it.especie.equals(especie, ignoreCase = true) && it.equationSnapshot != null }
            ?.equationSnapshot

    /**
     * Asigna la ecuacion a todos los conteos de la especie dentro del inventario, y guarda.
     *
     * null la quita.
     */
    fun asignarEcuacion(inv: Inventario, especie: String, snap: EquationSnapshot?) {
        inv.parcelas.forEach { p ->
            for (i in p.conteos.indices) {
                val c = p.conteos[i]
                // Matching ignores case but not surrounding spaces.
                if (c.especie.equals(especie, ignoreCase = true)) {
                    // El tipo se guarda junto al snapshot.
                    val tipo = snap?.let { if (it.equationId == "manual") "manual" else "catalogo" }
                    // This overwrites every matching conteo, including ones that already had their
                    // own equation. A null snap also clears equationId and volumeSource.
                    p.conteos[i] = c.copy(equationId = snap?.equationId, equationSnapshot = snap, volumeSource = tipo)
                }
            }
        }
        guardar()
    }

    /**
     * Completa la ecuacion de los conteos que no la tienen con la primera que lleve su
     * especie en el inventario.
     */
    fun uniformarEcuaciones(inv: Inventario) {
        val porEspecie = linkedMapOf<String, EquationSnapshot>()
        inv.parcelas.forEach { p ->
            p.conteos.forEach { c ->
                val snap = c.equationSnapshot ?: return@forEach
                // Keys are uppercased, so species matching ignores case. The first snapshot met,
                // in parcela order, wins.
                porEspecie.putIfAbsent(c.especie.uppercase(), snap)
            }
        }
        if (porEspecie.isEmpty()) return
        // Solo rellena donde falta: una seleccion explicita por parcela prevalece.
        inv.parcelas.forEach { p ->
            for (i in p.conteos.indices) {
                val c = p.conteos[i]
                val snap = porEspecie[c.especie.uppercase()] ?: continue
                if (c.equationSnapshot != null) continue
                // Changes stay in memory: nothing in this method calls guardar.
                p.conteos[i] = c.copy(
                    equationId = snap.equationId, equationSnapshot = snap,
                    volumeSource = if (snap.equationId == "manual") "manual" else "catalogo",
                )
            }
        }
    }

    // ---- Lo que falta para que el analisis pueda calcular ----

    /**
     * Lo que falta para poder calcular el inventario; vacia si no falta nada.
     */
    fun faltaParaCalcular(inv: Inventario): List<String> {
        val faltan = mutableListOf<String>()
        if (inv.parcelas.isEmpty()) {
            faltan += "El inventario \"${inv.nombre}\" no tiene parcelas todavia."
            return faltan
        }
        // No se admite mezclar parcelas con y sin estrato.
        val sinEstrato = inv.parcelas.count { it.estrato.isBlank() }
        if (inv.estratos.isNotEmpty() && sinEstrato > 0) {
            faltan += "Hay $sinEstrato parcela(s) sin estrato y ${inv.estratos.size} con estrato. " +
                "Ponles el suyo, o quitaselo a todas: mezclarlas deja un grupo sin superficie a la que agarrarse."
        }
        // Con dos o mas estratos se pide la superficie de cada uno; si no, la del rodal.
        if (inv.estratos.size >= 2) {
            for (e in inv.estratos)
                if ((inv.areasEstratoHa[e] ?: 0.0) <= 0) faltan += "Falta la superficie efectiva a intervenir del estrato \"$e\", en hectareas."
        } else if ((inv.areaTotalHa ?: 0.0) <= 0) {
            faltan += "Falta la superficie efectiva a intervenir del rodal, en hectareas. Sin ella no hay volumen total ni intensidad de muestreo."
        }
        return faltan
    }

    /** La superficie que se calcula y se pinta: la de los estratos si estan todos, si no la del rodal. */
    fun superficieEfectiva(inv: Inventario): Double? {
        val estratosConArea = inv.estratos.mapNotNull { inv.areasEstratoHa[it]?.takeIf { a -> a > 0 } }
        // This is the same all-or-nothing rule calcular uses for areas, so the two must change
        // together.
        return if (estratosConArea.size == inv.estratos.size && estratosConArea.isNotEmpty())
            estratosConArea.sum() else inv.areaTotalHa?.takeIf { it > 0 }
    }

    /**
     * Calcula el inventario con las parcelas que tenga. Si no hay ninguna devuelve null.
     */
    fun calcular(
        inv: Inventario,
        informarError: (String) -> Unit = {},
    ): PremuestreoEngine.Resultado? {
        if (inv.parcelas.isEmpty()) return null
        // Completa las ecuaciones que faltan antes de calcular.
        uniformarEcuaciones(inv)
        // Superficies por estrato solo si todos los estratos tienen la suya.
        val areas = inv.estratos
            .mapNotNull { e -> inv.areasEstratoHa[e]?.takeIf { it > 0 }?.let { e to it } }
            .toMap().takeIf { it.size == inv.estratos.size && it.isNotEmpty() }
        // calcular modifies inv through uniformarEcuaciones before computing. areas is null unless
        // every stratum has a positive area. Confianza goes as null when tAutomatico is off, so
        // only t applies then.
        return PremuestreoEngine.calcularConDiagnostico(
            inv.parcelas, inv.errorObjetivoPct, inv.t, inv.areaTotalHa, areas,
            informarError = informarError,
            confianza = if (inv.tAutomatico) inv.confianza else null,
        )
    }

    // ---- Persistencia: inventarios.json ----

    fun usarCarpeta(destino: File?) { carpetaDestino = destino }

    private var carpetaDestino: File? = null

    /**
     * The path is recomputed on each access, so usarCarpeta affects the next guardar or cargar.
     * null falls back to Anfitrion.carpetaDeDatos.
     */
    private val archivo: File get() = File(carpetaDestino ?: Anfitrion.carpetaDeDatos, "inventarios.json")

    fun guardar() {
        runCatching {
            val json = JSONObject().apply {
                put("version", 1)
                put("inventarios", JSONArray().apply { listaMutable.forEach { put(it.toJson()) } })
                // If actual is not in the list, -1 is written and cargar then opens none.
                actual?.let { put("abierto", listaMutable.indexOf(it)) }
            }
            GuardadoSeguro.escribir(archivo, json.toString())
        }.onFailure {
            registrarError("No se pudieron guardar los inventarios", it)
            // El conflicto no es un fallo mas: que se vea en vez de quedarse en el registro.
            if (it is GuardadoSeguro.Conflicto) throw it
        }
    }

    fun cargar() {
        // This runs before the exists check, so whatever it leaves at archivo is what gets read.
        GuardadoSeguro.rescatarTemporal(archivo)
        if (!archivo.exists()) return
        runCatching {
            val json = JSONObject(GuardadoSeguro.leer(archivo))
            val arr = json.optJSONArray("inventarios") ?: JSONArray()
            // The list is cleared only after the file parses, so an unreadable file leaves the
            // current list intact.
            listaMutable.clear()
            for (i in 0 until arr.length()) {
                runCatching { Inventario.fromJson(arr.getJSONObject(i)) }.getOrNull()?.let { listaMutable += it }
            }
            // A missing "abierto" opens the first inventory; an out-of-range index leaves actual
            // null.
            actual = listaMutable.getOrNull(json.optInt("abierto", 0))
        }.onFailure { registrarError("No se pudieron leer los inventarios guardados", it) }
    }

    fun rutaDelArchivo(): String = archivo.absolutePath
}
