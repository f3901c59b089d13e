/*
 * Turns an inventory and its computed totals into summary rows, one per concept, each with a
 * label, a value and a unit. The class is itself a function over the table builder: a caller
 * creates the table and passes the builder in. Rows come out in the order of the calls below.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.InventariosCenso

/**
 * Llena la tabla de resumen: una fila por concepto, con su valor y su unidad.
 */
internal class LlenarTablaResumen(
    private val inv: CensoInventario,
    private val t: InventariosCenso.Totales,
) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        // The unit defaults to empty, so counts and names still fill all three columns.
        fun fila(etiqueta: String, valor: Valor, unidad: String = "") =
            tabla.fila(Valor.Texto(etiqueta), valor, Valor.Texto(unidad))

        fila("Inventario", Valor.Texto(InventariosCenso.nombreDe(inv)))
        // The unit count is taken from the inventory's own rodales, not from the totals.
        fila("Unidades", Valor.de(inv.rodales.size))
        // Area, basal area and volumes are rounded to four decimals.
        fila("Superficie", Valor.redondo(t.areaHa, 4), "ha")
        fila("Arboles medidos", Valor.de(t.arboles))
        fila("Especies", Valor.de(t.especies))
        fila("Con altura medida", Valor.de(t.conAlturaMedida))
        fila("Altura estimada con la curva", Valor.de(t.conAlturaDeCurva))
        fila("Sin diametro, fuera del volumen", Valor.de(t.sinDiametro))
        fila("Sin altura, fuera del volumen", Valor.de(t.sinAltura))
        // Diameters and heights are rounded to two decimals.
        fila("DAP medio", Valor.redondo(t.dapMedioCm, 2), "cm")
        fila("DAP mayor", Valor.redondo(t.dapMaxCm, 2), "cm")
        fila("Altura media", Valor.redondo(t.alturaMediaM, 2), "m")
        fila("Area basal", Valor.redondo(t.areaBasalM2, 4), "m2")
        fila("Area basal por hectarea", Valor.redondo(t.areaBasalHa, 4), "m2/ha")
        fila("Volumen total", Valor.redondo(t.volumenTotalM3, 4), "m3")
        fila("Volumen neto", Valor.redondo(t.volumenNetoM3, 4), "m3")
        fila("Volumen por hectarea", Valor.redondo(t.volumenHa, 4), "m3/ha")
        fila("Ecuacion de volumen", Valor.Texto(InventariosCenso.ecuacionVisible(inv)))
        fila("Curva de altura", Valor.Texto(InventariosCenso.nombreDeLaCurva(inv)))
    }
}
