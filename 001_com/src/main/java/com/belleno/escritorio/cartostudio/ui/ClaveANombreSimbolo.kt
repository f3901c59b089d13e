/*
 * Turns a symbol key into its display name; non-String values yield "Sin marcadores".
 */
package com.belleno.escritorio.cartostudio.ui

private object ClaveANombreSimbolo : (Any) -> String {

    override fun invoke(it: Any) =
        (it as? String)?.let { k -> com.belleno.escritorio.cartostudio.simbologia.Simbolos.de(k).nombre }
            ?: "Sin marcadores"
}
