/*
 * Small shared helpers for the growth dialogs: a numeric text field and a warning box.
 */
package com.belleno.escritorio.modulos.crecimiento

import com.belleno.escritorio.ui.Idiomas

import java.awt.Component

import javax.swing.JOptionPane
import javax.swing.JTextField

internal fun campo(valor: String, columnas: Int = 10) =
    JTextField(valor, columnas).apply { horizontalAlignment = JTextField.RIGHT }

/**
 * Both the message and the title pass through Idiomas.t before being shown.
 */
internal fun avisar(padre: Component?, texto: String) = JOptionPane.showMessageDialog(
    padre, Idiomas.t(texto), Idiomas.t("Crecimiento y rendimiento"), JOptionPane.WARNING_MESSAGE)
