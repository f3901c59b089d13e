/*
 * Two tests on square-plot inventories, each of which first points InventariosCuadrados at a new
 * temporary folder. The first saves, reloads, calculates and reports a three-plot inventory. The
 * second checks that the total row of the diameter structure leaves out the volume when one class
 * has none.
 */
package com.belleno.escritorio.informes

import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.talbetec.data.squareplot.SquarePlotRecord
import com.talbetec.data.squareplot.SquareTreeRecord
import java.io.File
import java.nio.file.Files
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class InformeDeParcelasPdfTest {
    @Test
    fun `un inventario de parcelas cuadradas se guarda, se relee, se calcula y da su informe`() {
        val carpeta = Files.createTempDirectory("cuadradas").toFile()
        InventariosCuadrados.usarCarpeta(carpeta)
        val inv = InventariosCuadrados.nuevo("Lote sur", ladoM = 20.0)
        val parcelas = (1..3).map { SquarePlotRecord(number = it) }
        // Plot i gets 4 + i trees, so 4, 5 and 6, 15 in all, each with a fixed volume of 0.25 m3.
        val arboles = parcelas.flatMapIndexed { i, p ->
            (1..(4 + i)).map { SquareTreeRecord(plotId = p.id, speciesCode = "PIOO", dbhCm = 20.0 + it, heightM = 15.0, volumeOverrideM3 = 0.25) }
        }
        InventariosCuadrados.actualizar(inv) { it.copy(plots = parcelas, trees = arboles) }
        // Emptying the in-memory list makes cargar rebuild it from the saved files alone.
        InventariosCuadrados.lista.clear()
        InventariosCuadrados.cargar()
        val releido = InventariosCuadrados.buscar("Lote sur")!!
        assertEquals(15, releido.trees.size)
        // An empty list means nothing is missing for the calculation.
        assertEquals(emptyList(), InventariosCuadrados.faltaParaCalcular(releido))

        val r = InventariosCuadrados.calcular(releido)!!
        // 400 m² por parcela: 25 ha⁻¹; 4, 5 y 6 árboles dan 125 árboles por hectárea de media.
        assertEquals(25.0, r.summary.plotExpansionFactorHa, 1e-9)
        assertEquals(125.0, r.summary.densityHa, 1e-9)

        val destino = File(carpeta, "cuadradas.pdf")
        // 0.95 is handed to the report together with the inventory and its result.
        InformeDeParcelasPdf.generar(destino, releido, r, 0.95)
        val texto = destino.readBytes().toString(Charsets.ISO_8859_1)
        assertTrue("(Resultado por parcela)" in texto)
    }

    @Test
    fun `el total de la estructura diametrica no da un volumen a medias`() {
        val carpeta = Files.createTempDirectory("cuadradas").toFile()
        InventariosCuadrados.usarCarpeta(carpeta)
        val inv = InventariosCuadrados.nuevo("Lote norte", ladoM = 20.0)
        val parcelas = (1..2).map { SquarePlotRecord(number = it) }
        // Dos clases con volumen; el árbol grueso no tiene altura y su clase se queda sin él.
        val arboles = listOf(Triple(0, 22.0, 0.25), Triple(0, 33.0, 0.6), Triple(1, 23.0, 0.4)).map { (i, dap, v) ->
            SquareTreeRecord(plotId = parcelas[i].id, speciesCode = "PIOO", dbhCm = dap, heightM = 15.0, volumeOverrideM3 = v)
        } + SquareTreeRecord(plotId = parcelas[1].id, speciesCode = "PIOO", dbhCm = 46.0)
        // actualizar returns the saved copy, which is calculated directly without a reload.
        val guardado = InventariosCuadrados.actualizar(inv) { it.copy(plots = parcelas, trees = arboles) }
        val r = InventariosCuadrados.calcular(guardado)!!
        // Classes whose volume is null drop out here.
        val conVolumen = r.diameterClasses.mapNotNull { it.volumeM3Ha }
        // Exactly one class has no volume: the one holding only the 46 cm tree without height.
        assertEquals(r.diameterClasses.size - 1, conVolumen.size)

        val destino = File(carpeta, "cuadradas.pdf")
        InformeDeParcelasPdf.generar(destino, guardado, r, 0.95)
        val texto = destino.readBytes().toString(Charsets.ISO_8859_1)
        assertTrue("(Total)" in texto)
        // The sum over the classes that do have volume, in US format with three decimals, must not
        // appear as a total.
        assertFalse("(${String.format(Locale.US, "%,.3f", conVolumen.sum())})" in texto)
    }
}
