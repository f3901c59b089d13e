/*
 * Resolves a map from the optional "mapa" argument, reapplies the template whose id matches
 * "plantilla", saves the result as a new composition and returns its id, name and the template id.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.ComposicionAutomatica
import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.cartostudio.composicion.Plantillas

/**
 * Reaplica otra plantilla a un mapa y guarda el resultado como composición
 * nueva.
 */
internal object ReaplicarPlantilla : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val c = mapaDe(a.textoOpcional("mapa"))
        // Matching uses the trimmed id. An unknown id throws ErrorDeOrden before anything is
        // saved.
        val pl = Plantillas.todas().firstOrNull { it.id == a.texto("plantilla").trim() }
            ?: throw ErrorDeOrden("No hay plantilla \"${a.texto("plantilla")}\".")
        val g = Mapas.guardar(ComposicionAutomatica.reaplicar(c, pl))
        return Valor.registro("id" to Valor.Texto(g.id), "nombre" to Valor.Texto(g.nombre),
            "plantilla" to Valor.Texto(pl.id))
    }
}
