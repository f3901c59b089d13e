/*
 * Starts the stub update server as a separate Java process, serving a package for version 99.0.0.
 * The test reads the manifest URL the server prints and points Actualizaciones at it and at a temp
 * data folder. After comprobarYDescargar, the state must be Lista with that version and its jar on
 * disk, and preparadaPendiente must report the same version. Cleanup clears the property, resets
 * the folder and stops the server.
 */
package com.belleno.escritorio.actualizacion

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** La actualización en segundo plano contra el sustituto de stubs/, alcanzado por BELLENO_ACTUALIZACIONES. */
class ComprobarYDescargarTest {

    @Test
    fun `ve la version nueva, la baja, comprueba su huella y la deja lista`() {
        val raiz = createTempDirectory("actualizar").toFile()
        val paquete = File(raiz, "paquete").apply { mkdirs() }
        File(paquete, "BelleNo.exe").writeText("exe")
        File(paquete, "app").mkdirs()
        File(paquete, "app/escritorio-99.0.0.jar").writeText("jar")
        // The stub runs on the java binary of the JVM running the tests.
        val programa = File(System.getProperty("java.home"), "bin/java").path
        val servidor = ProcessBuilder(programa, "stubs/ServidorDeActualizaciones.java", "0", paquete.path, "99.0.0", "Notas")
            .redirectErrorStream(true).start()
        try {
            val patron = Regex("http://127\\.0\\.0\\.1:\\d+/version\\.json")
            // This blocks on the server's merged output until a line holds a loopback version.json
            // URL; firstNotNullOf throws if the output ends without one.
            val manifiesto = servidor.inputStream.bufferedReader().lineSequence().firstNotNullOf { patron.find(it)?.value }
            System.setProperty("BELLENO_ACTUALIZACIONES", manifiesto)
            Actualizaciones.usarCarpeta(File(raiz, "datos"))

            Actualizaciones.comprobarYDescargar()
            val lista = Actualizaciones.estado as Actualizaciones.Estado.Lista
            assertEquals("99.0.0", lista.manifiesto.version)
            assertTrue(File(lista.carpeta, "app/escritorio-99.0.0.jar").isFile)
            assertEquals("99.0.0", Actualizaciones.preparadaPendiente()?.first)
        } finally {
            System.clearProperty("BELLENO_ACTUALIZACIONES")
            Actualizaciones.usarCarpeta(null)
            servidor.destroy()
            raiz.deleteRecursively()
        }
    }
}
