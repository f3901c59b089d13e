package com.belleno.escritorio.cartostudio.ui

/**
 * Turns an integer into its plain decimal text, without grouping.
 */
private object TextoDeEntero : (Int) -> String {
    // Etiqueta legible de un entero
    override fun invoke(numero: Int): String = numero.toString()
}
