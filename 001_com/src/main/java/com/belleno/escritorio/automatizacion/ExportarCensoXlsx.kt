package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.proyecto.InventariosCenso
import com.talbetec.data.LibroXlsx
import java.io.File

/**
 * Exporta a un libro Excel las tablas del resultado del censo, una
 * hoja por tabla. Cada hoja sale de ejecutar la orden de esa tabla
 * para el inventario.
 *
 * El archivo va a `destino` o, si no se da, a la carpeta de datos
 * con el nombre del censo.
 */
internal class ExportarCensoXlsx : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCenso.inventario(a)
        // The return value is discarded. The call runs before the path is chosen and before any
        // table is run.
        ContextoCenso.resultado(inv)
        // A blank destino counts as absent.
        val destino = (a.textoOpcional("destino")?.takeIf { it.isNotBlank() }
            ?: File(Anfitrion.carpetaDeDatos, "${nombreDeArchivoCenso(inv)}.xlsx").absolutePath)
            .let { File(it) }

        // Each table is run with only the inventory name as argument. The first failure or
        // non-table result aborts the export before the book is written.
        val hojas = tablasDelResultadoCenso(inv).map { fila ->
            val resultado = Ejecutor.ejecutar(fila, linkedMapOf("inventario" to Valor.Texto(InventariosCenso.nombreDe(inv))))
            val tabla = when (resultado) {
                is Resultado.Bien -> resultado.valor as? Valor.Tabla
                    ?: throw ErrorDeOrden("$fila no devuelve una tabla.")
                is Resultado.Fallo -> throw ErrorDeOrden(resultado.mensaje)
            }
            comoHoja(tituloDeHojaCenso(fila), tabla, fila)
        }

        LibroXlsx.escribir(destino, hojas)
        return Valor.registro(
            "archivo" to Valor.Texto(destino.absolutePath),
            "hojas" to Valor.de(hojas.size),
            "filas" to Valor.de(hojas.sumOf { it.filas.size }),
            "bytes" to Valor.de(destino.length()),
        )
    }
}
