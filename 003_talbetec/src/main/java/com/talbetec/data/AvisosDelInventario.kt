package com.talbetec.data

import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.squareplot.FrozenEquationSquareVolumeResolver
import com.talbetec.data.squareplot.SquarePlotInventory
import com.talbetec.data.squareplot.SquareTreeRecord

import java.util.Locale

/**
 * Avisos derivados del inventario EN CAMPO (no del resumen del calculador).
 *
 *  - Suficiencia muestral: estratos con sus parcelas, las parcelas vacías y las áreas
 *    declaradas, revisados por [AvisosDeMuestreo].
 *  - Ecuaciones de volumen: árboles que se quedaron sin volumen, agrupados por motivo.
 *  - Auditoría de árboles, revisada por [AuditoriaDeArboles].
 */
object AvisosDelInventario {

    private const val SIN_ESTRATO = "(sin estrato)"

    /** Inventario EN CAMPO de parcelas circulares múltiples. */
    fun de(inv: CircularMultiPlotInventory): List<Aviso> {
        // A plot with no tree record counts as empty.
        val conArboles = inv.trees.mapTo(HashSet()) { it.plotId }
        val estratos = inv.plots.map { it.stratum.trim() }
        val muestra = AvisosDeMuestreo.de(
            estratos = porEstrato(estratos, inv.plots.map { etiqueta(it.number) }, inv.plots.map { it.id !in conArboles }, inv.stratumAreasHa),
            areaParcelaHa = inv.geometry.areaHa,
            estratifica = estratifica(inv.plots.map { it.stratum }),
        )
        // If plot ids repeat, the last plot's number wins.
        val numeroDeParcela = inv.plots.associate { it.id to it.number }
        val ecuaciones = deLasEcuaciones(inv.trees)
        return mas(mas(muestra, ecuaciones), AuditoriaDeArboles.de(revisables(inv.trees, numeroDeParcela)))
    }

    /**
     * Los árboles que alimentan la auditoría: el NÚMERO (etiqueta de la parcela y orden dentro
     * de ella) y la parcela que se muestran después, la ALTURA medida cuando es válida y el
     * VOLUMEN que se reportará (el fijado a mano o, si no hay, el de la ecuación). Un volumen
     * fijado a mano queda marcado como tal.
     */
    private fun revisables(
        arboles: List<SquareTreeRecord>,
        numeroDeParcela: Map<String, Int>,
    ): List<AuditoriaDeArboles.ArbolRevisado> {
        val porParcela = HashMap<String, Int>()
        return arboles.map { a ->
            val numero = porParcela.merge(a.plotId, 1, Int::plus) ?: 1
            // Zero, negative, NaN or infinite heights become null. The same value fills both axes.
            val medida = a.heightM?.takeIf { m -> m.isFinite() && m > 0.0 }
            // The resolver is only consulted when there is no hand-set volume.
            val volumen = a.volumeOverrideM3 ?: FrozenEquationSquareVolumeResolver.explicar(a).resuelto?.volumeM3
            AuditoriaDeArboles.ArbolRevisado(
                referencia = "${etiqueta(numeroDeParcela[a.plotId] ?: 0)}-$numero",
                grupo = etiqueta(numeroDeParcela[a.plotId] ?: 0),
                especie = a.speciesKey.ifBlank { a.speciesCode },
                dapCm = a.dbhCm,
                alturaMedidaM = medida,
                alturaDelCalculoM = medida,
                volumenM3 = volumen,
                volumenEsManual = a.volumeOverrideM3 != null,
            )
        }
    }

    fun de(inv: SquarePlotInventory): List<Aviso> {
        val conArboles = inv.trees.mapTo(HashSet()) { it.plotId }
        val estratos = inv.plots.map { it.stratum.trim() }
        val muestra = AvisosDeMuestreo.de(
            estratos = porEstrato(estratos, inv.plots.map { etiqueta(it.number) }, inv.plots.map { it.id !in conArboles }, inv.stratumAreasHa),
            areaParcelaHa = inv.geometry.areaHa,
            estratifica = estratifica(inv.plots.map { it.stratum }),
        )
        val numeroDeParcela = inv.plots.associate { it.id to it.number }
        val ecuaciones = deLasEcuaciones(inv.trees)
        return mas(mas(muestra, ecuaciones), AuditoriaDeArboles.de(revisables(inv.trees, numeroDeParcela)))
    }

    /**
     * Avisos sobre las ECUACIONES con las que se calcula el volumen.
     *
     * Se anticipan a lo que [com.talbetec.data.squareplot.FrozenEquationSquareVolumeResolver]
     * omite: un árbol cuya ecuación no da volumen queda fuera del total. Lo que se informa es
     * CUÁNTOS árboles y POR QUÉ, con las especies afectadas.
     *
     * Los árboles con volumen fijado a mano no entran: su volumen ya está, no depende de ninguna
     * ecuación.
     */
    private fun deLasEcuaciones(arboles: List<SquareTreeRecord>): List<Aviso> {
        if (arboles.isEmpty()) return emptyList()
        // Solo los que NO pueden aportar volumen (con volumen fijado a mano, o sin motivo, ni entran).
        val porMotivo = arboles
            .mapNotNull { a -> if (a.volumeOverrideM3 != null) null else FrozenEquationSquareVolumeResolver.explicar(a).motivo?.let { it to a } }
            .groupBy({ it.first }, { it.second })
        // Reasons affecting the most trees come first, before the merged list goes through
        // porGravedad.
        return porMotivo.entries.sortedByDescending { it.value.size }.map { (motivo, afectados) ->
            val porcentaje = afectados.size * 100.0 / arboles.size
            Aviso(
                clave = "volumen_${motivo.name.lowercase()}",
                gravedad = if (porcentaje >= 10.0) Gravedad.GRAVE else Gravedad.REVISAR,
                titulo = "${afectados.size} de ${arboles.size} árboles (${"%.1f".format(Locale.US, porcentaje)} %) se quedaron sin volumen.",
                detalle = "El volumen del inventario sale por debajo del real, porque lo que no se " +
                    "pudo calcular se omite, no se estima. Motivo: ${motivo.explicacion} " +
                    especiesAfectadas(afectados),
            )
        }
    }

