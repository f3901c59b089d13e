package com.talbetec.data.squareplot

/**
 * Volumen resuelto frente a motivo de quedarse sin él.
 */
data class ResolucionDeVolumen(
    val resuelto: SquareVolumeResolution?,
    val motivo: MotivoSinVolumen?,
)
