/*
 * Builds the about screen as a module: a lazily built, scrollable vertical column of section
 * headings and cards that describe the program, the update status, the credits and the privacy
 * notes. The helpers izquierda, seccion and tarjeta wrap each child so it stays left-aligned and
 * at its natural height inside the BoxLayout column. The update card reads the shared state of
 * Actualizaciones once, when the screen is first built. After that it changes only when the button
 * runs a check on a background thread and hands the result back to the Swing event thread.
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
 * Acerca de: qué es el programa, qué versión es y quién lo hizo.
 */
class ModuloAcercaDe : Modulo {

    override val id = "acerca"
    override val titulo = "Acerca de"
    override val descripcion = "Qué es el programa, en qué versión está y quién lo hizo."
    override val grupo = Modulo.Grupo.UTILIDADES

    /**
     * Built on the first call to componente(), so the whole screen, including the first read of
     * the update state, is assembled once and the same instance is returned on every later call.
     */
    private val componente: JComponent by lazy {
        val cuerpo = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Tema.FONDO
            border = Tema.margen(20, 24, 24, 24)
        }

        cuerpo.add(izquierda(Tema.titulo("BelleNo Desktop Professional", 20f)))
        cuerpo.add(Box.createVerticalStrut(4))
        // The subtitle is created with empty text and then filled through conValores with a format
        // string and its value, the same call the update messages use.
        cuerpo.add(izquierda(Tema.subtitulo("").apply {
            conValores("Estación de trabajo de gabinete para inventario forestal. Versión %s.", "0.59.2")
        }))
        cuerpo.add(Box.createVerticalStrut(22))

        cuerpo.add(seccion("Qué es"))
        cuerpo.add(tarjeta(
            Parrafo(
                "BelleNo cubre el inventario forestal de principio a fin. La aplicación " +
                    "de Android captura en el campo: cada árbol con su especie, su diámetro y su " +
                    "altura, con fotografía georreferenciada y posición GPS. Este programa es la " +
                    "otra mitad, la de gabinete: recibe ese trabajo -y también las hojas de " +
                    "cálculo y los expedientes de otros programas- y lo convierte en resultados " +
                    "que se pueden entregar y defender."
            ),
            Parrafo(
                "Cinco formas de inventariar, que no son cinco versiones de lo mismo: " +
                    "premuestreo estadístico, parcelas cuadradas, parcelas circulares, censo por " +
                    "unidades de corta y ahusamiento del fuste. Encima de ellas, el " +
                    "aprovechamiento en trozas, la biomasa y el carbono, y la auditoría del " +
                    "expediente."
            ),
            Parrafo(
                "El cálculo no es una caja negra. Cada resultado dice con qué ecuación se " +
                    "obtuvo y sobre qué supuestos, y los informes en PDF citan al autor de cada " +
                    "fórmula junto a ella. El mismo motor que produce la pantalla produce el " +
                    "documento, así que lo que usted ve es lo que va a entregar."
            ),
        ))
        cuerpo.add(Box.createVerticalStrut(20))

        cuerpo.add(seccion("Actualizaciones"))
        cuerpo.add(actualizaciones())
        cuerpo.add(Box.createVerticalStrut(20))

        cuerpo.add(seccion("Créditos de elaboración"))
        cuerpo.add(creditos())
        cuerpo.add(Box.createVerticalStrut(20))

        cuerpo.add(seccion("Privacidad y responsabilidad"))
        cuerpo.add(tarjeta(
            Parrafo("• Sin publicidad ni seguimiento. El programa no lleva anuncios, ni perfiles de uso, ni analítica de terceros."),
            Parrafo("• Sus datos son suyos y están en su equipo. Se guardan fuera del directorio del programa, para que actualizarlo no borre nada."),
            Parrafo(
                "• El asistente no usa ningún modelo de lenguaje. Lo que contesta está " +
                    "escrito dentro del programa -conceptos del oficio, con su fórmula, sus " +
                    "unidades y sus errores frecuentes-, así que se puede citar, no cambia entre " +
                    "dos consultas y no sale de este equipo ni una pregunta."
            ),
            Parrafo(
                "• Responsabilidad técnica. Los volúmenes y los ajustes son estimaciones " +
                    "obtenidas con modelos. El técnico responsable debe validarlas con las tablas " +
                    "oficiales y la normativa de su región antes de presentarlas formalmente."
            ),
        ))
        // Glue at the end soaks up spare height, so the cards stay packed at the top when the
        // window is taller than the content.
        cuerpo.add(Box.createVerticalGlue())

