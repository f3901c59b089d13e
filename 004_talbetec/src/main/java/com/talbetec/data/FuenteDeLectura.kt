package com.talbetec.data

/**
 * De qué tipo es la última lectura de posición, según el proveedor que la entregó.
 */
enum class FuenteDeLectura {
    /** Satélite. */
    GPS,

    /** El proveedor fusionado. */
    FUSIONADO,

    /** Posición por la red. */
    RED,

    /** Lecturas pasivas, pedidas por otras apps. */
    PASIVO,

    /** Sin proveedor conocido. */
    DESCONOCIDA,

    /** Cualquier otro proveedor. */
    OTRA,
    ;

    companion object {
        /**
         * The match is exact and case-sensitive against the Android provider names. Any other
         * string becomes OTRA and null becomes DESCONOCIDA.
         */
        fun deProveedor(proveedor: String?): FuenteDeLectura = when (proveedor) {
            "gps" -> GPS
            "fused" -> FUSIONADO
            "network" -> RED
            "passive" -> PASIVO
            null -> DESCONOCIDA
            else -> OTRA
        }
    }
}
