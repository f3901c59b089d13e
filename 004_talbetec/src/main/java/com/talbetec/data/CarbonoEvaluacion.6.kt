package com.talbetec.data

import com.talbetec.calc.AlometriaLocal
import com.talbetec.calc.TStudent
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

object CarbonoEvaluacion {

    /** Diseño de la toma de datos de la evaluación. */
    enum class Diseno {
        PARCELAS,
        CENSO,
        ARBOLES
    }

    /**
     * Metodología de biomasa a evaluar. Se corre [evaluar] una vez por cada método y
     * se comparan resultados.
     */
    enum class MetodoBiomasa(val etiqueta: String) {
        /** Volumen × densidad × factor de expansión (método IPCC de factores). */
        VOLUMEN("Volumen × densidad × factor de expansión (IPCC, 2006)"),

        /** Ecuación alométrica pantropical de Chave et al. (2014). */
        CHAVE_2014("Alométrica pantropical de Chave et al. (2014)"),

        /** Híbrido según el taxón: latifoliadas por Chave, coníferas por volumen. */
        MIXTO("Chave et al. (2014) en latifoliadas y volumen en coníferas")
    }

    // ---- Comparador de metodologías -----------------------------------------------------------

    fun compararMetodos(entrada: Entrada, p: Parametros): List<Alternativa> {
        // Una alternativa por cada método built-in, más una por la ecuación local si el
        // proyecto la tiene: así se ve cuánto se mueve el resultado según el modelo que
        // se use.
        val candidatos = buildList {
            // Each built-in method clears ecuacionLocal, so the project's own equation does not
            // take part in these three results.
            add("Volumen × densidad × factor de expansión (IPCC, 2006)" to
                p.copy(metodoBiomasa = MetodoBiomasa.VOLUMEN, ecuacionLocal = null))
            add("Chave et al. (2014), con respaldo por volumen" to
                p.copy(metodoBiomasa = MetodoBiomasa.CHAVE_2014, ecuacionLocal = null))
            add("Mixto: Chave en latifoliadas y volumen en coníferas" to
                p.copy(metodoBiomasa = MetodoBiomasa.MIXTO, ecuacionLocal = null))
            // The local-equation alternative reuses the received parameters unchanged, so it keeps
            // their metodoBiomasa.
            p.ecuacionLocal?.let { add("Ecuación propia: ${it.nombre}" to p) }
        }

        // La alternativa seleccionada es la que coincide con los parámetros recibidos;
        // si ninguna coincide, la última.
        val base = candidatos.indexOfFirst { (_, q) ->
            q.ecuacionLocal == p.ecuacionLocal && q.metodoBiomasa === p.metodoBiomasa
        }.let { if (it >= 0) it else candidatos.lastIndex }
        val evaluaciones = candidatos.map { (_, q) -> evaluar(entrada, q, false) }
        // The percentage difference is measured against the selected alternative, using CO2e per
        // hectare when there is a per-hectare result and total CO2e otherwise.
        val referencia = evaluaciones[base].let { it.porHectarea?.co2eHa ?: it.co2eT }

        return candidatos.mapIndexedNotNull { i, (nombre, _) ->
            val ev = evaluaciones[i]
            // Un método que no pudo calcular biomasa en ninguna unidad no aparece en la
            // comparación.
            if (ev.conBiomasa == 0) return@mapIndexedNotNull null
            val total = ev.porHectarea?.co2eHa ?: ev.co2eT
            Alternativa(
                nombre,
                ev.nivel(),
                ev.porVolumen,
                ev.porChave,
                ev.porLocal,
                ev.porHectarea?.co2eHa,
                ev.co2eT,
                if (i != base && referencia > 0)
                    (total - referencia) / referencia * 100 else null,
                i == base
            )
        }
    }

