package com.talbetec.data

/**
 * Resultado de validar un valor escrito por el usuario antes de guardarlo.
 *
 * [valor] es el texto a guardar. Si [problema] es no nulo, el texto NO se acepta
 * y [problema] describe el motivo.
 */
data class ValorDeCampo(
    val valor: String,
    val problema: String? = null
) {
    /**
     * True only when problema is null; valor itself is never inspected.
     */
    val valido: Boolean get() = problema == null
}
