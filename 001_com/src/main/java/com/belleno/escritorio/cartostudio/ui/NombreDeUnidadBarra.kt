package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.UnidadDeBarra

/**
 * Maps a scale bar unit to its nombre for display.
 */
private object NombreDeUnidadBarra : (UnidadDeBarra) -> String {
    // Nombre legible de una unidad de la barra de escala
    override fun invoke(unidad: UnidadDeBarra): String = unidad.nombre
}
