package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.exportacion.EscritorShapefile
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.preparacion.Metrico

import java.io.File

/**
 * Escribe la capa como shapefile en la `carpeta` indicada. Sin `sistema` (o si no se reconoce),
 * usa el que Metrico propone para la capa.
 */
internal object EscribirArchivosDeCapa : (Argumentos) -> Valor {
    override fun invoke(args: Argumentos): Valor {
        val capa = capaDe(args.texto("capa"))
        // A blank `sistema` counts as missing, and one SistemaDeMapa.de cannot resolve also falls
        // back to Metrico's choice for this single layer.
        val sistema = args.textoOpcional("sistema")?.takeIf { it.isNotBlank() }
            ?.let { SistemaDeMapa.de(it.trim()) } ?: Metrico.sistemaPara(listOf(capa))
        val resultado = EscritorShapefile.escribir(capa, File(args.texto("carpeta").trim()), sistema)
        // `sistema` in the reply comes from the writer's result.
        return Valor.registro(
            "archivos" to Valor.textos(resultado.archivos.map { it.absolutePath }),
            "elementos" to Valor.Entero(resultado.elementos),
            "sistema" to Valor.Texto(resultado.sistema))
    }
}
