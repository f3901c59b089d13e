package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.analisis.Seleccion

/** Añade a la selección lo que hay bajo un punto del mapa. */
internal class ElegirEnPunto(private val vista: VistaDeMapa, private val mundo: DoubleArray) : () -> Unit {
    override fun invoke() {
        // Always adds to the current selection. elegirEnPunto takes screen coordinates, so convert
        // first.
        val p = vista.aPantalla(mundo[0], mundo[1])
        vista.elegirEnPunto(p.x, p.y, Seleccion.Modo.ANADIR)
    }
}
