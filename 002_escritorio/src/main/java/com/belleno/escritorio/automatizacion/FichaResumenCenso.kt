package com.belleno.escritorio.automatizacion

/** La ficha resumen del inventario del censo. */
internal object FichaResumenCenso : (Argumentos) -> Valor {
    /**
     * Delegates to fichaCenso with the inventory taken from the arguments.
     */
    override fun invoke(a: Argumentos): Valor = fichaCenso(ContextoCenso.inventario(a))
}
