package com.belleno.escritorio.consola

import com.belleno.escritorio.automatizacion.Catalogo
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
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
import javax.swing.JTabbedPane

/**
 * El módulo Consola: junta la consola de Python, la de R, la lista de órdenes y la
 * historia en una sola ventana con pestañas.
 */
class ModuloConsola : Modulo {

    override val id = "consola"
    override val titulo = "Consola y guiones"
    override val descripcion =
        "Consolas de Python y de R conectadas al programa, con la lista de ordenes y la historia de lo hecho."
    override val grupo = Modulo.Grupo.UTILIDADES

    private val python = PanelConsola(Interprete.PYTHON)
    private val erre = PanelConsola(Interprete.R)

    private val pestanas = JTabbedPane()

    /** Se construye la primera vez que se pide, no al crear el módulo. */
    private val panel: JTabbedPane by lazy {
        // Runs once, on the first call to componente(), because panel is lazy.
        Catalogo.instalar()
        pestanas.font = Tema.fuente(13f)
        pestanas.background = Tema.FONDO
        // Sin borde alrededor de las pestañas.
        pestanas.border = null
        pestanas.addTab(Idiomas.t("Python"), python)
        pestanas.addTab(Idiomas.t("R"), erre)
        pestanas.addTab(Idiomas.t("Ordenes"), ListadoDeOrdenes { codigo, lenguaje -> insertar(codigo, lenguaje) })
        pestanas.addTab(Idiomas.t("Historia"), PanelHistoria { codigo, lenguaje -> insertar(codigo, lenguaje) })
        // Al cambiar de pestaña, despertar la consola que queda a la vista.
        pestanas.addChangeListener { despertarLaVisible() }
        pestanas
    }

    override fun componente(): JComponent = panel

    override fun alMostrar() = despertarLaVisible()

    private fun despertarLaVisible() {
        // Only the Python and R consoles are woken. The Ordenes and Historia tabs do nothing here.
        // Before panel is built no tab is selected, so alMostrar does nothing.
        when (pestanas.selectedComponent) {
            python -> python.despertar()
            erre -> erre.despertar()
        }
    }

    /** Abre la pestaña de la consola del lenguaje indicado ("r" o, si no, Python) y escribe allí el código. */
    private fun insertar(codigo: String, lenguaje: String) {
        // Only the exact lowercase "r" goes to R. Anything else, including "R" or an empty string,
        // goes to Python.
        if (lenguaje == "r") {
            pestanas.selectedComponent = erre
            // Changing the tab already wakes it through the listener. This call covers the case
            // where the tab was already selected and no change event fires.
            erre.despertar()
            erre.insertar(codigo)
        } else {
            pestanas.selectedComponent = python
            python.despertar()
            python.insertar(codigo)
        }
    }
}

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
