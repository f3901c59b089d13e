package com.belleno.escritorio.automatizacion

/**
 * Resultado por estrato.
 *
 * Se calcula en cada llamada, igual que la tabla de parcelas.
 *
 * @see Contexto
 */
internal object TablaEstratos : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = Contexto.inventario(a)
        // The result is rebuilt from the inventory on every call, and nothing is kept between
        // calls.
        val r = calcular(inv)
        return tabla(
            "estrato", "parcelas", "area_muestreada_ha", "area_intervenir_ha",
            "volumen_ha_m3", "desviacion", "cv_pct", "volumen_total_m3", "peso_pct",
            filas = FilasEstratos(r),
        )
    }
}
