package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Casilla
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Interruptor
import com.belleno.escritorio.ui.Parrafo
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.alEscribir
import com.belleno.escritorio.ui.decimal
import com.belleno.escritorio.ui.panelQueEnvuelve

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridLayout

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListCellRenderer
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JColorChooser
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSlider
import javax.swing.JTextArea
import javax.swing.JTextField

/**
 * Formulario vertical que llena los paneles de la ficha de propiedades.
 *
 * Cada fila lleva su propia etiqueta encima, de modo que cada campo se lee
 * con su nombre sin importar el ancho.
 */
class Ficha {

    val panel = object : JPanel() {
        // La altura máxima es la preferida: el formulario no se estira en alto.
        override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
    }.apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        background = Tema.PANEL
        border = Tema.margen(10, 12, 12, 12)
    }

    /** Añade un componente de ancho completo como fila del formulario. */
    private fun fila(c: JComponent): JComponent {
        // Every row shares the left alignment so BoxLayout lines them up on one edge.
        c.alignmentX = Component.LEFT_ALIGNMENT
        // BoxLayout stretches children up to their maximum size; this lets a row grow in width
        // only. The height is the preferred height when the row is added.
        c.maximumSize = Dimension(Int.MAX_VALUE, c.preferredSize.height)
        panel.add(c)
        panel.add(Box.createVerticalStrut(6))
        return c
    }

    /** Encabezado de sección con una raya fina debajo. */
    fun titulo(texto: String) {
        // The gap is skipped before the first heading. Between sections it adds to the previous
        // row's 6 px for 14 px in all.
        if (panel.componentCount > 0) panel.add(Box.createVerticalStrut(8))
        val t = Etiqueta(texto, true).apply {
            font = Tema.conSeparacion(Tema.fuente(10.5f, true))
            foreground = Tema.TINTA_SUAVE
            border = BorderFactory.createCompoundBorder(
                Tema.separadorInferior(), Tema.margen(0, 0, 4, 0),
            )
        }
        fila(t)
    }

    /** Texto de ayuda. */
    fun nota(texto: String) {
        fila(Parrafo(Idiomas.t(texto)).apply {
            foreground = Tema.TINTA_SUAVE
            font = Tema.fuente(11f)
        })
    }

    private fun rotulo(texto: String) = Etiqueta(texto).apply {
        font = Tema.fuente(11.5f)
        foreground = Tema.TINTA
    }

    private fun conRotulo(texto: String, c: JComponent): JComponent {
        val p = JPanel(BorderLayout(0, 2)).apply {
            isOpaque = false
            add(rotulo(texto), BorderLayout.NORTH)
            add(c, BorderLayout.CENTER)
        }
        return fila(p)
    }

    /** Campo de texto en una línea; llama [alCambiar] con el texto nuevo mientras se teclea. */
    fun texto(etiqueta: String, valor: String, ayuda: String = "", alCambiar: (String) -> Unit): JTextField {
        val t = JTextField(valor)
        if (ayuda.isNotBlank()) t.toolTipText = Idiomas.t(ayuda)
        // The listener is added after the initial text is set, so building the field never calls
        // alCambiar.
        t.document.addDocumentListener(alEscribir { alCambiar(t.text) })
        conRotulo(etiqueta, t)
        return t
    }

    /** Campo de texto de varias líneas. */
    fun area(etiqueta: String, valor: String, filas: Int = 3, alCambiar: (String) -> Unit): JTextArea {
        val t = JTextArea(valor, filas, 20).apply {
            lineWrap = true
            wrapStyleWord = true
            font = Tema.fuente(12f)
        }
        t.document.addDocumentListener(alEscribir { alCambiar(t.text) })
        val pane = JScrollPane(t).apply {
            // Three rows give 22 * 3 + 8 = 74 px, and fila then caps the row at that height.
            preferredSize = Dimension(200, 22 * filas + 8)
        }
        conRotulo(etiqueta, pane)
        return t
    }

    fun numero(etiqueta: String, valor: Double, decimales: Int = 1, ayuda: String = "", alCambiar: (Double) -> Unit): JTextField {
        val t = JTextField(formato(valor, decimales))
        if (ayuda.isNotBlank()) t.toolTipText = Idiomas.t(ayuda)
        t.horizontalAlignment = JTextField.RIGHT
        // alCambiar is called only when decimal yields a value, so the last readable number stays
        // in effect while the text is unreadable.
        t.document.addDocumentListener(alEscribir { decimal(t.text)?.let(alCambiar) })
        conRotulo(etiqueta, t)
        return t
    }

    /**
     * Varios números con etiqueta propia en una sola fila, repartiendo el
     * ancho disponible; [alCambiar] recibe el índice del campo y su valor.
     */
    fun numeros(etiquetas: List<String>, valores: List<Double>, decimales: Int = 1, alCambiar: (Int, Double) -> Unit) {
        // valores needs at least as many entries as etiquetas, or valores[i] fails. Each field
        // reports its own index i.
        val p = JPanel(GridLayout(1, etiquetas.size, 6, 0)).apply { isOpaque = false }
        etiquetas.forEachIndexed { i, e ->
            val celda = JPanel(BorderLayout(0, 2)).apply {
                isOpaque = false
                add(rotulo(e), BorderLayout.NORTH)
                val t = JTextField(formato(valores[i], decimales)).apply { horizontalAlignment = JTextField.RIGHT }
                t.document.addDocumentListener(alEscribir { decimal(t.text)?.let { v -> alCambiar(i, v) } })
                add(t, BorderLayout.CENTER)
            }
            p.add(celda)
        }
        fila(p)
    }

    /** Lista desplegable; [nombre] da el texto legible de cada opción. */
    fun <T> combo(
        etiqueta: String,
        opciones: List<T>,
        actual: T?,
        nombre: (T) -> String,
        traducir: Boolean = true,
        alCambiar: (T) -> Unit,
    ): JComboBox<T> {
        val c = JComboBox<T>()
        opciones.forEach(c::addItem)
        // This runs before the listener is added, so neither the initial selection nor the first
        // addItem fires alCambiar. A non-editable JComboBox ignores a value not in opciones and
        // keeps the first item.
        if (actual != null) c.selectedItem = actual
        c.renderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(
                lista: JList<*>?, valor: Any?, indice: Int, seleccionado: Boolean, foco: Boolean,
            ): java.awt.Component {
                val texto = valor?.let {
                    @Suppress("UNCHECKED_CAST")
                    val x = it as T
                    if (traducir) Idiomas.t(nombre(x)) else nombre(x)
                } ?: ""
                val r = super.getListCellRendererComponent(lista, texto, indice, seleccionado, foco)
                // An index below 0 is the closed combo's own display, not the popup list, so only
                // the selected value is shrunk to fit.
                if (indice < 0) ajustarAlAncho(this, texto, c)
                return r
            }
        }
        // selectedItem is null when opciones is empty, and then alCambiar is not called.
        c.addActionListener { c.selectedItem?.let { @Suppress("UNCHECKED_CAST") alCambiar(it as T) } }
        conRotulo(etiqueta, c)
        return c
    }

    fun casilla(
        texto: String,
        valor: Boolean,
        ayuda: String = "",
        traducir: Boolean = true,
        alCambiar: (Boolean) -> Unit,
    ): JCheckBox {
        val c = if (traducir) Casilla(texto, valor) else JCheckBox(texto, valor)
        c.isOpaque = false
        if (ayuda.isNotBlank()) c.toolTipText = Idiomas.t(ayuda)
        c.addActionListener { alCambiar(c.isSelected) }
        fila(c)
        return c
    }

    fun deslizador(etiqueta: String, valor: Int, min: Int, max: Int, alCambiar: (Int) -> Unit): JSlider {
        // coerceIn clamps the start value into min..max, and it throws if min is greater than max.
        val s = JSlider(min, max, valor.coerceIn(min, max)).apply { isOpaque = false }
        s.addChangeListener { alCambiar(s.value) }
        conRotulo(etiqueta, s)
        return s
    }

    /**
     * Botón de color: muestra un recuadro del color actual y abre el
     * [JColorChooser] de Swing. El recuadro se pinta sobre fondo blanco.
     */
    fun color(etiqueta: String, valor: Color?, nulo: Boolean = false, alCambiar: (Color?) -> Unit) {
        var actual = valor
        lateinit var boton: JButton
        boton = object : JButton() {
            override fun paintComponent(g: java.awt.Graphics) {
                super.paintComponent(g)
                val c = actual
                if (c == null) {
                    // "Sin color": una diagonal atraviesa el botón.
                    g.color = Tema.TINTA_SUAVE
                    g.drawLine(6, height - 6, width - 6, 6)
                } else {
                    // White goes down first so a translucent colour is seen over white, not over
                    // the button's own background.
                    g.color = Color.WHITE
                    g.fillRect(5, 5, width - 10, height - 10)
                    g.color = c
                    g.fillRect(5, 5, width - 10, height - 10)
                    g.color = Tema.LINEA
                    // drawRect spans one pixel more than its width and height, so width - 11 puts
                    // the outline on the edge of the width - 10 fill.
                    g.drawRect(5, 5, width - 11, height - 11)
                }
            }
        }
        boton.preferredSize = Dimension(60, 26)
        boton.addActionListener {
            val titulo = Idiomas.t(etiqueta)
            // Cancelling the chooser returns null and leaves the colour unchanged; only "Sin
            // color" can set null.
            val nuevo = JColorChooser.showDialog(boton, titulo, actual ?: Color.WHITE) ?: return@addActionListener
            actual = nuevo
            boton.repaint()
            alCambiar(nuevo)
        }
        val p = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false
            add(boton)
            if (nulo) {
                add(Box.createHorizontalStrut(6))
                add(Boton("Sin color").apply {
                    font = Tema.fuente(11f)
                    addActionListener { actual = null; boton.repaint(); alCambiar(null) }
                })
            }
        }
        conRotulo(etiqueta, p)
    }

    /** Fuente del mapa: familia del catálogo + tamaño en puntos + negrita/cursiva. */
    fun fuente(etiqueta: String, f: FuenteMapa, alCambiar: (FuenteMapa) -> Unit) {
        var actual = f
        val p = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply { isOpaque = false }
        val familia = JComboBox(Familia.entries.toTypedArray()).apply { selectedItem = f.familia }
        familia.renderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(
                lista: JList<*>?, valor: Any?, indice: Int, seleccionado: Boolean, foco: Boolean,
            ): java.awt.Component {
                val fam = valor as? Familia
                // Everything from the first " (" onward is dropped from the shown name; names
                // without it are shown whole.
                val texto = fam?.let { Idiomas.t(it.nombre.substringBefore(" (")) } ?: ""
                return super.getListCellRendererComponent(lista, texto, indice, seleccionado, foco)
            }
        }
        val tam = JTextField(formato(f.tamanoPt, 1), 3).apply { horizontalAlignment = JTextField.RIGHT }
        // En B/I a c/u le toca su estilo: así "B" se lee en negrita, "I" en
        // itálica, como en cualquier editor de textos.
        val negrita = Interruptor("B", f.negrita).apply {
            font = font.deriveFont(Font.BOLD)
            toolTipText = Idiomas.t("Negrita")
        }
        val cursiva = Interruptor("I", f.cursiva).apply {
            font = font.deriveFont(Font.ITALIC)
            toolTipText = Idiomas.t("Cursiva")
        }
        fun avisar() {
            val fam = familia.selectedItem as Familia
            // A size outside 2..400 pt keeps the last accepted one, so typing "1000" still reports
            // the previous size.
            val t = decimal(tam.text)?.takeIf { it in 2.0..400.0 } ?: actual.tamanoPt
            // copy is positional, so FuenteMapa's first four parameters must stay in the order
            // family, size, bold, italic.
            actual = actual.copy(fam, t, negrita.isSelected, cursiva.isSelected)
            alCambiar(actual)
        }
        familia.addActionListener { avisar() }
        // Only text that decimal can read triggers a notice; partial input such as an empty field
        // is ignored.
        tam.document.addDocumentListener(alEscribir { if (decimal(tam.text) != null) avisar() })
        negrita.addActionListener { avisar() }
        cursiva.addActionListener { avisar() }
        p.add(familia)
        p.add(tam)
        p.add(Etiqueta("pt"))
        p.add(negrita)
        p.add(cursiva)
        conRotulo(etiqueta, p)
    }

    /** Acciones: una fila de botones que pasa a la línea siguiente si no caben. */
    fun botones(vararg b: Pair<String, () -> Unit>) {
        val p = panelQueEnvuelve(0, 4, 4)
        for ((texto, accion) in b) {
            p.add(Boton(texto).apply {
                font = Tema.fuente(11.5f)
                addActionListener { accion() }
            })
        }
        fila(p)
    }

    /** Añade un componente a mano como fila del formulario. */
    fun componente(c: JComponent): JComponent = fila(c)

    companion object {

        /**
         * Acomoda [r] —ya configurado como renderer del combo [combo]— de modo
         * que [texto] entre entero en el ancho del desplegable, reduciendo la
         * fuente de medio en medio punto hasta un mínimo de 9.
         */
        fun ajustarAlAncho(r: JLabel, texto: String, combo: JComboBox<*>) {
            // The renderer label is reused, so the font is reset to the combo's first; otherwise a
            // size shrunk for one long text would stick to shorter ones.
            val base = combo.font
            r.font = base
            // Ancho útil: se descuentan 36 px del ancho del combo.
            val disponible = combo.width - 36
            if (disponible <= 0 || texto.isEmpty()) return
            var tam = base.size2D
            // The loop stops once the text fits or the size reaches 9: from 12 pt it can step down
            // to 9.0. A base font already at or below 9 is never shrunk.
            while (tam > 9f && r.getFontMetrics(base.deriveFont(tam)).stringWidth(texto) > disponible) {
                tam -= 0.5f
            }
            r.font = base.deriveFont(tam)
        }

        // Locale.US keeps the decimal point a dot whatever the user's locale. Trailing zeros are
        // trimmed only when d > 0: (12.50, 2) gives "12.50" then "12.5", and (3.0, 1) gives "3.0"
        // then "3". With d = 0 "10" is left alone, since trimming would turn it into "1". Infinite
        // and NaN become an empty field.
        fun formato(v: Double, d: Int): String {
            if (v.isInfinite() || v.isNaN()) return ""
            val s = "%.${d}f".format(java.util.Locale.US, v)
            return if (d > 0) s.trimEnd('0').trimEnd('.') else s
        }
    }
}
