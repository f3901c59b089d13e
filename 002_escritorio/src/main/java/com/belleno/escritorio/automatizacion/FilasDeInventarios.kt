/*
 * Writes one table row per catalog inventory: name, unit, tree and species counts, total area
 * rounded to four decimals, and the conAlturaMedida value.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/**
 * Una fila por inventario del catálogo.
 */
internal object FilasDeInventarios : (ConstructorDeTabla) -> Unit {
    override fun invoke(fila: ConstructorDeTabla) {
        for (inventario in InventariosCenso.lista) {
            // Cells follow the column order TablaInventarios gives tabla, so both lists must
            // change together.
            fila.fila(
                Valor.Texto(InventariosCenso.nombreDe(inventario)),
                Valor.de(inventario.rodales.size),
                Valor.de(inventario.arboles.size),
                Valor.de(InventariosCenso.especiesDe(inventario).size),
                Valor.redondo(inventario.areaTotalHa, 4),
                Valor.de(InventariosCenso.conAlturaMedida(inventario)),
            )
        }
    }
}
