/*
 * Runs the program-level orders through Ordenes.bien, which returns the order's Valor, and
 * Ordenes.falla, which returns the error text. Every test runs inside Ordenes.conDatos. The tests
 * check the order catalogue, the checks the executor makes on names and arguments before running
 * an order, and saving, reloading and replaying the session history.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.automatizacion.Ordenes.bien
import com.belleno.escritorio.automatizacion.Ordenes.falla
import com.belleno.escritorio.proyecto.Inventarios
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** `programa.*` y lo que el ejecutor revisa antes de correr cualquier orden. */
class OrdenesProgramaTest {

    @Test
    fun `el catalogo registra todas las familias y las lista por area`() = Ordenes.conDatos {
        Catalogo.instalar()
        // The catalogue size is pinned to an exact number, so adding or removing any entry makes
        // this assertion fail until the number is updated.
        assertEquals(255, Catalogo.todas().size)
        val censo = bien("programa.ordenes", "area" to "censo") as Valor.Tabla
        // Each row of the listing holds the order name in column 0 and its area in column 1, and
        // every row must belong to the requested area.
        assertTrue(censo.filas.all { (it[1] as Valor.Texto).v == "censo" })
        assertTrue(censo.filas.any { (it[0] as Valor.Texto).v == "censo.publicar_tablero" })
    }

    @Test
    fun `una orden mal escrita, un argumento de mas o uno que falta se rechazan`() = Ordenes.conDatos {
        val mal = falla("censo.lista")
        // A misspelt name is rejected, and the message also names the close match censo.listar, so
        // both parts are checked.
        assertTrue(mal.startsWith("No existe la orden \"censo.lista\".") && "censo.listar" in mal, mal)
        assertTrue("no tiene el argumento x" in falla("programa.version", "x" to 1))
        assertEquals(
            "programa.ayuda: falta orden. Se escribe asi: programa.ayuda(orden)",
            falla("programa.ayuda"),
        )
    }

    @Test
    fun `guardar escribe los inventarios, recargar descarta lo no guardado y la historia sale en R`() = Ordenes.conDatos {
        bien("inventario.crear", "nombre" to "Finca guardada")
        // The name is changed only in memory. Because inventario.crear already stored the original
        // name, recargar must bring back "Finca guardada".
        Inventarios.lista.last().nombre = "Sin guardar"
        bien("programa.recargar")
        assertEquals("Finca guardada", Inventarios.lista.last().nombre)

        Inventarios.lista.last().nombre = "Guardada con la orden"
        // guardar returns the path of the file it wrote, and the test reads that file back to find
        // the unsaved name.
        val ruta = (bien("programa.guardar") as Valor.Texto).v
        assertTrue("Guardada con la orden" in File(ruta).readText())
        val historia = bien("programa.historia", "lenguaje" to "r") as Valor.Tabla
        // Column 1 of each history row holds the call as code with named arguments, whatever form
        // was used to issue it.
        assertTrue(historia.filas.any { (it[1] as Valor.Texto).v == "inventario.crear(nombre=\"Finca guardada\")" })
        // Sin lenguaje, la historia sale en Python, su valor por defecto.
        val enPython = bien("programa.historia") as Valor.Tabla
        assertTrue(enPython.filas.any { (it[1] as Valor.Texto).v == "inventario.crear(nombre=\"Finca guardada\")" })
    }
}
