package com.belleno.escritorio.automatizacion

/** La lista de las capas del proyecto. */
internal object TablaDeCapas : (Argumentos) -> Valor {

    /**
     * These six headers must keep the order FilasDeCapas writes cells in.
     */
    override fun invoke(a: Argumentos): Valor = tabla(
        "id", "nombre", "tipo", "elementos", "origen", "proyecto"
    ) { FilasDeCapas(this) }
}
