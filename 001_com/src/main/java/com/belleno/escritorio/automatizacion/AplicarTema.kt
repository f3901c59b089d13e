/*
 * Applies a named theme to the map and saves it, or without a theme only lists the themes; the
 * table marks the applied theme.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.cartostudio.composicion.TemaDeMapa
import com.belleno.escritorio.cartostudio.composicion.TemasDeMapa

/**
 * Sin `tema`, la tabla con los temas; con él lo aplica al mapa, y viene la tabla.
 */
internal object AplicarTema : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val temas = TemasDeMapa
        val clave = a.textoOpcional("tema")?.trim().orEmpty()
        // A blank key means no theme, not an error; an unknown key fails with a message listing
        // the valid keys.
        val tema = clave.takeIf { it.isNotBlank() }?.let {
            temas.de(it) ?: throw IllegalArgumentException(
                "No hay un tema «$it». Los temas: " + temas.TODOS.joinToString(", ", transform = ClaveDeTema))
        }

        // The map is only read when a theme was given.
        tema?.let { Mapas.guardar(temas.aplicar(mapaDe(a.textoOpcional("mapa")), it)) }

        return tabla(
            arrayOf("tema", "nombre", "descripcion", "aplicado"),
            FilasDeTemas(temas, tema),
        )
    }
}
