package com.belleno.escritorio.automatizacion

/**
 * Tabla de parcelas con el volumen de cada una.
 *
 * `desvio_pct` indica cuánto se aparta cada parcela del volumen medio por hectárea.
 *
 * @see Contexto
 * @see calcular
 */
internal object TablaParcelas : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = Contexto.inventario(a)
        val r = calcular(inv)
        // The mean is taken once, so every row is compared against the same reference.
        val media = r.volMedioHa
        // The headers follow the column order FilasParcelas writes.
        return tabla(
            "parcela", "estrato", "area_m2", "arboles",
            "volumen_parcela_m3", "volumen_ha_m3", "desvio_pct",
            filas = FilasParcelas(r, media),
        )
    }
}
