/*
 * Builds a growth study of two plots measured in 2015 and 2020, saves and reloads it, runs the
 * calculation and writes the PDF. The reload also checks that the planting year given to only one
 * plot survives the round trip.
 */
package com.belleno.escritorio.informes

import com.belleno.escritorio.modulos.crecimiento.CalculoDeCrecimiento
import com.belleno.escritorio.proyecto.EstudiosDeCrecimiento
import com.belleno.escritorio.proyecto.ParcelaDeCrecimiento
import com.talbetec.calc.Remedicion
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class InformeCrecimientoPdfTest {
    @Test
    fun `un estudio de crecimiento se guarda, se relee, se calcula y da su informe`() {
        val carpeta = Files.createTempDirectory("crecimiento").toFile()
        EstudiosDeCrecimiento.usarCarpeta(carpeta)
        val estudio = EstudiosDeCrecimiento.nuevo("Remedicion 2020")
        // Six trees per plot with two measurements each: 2 × 6 × 2 = 24 records.
        val mediciones = listOf("P1", "P2").flatMap { p ->
            (1..6).flatMap { a ->
                listOf(
                    Remedicion.Medicion(p, "$a", "PIOO", 2015.0, 12.0 + 3 * a, 10.0 + a),
                    // El árbol 6 de cada parcela muere; los demás crecen 2 cm en cinco años.
                    if (a == 6) Remedicion.Medicion(p, "$a", "PIOO", 2020.0, null, null, Remedicion.Estado.MUERTO)
                    else Remedicion.Medicion(p, "$a", "PIOO", 2020.0, 14.0 + 3 * a, 11.0 + a),
                )
            }
        }
        EstudiosDeCrecimiento.actualizar(estudio) {
            it.copy(parcelas = listOf(ParcelaDeCrecimiento("P1", 0.1), ParcelaDeCrecimiento("P2", 0.1, 2005.0)), mediciones = mediciones)
        }
        EstudiosDeCrecimiento.cargar()
        val releido = EstudiosDeCrecimiento.buscar("Remedicion 2020")!!
        assertEquals(2005.0, releido.parcelas.last().anioPlantacion)
        assertEquals(24, releido.mediciones.size)

        val c = CalculoDeCrecimiento.calcular(releido)
        val resumen = c.remedicion.resumen!!
        // One dead tree per plot gives two.
        assertEquals(2, resumen.muertos)
        // The ten surviving trees each grow 2 cm in five years, an average of 0.4 cm per year.
        assertEquals(0.4, resumen.incrementoMedioCm!!, 1e-9)

        val destino = File(carpeta, "crecimiento.pdf")
        InformeCrecimientoPdf.generar(destino, c)
        // The title is matched together with its PDF string parentheses in the Latin-1 reading of
        // the bytes.
        assertTrue("(Crecimiento y rendimiento: Remedicion 2020)" in destino.readBytes().toString(Charsets.ISO_8859_1))
    }
}
