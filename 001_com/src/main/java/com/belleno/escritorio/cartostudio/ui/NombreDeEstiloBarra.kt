package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.EstiloDeBarra

/**
 * Maps a scale bar style to its nombre for display.
 */
private object NombreDeEstiloBarra : (EstiloDeBarra) -> String {
    // Nombre legible de un estilo de la barra de escala
    override fun invoke(estilo: EstiloDeBarra): String = estilo.nombre
}
