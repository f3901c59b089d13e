/*
 * Fills a square-plot inventory and a circular-plot inventory through the `cuadrada.*` and
 * `circular.*` commands, calculates them, and exports them. The tests check the counts returned by
 * deleting plots and trees, the round trip of a plot centre between UTM and geographic
 * coordinates, and that `crear` calls with invalid arguments leave nothing behind.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.automatizacion.Ordenes.bien
import com.belleno.escritorio.automatizacion.Ordenes.campo
import com.belleno.escritorio.automatizacion.Ordenes.falla
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** `cuadrada.*` y `circular.*`: crear, parcelas, árboles, calcular y exportar. */
class OrdenesCuadradasTest {

    @Test
    fun `un inventario cuadrado se llena, se calcula y se exporta`() = Ordenes.conDatos { datos ->
        val inv = "inventario" to "Cuadrado de prueba"
        // The inventory uses square plots with a 20 m side.
        bien("cuadrada.crear", "nombre" to "Cuadrado de prueba", "lado_m" to 20.0)
        // Two plots with two trees each make 4 trees in 2 plots for `calcular`.
        for (n in 1..2) {
            bien("cuadrada.parcela_crear", inv, "numero" to n)
            bien(
                "cuadrada.arboles_cargar", inv, "parcela" to n, "especie" to listOf("PINUOO"),
                "dap" to listOf(20.0, 30.0), "altura" to listOf(12.0, 16.0),
            )
        }
        val parcelas = bien("cuadrada.parcelas", inv) as Valor.Tabla
        // Column 2 of each plot row holds the two trees loaded into it.
        assertEquals(listOf(Valor.Entero(2), Valor.Entero(2)), parcelas.filas.map { it[2] })
        val total = bien("cuadrada.calcular", inv)
        assertEquals(Valor.Entero(2), campo(total, "parcelas"))
        assertEquals(Valor.Entero(4), campo(total, "arboles"))

        val destino = File(datos, "cuadrada.xlsx")
        bien("cuadrada.excel", inv, "destino" to destino.path)
        assertTrue(destino.length() > 0)

        // Deleting plot 2 removes its 2 trees and leaves 1 plot.
        val borrada = bien("cuadrada.parcela_borrar", inv, "parcela" to 2)
        assertEquals(Valor.Entero(2), campo(borrada, "arboles_que_se_fueron"))
        assertEquals(Valor.Entero(1), campo(borrada, "parcelas_que_quedan"))
    }

    @Test
    fun `un inventario circular se llena y se calcula`() = Ordenes.conDatos { datos ->
        val inv = "inventario" to "Circular de prueba"
        // The inventory uses circular plots with a radius of 11.28 m.
        bien("circular.crear", "nombre" to "Circular de prueba", "radio_m" to 11.28)
        for (n in 1..2) {
            bien("circular.parcela_crear", inv, "numero" to n)
            bien(
                "circular.arboles_cargar", inv, "parcela" to n, "especie" to listOf("PINUOO"),
                "dap" to listOf(25.0), "altura" to listOf(14.0),
            )
        }
        // El centro dado en UTM se guarda también en geográficas (seis decimales), y de ahí sale el mismo UTM.
        val centro = bien("circular.centro", inv, "parcela" to 2, "este" to 512340.0, "norte" to 1611200.0, "zona" to 16)
        // The latitude and longitude returned for plot 2 are given to plot 1, and its UTM must
        // come back within 0.2 m of the original.
        val vuelta = bien("circular.centro", inv, "parcela" to 1,
            "latitud" to campo(centro, "latitud"), "longitud" to campo(centro, "longitud"))
        assertEquals(512340.0, (campo(vuelta, "este_m") as Valor.Numero).v, 0.2)
        assertEquals(1611200.0, (campo(vuelta, "norte_m") as Valor.Numero).v, 0.2)
        val listado = bien("circular.listar") as Valor.Tabla
        // The listing can hold other inventories, so the row is picked by name.
        val fila = listado.filas.single { it[0] == Valor.Texto("Circular de prueba") }
        assertEquals(listOf(Valor.Entero(2), Valor.Entero(2), Valor.Entero(2)), listOf(fila[1], fila[2], fila[3]))
        bien("circular.calcular", inv)
        // El informe las nombra en plural: «parcelas circulares».
        val pdf = File(datos, "circular.pdf")
        bien("circular.pdf", inv, "destino" to pdf.path)
        // The raw bytes are decoded one byte per character so the phrase can be searched for in
        // the file.
        assertTrue("parcelas circulares" in pdf.readBytes().toString(Charsets.ISO_8859_1))

        // Clearing plot 1 deletes its one tree, and plot 2 still holds one.
        val vaciada = bien("circular.arboles_borrar", inv, "parcela" to 1)
        assertEquals(Valor.Entero(1), campo(vaciada, "arboles_borrados"))
        assertEquals(Valor.Entero(1), campo(vaciada, "quedan_en_el_inventario"))
    }

    @Test
    fun `un objetivo o una confianza que no valen no dejan un inventario a medias`() = Ordenes.conDatos {
        for (familia in listOf("cuadrada", "circular")) {
            // An unknown objective makes `crear` fail with a message naming the `objetivo`
            // argument.
            assertTrue(falla("$familia.crear", "nombre" to "Mal", "objetivo" to "madera").startsWith("objetivo:"))
            // A confidence of 95.0 is rejected with a message naming the `confianza` argument.
            assertTrue(falla("$familia.crear", "nombre" to "Mal", "confianza" to 95.0).startsWith("confianza:"))
            // The listing has no inventory named "Mal", so neither failed `crear` left one behind.
            assertTrue((bien("$familia.listar") as Valor.Tabla).filas.none { it[0] == Valor.Texto("Mal") })
        }
    }
}
