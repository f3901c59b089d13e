/*
 * Callback that passes each received text unchanged to studio.informar.
 */
package com.belleno.escritorio.cartostudio.ui

/** Informa el texto recibido. */
private class InformarBienvenida5(private val studio: ModuloCartoStudio) : (String) -> Unit {
    override fun invoke(it: String) { studio.informar(it) }
}
