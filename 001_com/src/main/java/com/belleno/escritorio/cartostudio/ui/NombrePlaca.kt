/*
 * Maps a PlacaDePunto to its nombre; other values throw ClassCastException.
 */
package com.belleno.escritorio.cartostudio.ui

internal object NombrePlaca : (Any) -> String {

    override fun invoke(p: Any) =
        (p as com.belleno.escritorio.cartostudio.simbologia.PlacaDePunto).nombre
}
