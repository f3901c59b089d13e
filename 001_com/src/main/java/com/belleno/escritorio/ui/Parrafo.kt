/*
 * Paints text wrapped only at whole words, splitting on line breaks as well, and reports a
 * preferred height that fits the wrapped lines. Setting the text or a template with values leaves
 * the translated string to be produced by cortar, which caches the lines by usable width and by
 * that translated string. getPreferredSize and paintComponent both go through cortar, so size and
 * painting use the same lines. setBounds drops the cache when the width changes, so the height
 * follows the new width.
 */
package com.belleno.escritorio.ui

import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JComponent

/**
 * Un párrafo que envuelve solo en palabras completas. Mide el alto con el texto
 * ya repartido y, si todavía no tiene ancho propio, toma el de su columna.
 */
class Parrafo(texto: String) : JComponent() {

    /**
     * The setter clears valores and resets the cached width, so the next cortar splits the text
     * again.
     */
    var text: String = texto
        set(valor) { field = valor; valores = null; anchoDeLasLineas = -1; revalidate(); repaint() }
    /**
     * When non-null, text is a template formatted with these values through Idiomas.conValores;
     * otherwise it is translated with Idiomas.t.
     */
    private var valores: Array<out Any>? = null
    private var lineas: List<String> = emptyList()
    private var anchoDeLasLineas = -1
    private var elTextoQueSeCorto: String? = null

    init {
        isOpaque = false
        font = Tema.fuente(12.5f)
        foreground = Tema.TINTA
        // Pegado a la izquierda de su columna.
        alignmentX = Component.LEFT_ALIGNMENT
    }

    /** Para textos con números: se guarda la plantilla y se formatea al pintar, en el idioma actual. */
    fun conValores(plantilla: String, vararg valores: Any) {
        // Order matters: assigning text clears valores, so valores must be set afterwards.
        this.text = plantilla
        this.valores = valores
    }

    /**
     * Falls back from its own width (if over 20) to the parent's inner width minus its own insets
     * (if the parent is over 40 wide), then to 560. Example: a parent 300 wide with insets 10 and
     * 10, and no own insets, gives 280.
     */
    private fun anchoUtil(): Int {
        val propio = width - insets.left - insets.right
        if (propio > 20) return propio
        val padre = parent
        if (padre != null && padre.width > 40) {
            return padre.width - padre.insets.left - padre.insets.right - insets.left - insets.right
        }
        return 560
    }

    /** Reparte el texto en líneas completas, separando también los saltos de párrafo. */
    private fun cortar(): List<String> {
        val ancho = anchoUtil()
        val traducido = valores?.let { Idiomas.conValores(text, *it) } ?: Idiomas.t(text)
        // Reuses the lines only if both width and translated text match, so a language change also
        // splits again.
        if (ancho == anchoDeLasLineas && traducido == elTextoQueSeCorto) return lineas
        anchoDeLasLineas = ancho
        elTextoQueSeCorto = traducido
        val fm = getFontMetrics(font)
        val salida = ArrayList<String>()
        for (bloque in traducido.split("\n")) {
            if (bloque.isBlank()) { salida.add(""); continue }
            var linea = StringBuilder()
            for (palabra in bloque.split(" ")) {
                val prueba = if (linea.isEmpty()) palabra else "$linea $palabra"
                // A word wider than ancho on an empty line stays there and overflows. With ancho
                // 100 and "aa bb" measuring 120, "aa" is emitted and "bb" starts the next line.
                if (fm.stringWidth(prueba) > ancho && linea.isNotEmpty()) {
                    salida.add(linea.toString())
                    linea = StringBuilder(palabra)
                } else {
                    linea = StringBuilder(prueba)
                }
            }
            salida.add(linea.toString())
        }
        lineas = salida
        return salida
    }

    private fun altoDeLinea(): Int = getFontMetrics(font).height

    override fun getPreferredSize(): Dimension {
        val l = cortar()
        // Example: 3 lines at height 16 with no insets gives 48.
        val alto = l.size * altoDeLinea() + insets.top + insets.bottom
        return Dimension(anchoUtil() + insets.left + insets.right, alto)
    }

    override fun getMinimumSize(): Dimension = Dimension(0, preferredSize.height)

    override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)

    override fun setBounds(x: Int, y: Int, ancho: Int, alto: Int) {
        val cambio = ancho != width
        super.setBounds(x, y, ancho, alto)
        // A width change clears the cache and revalidates so the preferred height is recomputed
        // for the new width.
        if (cambio) { anchoDeLasLineas = -1; revalidate() }
    }

    override fun paintComponent(g: Graphics) {
        // Drawing uses a copy, so the font, color and text hints do not reach the caller's
        // Graphics.
        val g2 = g.create() as Graphics2D
        Tema.suavizarTexto(g2)
        g2.font = font
        g2.color = foreground
        val fm = g2.fontMetrics
        var y = insets.top + fm.ascent
        for (linea in cortar()) {
            g2.drawString(linea, insets.left.toFloat(), y.toFloat())
            y += fm.height
        }
        g2.dispose()
    }

    companion object {
        fun de(texto: String, color: Color, fuente: Font): Parrafo {
            return Parrafo(texto).apply { font = fuente; foreground = color }
        }
    }
}
