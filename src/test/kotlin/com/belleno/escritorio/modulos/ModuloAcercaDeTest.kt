/*
 * Serves a manifest from a local HTTP server with its version equal to the running VERSION and
 * points Actualizaciones at it. The test then presses the check button on the About screen and
 * waits for the paragraph saying the version is the latest. finally stops the server and resets
 * Actualizaciones even if the wait fails.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.VERSION
import com.belleno.escritorio.actualizacion.Actualizaciones
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Parrafo
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertTrue

/** Acerca de: «Comprobar ahora» le pregunta al servidor de actualizaciones y dice lo que contestó. */
class ModuloAcercaDeTest {

    @Test
    fun `comprobar ahora dice que se esta en la ultima version`() {
        // The version field equals VERSION, so the answer shown should be the up-to-date one.
        val manifiesto = """{"version":"$VERSION","url":"http://127.0.0.1/p.zip","sha256":"${"0".repeat(64)}"}""".toByteArray()
        // Port 0 on the loopback address lets the system choose a free port, which is read back
        // from servidor.address.
        val servidor = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        servidor.createContext("/version.json") { h ->
            h.sendResponseHeaders(200, manifiesto.size.toLong())
            h.responseBody.use { it.write(manifiesto) }
        }
        servidor.start()
        try {
            Actualizaciones.usarParaPruebas(
                "http://127.0.0.1:${servidor.address.port}/version.json", createTempDirectory("acerca").toFile(),
            )
            val raiz = ModuloAcercaDe().componente()
            // The button is found by its translated label, the same way the screen labels it.
            todos(raiz).filterIsInstance<Boton>().first { it.text == Idiomas.t("Comprobar ahora") }.doClick()
            // The answer may come later, so the test polls every 50 ms for up to 15 seconds before
            // asserting.
            val hasta = System.currentTimeMillis() + 15_000
            fun alDia() = todos(raiz).filterIsInstance<Parrafo>().any { it.text == "Estás en la última versión publicada." }
            while (!alDia() && System.currentTimeMillis() < hasta) Thread.sleep(50)
            assertTrue(alDia())
        } finally {
            servidor.stop(0)
            Actualizaciones.usarParaPruebas(null, null)
        }
    }
}
