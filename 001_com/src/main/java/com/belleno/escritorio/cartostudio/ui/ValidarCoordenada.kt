/*
 * Parses the field's text as a coordinate in the view's coordinate system and stores it in a
 * shared reference, null when unreadable.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.geo.LectorDeCoordenadas
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas

import javax.swing.JTextField

import kotlin.jvm.internal.Ref

/** Valida la coordenada que hay en el campo, según el sistema de la vista. */
private class ValidarCoordenada(
    private val leido: Ref.ObjectRef<DoubleArray?>,
    private val campo: JTextField,
    private val vista: VistaDeMapa,
    private val aviso: Etiqueta,
) : () -> Boolean {
    override fun invoke(): Boolean {
        leido.element = LectorDeCoordenadas.leer(campo.text, vista.sistema)
        // Only failure writes the warning; success leaves any earlier message in place.
        if (leido.element == null) aviso.setText(Idiomas.t("No se entiende esa coordenada. Mira los ejemplos."))
        return leido.element != null
    }
}
