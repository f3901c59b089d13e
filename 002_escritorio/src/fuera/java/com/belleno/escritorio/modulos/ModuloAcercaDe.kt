/*
 * Builds the About page as a Swing module. componente() assembles a vertically stacked, scrollable
 * panel and caches it, so later calls return the same instance. Each section is a heading from
 * seccion followed by a card from tarjeta, and izquierda keeps headings at the left edge. The
 * updates card draws its text from Actualizaciones.estado. Its button runs the check on a daemon
 * thread, then returns to the Swing event thread through invokeLater to update the text and
 * re-enable itself.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.actualizacion.Actualizaciones
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Parrafo
import com.belleno.escritorio.ui.Tarjeta
import com.belleno.escritorio.ui.Tema

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

/**
 * Página "Acerca de": qué es el programa, su versión, las actualizaciones,
 * los créditos y la privacidad.
 */
class ModuloAcercaDe : Modulo {

    override val id = "acerca"
    override val titulo = "Acerca de"
    override val descripcion = "Que es el programa, en que version esta y quien lo hizo."
    override val grupo = Modulo.Grupo.UTILIDADES

    /**
     * Cached page: null until the first componente() call, then reused so the component tree is
     * built only once.
     */
    private var componente: JComponent? = null

    override fun componente(): JComponent {
        // Return the cached page if it exists, so repeated calls never add a second set of
        // children.
        componente?.let { return it }

        val cuerpo = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Tema.FONDO
            // Padding in pixels, in the order top, left, bottom, right as the later calls suggest:
            // 20 above, 24 on the other sides.
            border = Tema.margen(20, 24, 24, 24)
        }

        // Headings go through izquierda so the vertical BoxLayout keeps them at the left instead
        // of centring or stretching them.
        cuerpo.add(izquierda(Tema.titulo("BelleNo Desktop Professional", 20f)))
        cuerpo.add(Box.createVerticalStrut(4))
        cuerpo.add(
            izquierda(
                Tema.subtitulo("").apply {
                    // The subtitle is created empty and then filled by conValores, with the
                    // version passed as a value for %s instead of written into the text.
                    conValores(
                        "Estación de trabajo de gabinete para inventario forestal. Versión %s.",
                        "0.44.0",
                    )
                }
            )
        )
        cuerpo.add(Box.createVerticalStrut(22))

        cuerpo.add(seccion("Qué es"))
        cuerpo.add(
            tarjeta(
                Parrafo(
                    "BelleNo cubre el inventario forestal de principio a fin. " +
                        "La aplicación de Android captura en el campo: cada árbol con su " +
                        "especie, su diámetro y su altura, con fotografía georreferenciada " +
                        "y posición GPS. Este programa es la otra mitad, la de gabinete: " +
                        "recibe ese trabajo -y también las hojas de cálculo y los " +
                        "expedientes de otros programas- y lo convierte en resultados que " +
                        "se pueden entregar y defender."
                ),
                Parrafo(
                    "Cinco formas de inventariar, que no son cinco versiones de lo " +
                        "mismo: premuestreo estadístico, parcelas cuadradas, parcelas " +
                        "circulares, censo por unidades de corta y ahusamiento del fuste. " +
                        "Encima de ellas, el aprovechamiento en trozas, la biomasa y el " +
                        "carbono, y la auditoría del expediente."
                ),
                Parrafo(
                    "El cálculo no es una caja negra. Cada resultado dice con qué " +
                        "ecuación se obtuvo y sobre qué supuestos, y los informes en PDF " +
                        "citan al autor de cada fórmula junto a ella. El mismo motor que " +
                        "produce la pantalla produce el documento, así que lo que usted " +
                        "ve es lo que va a entregar."
                ),
            )
        )

        cuerpo.add(Box.createVerticalStrut(20))
        cuerpo.add(seccion("Actualizaciones"))
        cuerpo.add(actualizaciones())

        cuerpo.add(Box.createVerticalStrut(20))
        cuerpo.add(seccion("Créditos de elaboración"))
        cuerpo.add(creditos())

