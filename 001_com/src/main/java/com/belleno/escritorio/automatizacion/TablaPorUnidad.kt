/*
 * Lists each entry of the evaluation's porUnidad as one row, taking name, stratum and area from
 * its unit and the per-hectare figures from the entry itself.
 */
package com.belleno.escritorio.automatizacion

/**
 * Cada unidad de gestión con su estrato, su superficie y sus números por
 * hectárea.
 */
internal object TablaPorUnidad : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val ev = a.calculoDe().evaluacion
        return tabla(
            "unidad", "estrato", "superficie_ha", "arboles",
            "biomasa_aerea_t_ha", "biomasa_subterranea_t_ha",
            "carbono_t_ha", "co2e_t_ha"
        ) {
            // Each row has eight values that match the eight headers in order, and every decimal
            // uses Valor.redondo with 4.
            for (u in ev.porUnidad) fila(
                Valor.Texto(u.unidad.nombre),
                Valor.Texto(u.unidad.estrato),
                Valor.redondo(u.unidad.superficieHa, 4),
                Valor.de(u.arboles),
                Valor.redondo(u.biomasaAereaHa, 4),
                Valor.redondo(u.biomasaSubterraneaHa, 4),
                Valor.redondo(u.carbonoHa, 4),
                Valor.redondo(u.co2eHa, 4)
            )
        }
    }
}
