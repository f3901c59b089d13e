package com.belleno.escritorio.consola

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.automatizacion.Servidor
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Writer
import java.util.concurrent.TimeUnit

/**
 * La comunicación con un intérprete vivo.
 *
 * La consola mantiene el proceso abierto y le va mandando bloques por su `stdin`,
 * sin volver a arrancarlo.
 *
 * Para no mezclar a ciegas la salida de un bloque con la del siguiente, el proceso
 * recibe `\u0001DF-FIN` al terminar cada uno y responde con `\u0001DF-LISTO`
 * (que es lo que se lee en `stdout`; el `stderr` no tiene ese centinela y se
 * entrega como error).
 *
 * El dueño se entera del estado de cada bloque por [alTerminarBloque].
 */
class Sesion(
    val interprete: Interprete,
    /** Se llama por cada línea que sale, desde el hilo que la lee. */
    private val alEscribir: (linea: String, esError: Boolean) -> Unit,
    /** Se llama al terminar cada bloque, desde el hilo que lee el `stdout`. */
    private val alTerminarBloque: (Estado) -> Unit,
    private val alMorir: (cierre: String) -> Unit,
    ) {
    val viva: Boolean
        get() = proceso?.isAlive ?: false

    private var proceso: Process? = null
    private var entrada: Writer? = null

    /**
     * Levanta el proceso. Devuelve el motivo si falló, o `null` si arrancó. Si se
     * le da [guion], su ruta se le pasa al intérprete por el entorno.
     */
    fun arrancar(guion: File? = null): String? {
        // With no executable, the install instructions become the failure reason.
        val ejecutable = interprete.ejecutable()
            ?: return interprete.comoInstalar()

        val puente = runCatching { interprete.puente() }.getOrElse {
            return "No se pudo preparar el puente: ${it.message}"
        }
        val puerto = Servidor.abrir()

        val constructor = ProcessBuilder(
            interprete.ordenDeArranque(ejecutable, puente),
        )
        constructor.directory(Anfitrion.carpetaDeDatos)
        constructor.environment().apply {
            put("BELLENO_PUERTO", puerto.toString())
            put("BELLENO_TOKEN", Servidor.token)
            // Que Python use UTF-8 en sus flujos de entrada y salida.
            put("PYTHONIOENCODING", "utf-8")
            put("PYTHONUTF8", "1")
            // El guion de arranque se le pasa al intérprete por el entorno.
            if (guion != null) put("BELLENO_GUION", guion.absolutePath)
        }
        val p = runCatching { constructor.start() }.getOrElse {
            return "No se pudo arrancar ${ejecutable.name}: ${it.message}"
        }
        proceso = p
        // UTF-8 here matches PYTHONIOENCODING, so both ends agree on the bytes.
        entrada = OutputStreamWriter(p.outputStream, Charsets.UTF_8)

        // El `stderr` se lee aparte, marcado como error.
        leer(p.inputStream.bufferedReader(), esError = false)
        leer(p.errorStream.bufferedReader(), esError = true)

        // Avisa al dueño cuando el proceso termina.
        Thread({
            // An interrupted wait reports -1. This thread also fires after detener, so alMorir
            // runs for requested stops too.
            val codigo = runCatching { p.waitFor() }.getOrDefault(-1)
            alMorir(if (codigo == 0) "El interprete termino." else "El interprete termino con codigo $codigo.")
        }, "consola-fin-${interprete.id}").apply {
            isDaemon = true; start()
        }
        return null
    }

    /** Bombea una salida a [alEscribir], línea por línea, en un hilo aparte. */
    private fun leer(lector: java.io.BufferedReader, esError: Boolean) {
        Thread({
            lector.use { lector ->
                while (true) {
                    // A read that throws is treated like end of stream: the loop ends and the
                    // reader is closed.
                    val linea = runCatching { lector.readLine() }.getOrNull() ?: break
                    // En `stdout`, la línea del centinela trae el estado del bloque.
                    if (!esError && linea.startsWith(LISTO)) {
                        alTerminarBloque(
                            when (linea.removePrefix(LISTO).trim()) {
                                "incompleto" -> Estado.INCOMPLETO
                                "error" -> Estado.ERROR
                                else -> Estado.OK
                            },
                        )
                        continue
                    }
                    alEscribir(linea, esError)
                }
            }
        }, "consola-${interprete.id}-${if (esError) "err" else "out"}").apply { isDaemon = true; start() }
    }

    /**
     * Manda un bloque línea por línea y lo cierra con [FIN]. Si la escritura
     * falla, avisa por [alMorir].
     */
    fun enviar(codigo: String) {
        // Before arrancar or after detener there is no writer, and the block is dropped.
        val salida = entrada ?: return
        runCatching {
            // Each line is rewritten with "\n", so "\r\n" and "\r" endings reach the interpreter
            // as "\n". An empty block still sends one empty line before FIN.
            codigo.lines().forEach { salida.write(it + "\n") }
            salida.write(FIN + "\n")
            salida.flush()
        }.onFailure { alMorir("Se perdio la conexion con el interprete: ${it.message}") }
    }

    /**
     * Cierra el proceso: cierra su entrada, le pide que termine y, si al segundo
     * sigue vivo, lo mata a la fuerza.
     */
    fun detener() {
        val p = proceso
        // Clearing proceso first makes viva false at once and turns a second call into a no-op.
        proceso = null
        runCatching { entrada?.close() }
        entrada = null
        if (p == null) return
        p.destroy()
        // The forced kill waits on its own thread, so detener never blocks the caller for that
        // second.
        Thread({
            if (!p.waitFor(1, TimeUnit.SECONDS)) p.destroyForcibly()
        }, "consola-detener").apply { isDaemon = true; start() }
    }

    /**
     * Cómo terminó un bloque, según lo que mandó el proceso:
     * - [OK]: el bloque terminó.
     * - [ERROR]: el bloque falló.
     * - [INCOMPLETO]: el bloque no está cerrado y el intérprete espera la continuación.
     */
    enum class Estado { OK, ERROR, INCOMPLETO }

    companion object {
        /** Marca que se le manda al intérprete al terminar cada bloque. */
        const val FIN = "\u0001DF-FIN"

        /** Marca que llega por el `stdout` cuando el intérprete terminó un bloque. */
        const val LISTO = "\u0001DF-LISTO"
    }
}
