package com.belleno.escritorio.automatizacion

/** Lee un inventario circular sin abrirlo ni cambiar cual es el de trabajo. */
internal object FichaInventarioCircular : Destino {
    /**
     * There is no call to abrir here, so the working inventory stays as it was.
     */
    override fun invoke(a: Argumentos): Valor = fichaCircular(ContextoCirculares.inventario(a))
}
