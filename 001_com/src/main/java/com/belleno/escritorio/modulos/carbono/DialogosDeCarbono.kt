/*
 * Shared helpers for the carbon dialogs: campo builds right-aligned numeric fields, texto fills
 * them from optional values, and leer parses them back and warns on bad input.
 */
package com.belleno.escritorio.modulos.carbono

import com.belleno.escritorio.informes.Redaccion
import com.belleno.escritorio.ui.decimal
import com.belleno.escritorio.ui.Idiomas

import java.awt.Component

import javax.swing.JOptionPane
import javax.swing.JTextField
import javax.swing.SwingConstants

internal fun campo(valor: String, columnas: Int = 8): JTextField =
    JTextField(valor, columnas).apply { horizontalAlignment = SwingConstants.RIGHT }

/**
 * A null value shows as an empty field, which leer accepts back as null only when vacioVale is
 * set.
 */
internal fun texto(v: Double?): String = v?.let { Redaccion.coeficiente(it, 6) } ?: ""

/** Lee un número de un campo, o avisa y devuelve (false, null). Vacío vale si se acepta. */
internal fun leer(
    padre: Component?, campo: JTextField, nombre: String, vacioVale: Boolean = false
): Pair<Boolean, Double?> {
    val t = campo.text.trim()
    if (t.isEmpty() && vacioVale) return true to null
    val v = decimal(t)
    // Negative numbers count as invalid here; zero passes, so callers check stricter bounds
    // themselves.
    if (v == null || v.isInfinite() || v.isNaN() || v < 0) {
        JOptionPane.showMessageDialog(padre,
            Idiomas.t("Este valor no es un número válido:") + " " + Idiomas.t(nombre) + " = " + '"' + campo.text + '"' + ".",
            Idiomas.t("Biomasa y carbono"), JOptionPane.WARNING_MESSAGE)
        return false to null
    }
    return true to v
}
