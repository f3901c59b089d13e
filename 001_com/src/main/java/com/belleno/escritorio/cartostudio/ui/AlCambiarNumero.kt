/*
 * Passes decimal(campo.text) to the callback, skipping the call when decimal returns null.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.ui.decimal

import javax.swing.JTextField

internal class AlCambiarNumero(private val campo: JTextField, private val alCambiar: (Double) -> Unit) : () -> Unit {
    override fun invoke() {
        decimal(campo.text)?.let(alCambiar)
    }
}
