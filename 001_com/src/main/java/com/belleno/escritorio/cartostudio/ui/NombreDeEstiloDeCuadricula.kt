package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.EstiloDeCuadricula

/**
 * Maps a grid style to its nombre for display.
 */
internal object NombreDeEstiloDeCuadricula : (EstiloDeCuadricula) -> String {
    // Nombre legible de un estilo de rejilla ('EstiloDeCuadricula')
    override fun invoke(estilo: EstiloDeCuadricula): String = estilo.nombre
}
