/*
 * Writes one table row per class entry of a census result, in list order, so an empty list adds no
 * rows.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

internal class FilasPorClase(private val res: InventariosCenso.Resultado) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        // The cells must follow the six headers of TablaPorClaseCenso in the same order.
        for (c in res.porClase) tabla.fila(
            Valor.Texto(c.nombre),
            Valor.de(c.arboles),
            Valor.redondo(c.volumenTotalM3, 4),
            Valor.redondo(c.volumenNetoM3, 4),
            Valor.redondo(c.porcentajeVolumen, 2),
            Valor.Texto(c.queSeLeDescuenta),
        )
    }
}
