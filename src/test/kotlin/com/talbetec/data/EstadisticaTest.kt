/*
 * Tests the statistics engines. ClasesDiametricasEngine groups trees into 2 cm classes and fills
 * missing heights from the curve. FrequencyEngine gives per-plot trees per hectare, and
 * MuestreoEngine gives the mean, CV, sample size and error.
 */
package com.talbetec.data

import com.talbetec.calc.MuestreoEngine
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class EstadisticaTest {
    private fun arbol(n: Int, dap: Double, alt: Double?) =
        InventoryTree(projectId = "p", headerId = "h", numero = n, especie = "PINUOO", dap = dap, alt = alt, clase = 3)

    @Test
    fun `clases diametricas de 2 cm con la altura de la curva para los no medidos`() {
        // 20.5 and 21.9 fall in 20-22, 30 and 31 in 30-32, and 40 in 40-42. Only tree 4 lacks a
        // height, so numEstimados is 1. Five trees over 0.1 ha give 50 per ha.
        val arboles = listOf(arbol(1, 20.5, 15.0), arbol(2, 21.9, 16.0), arbol(3, 30.0, 20.0), arbol(4, 31.0, null), arbol(5, 40.0, 24.0))
        val r = assertNotNull(ClasesDiametricasEngine.calcular(arboles, areaMuestreadaHa = 0.1))
        assertEquals(5, r.numArbolesTotal)
        assertEquals(1, r.numEstimados)
        assertEquals(listOf("20-22" to 2, "30-32" to 2, "40-42" to 1), r.clases.map { it.clase to it.numArboles })
        assertEquals(50.0, r.numArbolesHa!!, 1e-9)
        // A single tree with no height gives null.
        assertNull(ClasesDiametricasEngine.calcular(listOf(arbol(1, 20.0, null))))
    }

    @Test
    fun `frecuencias por parcela y tamano de muestra`() {
        // Plot i has 5+i trees on 500 m², so its trees per ha are (5+i)·20; for example, plot 1
        // gives 6·20 = 120.
        val parcelas = (1..4).map { i ->
            FrequencyEngine.Parcela("p$i", "Parcela $i", (1..(5 + i)).map { arbol(it, 20.0 + it, 14.0 + it / 2.0) })
        }
        val r = assertNotNull(FrequencyEngine.calcular(parcelas, tamanoParcelaM2 = 500.0, areaTotalHa = 10.0))
        assertEquals(4, r.numParcelas)
        assertEquals(listOf(120.0, 140.0, 160.0, 180.0), r.parcelas.map { it.arbolesHa })
        assertTrue(r.volumenHaPromedio > 0.0 && r.coefVariacion > 0.0)

        val e = MuestreoEngine.estadistica(listOf(100.0, 140.0))
        assertEquals(120.0, e.media)
        assertEquals(23.57, e.cv, 0.01)
        assertEquals(36, MuestreoEngine.premuestreoSimple(30.0, 10.0))
        assertEquals(10.0, MuestreoEngine.errorParaN(30.0, 36), 1e-9)
    }
}
