package com.belleno.escritorio.modulos.carbono

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.talbetec.calc.StemSectionEngine
import com.talbetec.data.CarbonoEvaluacion
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.ForestSpeciesGroup
import com.talbetec.data.SpeciesTaxonomyClassifier
import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.squareplot.FrozenEquationSquareVolumeResolver
import com.talbetec.data.squareplot.SquarePlotInventory
import com.talbetec.data.squareplot.SquareTreeRecord

import java.text.Normalizer
import java.util.Locale

/**
 * TRADUCE CADA INVENTARIO FORESTAL AL LENGUAJE QUE HABLA EL CALCULADOR DE CARBONO.
 *
 * El calculador recibe árboles sencillos y unidades de superficie. Este pegamento saca los
 * registros de cada inventario y los convierte en un `CarbonoEvaluacion.Entrada`.
 *
 * Son cuatro fuentes:
 *  - parcelas cuadradas: la cubicación la da FrozenEquationSquareVolumeResolver;
 *  - parcelas circulares;
 *  - censo de rodales;
 *  - ahusamiento (por las secciones medidas, StemSectionEngine).
 *
 * NO hay aquí cubicación propia: el volumen sale de los motores de cada módulo, y esto solo
 * intermedia.
 */
object CarbonoDelInventario {

    /**
     * These four keys must match the prefixes that fuentes() writes out literally. If one is
     * renamed only here or only there, muestra() returns null for that type.
     */
    private const val CUADRADA = "cuadrada"
    private const val CIRCULAR = "circular"
    private const val CENSO = "censo"
    private const val AHUSAMIENTO = "ahusamiento"

    /** Una entrada visible en el selector: a qué inventario pertenece y cómo se llama. */
    data class Fuente(val clave: String, val etiqueta: String) {
        /**
         * The selector shows the label, not the key.
         */
        override fun toString(): String = etiqueta
    }

    /**
     * Lo necesario para llenar el panel de un inventario: la evaluación, y de dónde sale la
     * superficie. Si el inventario no la tiene, viene en blanco.
     */
    data class Muestra(
        val fuente: String,
        val superficieHa: Double?,
        val queEsLaSuperficie: String,
        /** Nombre de archivo sugerido para exportar: carbono-<tipo>-<nombre>, sin caracteres raros. */
        val nombreDeArchivo: String,
        val entrada: CarbonoEvaluacion.Entrada,
    )

    /** Todos los inventarios a la vista, con su etiqueta de origen. */
    fun fuentes(): List<Fuente> = buildList {
        InventariosCuadrados.lista.forEach { inv ->
            add(Fuente("cuadrada:${inv.id}", "Parcelas cuadradas · ${InventariosCuadrados.nombreDe(inv)}"))
        }
        InventariosCirculares.lista.forEach { inv ->
            add(Fuente("circular:${inv.id}", "Parcelas circulares · ${InventariosCirculares.nombreDe(inv)}"))
        }
        InventariosCenso.lista.forEach { inv ->
            add(Fuente("censo:${inv.id}", "Inventario por censo · ${InventariosCenso.nombreDe(inv)}"))
        }
        InventariosAhusamiento.lista.forEach { estudio ->
            add(Fuente("ahusamiento:${estudio.id}", "Ahusamiento · ${InventariosAhusamiento.nombreDe(estudio)}"))
        }
    }

    /**
     * Resuelve una clave del selector ("tipo:id") a su muestra concreta; null si el tipo o el
     * inventario no existen.
     */
    fun muestra(clave: String): Muestra? {
        val tipo = clave.substringBefore(':')
        // With no colon, the id becomes empty rather than the whole key. Ids that contain further
        // colons are kept whole, because the split happens at the first colon.
        val id = clave.substringAfter(':', "")
        return when (tipo) {
            CUADRADA -> InventariosCuadrados.lista.firstOrNull { it.id == id }?.let { deCuadradas(it) }
            CIRCULAR -> InventariosCirculares.lista.firstOrNull { it.id == id }?.let { deCirculares(it) }
            CENSO -> InventariosCenso.lista.firstOrNull { it.id == id }?.let { deCenso(it) }
            AHUSAMIENTO -> InventariosAhusamiento.lista.firstOrNull { it.id == id }?.let { deAhusamiento(it) }
            else -> null
        }
    }

