package com.belleno.escritorio.ui

import com.belleno.escritorio.proyecto.Proyectos
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.text.Normalizer
import javax.swing.JDialog
import javax.swing.SwingUtilities

/**
 * Lanza el visor de proyectos como ventana flotante sin borde (`JDialog` no modal del programa
 * del ancla), que se cierra en cuanto el foco se va a otra ventana. Abrirlo otra vez mientras
 * está abierto lo cierra.
 */
object VentanaDeProyectos {
    private var abierta: JDialog? = null

    fun abrir(ancla: Component) {
        // Opening while a window is already open only closes it and does not open a new one, so a
        // second call acts as a toggle.
        abierta?.let {
            it.dispose(); abierta = null; return
        }
        val dueno = SwingUtilities.getWindowAncestor(ancla)
        val dialogo = JDialog(dueno, Dialog.ModalityType.MODELESS).apply {
            isUndecorated = true
        }

        lateinit var panel: PanelDeProyectos
        panel = PanelDeProyectos(
            alElegir = { proyecto ->
                dialogo.dispose(); Proyectos.activar(proyecto?.id)
            },
            alCerrar = { dialogo.dispose() },
            alPedirAcciones = { p, comp, x, y -> AccionesDeProyecto.menuDe(comp, p, x, y) },
            alNuevo = { dialogo.dispose(); AccionesDeProyecto.nuevo(ancla) }
        )
        dialogo.contentPane = panel
        dialogo.pack()
        dialogo.location = posicion(ancla, dialogo.size)

        val abiertaEn = System.currentTimeMillis()
        dialogo.addWindowFocusListener(object : WindowAdapter() {
            override fun windowLostFocus(e: WindowEvent) {
                // El foco pasa a una ventana hija del visor (p. ej. un menú): no se cierra.
                if (e.oppositeWindow?.owner === dialogo) return
                // Recién abierto, el foco puede irse solo: se recupera en vez de cerrarse.
                if (System.currentTimeMillis() - abiertaEn < 600) {
                    // Deferred so the window is brought back only after the current focus change
                    // has finished.
                    SwingUtilities.invokeLater {
                        dialogo.toFront(); panel.enfocarBuscador()
                    }
                    return
                }
                dialogo.dispose()
            }
        })
        // Al cerrarse, el panel se suelta y se olvida la ventana abierta.
        dialogo.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) {
                // The identity check keeps a late close event of an older window from clearing a
                // newer one already stored in abierta.
                panel.soltar(); if (abierta === dialogo) abierta = null
            }
        })

        abierta = dialogo
        dialogo.isVisible = true
        dialogo.toFront()
        // Escribir directamente tiene que andar sin clic previo: el foco queda en el buscador.
        panel.enfocarBuscador()
    }

    /** Centrado en el programa que lo llamó, dentro de la pantalla que se ve. */
    private fun posicion(ancla: Component, tam: Dimension): Point {
        val programa = SwingUtilities.getWindowAncestor(ancla)
        val pantalla = ancla.graphicsConfiguration?.bounds
            ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds
        // Without an owning window, the dialog is centred on the screen itself.
        val marco = programa?.bounds ?: pantalla
        // maxOf keeps the range valid when the dialog is larger than the screen, because coerceIn
        // throws on an inverted range. With a screen at x 0 and 1000 wide and a dialog 1200 wide,
        // the range is 0..0 and x becomes 0.
        val x = (marco.x + (marco.width - tam.width) / 2)
            .coerceIn(pantalla.x, maxOf(pantalla.x, pantalla.x + pantalla.width - tam.width))
        val y = (marco.y + (marco.height - tam.height) / 2)
            .coerceIn(pantalla.y, maxOf(pantalla.y, pantalla.y + pantalla.height - tam.height))
        return Point(x, y)
    }

    /**
     * Resumen del contenido del proyecto: cantidades de inventarios, capas y mapas mayores que
     * cero, separadas por " · ".
     */
    fun resumen(p: Proyectos.Proyecto): String {
        val c = Proyectos.contenidoDe(p)
        // Zero counts are dropped, so 2 inventories, 0 layers and 1 map give "2 inventarios · 1
        // mapa".
        if (c.vacio) return Idiomas.t("Sin contenido todavía")
        return listOfNotNull(
            c.inventarios.takeIf { it > 0 }
                ?.let { Idiomas.conValores(if (it == 1) "%s inventario" else "%s inventarios", it) },
            c.capas.takeIf { it > 0 }
                ?.let { Idiomas.conValores(if (it == 1) "%s capa" else "%s capas", it) },
            c.mapas.takeIf { it > 0 }
                ?.let { Idiomas.conValores(if (it == 1) "%s mapa" else "%s mapas", it) }
        ).joinToString(" · ")
    }

    /** Texto normalizado para buscar: minúsculas sin acentos. */
    internal fun normal(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "").lowercase()
}
