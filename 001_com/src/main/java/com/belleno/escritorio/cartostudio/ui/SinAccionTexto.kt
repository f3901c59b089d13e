package com.belleno.escritorio.cartostudio.ui

// No hace nada con el texto recibido.
internal object SinAccionTexto : (String) -> Unit {
    /**
     * Fits any (String) -> Unit slot where the text should be ignored.
     */
    override fun invoke(texto: String) = Unit
}
