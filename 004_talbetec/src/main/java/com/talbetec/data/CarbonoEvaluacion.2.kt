package com.talbetec.data

import kotlin.math.sqrt

object CarbonoEvaluacion {

    enum class Diseno {
        PARCELAS,
        CENSO,
        ARBOLES
    }

    /** Cómo se estima la biomasa de raíces. */
    enum class MetodoRaices(val etiqueta: String) {
        /** No se estima biomasa de raíces. */
        NINGUNO("No se estima"),
        /** Razón raíz-vástago declarada. */
        RAZON("Razón raíz-vástago declarada"),
        /** Función de Mokany et al. (2006). */
        MOKANY_2006("Mokany et al. (2006)")
    }

    // Biomasa de raíces por hectare de una unidad a partir de su biomasa aérea por hectare.
    private fun raicesHa(aereaHa: Double, p: Parametros): Double? = when (p.metodoRaices) {
        MetodoRaices.NINGUNO -> null
        MetodoRaices.RAZON -> {
            val r = p.razonRaizVastago
            // A missing, non-finite or non-positive ratio means no roots are estimated.
            if (r != null && r.isFinite() && r > 0) aereaHa * r else null
        }
        MetodoRaices.MOKANY_2006 -> mokany2006(aereaHa)
    }

    private fun porUnidad(
        entrada: Entrada,
        calculados: List<ArbolCalculado>,
        p: Parametros
    ): List<PorUnidad> {
        if (entrada.diseno == Diseno.ARBOLES) return emptyList()
        val agregados = calculados.filter { it.biomasaAereaT != null }.groupBy { it.arbol.unidad }
        // Units with zero area are skipped to avoid dividing by zero. Units with no valid trees
        // give 0 t/ha.
        return entrada.unidades.filter { it.superficieHa > 0 }.map { u ->
            val suyos = agregados[u.id].orEmpty()
            // This cannot be null because of the filter above.
            val aerea = suyos.sumOf { it.biomasaAereaT!! }
            val aereaHa = aerea / u.superficieHa
            val subterraneaHa = raicesHa(aereaHa, p)
            val carbonoHa = (aereaHa + (subterraneaHa ?: 0.0)) * p.fraccionDeCarbono
            PorUnidad(
                u,
                suyos.size,
                aereaHa,
                subterraneaHa,
                carbonoHa,
                carbonoHa * 3.6666666666666665 // C a CO2e (44/12)
            )
        }
    }

    // Raíces del total del proyecto. Con razón declarada se aplica directo a la aérea total.
    // Con Mokany se agregan por unidad, porque las raíces se calculan unidad a unidad.
    private fun subterraneaTotal(
        entrada: Entrada,
        aerea: Double,
        unidades: List<PorUnidad>,
        p: Parametros
    ): Double? = when (p.metodoRaices) {
        MetodoRaices.NINGUNO -> null
        MetodoRaices.RAZON -> {
            val r = p.razonRaizVastago
            if (r != null && r.isFinite() && r > 0) aerea * r else null
        }
        MetodoRaices.MOKANY_2006 ->
            if (unidades.isEmpty()) null
            else unidades.sumOf { (it.biomasaSubterraneaHa ?: 0.0) * it.unidad.superficieHa }
    }

    // Superficie total del proyecto. Orden de prioridad:
    // 1) parcelas con más de un estrato, todos con área declarada: suma de sus áreas;
    // 2) superficie de proyecto declarada por el usuario;
    // 3) parcelas con un solo estrato de área declarada: su área;
    // 4) censo: suma de las áreas de todos los bloques.
    private fun superficieDelProyecto(entrada: Entrada): Double? {
        val estratos = entrada.unidades.map { it.estrato }.distinct()
        val estratificadoCompleto = estratos.isNotEmpty() &&
            estratos.all { (entrada.superficieEstratoHa[it] ?: 0.0) > 0 }
        // This is deferred so getValue only runs once every stratum is known to have a positive
        // area.
        val sumaEstratos = { estratos.sumOf { entrada.superficieEstratoHa.getValue(it) } }
        val declarada = entrada.superficieProyectoHa
        return when {
            // A full multi-stratum area outranks the declared total, while a single stratum only
            // counts when no total is declared.
            entrada.diseno == Diseno.PARCELAS && estratificadoCompleto && estratos.size > 1 -> sumaEstratos()
            declarada != null && declarada > 0 -> declarada
            entrada.diseno == Diseno.PARCELAS && estratificadoCompleto -> sumaEstratos()
            entrada.diseno == Diseno.CENSO ->
                entrada.unidades.sumOf { it.superficieHa }.takeIf { it > 0 }
            else -> null
        }
    }

