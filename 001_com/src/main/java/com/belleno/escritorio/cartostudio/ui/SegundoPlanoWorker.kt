/*
 * Runs a job on a background thread and shows its latest progress message in a label. When the job
 * ends, it closes the dialog and either passes the result on or logs and reports the failure.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.talbetec.data.registrarError
import java.awt.Component
import java.util.concurrent.ExecutionException
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.SwingWorker

/** Ejecuta el trabajo en segundo plano y muestra su último progreso en el rótulo. */
internal class SegundoPlanoWorker(
    private val trabajo: (((String) -> Unit)) -> Any?, private val rotulo: Etiqueta,
    private val dialogo: JDialog, private val alTerminar: (Any?) -> Unit,
    private val titulo: String, private val padre: Component,
) : SwingWorker<Any?, String>() {
    /**
     * Each progress message is published; process shows only the newest of each batch, translated,
     * on the event thread.
     */
    override fun doInBackground(): Any? = trabajo { publish(it) }
    override fun process(chunks: MutableList<String>) {
        chunks.lastOrNull()?.let { rotulo.text = Idiomas.t(it) }
    }
    override fun done() {
        dialogo.dispose()
        runCatching { get() }.onSuccess { alTerminar(it) }.onFailure { e ->
            val causa = (e as? ExecutionException)?.cause ?: e
            registrarError("CartoStudio: $titulo", causa)
            JOptionPane.showMessageDialog(padre, causa.message ?: causa::class.java.simpleName,
                titulo, JOptionPane.WARNING_MESSAGE)
        }
    }
}
