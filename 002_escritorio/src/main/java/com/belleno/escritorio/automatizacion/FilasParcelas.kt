/*
 * Emits one row per plot with its measures and the percentage by which its per-hectare volume
 * departs from the mean supplied by the caller.
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.data.PremuestreoEngine

/** Fila por parcela. `desvio_pct` mide cuánto se aparta del volumen medio de la masa. */
internal class FilasParcelas(
    private val r: PremuestreoEngine.Resultado,
    private val media: Double,
) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        for (p in r.parcelas) {
            tabla.fila(
                Valor.de(p.numero),
                Valor.Texto(p.estrato),
                Valor.redondo(p.areaM2, 2),
                Valor.de(p.nArboles),
                Valor.redondo(p.volumenParcela, 4),
                Valor.redondo(p.volumenHa, 4),
                Valor.redondo(
                    if (media > 0.0) (p.volumenHa - media) / media * 100.0 else 0.0,
                    2,
                ),
            )
        }
    }
}
