package com.belleno.escritorio.ui

import com.belleno.escritorio.actualizacion.Actualizaciones
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Banda a lo ancho que cuenta que hay versión nueva.
 *
 * Aparece cuando la revisión encontró una actualización: la descarga
 * corre en segundo plano y, al terminar, esta misma franja ofrece
 * reiniciar ahí mismo. También confirma cuando ya se está en la versión
 * nueva.
 */
class AvisoDeActualizacion(private val alReiniciar: () -> Unit) : JPanel(BorderLayout()) {
    private val texto = Etiqueta("")

    /**
     * Durante la descarga no se ofrece ningún botón; con la versión lista,
     * el de reiniciar. En la confirmación de que ya se está en la versión
     * nueva, el aviso trae "Entendido" y, si las notas no caben enteras en
     * la banda, un botón para leerlas completas.
     */
    private val reiniciar = Boton("Reiniciar para actualizar", "Cierra el programa y vuelve a abrirlo ya actualizado")
    private val cerrar = Boton("Entendido", "Quita este aviso")

    private val queCambia = Boton("Qué cambia", "Lee todo lo que trae esta versión")

    /** Con qué versión y con qué notas, para poder mostrarlas completas
     *  si se pide ([queCambia]).
     */
    private var version: String = ""
    private var notas: String = ""

    /**
     * Mientras se muestra la confirmación de que ya se está en la versión
     * nueva, ningún estado intermedio la tapa; sólo uno que trae algo
     * nuevo que decir (versión nueva, descarga o versión lista) la
     * reemplaza.
     */
    private var confirmacion = false

    init {
        isOpaque = true
        background = Tema.ALBURA
        border = BorderFactory.createCompoundBorder(Tema.separadorInferior(), Tema.margen(8, 18, 8, 12))
        texto.font = Tema.fuente(12.5f, Tema.Peso.MEDIA)
        texto.foreground = Tema.TINTA
        val derecha = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply { isOpaque = false }
        reiniciar.addActionListener { alReiniciar() }
        cerrar.addActionListener {
            // Clearing the flag lets later states control the band again. The "else" branch would
            // otherwise keep returning early.
            confirmacion = false
            mostrarBanda(false)
        }
        cerrar.isVisible = false
        queCambia.addActionListener {
            DialogoDeActualizacion.mostrarNotas(
                SwingUtilities.getWindowAncestor(this), version, notas,
            )
        }
        queCambia.isVisible = false
        derecha.add(reiniciar)
        derecha.add(queCambia)
        derecha.add(cerrar)
        add(texto, BorderLayout.CENTER)
        add(derecha, BorderLayout.EAST)
        isVisible = false
    }

    /**
     * Confirma que ya se está en [version], con un resumen de las notas.
     * Si el resumen no las muestra completas, aparece el botón para
     * leerlas enteras.
     */
    fun yaSeActualizo(version: String, notas: String?) {
        this.version = version
        this.notas = notas.orEmpty().trim()
        val resumen = resumen(this.notas)
        if (resumen.isEmpty()) {
            texto.conValores("Ya estás en la versión %s.", version)
        } else {
            texto.conValores("Ya estás en la versión %s. %s", version, resumen)
        }
        // The button is shown only when the summary is shorter than the notes with whitespace
        // collapsed, meaning it was cut. Notes of 110 characters or fewer never show it.
        queCambia.isVisible = resumen.isNotEmpty() &&
            resumen != this.notas.replace(Regex("\\s+"), " ")
        reiniciar.isVisible = false
        cerrar.isVisible = true
        confirmacion = true
        mostrarBanda(true)
    }

    // Sin esto el aviso se estira a lo alto que dé la ventana.
    override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)

    /** Actualiza el aviso según el estado de la revisión. */
    fun mostrar(estado: Actualizaciones.Estado) {
        val hayAlgoQueDecir = estado is Actualizaciones.Estado.HayNueva ||
            estado is Actualizaciones.Estado.Descargando ||
            estado is Actualizaciones.Estado.Lista
        // With the confirmation on screen, any state other than HayNueva, Descargando or Lista is
        // ignored. This keeps "else" from hiding it.
        if (confirmacion && !hayAlgoQueDecir) {
            // Un estado intermedio no tapa la confirmación.
            return
        }
        if (hayAlgoQueDecir) confirmacion = false

        when (estado) {
            is Actualizaciones.Estado.HayNueva -> {
                // Every branch resets all three buttons, because the previous state may have left
                // any of them visible.
                cerrar.isVisible = false
                queCambia.isVisible = false
                texto.conValores(
                    "Hay una versión nueva: %s. Se está descargando en segundo plano.",
                    estado.manifiesto.version,
                )
                reiniciar.isVisible = false
                mostrarBanda(true)
            }
            is Actualizaciones.Estado.Descargando -> {
                cerrar.isVisible = false
                queCambia.isVisible = false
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
                queCambia.isVisible = false
                // The restart button is offered only when the update can install itself. Otherwise
                // the band just explains the situation.
                if (Actualizaciones.sePuedeInstalarSolo()) {
                    texto.conValores(
                        "La versión %s está lista. Se instalará sola la próxima vez que abras el programa.",
                        estado.manifiesto.version,
                    )
                    reiniciar.isVisible = true
                } else {
                    // Sin permiso para escribir en su carpeta no hay reinicio que ofrecer.
                    texto.conValores(
                        "La versión %s está descargada, pero el programa no puede escribir en su propia carpeta: instálala a mano desde la página oficial.",
                        estado.manifiesto.version,
                    )
                    reiniciar.isVisible = false
                }
                mostrarBanda(true)
            }
            else -> mostrarBanda(false)
        }
    }

    private fun mostrarBanda(si: Boolean) {
        isVisible = si
        // Revalidating lets the surrounding layout give the band's height back, or make room for
        // it.
        revalidate()
        repaint()
    }

    /** Cambia el color del texto del aviso. */
    fun tinte(color: Color) {
        texto.foreground = color
    }

    companion object {
        /** Largo máximo del resumen de las notas que cabe en la banda. */
        internal const val LARGO_DEL_RESUMEN = 110

        /**
         * Resumen de las notas para la banda: las notas enteras si caben;
         * si no, la primera oración si cabe; si no, el texto hasta el
         * último espacio antes del límite, con puntos suspensivos.
         */
        internal fun resumen(notas: String): String {
            val limpio = notas.trim().replace(Regex("\\s+"), " ")
            if (limpio.length <= LARGO_DEL_RESUMEN) return limpio
            // The regex needs whitespace or the end of the text after the mark, so "3.5" does not
            // end a sentence. Only the first sentence is tried. Example: a mark at index 79
            // returns the first 80 characters.
            val fin = Regex("[.!?](\\s|$)").find(limpio, 0)?.range?.first
            if (fin != null && fin + 1 <= LARGO_DEL_RESUMEN) return limpio.substring(0, fin + 1)
            // Si no, hasta el último espacio antes del límite.
            val posicion = limpio.lastIndexOf(' ', LARGO_DEL_RESUMEN - 1)
            // With no usable space, the hard cut keeps 109 characters, so adding "…" gives exactly
            // 110.
            val corte = if (posicion <= 0) LARGO_DEL_RESUMEN - 1 else posicion
            return limpio.substring(0, corte).trimEnd(',', ';', ':', ' ') + "…"
        }
    }
}
