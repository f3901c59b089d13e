/*
 * Writes one row per stratum from the increment lines derived from the result: volume per hectare,
 * mean age, type-tree count and yearly increment.
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.data.OrdenacionPremuestreo
import com.talbetec.data.PremuestreoEngine

internal class FilasIncremento(private val r: PremuestreoEngine.Resultado) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        // Row order follows the list that incremento returns.
        OrdenacionPremuestreo.incremento(r).forEach { l ->
            tabla.fila(Valor.Texto(l.estrato), Valor.redondo(l.volumenHaM3, 4),
                Valor.redondo(l.edadPromedioAnos, 3), Valor.de(l.arbolesTipo),
                Valor.redondo(l.imaM3HaAno, 4))
        }
    }
}
