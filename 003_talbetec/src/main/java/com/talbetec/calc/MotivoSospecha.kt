/*
 * Four constants of a closed enum naming suspect reasons.
 */
package com.talbetec.calc

enum class MotivoSospecha {
    MAS_QUE_EL_DAP,
    ROMPE_EL_ESTRECHAMIENTO,
    FUERA_DE_LA_TENDENCIA,
    ALTURA_REPETIDA,
}
