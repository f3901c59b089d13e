package com.belleno.escritorio.ui

import com.belleno.escritorio.actualizacion.Actualizaciones
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Rectangle
import java.awt.Window
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.RootPaneContainer
import javax.swing.ScrollPaneConstants
import javax.swing.Scrollable

/**
 * Lo que se encuentra el forestal cuando el programa ya la ha descargado:
 * qué trae, y el botón de reiniciar para que se instale.
 *
 * Solo se abre cuando había una actualización lista.
 */
class DialogoDeActualizacion private constructor(
    padre: Window?,
    manifiesto: Actualizaciones.Manifiesto,
    private val alReiniciar: () -> Unit
) : JDialog(padre, Idiomas.t(TITULO), Dialog.ModalityType.APPLICATION_MODAL) {

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE
        iconImages = Icono.imagenes()

        val cuerpo = cuerpo()
        ponerCabecera(cuerpo, manifiesto.version, manifiesto.notas)

        val como = Parrafo(
            "Ya está descargada y comprobada aquí. Instalarla tarda unos " +
                "segundos y hay que cerrar el programa: si estás a mitad de " +
                "algo, elige Más tarde y se instala sola la próxima vez " +
                "que lo abras."
        ).apply {
            font = Tema.fuente(11.5f)
            foreground = Tema.TINTA_SUAVE
            alignmentX = JComponent.LEFT_ALIGNMENT
        }
        cuerpo.add(como)
        cuerpo.add(Box.createVerticalStrut(18))

        val reiniciar = Boton("Reiniciar e instalar ahora").also {
            it.addActionListener {
                // Disposed before the callback runs, so the callback never sees this dialog still
                // open.
                dispose()
                alReiniciar()
            }
        }
        val masTarde = Boton("Más tarde").also { it.addActionListener { dispose() } }
        cuerpo.add(filaDeBotones(reiniciar, masTarde))

        // This must come after every child is added, because it packs and measures the finished
        // body.
        medirYColocar(this, cuerpo, padre)
    }

    companion object {
        private const val TITULO = "Actualización de BelleNo"
        private const val ANCHO = 600

        // Margen a izquierda y derecha del cuerpo.
        private const val MARGEN_LATERAL = 26

        /**
         * Alto máximo del marco de las notas. Si son más largas se desplazan
         * dentro de su marco ([notasDesplazables]) y los botones de abajo
         * siguen a la vista.
         */
        const val ALTO_MAXIMO_DE_LAS_NOTAS = 240

        /**
         * La versión que ya se anunció, para no volver a sacar el cuadro con
         * la misma. Se olvida al reiniciar el programa.
         */
        @Volatile
        private var yaSeAnuncio: String? = null

        /**
         * This builds the dialog without showing it and without recording the version as
         * announced.
         */
        internal fun construir(
            padre: Window?,
            manifiesto: Actualizaciones.Manifiesto,
            alReiniciar: () -> Unit = {}
        ): DialogoDeActualizacion = DialogoDeActualizacion(padre, manifiesto, alReiniciar)

        private fun cuerpo(): JPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Tema.FONDO
            border = Tema.margen(22, MARGEN_LATERAL, 20, MARGEN_LATERAL)
        }

        /**
         * La versión y las notas son las mismas en los dos diálogos; cada uno
         * añade después sus propios botones abajo del todo.
         */
        private fun ponerCabecera(cuerpo: JPanel, version: String, notas: String) {
            cuerpo.add(Etiqueta("").apply {
                conValores("BelleNo Desktop %s", version)
                font = Tema.fuente(17f, Tema.Peso.FUERTE)
                foreground = Tema.TINTA
                alignmentX = JComponent.LEFT_ALIGNMENT
            })
            cuerpo.add(Box.createVerticalStrut(14))

            // With blank notes only the version heading is shown, with no "Qué cambia" block or
            // notes frame.
            if (notas.isBlank()) return

            cuerpo.add(Etiqueta("Qué cambia").apply {
                font = Tema.fuente(11f, Tema.Peso.MEDIA)
                foreground = Tema.TINTA_SUAVE
                alignmentX = JComponent.LEFT_ALIGNMENT
            })
            cuerpo.add(Box.createVerticalStrut(4))
            // This is the body's inner width: 600 - 2 * 26 = 548.
            cuerpo.add(notasDesplazables(notas, ANCHO - 2 * MARGEN_LATERAL))
            cuerpo.add(Box.createVerticalStrut(14))
        }

        /**
         * Marco con scroll para las notas. Su alto preferido es el del
         * contenido, con tope en [ALTO_MAXIMO_DE_LAS_NOTAS], y su alto máximo
         * es el preferido, para que el `BoxLayout` no lo estire.
         */
        internal fun notasDesplazables(notas: String, ancho: Int): JScrollPane {
            val texto = Parrafo(notas).apply {
                foreground = Tema.TINTA
                // Se le da el ancho para que el texto se parta en líneas.
                setSize(ancho, 10)
            }
            val relleno = object : JPanel(BorderLayout()), Scrollable {
                // Sigue el ancho de la vista, así el texto se parte en vez de
                // desplazarse a lo ancho.
                override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
                // This matches the scroll bar's unitIncrement of 16 set below.
                override fun getScrollableUnitIncrement(
                    visibleRect: Rectangle, orientation: Int, direction: Int
                ) = 16
                override fun getScrollableBlockIncrement(
                    visibleRect: Rectangle, orientation: Int, direction: Int
                ) = if (orientation == javax.swing.SwingConstants.VERTICAL) visibleRect.height - 16
                else visibleRect.width
                override fun getScrollableTracksViewportWidth() = true
                // If this were true, the viewport would squeeze the text instead of scrolling it
                // vertically.
                override fun getScrollableTracksViewportHeight() = false
            }.apply {
                isOpaque = false
                add(texto, BorderLayout.CENTER)
            }
            val marco = object : JScrollPane(relleno) {
                override fun getPreferredSize(): Dimension {
                    val i = insets
                    // Example: 300 px of text gives 240, which scrolls; 100 px of text plus insets
                    // is shown whole.
                    val contenidoAlto = relleno.preferredSize.height + i.top + i.bottom
                    return Dimension(ancho, minOf(contenidoAlto, ALTO_MAXIMO_DE_LAS_NOTAS))
                }

                override fun getMaximumSize(): Dimension =
                    Dimension(Int.MAX_VALUE, preferredSize.height)
            }.apply {
                border = null
                isOpaque = false
                viewport.isOpaque = false
                horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
                verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
                verticalScrollBar.unitIncrement = 16
                alignmentX = JComponent.LEFT_ALIGNMENT
            }
            return marco
        }

        /**
         * Una fila de botones alineada a la izquierda que NO crece en alto.
         *
         * Estas filas van en un `BoxLayout`, que estira a los hijos hasta su
         * tamaño máximo; por eso el máximo se limita al alto preferido.
         */
        private fun filaDeBotones(vararg botones: Boton): JPanel = object : JPanel(FlowLayout(FlowLayout.LEFT, 10, 0)) {
            override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)
        }.apply {
            isOpaque = false
            alignmentX = JComponent.LEFT_ALIGNMENT
            botones.forEach { add(it) }
        }

        /**
         * El ancho es exacto y el alto es lo que pide el contenido, con tope
         * (el 90 % de la pantalla) y con mínimo. Se centra sobre [padre].
         */
        internal fun medirYColocar(ventana: Window, cuerpo: JPanel, padre: Window?) {
            val panel = (ventana as RootPaneContainer).contentPane
            // El cuerpo solo se coloca si aún no está en la ventana.
            if (cuerpo.parent !== panel) {
                panel.layout = BorderLayout()
                panel.add(cuerpo, BorderLayout.CENTER)
            }
            // The first pack picks a width from the content. The width is then forced to ANCHO so
            // the text wraps at that width.
            ventana.pack()
            ventana.size = Dimension(ANCHO, ventana.height)
            ventana.validate()
            // Para saber lo que pide el contenido de verdad con el ancho ya
            // fijado, no con el que tenía antes.
            olvidarMedidas(ventana)
            // Without a graphics configuration, 900 is assumed. Example: a 1080 px screen caps the
            // height at 972.
            val alturaDeLaPantalla = ventana.graphicsConfiguration?.bounds?.height ?: 900
            ventana.size = Dimension(
                ANCHO,
                minOf(ventana.preferredSize.height, (alturaDeLaPantalla * 0.9).toInt())
            )
            ventana.validate()
            ventana.minimumSize = Dimension(480, 260)
            // A null padre centers the window on the screen.
            ventana.setLocationRelativeTo(padre)
        }

        private fun olvidarMedidas(c: Component) {
            c.invalidate()
            if (c is Container) c.components.forEach { olvidarMedidas(it) }
        }

        fun mostrarNotas(padre: Window?, version: String, notas: String) {
            val ventana = JDialog(
                padre,
                Idiomas.t(TITULO),
                Dialog.ModalityType.APPLICATION_MODAL
            ).apply {
                defaultCloseOperation = DISPOSE_ON_CLOSE
                iconImages = Icono.imagenes()
            }
            medirYColocar(ventana, cuerpoDeLasNotas(version, notas) { ventana.dispose() }, padre)
            // The dialog is modal, so this blocks until Cerrar or the window close button disposes
            // it.
            ventana.isVisible = true
        }

        internal fun cuerpoDeLasNotas(version: String, notas: String, alCerrar: () -> Unit): JPanel {
            val cuerpo = cuerpo()
            ponerCabecera(cuerpo, version, notas)
            val cerrar = Boton("Cerrar")
            cerrar.addActionListener { alCerrar() }
            cuerpo.add(filaDeBotones(cerrar))
            return cuerpo
        }

        /**
         * Clears the record so the same version can be announced again.
         */
        internal fun olvidarLoAnunciado() { yaSeAnuncio = null }

        /**
         * Solo hay que anunciar una actualización lista cuya versión no se
         * haya anunciado ya.
         */
        internal fun hayQueAnunciar(estado: Actualizaciones.Estado): Boolean =
            estado is Actualizaciones.Estado.Lista && estado.manifiesto.version != yaSeAnuncio

        /**
         * Apunta la versión como anunciada. Devuelve false si no había que
         * anunciarla.
         */
        internal fun marcarAnunciada(estado: Actualizaciones.Estado): Boolean {
            if (!hayQueAnunciar(estado)) return false
            yaSeAnuncio = (estado as Actualizaciones.Estado.Lista).manifiesto.version
            return true
        }

        fun anunciar(
            padre: Window?,
            estado: Actualizaciones.Estado,
            alReiniciar: () -> Unit
        ): Boolean {
            val lista = estado as? Actualizaciones.Estado.Lista
            val manifiesto = lista?.manifiesto
            // The version is marked before the dialog opens, so a second call for the same version
            // returns false even while the first dialog is showing. The null check also covers any
            // state that is not Lista.
            if (!marcarAnunciada(estado) || manifiesto == null) return false
            // Modal: this returns only after the dialog is closed, by either button or the window.
            DialogoDeActualizacion(padre, manifiesto, alReiniciar).isVisible = true
            return true
        }
    }
}
