package com.talbetec.data.coordenadas

/** Indica si el índice de la fila está entre las saltadas. */
private class EstaSaltada(
    private val saltadas: Set<Int>,
) : (ImportadorDeCoordenadas.FilaDeDatos) -> Boolean {
    /**
     * Tests fila.indice, so the set must hold the rows' own indices.
     */
    override fun invoke(fila: ImportadorDeCoordenadas.FilaDeDatos): Boolean = fila.indice in saltadas
}
