package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.cartostudio.etiquetas.Expresion

/**
 * Rotula los elementos de una capa del mapa con el `campo` indicado, o quita las etiquetas si el
 * campo falta o queda vacío.
 */
internal object PonerEtiquetasDeCapa : (Argumentos) -> Valor {
    override fun invoke(args: Argumentos): Valor {
        val mapa = mapaDe(args.textoOpcional("mapa"))
        val capa = capaDe(args.texto("capa"))
        val enMapa = mapa.capaEnMapa(capa.id)
            ?: throw ErrorDeOrden("«${capa.nombre}» no está en el mapa «${mapa.nombre}».")

        // The field is trimmed, so a whitespace-only `campo` also removes the labels.
        val clave = args.textoOpcional("campo")?.trim().orEmpty()
        val etiquetas = if (clave.isEmpty()) {
            // Removing labels only switches off `activa`; the previous `expresion` and the other
            // label settings are kept.
            enMapa.etiquetas.copy(activa = false)
        } else {
            enMapa.etiquetas.copy(activa = true, expresion = Expresion.deCampo(clave))
        }
        val guardado = Mapas.guardar(mapa.copy(capas = mapa.capas.map {
            if (it.capaId == capa.id) it.copy(etiquetas = etiquetas) else it
        }))
        return Valor.registro(
            "mapa" to Valor.Texto(guardado.nombre),
            "capa" to Valor.Texto(capa.nombre),
            "rotulada" to Valor.Booleano(clave.isNotEmpty()))
    }
}
