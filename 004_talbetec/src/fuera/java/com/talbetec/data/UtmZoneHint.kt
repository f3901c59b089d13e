package com.talbetec.data

/** Sugerencia de zona UTM.
 *  - [zone] número de zona.
 *  - [northern] hemisferio norte si es true.
 *  - [gtm] true si se recomienda GTM en lugar de la zona genérica. */
data class UtmZoneHint(
    val zone: Int,
    val northern: Boolean,
    val gtm: Boolean = false
)
