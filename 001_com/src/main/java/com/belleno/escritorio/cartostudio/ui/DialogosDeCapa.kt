package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.simbologia.EstiloDeLinea
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.alEscribir
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import javax.swing.DefaultListCellRenderer
import javax.swing.JButton
import javax.swing.JColorChooser
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTextField
import javax.swing.SwingConstants

/** Controles de los diálogos de edición de capas. */
object DialogosDeCapa {

    /** Renderer que muestra cada valor con el texto que le corresponde. */
    private fun nombres(texto: (Any?) -> String) = object : DefaultListCellRenderer() {
        override fun getListCellRendererComponent(
            lista: JList<*>, valor: Any?, indice: Int, seleccionado: Boolean, hasFoco: Boolean,
        ): Component = super.getListCellRendererComponent(lista, texto(valor), indice, seleccionado, hasFoco)
    }

    /** La clase de las geometrías de la capa (o su mayoría). */
    private fun claseDe(capa: CapaCarto): Geometria.Clase = when (capa.tipo.clase) {
        Geometria.Clase.MIXTA, Geometria.Clase.VACIA -> {
            val clases = GeometriasEnCache.enWgs84(capa).map { Geometria.claseDe(it) }
            // If the geometries are still mixed or there are none, the result falls back to
            // POLIGONO, so this never returns MIXTA or VACIA.
            Geometria.claseComun(clases).let { if (it == Geometria.Clase.MIXTA || it == Geometria.Clase.VACIA) Geometria.Clase.POLIGONO else it }
        }
        else -> capa.tipo.clase
    }

    /** Botón con el color actual que, al pulsarlo, abre el selector. */
    private fun botonColor(titulo: String, inicial: Color, alCambiar: (Color) -> Unit): JComponent {
        var color = inicial
        val boton = object : JButton() {
            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)
                g.color = color
                // With a 4 px inset each side, the preferred 56x26 size leaves a 48x18 swatch.
                g.fillRect(4, 4, width - 8, height - 8)
            }
        }
        boton.preferredSize = Dimension(56, 26)
        boton.toolTipText = Idiomas.t(titulo)
        boton.addActionListener {
            // A cancelled chooser returns null, so the color and callback stay unchanged.
            val elegido = JColorChooser.showDialog(boton, Idiomas.t(titulo), color)
            if (elegido != null) {
                color = elegido
                boton.repaint()
                alCambiar(color)
            }
        }
        return boton
    }

    /** Campo numérico que avisa en cada cambio tecleado. */
    private fun numero(valor: Double, alCambiar: (Double) -> Unit): JTextField =
        JTextField(Ficha.formato(valor, 2), 4).also { campo ->
            campo.horizontalAlignment = SwingConstants.RIGHT
            campo.document.addDocumentListener(alEscribir {
                // A comma counts as the decimal point, so "1,5" gives 1.5. Empty or unparsable
                // text skips the callback, leaving the last valid value in place.
                campo.text.trim().replace(',', '.').toDoubleOrNull()?.let { alCambiar(it) }
            })
        }

    /** Renderer que dibuja cada trazo con el estilo de línea base. */
    private fun rendererDeLineas(base: () -> EstiloDeLinea) = object : DefaultListCellRenderer() {
        override fun getListCellRendererComponent(
            lista: JList<*>, valor: Any?, indice: Int, seleccionado: Boolean, hasFoco: Boolean,
        ): Component {
            // Passing null keeps the cell free of text. The cast holds because
            // DefaultListCellRenderer returns itself.
            val lbl = super.getListCellRendererComponent(lista, null, indice, seleccionado, hasFoco) as DefaultListCellRenderer
            if (valor is TrazoDeLinea) {
                // base() is read on every paint, so cells follow the current base style. Only the
                // dash comes from the item.
                lbl.icon = IconoDeLinea(base().copy(dash = valor.dash), lista.background, lista.foreground)
            }
            return lbl
        }
    }

}
