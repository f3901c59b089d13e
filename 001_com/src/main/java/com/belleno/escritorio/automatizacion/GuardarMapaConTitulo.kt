/*
 * Sets the trimmed "titulo" variable of one map, keeping its other variables, saves the map and
 * reports the result.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.Mapas

/**
 * Guarda el título en el mapa sin sustituir las demás variables.
 */
class GuardarMapaConTitulo : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val mapa = mapaDe(a.textoOpcional("mapa"))
        val actualizado = mapa.copy(
            variables = mapa.variables + ("titulo" to a.texto("titulo").trim()),
        )
        val guardado = Mapas.guardar(actualizado)
        // Echoes the title from the saved map, or an empty string if the map has none.
        val titulo = guardado.variables["titulo"] ?: ""
        return Valor.registro("mapa" to Valor.Texto(guardado.nombre), "titulo" to Valor.Texto(titulo))
    }
}
