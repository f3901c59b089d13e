package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.informes.InformeCarbonoPdf
import java.io.File

/**
 * Genera el informe de carbono en PDF con `InformeCarbonoPdf` y devuelve el
 * archivo escrito y su tamaño.
 */
internal object ExportarInformeDeCarbono : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        // The same calculation gives both the default file name and the report content.
        val calculo = a.calculoDe()

        // A qué archivo se escribe lo dice quien lo pide; si se deja vacío,
        // va a la carpeta de datos con el nombre de la muestra.
        val destino = File(
            a.textoOpcional("destino")?.takeIf { it.isNotBlank() }
                ?: File(Anfitrion.carpetaDeDatos, "${calculo.muestra.nombreDeArchivo}.pdf").absolutePath
        )
        InformeCarbonoPdf.generar(destino, calculo)
        // "bytes" is the size on disk after generar. File.length gives 0 if no file is there.
        return Valor.registro(
            "archivo" to Valor.Texto(destino.absolutePath),
            "bytes" to Valor.de(destino.length())
        )
    }
}
