/*
 * Records a stratum's area only if it is positive and the name matches a stratum written in the
 * inventory's plots. It then returns every stratum's area, not only the one just set.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCuadrados

/** Registra la superficie en hectáreas de un estrato del inventario. */
internal object RegistrarSuperficieEstrato : (Argumentos) -> Valor {
    override fun invoke(args: Argumentos): Valor {
        val inv = ContextoCuadradas.inventario(args)
        // The name is trimmed so that surrounding spaces don't stop it matching an existing
        // stratum.
        val estrato = args.texto("estrato").trim()
        val ha = args.numero("hectareas")
        if (ha <= 0.0) {
            throw ErrorDeOrden(
                "hectareas: la superficie de un estrato tiene que ser mayor que cero. " +
                    "Es el peso con el que entra en la media ponderada.",
            )
        }

        // Los estratos se conocen por lo que hay escrito en las parcelas.
        val existentes = InventariosCuadrados.estratosDe(inv)
        // Example: if the plots have strata A and B, asking for C fails with a message that lists
        // "A", "B".
        if (estrato !in existentes) {
            val aviso = if (existentes.isEmpty()) {
                "Este inventario no tiene estratos escritos en sus parcelas."
            } else {
                "Los que hay son: ${existentes.joinToString(", ", transform = ComillasTexto)}"
            }
            throw ErrorDeOrden("No hay ninguna parcela del estrato \"$estrato\". $aviso")
        }

        val nuevo = InventariosCuadrados.actualizar(inv, AnadirSuperficieEstrato(estrato, ha))
        // Each area is rounded to four decimals for the reply, and the stored values are left as
        // they are.
        return Valor.Registro(
            nuevo.stratumAreasHa.mapValues { (_, area) -> Valor.redondo(area, 4) },
        )
    }
}
