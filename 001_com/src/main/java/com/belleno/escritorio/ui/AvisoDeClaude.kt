package com.belleno.escritorio.ui

import com.belleno.escritorio.automatizacion.ConexionConClaude
import com.belleno.escritorio.automatizacion.LanzadorDeClaude
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Aviso que aparece cuando BelleNo quedó conectado con Claude para
 * escritorio.
 *
 * Ofrece abrir Claude si no está abierto, y reiniciarlo cuando hace
 * falta para que vea la conexión.
 */
class AvisoDeClaude : JPanel(BorderLayout()) {
    private val texto = Etiqueta("")
    private val abrir = Boton("Abrir Claude", "Abre Claude para escritorio")
    private val reiniciar =
        Boton(
            "Reiniciar Claude",
            "Cierra Claude como su botón de cerrar y lo vuelve a abrir",
        )
    private val cerrar = Boton("Entendido", "Quita este aviso")

    init {
        isOpaque = true
        background = Tema.ALBURA
        border = BorderFactory.createCompoundBorder(Tema.separadorInferior(), Tema.margen(8, 18, 8, 12))
        texto.font = Tema.fuente(12.5f, Tema.Peso.MEDIA)
        texto.foreground = Tema.TINTA

        val derecha = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply { isOpaque = false }
        // The action returns null on success or a message describing the problem.
        abrir.addActionListener { enSegundoPlano { LanzadorDeClaude.abrir() } }
        reiniciar.addActionListener { enSegundoPlano { LanzadorDeClaude.reiniciar() } }
        cerrar.addActionListener {
            // This only hides the band. The next call to mostrar shows it again.
            isVisible = false
            revalidate()
        }
        derecha.add(abrir)
        derecha.add(reiniciar)
        derecha.add(cerrar)

        add(texto, BorderLayout.CENTER)
        add(derecha, BorderLayout.EAST)
        isVisible = false
    }

    // Mismo motivo que AvisoDeActualizacion: sin esto se estira solo.
    override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)

    /** Lo que se ve según qué tan lejos llegó la conexión. */
    fun mostrar(r: ConexionConClaude.Resultado) {
        texto.text =
            if (r.hayQueReiniciar) {
                "BelleNo quedó conectado con Claude. Reinicia Claude para que lo vea."
            } else {
                "BelleNo quedó conectado con Claude para escritorio."
            }
        reiniciar.isVisible = r.hayQueReiniciar
        // "Abrir Claude" is offered only while Claude is not running.
        abrir.isVisible = !r.claudeAbierto
        isVisible = true
        revalidate()
    }

    /**
     * Abrir o reiniciar Claude corre en una hebra aparte para no trabar
     * la ventana. Si todo salió bien el aviso se quita; si no, muestra el
     * problema.
     */
    private fun enSegundoPlano(accion: () -> String?) {
        // Both buttons stay disabled until the thread reports back, so a second launch cannot
        // start meanwhile.
        abrir.isEnabled = false
        reiniciar.isEnabled = false
        Thread({
            // An exception's message is treated as the problem. An exception without a message
            // is described by its own text instead.
            val problema = runCatching { accion() }.getOrElse { it.message ?: it.toString() }
            // The components are touched only on the Swing event thread.
            SwingUtilities.invokeLater {
                abrir.isEnabled = true
                reiniciar.isEnabled = true
                if (problema == null) {
                    isVisible = false
                    revalidate()
                } else {
                    texto.text = problema
                }
            }
        }, "abrir-claude").apply {
            // As a daemon, the thread does not keep the program alive on exit.
            isDaemon = true
            start()
        }
    }
}
