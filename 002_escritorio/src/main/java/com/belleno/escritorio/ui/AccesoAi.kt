/*
 * Layers a round "AI" button over the work area. The content sits on the default layer and fills
 * the whole pane; the button sits on the palette layer above it, near the bottom-right corner. The
 * pane reports the content's preferred and minimum sizes, so wrapping it does not change how the
 * parent sizes it. A click calls `abrir`.
 */
package com.belleno.escritorio.ui

import java.awt.Dimension
import java.awt.Font
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JLayeredPane

/**
 * Superpone el botón flotante del asistente sobre el área de trabajo.
 */
class AccesoAi(
    contenido: JComponent,
    abrir: () -> Unit,
) : JLayeredPane() {
    private val base: JComponent = contenido
    val boton = Boton("AI").apply {
        toolTipText = Idiomas.t("BelleNo AI · Revisión local del inventario")
        accessibleContext.accessibleName = "Abrir BelleNo AI"
        font = font.deriveFont(Font.BOLD, 15f)
        margin = Insets(0, 0, 0, 0)
        // The look-and-feel's minimum button width is set to 0 so the two-letter label is not
        // widened past the 46 px square.
        putClientProperty("JButton.minimumWidth", 0)
        background = Tema.RESINA
        foreground = Tema.CORTEZA
        putClientProperty("JButton.buttonType", "roundRect")
        addActionListener { abrir() }
    }

    init {
        add(base)
        setLayer(base, DEFAULT_LAYER)
        add(boton)
        setLayer(boton, PALETTE_LAYER)
    }

    override fun getPreferredSize(): Dimension = base.preferredSize
    override fun getMinimumSize(): Dimension = base.minimumSize

    /**
     * The button is a 46×46 square whose corner sits 64 px in from the right and bottom edges,
     * leaving 18 px of margin. For example, an 800×600 pane puts it at 736,536. `coerceAtLeast`
     * pins it to 0 when the pane is smaller than 64 px.
     */
    override fun doLayout() {
        base.setBounds(0, 0, width, height)
        boton.setBounds(
            (width - 64).coerceAtLeast(0),
            (height - 64).coerceAtLeast(0),
            46,
            46,
        )
    }
}

private const val SALUDO = """Hola. Puedo consultar las cifras de tu inventario abierto, explicarte cómo se usa cada módulo del programa y resolver dudas del oficio: dasometría, muestreo y estadística, ecuaciones, silvicultura, aprovechamiento, biomasa y carbono, SIG y GNSS.

Escribe ‘temas’ para ver de qué sé. Para revisar tus datos, pulsa Analizar."""
