package com.belleno.escritorio.modulos.carbono

import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.talbetec.calc.StemSectionEngine
import com.talbetec.data.CarbonoEngine
import com.talbetec.data.ForestSpeciesGroup
import com.talbetec.data.SpeciesTaxonomyClassifier
import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.squareplot.FrozenEquationSquareVolumeResolver
import com.talbetec.data.squareplot.SquarePlotInventory
import com.talbetec.data.squareplot.SquareTreeRecord

/**
 * De dónde salen los árboles del cálculo de carbono: cada inventario (parcelas cuadradas, parcelas
 * circulares, censo y ahusamiento) se convierte en una lista de árboles clasificada, con su volumen y,
 * cuando la hay, la superficie que cubre.
 */
object CarbonoDelInventario {

    data class Fuente(
        /** Identificador del módulo y de su inventario: "circular:<id>". */
        val clave: String,
        /** Lo que la persona ve en la lista. */
        val etiqueta: String
    ) {
        /**
         * Lists that draw items through toString show the label, so the key never reaches the
         * person.
         */
        override fun toString(): String = etiqueta
    }

    /**
     * Una muestra de donde sacar arboles para calcular carbono: la lista de arboles ya clasificada y,
     * cuando la muestra mide superficie, esa superficie.
     */
    data class Muestra(
        /** De donde viene, en una frase para informarle a quien calcula. */
        val fuente: String,
        val arboles: List<CarbonoEngine.Arbol>,
        val superficieHa: Double?,
        /** Qué superficie es superficieHa, cuando existe. */
        val queEsLaSuperficie: String,
        /** El nombre de archivo de este calculo. */
        val nombreDeArchivo: String
    )

    /**
     * The order here is the order of the list: square, circular, census, then taper. The prefixes
     * must match the constants read by muestra, or a listed source will resolve to null.
     */
    fun fuentes(): List<Fuente> = buildList {
        InventariosCuadrados.lista.forEach { add(Fuente("cuadrada:${it.id}", "Parcelas cuadradas · ${InventariosCuadrados.nombreDe(it)}")) }
        InventariosCirculares.lista.forEach { add(Fuente("circular:${it.id}", "Parcelas circulares · ${InventariosCirculares.nombreDe(it)}")) }
        InventariosCenso.lista.forEach { add(Fuente(CENSO + ":${it.id}", "Inventario por censo · ${InventariosCenso.nombreDe(it)}")) }
        InventariosAhusamiento.lista.forEach { add(Fuente(AHUSAMIENTO + ":${it.id}", "Ahusamiento · ${InventariosAhusamiento.nombreDe(it)}")) }
    }

    /**
     * Busca la muestra por su clave "modulo:id"; null si el módulo no se conoce o el inventario ya no existe.
     */
    fun muestra(clave: String): Muestra? {
        // Splits only at the first colon, so an id may itself contain colons. A key with no colon
        // yields an empty id, and that normally finds no inventory.
        val (modulo, id) = clave.substringBefore(':') to clave.substringAfter(':', "")
        return when (modulo) {
            // The first inventory with that id wins. A deleted inventory yields null rather than
            // an error.
            CIRCULAR -> InventariosCirculares.lista.firstOrNull { it.id == id }?.let(::deCirculares)
            CUADRADA -> InventariosCuadrados.lista.firstOrNull { it.id == id }?.let(::deCuadradas)
            CENSO -> InventariosCenso.lista.firstOrNull { it.id == id }?.let(::deCenso)
            AHUSAMIENTO -> InventariosAhusamiento.lista.firstOrNull { it.id == id }?.let(::deAhusamiento)
            else -> null
        }
    }

    /** El inventario de parcelas cuadradas vigente, ya clasificado para el calculo. */
    fun deCuadradas(): Muestra? = InventariosCuadrados.actual?.let(::deCuadradas)

    /** El inventario de parcelas circulares vigente, ya clasificado para el calculo de carbono. */
    fun deCirculares(): Muestra? = InventariosCirculares.actual?.let(::deCirculares)

    /** El inventario por censo vigente, ya clasificado y con el volumen de cada árbol resuelto. */
    fun deCenso(): Muestra? = InventariosCenso.actual?.let(::deCenso)

    /** El estudio de fustes seccionados vigente, ya clasificado con el volumen de cada árbol resuelto. */
    fun deAhusamiento(): Muestra? = InventariosAhusamiento.actual?.let(::deAhusamiento)

