package com.belleno.escritorio.automatizacion

/**
 * `ResumenDelCenso()`
 *
 * Devuelve desde un script el resumen del inventario activo.
 */
object ResumenDelCensoOrden : (Argumentos) -> Valor {
    /**
     * This is only the script entry point. The summary itself comes from resumenDelCenso.
     */
    override fun invoke(a: Argumentos): Valor = resumenDelCenso(ContextoCenso.inventario(a))
}
