package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.datos.Biblioteca

internal object CopiaDeCapa : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val c = capaDe(a.texto("capa"))
        // La biblioteca da un nombre que no choque con el de otra capa.
        val nombre = Biblioteca.nombreLibre(a.texto("nombre").trim())
        val copia = c.copy(
            nombre = nombre,
            elementos = c.elementos.map { it.copy(nombre = nombre) })
        Biblioteca.guardar(copia)
        return Valor.registro("id" to Valor.Texto(copia.id), "nombre" to Valor.Texto(nombre))
    }
}
