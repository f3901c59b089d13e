package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.ui.Idiomas
import javax.swing.JOptionPane
import javax.swing.JPanel

/** Exige al menos una capa elegida; si no la hay, avisa y devuelve false. */
internal class ValidarSeleccion(private val listaCapas: ListaDeCapas, private val cuerpo: JPanel) : () -> Boolean {
    override fun invoke(): Boolean {
        if (listaCapas.elegidas().isEmpty()) {
            // The dialog is modal and centred on cuerpo; the caller gets false only after it is
            // dismissed.
            JOptionPane.showMessageDialog(cuerpo, Idiomas.t("Elige al menos una capa."),
                Idiomas.t("Mapa rápido"), JOptionPane.WARNING_MESSAGE)
            return false
        }
        return true
    }
}
