package com.belleno.escritorio.automatizacion

/**
 * Distribución de árboles por clase diamétrica a pies por hectárea.
 *
 * @see Contexto
 */
internal object TablaClasesRodal : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = Contexto.inventario(a)
        val r = calcular(inv)
        // The five headers match, by position, the five values each FilasClasesRodal row writes.
        return tabla(
            "clase_cm", "arboles_muestra", "arboles_ha", "area_basal_ha_m2", "volumen_ha_m3",
            filas = FilasClasesRodal(r),
        )
    }
}
