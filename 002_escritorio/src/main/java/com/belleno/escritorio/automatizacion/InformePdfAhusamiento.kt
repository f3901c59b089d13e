/*
 * Builds a PDF report for the study named in the arguments and returns a record describing the
 * written file. It rejects a study with no trees, chooses the output path, passes that path to
 * InformeAhusamientoPdf.generar, and then reads the file's length back into the record.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.informes.InformeAhusamientoPdf
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import java.io.File

internal object InformePdfAhusamiento : (Argumentos) -> Valor {

    override fun invoke(args: Argumentos): Valor {
        val estudio = ContextoAhusamiento.estudio(args)
        if (estudio.arboles.isEmpty()) {
            throw ErrorDeOrden(
                "\"${InventariosAhusamiento.nombreDe(estudio)}\" no tiene ningun arbol " +
                    "todavia, asi que no hay nada que informar."
            )
        }

        // A missing or blank "destino" falls back to a file in Anfitrion.carpetaDeDatos, named by
        // nombreDeArchivoAhusamiento plus ".pdf".
        val destino = args.textoOpcional("destino")
            ?.takeIf { it.isNotBlank() }
            ?: File(
                Anfitrion.carpetaDeDatos,
                nombreDeArchivoAhusamiento(estudio) + ".pdf"
            ).absolutePath

        val archivo = File(destino)
        InformeAhusamientoPdf.generar(archivo, estudio)
        return Valor.registro(
            "archivo" to Valor.Texto(archivo.absolutePath),
            "bytes" to Valor.de(archivo.length()),
            "arboles" to Valor.de(estudio.arboles.size),
            "rodajas" to Valor.de(estudio.datos.nSecciones)
        )
    }
}
