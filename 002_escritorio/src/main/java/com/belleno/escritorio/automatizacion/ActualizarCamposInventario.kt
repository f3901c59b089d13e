/*
 * Builds a changed copy of a square-plot inventory from optional arguments, and any value whose
 * argument is absent is kept from the current inventory. ActualizarInventarioCuadrado passes it to
 * the update call as the transform.
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.data.squareplot.SquareInventoryMetadata
import com.talbetec.data.squareplot.SquarePlotGeometry
import com.talbetec.data.squareplot.SquarePlotInventory

internal class ActualizarCamposInventario(
    private val args: Argumentos,
) : (SquarePlotInventory) -> SquarePlotInventory {
    override fun invoke(inv: SquarePlotInventory): SquarePlotInventory {
        var geometria = inv.geometry
        args.numeroOpcional("lado_m")?.let {
            // If fromSide returns null, the previous geometry is kept instead of failing.
            geometria = SquarePlotGeometry.fromSide(it) ?: geometria
        }
        var amplitud = inv.diameterClassWidthCm
        args.numeroOpcional("amplitud_clase_cm")?.let {
            // A width of zero is rejected, and an exception here stops the update before any copy
            // is returned.
            if (it <= 0) throw ErrorDeOrden("amplitud_clase_cm: tiene que ser mayor que cero.")
            amplitud = it
        }
        var origen = inv.diameterClassOriginCm
        args.numeroOpcional("origen_clase_cm")?.let {
            // Unlike the width, an origin of exactly zero is accepted.
            if (it < 0) throw ErrorDeOrden("origen_clase_cm: no puede ser negativo.")
            origen = it
        }
        // The metadata is rebuilt field by field. Stratum is always carried over, because no
        // argument sets it.
        return inv.copy(
            projectId = args.textoOpcional("nombre") ?: inv.projectId,
            objective = args.textoOpcional("objetivo")?.let { objetivoDe(it) } ?: inv.objective,
            geometry = geometria,
            diameterClassWidthCm = amplitud,
            diameterClassOriginCm = origen,
            metadata = SquareInventoryMetadata(
                site = args.textoOpcional("sitio") ?: inv.metadata.site,
                municipality = args.textoOpcional("municipio") ?: inv.metadata.municipality,
                technician = args.textoOpcional("tecnico") ?: inv.metadata.technician,
                date = args.textoOpcional("fecha") ?: inv.metadata.date,
                stratum = inv.metadata.stratum,
                crs = args.textoOpcional("datum") ?: inv.metadata.crs,
                notes = args.textoOpcional("observaciones") ?: inv.metadata.notes,
            ),
        )
    }
}
