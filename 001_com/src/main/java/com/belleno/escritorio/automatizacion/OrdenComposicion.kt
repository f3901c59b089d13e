/*
 * Handles the composition command: it picks the layers, resolves a template and an optional base
 * map, asks ComposicionAutomatica to build the layout, saves the result with guardarNueva and
 * returns a record of id, name, computed scale and paper description. Each missing input stops the
 * command with an ErrorDeOrden that names the listing command to check.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.ComposicionAutomatica
import com.belleno.escritorio.cartostudio.composicion.Orientacion
import com.belleno.escritorio.cartostudio.composicion.Plantillas
import com.belleno.escritorio.cartostudio.composicion.TamanoDePapel
import com.belleno.escritorio.cartostudio.preparacion.Automatizacion
import com.belleno.escritorio.cartostudio.render.MapaBase

/**
 * An explicit "capas" argument takes priority. When it is empty, the project's layers with a null
 * raster go through Automatizacion.vigentes, and if nothing is left the command aborts.
 */
val ordenComposicion: (Argumentos) -> Valor = { a ->
    val datos = capasDe(a, "capas")
    val capas = datos.ifEmpty { Automatizacion.vigentes(delProyecto().filter { it.raster == null }) }
    if (capas.isEmpty()) throw ErrorDeOrden("No hay capas: importa alguna con cartostudio.importar.")

    val plantilla = Plantillas.todas()
        .firstOrNull { it.id == a.textoOpcional("plantilla", "inventario_forestal") }
        ?: throw ErrorDeOrden(
            "No hay plantilla \"${a.textoOpcional("plantilla")}\". Mira cartostudio.plantillas."
        )

    val base = a.textoOpcional("mapa_base")?.trim()?.takeIf { it.isNotBlank() }
        ?.also {
            // This lookup only validates the key. The trimmed text, not the resolved map, goes
            // into the request, and a blank value counts as no base map.
            MapaBase.de(it)
                ?: throw ErrorDeOrden("No hay mapa base \"$it\". Mira cartostudio.mapas_base.")
        }

    val (composicion, analisis) = ComposicionAutomatica.crear(
        ComposicionAutomatica.Pedido(
            capas.map { it.id },
            plantilla = plantilla,
            tamano = a.textoOpcional("papel")?.let { TamanoDePapel.deClave(it.trim().lowercase()) },
            orientacion = a.textoOpcional("orientacion")?.let { Orientacion.deClave(it.trim().lowercase()) },
            titulo = a.textoOpcional("titulo").orEmpty(),
            variables = variables(a),
            mapaBase = base,
        )
    )
    val guardada = guardarNueva(composicion)

    Valor.registro(
        "id" to Valor.Texto(guardada.id),
        "nombre" to Valor.Texto(guardada.nombre),
        "escala" to Valor.Numero(analisis.escala),
        "papel" to Valor.Texto(guardada.pagina.descripcion)
    )
}
