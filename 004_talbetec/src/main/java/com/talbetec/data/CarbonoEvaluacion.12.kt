package com.talbetec.data

object CarbonoEvaluacion {

    /** Método de cálculo de biomasa aérea disponible. */
    enum class MetodoBiomasa(val etiqueta: String) {
        VOLUMEN("Volumen × densidad × factor de expansión (IPCC, 2006)"),
        CHAVE_2014("Alométrica pantropical de Chave et al. (2014)"),
        /**
         * This is the default biomass method in Parametros; the label splits trees by leaf type,
         * with broadleaves using the allometric equation and conifers using volume.
         */
        MIXTO("Chave et al. (2014) en latifoliadas y volumen en coníferas")
    }

    enum class MetodoRaices(val etiqueta: String) {
        /**
         * This is the default in Parametros, so below-ground biomass is left out unless another
         * method is chosen.
         */
        NINGUNO("No se estima"),
        /**
         * Pairs with razonRaizVastago in Parametros, which is null by default, so choosing this
         * method means setting that ratio too.
         */
        RAZON("Razón raíz-vástago declarada"),
        MOKANY_2006("Mokany et al. (2006)")
    }

    /** Conjunto de parámetros del cálculo de carbono. */
    data class Parametros(
        val metodoBiomasa: MetodoBiomasa = MetodoBiomasa.MIXTO,
        val metodoRaices: MetodoRaices = MetodoRaices.NINGUNO,
        val densidadConifera: Double = 0.45,
        val densidadLatifoliada: Double = 0.60,
        /** Densidad de la madera por especie. */
        val densidadPorEspecie: Map<String, Double> = emptyMap(),
        /** Procedencia de la densidad de cada especie (especie → cita). */
        val fuenteDensidad: Map<String, String> = emptyMap(),
        /** Factor de expansión de biomasa. */
        val factorDeExpansion: Double = 1.3,
        /** Fracción de carbono de la biomasa seca. */
        val fraccionDeCarbono: Double = 0.47,
        /** Razón raíz-vástago declarada (m_raíz/m_vástago). */
        val razonRaizVastago: Double? = null,
        /** Incertidumbres del cálculo. */
        val incertidumbres: Incertidumbres = Incertidumbres(),
        /** Ecuación local opcional. */
        val ecuacionLocal: EcuacionLocal? = null
    )

    /**
     * Dimensionado del muestreo: error actual frente a la meta, parcelas necesarias y
     * reparto por estrato.
     */
    data class PlanDeMuestreo(
        val parcelas: Int,
        val confianza: Double,
        val metaPct: Double,
        val errorActualPct: Double?,
        val coeficienteVariacionPct: Double?,
        val necesarias: Int?,
        val faltan: Int?,
        val porEstrato: List<AsignacionEstrato>,
        val cumple: Boolean
    )
}
