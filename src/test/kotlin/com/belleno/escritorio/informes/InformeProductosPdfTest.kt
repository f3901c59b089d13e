/*
 * Saves a product list of the sample products with new prices, reloads it and writes a product
 * report for one bucking result built by hand. The checks cover the reload, a lookup by name in
 * another letter case, and two strings in the PDF bytes.
 */
package com.belleno.escritorio.informes

import com.belleno.escritorio.proyecto.ListasDeProductos
import com.talbetec.calc.TroceoDelArbol
import com.talbetec.calc.TrozaValorada
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class InformeProductosPdfTest {
    @Test
    fun `la lista se guarda, se relee y su informe lleva los productos y el troceo`() {
        val carpeta = Files.createTempDirectory("productos").toFile()
        ListasDeProductos.usarCarpeta(carpeta)
        val nueva = ListasDeProductos.nueva("Aserrio 2026", nota = "Aserradero del valle", moneda = "USD")
        ListasDeProductos.actualizar(nueva) { l ->
            l.copy(productos = ListasDeProductos.ejemplo().map { it.copy(precioPorM3 = if (it.nombre == "Lena") 8.0 else 95.0) })
        }
        ListasDeProductos.lista.clear()
        ListasDeProductos.cargar()
        // Looked up in lower case, although the list is named Aserrio 2026.
        val lista = ListasDeProductos.buscar("aserrio 2026")!!
        // After the reload, the list found is also the current one.
        assertEquals(ListasDeProductos.actual?.id, lista.id)
        // These oversize values are the ones the sample products carry.
        assertEquals(listOf(0.10, 0.10, 0.0), lista.productos.map { it.sobremedidaM })
        assertEquals(95.0, lista.productos.first().precioPorM3)

        // The two logs' values, 30.4 and 0.4, add up to the 30.8 total, and their volumes, 0.32
        // and 0.05, add up to 0.37.
        val troceo = TroceoDelArbol(
            listOf(TrozaValorada(1, "Troza de aserrio", 0.3, 5.4, 5.0, 31.0, 26.0, 0.32, 30.4),
                TrozaValorada(2, "Lena", 5.4, 6.5, 1.0, 26.0, 24.0, 0.05, 0.4)),
            valor = 30.8, volumenAprovechadoM3 = 0.37, volumenTotalM3 = 0.52, alturaAprovechadaM = 6.5,
        )
        // The same tree is passed both inside the list of sizes and as the single tree.
        val arbol = InformeProductosPdf.PorTamano(32.0, 21.0, troceo)
        val destino = File(carpeta, "productos.pdf")
        InformeProductosPdf.generar(destino, lista, "Pino de la finca", listOf(arbol), arbol)
        val texto = destino.readBytes().toString(Charsets.ISO_8859_1)
        assertTrue("(Productos y trozas: Aserrio 2026)" in texto)
        assertTrue("(Lena)" in texto)
    }
}
