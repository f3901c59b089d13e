package com.talbetec.data

object CarbonoEvaluacion {

    data class Evaluacion(
        val entrada: Entrada,
        val parametros: Parametros,
        val arboles: List<ArbolCalculado>,
        val conBiomasa: Int,
        val sinBiomasa: Int,
        val porChave: Int,
        val porVolumen: Int,
        val porLocal: Int,
        val fueraDelDominioLocal: Int,
        val respaldoPorVolumen: Int,
        val biomasaAereaT: Double,
        val biomasaSubterraneaT: Double?,
        val biomasaTotalT: Double,
        val carbonoT: Double,
        val co2eT: Double,
        val porEspecie: List<PorEspecie>,
        val porClase: List<PorClase>,
        val porUnidad: List<PorUnidad>,
        val porEstrato: List<PorEstrato>,
        val porHectarea: Estimacion?,
        val superficieProyectoHa: Double?,
        val co2eProyectoT: Double?,
        val incertidumbre: Incertidumbre?,
        val arbolesConDensidadPropia: Int,
        val arbolesNoReconocidos: Int
    ) {
        fun nivel(): String = when {
            // Must stay first: with no trees carrying biomass, the density check below would pass
            // as 0 >= 0 and report Nivel 2.
            conBiomasa == 0 -> "sin datos"
            // A full Nivel 3 needs the local equation declared IPCC tier 3, and it must cover
            // every tree with biomass. A null equation never matches.
            porLocal > 0 && parametros.ecuacionLocal?.nivelIpcc == 3 &&
                porLocal >= conBiomasa ->
                "Nivel 3 (ecuación alométrica propia del sitio)"
            // Partial Nivel 3 outranks any density level, even when density covers all trees.
            porLocal > 0 && parametros.ecuacionLocal?.nivelIpcc == 3 ->
                "Nivel 3 en $porLocal de $conBiomasa árboles " +
                    "(ecuación alométrica propia del sitio)"
            // Con densidad propia en todos los árboles es Nivel 2; si solo en algunos,
            // sigue siendo Nivel 1.
            arbolesConDensidadPropia >= conBiomasa -> "Nivel 2 (densidad de madera propia de cada especie)"
            arbolesConDensidadPropia > 0 ->
                "Nivel 1 con densidad propia en $arbolesConDensidadPropia de $conBiomasa árboles"
            else -> "Nivel 1 (densidad de madera por defecto del IPCC)"
        }
    }

    /**
     * nombre holds the readable label of each uncertainty source.
     */
    private enum class Fuente(val nombre: String) {
        MUESTREO("Error de muestreo entre parcelas"),
        DENSIDAD("Densidad de la madera"),
        EXPANSION("Factor de expansión de biomasa"),
        FRACCION("Fracción de carbono"),
        MODELO("Error del modelo alométrico"),
        LOCAL("Error de la ecuación alométrica propia"),
        RAICES("Biomasa subterránea")
    }
}
