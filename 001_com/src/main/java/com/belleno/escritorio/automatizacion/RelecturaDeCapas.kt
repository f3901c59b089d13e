/*
 * Rereads the project's layers that were read with the old reader, and returns their names and the
 * number reread. When the argument probar is true, the layers are only listed and releidas is 0.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.datos.ImportadorDeArchivos
import com.belleno.escritorio.cartostudio.preparacion.Automatizacion

internal class RelecturaDeCapas : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val viejas = ImportadorDeArchivos.leidasConElLectorViejo(Automatizacion.originales(delProyecto()))
        val releidas = if (a.logico("probar", false)) 0 else ImportadorDeArchivos.releer(viejas)
        return Valor.registro(
            "capas" to Valor.textos(viejas.map { it.nombre }),
            "releidas" to Valor.Entero(releidas),
        )
    }
}
