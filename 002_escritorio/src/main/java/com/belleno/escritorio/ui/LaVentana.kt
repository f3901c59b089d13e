package com.belleno.escritorio.ui

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.SwingUtilities

/**
 * El puente hacia la ventana principal que está en pantalla: la ventana se registra aquí y desde
 * aquí se puede saber si está abierta y retratarla (o retratar un módulo montado aparte).
 *
 * Todo el trabajo con componentes se hace en el hilo de eventos: desde otro hilo se espera con
 * `invokeAndWait`; desde el propio hilo de eventos se ejecuta directo.
 */
object LaVentana {
    /**
     * Volatile, so a window registered on the event thread is seen by callers on other threads.
     */
    @Volatile private var actual: VentanaPrincipal? = null

    internal fun registrar(v: VentanaPrincipal) { actual = v }
    internal fun olvidar() { actual = null }

    /**
     * A disposed window is no longer displayable, so it counts as closed even while still
     * registered.
     */
    val abierta: Boolean get() = actual?.isDisplayable == true
    fun ventana(): VentanaPrincipal? = actual?.takeIf { it.isDisplayable }

    /**
     * Captura a PNG: de la ventana registrada si está abierta, o de un módulo montado aparte si no.
     *
     * @param moduloPedido si se indica, la ventana real se lleva a ese módulo antes de capturar.
     */
    fun capturar(
        destino: File,
        moduloPedido: String? = null,
        soloElArea: Boolean = false,
        ancho: Int = 1400,
        alto: Int = 900,
    ): Captura {
        val viva = ventana()
        return if (viva != null) deLaVentanaViva(viva, destino, moduloPedido, soloElArea)
        else montadaAparte(destino, moduloPedido, ancho, alto)
    }

    data class Captura(
        val archivo: File, val anchoPx: Int, val altoPx: Int,
        val via: String, val modulo: String, val titulo: String,
    )

    // ---- del estado real de la ventana abierta --------------------------------------

    private fun deLaVentanaViva(
        v: VentanaPrincipal, destino: File, moduloPedido: String?, soloElArea: Boolean,
    ): Captura {
        var salida: Captura? = null
        enElHiloDeLaVentana {
            if (moduloPedido != null) v.irA(moduloPedido)
            // Lays out again after switching module, so the capture shows the new module rather
            // than the old layout.
            v.validate()
            val objetivo: JComponent = if (soloElArea) v.areaDeTrabajo() else v.rootPane
            salida = retratar(objetivo, destino, via = "ventana abierta",
                modulo = v.moduloActual(), titulo = v.tituloActual())
        }
        /**
         * Exceptions from the block are already rethrown, so this fails only if the block never
         * assigned a result.
         */
        return requireNotNull(salida) { "No se pudo capturar la ventana" }
    }

    // ---- de un módulo montado aparte (sin tocar la app abierta) ---------------------

    /**
     * Construye el módulo pedido (o "inicio") en un marco sin decorar que nunca se hace visible,
     * lo retrata y lo desecha.
     */
    private fun montadaAparte(destino: File, moduloPedido: String?, ancho: Int, alto: Int): Captura {
        check(!GraphicsEnvironment.isHeadless()) {
            "Este equipo no tiene pantalla disponible para el programa (modo headless), asi que no se puede montar " +
                "ningun modulo aparte. Abre BelleNo y vuelve a intentarlo: entonces se captura la ventana de verdad."
        }
        // A null or blank id falls back to "inicio"; ids match ignoring case.
        val id = moduloPedido?.trim().orEmpty().ifBlank { "inicio" }
        var salida: Captura? = null
        enElHiloDeLaVentana {
            Tema.instalar()
            val modulo = VentanaPrincipal.catalogoDeModulos().firstOrNull { it.id.equals(id, ignoreCase = true) }
                ?: error("No conozco el modulo \"$id\". Los que hay son: ${VentanaPrincipal.catalogoDeModulos().joinToString(", ") { it.id }}")
            val marco = JFrame().apply { isUndecorated = true; contentPane.add(modulo.componente()) }
            try {
            // Clamps the frame size, e.g. 2000×300 becomes 1600×400.
            marco.size = Dimension(ancho.coerceIn(640, LaVentana.ANCHO_MAXIMO), alto.coerceIn(400, LaVentana.ALTO_MAXIMO))
            // Without a native peer, layout and printing of a never-shown frame may not size its
            // components.
            marco.addNotify()                                 // crea el peer nativo sin mostrar el marco
            repeat(6) { invalidarTodo(marco); marco.validate() }
            modulo.alMostrar()
            // alMostrar can change the component tree, so layout runs again after it.
            repeat(6) { invalidarTodo(marco); marco.validate() }
            salida = retratar(marco.rootPane, destino, via = "montado aparte", modulo = modulo.id, titulo = modulo.titulo)
            } finally { marco.dispose() }
        }
        return requireNotNull(salida) { "No se pudo montar el modulo" }
    }

    /** Invalida recursivamente el componente y todo su árbol de hijos. */
    private fun invalidarTodo(c: Component) {
        c.invalidate()
        if (c is Container) for (hijo in c.components) invalidarTodo(hijo)
    }

    // ---- común ----------------------------------------------------------------------

    /** Vuelca un componente (con todo su árbol de hijos) a PNG. */
    private fun retratar(objetivo: JComponent, destino: File, via: String, modulo: String, titulo: String): Captura {
        // BufferedImage rejects zero sizes, so the minimum is 1; anything larger than the ceiling
        // is cropped.
        val ancho = objetivo.width.coerceIn(1, LaVentana.ANCHO_MAXIMO)
        val alto = objetivo.height.coerceIn(1, LaVentana.ALTO_MAXIMO)
        val imagen = BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB)
        val g = imagen.createGraphics()
        try { objetivo.printAll(g) } finally { g.dispose() }
        destino.parentFile?.mkdirs()
        ImageIO.write(imagen, "png", destino)
        return Captura(destino, ancho, alto, via, modulo, titulo)
    }

    /** Ejecuta el bloque en el hilo de eventos: directo si ya estamos en él, `invokeAndWait` si no. */
    private fun enElHiloDeLaVentana(bloque: () -> Unit) {
        // invokeAndWait throws when called from the event thread itself, so the block runs
        // directly here.
        if (SwingUtilities.isEventDispatchThread()) { bloque(); return }
        var fallo: Throwable? = null
        SwingUtilities.invokeAndWait { try { bloque() } catch (t: Throwable) { fallo = t } }
        // Rethrows the block's own exception on the calling thread instead of the wrapped one
        // invokeAndWait would raise.
        fallo?.let { throw it }
    }

    // Techo de tamaño de captura.
    const val ANCHO_MAXIMO = 1600
    const val ALTO_MAXIMO = 1200
}
