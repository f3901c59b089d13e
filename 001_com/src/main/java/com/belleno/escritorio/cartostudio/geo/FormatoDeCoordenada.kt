package com.belleno.escritorio.cartostudio.geo

/**
 * Formato en que se muestran las coordenadas.
 */
enum class FormatoDeCoordenada(val clave: String, val nombre: String) {
    /** Metros del sistema proyectado. Es el valor por defecto. */
    METROS("metros", "Metros (UTM)"),
    /** Grados decimales. */
    DECIMAL("decimal", "Grados decimales"),
    /** Grados, minutos y segundos. */
    GMS("gms", "Grados, minutos y segundos");

    companion object {
        /**
         * A null or unknown key falls back to METROS.
         */
        fun deClave(c: String?): FormatoDeCoordenada =
            entries.firstOrNull { it.clave == c } ?: METROS
    }
}
