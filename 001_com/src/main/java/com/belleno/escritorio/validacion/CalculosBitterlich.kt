/*
 * Builds one ArbolContado per row of datos/bitterlich.csv and returns the estimate from
 * Muestreos.bitterlich with fab 4.0.
 */
package com.belleno.escritorio.validacion

import com.talbetec.calc.Muestreos
import com.talbetec.calc.Muestreos.ArbolContado
import com.talbetec.calc.Muestreos.Bitterlich

/** Estima por Bitterlich con datos/bitterlich.csv y factor 4. */
internal class CalculosBitterlich(private val calculos: Validacion.Calculos) : () -> Bitterlich {
    override fun invoke(): Bitterlich =
        Muestreos.bitterlich(Validacion.tabla("datos/bitterlich.csv").map {
            // Volumen may be null, but a null DAP or a null estimate throws NullPointerException.
            ArbolContado(it.getValue("Punto"), calculos.num(it, "DAP")!!, calculos.num(it, "Volumen"))
        }, fab = 4.0)!!
}
