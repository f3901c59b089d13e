package com.belleno.escritorio.ui

import com.belleno.escritorio.actualizacion.Actualizaciones
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Window
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JDialog
import javax.swing.JPanel

/**
 * Avisa de que hay una version nueva ya descargada y espera a que le den permiso para reiniciar
 * e instalarla. "Mas tarde" solo cierra el aviso.
 */
class DialogoDeActualizacion private constructor(
    padre: Window?,
    manifiesto: Actualizaciones.Manifiesto,
    private val alReiniciar: () -> Unit,
) : JDialog(padre, "Actualizacion de BelleNo", Dialog.ModalityType.APPLICATION_MODAL) {

    companion object {
        @Volatile
        private var yaSeAnuncio: String? = null

        /** Olvida que version se anuncio, para que la siguiente vuelva a avisarse. */
        internal fun olvidarLoAnunciado() {
            // After this, the same version is announced again on the next call.
            yaSeAnuncio = null
        }

        /**
         * Es esta version la que falta por contar? Se avisa una vez por VERSION.
         */
        internal fun hayQueAnunciar(estado: Actualizaciones.Estado): Boolean {
            val lista = estado as? Actualizaciones.Estado.Lista ?: return false
            // Only a Lista state can be announced. Any version that differs from the last one
            // announced counts as new, including a lower one.
            return lista.manifiesto.version != yaSeAnuncio
        }

        /** Mete la version en el candado. Devuelve si toca enseñarla o no. */
        internal fun marcarAnunciada(estado: Actualizaciones.Estado): Boolean {
            if (!hayQueAnunciar(estado)) return false
            yaSeAnuncio = (estado as Actualizaciones.Estado.Lista).manifiesto.version
            return true
        }

        /**
         * Enseña el aviso si esta version aun no se anuncio.
         * Devuelve si de verdad se llego a enseñar.
         */
        fun anunciar(padre: Window?, estado: Actualizaciones.Estado, alReiniciar: () -> Unit): Boolean {
            val manifiesto = (estado as? Actualizaciones.Estado.Lista)?.manifiesto ?: return false
            // The version is recorded before the dialog opens, so any later call for the same
            // version returns false instead of opening a second notice.
            if (!marcarAnunciada(estado)) return false
            // The dialog is application-modal, so this call blocks until it closes. True is
            // returned only after that.
            DialogoDeActualizacion(padre, manifiesto, alReiniciar).isVisible = true
            return true
        }
    }

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE
        iconImages = Icono.imagenes()

        val cuerpo = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Tema.FONDO
            border = Tema.margen(22, 26, 20, 26)
        }

        cuerpo.add(Etiqueta("").apply {
            conValores("BelleNo Desktop %s", manifiesto.version)
            font = Tema.fuente(17f, Tema.Peso.FUERTE)
            foreground = Tema.TINTA; alignmentX = Component.LEFT_ALIGNMENT
        })
        cuerpo.add(Box.createVerticalStrut(14))

        // Blank notes skip the whole section, heading included.
        if (manifiesto.notas.isNotBlank()) {
            cuerpo.add(Etiqueta("Que cambia").apply {
                font = Tema.fuente(11f, Tema.Peso.MEDIA)
                foreground = Tema.TINTA_SUAVE; alignmentX = Component.LEFT_ALIGNMENT
            })
            cuerpo.add(Box.createVerticalStrut(4))
            cuerpo.add(Parrafo(manifiesto.notas).apply {
                foreground = Tema.TINTA; alignmentX = Component.LEFT_ALIGNMENT
            })
            cuerpo.add(Box.createVerticalStrut(14))
        }

        cuerpo.add(Parrafo(
            "Ya está descargada y comprobada aquí. Instalarla tarda unos segundos y hay que cerrar " +
                "el programa: si estás a mitad de algo, elige Más tarde y se instala sola la próxima " +
                "vez que lo abras."
        ).apply { font = Tema.fuente(11.5f); foreground = Tema.TINTA_SUAVE; alignmentX = Component.LEFT_ALIGNMENT })

        cuerpo.add(Box.createVerticalStrut(18))
        // The dialog is disposed before alReiniciar runs, so it is already closed when the restart
        // begins.
        val ahora = Boton("Reiniciar e instalar ahora").apply { addActionListener { dispose(); alReiniciar() } }
        val luego = Boton("Mas tarde").apply { addActionListener { dispose() } }
        // La fila de botones no se estira a lo alto dentro del BoxLayout.
        val fila = object : JPanel(FlowLayout(FlowLayout.LEFT, 10, 0)) {
            override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
        }
        cuerpo.add(fila.apply {
            isOpaque = false; alignmentX = Component.LEFT_ALIGNMENT
            add(ahora); add(luego)
        })

        contentPane.layout = BorderLayout()
        contentPane.add(cuerpo, BorderLayout.CENTER)
        size = Dimension(560, 330)
        minimumSize = Dimension(480, 300)
        setLocationRelativeTo(padre)
    }
}
