/*
 * Maps an EfectoDePunto to its nombre; other values throw ClassCastException.
 */
package com.belleno.escritorio.cartostudio.ui

internal object NombreEfecto : (Any) -> String {

    override fun invoke(e: Any) =
        (e as com.belleno.escritorio.cartostudio.simbologia.EfectoDePunto).nombre
}
