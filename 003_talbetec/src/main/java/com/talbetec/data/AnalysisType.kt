package com.talbetec.data

import java.util.UUID

/** Tipo de análisis que se pide a la IA, con el texto que lo encarga. */
enum class AnalysisType(val prompt: String) {
    ANALISIS_PERSONALIZADO("Análisis personalizado sin texto adicional."),
}

/** Un análisis hecho por la IA: qué se pidió y qué respondió. */
data class AiAnalysis(
    val id: String = UUID.randomUUID().toString(),
    val tipo: AnalysisType,
    val pedido: String,
    val respuesta: String,
    val createdAt: Long = System.currentTimeMillis(),
)
