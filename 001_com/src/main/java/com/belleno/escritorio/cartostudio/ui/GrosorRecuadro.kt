/*
 * Turns a Recuadro into a copy with the captured border thickness.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Recuadro

private class GrosorRecuadro(private val v: Double) : (Recuadro) -> Recuadro {
    /**
     * Clamped to 0–50 mm: 72.5 becomes 50.0 and -3.0 becomes 0.0.
     */
    override fun invoke(it: Recuadro) = it.copy(grosorBordeMm = v.coerceIn(0.0, 50.0))
}
