/*
 * Wraps the template list, search field and category list as a no-argument function, so each call
 * passes all three to DialogosDeMapa.plantillasRellenar.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.CategoriaDePlantilla
import com.belleno.escritorio.cartostudio.composicion.Plantilla

import javax.swing.JList
import javax.swing.JTextField

internal class RellenarPlantillas(
    private val lista: JList<Plantilla>,
    private val buscador: JTextField,
    private val categorias: JList<CategoriaDePlantilla>,
) : () -> Unit {
    override fun invoke() {
        DialogosDeMapa.plantillasRellenar(lista, buscador, categorias)
    }
}
