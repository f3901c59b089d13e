/*
 * Lists the map's suggestions as a table and applies none, the automatic ones or all of them, as
 * `aplicar` says, saving the map only when something was applied.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.cartostudio.composicion.Sugerencia
import com.belleno.escritorio.cartostudio.composicion.Sugerencias

/**
 * Las sugerencias del mapa. `aplicar` escoge cuáles se aplican: ninguna, las automáticas
 * o todas.
 */
internal object AplicarSugerencias : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val c = mapaDe(a.textoOpcional("mapa"))
        val todas = Sugerencias.para(c)

        // Normalizes the mode by trimming, lowercasing and turning á into a, so " Automáticas"
        // becomes "automaticas"; a null or blank value becomes "ninguna".
        val modo = a.textoOpcional("aplicar")?.trim()?.lowercase()?.replace('á', 'a').orEmpty().ifBlank { "ninguna" }
        if (modo !in setOf("ninguna", "automaticas", "todas"))
            throw IllegalArgumentException("aplicar tiene que ser ninguna, automáticas o todas")

        val aplicadas: List<Sugerencia> = when (modo) {
            "todas" -> todas
            "automaticas" -> todas.filter { it.automatica }
            else -> emptyList()
        }
        // An empty selection, as with ninguna, leaves the map unsaved.
        if (aplicadas.isNotEmpty()) Mapas.guardar(Sugerencias.aplicar(c, aplicadas))

        return tabla(
            arrayOf("clave", "sugerencia", "motivo", "automatica", "aplicada"),
            FilasDeSugerencias(todas, aplicadas),
        )
    }
}
