/*
 * Applies a picked colour by storing it in the shared reference, ticking the Casilla, then passing
 * it to alCambiar.
 */
package com.belleno.escritorio.cartostudio.ui

private class SeleccionDeColor(
    private val actual: kotlin.jvm.internal.Ref.ObjectRef<java.awt.Color>,
    private val con: com.belleno.escritorio.ui.Casilla,
    private val alCambiar: (java.awt.Color) -> Unit,
) : (java.awt.Color) -> Unit {

    override fun invoke(it: java.awt.Color) {
        actual.element = it
        con.isSelected = true
        alCambiar(it)
    }
}
