package com.belleno.escritorio.automatizacion

/**
 * El informe de un inventario: la tabla de unidades muestreadas con su balance.
 *
 * Cada renglón es un rodal: su superficie, cuántos árboles midió el censo y de cuántas
 * especies, y su área basal total.
 *
 * Un rodal sin árboles también aparece, con `arboles = 0` y `area_basal_m2 = 0`. Los árboles que
 * no caen en ningún rodal quedan fuera de la tabla.
 */
object OrdenCensoTablaRodales : (Argumentos) -> Valor {

    /**
     * The order here must match the order of the values passed to fila below.
     */
    private val columnas = arrayOf(
        "unidad", "area_ha", "arboles", "especies", "area_basal_m2", "notas",
    )

    override fun invoke(argumentos: Argumentos): Valor {
        val inv = ContextoCenso.inventario(argumentos)
        return tabla(*columnas) {
            for (r in inv.rodales) {
                val suyos = inv.arbolesDe(r)
                // Species are counted ignoring case and surrounding spaces, and blank names don't
                // count: "Quercus", " quercus " and "" count as one species.
                val especies = suyos
                    .map { it.especie.trim().uppercase() }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .size
                // A unit with no trees sums to 0.
                val basal = suyos.sumOf { areaBasalDe(it.dapCm) }
                fila(
                    Valor.Texto(r.nombre),
                    Valor.redondo(r.areaHa, 4),
                    Valor.de(suyos.size),
                    Valor.de(especies),
                    Valor.redondo(basal, 4),
                    Valor.Texto(r.notas),
                )
            }
        }
    }
}
