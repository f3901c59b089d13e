/*
 * Exports the validation data into a temporary folder, reads its tree table and runs a regression
 * of V on D2H. It then checks that the PDF names the data file and carries the first section's
 * title.
 */
package com.belleno.escritorio.informes

import com.belleno.escritorio.modulos.estadistica.Laboratorio
import com.belleno.escritorio.validacion.Validacion
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertTrue

class InformeEstadisticoPdfTest {
    @Test
    fun `una regresion sobre una tabla de arboles se escribe en el informe estadistico`() {
        val carpeta = Files.createTempDirectory("estadistica").toFile()
        Validacion.exportar(carpeta)
        val tabla = Laboratorio.leer(File(carpeta, "datos/arboles.csv"))
        // Only a regression is requested; the title checked below is taken from the first section
        // it returns.
        val secciones = Laboratorio.calcular(tabla, Laboratorio.Peticion(Laboratorio.Analisis.REGRESION, y = "V", x = listOf("D2H")))
        val destino = File(carpeta, "estadistica.pdf")
        InformeEstadisticoPdf.generar(destino, "arboles.csv", secciones)
        val texto = destino.readBytes().toString(Charsets.ISO_8859_1)
        assertTrue("(Datos: arboles.csv)" in texto)
        assertTrue("(${secciones.first().titulo})" in texto)
    }
}
