/*
 * Adds one table row per species entry of the result, in list order, with seven cells that line up
 * with the headers of TablaPorEspecieCenso.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

internal class FilasPorEspecie(private val res: InventariosCenso.Resultado) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        // Area and volumes keep 4 decimals and the share keeps 2.
        for (it in res.porEspecie) tabla.fila(
            Valor.Texto(it.codigo),
            Valor.Texto(it.nombre),
            Valor.de(it.arboles),
            Valor.redondo(it.areaBasalM2, 4),
            Valor.redondo(it.volumenTotalM3, 4),
            Valor.redondo(it.volumenNetoM3, 4),
            Valor.redondo(it.porcentajeVolumen, 2),
        )
    }
}
