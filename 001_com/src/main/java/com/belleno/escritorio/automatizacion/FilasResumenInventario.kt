/*
 * Turns an inventory and its precomputed totals into summary rows of three columns: concept, value
 * and unit. Invoking it with a table builder appends the rows in a fixed order. Two local helpers
 * build each row: one for values with a unit, one for plain text.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.InventariosCenso

/**
 * Las filas del resumen del inventario como una tabla de tres
 * columnas: concepto, valor y unidad.
 */
internal class FilasResumenInventario(
    private val inv: CensoInventario,
    private val t: InventariosCenso.Totales,
) : (ConstructorDeTabla) -> Unit {
    /**
     * Rows go into the builder in call order, so moving a call moves that row in the table.
     */
    override fun invoke(tabla: ConstructorDeTabla) {
        // Used for values already wrapped as Valor; rows with no unit pass an empty string.
        fun fila(etiqueta: String, valor: Valor, unidad: String) {
            tabla.fila(arrayOf(Valor.Texto(etiqueta), valor, Valor.Texto(unidad)))
        }
        // Text-only rows put an empty string in the unit column, so every row still has three
        // cells.
        fun fila(concepto: String, valor: String) {
            tabla.fila(arrayOf(Valor.Texto(concepto), Valor.Texto(valor), Valor.Texto("")))
        }
        fila("Inventario", InventariosCenso.nombreDe(inv))
        fila("Unidades", Valor.de(inv.rodales.size), "")
        fila("Superficie", Valor.redondo(t.areaHa, 4), "ha")
        fila("Árboles medidos", Valor.de(t.arboles), "")
        fila("Especies", Valor.de(t.especies), "")
        fila("Con altura medida", Valor.de(t.conAlturaMedida), "")
        fila("Altura estimada con la curva", Valor.de(t.conAlturaDeCurva), "")
        fila("Sin diámetro, fuera del volumen", Valor.de(t.sinDiametro), "")
        fila("Sin altura, fuera del volumen", Valor.de(t.sinAltura), "")
        fila("DAP medio", Valor.redondo(t.dapMedioCm, 2), "cm")
        fila("DAP mayor", Valor.redondo(t.dapMaxCm, 2), "cm")
        fila("Altura media", Valor.redondo(t.alturaMediaM, 2), "m")
        fila("Área basal", Valor.redondo(t.areaBasalM2, 4), "m2")
        fila("Área basal por hectárea", Valor.redondo(t.areaBasalHa, 4), "m2/ha")
        fila("Volumen total", Valor.redondo(t.volumenTotalM3, 4), "m3")
        fila("Volumen neto", Valor.redondo(t.volumenNetoM3, 4), "m3")
        fila("Volumen por hectárea", Valor.redondo(t.volumenHa, 4), "m3/ha")
        fila("Ecuación de volumen", InventariosCenso.ecuacionVisible(inv))
        fila("Curva de altura", InventariosCenso.nombreDeLaCurva(inv))
    }
}
