/*
 * Builds a table with one row per plot of a circular inventory, ordered by plot number. Each
 * plot's trees come from InventariosCirculares.arbolesDe, and the plot's tree count, species count
 * and basal area are derived from them. Its centre fills the coordinate columns.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCirculares

/** Una fila por parcela, con el área basal ya sumada. */
internal object TablaParcelasCirculares : (Argumentos) -> Valor {

    override fun invoke(args: Argumentos): Valor {
        val inv = ContextoCirculares.inventario(args)
        // The order of these names must match the order of the values passed to fila below.
        val columnas = arrayOf(
            "numero",
            "estrato",
            "arboles",
            "especies",
            "area_basal_m2",
            "latitud",
            "longitud",
            "zona_utm",
            "hemisferio",
            "este_m",
            "norte_m",
            "notas"
        )
        return tabla(columnas) {
            for (p in inv.plots.sortedBy { it.number }) {
                val suyos = InventariosCirculares.arbolesDe(inv, p)
                val c = p.center
                // Species are counted as distinct speciesKey values, so keys A, A, B give 2. When
                // a plot has no centre, each coordinate cell receives null and the hemisphere is
                // empty text.
                fila(
                    Valor.de(p.number),
                    Valor.Texto(p.stratum),
                    Valor.de(suyos.size),
                    Valor.de(suyos.map { it.speciesKey }.distinct().size),
                    Valor.redondo(suyos.sumOf { areaBasalDe(it.dbhCm) }, 4),
                    Valor.redondo(c?.latitude, 6),
                    Valor.redondo(c?.longitude, 6),
                    Valor.de(c?.utmZone),
                    Valor.Texto(c?.hemisphere ?: ""),
                    Valor.redondo(c?.easting, 2),
                    Valor.redondo(c?.northing, 2),
                    Valor.Texto(p.notes),
                )
            }
        }
    }
}
