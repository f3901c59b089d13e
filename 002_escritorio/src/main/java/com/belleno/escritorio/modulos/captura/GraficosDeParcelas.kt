package com.belleno.escritorio.modulos.captura

import com.belleno.escritorio.ui.Grafico
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.squareplot.SquareDiameterClassResult
import com.talbetec.data.squareplot.SquareInventoryResult
import com.talbetec.data.squareplot.SquareMetricStatistics
import java.awt.Color
import kotlin.math.abs

/**
 * Arma los graficos de barras del resultado de parcelas cuadradas: por clase diametrica, por parcela,
 * por especie y por estrato. Cada funcion devuelve null cuando no hay datos que graficar.
 */
internal object GraficosDeParcelas {

    /** Densidad por clase diametrica, en barras. El titulo avisa si faltan clases entre medias. */
    fun arbolesPorClase(resultado: SquareInventoryResult): Grafico? {
        val clases = resultado.diameterClasses.ifEmpty { return null }
        // Classes count as contiguous when each lower limit matches the previous upper limit
        // within 0.005 cm. For example, 10-15 followed by 20-25 leaves a 5 cm gap. Bars sit at
        // positions 1..n, so the gap would not show on the axis, which is why the title warns
        // about it.
        val contiguas = clases.zipWithNext().all { (a, b) ->
            abs(b.lowerInclusiveCm - a.upperExclusiveCm) < 0.005
        }
        val titulo = if (contiguas) "Arboles por clase diametrica"
        else "Arboles por clase diametrica (faltan clases sin arboles: el eje no les deja hueco)"
        return Grafico(titulo, "Clase diametrica (cm)", "Densidad (arb/ha)")
            .serie(Grafico.Serie("", clases.mapIndexed { i, c -> (i + 1).toDouble() to c.densityHa },
                Grafico.MEDIDO, Grafico.Forma.BARRAS))
            .categoriasEnX(clases.map { rotuloDeClase(it) })
    }

    /** Volumen por hectarea de cada clase diametrica, en barras. */
    fun volumenPorClase(resultado: SquareInventoryResult): Grafico? {
        val clases = resultado.diameterClasses.ifEmpty { return null }
        // Solo si todas las clases traen volumen; si falta en alguna, no hay grafico.
        val volumenes = clases.mapNotNull { it.volumeM3Ha }.takeIf { it.size == clases.size } ?: return null
        return Grafico("Volumen por clase diametrica", "Clase diametrica (cm)", "Volumen (m3/ha)")
            .serie(Grafico.Serie("", volumenes.mapIndexed { i, v -> (i + 1).toDouble() to v },
                Grafico.AJUSTADO, Grafico.Forma.BARRAS))
            .categoriasEnX(clases.map { rotuloDeClase(it) })
    }

    /** Volumen (o area basal si no hay) de cada parcela, con la media entre parcelas. */
    fun porParcela(resultado: SquareInventoryResult): Grafico? {
        // Values and labels are built from this same sorted list, so bar i always matches plot
        // number i in that order.
        val parcelas = resultado.plots.sortedBy { it.plotNumber }.ifEmpty { return null }
        val volumenes = parcelas.mapNotNull { it.volumeM3Ha }
        // If any plot lacks volume, or the between-plot volume statistic is null, the return@let
        // null drops this branch and the chart falls back to basal area. Volume is plotted only
        // when every plot and the mean have it.
        val magnitud = volumenes.takeIf { it.size == parcelas.size }
            ?.let { dato ->
                MagnitudPorParcela(
                    "Volumen de cada parcela frente a la media",
                    "Volumen (m3/ha)",
                    dato,
                    resultado.betweenPlots.volumeM3Ha ?: return@let null,
                    Grafico.AJUSTADO,
                )
            }
            ?: MagnitudPorParcela(
                "Area basal de cada parcela frente a la media",
                "Area basal (m2/ha)",
                parcelas.map { it.basalAreaM2Ha },
                resultado.betweenPlots.basalAreaM2Ha,
                Grafico.MEDIDO,
            )
        val media = magnitud.estadistica
        val g = Grafico(magnitud.titulo, "Parcela", magnitud.rotuloY)
        g.serie(Grafico.Serie("", magnitud.valores.mapIndexed { i, v -> (i + 1).toDouble() to v },
            magnitud.color, Grafico.Forma.BARRAS))
        g.categoriasEnX(parcelas.map { it.plotNumber.toString() })
        // La media entre parcelas solo se dibuja si hay al menos dos parcelas en la estadistica.
        if (media.sampleSize >= 2) media.mean?.let { g.referencia(it, "media simple entre parcelas", Grafico.AJUSTADO) }
        return g
    }

