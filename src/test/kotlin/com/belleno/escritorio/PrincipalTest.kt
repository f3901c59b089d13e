/*
 * Runs main with informe, a CSV census and a target path, and checks that a non-empty PDF is
 * written.
 */
package com.belleno.escritorio

import java.io.File
import java.io.PrintStream
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertTrue

/** `informe <archivo> [destino.pdf]`: un censo en CSV se importa como una unidad y da su informe. */
class PrincipalTest {

    @Test
    fun `informe importa un censo en CSV y escribe su PDF`() {
        val carpeta = createTempDirectory("informe").toFile()
        val salida = System.out
        val errores = System.err
        System.setProperty("BELLENO_DATOS", File(carpeta, "datos").path)
        try {
            val censo = File(carpeta, "El Naranjo.csv")
            // Twelve PINUOO trees: tree n gets dap 20+2n and height 12+n, so tree 1 is 22/13 and
            // tree 12 is 44/24.
            censo.writeText("arbol,especie,dap,altura\n" + (1..12).joinToString("\n") { "$it,PINUOO,${20 + 2 * it},${12 + it}" } + "\n")
            val pdf = File(carpeta, "informe.pdf")
            main(arrayOf("informe", censo.path, pdf.path))
            assertTrue(pdf.length() > 0)
        } finally {
            // The standard streams are restored even if main replaced them.
            System.setOut(salida)
            System.setErr(errores)
            System.clearProperty("BELLENO_DATOS")
            carpeta.deleteRecursively()
        }
    }
}
