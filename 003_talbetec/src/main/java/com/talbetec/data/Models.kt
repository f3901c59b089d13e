package com.talbetec.data

fun AnalysisType.defaultPrompt(customPrompt: String = ""): String =
    if (this == AnalysisType.ANALISIS_PERSONALIZADO) customPrompt.ifBlank { prompt } else prompt

const val AUTO_UTM_CRS = "AUTO:UTM"

/**
 * Límite máximo de precisión horizontal (en metros) para capturar un punto.
 */
const val MAX_SAFE_GPS_HORIZONTAL_ACCURACY_M = 5.0

/**
 * Promedio estático fiable: al menos 10 muestras y 20 s de promediado, precisión mostrada
 * finita entre 1 y 5 m y precisión bruta finita entre 0 y 30 m.
 */
fun GpsSnapshot.hasReliableStaticAverage(): Boolean =
    samplesUsed >= 10 &&
        averagingSeconds >= 20 &&
        displayAccuracy.isFinite() && displayAccuracy in 1.0..MAX_SAFE_GPS_HORIZONTAL_ACCURACY_M &&
        rawAccuracy.isFinite() && rawAccuracy in 0.0..30.0

/**
 * Capture uses the same figure the indicator shows.
 */
fun GpsSnapshot.captureAccuracyMeters(): Double = indicatorAccuracyMeters()

/** Usa la precisión mostrada si es válida y positiva; si no, la bruta. */
fun GpsSnapshot.indicatorAccuracyMeters(): Double =
    if (displayAccuracy.isFinite() && displayAccuracy > 0.0) displayAccuracy else rawAccuracy

/**
 * If display accuracy is NaN or zero, raw decides: display NaN with raw 4.2 passes, raw 6.0 fails.
 * Zero, negative or NaN results always fail.
 */
fun GpsSnapshot.hasSafeCaptureAccuracy(): Boolean {
    val mostrado = indicatorAccuracyMeters()
    return mostrado.isFinite() && mostrado > 0.0 && mostrado <= MAX_SAFE_GPS_HORIZONTAL_ACCURACY_M
}
