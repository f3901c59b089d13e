package com.belleno.escritorio.proyecto

import com.talbetec.calc.CensoEngine
import com.talbetec.calc.CensoInventarioEngine
import com.talbetec.calc.IncertidumbreDeLaCurva
import com.talbetec.calc.LocalizedVolumeEngine
import com.talbetec.data.InventoryImport
import java.io.File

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

    /** Bandas de incertidumbre de la curva cacheadas por id y marca de tiempo. */
    private val bandas = mutableMapOf<String, Pair<Long, IncertidumbreDeLaCurva.Resultado>>()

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
}