    /** Qué especies son (hasta seis, y cuántas más quedan). */
    private fun especiesAfectadas(arboles: List<SquareTreeRecord>): String {
        // The name falls back to the code. Names that are blank after trimming are dropped before
        // de-duplication.
        val nombres = arboles
            .map { it.speciesName.trim().ifBlank { it.speciesCode.trim() } }
            .filter { it.isNotEmpty() }
            .distinct()
            .sorted()
        if (nombres.isEmpty()) return ""
        val mostradas = nombres.take(6)
        val resto = nombres.size - mostradas.size
        // Names are joined as "A, B y C". With 8 names, six are shown, followed by ", y 2 mas."
        val lista = if (mostradas.size == 1) mostradas[0]
        else mostradas.dropLast(1).joinToString(", ") + " y " + mostradas.last()
        return "Especies afectadas: $lista" + if (resto > 0) ", y $resto mas." else "."
    }

    /**
     * Avisos del PREMUESTREO: suficiencia muestral por estrato a partir de las [parcelas]
     * registradas. [areasEstratoHa] son las áreas declaradas por estrato; sin ellas solo se
     * revisan los estratos que tienen parcelas. El área de la parcela solo se usa si todas
     * las parcelas tienen la misma.
     */
    fun dePremuestreo(
        parcelas: List<ParcelaPre>,
        areasEstratoHa: Map<String, Double>? = null,
    ): List<Aviso> {
        val areaParcelaM2 = parcelas.map { it.areaM2 }.distinct()
        // Mixed, non-positive or absent plot areas give 0.0. A single area of 500 m² gives 0.05
        // ha.
        val areaParcelaHa = if (areaParcelaM2.size == 1 && areaParcelaM2[0] > 0.0) areaParcelaM2[0] / 10_000.0 else 0.0
        return AvisosDeMuestreo.de(
            // Una parcela sin árboles tipo y con todos los conteos en cero cuenta como vacía.
            estratos = porEstrato(
                claves = parcelas.map { it.estrato.trim() },
                nombres = parcelas.map { etiqueta(it.numero) },
                vacias = parcelas.map { p -> p.arbolesTipo.isEmpty() && p.conteos.all { c -> c.conteos.all { k -> k == 0 } } },
                areas = areasEstratoHa ?: emptyMap(),
            ),
            areaParcelaHa = areaParcelaHa,
            estratifica = estratifica(parcelas.map { it.estrato }),
        )
    }

    // ─── Agregados compartidos: los estratos cuentan las parcelas vacías ──────

    /**
     * Un estrato por cada CLAVE de estrato de las parcelas, con cuántas tiene, su área declarada
     * y cuáles están vacías. Un estrato declarado en [areas] que todavía no tiene parcelas se
     * muestra IGUAL, con cero parcelas. Ordenados por nombre.
     */
    private fun porEstrato(
        claves: List<String>,
        nombres: List<String>,
        vacias: List<Boolean>,
        areas: Map<String, Double>,
    ): List<AvisosDeMuestreo.EstratoRevisado> {
        // claves, nombres and vacias are read by the same index, so they must be parallel lists of
        // equal length. Areas are looked up by the trimmed key, so a declared area under an
        // untrimmed key does not match.
        val deParcelas = claves.indices.groupBy { claves[it] }.map { (clave, indices) ->
            AvisosDeMuestreo.EstratoRevisado(
                nombre = clave.ifBlank { SIN_ESTRATO },
                parcelas = indices.size,
                areaHa = areas[clave],
                nombresSinArboles = indices.filter { vacias[it] }.map { nombres[it] },
            )
        }
        // Declared strata with no plots still appear, with zero plots and no empty-plot list.
        val conParcelas = claves.toSet()
        val declarados = areas.keys
            .filter { it !in conParcelas }
            .map { clave -> AvisosDeMuestreo.EstratoRevisado(nombre = clave.ifBlank { SIN_ESTRATO }, parcelas = 0, areaHa = areas[clave]) }
        // Sorting is by the displayed name, so blank keys sort as "(sin estrato)".
        return (deParcelas + declarados).sortedBy { it.nombre }
    }

    /** ¿Hay DOS o más estratos distintos (sin contar los vacíos)? */
    private fun estratifica(estratos: List<String>): Boolean =
        estratos.map { it.trim() }.filter { it.isNotEmpty() }.distinct().size >= 2

    private fun etiqueta(numero: Int) = "P-$numero"

    private fun mas(avisos: List<Aviso>, otros: List<Aviso>) = (avisos + otros).porGravedad()
}