        // The scroll pane is the value of the lazy block; a unitIncrement of 16 makes one wheel or
        // arrow step move 16 pixels instead of Swing's much smaller default.
        JScrollPane(cuerpo).apply {
            border = null
            verticalScrollBar.unitIncrement = 16
        }
    }

    override fun componente(): JComponent = componente

    /** Botón de actualizaciones: comprueba y baja la versión nueva sin bloquear. */
    private fun actualizaciones(): JComponent {
        val estado = Parrafo("")
        val boton = Boton("Comprobar ahora", "Le pregunta al servidor si hay una versión más nueva")

        // Maps each state of Actualizaciones to one message. Descargando formats its percentage
        // with %d followed by a literal %% sign, so a porCiento of 42 reads as "42 %.".
        fun pintar(e: Actualizaciones.Estado) {
            when (e) {
                is Actualizaciones.Estado.Quieto ->
                    estado.text = "Este paquete no se construyó con dirección de actualizaciones: no comprueba nada."
                is Actualizaciones.Estado.Preguntando -> estado.text = "Preguntando al servidor"
                is Actualizaciones.Estado.AlDia -> estado.text = "Estás en la última versión publicada."
                is Actualizaciones.Estado.HayNueva ->
                    estado.conValores(
                        "Hay una versión nueva: %s. Se descarga sola en segundo plano.",
                        e.manifiesto.version
                    )
                is Actualizaciones.Estado.Descargando ->
                    estado.conValores("Descargando la versión %s: %d %%.", e.manifiesto.version, e.porCiento)
                is Actualizaciones.Estado.Lista ->
                    estado.conValores(
                        "La versión %s esta descargada y comprobada. Se instala sola la próxima vez que abras el programa.",
                        e.manifiesto.version
                    )
                is Actualizaciones.Estado.Fallo ->
                    estado.conValores("No se pudo comprobar si hay versión nueva: %s", e.porque)
            }
        }

        // Shows whatever state already exists when the card is built. Within this class the
        // paragraph is repainted again only after a check started by the button ends.
        pintar(Actualizaciones.estado)

        // Each click starts a named daemon thread, so a check that is still running does not keep
        // the JVM alive once everything else has finished.
        boton.addActionListener {
            // Disabling the button before the thread starts keeps a second click from launching a
            // parallel check. It is re-enabled on the event thread after both the failure path and
            // the success path.
            boton.isEnabled = false
            estado.text = "Preguntando al servidor"
            // La consulta de red no puede vivir en el hilo de la interfaz.
            Thread({
                // runCatching turns any exception from the check into a failure value, so the
                // thread does not end with an uncaught exception and the interface still gets an
                // answer.
                val r = runCatching { Actualizaciones.comprobarYDescargar() }
                // Swing components must only be touched on the event dispatch thread, so the
                // result is handed back through invokeLater.
                SwingUtilities.invokeLater {
                    // On failure the text falls back to the exception's simple class name when the
                    // exception has no message. On success the paragraph is repainted from the
                    // state left behind by comprobarYDescargar, not from its return value.
                    r.onFailure {
                        estado.conValores(
                            "No se pudo comprobar si hay versión nueva: %s",
                            it.message ?: it.javaClass.simpleName,
                        )
                    }.onSuccess { pintar(Actualizaciones.estado) }
                    boton.isEnabled = true
                }
            }, "comprobar-actualizacion").apply { isDaemon = true }.start()
        }

        // The button sits in the WEST of a BorderLayout, so it keeps its preferred width instead
        // of stretching across the card.
        return tarjeta(estado, JPanel(java.awt.BorderLayout()).apply {
            isOpaque = false
            add(boton, java.awt.BorderLayout.WEST)
        })
    }

    /**
     * Stacks three labels: a small muted heading, a larger name in a strong font, and the
     * profession line. Each one is set to LEFT_ALIGNMENT so that BoxLayout lines them all up on
     * the same edge.
     */
    private fun creditos(): JComponent {
        val panel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            add(Etiqueta("Diseñada y desarrollada por").apply {
                font = Tema.fuente(12f)
                foreground = Tema.TINTA_SUAVE
                alignmentX = Component.LEFT_ALIGNMENT
            })
            add(Box.createVerticalStrut(4))
            add(Etiqueta("Ing. Carmen Vidal").apply {
                font = Tema.fuente(17f, Tema.Peso.FUERTE)
                foreground = Tema.RESINA
                alignmentX = Component.LEFT_ALIGNMENT
            })
            add(Box.createVerticalStrut(3))
            add(Etiqueta("Dasónomo · Ingeniería Forestal").apply {
                font = Tema.fuente(12.5f, Tema.Peso.MEDIA)
                foreground = Tema.TINTA
                alignmentX = Component.LEFT_ALIGNMENT
            })
        }
        return tarjeta(panel)
    }

    /**
     * A section heading gets a 10-pixel bottom margin that separates it from the card below.
     */
    private fun seccion(texto: String): JComponent =
        izquierda(Tema.titulo(texto, 13f)).apply {
            border = Tema.margen(0, 0, 10, 0)
        }

    /**
     * Stacks any number of components in a padded card and puts a 10-pixel strut only between
     * neighbours, so three paragraphs get two gaps and a single child gets none.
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
            border = Tema.margen(16, 18, 16, 18)
            add(caja, BorderLayout.CENTER)
        }
        // El envoltorio entrega la tarjeta a su altura natural: un BoxLayout la
        // estiraría hasta comerse las demás si quedara sola en una fila.
        val marco = object : JPanel(BorderLayout()) {
            // The width may grow without limit, but the maximum height equals the preferred
            // height, so BoxLayout never stretches the card vertically.
            override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
        }
        return marco.apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            add(tarjeta, BorderLayout.CENTER)
        }
    }

    /** Alinea a la izquierda dentro del eje vertical de un [BoxLayout]. */
    private fun izquierda(c: JComponent): JComponent {
        // Placing c in the WEST of a BorderLayout keeps it at its preferred width. Capping the
        // wrapper's maximum height stops the column from stretching it. That height is read from c
        // once, when the wrapper is built.
        c.alignmentX = Component.LEFT_ALIGNMENT
        return JPanel(BorderLayout()).apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            maximumSize = java.awt.Dimension(Int.MAX_VALUE, c.preferredSize.height)
            add(c, BorderLayout.WEST)
        }
    }
}
