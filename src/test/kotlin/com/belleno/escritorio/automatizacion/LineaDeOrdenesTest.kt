/*
 * Calls the command-line entry points of `LineaDeOrdenes` and `McpEnStdio` directly and captures
 * what they print through `salida`. The exit codes checked are 0 for success, 1 for a command that
 * fails, 2 for bad usage or an unknown area, and 3 when the account has no access. `preparar`
 * gives each test a fresh data folder and a premium test account, and `limpiar` closes the server
 * and removes both before the folder is deleted. The script test also needs `python3` and
 * `Rscript` on the PATH.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.VERSION
import com.belleno.escritorio.cuenta.Cuenta
import com.belleno.escritorio.proyecto.Preferencias
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.json.JSONObject

/** Las palabras `ordenes`, `orden`, `orden-json`, `guion` y `mcp`, por los objetos a los que llama `main`. */
class LineaDeOrdenesTest {

    /**
     * This is assigned in `preparar` before each test and deleted in `limpiar` after it.
     */
    private lateinit var datos: File

    @BeforeTest
    fun preparar() {
        datos = createTempDirectory("ordenes").toFile()
        System.setProperty("BELLENO_DATOS", datos.path)
        // La automatización pide acceso; la prueba entra con el estado de pruebas del propio código.
        Cuenta.usarParaPruebas(datos, premium = true)
    }

    @AfterTest
    fun limpiar() {
        // The server is closed before its data folder is deleted, in case the test started it.
        Servidor.cerrar()
        Cuenta.usarParaPruebas(null)
        System.clearProperty("BELLENO_DATOS")
        datos.deleteRecursively()
    }

    /** El código de salida y lo que se escribió por la salida estándar. */
    private fun salida(entrada: String = "", bloque: () -> Int): Pair<Int, String> {
        // The real streams are saved so that the `finally` block can put them back.
        val antes = System.out
        val antesEntrada = System.`in`
        val b = ByteArrayOutputStream()
        // With autoflush and UTF-8 on both sides, accented output reaches the buffer complete and
        // decodes the same way it was written.
        System.setOut(PrintStream(b, true, "UTF-8"))
        System.setIn(ByteArrayInputStream(entrada.toByteArray()))
        try {
            // `bloque()` runs before `b.toString` because a pair is built left to right, so the
            // text holds everything the block printed.
            return bloque() to b.toString("UTF-8")
        } finally {
            // The streams are restored even if the block throws, so later tests print to the real
            // console.
            System.setOut(antes)
            System.setIn(antesEntrada)
        }
    }

    @Test
    fun `ordenes lista el catalogo por area y un area que no existe da 2`() {
        // Listing the area prints its heading in brackets, followed by the names of its commands.
        val (codigo, texto) = salida { LineaDeOrdenes.ordenes("programa") }
        assertEquals(0, codigo)
        assertTrue("[programa]" in texto && "programa.version" in texto)
        assertEquals(2, salida { LineaDeOrdenes.ordenes("nada") }.first)
    }

    @Test
    fun `orden en texto y en JSON con sus codigos de salida, y sin acceso 3`() {
        val (codigo, texto) = salida { LineaDeOrdenes.orden(listOf("programa.version")) }
        assertEquals(0, codigo)
        assertTrue(VERSION in texto)
        // A trailing argument with no key=value form counts as bad usage (code 2), which is
        // different from a command that fails (code 1).
        assertEquals(2, salida { LineaDeOrdenes.orden(listOf("programa.version", "suelto")) }.first)
        assertEquals(1, salida { LineaDeOrdenes.orden(listOf("programa.no_existe")) }.first)

        // The JSON variant prints one line whose `valor` describes the command that was named in
        // `orden=`.
        val (codigoJson, linea) = salida { LineaDeOrdenes.ordenJson(listOf("programa.ayuda", "orden=programa.version")) }
        assertEquals(0, codigoJson)
        assertEquals("programa.version", JSONObject(linea.trim()).getJSONObject("valor").getString("orden"))

        // Passing no premium flag removes access, so both forms exit with 3, and the JSON form
        // still prints a line with `ok` set to false.
        Cuenta.usarParaPruebas(datos)
        assertEquals(3, salida { LineaDeOrdenes.orden(listOf("programa.version")) }.first)
        val (sinAcceso, lineaSinAcceso) = salida { LineaDeOrdenes.ordenJson(listOf("programa.version")) }
        assertEquals(3, sinAcceso)
        assertEquals(false, JSONObject(lineaSinAcceso.trim()).getBoolean("ok"))
    }

