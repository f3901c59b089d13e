/*
 * Maps a Simbolo to its nombre; anything else yields "".
 */
package com.belleno.escritorio.cartostudio.ui

internal object NombreSimbolo : (Any) -> String {

    override fun invoke(v: Any) =
        (v as? com.belleno.escritorio.cartostudio.simbologia.Simbolos.Simbolo)?.nombre ?: ""
}
