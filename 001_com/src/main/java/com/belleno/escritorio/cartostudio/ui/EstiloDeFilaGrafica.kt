/*
 * Maps a table row index to the style that the model's estiloDeFila returns for that row.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.simbologia.EstiloDeElemento

internal class EstiloDeFilaGrafica(private val modeloGra: DialogosDeCapa.TablaDeClases) : (Int) -> EstiloDeElemento {
    override fun invoke(i: Int): EstiloDeElemento = modeloGra.estiloDeFila(i)
}
