package com.belleno.escritorio.automatizacion

/** Ficha del estudio que indiquen los argumentos. */
internal object FichaEstudioAhusamiento : (Argumentos) -> Valor {
    /**
     * The study is resolved from the arguments exactly as the other study commands resolve it.
     */
    override fun invoke(a: Argumentos): Valor = fichaAhusamiento(ContextoAhusamiento.estudio(a))
}
