/*
 * Builds the sampling PDF for an inventory by resolving the inventory, computing its results,
 * choosing the output path, writing the file and returning a record that describes it.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.informes.InformeMuestreoPdf
import java.io.File

/**
 * Genera el PDF de muestreo en disco.
 *
 * `destino` es opcional; si se omite usa `<carpeta de datos>/<inventario>.pdf`.
 * @see InformeMuestreoPdf
 */
internal object GenerarInformePdf : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = Contexto.inventario(a)
        val r = calcular(inv)
        // A missing or blank destino falls back to the data folder with a name derived from the
        // inventory.
        val destino = File(
            a.textoOpcional("destino")?.takeIf { it.isNotBlank() }
                ?: File(Anfitrion.carpetaDeDatos, "${nombreDeArchivo(inv)}.pdf").absolutePath,
        )
        destino.absoluteFile.parentFile?.mkdirs()
        InformeMuestreoPdf.generar(destino, inv, r)
        // A missing or empty file counts as failure and raises ErrorDeOrden instead of reporting
        // success.
        if (!destino.isFile || destino.length() == 0L) {
            throw ErrorDeOrden("El PDF no se escribio en ${destino.absolutePath}")
        }
        return Valor.registro(
            "archivo" to Valor.Texto(destino.absolutePath),
            "bytes" to Valor.de(destino.length()),
            "inventario" to Valor.Texto(inv.nombre),
            "parcelas" to Valor.de(r.numParcelas),
        )
    }
}
