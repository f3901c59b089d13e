package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.proyecto.InventariosCenso
import com.talbetec.data.LibroXlsx
import java.io.File

/**
 * El resultado del censo a Excel: una hoja por cada tabla de
 * [tablasDelResultadoCenso].
 *
 * `destino` es opcional: vacío o en blanco cae a la carpeta de datos, con el
 * nombre de archivo del censo y extensión `.xlsx`.
 *
 * Cada tabla se obtiene ejecutando su orden por medio de [Ejecutor]; una orden
 * que falla o que no devuelve una tabla detiene la exportación.
 */
internal object ExportarExcelCenso : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCenso.inventario(a)
        // The value is unused; the call runs before any sheet order does.
        ContextoCenso.resultado(inv)
        val destino = File(
            a.textoOpcional("destino")?.takeIf { it.isNotBlank() }
                ?: File(Anfitrion.carpetaDeDatos, "${nombreDeArchivoCenso(inv)}.xlsx").absolutePath,
        )
        // Each order gets only the inventory name as argument, and sheets keep the order of
        // tablasDelResultadoCenso.
        val hojas = tablasDelResultadoCenso(inv).map { nombre ->
            when (val dicho = Ejecutor.ejecutar(nombre, linkedMapOf("inventario" to Valor.Texto(InventariosCenso.nombreDe(inv))))) {
                is Resultado.Bien -> {
                    // A success that is not a Valor.Tabla aborts the whole export, as a Fallo
                    // does.
                    val tabla = dicho.valor as? Valor.Tabla
                        ?: throw ErrorDeOrden("$nombre no devuelve una tabla.")
                    comoHoja(tituloDeHojaCenso(nombre), tabla, nombre)
                }
                is Resultado.Fallo -> throw ErrorDeOrden(dicho.mensaje)
            }
        }
        // Reached only after every table succeeded, so one failed order means no workbook is
        // written.
        LibroXlsx.escribir(destino, hojas)
        return Valor.registro(
            "archivo" to Valor.Texto(destino.absolutePath),
            "hojas" to Valor.de(hojas.size),
            "filas" to Valor.de(hojas.sumOf { it.filas.size }),
            "bytes" to Valor.de(destino.length()),
        )
    }
}
