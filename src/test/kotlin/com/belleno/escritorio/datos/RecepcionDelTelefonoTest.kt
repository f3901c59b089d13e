/*
 * Starts the account server from stubs/ as a child JVM and points the program at it through system
 * properties. It then signs in, uploads a transfer package the way the phone would, and checks
 * that it arrives once as a census. Every step after the process starts sits inside try. Whatever
 * assertion fails, finally signs out, drops the Huellas test branch, clears both properties, stops
 * the process and deletes the data folder.
 */
package com.belleno.escritorio.datos

import com.belleno.escritorio.cuenta.ArchivosDeLaCuenta
import com.belleno.escritorio.cuenta.Cuenta
import com.belleno.escritorio.cuenta.Huellas
import com.belleno.escritorio.proyecto.InventariosCenso
import com.talbetec.data.InventoryTree
import com.talbetec.data.transferencia.PaqueteDeTransferencia
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.json.JSONObject

/** Lo que el teléfono deja en el buzón de la cuenta (el sustituto de stubs/) se recibe una vez y entra como censo. */
class RecepcionDelTelefonoTest {

    @Test
    fun `un envio del telefono se recibe como censo y deja de esperar`() {
        // Runs the java launcher of the current runtime on the single source file in stubs/, so no
        // separate build is needed; port 0 lets the server pick a free port.
        val programa = File(System.getProperty("java.home"), "bin/java").path
        val servidor = ProcessBuilder(programa, "stubs/ServidorDeCuentas.java", "0", "stubs/cuentas.txt")
            .redirectErrorStream(true).start()
        val datos = createTempDirectory("telefono").toFile()
        try {
            // The first line the server prints must contain the loopback URL with its port;
            // without it, find returns null and the !! throws.
            val base = Regex("http://127\\.0\\.0\\.1:\\d+").find(servidor.inputStream.bufferedReader().readLine())!!.value
            // Later output is drained on a daemon thread, so the child never stalls on a full pipe
            // and the thread cannot keep the JVM running.
            Thread { servidor.inputStream.copyTo(java.io.OutputStream.nullOutputStream()) }.apply { isDaemon = true }.start()
            System.setProperty("BELLENO_SERVIDOR", base)
            System.setProperty("BELLENO_DATOS", datos.path)
            // nanoTime makes the branch name unique for each run.
            Huellas.usarRamaDePruebas("telefono-${System.nanoTime()}")
            Cuenta.cargar()
            // The sign-in result is not asserted here.
            Cuenta.entrar("prueba@prueba.example", "prueba123".toCharArray())

            // Lo que sube la aplicación de campo: un censo de tres árboles.
            val arboles = (1..3).map { InventoryTree(projectId = "p", headerId = "c", numero = it, especie = "PINUOO", dap = 30.0 + it, alt = 18.0) }
            val paquete = PaqueteDeTransferencia.Paquete(
                id = "envio-1", proyecto = PaqueteDeTransferencia.Proyecto("p", "Finca El Roble"),
                contenido = PaqueteDeTransferencia.Contenido(censos = listOf(PaqueteDeTransferencia.Censo(nombre = "Censo del telefono", arboles = arboles))),
            )
            // The metadata carry the package type and the project name; that name is what
            // pendientes reports back in esperan.
            val metadatos = JSONObject().put("tipo", PaqueteDeTransferencia.TIPO).put("proyecto", "Finca El Roble")
                .put("enviadoMs", System.currentTimeMillis())
            // The upload is stored under the same id, envio-1, as the package itself.
            assertTrue(ArchivosDeLaCuenta.subir("envio.json", PaqueteDeTransferencia.escribir(paquete), metadatos, "envio-1"))

            val esperan = RecepcionDelTelefono.pendientes().esperan
            assertEquals(listOf("Finca El Roble"), esperan.map { it.proyecto })
            // recibir is given the single pending item; the result's toString is used as the
            // failure message, so the details show if hubo is false.
            val recibido = RecepcionDelTelefono.recibir(esperan.single())
            assertTrue(recibido.hubo, recibido.toString())
            // The census is found by the name given in the package and must hold the three
            // uploaded trees.
            assertEquals(3, InventariosCenso.lista.first { InventariosCenso.nombreDe(it) == "Censo del telefono" }.arboles.size)
            // Once received, the item no longer appears as pending.
            assertTrue(RecepcionDelTelefono.pendientes().esperan.isEmpty())
        } finally {
            runCatching { Cuenta.salir() }
            Huellas.borrarRamaDePruebas()
            Huellas.usarRamaDePruebas(null)
            System.clearProperty("BELLENO_SERVIDOR")
            System.clearProperty("BELLENO_DATOS")
            servidor.destroy()
            datos.deleteRecursively()
        }
    }
}
