package com.belleno.escritorio.ui

import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JComponent

/**
 * Párrafo que parte el texto en renglones según el ancho disponible y ajusta
 * su alto a los renglones que salen.
 *
 * El texto es una clave que se traduce con [Idiomas] al cortar; los saltos de
 * línea del texto se respetan.
 */
class Parrafo(texto: String) : JComponent() {

    var text: String = texto
        set(valor) {
            field = valor
            // This clears any values, so conValores must set the text before storing the values.
            valores = null
            anchoDeLasLineas = -1
            revalidate()
            repaint()
        }

    // valores que se sustituyen en la plantilla al traducir; null si no lleva
    private var valores: Array<out Any?>? = null

    private var lineas: List<String> = emptyList()
    private var anchoDeLasLineas = -1
    private var elTextoQueSeCorto: String? = null

    init {
        isOpaque = false
        font = Tema.fuente(12.5f)
        foreground = Tema.TINTA
        alignmentX = LEFT_ALIGNMENT
    }

    // fija la plantilla y los valores que se le sustituyen al traducir
    fun conValores(plantilla: String, vararg valores: Any?) {
        // Setting the text resets valores, so this order keeps the new values.
        text = plantilla
        this.valores = valores
    }

    private fun anchoUtil(): Int {
        val propio = width - insets.left - insets.right
        // Below 20 px the component is taken as not laid out yet.
        if (propio > 20)
            return propio
        // sin tamaño real todavía: lo que pide la columna que nos contiene
        val padre = parent
        if (padre != null && padre.width > 40)
            // For example, a 600 px parent with 10 px insets on each side and no insets here gives
            // 580.
            return padre.width - padre.insets.left - padre.insets.right - insets.left - insets.right
        return 560
    }

    private fun cortar(): List<String> {
        val ancho = anchoUtil()
        // se compara el texto ya traducido, no la clave: si cambia la
        // traducción hay que volver a cortar aunque la clave sea la misma
        val traducido = valores?.let { Idiomas.conValores(text, *it) } ?: Idiomas.t(text)
        // The cache hits only when both the width and the translated text are unchanged.
        if (ancho == anchoDeLasLineas && traducido == elTextoQueSeCorto)
            return lineas
        anchoDeLasLineas = ancho
        elTextoQueSeCorto = traducido

        val fm = getFontMetrics(font)
        val salida = ArrayList<String>()
        for (bloque in traducido.split("\n")) {
            // A blank block still takes one empty line, so blank lines keep their height.
            if (bloque.isBlank()) {
                salida.add("")
                continue
            }
            var linea = StringBuilder()
            for (palabra in bloque.split(" ")) {
                val prueba = if (linea.isEmpty()) palabra else linea.toString() + " " + palabra
                // A single word wider than the line is never broken; it overflows on its own line.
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
        val alto = l.size * altoDeLinea() + insets.top + insets.bottom
        return Dimension(anchoUtil() + insets.left + insets.right, alto)
    }

    /**
     * Height is pinned to the wrapped text so layouts can stretch only the width.
     */
    override fun getMinimumSize(): Dimension = Dimension(0, preferredSize.height)
    override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)

    override fun setBounds(x: Int, y: Int, ancho: Int, alto: Int) {
        val cambio = ancho != width
        super.setBounds(x, y, ancho, alto)
        // A new width can change the line count, so the cache is dropped and the preferred height
        // is asked for again.
        if (cambio) {
            anchoDeLasLineas = -1
            revalidate()
        }
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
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
        fun de(texto: String, color: Color, fuente: Font): Parrafo =
            Parrafo(texto).apply {
                font = fuente
                foreground = color
            }
    }
}
