package com.talbetec.data.squareplot

/**
 * Métricas agregadas de una unidad de muestreo (plot o subplot),
 * totales y por hectárea.
 */
data class SquareSamplingUnitResult(
    val plotId: String,
    val subplotId: String?,
    val areaM2: Double,
    val individuals: Int,
    val speciesRichness: Int,
    val speciesCounts: Map<String, Int>,
    val densityHa: Double,
    val basalAreaM2: Double,
    val basalAreaM2Ha: Double,
    val volumeM3: Double?,
    val volumeM3Ha: Double?,
    val volumeResolvedTrees: Int,
    val volumeMissingTrees: Int,
    val diversity: SquareDiversityResult
)
