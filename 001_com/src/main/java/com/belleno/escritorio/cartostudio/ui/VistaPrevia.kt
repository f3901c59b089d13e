/*
 * Shows a scaled preview of a composition inside a Swing component. mostrar stores the
 * composition, bumps a generation counter and hands rendering to a single daemon worker, which
 * draws the page into an image with DibujanteDePagina. The image goes back to the Swing thread and
 * is kept only if no later call has bumped the counter. paintComponent fits that image into the
 * component, or shows a message while there is none.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.render.DibujanteDePagina
import com.belleno.escritorio.cartostudio.render.SuperficieJava2D
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * Vista previa de la composición activa, dibujada con
 * [DibujanteDePagina].
 *
 * Redibuja fuera del hilo de interfaz (un solo hilo, renders en
 * orden). Solo se muestra la imagen del último cuadro pedido.
 */
class VistaPrevia : JComponent() {
    private var composicion: Composicion? = null
    private var imagen: BufferedImage? = null
    /**
     * Generation number: each mostrar call increments it, and a render is shown only if its number
     * is still current.
     */
    private val gen = AtomicInteger()

    private val hilo: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "cartostudio-previa").apply { isDaemon = true }
    }

    init {
        preferredSize = Dimension(420, 320)
    }

    fun mostrar(c: Composicion?) {
        composicion = c
        // Incremented even for null, so a render still pending for an older composition is
        // discarded.
        val g = gen.incrementAndGet()
        if (c == null) { imagen = null; repaint(); return }
        // Before layout the size is zero, so the preferred 420×320 is used.
        val w = if (width > 0) width else preferredSize.width
        val h = if (height > 0) height else preferredSize.height
        hilo.submit {
            // Pixels per millimetre, fitting the page with an 8 px margin per side; 420×320 with a
            // 210×297 mm page gives min(1.92, 1.02) ≈ 1.02.
            val k = minOf((w - 16.0) / c.pagina.anchoMm, (h - 16.0) / c.pagina.altoMm)
            val img = BufferedImage(
                (c.pagina.anchoMm * k).toInt().coerceAtLeast(1),
                (c.pagina.altoMm * k).toInt().coerceAtLeast(1),
                BufferedImage.TYPE_INT_RGB
            )
            val gr = img.createGraphics()
            gr.scale(k, k)
            // A drawing failure is swallowed and the partial image is still published.
            runCatching { DibujanteDePagina.dibujar(SuperficieJava2D(gr, k), c) }
            gr.dispose()
            SwingUtilities.invokeLater {
                // Solo si entretanto no llegó un cuadro más nuevo.
                if (g == gen.get()) { imagen = img; repaint() }
            }
        }
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0 as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.color = Color(0xD9, 0xD4, 0xCB)
        g.fillRect(0, 0, width, height)
        val img = imagen
        if (img == null) {
            g.color = Tema.TINTA_SUAVE
            g.font = Tema.fuente(12f)
            g.drawString(if (composicion == null) Idiomas.t("Elige al menos una capa") else Idiomas.t("Preparando la vista previa"), 16, height / 2)
            return
        }
        // Fits with an 8 px margin but never enlarges past 1:1.
        val k = minOf((width - 16.0) / img.width, (height - 16.0) / img.height, 1.0)
        val w = (img.width * k).toInt(); val h = (img.height * k).toInt()
        val x = (width - w) / 2; val y = (height - h) / 2
        // Sombra simple + hoja
        g.color = Color(0, 0, 0, 30)
        g.fillRect(x + 3, y + 3, w, h)
        g.drawImage(img, x, y, w, h, null)
    }
}
