package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Tema

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter

import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Cajón deslizable pegado a un canto que corre por encima de la hoja;
 * fijado, se queda abierto y la hoja se hace a un lado. La fijación y el
 * ancho se recuerdan en las preferencias.
 */
class Cajon(
    val clave: String,
    val titulo: String,
    val icono: String,
    val contenido: JComponent,
    val lado: Lado,
    anchoInicial: Int
) : JPanel(BorderLayout()) {
    enum class Lado { IZQUIERDA, DERECHA }

    var abierto = false
    /**
     * Only the exact stored text "si" pins the drawer. A missing or different value leaves it
     * floating.
     */
    var fijado = Preferencias.texto("cartostudio.cajon.$clave.fijado") == "si"
        private set
    /**
     * A stored number is clamped to 220–640. A missing or non-numeric value falls back to
     * anchoInicial, which is not clamped.
     */
    var ancho = Preferencias.texto("cartostudio.cajon.$clave.ancho")?.toIntOrNull()
        ?.coerceIn(220, 640) ?: anchoInicial
        private set
    /** Avisa de que el ancho (o la fijación) cambió. */
    var alCambiar: () -> Unit = {}
    /** Se llama al pulsar el botón de cerrar. */
    var alCerrar: () -> Unit = {}

    private val chincheta: BotonChico

    init {
        chincheta = BotonChico("chincheta", "Fijar: el cajón se queda abierto y la hoja se hace a un lado") { b ->
            fijado = !fijado
            Preferencias.guardarTexto("cartostudio.cajon.$clave.fijado", if (fijado) "si" else "no")
            // The pin reads fijado through its lambda, so it needs a repaint to show the new
            // state.
            b.repaint()
            alCambiar()
        }.apply { encendido = { fijado } }
        background = Tema.PANEL

        // Cabecera del cajón: rótulo + chincheta + cerrar.
        val cabecera = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(
                Tema.separadorInferior(), Tema.margen(6, 12, 6, 6)
            )
        }
        cabecera.add(Etiqueta(titulo).apply { font = Tema.fuente(13f, true) }, BorderLayout.CENTER)
        val botones = JPanel(FlowLayout(FlowLayout.RIGHT, 2, 0)).apply { isOpaque = false }
        botones.add(chincheta)
        botones.add(BotonChico("cerrar", "Cerrar") { alCerrar() })
        cabecera.add(botones, BorderLayout.EAST)

        add(cabecera, BorderLayout.NORTH)
        add(contenido, BorderLayout.CENTER)

        // Asa de arrastre de 6px en el canto interior para estirar el ancho.
        val asa = object : JComponent() {
            override fun paintComponent(g: Graphics) {
                g.color = Tema.LINEA
                val x = if (lado == Lado.IZQUIERDA) width - 1 else 0
                g.drawLine(x, 0, x, height)
            }
        }.apply {
            preferredSize = Dimension(6, 0)
            cursor = Cursor.getPredefinedCursor(if (lado == Lado.IZQUIERDA) Cursor.E_RESIZE_CURSOR else Cursor.W_RESIZE_CURSOR)
        }
        // These are shared by both listeners: pressing records the start and dragging reads it.
        var x0 = 0; var ancho0 = 0
        asa.addMouseListener(object : MouseAdapter() {
            // Screen coordinates keep the offset steady while the drawer resizes under the cursor.
            override fun mousePressed(e: MouseEvent) { x0 = e.xOnScreen; ancho0 = ancho }
            override fun mouseReleased(e: MouseEvent) {
                // Saved only on release, not on every drag step.
                Preferencias.guardarTexto("cartostudio.cajon.$clave.ancho", ancho.toString())
            }
        })
        asa.addMouseMotionListener(object : MouseMotionAdapter() {
            override fun mouseDragged(e: MouseEvent) {
                val d = e.xOnScreen - x0
                // The left drawer grows when dragged right and the right one grows when dragged
                // left. For example, with ancho0 300 and d = +50, left gives 350 and right gives
                // 250.
                ancho = (ancho0 + if (lado == Lado.IZQUIERDA) d else -d).coerceIn(220, 640)
                alCambiar()
            }
        })
        // The handle sits on the inner edge, the one facing the sheet.
        add(asa, if (lado == Lado.IZQUIERDA) BorderLayout.EAST else BorderLayout.WEST)
    }

    override fun paintBorder(g: Graphics) {
        super.paintBorder(g)
        if (fijado) return // fijado no flota: sin sombra
        val g2 = g.create() as Graphics2D
        // Sombra sutil en el canto "libre" cuando flota encima de la hoja.
        for (i in 0 until 6) {
            // Alpha steps 24, 20, … 4, fading from the outer edge inward over 6px.
            g2.color = Color(0, 0, 0, 24 - i * 4)
            val x = if (lado == Lado.IZQUIERDA) width - 1 - i else i
            g2.drawLine(x, 0, x, height)
        }
        g2.dispose()
    }
}
