package com.talbetec.data.squareplot

/**
 * Estadística entre sitios de muestreo por métrica: individuos, área basal y volumen por hectárea.
 */
data class SquareBetweenPlotStatistics(
    val individualsPerHa: SquareMetricStatistics,
    val basalAreaM2Ha: SquareMetricStatistics,
    val volumeM3Ha: SquareMetricStatistics?,
)
