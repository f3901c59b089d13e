/*
 * A callback that does nothing, for places that require () -> Unit.
 */
package com.belleno.escritorio.cartostudio.ui

private object SinAccion : () -> Unit {

    override fun invoke() {}
}
