/*
 * Imports a single path, or the matching files of a directory, through ImportadorDeArchivos, and
 * returns one table row per imported item.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.datos.ImportadorDeArchivos

import java.io.File

val tablaArchivos: (Argumentos) -> Valor = { a ->
    val ruta = File(a.texto("ruta").trim())
    if (!ruta.exists()) throw ErrorDeOrden("No existe: ${ruta.absolutePath}")
    val archivos = if (ruta.isDirectory) {
        // Only regular files directly inside the directory are taken, if their lowercased
        // extension is in EXTENSIONES, and they are sorted by name. A path given directly skips
        // this extension check.
        ruta.listFiles { f -> f.isFile && f.extension.lowercase() in ImportadorDeArchivos.EXTENSIONES }
            .orEmpty().sortedBy { it.name }
    } else listOf(ruta)

    val hechas = archivos.flatMap {
        // One file can yield several rows, and the optional "sistema" text goes to every import.
        ImportadorDeArchivos.importar(it, a.textoOpcional("sistema"))
    }
    tabla(arrayOf("id", "nombre", "tipo", "elementos")) {
        hechas.forEach {
            fila(
                arrayOf<Valor>(
                    Valor.Texto(it.id),
                    Valor.Texto(it.nombre),
                    Valor.Texto(it.tipo.nombre),
                    Valor.Entero(it.numeroDeElementos)
                )
            )
        }
    }
}
