/*
 * Wraps the preview refresh as a no-argument callback that passes its stored expression field,
 * preview area, layer and fields to DialogosDeCapa.actualizarPrevia.
 */
package com.belleno.escritorio.cartostudio.ui

private class ActualizarPreviaAccion(
    private val expresion: javax.swing.JTextField,
    private val previa: javax.swing.JTextArea,
    private val capa: com.belleno.escritorio.cartostudio.datos.CapaCarto,
    private val campos: List<String>,
) : () -> Unit {

    override fun invoke() {
        DialogosDeCapa.actualizarPrevia(expresion, previa, capa, campos)
    }
}