    /**
     * Parcelas cuadradas: la superficie es el número de parcelas por el área de cada una.
     */
    private fun deCuadradas(inventario: SquarePlotInventory): Muestra {
        val nombre = InventariosCuadrados.nombreDe(inventario)
        return Muestra(
            fuente = "Parcelas cuadradas: $nombre",
            arboles = inventario.trees
                .map(::deParcela),
            superficieHa = (inventario.plots.size * inventario.geometry.areaHa)
                .takeIf { it > 0.0 },
            queEsLaSuperficie = "la superficie medida: ${inventario.plots.size} parcelas",
            nombreDeArchivo = "carbono-cuadradas-$nombre".limpio()
        )
    }

    /**
     * Parcelas circulares: igual a las cuadradas, la superficie es el número de parcelas por el área de
     * cada una.
     */
    private fun deCirculares(inventario: CircularMultiPlotInventory): Muestra {
        val nombre = InventariosCirculares.nombreDe(inventario)
        return Muestra(
            fuente = "Parcelas circulares: $nombre",
            arboles = inventario.trees
                .map(::deParcela),
            superficieHa = (inventario.plots.size * inventario.geometry.areaHa)
                .takeIf { it > 0.0 },
            queEsLaSuperficie = "la superficie medida: ${inventario.plots.size} parcelas",
            nombreDeArchivo = "carbono-circulares-$nombre".limpio()
        )
    }

    /**
     * El censo no trae volumen por árbol: se calcula aquí con InventariosCenso.calcularArboles.
     */
    private fun deCenso(inventario: CensoInventario): Muestra {
        val nombre = InventariosCenso.nombreDe(inventario)
        // Volumes are recomputed from the census on every call. Nothing is cached here.
        val calculados = InventariosCenso.calcularArboles(inventario)
        return Muestra(
            fuente = "Censo: $nombre",
            arboles = calculados.map { c ->
                CarbonoEngine.Arbol(
                    c.arbol.especie,
                    c.volumenTotalM3,
                    grupoDe(c.arbol.especie)
                )
            },
            // La cobertura del censo sale de sus unidades de corta, que ya traen su superficie.
            superficieHa = inventario.areaTotalHa.takeIf { it > 0.0 },
            queEsLaSuperficie = "la superficie de las unidades de corta",
            nombreDeArchivo = "carbono-censo-$nombre".limpio()
        )
    }

    /**
     * Cada árbol toma su volumen de las secciones medidas; el estudio no mide superficie.
     */
    private fun deAhusamiento(estudio: EstudioAhusamiento): Muestra {
        val nombre = InventariosAhusamiento.nombreDe(estudio)
        val conCorteza = estudio.datos.conCorteza
        return Muestra(
            fuente = "Ahusamiento: $nombre",
            arboles = estudio.arboles.map { a ->
                CarbonoEngine.Arbol(
                    especie = a.especie.ifBlank { a.codigoEspecie },
                    volumenM3 = StemSectionEngine.volumenPorSecciones(a, conCorteza)?.volumenM3,
                    grupo = grupoDe(a.codigoEspecie.ifBlank { a.especie }, a.especie)
                )
            },
            superficieHa = null,
            queEsLaSuperficie = "",
            nombreDeArchivo = "carbono-ahusamiento-$nombre".limpio()
        )
    }

    private fun deParcela(a: SquareTreeRecord): CarbonoEngine.Arbol = CarbonoEngine.Arbol(
        especie = a.speciesKey.ifBlank { a.speciesCode },
        volumenM3 = a.volumeOverrideM3
            ?: FrozenEquationSquareVolumeResolver.explicar(a).resuelto?.volumeM3,
        // La clave de especie antes que el código; el código solo si la clave está en blanco.
        grupo = grupoDe(a.speciesKey.ifBlank { a.speciesCode }, a.speciesName)
    )

    private fun grupoDe(codigo: String, nombre: String = ""): ForestSpeciesGroup =
        SpeciesTaxonomyClassifier.classify(codigo, nombre)

    private const val CUADRADA = "cuadrada"
    private const val CIRCULAR = "circular"
    private const val CENSO = "censo"
    private const val AHUSAMIENTO = "ahusamiento"

    /**
     * Keeps only ASCII letters, digits, space, underscore and hyphen, then turns whitespace runs
     * into single hyphens. Example: "carbono-censo-Año 2" becomes "carbono-censo-Ao-2". Accented
     * letters are dropped, not transliterated. If nothing is left, the result is "carbono".
     */
    private fun String.limpio(): String =
        trim()
            .replace(Regex("[^A-Za-z0-9 _-]"), "")
            .replace(Regex("\\s+"), "-")
            .trim('-')
            .ifBlank { "carbono" }
}
