package com.belleno.escritorio.validacion

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ValidacionTest {
    @Test
    fun `el recalculo reproduce los valores de R y los archivos se extraen`() {
        val r = Validacion.ejecutar()
        assertEquals(95, r.comparaciones.size)
        assertTrue(r.comparaciones.all { it.calculado != null })
        // La p de Kolmogorov-Smirnov del programa sale de la aproximación de Stephens y la de R es
        // la exacta: con estos 60 diámetros se separan 0,013, más que las cinco milésimas admitidas.
        assertEquals(listOf("wei.ks_p"), r.comparaciones.filter { !it.coincide }.map { it.referencia.clave })
        assertEquals("R", r.programas.first().first)

        val carpeta = Files.createTempDirectory("validacion").toFile()
        val copiados = Validacion.exportar(carpeta)
        assertEquals(Validacion.ARCHIVOS.size, copiados.size)
        assertTrue(copiados.first { it.name == "referencias.R" }.readText().contains("fitdistr"))

        // El guion exportado corre con R y vuelve a dar las mismas referencias.
        val referencias = File(carpeta, "referencias.csv").readText()
        val rscript = ProcessBuilder("Rscript", "referencias.R", carpeta.path).directory(carpeta)
            .redirectErrorStream(true).start()
        val salida = rscript.inputStream.bufferedReader().readText()
        assertEquals(0, rscript.waitFor(), salida)
        assertEquals(referencias, File(carpeta, "referencias.csv").readText())
    }
}
