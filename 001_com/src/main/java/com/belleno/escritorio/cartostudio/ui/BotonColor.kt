package com.belleno.escritorio.cartostudio.ui

/** Botón que pinta encima el color elegido, enmarcado con el color de línea del tema. */
private class BotonColor(
    private val colorElegido: kotlin.jvm.internal.Ref.ObjectRef<java.awt.Color>,
) : javax.swing.JButton() {
    override fun paintComponent(g: java.awt.Graphics) {
        super.paintComponent(g)
        g.color = colorElegido.element
        // The swatch is inset 5 px on each side. The outline uses width - 11 because drawRect
        // covers one extra pixel. For a 40-pixel width, both span 5 to 34.
        g.fillRect(5, 5, width - 10, height - 10)
        g.color = com.belleno.escritorio.ui.Tema.LINEA
        g.drawRect(5, 5, width - 11, height - 11)
    }
}
