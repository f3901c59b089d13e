package com.belleno.escritorio.validacion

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
        // La p de Kolmogorov-Smirnov del programa lleva la corrección de Stephens
        // (√n + 0,12 + 0,11/√n); la de R, ks.test(exact = FALSE), no. Es la única que no coincide.
        assertEquals(listOf("wei.ks_p"), r.comparaciones.filter { !it.coincide }.map { it.referencia.clave })
        assertEquals("R", r.programas.first().first)

        val carpeta = Files.createTempDirectory("validacion").toFile()
        val copiados = Validacion.exportar(carpeta)
        assertEquals(Validacion.ARCHIVOS.size, copiados.size)
        assertTrue(copiados.first { it.name == "referencias.R" }.readText().contains("fitdistr"))
    }
}
