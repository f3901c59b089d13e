/*
 * Stores, as the chosen symbology, a Simbologia.Categorias built from the combo box selection and
 * the table model's current categories.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.simbologia.Simbologia

import javax.swing.JComboBox

import kotlin.jvm.internal.Ref

internal class ElegirCategorias(
    private val elegida: Ref.ObjectRef<Simbologia?>,
    private val campoCat: JComboBox<String>,
    private val modeloCat: DialogosDeCapa.TablaDeClases
) : () -> Unit {
    override fun invoke() {
        // A null or non-String selection yields an empty string.
        elegida.element = Simbologia.Categorias(campoCat.selectedItem as? String ?: "", modeloCat.categorias, null)
    }
}
