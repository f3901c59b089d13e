package com.belleno.escritorio.automatizacion

/**
 * Dasometría del inventario: una fila por estrato con su área, sus parcelas, los valores por
 * hectárea y el volumen del estrato (volumen por hectárea por área a intervenir).
 */
object TablaDeCalculo : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = Contexto.inventario(a)
        val r = calcular(inv)
        // If two entries share a stratum name, the last one wins; entries naming no listed stratum
        // never get a row.
        val porNombre = r.dasometriaPorEstrato.associateBy { it.estrato }
        return tabla(
            arrayOf("estrato", "area_ha", "parcelas", "arboles_ha", "area_basal_ha_m2", "volumen_ha_m3", "volumen_estrato_m3"),
        ) {
            for (e in r.estratos) {
                // Un estrato sin dasometría sale con ceros
                val d = porNombre[e.nombre]
                // Stratum volume uses the unrounded per-hectare value, e.g. 120.5 m3/ha × 2.0 ha =
                // 241.0 m3.
                fila(
                    Valor.Texto(e.nombre),
                    Valor.redondo(e.areaIntervenirHa, 4),
                    Valor.de(e.numParcelas),
                    Valor.redondo(d?.arbolesHa ?: 0.0, 3),
                    Valor.redondo(d?.areaBasalHa ?: 0.0, 4),
                    Valor.redondo(d?.volumenHa ?: 0.0, 4),
                    Valor.redondo((d?.volumenHa ?: 0.0) * e.areaIntervenirHa, 4),
                )
            }
        }
    }
}
