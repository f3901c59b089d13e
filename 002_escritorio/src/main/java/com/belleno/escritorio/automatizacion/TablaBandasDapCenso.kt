package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/**
 * Tabla de volumen del inventario: una fila por banda de diámetro. Falla si el
 * inventario no se puede calcular.
 */
internal object TablaBandasDapCenso : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCenso.inventario(a)
        // A null result throws, naming the inventory, instead of yielding an empty table.
        val res = InventariosCenso.calcular(inv)
            ?: throw ErrorDeOrden("No se pudo calcular \"${InventariosCenso.nombreDe(inv)}\".")
        // Header order must match the value order in FilasPorBandaDap.
        return tabla(
            "rango", "arboles", "volumen_m3", "volumen_neto_m3",
            filas = FilasPorBandaDap(res),
        )
    }
}
