package com.belleno.escritorio.automatizacion

// Contrato que todo dialecto de este paquete sigue al responder.
interface Dialecto {
    val nombre: String

    /**
     * Builds the reply text for a Resultado in this dialect's form.
     */
    fun respuesta(r: Resultado): String
}