    /** Muestra del inventario actual de cada tipo, o null si no hay ninguno abierto. */
    fun deCuadradas(): Muestra? = InventariosCuadrados.actual?.let { deCuadradas(it) }
    fun deCirculares(): Muestra? = InventariosCirculares.actual?.let { deCirculares(it) }
    fun deCenso(): Muestra? = InventariosCenso.actual?.let { deCenso(it) }
    fun deAhusamiento(): Muestra? = InventariosAhusamiento.actual?.let { deAhusamiento(it) }

    /**
     * Parcelas cuadradas: la superficie de cada parcela sale de su área medida (o de la geometría
     * del inventario si falta), y la cubicación del resolutor de ecuaciones congeladas.
     */
    private fun deCuadradas(inv: SquarePlotInventory): Muestra {
        val nombre = InventariosCuadrados.nombreDe(inv)
        val unidades = inv.plots.map { pl ->
            val a = pl.areaM2
            // A measured area in m² becomes hectares, so 2,500 m² gives 0.25 ha. A null, zero or
            // negative area falls back to the inventory's geometry area for that plot.
            val ha = if (a != null && a > 0) a / 10_000.0 else inv.geometry.areaHa
            CarbonoEvaluacion.Unidad(pl.id, "Parcela ${pl.number}", pl.stratum.trim(), ha)
        }
        val sup = unidades.sumOf { it.superficieHa }
        return Muestra(
            "Parcelas cuadradas: ${nombre}",
            sup.takeIf { it > 0 },
            "la superficie medida: ${inv.plots.size} parcelas",
            limpio("carbono-cuadradas-$nombre"),
            CarbonoEvaluacion.Entrada(
                "Parcelas cuadradas: $nombre", CarbonoEvaluacion.Diseno.PARCELAS,
                inv.trees.map { it.arbolDeParcela() }, unidades, superficieEstratoHa = inv.stratumAreasHa,
            ),
        )
    }

    private fun deCirculares(inv: CircularMultiPlotInventory): Muestra {
        val nombre = InventariosCirculares.nombreDe(inv)
        val unidades = inv.plots.map { pl ->
            val a = pl.areaM2
            val ha = if (a != null && a > 0) a / 10_000.0 else inv.geometry.areaHa
            CarbonoEvaluacion.Unidad(pl.id, "Parcela ${pl.number}", pl.stratum.trim(), ha)
        }
        val sup = unidades.sumOf { it.superficieHa }
        return Muestra(
            "Parcelas circulares: ${nombre}",
            sup.takeIf { it > 0 },
            "la superficie medida: ${inv.plots.size} parcelas",
            limpio("carbono-circulares-$nombre"),
            CarbonoEvaluacion.Entrada(
                "Parcelas circulares: $nombre", CarbonoEvaluacion.Diseno.PARCELAS,
                inv.trees.map { it.arbolDeParcela() }, unidades, superficieEstratoHa = inv.stratumAreasHa,
            ),
        )
    }

    /** La superficie indicada del censo es la de las unidades de corta (su total por rodal). */
    private fun deCenso(inv: CensoInventario): Muestra {
        val nombre = InventariosCenso.nombreDe(inv)
        val calculados = InventariosCenso.calcularArboles(inv)
        // A diameter of zero or less is sent as null. Each tree keeps its stand id so it can be
        // tied to the units below.
        fun InventariosCenso.ArbolCalculado.aCarbono() = CarbonoEvaluacion.Arbol(
            arbol.especie,
            grupoDe(arbol.especie),
            volumenTotalM3,
            arbol.dapCm.takeIf { it > 0 },
            alturaM,
            arbol.rodalId,
        )
        // A total of zero or less is reported as no surface.
        val sup = inv.areaTotalHa.takeIf { it > 0 }
        return Muestra(
            "Censo: ${nombre}",
            sup,
            "la superficie de las unidades de corta",
            limpio("carbono-censo-$nombre"),
            CarbonoEvaluacion.Entrada(
                "Censo: $nombre", CarbonoEvaluacion.Diseno.CENSO,
                calculados.map { it.aCarbono() },
                inv.rodales.map { CarbonoEvaluacion.Unidad(it.id, it.nombre, "", it.areaHa) },
            ),
        )
    }

