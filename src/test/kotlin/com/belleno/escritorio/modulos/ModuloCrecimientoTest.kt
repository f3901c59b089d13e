/*
 * Builds a growth study in a temporary folder with one 0.1 ha plot, P1. Seven trees are measured
 * in 2015 and 2020, the last one with no values in 2020. The study is stored through actualizar,
 * found by name and opened. Pressing "Calcular" in the growth module must then give a row starting
 * P1, 2015, 2020, 7, 7, 0.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.modulos.crecimiento.ModuloCrecimiento
import com.belleno.escritorio.proyecto.EstudiosDeCrecimiento
import com.belleno.escritorio.proyecto.ParcelaDeCrecimiento
import com.belleno.escritorio.ui.BarraEstado
import com.talbetec.calc.Remedicion
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertTrue

/** Crecimiento: «Calcular» del estudio abierto pinta sus incrementos. */
class ModuloCrecimientoTest {

    @Test
    fun `calcular el estudio abierto pinta sus remediciones`() {
        EstudiosDeCrecimiento.usarCarpeta(createTempDirectory("crecimiento").toFile())
        try {
            val estudio = EstudiosDeCrecimiento.nuevo("Remedicion en pantalla")
            // Trees 1 to 6 gain 2 cm of diameter and 1 m of height between the two measurements.
            // For example, tree 1 goes from 15 to 17 cm and from 11 to 12 m.
            val mediciones = (1..6).flatMap { a ->
                listOf(
                    Remedicion.Medicion("P1", "$a", "PIOO", 2015.0, 12.0 + 3 * a, 10.0 + a),
                    Remedicion.Medicion("P1", "$a", "PIOO", 2020.0, 14.0 + 3 * a, 11.0 + a),
                )
            } + listOf(
                // Vivo en la segunda medición, aunque sin diámetro: sobrevive, no muere.
                Remedicion.Medicion("P1", "7", "PIOO", 2015.0, 30.0, 16.0),
                Remedicion.Medicion("P1", "7", "PIOO", 2020.0, null, null),
            )
            EstudiosDeCrecimiento.actualizar(estudio) {
                it.copy(parcelas = listOf(ParcelaDeCrecimiento("P1", 0.1)), mediciones = mediciones)
            }
            EstudiosDeCrecimiento.abrir(EstudiosDeCrecimiento.buscar("Remedicion en pantalla"))
            val modulo = ModuloCrecimiento(BarraEstado())
            val raiz = modulo.componente()
            modulo.alMostrar()
            // pulsar compares each button's text with Idiomas.t of the given text, so this finds
            // the "Calcular" button in whatever language is active.
            pulsar(raiz, "Calcular")
            // La parcela con sus dos mediciones y sus siete árboles, que sobreviven todos.
            assertTrue(filas(raiz).any { t -> t.any { it.take(6) == listOf("P1", "2015", "2020", "7", "7", "0") } }, "${filas(raiz)}")
        } finally {
            EstudiosDeCrecimiento.usarCarpeta(null)
        }
    }
}
