package com.belleno.escritorio.ui

import com.belleno.escritorio.Anfitrion
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.CommercialSpeciesCatalog.SpeciesDetail
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * El selector de especies como ventana. Devuelve el taxón elegido, o null si se cancela.
 *
 * Reutiliza el [BuscadorEspecies] dentro de un diálogo modal.
 */
object DialogoEspecies {

    fun elegir(padre: Component?, textoInicial: String = ""): SpeciesDetail? {
        // Si el catálogo aún no está cargado, se carga bajo demanda en segundo plano.
        if (!CommercialSpeciesCatalog.estaCargado) {
            // Loading runs on a daemon thread so it cannot keep the JVM alive, and runCatching
            // discards any failure, so the dialog opens whether or not loading succeeds.
            Thread({ runCatching { Anfitrion.cargarCatalogoDeEspecies() } }, "catalogo-bajo-demanda")
                .apply { isDaemon = true }.start()
        }

        // A parent that is not a Container falls back to a detached JPanel, whose window ancestor
        // is null, so the dialog has no owner and is centred on screen.
        val dueno = padre as? Container ?: JPanel()
        val ventana = SwingUtilities.getWindowAncestor(dueno)
        val dialogo = JDialog(ventana, "Elegir especie", Dialog.ModalityType.APPLICATION_MODAL)
        // This stays null unless Elegir or a double click sets it, so Cancelar or closing the
        // window returns null.
        var elegida: SpeciesDetail? = null

        val aceptar = Boton("Elegir")
        val cancelar = Boton("Cancelar")
        // Elegir stays disabled until the search reports a non-null selection.
        aceptar.isEnabled = false

        val buscador = BuscadorEspecies(
            alCambiar = { aceptar.isEnabled = it != null },
            // Doble clic sobre una fila cierra con esa especie elegida.
            alElegirDoble = { elegida = it; dialogo.dispose() },
        )

        aceptar.addActionListener {
            elegida = buscador.seleccionada
            dialogo.dispose()
        }
        cancelar.addActionListener { dialogo.dispose() }

        val acciones = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 8)).apply {
            background = Tema.PANEL
            border = Tema.separadorSuperior()
            add(Etiqueta("Doble clic sobre una fila también la elige").apply {
                font = Tema.fuente(11.5f); foreground = Tema.TINTA_SUAVE
            })
            add(cancelar)
            add(aceptar)
        }

        dialogo.contentPane.layout = BorderLayout()
        dialogo.contentPane.add(buscador, BorderLayout.CENTER)
        dialogo.contentPane.add(acciones, BorderLayout.SOUTH)
        dialogo.rootPane.defaultButton = aceptar

        // This is set before pack() so that pack sizes the dialog to 940×560.
        dialogo.preferredSize = Dimension(940, 560)
        dialogo.pack()
        dialogo.setLocationRelativeTo(ventana)

        // Se abre con el texto inicial ya escrito en la búsqueda.
        buscador.escribirBusqueda(textoInicial)
        // Focus is deferred because isVisible below blocks, and the modal loop still runs queued
        // events, so the request lands once the dialog is showing.
        SwingUtilities.invokeLater { buscador.enfocarBusqueda() }

        dialogo.isVisible = true   // bloquea hasta que se cierra
        return elegida
    }
}
