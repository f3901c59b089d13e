/*
 * Runs the project automation for newly arrived layers on a SwingWorker background thread, then on
 * the event thread places the result on the map and reports how many layers it holds.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.preparacion.AutomatizacionDelProyecto
import com.belleno.escritorio.ui.Idiomas
import com.talbetec.data.registrarError

import javax.swing.SwingWorker

/** Aplica el criterio del proyecto al llegar capas, sin congelar la pantalla. */
private class CargaDeCapas(
    private val id: String,
    private val abierto: String,
    private val studio: ModuloCartoStudio,
) : SwingWorker<AutomatizacionDelProyecto.Hecho, Unit>() {
    /**
     * Runs off the event thread, so it must not touch Swing; a null result makes done() skip the
     * map and the message.
     */
    override fun doInBackground(): AutomatizacionDelProyecto.Hecho? =
        AutomatizacionDelProyecto.alLlegarCapas(id, abierto)

    override fun done() {
        // get() wraps a worker failure in ExecutionException, so the logged error is its cause
        // when there is one.
        runCatching { get() }.onSuccess { h ->
            if (h != null) {
                studio.ponerEnElMapa(h)
                studio.informar(Idiomas.conValores(
                    "Criterio del proyecto aplicado: %s capa(s) arregladas.",
                    h.guardado.capas.size))
            }
        }.onFailure { registrarError(
            "CartoStudio: aplicar el criterio al llegar capas", it.cause ?: it) }
    }
}
