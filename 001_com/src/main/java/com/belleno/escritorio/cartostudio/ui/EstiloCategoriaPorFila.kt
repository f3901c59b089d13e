/*
 * Maps a table row index to the style of the category at that index in the model's list.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.simbologia.EstiloDeElemento

internal class EstiloCategoriaPorFila(private val modeloCat: DialogosDeCapa.TablaDeClases) : (Int) -> EstiloDeElemento {
    override fun invoke(i: Int): EstiloDeElemento = modeloCat.categorias[i].estilo
}
