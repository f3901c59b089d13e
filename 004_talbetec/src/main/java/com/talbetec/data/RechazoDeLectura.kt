package com.talbetec.data

/**
 * Por qué una lectura entrante NO se usó como posición.
 */
enum class RechazoDeLectura {
    /**
     * Reordering these constants changes their ordinal values.
     */
    COORDENADA_INVALIDA,
    ANTIGUA_O_FUTURA,
    PRECISION_INSERVIBLE,
    RED_CON_SATELITAL_FRESCO,
    GRUESA_CON_SATELITAL_FRESCO,
    DESORDENADA,
    SALTO_SIN_CONFIRMAR,
    SALTO_CON_LECTURA_PEOR,
    REPETIDA_MIENTRAS_SE_CAMINA
}
