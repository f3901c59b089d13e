/*
 * Writes one table row per diameter band of a computed census result, in porBandaDap order,
 * rounding both volumes to four decimals.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/** Una fila por banda de diámetro. */
internal class FilasPorBandaDap(
    private val res: InventariosCenso.Resultado,
) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        // An empty porBandaDap adds no rows.
        for (b in res.porBandaDap) {
            tabla.fila(
                Valor.Texto(b.etiqueta),
                Valor.de(b.arboles),
                Valor.redondo(b.volumenTotalM3, 4),
                Valor.redondo(b.volumenNetoM3, 4),
            )
        }
    }
}
