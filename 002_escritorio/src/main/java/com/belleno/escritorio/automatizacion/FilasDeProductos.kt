/*
 * Turns a product list into table rows: each product gives one row of ten cells, in the same order
 * as the column names that TablaDeProductos declares, so both must change together.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.ListaDeProductos

internal class FilasDeProductos(private val l: ListaDeProductos) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        for (p in l.productos)
            // A null maximum diameter becomes the text "sin tope", so those two columns can mix
            // numbers and text.
            tabla.fila(
                Valor.Texto(p.nombre),
                Valor.redondo(p.diametroMinimoPuntaCm, 2),
                p.diametroMaximoPuntaCm?.let { Valor.redondo(it, 2) } ?: Valor.Texto("sin tope"),
                p.diametroMaximoBaseCm?.let { Valor.redondo(it, 2) } ?: Valor.Texto("sin tope"),
                Valor.redondo(p.largoMinimoM, 2), Valor.redondo(p.largoMaximoM, 2),
                Valor.redondo(p.pasoLargoM, 2), Valor.redondo(p.sobremedidaM, 2),
                Valor.redondo(p.precioPorM3, 2), Valor.redondo(p.precioPorPieza, 2),
            )
    }
}
