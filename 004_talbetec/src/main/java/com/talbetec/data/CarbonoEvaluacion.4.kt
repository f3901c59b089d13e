package com.talbetec.data

import kotlin.math.sqrt

object CarbonoEvaluacion {
    // ── Tipos de entrada ──────────────────────────────────────────────────

    /** Diseño de la evaluación; decide qué fuentes de error aplican. */
    enum class Diseno {
        PARCELAS,
        CENSO,
        ARBOLES,
    }

    // ── Resultado ─────────────────────────────────────────────────────────

    private fun porEstrato(entrada: Entrada, unidades: List<PorUnidad>): List<PorEstrato> {
        if (entrada.diseno != Diseno.PARCELAS || unidades.isEmpty()) {
            return emptyList()
        }
        val w = pesos(entrada, unidades)
        return unidades.groupBy { it.unidad.estrato }.map { (estrato, delEstrato) ->
            val valores = delEstrato.map { it.co2eHa }
            val media = valores.average()
            // A stratum with a single plot has no standard error, because n - 1 would be zero.
            val ee = if (valores.size > 1) {
                sqrt(valores.sumOf { (it - media) * (it - media) } / (valores.size - 1))
            } else {
                null
            }
            PorEstrato(
                estrato = estrato,
                parcelas = delEstrato.size,
                superficieHa = entrada.superficieEstratoHa[estrato]?.takeIf { it > 0.0 },
                peso = w[estrato],
                mediaT = media,
                errorEstandarT = ee,
            )
        }.sortedBy { it.estrato }
    }

    // ── Incertidumbre ─────────────────────────────────────────────────────

    /** Una fuente de error, las que pueden aplicar a una evaluación concreta. */
    private enum class Fuente(val nombre: String) {
        MUESTREO("Error de muestreo entre parcelas"),
        DENSIDAD("Densidad de la madera"),
        EXPANSION("Factor de expansión de biomasa"),
        FRACCION("Fracción de carbono"),
        MODELO("Error del modelo alométrico"),
        LOCAL("Error de la ecuación alométrica propia"),
        RAICES("Biomasa subterránea"),
    }

    /** Cómo se estima la biomasa subterránea que no se ha medido. */
    enum class MetodoRaices(val etiqueta: String) {
        /** No se añade biomasa subterránea. */
        NINGUNO("No se estima"),

        /** Raíz-vástago fijada por el usuario. */
        RAZON("Razón raíz-vástago declarada"),

        /** Mokany et al. (2006). */
        MOKANY_2006("Mokany et al. (2006)"),
    }

    private fun montecarlo(ev: Evaluacion): Incertidumbre? {
        val u = ev.parametros.incertidumbres
        val iteraciones = u.iteraciones.coerceIn(200, 20_000)

        val fuentes = Fuente.values().filter { activa(it, ev) }
        val todas = simular(ev, fuentes.toSet(), iteraciones, u.semilla) ?: return null
        val media = todas.average()
        // A non-positive mean would make every percentage below meaningless or divide by zero.
        if (media <= 0.0) {
            return null
        }
        val desv = sqrt(todas.sumOf { (it - media) * (it - media) } / (todas.size - 1))
        val ordenadas = todas.sorted()
        // With confianza 0.90, alfa is 0.05, so the bounds fall at the 5th and 95th percentiles.
        // Despite their names, frontera5 and frontera95 follow confianza.
        val alfa = ((1.0 - u.confianza) / 2.0)
        val frontera5 = montecarloPercentil(ordenadas, alfa)
        val frontera95 = montecarloPercentil(ordenadas, 1.0 - alfa)

        // Incertidumbre aislada de cada fuente: cuánto varía la masa variando sólo esa fuente.
        // El reparto se hace sobre la suma de esas varianzas aisladas.
        val varianzas = fuentes.associateWith { fuente ->
            val solo = simular(ev, setOf(fuente), (iteraciones / 2).coerceAtLeast(200), u.semilla + fuente.ordinal + 1L)
            if (solo == null) {
                0.0
            } else {
                val mm = solo.average()
                solo.sumOf { (it - mm) * (it - mm) } / (solo.size - 1)
            }
        }
        // Shares are taken over the sum of isolated variances, not the joint variance, so they add
        // up to 100 whenever that sum is positive.
        val totalVarianza = varianzas.values.sum()
        val contribuciones = fuentes.map { fuente ->
            Contribucion(
                nombre = fuente.nombre,
                incertidumbreHaPct = sqrt(varianzas.getValue(fuente)) / media * 100.0,
                reparto = if (totalVarianza > 0.0) varianzas.getValue(fuente) / totalVarianza * 100.0 else 0.0,
            )
        }.sortedByDescending { it.reparto }

        // The fixed 5/95 and 2.5/97.5 percentiles are reported alongside the confianza bounds.
        return Incertidumbre(
            if (usaHectarea(ev)) "t CO2e/ha" else "t CO2e",
            media,
            desv,
            montecarloPercentil(ordenadas, 0.05),
            montecarloPercentil(ordenadas, 0.95),
            montecarloPercentil(ordenadas, 0.025),
            montecarloPercentil(ordenadas, 0.975),
            (frontera95 - frontera5) / 2.0 / media * 100.0,
            u.confianza,
            frontera5,
            contribuciones,
            iteraciones,
            u.semilla,
            frontera95,
        )
    }

    /** El resultado va por hectárea cuando el diseño es por parcelas y hay unidades. */
    private fun usaHectarea(ev: Evaluacion): Boolean {
        return ev.entrada.diseno == Diseno.PARCELAS && ev.porUnidad.isNotEmpty()
    }

    /** Una fuente participa sólo si en la entrada hay con qué cuantificarla. */
    private fun activa(f: Fuente, ev: Evaluacion): Boolean {
        return when (f) {
            Fuente.MUESTREO -> usaHectarea(ev) && ev.porHectarea?.errorEstandar != null
            Fuente.DENSIDAD -> true
            Fuente.EXPANSION -> ev.porVolumen > 0
            Fuente.FRACCION -> true
            Fuente.MODELO -> ev.porChave > 0
            Fuente.LOCAL -> ev.porLocal > 0
            Fuente.RAICES -> ev.biomasaSubterraneaT != null ||
                (ev.parametros.metodoRaices != MetodoRaices.NINGUNO &&
                    ev.porUnidad.any { it.biomasaSubterraneaHa != null })
        }
    }
}
