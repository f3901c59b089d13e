package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.talbetec.data.LibroXlsx

import java.io.File

/**
 * El libro completo del estudio de crecimiento en Excel: una hoja por cada resultado que ya estuviera
 * calculado, sea el resumen, los intervalos, el incremento, la matriz y proyección, el índice de sitio,
 * los modelos de sitio, el sistema de rendimiento o la simulación.
 */
internal object LibroDeCrecimiento : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val e = estudioDe(a)
        // A blank or missing `destino` falls back to the data folder. The name drops every
        // character outside letters, digits, space, underscore and hyphen, so "Lote Ñ/3" gives
        // "crecimiento-Lote 3.xlsx".
        val destino = File(
            a.textoOpcional("destino")?.takeIf { it.isNotBlank() }
                ?: File(
                    Anfitrion.carpetaDeDatos,
                    "crecimiento-${e.nombre.replace(Regex("[^A-Za-z0-9 _-]"), "")}.xlsx",
                ).absolutePath,
        )
        val comunes = linkedMapOf<String, Valor>("estudio" to Valor.Texto(e.nombre))

        // Each command gets its own copy of `comunes`, so none can change the arguments of the
        // next. A failed command is skipped, leaving only sheets whose result exists. Non-table
        // results become two-column sheets.
        val hojas = listOf(
            "crecimiento.resumen" to "Resumen",
            "crecimiento.intervalos" to "Intervalos",
            "crecimiento.incremento" to "Incremento",
            "crecimiento.matriz" to "Matriz y proyección",
            "crecimiento.sitio" to "Índice de sitio",
            "crecimiento.modelos_de_sitio" to "Modelos de sitio",
            "crecimiento.rendimiento" to "Rendimiento",
            "crecimiento.simulacion" to "Simulación",
        ).mapNotNull { (orden, titulo) ->
            when (val salida = Ejecutor.ejecutar(orden, LinkedHashMap(comunes))) {
                is Resultado.Bien -> comoHoja(
                    titulo,
                    salida.valor as? Valor.Tabla ?: comoFichaDeDosColumnas(salida.valor),
                    orden,
                )
                is Resultado.Fallo -> null
            }
        }
        // Reached only when every command failed.
        if (hojas.isEmpty()) {
            throw ErrorDeOrden("El estudio no tiene todavía nada que llevar a Excel.")
        }
        LibroXlsx.escribir(destino, hojas)
        return Valor.registro(
            "archivo" to Valor.Texto(destino.absolutePath),
            "hojas" to Valor.de(hojas.size),
            "filas" to Valor.de(hojas.sumOf { it.filas.size }),
        )
    }
}
