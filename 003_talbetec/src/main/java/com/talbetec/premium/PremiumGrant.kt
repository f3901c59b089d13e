package com.talbetec.premium

/**
 * Concesión de Premium firmada por el servidor (RS256, JWS compacto).
 * La app solo necesita la clave pública para verificarla.
 */
data class PremiumGrant(
    val premium: Boolean,
    val userId: String,
    val deviceId: String,
    val expiraEl: Long,
)
