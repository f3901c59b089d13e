package com.belleno.escritorio.modulos.parcelas

import com.belleno.escritorio.ui.Grafico
import com.talbetec.data.PremuestreoEngine

/**
 * Los gráficos del pre-muestreo. Un generador por gráfico, en vez de uno con
 * mucho `if`: cada uno tiene UNA pregunta que contestar y el código que la
 * contesta se lee de corrido. Todos devuelven `Grafico?` y lo nulo significa
 * "no tiene qué decir".
 */
object GraficosDeMuestreo {

    // ─── Volumen de cada parcela, con su media ───────────────────────────────

    fun volumenPorParcela(r: PremuestreoEngine.Resultado): Grafico? {
        // No plots means nothing to compare, so there is no chart.
        if (r.parcelas.isEmpty()) return null
        // Without a single positive volume the bars would all be flat, so the chart is skipped
        // even when some plots have no trees.
        if (r.parcelas.none { it.volumenHa > 0.0 }) return null

        // Las parcelas con árboles y sin volumen calculado se quedan fuera de la
        // figura, pero no en silencio: su número va en el título. Las que no
        // tienen árboles sí se dibujan.
        val sinVolumenCalculado = r.parcelas.filter { it.nArboles > 0 && it.volumenHa <= 0.0 }
        // This is the complement of the excluded list. Plots with no trees stay in and draw as
        // zero bars, because their zero volume is a real value and not a missing calculation.
        val paraGraficar = r.parcelas.filter { it.nArboles == 0 || it.volumenHa > 0.0 }
        if (paraGraficar.isEmpty()) return null
        val titulo = if (sinVolumenCalculado.isEmpty()) {
            "Volumen de cada parcela"
        } else {
            "Volumen de cada parcela, sin la(s) ${sinVolumenCalculado.sortedBy { it.numero }
                .joinToString(", ") { it.numero.toString() }}: " +
                "tienen árboles y no tienen volumen calculado"
        }

        // Con más de un estrato, dos estratos distintos pueden compartir número
        // de parcela; entonces el eje identifica parcela y estrato a la vez. Con
        // uno solo, basta el número.
        val estratos = paraGraficar.map { it.estrato.trim() }.distinct().size > 1
        // Sorting by trimmed stratum first keeps each stratum's plots together. The names and the
        // bar positions both come from this one ordering, so they must stay in step.
        val orden = if (estratos) paraGraficar.sortedWith(
            compareBy({ it.estrato.trim() }, { it.numero })
        ) else paraGraficar.sortedBy { it.numero }
        val nombres = orden.map { it ->
            if (estratos) {
                // The stratum is trimmed here as well, so the label matches the grouping key. A
                // blank stratum gets a readable name instead of an empty one.
                val e = it.estrato.trim()
                "${it.numero} · ${e.ifBlank { "sin estrato" }}"
            } else it.numero.toString()
        }

        val grafico = Grafico(
            titulo    = titulo,
            rotuloX   = if (estratos) "Parcela y estrato" else "Parcela",
            rotuloY   = "Volumen (m³/ha)",
        ).serie(
            Grafico.Serie(
                nombre = "", color = Grafico.AJUSTADO, forma = Grafico.Forma.BARRAS,
                // X es la POSICIÓN y no el número de parcela; los nombres van
                // como categorías del eje.
                puntos = orden.mapIndexed { i, it -> (i + 1).toDouble() to it.volumenHa },
            )
        ).categoriasEnX(nombres)

