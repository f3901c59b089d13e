/*
 * Asks the user to pick a commercial species in a modal dialog wrapped around BuscadorEspecies,
 * returning the pick or null. The searcher's callbacks enable the Elegir button on selection and,
 * on confirmation, store the species and close; the buttons do the same by hand. Because the
 * dialog is application-modal, showing it blocks until dispose, and then the captured choice is
 * returned.
 */
package com.belleno.escritorio.ui

import com.belleno.escritorio.Anfitrion
import com.talbetec.data.CommercialSpeciesCatalog
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

/**
 * El buscador de especies en su versión de cuadro, para ELEGIR una especie.
 */
object DialogoEspecies {

    /**
     * Pregunta la especie que quiere representar. Devuelve null si cancela.
     * [textoInicial] sale ya escrito en la búsqueda.
     */
    fun elegir(padre: Component?, textoInicial: String = ""): CommercialSpeciesCatalog.SpeciesDetail? {
        // Si el catálogo aún no está cargado, se carga en segundo plano;
        // un fallo al cargarlo se ignora.
        if (!CommercialSpeciesCatalog.estaCargado) {
            // Daemon thread, so it cannot keep the JVM alive; the dialog opens at once without
            // waiting for the load.
            Thread(
                { runCatching { Anfitrion.cargarCatalogoDeEspecies() } },
                "catalogo-bajo-demanda",
            ).apply { isDaemon = true }.start()
        }
        // A null or non-Container padre falls back to a fresh JPanel with no window ancestor, so
        // the dialog ends up without an owner.
        val ventana = SwingUtilities.getWindowAncestor(padre as? Container ?: JPanel())
        val dialogo = JDialog(ventana, "Elegir especie", Dialog.ModalityType.APPLICATION_MODAL)
        dialogo.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE

        // Written by the callbacks; it stays null on Cancelar or when the window is closed.
        var elegida: CommercialSpeciesCatalog.SpeciesDetail? = null
        val aceptar = Boton("Elegir")
        val cancelar = Boton("Cancelar")
        // Stays disabled until the searcher reports a non-null selection.
        aceptar.isEnabled = false

        val buscador = BuscadorEspecies(
            alSeleccionar = { aceptar.isEnabled = it != null },
            alConfirmar = {
                elegida = it
                dialogo.dispose()
            },
        )

        aceptar.addActionListener {
            elegida = buscador.getSeleccionada()
            dialogo.dispose()
        }
        cancelar.addActionListener { dialogo.dispose() }

        val pie = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 8)).apply {
            background = Tema.PANEL
            border = Tema.separadorSuperior()
            add(Etiqueta("Doble clic sobre una fila también la elige").apply {
                font = Tema.fuente(11.5f)
                foreground = Tema.TINTA_SUAVE
            })
            add(cancelar)
            add(aceptar)
        }

        dialogo.contentPane.layout = BorderLayout()
        dialogo.contentPane.add(buscador, BorderLayout.CENTER)
        dialogo.contentPane.add(pie, BorderLayout.SOUTH)
        dialogo.rootPane.defaultButton = aceptar
        dialogo.preferredSize = Dimension(940, 560)
        dialogo.pack()
        dialogo.setLocationRelativeTo(ventana)

        buscador.escribirBusqueda(textoInicial)
        // Deferred so the focus request runs inside the modal event loop once the dialog is
        // showing.
        SwingUtilities.invokeLater { buscador.enfocarBusqueda() }
        // Blocks here until one of the handlers disposes the dialog.
        dialogo.isVisible = true
        return elegida
    }
}
