/*
 * Binds an anchor, map view and reporting callback so DialogosDeVista.irACoordenada runs as a
 * plain no-argument action.
 */
package com.belleno.escritorio.cartostudio.ui

import javax.swing.JComponent

/** Abre el diálogo «Ir a…». */
private class AbrirIrACoordenada(
    private val ancla: JComponent, private val vista: VistaDeMapa, private val informar: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = DialogosDeVista.irACoordenada(ancla, vista, informar)
}