        cuerpo.add(Box.createVerticalStrut(20))
        cuerpo.add(seccion("Privacidad y responsabilidad"))
        cuerpo.add(
            tarjeta(
                Parrafo(
                    "• Sin publicidad ni seguimiento. El programa no lleva anuncios, " +
                        "ni perfiles de uso, ni analítica de terceros."
                ),
                Parrafo(
                    "• Sus datos son suyos y están en su equipo. Se guardan fuera del " +
                        "directorio del programa, para que actualizarlo no borre nada."
                ),
                Parrafo(
                    "• El asistente no usa ningún modelo de lenguaje. Lo que contesta " +
                        "está escrito dentro del programa -conceptos del oficio, con su " +
                        "fórmula, sus unidades y sus errores frecuentes-, así que se " +
                        "puede citar, no cambia entre dos consultas y no sale de este " +
                        "equipo ni una pregunta."
                ),
                Parrafo(
                    "• Responsabilidad técnica. Los volúmenes y los ajustes son " +
                        "estimaciones obtenidas con modelos. El técnico responsable debe " +
                        "validarlas con las tablas oficiales y la normativa de su región " +
                        "antes de presentarlas formalmente."
                ),
            )
        )

        // Glue takes any spare height at the bottom, so the sections stay packed at the top when
        // the window is taller than the content.
        cuerpo.add(Box.createVerticalGlue())

