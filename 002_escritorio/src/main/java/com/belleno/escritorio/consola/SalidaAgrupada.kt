package com.belleno.escritorio.consola

import java.io.Writer
import java.util.ArrayDeque

/**
 * Acumula la salida de la consola y la entrega agrupada a la interfaz.
 *
 * Cada linea se escribe completa en el registro y despues se encola para
 * mostrarla. La cola visible se limita en caracteres y en numero de lineas;
 * las que se descartan se cuentan como omitidas. La entrega se pide una sola
 * vez mientras haya una pendiente.
 *
 * El registro se abre la primera vez que llega una linea.
 */
internal class SalidaAgrupada(
    private val abrirRegistro: () -> Writer,
    private val despachar: (() -> Unit) -> Unit,
    /**
     * Recibe las lineas visibles, cuantas se omitieron y, una sola vez,
     * el aviso de fallo del registro.
     */
    private val mostrar: (salida: List<Linea>, omitidas: Long, avisoRegistro: String?) -> Unit,
    private val limiteCaracteres: Int = 128_000,
) : AutoCloseable {
    data class Linea(val texto: String, val error: Boolean, val generacion: Long)
    private val cola = ArrayDeque<Linea>()
    private var caracteres = 0
    private var omitidas = 0L
    private var pendiente = false
    private var cerrado = false
    private var registro: Writer? = null
    private var falloRegistro: String? = null
    private var avisoMostrado = false
    private var sinVolcar = 0

    init {
        require(limiteCaracteres > 0) { "El limite visible debe ser positivo" }
    }

    @Synchronized
    fun agregar(texto: String, error: Boolean, generacion: Long) {
        if (cerrado) return
        if (falloRegistro == null) {
            try {
                // The log is opened on the first line. If opening or writing throws, falloRegistro
                // is set and the log is never tried again, while display carries on.
                val w = registro ?: abrirRegistro().also { registro = it }
                w.write(if (error) "[stderr] " else "")
                w.write(texto)
                w.write("\n")
                sinVolcar++
                if (sinVolcar >= 64 || texto.length > limiteCaracteres) {
                    w.flush()
                    sinVolcar = 0
                }
            } catch (e: Exception) {
                falloRegistro = "No se pudo conservar el registro completo: ${e.message}"
            }
        }

        // An overlong line keeps only its last limiteCaracteres characters and counts as one
        // omitted. At the default limit, a 200,000-character line shows its last 128,000.
        val visible = if (texto.length > limiteCaracteres) {
            omitidas++
            texto.takeLast(limiteCaracteres)
        } else texto
        // Drops the oldest lines until the new one fits and fewer than 2,000 remain. The new line
        // always fits, since it is at most the limit.
        while (cola.isNotEmpty() && (caracteres + visible.length > limiteCaracteres || cola.size >= 2_000)) {
            caracteres -= cola.removeFirst().texto.length
            omitidas++
        }
        cola.addLast(Linea(visible, error, generacion))
        caracteres += visible.length
        // Only one delivery is queued until entregar clears pendiente.
        if (!pendiente) {
            pendiente = true
            despachar { entregar() }
        }
    }

    private fun entregar() {
        // The state is copied and reset under the lock, and mostrar runs outside it.
        val (salida, perdidas, aviso) = synchronized(this) {
            val copia = Triple(cola.toList(), omitidas, if (avisoMostrado) null else falloRegistro)
            if (falloRegistro != null) avisoMostrado = true
            cola.clear()
            caracteres = 0
            omitidas = 0L
            pendiente = false
            copia
        }
        mostrar(salida, perdidas, aviso)
    }

    @Synchronized
    fun volcarRegistro() {
        if (cerrado) return
        try {
            registro?.flush()
            sinVolcar = 0
        } catch (e: Exception) {
            falloRegistro = "No se pudo completar el registro: ${e.message}"
            // Queues a delivery so the failure notice appears even if no more output arrives.
            if (!avisoMostrado && !pendiente) {
                pendiente = true
                despachar { entregar() }
            }
        }
    }

    @Synchronized
    override fun close() {
        if (cerrado) return
        cerrado = true
        try {
            // Close failures are ignored, and any later call does nothing.
            registro?.close()
        } catch (e: Exception) {
        }
    }
}
