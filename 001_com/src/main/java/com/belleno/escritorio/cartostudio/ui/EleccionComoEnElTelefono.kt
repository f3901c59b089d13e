/*
 * Callback that wraps a picked element style in Simbologia.ComoEnElTelefono and writes it into the
 * shared chosen-symbology reference.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.simbologia.EstiloDeElemento
import com.belleno.escritorio.cartostudio.simbologia.Simbologia

import kotlin.jvm.internal.Ref

internal class EleccionComoEnElTelefono(private val elegida: Ref.ObjectRef<Simbologia?>) : (EstiloDeElemento) -> Unit {
    override fun invoke(st: EstiloDeElemento) {
        elegida.element = Simbologia.ComoEnElTelefono(st)
    }
}
