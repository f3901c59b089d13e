/*
 * Builds one Observacion per row of datos/sitio.csv from Unidad, Edad and Altura and returns the
 * fit from IndiceDeSitio.ajustar.
 */
package com.belleno.escritorio.validacion

import com.talbetec.calc.IndiceDeSitio
import com.talbetec.calc.IndiceDeSitio.Observacion
import com.talbetec.calc.IndiceDeSitio.Resultado

/** Ajusta el índice de sitio con datos/sitio.csv. */
internal class CalculosSitio(private val calculos: Validacion.Calculos) : () -> Resultado {
    override fun invoke(): Resultado =
        IndiceDeSitio.ajustar(Validacion.tabla("datos/sitio.csv").map {
            // A null Edad or Altura throws NullPointerException.
            Observacion(it.getValue("Unidad"), calculos.num(it, "Edad")!!, calculos.num(it, "Altura")!!)
        })
}
