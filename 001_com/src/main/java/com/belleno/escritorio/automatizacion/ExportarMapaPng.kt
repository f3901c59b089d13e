/*
 * Exports one map as a PNG into a "vistas" folder next to the maps folder. It returns the map name
 * and the path of the file written.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.composicion.FormatoDeExportacion
import com.belleno.escritorio.cartostudio.exportacion.Exportador
import java.io.File

class ExportarMapaPng : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val mapa = mapaDe(a.textoOpcional("mapa"))
        val carpeta = File(Biblioteca.carpetaMapas.parentFile, "vistas").apply { mkdirs() }
        // Falls back to "mapa" if the cleaned name is blank, so the file name is never empty.
        val base = Exportador.limpio(mapa.nombre).ifBlank { "mapa" }
        val destino = File(carpeta, "$base.png")
        val resultado = Exportador.exportar(
            mapa, destino, FormatoDeExportacion.PNG, (a.enteroOpcional("dpi", 96) ?: 96).coerceIn(60, 200),
        )
        return Valor.registro(
            "mapa" to Valor.Texto(mapa.nombre),
            "archivo" to Valor.Texto(resultado.archivos.firstOrNull()?.absolutePath ?: destino.absolutePath),
        )
    }
}
