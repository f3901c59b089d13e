package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.FormatoDeExportacion
import com.belleno.escritorio.cartostudio.exportacion.Exportador
import java.io.File

/**
 * ExportarComposicion.kt (automatizacion)
 *
 * Exporta un mapa ya guardado a un formato de salida con el [Exportador].
 *
 * El mapa se nombra por su identificador, y el destino es una ruta de archivo.
 * El formato es "pdf" si no se indica otro, y la resolución, 300 dpi.
 *
 * Salida: las rutas absolutas de los archivos escritos. Un formato desconocido
 * falla con [ErrorDeOrden].
 */
internal object ExportarComposicion : (Argumentos) -> Valor {

    override fun invoke(a: Argumentos): Valor {
        val composicion = mapaDe(a.textoOpcional("mapa"))
        val formato = FormatoDeExportacion.entries.firstOrNull {
            // The given format is trimmed and lowercased before it is compared with each key, so "
            // PDF " selects the pdf entry.
            it.clave == a.textoOpcional("formato", "pdf")!!.trim().lowercase()
        } ?: throw ErrorDeOrden("Formato desconocido: ${a.textoOpcional("formato")}")
        // The destination is required and trimmed.
        val destino = File(a.texto("destino").trim())
        // A null from the option also falls back to 300 dpi.
        val dpi = a.enteroOpcional("dpi", 300) ?: 300

        val resultado = Exportador.exportar(composicion, destino, formato, dpi)
        return Valor.textos(resultado.archivos.map { it.absolutePath })
    }
}
