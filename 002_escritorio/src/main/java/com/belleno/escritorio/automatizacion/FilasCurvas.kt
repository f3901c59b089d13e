/*
 * Writes one row per stratum curve, with its model name, a and b rounded to six decimals, its pair
 * count and whether the curve is its own.
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.data.PremuestreoEngine

internal class FilasCurvas(private val r: PremuestreoEngine.Resultado) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        if (r.curvasPorEstrato.isEmpty()) tabla.fila(Valor.Texto("TODOS"),
            Valor.Texto(r.modeloHD), Valor.Nulo, Valor.Nulo,
            Valor.de(r.arbolesTipoUsados), Valor.Booleano(true))
        else r.curvasPorEstrato.forEach { c ->
            tabla.fila(Valor.Texto(c.estrato), Valor.Texto(PremuestreoEngine.nombreModelo(c.modelo)),
                Valor.redondo(c.a, 6), Valor.redondo(c.b, 6),
                Valor.de(c.pares), Valor.Booleano(c.propia))
        }
    }
}
