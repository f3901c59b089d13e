package com.belleno.escritorio.automatizacion

/**
 * `TablaResumenCenso()`
 *
 * Devuelve el resumen de los totales como una tabla de tres columnas:
 * concepto, valor y unidad.
 *
 * Los números salen redondeados a un número fijo de decimales.
 */
object TablaResumenCenso : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inventario = ContextoCenso.inventario(a)
        // The totals are computed elsewhere. This table only formats them in the row order
        // LlenarTablaResumen sets.
        val t = ContextoCenso.resultado(inventario).totales

        return tabla("concepto", "valor", "unidad") { LlenarTablaResumen(inventario, t)(this) }
    }
}
