package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.informes.InformeCensoPdf
import java.io.File

/**
 * El informe del censo a PDF con [InformeCensoPdf].
 *
 * `destino` es opcional: vacío o en blanco cae a la carpeta de datos, con el
 * nombre de archivo del censo y extensión `.pdf`.
 */
internal object InformePdfCenso : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCenso.inventario(a)
        val res = ContextoCenso.resultado(inv)
        // A blank destino counts as absent and falls back to nombreDeArchivoCenso plus .pdf in
        // carpetaDeDatos.
        val destino = File(
            a.textoOpcional("destino")?.takeIf { it.isNotBlank() }
                ?: File(Anfitrion.carpetaDeDatos, "${nombreDeArchivoCenso(inv)}.pdf").absolutePath,
        )
        InformeCensoPdf.generar(destino, res)
        // bytes is read after generar returns, so it reports the size of the written file.
        return Valor.registro(
            "archivo" to Valor.Texto(destino.absolutePath),
            "bytes" to Valor.de(destino.length()),
            "volumen_completo" to Valor.de(res.volumenCompleto),
        )
    }
}
