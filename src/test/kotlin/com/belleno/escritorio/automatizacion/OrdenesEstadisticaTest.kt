/*
 * Writes a four-row CSV and checks that `estadistica.columnas` returns one row per column: its
 * name, then its first three values joined by a comma and a space, so the fourth row's values do
 * not appear.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.automatizacion.Ordenes.bien
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

/** `estadistica.*`: las columnas de una tabla cualquiera. */
class OrdenesEstadisticaTest {

    @Test
    fun `lee las columnas de un CSV con sus primeros valores`() = Ordenes.conDatos { datos ->
        val csv = File(datos, "arboles.csv")
        csv.writeText("dap,altura\n20,12\n30,16\n40,19\n50,21\n")
        val columnas = bien("estadistica.columnas", "archivo" to csv.path) as Valor.Tabla
        assertEquals(
            listOf(listOf(Valor.Texto("dap"), Valor.Texto("20, 30, 40")), listOf(Valor.Texto("altura"), Valor.Texto("12, 16, 19"))),
            columnas.filas,
        )
    }
}
