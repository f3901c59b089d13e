/*
 * Builds one Medicion per row of datos/remedicion.csv and one Parcela per distinct plot id, then
 * passes both to Remedicion.calcular and returns its resumen.
 */
package com.belleno.escritorio.validacion

import com.talbetec.calc.Remedicion
import com.talbetec.calc.Remedicion.Datos
import com.talbetec.calc.Remedicion.Estado
import com.talbetec.calc.Remedicion.Medicion
import com.talbetec.calc.Remedicion.Parcela
import com.talbetec.calc.Remedicion.Resumen

/** Resume la remedición de datos/remedicion.csv con parcelas de 0.1. */
internal class CalculosRemedicion(private val calculos: Validacion.Calculos) : () -> Resumen {
    override fun invoke(): Resumen {
        // especie is left empty and alturaM null, and any Estado other than muerto or cortado
        // counts as VIVO.
        val mediciones = Validacion.tabla("datos/remedicion.csv").map { f ->
            Medicion(
                parcela = f.getValue("Parcela"), arbol = f.getValue("Arbol"), especie = "",
                anio = calculos.num(f, "Anio")!!, dapCm = calculos.num(f, "DAP"), alturaM = null,
                estado = when (f.getValue("Estado")) {
                    "muerto" -> Estado.MUERTO; "cortado" -> Estado.CORTADO; else -> Estado.VIVO
                });
        }
        // Rows for P1, P2, P1 give two Parcela, P1 then P2, each with 0.1.
        val parcelas = mediciones.map { it.parcela }.distinct().map { Parcela(it, 0.1) }
        // Datos gets a fixed 10.0, and a null resumen throws NullPointerException.
        return Remedicion.calcular(Datos(parcelas, mediciones, 10.0)).resumen!!
    }
}