    /**
     * IVI por especie, las [cuantas] primeras. El titulo lo dice cuando se recorta, para no presentar
     * el top como si fuera el total.
     */
    fun composicionPorEspecie(resultado: SquareInventoryResult, cuantas: Int = 8): Grafico? {
        // A zero or negative cuantas yields no chart. take keeps the list's existing order and
        // does not sort by IVI here. With 12 species and cuantas 8, the title reads "Las 8 ... de
        // 12".
        if (resultado.species.isEmpty() || cuantas < 1) return null
        val top = resultado.species.take(cuantas)
        val titulo = if (resultado.species.size > top.size)
            "Las ${top.size} especies de mayor importancia, de ${resultado.species.size}"
        else "Importancia de cada especie"
        return Grafico(titulo, "", "Indice de valor de importancia (%)")
            .serie(Grafico.Serie("", top.mapIndexed { i, e -> (i + 1).toDouble() to e.iviNormalizedPct },
                Grafico.MEDIDO, Grafico.Forma.BARRAS))
            // Con el nombre cientifico si el catalogo lo tiene; si no, el comun o, en blanco, el codigo.
            .categoriasEnX(top.map { e ->
                val detail = CommercialSpeciesCatalog.detailOf(e.speciesCode)
                detail?.scientificName ?: e.speciesName.ifBlank { e.speciesCode }
            })
    }

    private data class MagnitudPorParcela(
        val titulo: String,
        val rotuloY: String,
        val valores: List<Double>,
        val estadistica: SquareMetricStatistics,
        val color: Color,
    )

    /**
     * El rodal por estrato: volumen por hectarea de cada uno (o area basal si falta el volumen), con la
     * media ponderada del rodal como referencia.
     */
    fun porEstrato(resultado: SquareInventoryResult): Grafico? {
        val e = resultado.stratified ?: return null
        if (e.strata.size < 2) return null   // con un estrato no hay nada que comparar
        val volumenes = e.strata.mapNotNull { it.volumeM3Ha?.mean }
        val hayVolumen = volumenes.size == e.strata.size
        /**
         * Volume is used only if every stratum has a mean. Otherwise basal area is used, and if
         * any stratum also lacks that, there is no chart.
         */
        val magnitud = if (hayVolumen) volumenes else e.strata.mapNotNull { it.basalAreaM2Ha.mean }
        if (magnitud.size != e.strata.size) return null
        val titulo = if (hayVolumen) "Volumen por hectarea de cada estrato"
        else "Area basal por hectarea de cada estrato"
        val g = Grafico(titulo, "", if (hayVolumen) "Volumen (m3/ha)" else "Area basal (m2/ha)")
            .serie(Grafico.Serie("", magnitud.mapIndexed { i, v -> (i + 1).toDouble() to v },
                if (hayVolumen) Grafico.AJUSTADO else Grafico.MEDIDO, Grafico.Forma.BARRAS))
            .categoriasEnX(e.strata.map { it.name })
        // La media ponderada del rodal como referencia.
        val ponderada = if (hayVolumen) e.volumeM3Ha?.mean else e.basalAreaM2Ha?.mean
        /**
         * No reference line is drawn when the stand has no weighted mean for the chosen quantity.
         */
        ponderada?.let { g.referencia(it, "media ponderada del rodal", Grafico.AJUSTADO) }
        return g
    }

    /** "10 - 15": los limites inferior y superior de la clase, no el punto medio. */
    fun rotuloDeClase(c: SquareDiameterClassResult): String =
        "${numeroDeClase(c.lowerInclusiveCm)} - ${numeroDeClase(c.upperExclusiveCm)}"

    /**
     * Values within 0.005 of a whole number print without decimals: 15.0 gives "15" and 12.5 gives
     * "12.5". format uses the default locale, so the decimal separator may be a comma.
     */
    private fun numeroDeClase(v: Double): String =
        if (kotlin.math.abs(v - Math.round(v)) < 0.005) "%.0f".format(v) else "%.1f".format(v)
}
