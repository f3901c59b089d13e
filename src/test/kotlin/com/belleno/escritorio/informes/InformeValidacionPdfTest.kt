package com.belleno.escritorio.informes

import com.belleno.escritorio.validacion.Validacion
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertTrue

class InformeValidacionPdfTest {
    @Test
    fun `el informe de validacion lleva el resumen y una tabla por caso`() {
        val destino = File(Files.createTempDirectory("informe").toFile(), "validacion.pdf")
        InformeValidacionPdf.generar(destino, Validacion.ejecutar())
        // Los flujos de PdfApa van sin comprimir y en Latin-1: el texto se lee en los bytes.
        val texto = destino.readBytes().toString(Charsets.ISO_8859_1)
        assertTrue(texto.startsWith("%PDF-1.4"))
        assertTrue("(Resumen por caso)" in texto)
        assertTrue("(Muestreo de Bitterlich)" in texto)
        assertTrue("no coincide" in texto)
    }
}
