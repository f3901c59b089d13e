package com.belleno.escritorio.cartostudio.datos

/** Capa en cuadrícula (raster/malla). La malla guarda los nudos como pares (x, y) seguidos,
 *  fila a fila. */
data class RasterDeCapa(
    val archivo: String,
    val descripcionCrs: String,
    val anchoPx: Int,
    val altoPx: Int,
    val columnasMalla: Int,
    val filasMalla: Int,
    val malla: List<Double>
) {
    /** Nudo (i, j) de la malla como par (x, y). */
    fun nudo(i: Int, j: Int): Pair<Double, Double> {
        // Two values per node, row by row: with 3 columns, node (1, 2) starts at 2 × 7 = 14.
        val indice = 2 * (j * columnasMalla + i)
        return malla[indice] to malla[indice + 1]
    }
}
