package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.InventariosCenso

/** Una fila por especie con la ecuación que se le aplicó. */
internal class FilasEcuacionesCenso(
    private val inv: CensoInventario,
) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        // One row per entry of ecuacionesDe, in its order, with seven values matching the seven
        // headers in TablaEcuacionesCenso.
        for (e in InventariosCenso.ecuacionesDe(inv)) {
            // A missing advertencia becomes an empty string.
            tabla.fila(
                Valor.Texto(e.codigo),
                Valor.Texto(e.nombre),
                Valor.de(e.arboles),
                Valor.Texto(e.procedencia.name),
                Valor.Texto(e.comoSeResolvio),
                Valor.Texto(e.formula),
                Valor.Texto(e.advertencia.orEmpty()),
            )
        }
    }
}
