/*
 * Builds a carbon result from three conifer trees over 2 ha, one tree with a null value, writes
 * its PDF report and searches the raw bytes for two text fragments. The parentheses in the
 * expected strings are the delimiters PDF puts around literal strings. ISO-8859-1 maps each byte
 * to exactly one character, so the text can be searched for directly.
 */
package com.belleno.escritorio.informes

import com.belleno.escritorio.modulos.carbono.CarbonoDelInventario
import com.talbetec.data.CarbonoEngine
import com.talbetec.data.CarbonoEvaluacion
import com.talbetec.data.ForestSpeciesGroup
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertTrue

class InformeCarbonoPdfTest {
    @Test
    fun `el informe de carbono escribe la muestra y sus resultados`() {
        val arboles = listOf(
            CarbonoEngine.Arbol("PIOO", 0.8, ForestSpeciesGroup.CONIFER),
            CarbonoEngine.Arbol("PIOO", 1.2, ForestSpeciesGroup.CONIFER),
            CarbonoEngine.Arbol("PIOO", null, ForestSpeciesGroup.CONIFER),
        )
        // The same 2.0 ha is given here and to the sample below.
        val r = CarbonoEngine.de(arboles, superficieHa = 2.0)
        val muestra = CarbonoDelInventario.Muestra("Censo de prueba", 2.0, "la superficie de las unidades",
            "carbono-censo-prueba", CarbonoEvaluacion.Entrada("Censo de prueba", CarbonoEvaluacion.Diseno.CENSO, emptyList()))
        val destino = File(Files.createTempDirectory("carbono").toFile(), "carbono.pdf")
        InformeCarbonoPdf.generar(destino, muestra, r)
        val texto = destino.readBytes().toString(Charsets.ISO_8859_1)
        assertTrue("(Biomasa y carbono: Censo de prueba)" in texto)
        assertTrue("(C = B x FC)" in texto)
    }
}
