/*
 * Acts as a check before applying. It returns true when Expresion.intentar parses the text or the
 * Casilla is unticked; otherwise it shows a translated warning over the tabs and returns false.
 */
package com.belleno.escritorio.cartostudio.ui

private class ValidarExpresion(
    private val expresion: javax.swing.JTextField,
    private val activa: com.belleno.escritorio.ui.Casilla,
    private val pestanas: javax.swing.JTabbedPane,
) : () -> Boolean {

    override fun invoke(): Boolean {
        // An unticked Casilla passes even with a broken expression.
        if (com.belleno.escritorio.cartostudio.etiquetas.Expresion.intentar(expresion.text) != null || !activa.isSelected) return true
        javax.swing.JOptionPane.showMessageDialog(pestanas,
            com.belleno.escritorio.ui.Idiomas.t("La expresión tiene un error; corrígela antes de aplicar."),
            com.belleno.escritorio.ui.Idiomas.t("Etiquetas"),
            javax.swing.JOptionPane.WARNING_MESSAGE)
        return false
    }
}
