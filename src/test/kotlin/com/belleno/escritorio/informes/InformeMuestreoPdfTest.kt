/*
 * Two tests on pre-sampling inventories kept by Inventarios. One saves, reloads and calculates
 * three plots, each with counted trees and a sample tree; the other calculates plots that have
 * sample trees only. Both write the PDF and look for the inventory title in its bytes.
 */
package com.belleno.escritorio.informes

import com.belleno.escritorio.proyecto.Inventarios

import com.talbetec.data.ArbolTipo
import com.talbetec.data.ParcelaPre
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class InformeMuestreoPdfTest {
    @Test
    fun `un premuestreo se guarda, se relee, se calcula y da su informe`() {
        val carpeta = Files.createTempDirectory("premuestreo").toFile()
        Inventarios.usarCarpeta(carpeta)
        val inv = Inventarios.nuevo("Finca norte")
        inv.areaTotalHa = 40.0
        // Three plots of 500 m2; n sets the sample tree's size and the first count line.
        for (n in 1..3) {
            val p = ParcelaPre(numero = n, areaM2 = 500.0)
            // Un árbol tipo por parcela da la curva altura-diámetro.
            p.arbolesTipo += ArbolTipo(especie = "PIOO", dap = 15.0 + 5 * n, altura = 12.0 + 2 * n)
            // Dos líneas de la misma especie y clase se suman.
            Inventarios.aplicarLineas(p, listOf(
                Inventarios.LineaConteo("PIOO", 20.0, 3 + n), Inventarios.LineaConteo("PIOO", 20.0, 1),
                Inventarios.LineaConteo("QUSP", 30.0, 2),
            ))
            inv.parcelas += p
        }
        // Saving and then loading makes the checks below read the stored copy.
        Inventarios.guardar()
        Inventarios.cargar()
        val releido = Inventarios.actual!!
        assertEquals("Finca norte", releido.nombre)
        // Plot n counts 3 + n, 1 and 2 trees plus one sample tree: for plot 1 that is 4 + 1 + 2 +
        // 1 = 8, then 9 and 10.
        assertEquals(listOf(8, 9, 10), releido.parcelas.map { Inventarios.arbolesDe(it) })
        assertEquals(emptyList(), Inventarios.faltaParaCalcular(releido))

        val r = Inventarios.calcular(releido)!!
        assertEquals(3, r.numParcelas)
        // El motor cuenta los árboles contados; el árbol tipo solo da la curva.
        assertEquals(listOf(7, 8, 9), r.parcelas.map { it.nArboles })

        val destino = File(carpeta, "premuestreo.pdf")
        InformeMuestreoPdf.generar(destino, releido, r)
        assertTrue("(Inventario forestal: Finca norte)" in destino.readBytes().toString(Charsets.ISO_8859_1))
    }

    @Test
    fun `un premuestreo con los arboles tipo y sin conteo todavia da su informe`() {
        val carpeta = Files.createTempDirectory("premuestreo").toFile()
        Inventarios.usarCarpeta(carpeta)
        val inv = Inventarios.nuevo("Finca sur")
        inv.areaTotalHa = 25.0
        for (n in 1..3) {
            val p = ParcelaPre(numero = n, areaM2 = 500.0)
            p.arbolesTipo += ArbolTipo(especie = "PIOO", dap = 15.0 + 5 * n, altura = 12.0 + 2 * n)
            inv.parcelas += p
        }
        // Calculated straight from memory, without saving.
        val r = Inventarios.calcular(inv)!!
        // Ninguna parcela aporta volumen todavía.
        assertEquals(0, r.numParcelas)

        val destino = File(carpeta, "sin-conteo.pdf")
        InformeMuestreoPdf.generar(destino, inv, r)
        assertTrue("(Inventario forestal: Finca sur)" in destino.readBytes().toString(Charsets.ISO_8859_1))
    }
}
