/*
 * Turns per-stratum statistics into table rows: each stratum yields two rows, height then age,
 * each with its label, unit, count and rounded statistics.
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.data.OrdenacionPremuestreo

/** Filas `(estrato, variable)` con n, media, varianza, desviación y CV%. */
internal class FilasEstadisticasClases(
    private val est: OrdenacionPremuestreo.EstadisticasPorClases,
) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        for (s in est.porEstrato) {
            // The fixed order of altura then edad keeps both rows of a stratum adjacent.
            for (v in listOf(s.altura, s.edad)) {
                tabla.fila(
                    Valor.Texto(s.estrato),
                    Valor.Texto(v.de),
                    Valor.Texto(v.unidad),
                    Valor.de(v.n),
                    Valor.redondo(v.media, 3),
                    Valor.redondo(v.varianza, 3),
                    Valor.redondo(v.desviacion, 3),
                    Valor.redondo(v.cvPct, 2),
                )
            }
        }
    }
}
