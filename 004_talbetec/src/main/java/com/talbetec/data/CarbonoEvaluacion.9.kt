package com.talbetec.data

object CarbonoEvaluacion {

    /**
     * Declaration order fixes each design's ordinal, so reordering changes any ordinal-based
     * value.
     */
    enum class Diseno { PARCELAS, CENSO, ARBOLES }

    /**
     * Units and stratum areas default to empty and project area to null, so a name, a design and a
     * tree list alone build a valid input.
     */
    data class Entrada(
        val nombre: String,
        val diseno: Diseno,
        val arboles: List<Arbol>,
        val unidades: List<Unidad> = emptyList(),
        val superficieEstratoHa: Map<String, Double> = emptyMap(),
        val superficieProyectoHa: Double? = null
    )

    /** Resultado por hectárea; los datos de error pueden faltar (nulos). */
    data class Estimacion(
        val co2eHa: Double,
        val carbonoHa: Double,
        val biomasaHa: Double,
        val errorEstandar: Double?,
        val gradosLibertad: Int?,
        val t: Double?,
        val errorMuestreoPct: Double?,
        val estratificada: Boolean
    )

    /**
     * Ecuación local acotada por rango dimensional (DAP y altura). Porta su
     * expresión y su sigma log propios, más su densidad y la fuente de esta.
     * El nivel IPCC es 3 por defecto.
     */
    data class EcuacionLocal(
        val nombre: String,
        val especies: Set<String>,
        val expresion: String,
        val forma: String,
        val sigmaLog: Double,
        val dapMinCm: Double,
        val dapMaxCm: Double,
        val alturaMinM: Double,
        val alturaMaxM: Double,
        val densidad: Double,
        val fuenteDensidad: String,
        val factorExpansion: Double,
        val rmseT: Double,
        val arboles: Int,
        val nivelIpcc: Int = 3
    )
}
