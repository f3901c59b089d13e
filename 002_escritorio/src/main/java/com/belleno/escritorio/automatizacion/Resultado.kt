package com.belleno.escritorio.automatizacion

/**
 * El resultado de armar una invocación a partir de un pedido: un
 * valor, o un mensaje de por qué no se pudo, en vez de una excepción.
 */
sealed interface Resultado {
    /**
     * The interface is sealed, so a when over Bien and Fallo needs no else branch.
     */
    data class Bien(val valor: Valor) : Resultado
    data class Fallo(val mensaje: String) : Resultado
}
