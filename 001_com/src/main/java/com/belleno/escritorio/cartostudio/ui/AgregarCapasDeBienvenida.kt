package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.CapaCarto

/** Ofrece agregar las capas recibidas y aplica el criterio del proyecto. */
private class AgregarCapasDeBienvenida(private val studio: ModuloCartoStudio) : (List<CapaCarto>) -> Unit {
    override fun invoke(n: List<CapaCarto>) {
        // Offers ids only; the project criterion then runs even for an empty list.
        studio.ofrecerAgregar(n.map { it.id })
        studio.alLlegarCapas()
    }
}
