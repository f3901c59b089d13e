package com.talbetec.calc

/**
 * Árboles seccionados de una misma especie.
 */
data class GrupoDeEspecie(
    val codigo: String,
    val nombre: String,
    val arboles: List<ArbolSeccionado>,
) {
    /** Número de árboles del grupo. */
    val n: Int get() = arboles.size
}
