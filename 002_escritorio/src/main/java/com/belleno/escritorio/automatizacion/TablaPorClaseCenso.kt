package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/** Tabla de agregación por clase de un inventario; falla si no se puede calcular. */
internal object TablaPorClaseCenso : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCenso.inventario(a)
        // This calculates directly instead of using ContextoCenso.resultado, so a failed
        // calculation becomes an error that names the inventory.
        val res = InventariosCenso.calcular(inv)
            ?: throw ErrorDeOrden("No se pudo calcular \"${InventariosCenso.nombreDe(inv)}\".")
        val columnas = arrayOf("clase", "arboles", "volumen_m3", "volumen_neto_m3", "volumen_pct", "que_se_le_descuenta")
        return tabla(columnas, FilasPorClase(res))
    }
}
