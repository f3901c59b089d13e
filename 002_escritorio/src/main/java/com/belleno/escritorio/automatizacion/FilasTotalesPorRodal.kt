/*
 * Adds one row per stand of the result, with nine cells each that match the headers of
 * TablaTotalesPorRodal, and the stand's name fills the first column, unidad.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

internal class FilasTotalesPorRodal(private val res: InventariosCenso.Resultado) : (ConstructorDeTabla) -> Unit {
    /**
     * Density per hectare keeps 2 decimals, while area, basal area, the volumes and volume per
     * hectare keep 4, and counts pass unrounded.
     */
    override fun invoke(tabla: ConstructorDeTabla) {
        // `porRodal` es una lista de pares (rodal, totales).
        for ((rodal, t) in res.porRodal) tabla.fila(
            Valor.Texto(rodal.nombre),
            Valor.redondo(t.areaHa, 4),
            Valor.de(t.arboles),
            Valor.de(t.especies),
            Valor.redondo(t.areaBasalM2, 4),
            Valor.redondo(t.volumenTotalM3, 4),
            Valor.redondo(t.volumenNetoM3, 4),
            Valor.redondo(t.densidadHa, 2),
            Valor.redondo(t.volumenHa, 4),
        )
    }
}
