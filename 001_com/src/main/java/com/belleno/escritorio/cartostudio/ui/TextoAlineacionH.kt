/*
 * Turns an AlineacionH into a fixed Spanish display label.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.AlineacionH

internal val TextoAlineacionH: (AlineacionH) -> String = {
    when (it) {
        AlineacionH.IZQUIERDA -> "Izquierda"
        AlineacionH.CENTRO -> "Centrada"
        AlineacionH.DERECHA -> "Derecha"
    }
}
