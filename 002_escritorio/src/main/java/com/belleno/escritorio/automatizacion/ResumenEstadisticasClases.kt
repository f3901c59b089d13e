package com.belleno.escritorio.automatizacion

import com.talbetec.data.OrdenacionPremuestreo

/**
 * Resumen estadístico por estrato de altura y edad con n, media, varianza, desviación y CV%.
 *
 * @see Contexto
 */
internal object ResumenEstadisticasClases : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = Contexto.inventario(a)
        val r = calcular(inv)
        // The statistics reuse the t value and target error from this result, so they match what
        // calcular produced.
        val est = OrdenacionPremuestreo.estadisticas(inv.parcelas, r, r.t, r.errorObjetivoPct)
        // The eight headers line up by position with the eight values each FilasEstadisticasClases
        // row writes.
        return tabla(
            "estrato", "magnitud", "unidad", "arboles_tipo", "media", "varianza", "desviacion", "cv_pct",
            filas = FilasEstadisticasClases(est),
        )
    }
}
