package com.belleno.escritorio.actualizacion

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** `--instalar-actualizacion <carpeta>`: la versión nueva (la que corre) se copia encima de la vieja. */
class InstalarEncimaTest {

    private fun programa(carpeta: File, jar: String, conMaquina: Boolean = true) {
        File(carpeta, "BelleNo.exe").apply { parentFile.mkdirs(); writeText("exe") }
        if (conMaquina) File(carpeta, "runtime/lib/server/libjvm.so").apply { parentFile.mkdirs(); writeText("vm") }
        File(carpeta, "app/BelleNo.cfg").apply { parentFile.mkdirs(); writeText("[Application]\napp.classpath=\$APPDIR/$jar\n") }
        File(carpeta, "app/$jar").writeText(jar)
    }

    /** Corre instalarEncima como si la versión nueva estuviera en [nueva] (su java.home es nueva/runtime). */
    private fun instalarDesde(nueva: File, destino: File): Int {
        val antes = System.getProperty("java.home")
        System.setProperty("java.home", File(nueva, "runtime").path)
        try {
            return Actualizaciones.instalarEncima(destino, null)
        } finally {
            System.setProperty("java.home", antes)
        }
    }

    @Test
    fun `copia la version nueva encima, quita el jar viejo y no arranca lo que quedaria a medias`() {
        val raiz = createTempDirectory("instalar").toFile()
        val nueva = File(raiz, "nueva").also { programa(it, "escritorio-0.59.2.jar") }
        val vieja = File(raiz, "vieja").also { programa(it, "escritorio-0.44.0.jar") }

        assertEquals(0, instalarDesde(nueva, vieja))
        assertEquals("escritorio-0.59.2.jar", File(vieja, "app/escritorio-0.59.2.jar").readText())
        assertFalse(File(vieja, "app/escritorio-0.44.0.jar").exists())

        // Un archivo que no se puede reemplazar (en su lugar hay una carpeta llena): 2, y se dice cuál.
        File(nueva, "app/notas.txt").writeText("notas")
        File(vieja, "app/notas.txt/ocupado").apply { parentFile.mkdirs(); writeText("x") }
        val errores = System.err
        val escrito = ByteArrayOutputStream()
        System.setErr(PrintStream(escrito, true, "UTF-8"))
        try {
            assertEquals(2, instalarDesde(nueva, vieja))
        } finally {
            System.setErr(errores)
        }
        assertTrue("app/notas.txt" in escrito.toString("UTF-8"))

        // Sin máquina virtual en ninguna de las dos, falta algo para arrancar: 1.
        val sinMaquina = File(raiz, "sin").also { programa(it, "escritorio-0.59.2.jar", conMaquina = false) }
        val otra = File(raiz, "otra").also { programa(it, "escritorio-0.59.2.jar", conMaquina = false) }
        assertEquals(1, instalarDesde(sinMaquina, otra))
        assertTrue(File(otra, "app/BelleNo.cfg").isFile)
        raiz.deleteRecursively()
    }
}
