/*
 * Gives each vertical alignment a fixed Spanish label. The exhaustive when forces a new branch for
 * any added constant.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.AlineacionV

object TextoAlineacionV : (AlineacionV) -> String {
    override fun invoke(it: AlineacionV) = when (it) {
        AlineacionV.ARRIBA -> "Arriba"
        AlineacionV.MEDIO -> "En medio"
        AlineacionV.ABAJO -> "Abajo"
    }
}
