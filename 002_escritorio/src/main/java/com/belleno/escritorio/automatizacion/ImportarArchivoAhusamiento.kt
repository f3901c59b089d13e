/*
 * Imports the trees of a file into the chosen study and reports what the import found: the layout,
 * tree and section counts, rows analysed, the number of problems, and the notes joined into one
 * text. A missing file and a failed import both end in ErrorDeOrden.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.automatizacion.Valor.Companion.de
import com.belleno.escritorio.automatizacion.Valor.Companion.registro
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.talbetec.data.AhusamientoImport
import java.io.File

/**
 * Importa en el estudio los árboles de un archivo.
 * objeto: { archivo, formato, arboles, secciones, filas_analizadas, problemas, notas }
 */
@SuppressWarnings("unused")
internal object ImportarArchivoAhusamiento : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val e = ContextoAhusamiento.estudio(a)
        val archivo = File(a.texto("archivo"))
        // isFile is false for a directory as well as for a missing path, so both are rejected
        // before any import is tried.
        if (!archivo.isFile) {
            throw ErrorDeOrden("No encuentro el archivo " + archivo.absolutePath)
        }

        // importarEn returns a Result. A failure is thrown again as ErrorDeOrden carrying the
        // cause's message, or a text naming the file when that message is null.
        val resultado = InventariosAhusamiento.importarEn(e, archivo).getOrElse { causa ->
            throw ErrorDeOrden(causa.message ?: ("No se pudo leer " + archivo.name))
        }

        return registro(
            "archivo" to Valor.Texto(archivo.absolutePath),
            "formato" to Valor.Texto(
                if (resultado.formato == AhusamientoImport.Formato.ANCHO) "ancho" else "largo"
            ),
            "arboles" to de(resultado.arboles.size),
            "secciones" to de(resultado.secciones),
            "filas_analizadas" to de(resultado.filasAnalizadas),
            "problemas" to de(resultado.problemas.size),
            "notas" to Valor.Texto(resultado.notas.joinToString(" · ")))
    }
}
