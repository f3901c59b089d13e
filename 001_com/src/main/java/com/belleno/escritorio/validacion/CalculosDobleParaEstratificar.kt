/*
 * Joins the fixed Validacion.PRIMERA_FASE with one Fase2 per row of datos/estratos.csv and returns
 * the estimate from Muestreos.dosFasesEstratificado.
 */
package com.belleno.escritorio.validacion

import com.talbetec.calc.Muestreos
import com.talbetec.calc.Muestreos.Estimacion
import com.talbetec.calc.Muestreos.Fase2

/** Estima en dos fases estratificado con PRIMERA_FASE y datos/estratos.csv. */
internal class CalculosDobleParaEstratificar(private val calculos: Validacion.Calculos) : () -> Estimacion {
    override fun invoke(): Estimacion =
        Muestreos.dosFasesEstratificado(
            Validacion.PRIMERA_FASE,
            Validacion.tabla("datos/estratos.csv").map {
                // Estrato and Valor must be present, and a null Valor or a null estimate throws
                // NullPointerException.
                Fase2(it.getValue("Estrato"), calculos.num(it, "Valor")!!)
            }
        )!!
}
