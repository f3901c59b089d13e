package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.talbetec.data.LibroXlsx
import java.io.File

/**
 * Escribe UN libro XLSX, una hoja por cada tabla del resultado del estudio. Devuelve la ruta
 * creada junto con cuantas hojas, filas y bytes tiene.
 */
internal object ExportarHojasAhusamiento : (Argumentos) -> Valor {

    override fun invoke(a: Argumentos): Valor {
        val e = ContextoAhusamiento.estudio(a)
        // A study with no trees is rejected before any path is resolved or file written, so no
        // empty workbook is created.
        if (e.arboles.isEmpty()) {
            throw ErrorDeOrden(
                "\"${InventariosAhusamiento.nombreDe(e)}\" no tiene ningun arbol todavia. " +
                "Importa un archivo de campo o anadelos con ahusamiento.arbol_guardar.",
            )
        }
        val destinoIngresado = a.textoOpcional("destino")
        // A missing or blank "destino" falls back to the data folder with a name derived from the
        // study. Otherwise the given path is used as given.
        val ruta = if (destinoIngresado.isNullOrBlank()) {
            File(Anfitrion.carpetaDeDatos, "${nombreDeArchivoAhusamiento(e)}.xlsx").absolutePath
        } else {
            destinoIngresado
        }
        val destino = File(ruta)

        // Cada hoja sale de ejecutar la orden de su tabla sobre este mismo estudio.
        val hojas = tablasDelResultadoAhusamiento(e).map { id ->
            when (val r = Ejecutor.ejecutar(id, linkedMapOf("estudio" to Valor.Texto(InventariosAhusamiento.nombreDe(e))))) {
                is Resultado.Bien -> {
                    // Any table command that fails or returns something other than a table aborts
                    // the whole export before the workbook is written.
                    val tabla = r.valor as? Valor.Tabla
                        ?: throw ErrorDeOrden("$id no devuelve una tabla.")
                    comoHoja(tituloDeHojaAhusamiento(id), tabla, id)
                }
                is Resultado.Fallo -> throw ErrorDeOrden(r.mensaje)
            }
        }
        LibroXlsx.escribir(destino, hojas)

        // "bytes" is read from disk after writing. "filas" sums the rows of every sheet.
        return Valor.registro(
            "archivo" to Valor.Texto(destino.absolutePath),
            "hojas" to Valor.de(hojas.size),
            "filas" to Valor.de(hojas.sumOf { it.filas.size }),
            "bytes" to Valor.de(destino.length()),
        )
    }
}