    /**
     * Plan de muestreo de la evaluación, con la fórmula del tamaño de muestra:
     *
     *     n = (t × CV / E)²
     *
     * Con los datos reales de las unidades medidas —y, si las parcelas cayeron en
     * estratos distintos, el estimador estratificado—, calcula si la meta de error se
     * cumplió y, de no ser así, cuántas parcelas hacen falta más.
     *
     * Devuelve `null` si el diseño no es por parcelas, hay menos de dos unidades, la meta
     * no es positiva o la media por hectárea no es positiva.
     */
    fun planDeMuestreo(ev: Evaluacion, metaPct: Double = 10.0, confianza: Double = 0.90): PlanDeMuestreo? {
        // Solo aplica a diseños por parcelas con al menos dos unidades.
        if (ev.entrada.diseno != Diseno.PARCELAS || ev.porUnidad.size < 2) return null
        if (metaPct <= 0) return null

        // Media y desviación estándar de CO2e/ha entre unidades; sin media positiva no
        // hay plan.
        val y = ev.porUnidad.map { it.co2eHa }
        val n = y.size
        val media = y.average()
        if (media <= 0) return null
        // This is the sample variance with n − 1. The earlier check guarantees n ≥ 2, so the
        // divisor is never zero.
        val s2 = y.sumOf { (it - media) * (it - media) } / (n - 1)
        val s = sqrt(s2)

        val p = ev.porHectarea
        val e = metaPct / 100.0

        // Estimador estratificado solo si hay más de un estrato y todos tienen peso y
        // desviación.
        val st = ev.porEstrato
        // estratificada can only be true when p is non-null, which is what the p!! below relies
        // on.
        val estratificada = p?.estratificada == true && st.size > 1 &&
            st.all { it.peso != null && it.desviacion != null }

        // Error relativo actual (%) con la t de Student de los grados de libertad de la estimación.
        val eActualPct = p?.let { hh -> hh.errorEstandar?.let { ee -> hh.gradosLibertad?.let { gl ->
            TStudent.valor(gl, confianza) * ee / hh.co2eHa * 100.0
        } } }

        if (estratificada) {
            // Asignación de Neyman: n_h ∝ W_h·s_h, con el tamaño total refinado por punto
            // fijo porque t depende de los grados de libertad; mínimo dos por estrato.
            val sumWS = st.sumOf { it.peso!! * it.desviacion!! }
            val promEst = p!!.co2eHa
            var nTotal = n.toDouble()
            // There are twelve fixed passes and no convergence test; each pass recomputes t from
            // the latest total.
            repeat(12) {
                // With stratification the degrees of freedom are the total minus the number of
                // strata, floored at 1.
                val t = TStudent.valor((nTotal - st.size).toInt().coerceAtLeast(1), confianza)
                // The total never drops below two units per stratum.
                nTotal = (t * sumWS / (e * promEst)).pow(2.0).coerceAtLeast(2.0 * st.size)
            }
            val asig = st.map { x ->
                val n_h = ceil(nTotal * x.peso!! * x.desviacion!! / sumWS).toInt().coerceAtLeast(2)
                AsignacionEstrato(x.estrato, x.unidades, n_h, x.desviacion, x.peso)
            }
            val necesarias = asig.sumOf { it.necesita }
            // Without a standard error or degrees of freedom there is no current error, so the
            // goal counts as not met.
            val cumple = eActualPct?.let { it <= metaPct } ?: false
            return PlanDeMuestreo(n, confianza, metaPct, eActualPct, s / media * 100,
                if (cumple) necesarias.coerceAtMost(n) else necesarias,
                if (cumple) 0 else asig.sumOf { (it.necesita - it.tiene).coerceAtLeast(0) },
                asig, cumple)
        }

        // Muestreo simple: n = (t·CV/E)², iterado porque t depende de los grados de libertad.
        val cv = s / media
        var n0 = n.toDouble()
        repeat(12) {
            val t = TStudent.valor((n0 - 1).toInt().coerceAtLeast(1), confianza)
            // For example, t = 1.7, CV = 30% and E = 10% give (1.7·0.3/0.1)² ≈ 26.01, which rounds
            // up to 27 units.
            n0 = (t * cv / e).pow(2.0).coerceAtLeast(2.0)
        }
        val cumple = eActualPct?.let { it <= metaPct } ?: false
        // Si ya se cumple la meta no se piden más unidades que las medidas.
        val necesarias = ceil(n0).toInt().let { if (cumple) it.coerceAtMost(n) else it }
        // This is never negative, even when fewer units are needed than were measured.
        val anadir = (necesarias - n).coerceAtLeast(0)
        return PlanDeMuestreo(n, confianza, metaPct, eActualPct, cv * 100, necesarias,
            anadir, emptyList(), cumple)
    }

    /**
     * Construye la ecuación local a partir de un resultado ya ajustado y el ajuste elegido,
     * con el dominio medido (DAP y altura), la densidad y el factor de expansión del estudio.
     */
    fun ecuacionDe(r: AlometriaLocal.Resultado, ajuste: AlometriaLocal.Ajuste) = EcuacionLocal(
        r.estudio, r.especies.toSet(), ajuste.expresion, ajuste.forma.expresion, ajuste.sigmaLog,
        r.dapMinCm, r.dapMaxCm, r.alturaMinM, r.alturaMaxM, r.densidad, r.fuenteDensidad,
        r.factorExpansion, ajuste.rmse, r.arboles.size, 3
    )

    /**
     * Construye la ecuación local de una conversión de volumen. Con [usarPotencial] usa la
     * forma potencial ajustada, si la hay; si no, la expresión algebraica de la conversión.
     * La desviación logarítmica combina el error declarado de la ecuación de volumen con el
     * del ajuste potencial.
     */
    fun ecuacionDe(
        c: AlometriaLocal.Conversion,
        nombre: String,
        especies: Set<String>,
        usarPotencial: Boolean,
        /** Error de la ecuación de volumen (%); los valores negativos cuentan como cero. */
        errorDeLaEcuacionPct: Double
    ): EcuacionLocal {
        val pot = if (usarPotencial) c.potencial else null
        // The percentage error becomes a log-scale deviation; for example, 10% gives ln(1.10) ≈
        // 0.0953.
        val sEcuacion = ln(1.0 + errorDeLaEcuacionPct.coerceAtLeast(0.0) / 100.0)
        // Errores independientes en escala logarítmica: se suman en cuadratura.
        val seCalculable = sqrt(sEcuacion * sEcuacion + (pot?.sigmaLog ?: 0.0) * (pot?.sigmaLog ?: 0.0))
        return EcuacionLocal(
            nombre, especies.map { llave(it) }.toSet(),
            pot?.expresion ?: c.algebraica,
            pot?.forma?.expresion ?: AlometriaLocal.Forma.CONVERSION.expresion,
            seCalculable,
            c.dominio.dapMinCm, c.dominio.dapMaxCm,
            c.dominio.alturaMinM, c.dominio.alturaMaxM,
            c.densidad, c.fuenteDensidad,
            c.factorExpansion,
            pot?.rmse ?: 0.0, 0, 2
        )
    }

}
