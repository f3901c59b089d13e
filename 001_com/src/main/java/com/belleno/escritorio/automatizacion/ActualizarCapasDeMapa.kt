package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.CapaEnMapa
import com.belleno.escritorio.cartostudio.composicion.ComposicionAutomatica
import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.simbologia.Simbologia

/**
 * Mete las `capas` indicadas en el mapa (`quitar=false`) o las saca de él (`quitar=true`).
 *
 * Cada capa nueva entra con la simbología y las etiquetas que se proponen para ella, delante de
 * las que ya había.
 */
internal object ActualizarCapasDeMapa : (Argumentos) -> Valor {
    override fun invoke(args: Argumentos): Valor {
        val mapa = mapaDe(args.textoOpcional("mapa"))
        val capas = capasDe(args, "capas")
        val sacar = args.logico("quitar", false)

        val actualizado = if (sacar) {
            // Se quita solo lo que coincide; lo que no estaba en el mapa se ignora.
            mapa.copy(capas = mapa.capas.filter { enMapa -> capas.none { it.id == enMapa.capaId } })
        } else {
            val nuevas = capas
                .filter { capa -> mapa.capaEnMapa(capa.id) == null }
                .mapIndexed { i, capa ->
                    CapaEnMapa(
                        capaId = capa.id,
                        simbologia = Simbologia.propuestaPara(capa, mapa.capas.size + i),
                        etiquetas = ComposicionAutomatica.etiquetasPropuestas(capa))
                }
            // Las capas que ya están en el mapa no entran dos veces ni cambian su estilo.
            mapa.copy(capas = nuevas + mapa.capas)
        }
        val guardado = Mapas.guardar(actualizado)
        return Valor.registro(
            "mapa" to Valor.Texto(guardado.nombre),
            "capas" to Valor.textos(guardado.capas.mapNotNull { Biblioteca.capa(it.capaId)?.nombre }))
    }
}
