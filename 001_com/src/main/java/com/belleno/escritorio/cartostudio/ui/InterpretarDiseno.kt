/*
 * Wraps a no-argument action that passes both text areas and the Estudio to
 * DialogosDeMapa.disenoInteligenteInterpretar.
 */
package com.belleno.escritorio.cartostudio.ui

import javax.swing.JTextArea

internal class InterpretarDiseno(
    private val area: JTextArea, private val estudio: Estudio, private val entendido: JTextArea,
) : () -> Unit {
    override fun invoke() = DialogosDeMapa.disenoInteligenteInterpretar(area, estudio, entendido)
}
