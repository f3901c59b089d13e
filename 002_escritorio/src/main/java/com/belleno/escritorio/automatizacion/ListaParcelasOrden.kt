/*
 * Lists trees as table rows, one per tree, for the single plot named by the arguments or for every
 * plot in the inventory.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.talbetec.data.CommercialSpeciesCatalog

/**
 * Los arboles de una parcela, o de todas las del inventario ordenadas por numero,
 * uno por fila.
 */
internal object ListaParcelasOrden : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCuadradas.inventario(a)
        // With a "parcela" argument only that plot is listed; without it all plots are listed by
        // number, so plots numbered 3, 1, 2 come out as 1, 2, 3.
        val cuales = if (a.tiene("parcela")) listOf(ContextoCuadradas.parcela(inv, a))
                     else inv.plots.sortedBy { it.number }
        return tabla(
            "parcela", "especie", "nombre", "dap_cm", "altura_m", "edad",
            "area_basal_m2", "estado",
        ) {
            cuales.forEach { p ->
                for (t in InventariosCuadrados.arbolesDe(inv, p)) {
                    // When the catalog has no entry for the code, the name column falls back to
                    // the tree's stored species name.
                    val detalle = CommercialSpeciesCatalog.detailOf(t.speciesCode)
                    // Basal area is derived from the diameter and rounded to five decimals; the
                    // diameter itself is rounded to two.
                    fila(
                        Valor.de(p.number),
                        Valor.Texto(t.speciesCode),
                        Valor.Texto(detalle?.scientificName ?: t.speciesName),
                        Valor.redondo(t.dbhCm, 2),
                        Valor.de(t.heightM),
                        Valor.de(t.ageYears),
                        Valor.redondo(areaBasalDe(t.dbhCm), 5),
                        Valor.Texto(t.status),
                    )
                }
            }
        }
    }
}
