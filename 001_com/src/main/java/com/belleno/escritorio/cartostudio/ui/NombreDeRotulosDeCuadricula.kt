package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.RotulosDeCuadricula

/**
 * Maps a coordinate label mode to its nombre for display.
 */
internal object NombreDeRotulosDeCuadricula : (RotulosDeCuadricula) -> String {
    // Nombre legible del modo de etiquetas de coordenadas
    override fun invoke(rotulos: RotulosDeCuadricula): String = rotulos.nombre
}