        // The scroll pane lets the page scroll when it is taller than the view. A unit increment
        // of 16 makes one wheel or arrow step move 16 pixels instead of the much smaller default.
        val raiz = JScrollPane(cuerpo).apply {
            border = null
            verticalScrollBar.unitIncrement = 16
        }
        componente = raiz
        return raiz
    }

    private fun actualizaciones(): JComponent {
        // Starts empty and gets its first text from pintar() just below.
        val estado = Parrafo("")
        val boton = Boton("Comprobar ahora", "Le pregunta al servidor si hay una version mas nueva")

        // Reads the shared state on each call, so calling it after a check shows whatever state
        // that check left behind.
        fun pintar() = pintarEstado(estado, Actualizaciones.estado)
        pintar()

        boton.addActionListener {
            // The button is disabled before the thread starts, so a second check cannot begin
            // until this one has finished and re-enabled it.
            boton.isEnabled = false
            estado.text = "Preguntando al servidor..."
            // The network check runs off the event thread so the window stays responsive. It is a
            // daemon thread, so it does not keep the JVM running at exit.
            Thread({
                // runCatching turns any exception into a Result, so the failure can be shown
                // instead of escaping the thread.
                val r = runCatching { Actualizaciones.comprobarYDescargar() }
                // Swing components must only be changed on the event thread, hence invokeLater for
                // every UI update here.
                SwingUtilities.invokeLater {
                    // When there is an exception, its message is shown, or the class's simple name
                    // if the message is null. When there is none, exceptionOrNull() is null and
                    // pintar() shows the new state.
                    r.exceptionOrNull()?.let {
                        estado.conValores(
                            "No se pudo comprobar si hay version nueva: %s",
                            it.message ?: it.javaClass.simpleName,
                        )
                    } ?: pintar()
                    // The button is re-enabled after either outcome.
                    boton.isEnabled = true
                }
            }, "comprobar-actualizacion").apply { isDaemon = true }.start()
        }

        val fila = JPanel(BorderLayout()).apply {
            isOpaque = false
            // Placed at WEST of a BorderLayout, the button keeps its natural width instead of
            // stretching across the card.
            add(boton, BorderLayout.WEST)
        }
        return tarjeta(estado, fila)
    }

    private fun pintarEstado(estado: Parrafo, e: Actualizaciones.Estado) {
        // Each update state sets the paragraph's text. States that carry data (manifest version,
        // percentage, reason) pass it as values through conValores.
        when (e) {
            is Actualizaciones.Estado.Quieto ->
                estado.text = "Este paquete no se construyo con direccion de actualizaciones: no comprueba nada."
            is Actualizaciones.Estado.Preguntando ->
                estado.text = "Preguntando al servidor..."
            is Actualizaciones.Estado.AlDia ->
                estado.text = "Estas en la ultima version publicada."
            is Actualizaciones.Estado.HayNueva -> {
                estado.conValores(
                    "Hay una version nueva: %s. Se descarga sola en segundo plano.",
                    e.manifiesto.version,
                )
            }
            is Actualizaciones.Estado.Descargando -> {
                // In format-string syntax %% stands for a literal percent sign, so a porCiento of
                // 42 reads as 42 %.
                estado.conValores(
                    "Descargando la version %s: %d %%.",
                    e.manifiesto.version,
                    e.porCiento,
                )
            }
            is Actualizaciones.Estado.Lista -> {
                estado.conValores(
                    "La version %s esta descargada y comprobada. Se instala sola la proxima vez que abras el programa.",
                    e.manifiesto.version,
                )
            }
            is Actualizaciones.Estado.Fallo ->
                estado.conValores("No se pudo comprobar si hay version nueva: %s", e.porque)
        }
    }

    /** La firma: quién hizo este programa y con qué oficio. */
    private fun creditos(): JComponent {
        // A transparent vertical stack, so the card behind it shows through.
        val panel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
        }

        // All three labels use LEFT_ALIGNMENT. A vertical BoxLayout lines children up by
        // alignmentX, and mixing values would shift them against each other.
        val quien = Etiqueta("Diseñada y desarrollada por").apply {
            font = Tema.fuente(12f)
            foreground = Tema.TINTA_SUAVE
            alignmentX = Component.LEFT_ALIGNMENT
        }
        val nombre = Etiqueta("Ing. Rosa Almaraz").apply {
            font = Tema.fuente(17f, Tema.Peso.FUERTE)
            foreground = Tema.RESINA
            alignmentX = Component.LEFT_ALIGNMENT
        }
        val oficio = Etiqueta("Dasónomo · Ingeniería Forestal").apply {
            font = Tema.fuente(12.5f, Tema.Peso.MEDIA)
            foreground = Tema.TINTA
            alignmentX = Component.LEFT_ALIGNMENT
        }
        // From top to bottom: caption, 4 px gap, name, 3 px gap, trade line.
        panel.add(quien)
        panel.add(Box.createVerticalStrut(4))
        panel.add(nombre)
        panel.add(Box.createVerticalStrut(3))
        panel.add(oficio)

        return tarjeta(panel)
    }

    private fun seccion(texto: String): JComponent =
        izquierda(Tema.titulo(texto, 13f)).apply {
            // The 10 px bottom margin separates each heading from the card beneath it.
            border = Tema.margen(0, 0, 10, 0)
        }

    /**
     * Stacks the given components inside a padded card. A 10 px strut goes before every component
     * except the first, so three paragraphs become paragraph, strut, paragraph, strut, paragraph,
     * which is five children.
     */
    private fun tarjeta(vararg dentro: JComponent): JComponent {
        val caja = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
        }
        dentro.forEachIndexed { i, c ->
            c.alignmentX = Component.LEFT_ALIGNMENT
            if (i > 0) caja.add(Box.createVerticalStrut(10))
            caja.add(c)
        }
        val tarjeta = Tarjeta(BorderLayout()).apply {
            // Inner padding of 16 px top and bottom and 18 px on the sides, given in the same
            // order as the page margin.
            border = Tema.margen(16, 18, 16, 18)
            add(caja, BorderLayout.CENTER)
        }
        // Panel que no crece hacia abajo: sin esto el BoxLayout de la página
        // estira cada tarjeta hasta llenar el alto disponible.
        val marco = object : JPanel(BorderLayout()) {
            // The width stays unbounded, so the card still spans the whole page width while its
            // height is held to its preferred height.
            override fun getMaximumSize(): Dimension =
                Dimension(Int.MAX_VALUE, preferredSize.height)
        }
        marco.isOpaque = false
        // Left alignment matches the headings, so cards and titles share one edge in the page's
        // BoxLayout.
        marco.alignmentX = Component.LEFT_ALIGNMENT
        marco.add(tarjeta, BorderLayout.CENTER)
        return marco
    }

    /**
     * Wraps a component in a full-width row with the component at WEST, so it keeps its natural
     * width at the left edge. The row's maximum height is the component's preferred height read at
     * wrapping time, so the row never grows taller in the page's vertical layout.
     */
    private fun izquierda(c: JComponent): JComponent {
        c.alignmentX = Component.LEFT_ALIGNMENT
        val fila = JPanel(BorderLayout()).apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            maximumSize = Dimension(Int.MAX_VALUE, c.preferredSize.height)
            add(c, BorderLayout.WEST)
        }
        return fila
    }
}