        with(grafico) {
            // A mean line over a single plot says nothing, so two plots are required.
            if (r.numParcelas >= 2) {
                referencia(r.volMedioHa, "media del inventario", Grafico.AJUSTADO)
                // The limits are drawn only when the interval has width. Equal bounds, for example
                // with no variation between plots, would just repeat the mean line.
                if (r.icSuperior > r.icInferior) {
                    referencia(r.icInferior, "limite inferior de la media", Grafico.BUENO)
                    referencia(r.icSuperior, "limite superior de la media", Grafico.BUENO)
                }
            }
        }
        return grafico
    }

    // ─── Árboles por clase diamétrica, a la escala por hectárea ──────────────

    fun arbolesPorClase(r: PremuestreoEngine.Resultado): Grafico? {
        val clases = r.tablaRodal
        // All-zero classes would draw an empty chart, so return null.
        if (clases.isEmpty() || clases.none { it.arbolesHa > 0.0 }) return null
        return Grafico(
            titulo = "Árboles por clase diamétrica",
            rotuloX = "Clase DAP (cm)",
            rotuloY = "Árboles por hectárea",
        ).serie(
            Grafico.Serie(
                nombre = "", color = Grafico.MEDIDO, forma = Grafico.Forma.BARRAS,
                puntos = clases.mapIndexed { i, c -> (i + 1).toDouble() to c.arbolesHa },
            )
        )
        .categoriasEnX(clases.map { c -> rotuloClase(c) })
    }

    /** El rótulo de la clase: `%,.0f` redondea al entero más cercano y admite el
     *  separador de miles. */
    private fun rotuloClase(c: PremuestreoEngine.ClaseRodal) =
        "%,.0f".format(c.dapCm)

    // ─── Volumen por clase diamétrica: dónde vive la madera ──────────────────

    fun volumenPorClase(r: PremuestreoEngine.Resultado): Grafico? {
        val clases = r.tablaRodal
        if (clases.isEmpty() || clases.none { it.volumenHa > 0.0 }) return null
        return Grafico(
            titulo = "Volumen por clase diamétrica",
            rotuloX = "Clase DAP (cm)",
            rotuloY = "Volumen (m³/ha)",
        ).serie(
            Grafico.Serie(
                nombre = "", color = Grafico.AJUSTADO, forma = Grafico.Forma.BARRAS,
                puntos = clases.mapIndexed { i, c -> (i + 1).toDouble() to c.volumenHa },
            )
        )
        .categoriasEnX(clases.map { c -> rotuloClase(c) })
    }

    // ─── Error seg\u00fan cu\u00e1ntas parcelas se miden ───────────────────────────────

    fun errorSegunParcelas(r: PremuestreoEngine.Resultado): Grafico? {
        val curva = r.curvaErrorPct
        // A single point cannot show how error falls as plots are added.
        if (curva.size < 2) return null
        return Grafico(
            titulo  = "Error de muestreo seg\u00fan cu\u00e1ntas parcelas se levanten",
            rotuloX = "Parcelas levantadas",
            rotuloY = "Error de muestreo (%)",
        ).serie(
            Grafico.Serie(
                nombre = "Error",
                color  = Grafico.AJUSTADO,
                puntos = curva.map { (n, error) -> n.toDouble() to error },
                forma  = Grafico.Forma.LINEA,
            )
        ).apply {
            // A zero or negative target means none was set, so no target line is drawn.
            if (r.errorObjetivoPct > 0) {
                referencia(r.errorObjetivoPct,
                    "objetivo: ${r.errorObjetivoPct.entero()} %", Grafico.BUENO)
            }
            // The current error needs at least two plots, the same rule used for the mean.
            if (r.numParcelas >= 2 && r.errorActualPct > 0) {
                referencia(r.errorActualPct,
                    "hoy: ${r.numParcelas} parcelas, ${r.errorActualPct.unDecimal()} %", Grafico.MEDIDO)
            }
            // Keeping 0 on the axis stops a drop from 12 % to 10 % from looking like a collapse.
            incluirEnY(0.0)
        }
    }

    /** Entero y un decimal con `Locale.US`, para que el separador decimal de los
     *  rótulos sea siempre punto. */
    private fun Double.entero(): String = "%.0f".format(java.util.Locale.US, this)
    /**
     * For example, 12.345 becomes "12.3" whatever the machine's locale.
     */
    private fun Double.unDecimal(): String = "%.1f".format(java.util.Locale.US, this)

    // ─── Volumen por estrato ─────────────────────────────────────────────────

    fun volumenPorEstrato(r: PremuestreoEngine.Resultado): Grafico? {
        val estratos = r.estratos
        // With one stratum there is nothing to compare; its volume is already the inventory mean.
        if (estratos.size < 2) return null
        if (estratos.none { it.volumenHaPromedio > 0.0 }) return null
        val grafico = Grafico(
            titulo = "Volumen por estrato",
            rotuloX = "Estrato",
            rotuloY = "Volumen (m³/ha)",
        ).serie(
            Grafico.Serie(
                nombre = "", color = Grafico.AJUSTADO, forma = Grafico.Forma.BARRAS,
                puntos = estratos.mapIndexed { i, e -> (i + 1).toDouble() to e.volumenHaPromedio },
            )
        )
        // The category names follow the order of `estratos`, matching the bar positions 1..n.
        return grafico.categoriasEnX(estratos.map { e -> e.nombre })
            .apply {
                // A zero mean would put a line on the axis itself, so it is left out.
                if (r.volMedioHa > 0)
                    referencia(r.volMedioHa, "media del inventario", Grafico.AJUSTADO)
            }
    }

    fun pesoPorEstrato(r: PremuestreoEngine.Resultado): Grafico? {
        val estratos = r.estratos
        if (estratos.size < 2) return null
        if (estratos.none { it.pesoVolumenPct > 0.0 }) return null
        return Grafico(
            titulo = "Peso de cada estrato en el volumen total",
            rotuloX = "Estrato",
            rotuloY = "Peso en el volumen (%)",
        ).serie(
            Grafico.Serie(
                nombre = "", color = Grafico.AJUSTADO, forma = Grafico.Forma.BARRAS,
                puntos = estratos.mapIndexed { i, e -> (i + 1).toDouble() to e.pesoVolumenPct },
            )
        )
        .categoriasEnX(estratos.map { e -> e.nombre })
        // La escala ES porcentaje: el eje incluye 0 y 100, para que un estrato de
        // 38 % no se vea "llenando" un eje que solo llegó a 38.
        .incluirEnY(0.0, 100.0)
    }
}
