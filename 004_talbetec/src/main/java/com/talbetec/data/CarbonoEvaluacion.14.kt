package com.talbetec.data

class CarbonoEvaluacion {

    enum class Diseno {
        PARCELAS,
        CENSO,
        ARBOLES
    }

    data class Unidad(
        val id: String,
        val nombre: String,
        val estrato: String,
        val superficieHa: Double
    )

    // ── Criterios de especie y método de cálculo ──
    enum class MetodoBiomasa(val etiqueta: String) {
        VOLUMEN("Volumen × densidad × factor de expansión (IPCC, 2006)"),
        CHAVE_2014("Alométrica pantropical de Chave et al. (2014)"),
        MIXTO("Chave et al. (2014) en latifoliadas y volumen en coníferas")
    }

    enum class MetodoRaices(val etiqueta: String) {
        /**
         * With this choice below-ground biomass is not estimated.
         */
        NINGUNO("No se estima"),
        RAZON("Razón raíz-vástago declarada"),
        MOKANY_2006("Mokany et al. (2006)")
    }

    // Fuentes de error de la estimación de carbono
    private enum class Fuente(val nombre: String) {
        MUESTREO("Error de muestreo entre parcelas"),
        DENSIDAD("Densidad de la madera"),
        EXPANSION("Factor de expansión de biomasa"),
        FRACCION("Fracción de carbono"),
        MODELO("Error del modelo alométrico"),
        LOCAL("Error de la ecuación alométrica propia"),
        RAICES("Biomasa subterránea")
    }

    /**
     * Has no MIXTO counterpart, so each value names exactly one method.
     */
    enum class MetodoUsado { VOLUMEN, CHAVE, LOCAL }
}
