/*
 * Callback that stores a picked element style in two shared references: the style itself in unica,
 * and a Simbologia.Unica wrapping it in elegida.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.simbologia.EstiloDeElemento
import com.belleno.escritorio.cartostudio.simbologia.Simbologia

import kotlin.jvm.internal.Ref

internal class EleccionUnica(private val unica: Ref.ObjectRef<EstiloDeElemento?>, private val elegida: Ref.ObjectRef<Simbologia?>) : (EstiloDeElemento) -> Unit {
    override fun invoke(st: EstiloDeElemento) {
        unica.element = st
        elegida.element = Simbologia.Unica(st)
    }
}
