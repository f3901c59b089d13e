/*
 * Renders the growth calculation to a PDF and returns the written file's absolute path and its
 * size in bytes.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.informes.InformeCrecimientoPdf

import java.io.File

/** PDF del estudio de crecimiento. */
internal object ExportarPdfCrecimiento : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val c = calculo(a)
        // Without a non-blank destino, the name comes from the study with every character outside
        // letters, digits, space, _ and - removed, e.g. "Lote 3/B" gives crecimiento-Lote 3B.pdf.
        val destino = File(
            a.textoOpcional("destino")?.takeIf { it.isNotBlank() }
                ?: File(
                    Anfitrion.carpetaDeDatos,
                    "crecimiento-${c.estudio.nombre.replace(Regex("[^A-Za-z0-9 _-]"), "")}.pdf",
                ).absolutePath,
        )
        InformeCrecimientoPdf.generar(destino, c)
        return Valor.registro("archivo" to Valor.Texto(destino.absolutePath), "bytes" to Valor.de(destino.length()))
    }
}
