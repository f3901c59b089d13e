package com.belleno.escritorio.ui

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Toolkit
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

/**
 * Diálogo genérico para herramientas editoras.
 *
 * Es un diálogo MODAL que bloquea la app mientras se edita, con: cabecera
 * explicativa, cuerpo = el editor, pie con Cancelar + Guardar. Al guardar,
 * ejecuta [alAceptar]; si devuelve true cierra, si no se queda abierto
 * (validación).
 */
object VentanaHerramienta {

    /**
     * @param padre       componente que define la ventana anfitriona.
     * @param titulo      título del diálogo.
     * @param explicacion texto que explica qué es la herramienta y cómo usarla.
     * @param contenido   el editor en sí.
     * @param ancho,alto  tamaño preferido.
     * @return true si el usuario aceptó (pulsó Guardar y todo validó).
     */
    fun abrir(
        padre: Component?,
        titulo: String,
        explicacion: String,
        contenido: JComponent,
        ancho: Int = 720,
        alto: Int = 560,
        aceptar: String? = "Guardar",   // null = solo Cerrar (herramientas puramente informativas)
        cancelar: String = "Cancelar",  // cómo se nombra el botón izquierdo
        alAceptar: () -> Boolean = { true },
        acciones: List<JButton> = emptyList(),   // botones de acción propios, a la izquierda de Cancelar/Guardar
        estado: JComponent? = null      // texto de estado propio, a la izquierda del pie
    ): Boolean {
        // A null or non-Container parent falls back to a detached panel, which has no window, so
        // the dialog is ownerless and is centred on the screen.
        val ventana = SwingUtilities.getWindowAncestor((padre as? Container) ?: JPanel())
        val dialogo = JDialog(ventana, titulo, Dialog.ModalityType.APPLICATION_MODAL)
        dialogo.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        var aceptado = false

        // Pie con botones
        val botones = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 10)).apply { background = Tema.PANEL }
        // Added before Cancelar/Guardar, so the right-aligned flow places them to the left of
        // those buttons.
        acciones.forEach { botones.add(it) }   // acciones propias a la izquierda de Cancelar/Guardar
        val pie = JPanel(BorderLayout()).apply {
            background = Tema.PANEL; border = Tema.separadorSuperior()
            add(botones, BorderLayout.EAST)
            // Estado propio a la izquierda del pie.
            if (estado != null) {
                val izq = JPanel(FlowLayout(FlowLayout.LEFT, 12, 10)).apply { background = Tema.PANEL; add(estado) }
                add(izq, BorderLayout.WEST)
            }
        }

        // With no primary action, the label is always "Cerrar" and the cancelar argument is
        // ignored.
        val bCancel = Boton(if (aceptar == null) "Cerrar" else cancelar)
        bCancel.addActionListener { dialogo.dispose() }
        botones.add(bCancel)
        // Solo se muestra el botón de acción primaria si la herramienta edita algo.
        // Las herramientas puramente informativas pasan null: quedan únicamente con "Cerrar".
        val bAceptar = aceptar?.let { Boton(it).apply {
            font = Tema.fuente(12.5f, true)
            addActionListener {
                // aceptado is set only here. Cancelar, Cerrar and Escape just dispose the dialog,
                // so the method returns false.
                if (alAceptar()) { aceptado = true; dialogo.dispose() }   // la vista cierra solo si validó
            }
        } }
        bAceptar?.let { botones.add(it) }

        val cuerpo = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            add(cabecera(titulo, explicacion), BorderLayout.NORTH)
            add(contenido, BorderLayout.CENTER)
            add(pie, BorderLayout.SOUTH)
        }
        dialogo.contentPane.layout = BorderLayout()
        dialogo.contentPane.add(cuerpo, BorderLayout.CENTER)
        // Only set when there is a primary button. Without one, Enter does nothing.
        bAceptar?.let { dialogo.rootPane.defaultButton = it }   // Enter confirma

        // Escape cierra el diálogo sin aceptar.
        dialogo.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cerrar")
        dialogo.rootPane.actionMap.put("cerrar", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) { dialogo.dispose() }
        })

        // Dimensiones acotadas al escritorio real: en una pantalla grande se usa
        // todo lo disponible y, en una pequeña, nunca se sale del monitor.
        dialogo.pack()
        // Example: asked 720x560, content needs 800x500, screen 1366x768. The caps are 1284x691,
        // so the result is 800x560.
        dialogo.size = tamanoDeVentana(
            pedido = Dimension(ancho, alto),
            necesita = dialogo.size,
            pantalla = Toolkit.getDefaultToolkit().screenSize
        )
        // Normally 520x360. On a 500-pixel-wide screen the width becomes 470, so the minimum never
        // exceeds the screen.
        dialogo.minimumSize = tamanoMinimo(Toolkit.getDefaultToolkit().screenSize)
        dialogo.setLocationRelativeTo(ventana)

        // Modal, so this returns only after dispose; aceptado is read after that.
        dialogo.isVisible = true   // bloquea hasta cerrar
        return aceptado
    }

    /**
     * Tamaño real de la ventana: el mayor entre [pedido] y lo que [necesita] el
     * contenido, acotado al 94 % del ancho y al 90 % del alto de la [pantalla].
     * Cálculo puro, sin Swing.
     */
    internal fun tamanoDeVentana(pedido: Dimension, necesita: Dimension, pantalla: Dimension): Dimension {
        // The cap is truncated to whole pixels, so it can fall just under 94 % or 90 %.
        val topeAncho = (pantalla.width * 0.94).toInt()
        val topeAlto  = (pantalla.height * 0.90).toInt()
        return Dimension(
            maxOf(pedido.width,  necesita.width).coerceAtMost(topeAncho),
            maxOf(pedido.height, necesita.height).coerceAtMost(topeAlto)
        )
    }

    /** Mínimo del diálogo, acotado al monitor: en una pantalla chica no se puede estirar más allá de ella. */
    internal fun tamanoMinimo(pantalla: Dimension): Dimension =
        Dimension(minOf(520, (pantalla.width * 0.94).toInt()),
                  minOf(360, (pantalla.height * 0.90).toInt()))

    private fun cabecera(titulo: String, explicacion: String): JPanel =
        JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(Tema.separadorInferior(),
                Tema.margen(16, 20, 12, 20))
            add(Etiqueta(titulo).also { it.font = Tema.fuente(17f, true); it.foreground = Tema.TINTA }, BorderLayout.NORTH)
            // A blank explanation is left out, so the header shows only the title.
            if (explicacion.isNotBlank()) {
                add(Texto.parrafo(explicacion, Tema.TINTA_SUAVE, 12f).also {
                    it.border = Tema.margen(5, 0, 0, 0)
                }, BorderLayout.CENTER)
            }
        }
}
