package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.cartostudio.simbologia.Clasificacion
import com.belleno.escritorio.cartostudio.simbologia.Simbologia

/**
 * Cómo se ve la capa en su mapa: un solo estilo, o por categorías de un `campo`.
 */
internal object PonerEstiloDeCapa : (Argumentos) -> Valor {
    override fun invoke(args: Argumentos): Valor {
        val mapa = mapaDe(args.textoOpcional("mapa"))
        val capa = capaDe(args.texto("capa"))
        val actual = mapa.capaEnMapa(capa.id)
            ?: throw ErrorDeOrden("«${capa.nombre}» no está en el mapa «${mapa.nombre}». Ponla con cartostudio.poner_en_mapa.")

        // El estilo de partida es el que ya pinta la capa; si no tiene, el propuesto para ella.
        val color = actual.simbologia.entradas().firstOrNull()?.second
            ?: Simbologia.propuestaPara(capa).entradas().first().second
        // A blank `campo` is treated like a missing one and gives a single style.
        val campo = args.textoOpcional("campo")?.takeIf { it.isNotBlank() }
        val nueva = if (campo == null) Simbologia.Unica(color)
                    else Clasificacion.categorias(capa, campo, color)

        // Only this layer's entry is replaced; the order and the other layers stay as they were.
        val guardado = Mapas.guardar(mapa.copy(capas = mapa.capas.map {
            if (it.capaId == capa.id) it.copy(simbologia = nueva) else it
        }))
        return Valor.registro(
            "mapa" to Valor.Texto(guardado.nombre),
            "capa" to Valor.Texto(capa.nombre),
            "clases" to Valor.Entero(nueva.entradas().size))
    }
}
