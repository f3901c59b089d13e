/*
 * Draws a millimetre ruler along x when horizontal is true, otherwise along y, and turns clicks
 * into canvas guides. Painting and clicks share one mapping: pixel = origin + mm × lienzo.zoom,
 * with origin from origenX() or origenY(). Because repaint is registered through alCambiarLaVista,
 * the ticks follow pan and zoom.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent

/** Regla con marcas cuyo paso se ajusta al zoom; un clic pone una guía. */
class Regla(private val lienzo: Lienzo, private val horizontal: Boolean) : JComponent() {
    init {
        preferredSize = Dimension(20, 20)
        lienzo.alCambiarLaVista { repaint() }
        toolTipText = Idiomas.t("Haz clic para poner una guía")
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // posición en mm, redondeada a medio milímetro
                val mm = if (horizontal)
                    (e.x - lienzo.origenX()) / lienzo.zoom
                else (e.y - lienzo.origenY()) / lienzo.zoom
                // Doubling, rounding and halving snaps the value: 12.3 mm gives round(24.6) = 25,
                // so 12.5 mm.
                lienzo.agregarGuia(horizontal, Math.round(mm * 2) / 2.0)
            }
        })
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0 as Graphics2D
        g.color = Tema.PANEL
        g.fillRect(0, 0, width, height)
        g.color = Tema.LINEA
        if (horizontal) g.drawLine(0, height - 1, width, height - 1)
        else g.drawLine(width - 1, 0, width - 1, height)
        g.color = Tema.TINTA_SUAVE
        g.font = Tema.fuente(9f)
        val z = lienzo.zoom
        val origen = if (horizontal) lienzo.origenX() else lienzo.origenY()
        val largo = if (horizontal) width else height
        // paso de marcas según el zoom para que no se amontonen
        val paso = listOf(1.0, 5.0, 10.0, 50.0, 100.0).first { it * z >= 5.0 }
        // Labels use the smallest interval spanning 40 px, which is 50 mm at zoom 2. Below zoom
        // 0.08 this call throws.
        val rotulo = listOf(10.0, 50.0, 100.0, 500.0).first { it * z >= 40.0 }
        // Starts at the last step multiple at or before pixel 0. With origin 30, zoom 2 and step
        // 5, floor(-3)·5 = -15 mm, which lands on pixel 0.
        var mm = Math.floor(-origen / z / paso) * paso
        while (origen + mm * z <= largo) {
            val p = origen + mm * z
            val esRotulo = (mm % rotulo).let { Math.abs(it) < 1e-6 }
            // Ticks are 9 px at labels, 6 px every fifth step and 3 px otherwise.
            val alto = if (esRotulo) 9 else if ((mm % (paso * 5)).let { Math.abs(it) < 1e-6 }) 6 else 3
            if (horizontal) {
                g.drawLine(p.toInt(), height - alto, p.toInt(), height)
                if (esRotulo) g.drawString("${Math.round(mm)}", p.toInt() + 2, 10)
            } else {
                g.drawLine(width - alto, p.toInt(), width, p.toInt())
                if (esRotulo) {
                    // A copy is rotated −90° about the label anchor so the text reads upward,
                    // while g stays unrotated for the following ticks.
                    val g2 = g.create() as Graphics2D
                    g2.rotate(-Math.PI / 2, 10.0, p + 2)
                    g2.drawString("${Math.round(mm)}", 10, (p + 2).toInt())
                    g2.dispose()
                }
            }
            mm += paso
        }
    }
}
