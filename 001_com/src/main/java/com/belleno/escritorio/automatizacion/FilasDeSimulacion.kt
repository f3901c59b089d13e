/*
 * Writes each step of a yield simulation as one table row, in step order, rounding numeric values
 * to fixed decimals and passing raleo and autoaclareo as they are.
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.calc.Rendimiento

/** Pasos de la simulación como filas de tabla. */
internal class FilasDeSimulacion(private val sim: Rendimiento.Simulacion) :
    (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        // Values go in the same order as the header array built in TablaDeRaleos. Decimals range
        // from 1, for edad and arbolesHa, to 4, for densidadRelativa.
        sim.pasos.forEach { p ->
            tabla.fila(
                Valor.redondo(p.edad, 1),
                Valor.redondo(p.arbolesHa, 1),
                Valor.redondo(p.areaBasalHa, 3),
                Valor.redondo(p.dqCm, 2),
                Valor.redondo(p.volumenHa, 2),
                Valor.redondo(p.volumenExtraidoHa, 2),
                Valor.redondo(p.produccionTotalHa, 2),
                Valor.redondo(p.imaHa, 3),
                Valor.redondo(p.icaHa, 3),
                Valor.redondo(p.idr, 1),
                Valor.redondo(p.densidadRelativa, 4),
                Valor.de(p.raleo),
                Valor.de(p.autoaclareo),
            )
        }
    }
}
