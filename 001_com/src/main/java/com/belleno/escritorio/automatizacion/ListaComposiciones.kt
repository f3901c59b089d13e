/*
 * Builds a six-column composition table with rows from FilasComposiciones, ignoring its arguments.
 */
package com.belleno.escritorio.automatizacion

internal object ListaComposiciones : (Argumentos) -> Valor {
    override fun invoke(it: Argumentos): Valor =
        tabla("id", "nombre", "plantilla", "capas", "papel", "escala", filas = FilasComposiciones)
}
