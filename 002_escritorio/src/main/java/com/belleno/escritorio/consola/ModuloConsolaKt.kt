@file:JvmName("ModuloConsolaKt")

package com.belleno.escritorio.consola

import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Tema
import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GraphicsEnvironment
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

/** Un botón, todos con el mismo aspecto. */
fun boton(texto: String, ayuda: String = "", accion: () -> Unit): JButton {
    val b = Boton(texto)
    b.font = Tema.fuente(12.5f)
    b.isFocusPainted = false
    b.margin = Insets(5, 12, 5, 12)
    // A blank help text leaves the button with no tooltip.
    if (ayuda.isNotBlank()) b.toolTipText = ayuda
    b.addActionListener { accion() }
    return b
}

fun botonPrincipal(texto: String, ayuda: String = "", accion: () -> Unit): JButton =
    boton(texto, ayuda, accion).apply {
        // These override what boton set, so the font ends up bold.
        font = Tema.fuente(12.5f, true)
        background = Tema.CORTEZA
        foreground = Tema.CORTEZA_TEXTO
    }

/** Cabecera con una explicación arriba y, si los hay, los controles debajo. */
fun cabecera(explicacion: String, controles: JComponent?): JPanel =
    JPanel(BorderLayout(0, 8)).apply {
        background = Tema.PANEL
        border = BorderFactory.createCompoundBorder(
            Tema.separadorInferior(),
            Tema.margen(12, 14, 12, 14),
        )
        add(Etiqueta(explicacion).apply {
            font = Tema.fuente(12f)
            foreground = Tema.TINTA_SUAVE
        }, BorderLayout.NORTH)
        // With null controls the centre stays empty and only the explanation shows.
        if (controles != null) add(controles, BorderLayout.CENTER)
    }

/** El pie: las piezas alineadas a la izquierda, bajo un separador. */
fun pie(vararg piezas: Component): JPanel =
    JPanel(FlowLayout(FlowLayout.LEFT, 6, 9)).apply {
        background = Tema.PANEL
        border = Tema.separadorSuperior()
        piezas.forEach { add(it) }
    }

fun monoespaciada(tam: Float): Font {
    val disponibles = GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames
    // The first family installed, in this order, wins. "Monospaced" is a Java logical font that
    // always resolves.
    val familia = listOf("Cascadia Mono", "Consolas", "Courier New")
        .firstOrNull { it in disponibles } ?: "Monospaced"
    // The size is truncated, not rounded: 12.5f becomes 12.
    return Font(familia, Font.PLAIN, tam.toInt())
}
