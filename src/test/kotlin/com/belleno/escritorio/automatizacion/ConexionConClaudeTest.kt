/*
 * Sends the program's data folder and account to a temporary folder and writes an existing client
 * config that already has another server and an unrelated key. The test checks that `conectar`
 * adds a `belleno` entry running the console file with `mcp` as its first argument, keeps the
 * other content, and starts the bridge, whose record file `Servidor.ACTA` then exists. It then
 * checks that `desconectar` removes the entry and that `Servidor.cerrar` deletes the record file.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cuenta.Cuenta
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONObject

/** Conectar con Claude: se apunta en su configuración sin tocar lo demás, enciende el puente y se quita. */
class ConexionConClaudeTest {

    @Test
    fun `se apunta en la configuracion de Claude, enciende el puente y se quita`() {
        val datos = createTempDirectory("claude").toFile()
        // The data-folder property is set before the account and the paths are overridden, so
        // everything they create lands in the temporary folder.
        System.setProperty("BELLENO_DATOS", datos.path)
        Cuenta.usarParaPruebas(datos, premium = true)
        val config = File(datos, "Claude/claude_desktop_config.json").apply {
            parentFile.mkdirs()
            writeText("""{"mcpServers":{"otro":{"command":"otro","args":[]}},"tema":"oscuro"}""")
        }
        // The console file only has to exist; the test compares the registered command to its
        // absolute path.
        val consola = File(datos, "BelleNo-consola.exe").apply { writeText("") }
        RegistroEnClaude.usarArchivo(config)
        RegistroEnClaude.usarConsola(consola)
        try {
            // `abrirClaude = false` keeps the call from opening the client; `problema` is null
            // when the connection succeeded.
            val r = ConexionConClaude.conectar(abrirClaude = false)
            assertNull(r.problema)
            assertTrue(r.cambio && r.puenteEncendido && Servidor.ACTA.isFile)
            val escrito = JSONObject(config.readText())
            val belleno = escrito.getJSONObject("mcpServers").getJSONObject("belleno")
            assertEquals(consola.absolutePath, belleno.getString("command"))
            assertEquals("mcp", belleno.getJSONArray("args").getString(0))
            assertTrue(escrito.getJSONObject("mcpServers").has("otro") && escrito.getString("tema") == "oscuro")

            // `desconectar` reports a problem as a non-null value, so null here means the entry
            // was removed.
            assertNull(ConexionConClaude.desconectar())
            assertFalse(JSONObject(config.readText()).getJSONObject("mcpServers").has("belleno"))
            Servidor.cerrar()
            assertFalse(Servidor.ACTA.exists())
        } finally {
            Servidor.cerrar()
            RegistroEnClaude.usarArchivo(null)
            RegistroEnClaude.usarConsola(null)
            Cuenta.usarParaPruebas(null)
            System.clearProperty("BELLENO_DATOS")
            datos.deleteRecursively()
        }
    }
}