    // Pesos de los estratos = su participación en el área del proyecto. Solo se pueden
    // calcular si el proyecto es estratificado y todos los estratos tienen area declarada.
    // Con un solo estrato les toca todo el proyecto: no hay nada que ponderar.
    private fun pesos(entrada: Entrada, unidades: List<PorUnidad>): Map<String, Double>? {
        val estratos = unidades.map { it.unidad.estrato }.distinct()
        // Weights use only the strata of units that have a positive area.
        if (estratos.size < 2) return null
        if (!estratos.all { (entrada.superficieEstratoHa[it] ?: 0.0) > 0 }) return null
        val totalArea = estratos.sumOf { entrada.superficieEstratoHa.getValue(it) }
        return estratos.associateWith { entrada.superficieEstratoHa.getValue(it) / totalArea }
    }

    /** Media, su error estándar y los grados de libertad. */
    private class Resumen(val media: Double, val ee: Double?, val gl: Int?)

    private fun resumir(valores: List<Pair<String, Double>>, pesos: Map<String, Double>?): Resumen {
        /**
         * With no values the mean is 0, not NaN.
         */
        if (valores.isEmpty()) return Resumen(0.0, null, null)

        // Sin pesos de estrato: un solo universo.
        if (pesos == null) {
            val n = valores.size
            val media = valores.sumOf { it.second } / n
            if (n < 2) return Resumen(media, null, null)
            val s2 = valores.sumOf { (it.second - media) * (it.second - media) } / (n - 1)
            // For values 2, 4 and 6, the mean is 4, s² is 4, ee is √(4/3) ≈ 1.15 and gl is 2.
            val ee = sqrt(s2 / n)
            return Resumen(media, ee, n - 1)
        }

        // Muestreo estratificado: cada estrato pesa su fracción del área del proyecto.
        val porEstrato = valores.groupBy({ it.first }, { it.second })
        var media = 0.0
        var varianzaMedia = 0.0 // varianza del valor medio global
        var wilson_num = 0.0 // numerador de Welch-Satterthwaite
        var wilson_den = 0.0 // denominador de Welch-Satterthwaite
        var calculable = true

        for ((estrato, ys) in porEstrato) {
            // A stratum missing from the weights adds nothing to the mean or the variance, but
            // with one unit it still blocks the error.
            val w = pesos[estrato] ?: 0.0
            val n = ys.size
            val m = ys.average()
            media += w * m
            if (n < 2) {
                calculable = false // un estrato con una sola unidad no tiene varianza propia
                continue
            }
            val s2 = ys.sumOf { (it - m) * (it - m) } / (n - 1)
            // This stratum's share of the variance of the weighted mean is w²·s²/n.
            val contribucion = w * w / n * s2
            varianzaMedia += contribucion
            wilson_num += contribucion
            wilson_den += contribucion * contribucion / (n - 1)
        }

        /**
         * A single one-unit stratum drops the standard error and degrees of freedom for the whole
         * project, but the weighted mean is still returned.
         */
        if (!calculable) return Resumen(media, null, null)

        // Fórmula de Welch-Satterthwaite para los grados de libertad efectivos.
        val gl = if (wilson_den > 0) (wilson_num * wilson_num / wilson_den).toInt().coerceAtLeast(1) else null
        return Resumen(media, sqrt(varianzaMedia), gl)
    }
}
