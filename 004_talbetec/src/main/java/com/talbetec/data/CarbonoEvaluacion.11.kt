package com.talbetec.data

object CarbonoEvaluacion {
    /** Resultado de una evaluación de incertidumbre Monte Carlo. */
    data class Incertidumbre(
        val unidad: String,
        val media: Double,
        val desviacion: Double,
        val inferior90: Double,
        val superior90: Double,
        val inferior95: Double,
        val superior95: Double,
        val relativaPct: Double,
        val confianza: Double,
        val conservadora: Double,
        val contribuciones: List<Contribucion>,
        val iteraciones: Int,
        val semilla: Long,
        // Por defecto, el límite superior del intervalo del 90 %.
        val superior: Double = superior90
    )

    /**
     * Fields ending in Pct are percentages, so 20.0 means 20 %, while confianza is a fraction
     * (0.90) and sigmaChave is not a percentage.
     */
    data class Incertidumbres(
        val densidadGrupoPct: Double = 20.0,
        val densidadPropiaPct: Double = 10.0,
        val factorExpansionPct: Double = 15.0,
        val fraccionCarbonoPct: Double = 4.0,
        val raicesPct: Double = 25.0,
        val sigmaChave: Double = 0.357,
        val confianza: Double = 0.90,
        val iteraciones: Int = 2000,
        val semilla: Long = 20261018L
    )

    /** Selección explícita de la ecuación alométrica. */
    enum class MetodoBiomasa(val etiqueta: String) {
        /**
         * Each etiqueta is display text, so compare the constants rather than these strings.
         */
        VOLUMEN("Volumen × densidad × factor de expansión (IPCC, 2006)"),
        CHAVE_2014("Alométrica pantropical de Chave et al. (2014)"),
        MIXTO("Chave et al. (2014) en latifoliadas y volumen en coníferas")
    }

    /** Método explícito de estimación de fracción de raíz. */
    enum class MetodoRaices(val etiqueta: String) {
        NINGUNO(
            "No se estima"
        ),
        RAZON(
            "Razón raíz-vástago declarada"
        ),
        MOKANY_2006(
            "Mokany et al. (2006)"
        )
    }

    /**
     * LOCAL has no counterpart in MetodoBiomasa, and MIXTO has none here, so these two enums
     * cannot be mapped one to one.
     */
    enum class MetodoUsado { VOLUMEN, CHAVE, LOCAL }
}
