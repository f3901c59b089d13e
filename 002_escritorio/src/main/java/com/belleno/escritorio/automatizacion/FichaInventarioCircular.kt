/*
 * Two commands act on the circular inventory chosen by the arguments: one only builds its summary,
 * and the other edits it. The edit checks the radius first, then rebuilds the record in one
 * actualizar call. Each field there takes the passed value or keeps the current one. Confidence is
 * set afterwards, and the summary comes from the updated inventory.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCirculares
import com.talbetec.data.circularmulti.CircularPlotGeometry
import com.talbetec.data.squareplot.SquareInventoryMetadata

/** Lee un inventario circular sin abrirlo ni cambiar cual es el de trabajo. */
internal object FichaInventarioCircular : (Argumentos) -> Valor {
    /**
     * Nothing is written here; the summary is built straight from the resolved inventory.
     */
    override fun invoke(a: Argumentos): Valor = fichaCircular(ContextoCirculares.inventario(a))
}

/**
 * Corrige los datos de un inventario circular y devuelve su ficha. Lo que no
 * se pasa se queda como estaba.
 */
internal object EditarInventarioCircular : (Argumentos) -> Valor {

    override fun invoke(args: Argumentos): Valor {
        val inv = ContextoCirculares.inventario(args)

        // The radius is checked before actualizar, so a bad value throws before the update starts;
        // the geometry is later rebuilt from it with CircularPlotGeometry.fromRadius.
        args.numeroOpcional("radio_m")?.let {
            if (it <= 0) throw ErrorDeOrden("radio_m: tiene que ser mayor que cero.")
        }
        // Each field uses the argument when it is present and otherwise keeps actual's value;
        // stratum always keeps the current value.
        val conMetadatos = InventariosCirculares.actualizar(inv) { actual ->
            actual.copy(
                projectId = args.textoOpcional("nombre") ?: actual.projectId,
                objective = args.textoOpcional("objetivo")
                    ?.let { objetivoDe(it) } ?: actual.objective,
                geometry = args.numeroOpcional("radio_m")
                    ?.let { CircularPlotGeometry.fromRadius(it) } ?: actual.geometry,
                diameterClassWidthCm = args.numeroOpcional("amplitud_clase_cm")
                    ?.also {
                        // A width of 0 throws here, while an origin of 0 passes the check below.
                        if (it <= 0) throw ErrorDeOrden(
                            "amplitud_clase_cm: tiene que ser mayor que cero."
                        )
                    } ?: actual.diameterClassWidthCm,
                diameterClassOriginCm = args.numeroOpcional("origen_clase_cm")
                    ?.also {
                        if (it < 0) throw ErrorDeOrden(
                            "origen_clase_cm: no puede ser negativo."
                        )
                    } ?: actual.diameterClassOriginCm,
                metadata = SquareInventoryMetadata(
                    site = args.textoOpcional("sitio") ?: actual.metadata.site,
                    municipality = args.textoOpcional("municipio")
                        ?: actual.metadata.municipality,
                    technician = args.textoOpcional("tecnico")
                        ?: actual.metadata.technician,
                    date = args.textoOpcional("fecha") ?: actual.metadata.date,
                    stratum = actual.metadata.stratum,
                    crs = args.textoOpcional("datum") ?: actual.metadata.crs,
                    notes = args.textoOpcional("observaciones") ?: actual.metadata.notes
                )
            )
        }
        // Confidence is set only when it is passed, after the copy, on the inventory that
        // actualizar returned.
        args.numeroOpcional("confianza")
            ?.let { InventariosCirculares.fijarConfianza(conMetadatos, confianzaValida(it)) }
        return fichaCircular(conMetadatos)
    }
}