    @Test
    fun `guion corre un guion de Python y uno de R contra el programa por el puente`() {
        // This takes the first executable file with that name on the PATH; `first` throws if there
        // is none.
        fun enElCamino(nombre: String) = System.getenv("PATH").split(File.pathSeparator).map { File(it, nombre) }.first { it.canExecute() }
        Preferencias.guardarInterprete("python", enElCamino("python3"))
        Preferencias.guardarInterprete("r", enElCamino("Rscript"))
        // El acta de la ventana abierta: el guion ni la pisa, ni la borra, ni deja la suya.
        val acta = """{"puerto": 1, "token": "de la ventana"}"""
        Servidor.ACTA.writeText(acta)
        // Cada guion deja lo que le contestó el programa en un archivo: su salida puede llegar después del final.
        val py = File(datos, "version.py").apply {
            // The Python script writes the version together with the record it read while running,
            // so a result of VERSION + acta shows the script saw the window's record untouched.
            writeText("open(r'${File(datos, "py.txt").path}', 'w').write(programa.version()['version'] + open(r'${Servidor.ACTA.path}').read())\n")
        }
        val r = File(datos, "version.R").apply {
            writeText("writeLines(programa.version()\$version, '${File(datos, "r.txt").path}')\n")
        }
        assertEquals(0, salida { LineaDeOrdenes.guion(listOf(py.path)) }.first)
        assertEquals(VERSION + acta, File(datos, "py.txt").readText().trim())
        assertEquals(0, salida { LineaDeOrdenes.guion(listOf(r.path)) }.first)
        assertEquals(VERSION, File(datos, "r.txt").readText().trim())
        assertEquals(acta, Servidor.ACTA.readText())

        val roto = File(datos, "roto.py").apply { writeText("programa.no_existe()\n") }
        // A script that calls an unknown command makes `guion` exit with 1.
        assertEquals(1, salida { LineaDeOrdenes.guion(listOf(roto.path)) }.first)
    }

    @Test
    fun `mcp contesta initialize, tools-list y tools-call por stdio`() {
        // The input holds three requests with ids plus one notification without an id, one JSON
        // object per line.
        val pedidos = listOf(
            """{"jsonrpc":"2.0","id":1,"method":"initialize","params":{"protocolVersion":"2024-11-05"}}""",
            """{"jsonrpc":"2.0","method":"notifications/initialized"}""",
            """{"jsonrpc":"2.0","id":2,"method":"tools/list"}""",
            """{"jsonrpc":"2.0","id":3,"method":"tools/call","params":{"name":"ejecutar","arguments":{"orden":"programa.version"}}}""",
        ).joinToString("\n", postfix = "\n")
        val (codigo, texto) = salida(pedidos) { McpEnStdio.servir() }
        assertEquals(0, codigo)
        val respuestas = texto.lines().filter { it.isNotBlank() }.map(::JSONObject)
        // Only ids 1, 2 and 3 come back: the notification gets no reply, which is why
        // `respuestas[1]` is the tools list and `respuestas[2]` is the call.
        assertEquals(listOf(1, 2, 3), respuestas.map { it.getInt("id") })
        val herramientas = respuestas[1].getJSONObject("result").getJSONArray("tools")
        assertTrue((0 until herramientas.length()).any { herramientas.getJSONObject(it).getString("name") == "ejecutar" })
        val llamada = respuestas[2].getJSONObject("result")
        assertEquals(false, llamada.getBoolean("isError"))
        // The result of the call carries the command's value in `structuredContent`, so the
        // version can be read without parsing the text.
        assertEquals(VERSION, llamada.getJSONObject("structuredContent").getJSONObject("valor").getString("version"))
    }
}
