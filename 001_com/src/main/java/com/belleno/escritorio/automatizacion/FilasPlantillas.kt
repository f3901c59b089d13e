/*
 * Adds one row per template to a table, optionally limited to a single category key.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.Plantillas

internal class FilasPlantillas(private val cat: String?) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        // A null or blank cat lists every template; any other value keeps only templates whose
        // category key matches it exactly, case included.
        for (p in Plantillas.todas().filter { cat.isNullOrBlank() || it.categoria.clave == cat }) {
            tabla.fila(
                Valor.Texto(p.id),
                Valor.Texto(p.nombre),
                Valor.Texto(p.categoria.clave),
                Valor.Texto(p.descripcion),
                Valor.Texto(p.requiere.joinToString(", ")),
            )
        }
    }
}
