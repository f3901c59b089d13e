/*
 * Builds one Subparcela per row of datos/conglomerados.csv, keyed by its Conglomerado column, and
 * returns the estimate from Muestreos.conglomerados.
 */
package com.belleno.escritorio.validacion

import com.talbetec.calc.Muestreos
import com.talbetec.calc.Muestreos.Conglomerados
import com.talbetec.calc.Muestreos.Subparcela

/** Estima por conglomerados con datos/conglomerados.csv. */
internal class CalculosConglomerados(private val calculos: Validacion.Calculos) : () -> Conglomerados {
    override fun invoke(): Conglomerados =
        Muestreos.conglomerados(Validacion.tabla("datos/conglomerados.csv").map {
            // A row without Conglomerado makes getValue throw, and a null Valor or a null estimate
            // throws NullPointerException.
            Subparcela(it.getValue("Conglomerado"), calculos.num(it, "Valor")!!)
        })!!
}
