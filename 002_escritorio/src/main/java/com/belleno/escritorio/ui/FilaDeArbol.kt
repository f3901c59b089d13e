package com.belleno.escritorio.ui

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon
import javax.swing.JScrollPane

/** Utilidades para las filas del árbol: ancho útil, texto en dos líneas y barra de color. */
object FilaDeArbol {

    /** Barra de color redondeada que se usa como icono de la fila. */
    class Barra(private val color: Color,
                private val ancho: Int,
                private val alto: Int) : Icon {
        /**
         * The icon reports 8 px more than the bar is wide, which leaves a gap between the bar and
         * the row text.
         */
        override fun getIconWidth(): Int = ancho + 8
        override fun getIconHeight(): Int = alto
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            // Drawing on a copy keeps the antialiasing hint and the color from reaching the
            // caller's Graphics. The copy is disposed below.
            val g2 = g.create() as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = color
            // curva horizontal completa y rellena en toda la pista
            g2.fillRoundRect(x, y + 2, ancho, alto - 4, ancho, ancho)
            g2.dispose()
        }
    }

    /** Ancho útil para el texto, restando los márgenes de la fila. Si el visor aún no tiene medida,
     *  devuelve 170. */
    fun anchoDisponible(desplazamiento: JScrollPane): Int {
        val visible = desplazamiento.viewport.width
        // A viewport of zero width has not been laid out yet. For example, 300 px gives 238, 120
        // px is raised to 110, and 600 px is capped at 460.
        if (visible <= 0) return 170
        // restar los márgenes y acotar entre 110 y 460
        return (visible - 62).coerceIn(110, 460)
    }

    /** Título en negrita y descripción debajo, en HTML acotado al ancho dado. */
    fun dosLineas(arriba: String, abajo: String,
                  tinta: Color, suave: Color, tamano: Int, anchoPx: Int): String {
        // Only RGB is written, so the alpha of the color is dropped.
        val aHex = { c: Color -> "#%02x%02x%02x".format(c.red, c.green, c.blue) }
        // `&` is replaced first so the `&` inside `&lt;` and `&gt;` is not escaped a second time.
        val esc = { t: String ->
            t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        }
        val estiloArriba = "font-size:${tamano}pt;color:${aHex(tinta)}"
        val estiloAbajo = "font-size:10pt;color:${aHex(suave)}"
        // The fixed div width makes the Swing HTML view wrap both lines at `anchoPx`.
        return "<html><div style=\"width:${anchoPx}px\">" +
                "<span style=\"$estiloArriba\"><b>${esc(arriba)}</b></span><br>" +
                "<span style=\"$estiloAbajo\">${esc(abajo)}</span>" +
                "</div></html>"
    }
}
