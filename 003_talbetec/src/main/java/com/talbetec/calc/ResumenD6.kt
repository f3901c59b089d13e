package com.talbetec.calc

/**
 * Cuántos árboles de la muestra ya fueron medidos a 6 m.
 */
data class ResumenD6(
    val total: Int,
    val conD6: Int,
    val faltaMedir: Int,
    val noLlegan: Int,
) {
    // Las formas con d₆ solo compiten si hay al menos MINIMO_PARA_COMPETIR
    // árboles medidos a 6 m.
    val suficientesParaCompetir: Boolean get() = conD6 >= MINIMO_PARA_COMPETIR

    companion object {
        /**
         * Inclusive threshold: with exactly five trees measured at 6 m, the d₆ forms compete.
         */
        const val MINIMO_PARA_COMPETIR = 5
    }
}
