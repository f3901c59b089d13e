package com.belleno.escritorio.ui

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * La barra lateral plegada: una franja estrecha con el botón que la despliega y, debajo, el
 * icono de cada módulo. Pulsar un icono abre su módulo; el del módulo abierto lleva su aura.
 *
 * @param modulos los módulos de la barra, en su orden.
 * @param irA abre un módulo por su identificador.
 * @param desplegar vuelve a la barra completa.
 */
class FranjaPlegada(
    modulos: List<Modulo>,
    private val irA: (String) -> Unit,
    desplegar: () -> Unit,
) : PanelCorteza() {

    private val iconos = LinkedHashMap<String, IconoDeModulo>()

    init {
        layout = BorderLayout()
        preferredSize = Dimension(60, 0)
        minimumSize = Dimension(60, 0)

        val boton = BotonDeMenu("Desplegar la barra", desplegar)
        val arriba = JPanel().apply {
            isOpaque = false
            border = Tema.margen(14, 12, 12, 12)
            add(boton)
        }
        val columna = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            modulos.forEach { m -> add(entrada(m)); add(Box.createVerticalStrut(4)) }
            add(Box.createVerticalGlue())
        }
        add(arriba, BorderLayout.NORTH)
        add(columna, BorderLayout.CENTER)
    }

    /** El icono de un módulo, con su descripción en la punta del ratón. */
    private fun entrada(m: Modulo): JLabel {
        val icono = IconoDeModulo(m.id, 16, 30).also { iconos[m.id] = it }
        return object : JLabel(icono) {
            override fun getToolTipText(): String = Idiomas.t(m.titulo)
        }.apply {
            toolTipText = m.titulo
            horizontalAlignment = SwingConstants.CENTER
            alignmentX = Component.CENTER_ALIGNMENT
            maximumSize = Dimension(60, 36)
            preferredSize = Dimension(60, 36)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) = irA(m.id)
                override fun mouseEntered(e: MouseEvent) { icono.encima = true; repaint() }
                override fun mouseExited(e: MouseEvent) { icono.encima = false; repaint() }
            })
        }
    }

    /** Realza el icono del módulo [id] y apaga los demás. */
    fun marcarActivo(id: String) {
        iconos.forEach { (mid, icono) -> icono.activo = mid == id }
        repaint()
    }
}
