package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.geo.TipoDeCuadricula

/**
 * Maps a grid type to its nombre for display.
 */
internal object NombreDeTipoDeCuadricula : (TipoDeCuadricula) -> String {
    // Nombre legible de un tipo de rejilla
    override fun invoke(tipo: TipoDeCuadricula): String = tipo.nombre
}
