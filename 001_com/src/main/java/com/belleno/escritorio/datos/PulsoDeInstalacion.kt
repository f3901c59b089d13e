package com.belleno.escritorio.datos

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.cuenta.ApiDeBelleNo
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * El pulso de esta instalación del escritorio. Guarda en la carpeta de datos el identificador del
 * equipo y la hora del último pulso bien mandado, y solo vuelve a mandar cuando toca. Cualquier
 * fallo se traga.
 */
object PulsoDeInstalacion {

    /** Periodo entre pulsos: veinte horas. */
    val CADA_MS: Long = 20L * 3_600_000L

    /** Qué decide si toca mandar. */
    fun tocaPulsar(ultimoMs: Long, ahoraMs: Long): Boolean =
        com.talbetec.instalaciones.PulsoDeInstalacion.tocaPulsar(ultimoMs, ahoraMs)

    /** El identificador de esta instalación, a partir del que había guardado (si lo había). */
    internal fun identificador(loGuardado: String?): String =
        com.talbetec.instalaciones.PulsoDeInstalacion.identificador(loGuardado)

    private var carpetaPropia: File? = null

    /** Fija la carpeta en la que leer y escribir, en lugar de la de datos. */
    fun usarCarpeta(destino: File?) { carpetaPropia = destino }

    /** Cómo se lee una variable de entorno. */
    internal var entorno: (String) -> String? = { System.getenv(it) }

    /**
     * La carpeta propia si la hay; si no, la de datos del anfitrión, salvo que `BELLENO_DATOS`
     * esté puesta: entonces ninguna.
     */
    private fun carpeta(): File? {
        var carpeta = carpetaPropia
        if (carpeta == null) {
            val valor = entorno("BELLENO_DATOS")
            // A non-blank BELLENO_DATOS means no folder, so enviar sends nothing. A blank value
            // counts as unset.
            carpeta = if (!valor.isNullOrBlank()) null else Anfitrion.carpetaDeDatos
        }
        return carpeta
    }

    private fun idDeEsteEquipo(carpeta: File): String {
        val archivo = File(carpeta, "instalacion.id")
        val guardado = runCatching {
            if (archivo.isFile) archivo.readText(Charsets.UTF_8) else null
        }.getOrNull()
        val id = identificador(guardado)
        // This compares against the trimmed saved text, so surrounding whitespace alone never
        // causes a rewrite, while a missing file always does. A failed write is ignored and the id
        // is still returned.
        if (id != guardado?.trim()) {
            runCatching {
                carpeta.mkdirs()
                archivo.writeText(id, Charsets.UTF_8)
            }
        }
        return id
    }

    /**
     * A missing, unreadable or non-numeric file reads as 0.
     */
    private fun ultimoPulso(carpeta: File): Long =
        runCatching { File(carpeta, "instalacion.pulso").takeIf { it.isFile }?.readText()?.trim()?.toLong() }
            .getOrNull() ?: 0L

    /** Guarda en `instalacion.pulso` la hora del último envío bien hecho, para que cerrar y abrir no mande otro. */
    fun enviar(ahora: Long = System.currentTimeMillis(), base: String = Anfitrion.servidor("https://api.pulso.example")) {
        runCatching {
            // runCatching is inline, so this return leaves enviar itself.
            val carpeta = carpeta() ?: return
            if (!tocaPulsar(ultimoPulso(carpeta), ahora)) return
            val r = ApiDeBelleNo.pulso(base, idDeEsteEquipo(carpeta), "escritorio", "0.59.2")
            // Only a successful send moves the saved time. After a failure the next hourly check
            // tries again.
            if (r.bien) {
                carpeta.mkdirs()
                // This stores ahora, the time the check began, not the time the reply arrived.
                File(carpeta, "instalacion.pulso").writeText(ahora.toString(), Charsets.UTF_8)
            }
        }
        // Un hilo que lanza se muere, y un ordenador en pie tiene tiempo para reintentarlo.
    }

    /** Cada cuánto revisa el latido si toca mandar: una vez por hora. */
    const val REVISAR_CADA_MS = 60L * 60_000L

    /**
     * It is built here but not started. Nothing runs until empezar.
     */
    val latido = Latido(REVISAR_CADA_MS) { enviar() }

    /** Al cerrar el programa: el latido se para. */
    fun salir() = latido.parar()

    /**
     * El latido por sí mismo: manda el primero al empezar y luego vuelve a intentarlo cada `cadaMs`.
     * Uno solo aunque se empiece dos veces, y se puede esperar a que termine el primero.
     */
    class Latido(private val cadaMs: Long, private val pulsar: () -> Unit) {
        private val primero = CountDownLatch(1)
        private var hilo: Thread? = null

        @Synchronized
        fun empezar() {
            // hilo is never cleared, so after parar a later empezar starts nothing.
            if (hilo != null) return
            // As a daemon thread it never keeps the process alive on exit.
            hilo = Thread({
                try {
                    runCatching(pulsar)
                } finally {
                    // Se suelta SIEMPRE, haya mandado o no: quien espera no puede quedarse colgado.
                    primero.countDown()
                }
                while (true) {
                    // An interrupt during the sleep ends the thread.
                    try { Thread.sleep(cadaMs) } catch (_: InterruptedException) { return@Thread }
                    runCatching(pulsar)
                }
            }, "pulso").apply { isDaemon = true; start() }
        }

        /** El primer pulso ya se ha mandado (o se ha rendido) antes de `ms`. */
        fun esperarElPrimero(ms: Long): Boolean = primero.await(ms, TimeUnit.MILLISECONDS)

        @Synchronized
        fun parar() {
            hilo?.interrupt()
        }
    }
}
