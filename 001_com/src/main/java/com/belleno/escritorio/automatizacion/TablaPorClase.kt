/*
 * Turns the evaluation's per-class results into a five-column table, with one row for each entry
 * of porClase, in that list's order.
 */
package com.belleno.escritorio.automatizacion

/** Resultados por clase diamétrica. */
internal object TablaPorClase : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val ev = a.calculoDe().evaluacion
        return tabla(
            "desde_cm", "hasta_cm", "arboles", "biomasa_aerea_t", "co2e_t"
        ) {
            // Values follow the header order; an empty porClase yields headers only.
            for (k in ev.porClase) fila(
                Valor.de(k.desdeCm),
                Valor.de(k.hastaCm),
                Valor.de(k.arboles),
                Valor.redondo(k.biomasaAereaT, 4),
                Valor.redondo(k.co2eT, 4)
            )
        }
    }
}
