/*
 * Double callback whose invoke discards its argument and does nothing.
 */
package com.belleno.escritorio.cartostudio.ui

internal object IgnorarValor : (Double) -> Unit {
    override fun invoke(valor: Double) {}
}
