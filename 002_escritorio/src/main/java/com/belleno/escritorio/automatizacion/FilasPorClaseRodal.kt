/*
 * Adds one table row per diameter-class entry of the result, with seven cells ordered like the
 * headers of TablaPorClaseRodal.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

internal class FilasPorClaseRodal(private val res: InventariosCenso.Resultado) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        // Area and volumes keep 6 decimals, while the lower class bound is passed unrounded.
        for (c in res.tablaRodal) tabla.fila(
            Valor.de(c.claseInf),
            Valor.redondo(c.claseSup, 2),
            Valor.redondo(c.altura, 2),
            Valor.de(c.arboles),
            Valor.redondo(c.areaBasal, 6),
            Valor.redondo(c.volTotal, 6),
            Valor.redondo(c.volNeto, 6),
        )
    }
}
