package com.belleno.escritorio.automatizacion

/** Devuelve la ficha del inventario cuadrado indicado. */
internal object FichaInventarioCuadrado : (Argumentos) -> Valor {
    /**
     * This does the same lookup as the update commands but only returns the ficha.
     */
    override fun invoke(args: Argumentos) = fichaCuadrada(ContextoCuadradas.inventario(args))
}
