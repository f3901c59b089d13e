/*
 * A thin banner that starts hidden and reports how an update is going. `mostrar` turns each update
 * state into a message and picks which button shows. `yaSeActualizo` reports an update that has
 * already been applied and shows only the acknowledge button. The restart button hands control to
 * the callback given to the constructor, while the acknowledge button only hides the banner. Every
 * show or hide goes through `mostrarBanda`, so the parent layout is recomputed each time.
 */
package com.belleno.escritorio.ui

import com.belleno.escritorio.actualizacion.Actualizaciones
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JPanel

/**
 * Una franja delgada que avisa del estado de las actualizaciones.
 */
class AvisoDeActualizacion(private val alReiniciar: () -> Unit) : JPanel(BorderLayout()) {
    private val texto = Etiqueta("")
    private val reiniciar = Boton("Reiniciar para actualizar", "Cierra el programa y vuelve a abrirlo ya actualizado")
    private val cerrar = Boton("Entendido", "Quita este aviso")

    /**
     * The panel and the acknowledge button both start hidden, so nothing appears until `mostrar`
     * or `yaSeActualizo` is called.
     */
    init {
        isOpaque = true
        background = Tema.ALBURA
        border = BorderFactory.createCompoundBorder(
            Tema.separadorInferior(),
            Tema.margen(8, 18, 8, 12),
        )
        texto.font = Tema.fuente(12.5f, Tema.Peso.MEDIA)
        texto.foreground = Tema.TINTA

        val derecha = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply { isOpaque = false }
        reiniciar.addActionListener { alReiniciar() }
        cerrar.addActionListener { mostrarBanda(false) }
        cerrar.isVisible = false
        derecha.add(reiniciar)
        derecha.add(cerrar)

        add(texto, BorderLayout.CENTER)
        add(derecha, BorderLayout.EAST)
        isVisible = false
    }

    /**
     * A null or blank `notas` picks the shorter pattern, so the message never ends in a stray
     * space. Restart is hidden because the update is already running; only acknowledge stays, so
     * the user dismisses the banner.
     */
    fun yaSeActualizo(version: String, notas: String?) {
        if (notas.isNullOrBlank()) {
            texto.conValores("Ya estás en la versión %s.", version)
        } else {
            texto.conValores("Ya estás en la versión %s. %s", version, notas)
        }
        reiniciar.isVisible = false
        cerrar.isVisible = true
        mostrarBanda(true)
    }

    /**
     * The width is unbounded but the height is fixed at the preferred height, so layouts that
     * honour maximum size stretch it sideways without making it taller.
     */
    override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)

    /**
     * Each matched state hides the acknowledge button first. Any state not matched hides the whole
     * banner.
     */
    fun mostrar(estado: Actualizaciones.Estado) {
        when (estado) {
            is Actualizaciones.Estado.HayNueva -> {
                cerrar.isVisible = false
                texto.conValores(
                    "Hay una versión nueva: %s. Se está descargando en segundo plano.",
                    estado.manifiesto.version,
                )
                reiniciar.isVisible = false
                mostrarBanda(true)
            }

            is Actualizaciones.Estado.Descargando -> {
                cerrar.isVisible = false
                texto.conValores(
                    "Descargando la versión %s: %d %%.",
                    estado.manifiesto.version,
                    estado.porCiento,
                )
                reiniciar.isVisible = false
                mostrarBanda(true)
            }

            is Actualizaciones.Estado.Lista -> {
                cerrar.isVisible = false
                // Restart is offered only when `sePuedeInstalarSolo` is true. Otherwise the
                // message asks for a manual install and no button shows, since restarting would
                // not apply anything.
                if (Actualizaciones.sePuedeInstalarSolo()) {
                    texto.conValores(
                        "La version %s esta lista. Se instalara sola la proxima vez que abras el programa.",
                        estado.manifiesto.version,
                    )
                    reiniciar.isVisible = true
                } else {
                    texto.conValores(
                        "La version %s esta descargada, pero el programa no puede escribir en su propia carpeta: instalala a mano desde la pagina oficial.",
                        estado.manifiesto.version,
                    )
                    reiniciar.isVisible = false
                }
                mostrarBanda(true)
            }

            else -> mostrarBanda(false)
        }
    }

    /**
     * Showing or hiding changes how much space the banner takes. `revalidate` makes the parent lay
     * out again and `repaint` clears the old pixels; without them the strip's space could stay
     * reserved or stale.
     */
    private fun mostrarBanda(si: Boolean) {
        isVisible = si
        revalidate()
        repaint()
    }

    /**
     * Only the message colour changes; the buttons keep their own colours.
     */
    fun tinte(color: Color) {
        texto.foreground = color
    }
}
