/*
 * Returns circular inventory trees as a table with one row per tree. With a `parcela` argument,
 * only that plot, resolved through `ContextoCirculares`, is listed. Otherwise plots are sorted by
 * number and their trees are emitted plot by plot in that order.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCirculares
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.circularmulti.CircularMultiPlotRecord

/**
 * Lee el inventario circular. Sin "parcela" devuelve los arboles de todas las
 * parcelas, ordenadas por numero.
 */
internal object RegistrarTablaCircular : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCirculares.inventario(a)

        val parcelas: List<CircularMultiPlotRecord> =
            if (a.tiene("parcela")) {
                listOf(ContextoCirculares.parcela(inv, a))
            } else {
                inv.plots.sortedBy { it.number }
            }

        val columnas = arrayOf(
            "parcela", "especie", "nombre", "dap_cm", "altura_m", "edad",
            "area_basal_m2", "estado",
        )

        return tabla(columnas) {
            for (p in parcelas) {
                for (t in InventariosCirculares.arbolesDe(inv, p)) {
                    fila(
                        Valor.de(p.number),
                        Valor.Texto(t.speciesCode),
                        Valor.Texto(
                            CommercialSpeciesCatalog.detailOf(t.speciesCode)?.scientificName
                                ?: t.speciesName,
                        ),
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