    private fun deAhusamiento(estudio: EstudioAhusamiento): Muestra {
        val nombre = InventariosAhusamiento.nombreDe(estudio)
        val conCorteza = estudio.datos.conCorteza
        val arboles = estudio.arboles.map { a ->
            val codigo = a.codigoEspecie.ifBlank { a.especie }
            // When the sections give no volume, the tree is kept with a null volume. The bark
            // setting of the study applies to every tree.
            val volumen = StemSectionEngine.volumenPorSecciones(a, conCorteza)?.volumenM3
            CarbonoEvaluacion.Arbol(
                codigoDe(codigo),
                grupoDe(codigo, a.especie),
                volumen,
                a.dapCm.takeIf { it > 0 },
                a.alturaTotalM.takeIf { it > 0 },
            )
        }
        // A taper study has no area units, so no surface is given and its design is per tree.
        return Muestra(
            "Ahusamiento: $nombre",
            null,
            "",
            limpio("carbono-ahusamiento-$nombre"),
            CarbonoEvaluacion.Entrada("Ahusamiento: $nombre", CarbonoEvaluacion.Diseno.ARBOLES, arboles),
        )
    }

    /** Árbol de parcela: el volumen indicado a mano manda; si no, el del resolutor. */
    private fun SquareTreeRecord.arbolDeParcela(): CarbonoEvaluacion.Arbol {
        val codigo = speciesKey.ifBlank { speciesCode }
        return CarbonoEvaluacion.Arbol(
            codigo,
            grupoDe(codigo, speciesName),
            volumeOverrideM3
                ?: FrozenEquationSquareVolumeResolver.explicar(this).resuelto?.volumeM3,
            dbhCm.takeIf { it > 0 },
            heightM,
            plotId,
        )
    }

    /**
     * Lleva una especie ESCRITA A MANO al código del catálogo de especies: primero por código
     * exacto, luego por nombre científico o sinónimo comparados sin acentos ni mayúsculas. Si no
     * la encuentra, la devuelve en mayúsculas. Carga el catálogo si todavía está vacío.
     */
    fun codigoDe(especie: String): String {
        val limpia = especie.trim()
        if (limpia.isEmpty()) return limpia
        // The catalog load is tried only when it is empty, and any failure is swallowed. The
        // lookups below then find nothing, and the name comes back uppercased.
        if (CommercialSpeciesCatalog.todosLosDetalles().isEmpty()) {
            runCatching { Anfitrion.cargarCatalogoDeEspecies() }
        }
        // The exact code is tried uppercased first, then as written.
        CommercialSpeciesCatalog.detailOf(limpia.uppercase(Locale.ROOT))?.let { return it.code }
        CommercialSpeciesCatalog.detailOf(limpia)?.let { return it.code }
        val buscada = plano(limpia)
        // If several entries flatten to the same name, the first one in catalog order wins.
        CommercialSpeciesCatalog.todosLosDetalles().firstOrNull { d ->
            plano(d.scientificName) == buscada || d.synonyms.any { plano(it) == buscada }
        }?.let { return it.code }
        // For example, "pino x" comes back as "PINO X".
        return limpia.uppercase(Locale.ROOT)
    }

    /** minúsculas, sin acentos y con el espaciado de un solo espacio, para comparar nombres. */
    private fun plano(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "").lowercase(Locale.ROOT).trim().replace(Regex("\\s+"), " ")

    /** Clasifica una especie en su grupo forestal. */
    private fun grupoDe(codigo: String, nombre: String = ""): ForestSpeciesGroup {
        return SpeciesTaxonomyClassifier.classify(codigo, nombre)
    }

    /** Deja solo letras, cifras, espacios, guiones y guiones bajos; espacios a guiones. */
    private fun limpio(texto: String): String =
        texto.trim()
            .replace(Regex("[^A-Za-z0-9 _-]"), "")
            .replace(Regex("\\s+"), "-")
            .trim('-')
            .ifBlank { "carbono" }
}
