package com.belleno.escritorio.modulos.ahusamiento

import com.belleno.escritorio.ui.Tema
import com.talbetec.calc.Ahusamiento
import com.talbetec.calc.ArbolSeccionado
import com.talbetec.calc.StemSectionEngine
import java.awt.BasicStroke
import java.awt.Dimension
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.GeneralPath
import java.awt.geom.Line2D
import javax.swing.JPanel
import kotlin.math.max

/**
 * Dibujo del fuste.
 *
 * Dibuja las *rodajas reales* del árbol (cada medición es una línea
 * horizontal de ancho = su diámetro) sobre un perfil punteado trazado con
 * el ahusamiento ajustado. Así se SUPERPONEN medición y cálculo, y se ve
 * de un vistazo qué tan bien encaja el modelo con ese árbol.
 *
 * Altura en eje Y (hacia arriba), diámetro en eje X (centrado).
 */
class DibujoDelFuste : JPanel() {

    private var arbol: ArbolSeccionado? = null
    private var curva: Ahusamiento? = null

    init {
        background = Tema.PANEL
        preferredSize = Dimension(300, 380)
        minimumSize = Dimension(160, 160)
    }

    /** Muestra [arbol] con su curva ajustada [curva] (puede ser null). */
    fun mostrar(arbol: ArbolSeccionado?, curva: Ahusamiento? = null) {
        this.arbol = arbol
        this.curva = curva
        repaint()
    }

    override fun paintComponent(gRaw: Graphics) {
        super.paintComponent(gRaw)
        // Work on a copy so the stroke, paint and font changes below do not carry over to the
        // caller's Graphics; both exits dispose it.
        val g = gRaw.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        val a = arbol
        // Fewer than two slices or a non-positive height shows a hint instead, which also keeps
        // first(), last() and maxOf below off an empty list.
        if (a == null || a.secciones.size < 2 || a.alturaTotalM <= 0) {
            g.color = Tema.TINTA_SUAVE
            g.font = Tema.fuente(12f)
            val msg = "Escribe dos rodajas y el fuste aparece aqui."
            val fm = g.fontMetrics
            g.drawString(msg, (width - fm.stringWidth(msg)) / 2, height / 2)
            g.dispose()
            return
        }

        val margenArriba = 18
        val margenAbajo = 26
        // The floor of 20 px keeps the scale positive when the panel is smaller than its margins.
        val alto = (height - margenArriba - margenAbajo).coerceAtLeast(20)
        val ancho = (width - 2 * 28).coerceAtLeast(20)
        val cx = width / 2.0

        // Sorting by height lets the outline run monotonically from base to top on each side.
        val secciones = a.secciones.sortedBy { it.alturaM }
        // DAP takes part in the width scale so its line never overflows, and the floor of 1 avoids
        // dividing by zero. With slices up to 30 cm and DAP 32, dMax is 32.
        val dMax = max(secciones.maxOf { it.diametroCm }, a.dapCm).coerceAtLeast(1.0)
        // Covers both the total height and any slice above it. The 0.1 floor keeps the divisor
        // positive.
        val hMax = max(a.alturaTotalM, secciones.maxOf { it.alturaM }).coerceAtLeast(0.1)

        // Screen Y grows downward, so height is inverted. With alto 300 and hMax 20, h = 10 gives
        // 18 + 300 - 150 = 168.
        fun yPx(h: Double): Double = margenArriba + alto - (h / hMax) * alto
        // lado is -1 for the left edge and 1 for the right. d = dMax lands ancho/2 away from the
        // centre.
        fun xPx(d: Double, lado: Int): Double = cx + lado * (d / dMax) * (ancho / 2.0)

        // ── Línea de suelo ────────────────────────────────────────────────
        g.color = Tema.LINEA
        g.stroke = BasicStroke(1f)
        g.draw(Line2D.Double(8.0, yPx(0.0), width - 8.0, yPx(0.0)))
        g.stroke = BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, floatArrayOf(3f, 4f), 0f)
        g.draw(Line2D.Double(cx, yPx(0.0), cx, yPx(hMax)))

        // ── Fuste: contorno por rodajas reales (línea gruesa) ────────────
        val cuerpo = GeneralPath()
        // Left edge upward, then the tip, then the right edge back down. Closing the path yields
        // one symmetric outline.
        cuerpo.moveTo(xPx(secciones.first().diametroCm, -1), yPx(secciones.first().alturaM))
        for (s in secciones) cuerpo.lineTo(xPx(s.diametroCm, -1), yPx(s.alturaM))
        // hasta la punta (h_total, diámetro 0 — donde termina el árbol)
        if (a.alturaTotalM > secciones.last().alturaM) cuerpo.lineTo(cx, yPx(a.alturaTotalM))
        for (s in secciones.reversed()) cuerpo.lineTo(xPx(s.diametroCm, 1), yPx(s.alturaM))
        cuerpo.closePath()
        // relleno suave de corteza
        g.paint = GradientPaint(0f, yPx(hMax).toFloat(), Tema.CORTEZA_ALTA, 0f, yPx(0.0).toFloat(), Tema.CORTEZA_FISURA)
        g.fill(cuerpo)
        g.paint = null
        g.color = Tema.CORTEZA_FISURA
        g.stroke = BasicStroke(1.4f)
        g.draw(cuerpo)
        // barras de cada rodaja (trazo fino sobre el contorno)
        g.stroke = BasicStroke(1f)
        for (s in secciones) {
            g.color = Tema.RESINA
            g.draw(Line2D.Double(xPx(s.diametroCm, -1), yPx(s.alturaM), xPx(s.diametroCm, 1), yPx(s.alturaM)))
        }

        // ── Perfil ajustado (línea punteada) ─────────────────────────────
        val c = curva
        if (c != null) {
            for (lado in listOf(-1, 1)) {
                val perfil = GeneralPath()
                var primero = true
                var i = 0
                // About 80 samples over the drawing height. With hMax 20 the step is 0.25 m. It is
                // always positive, so the loop ends.
                val paso = hMax / 80.0
                // desde el tocón hasta la altura total, en pasos de hMax/80
                while (true) {
                    val h = a.alturaToconM + i * paso
                    if (h > a.alturaTotalM) break
                    val d = c.diametroCm(a.dapCm, a.alturaTotalM, h)
                    // A GeneralPath needs moveTo before its first lineTo.
                    if (primero) { perfil.moveTo(xPx(d, lado), yPx(h)); primero = false }
                    else perfil.lineTo(xPx(d, lado), yPx(h))
                    i++
                }
                g.color = Tema.TINTA
                g.stroke = BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, floatArrayOf(5f, 4f), 0f)
                g.draw(perfil)
            }
        }

        // ── Etiquetas: altura total, d6 y DAP ────────────────────────────
        g.font = Tema.fuente(10.5f)
        g.color = Tema.TINTA_SUAVE
        g.stroke = BasicStroke(1f)
        g.drawString("%.1f m".format(a.alturaTotalM), 6, (yPx(a.alturaTotalM) + 4).toInt())
        // d6 is drawn only on trees taller than 6.5 m, and only when diametroA returns a value.
        if (a.alturaTotalM > 6.5) {
            val d6 = StemSectionEngine.diametroA(a, 6.0)
            g.color = Tema.RESINA
            g.stroke = BasicStroke(1.6f)
            if (d6 != null) {
                g.draw(Line2D.Double(xPx(d6, -1), yPx(6.0), xPx(d6, 1), yPx(6.0)))
                g.drawString("d6 %.1f".format(d6), 6, (yPx(6.0) - 4).toInt())
            }
        }
        // The DAP line at 1.3 m needs a positive DAP and a tree taller than that height.
        if (a.dapCm > 0 && a.alturaTotalM > 1.3) {
            val yDap = yPx(1.3)
            g.stroke = BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, floatArrayOf(2f, 3f), 0f)
            g.draw(Line2D.Double(8.0, yDap, (width - 8.0), yDap))
            g.drawString("DAP %.0f".format(a.dapCm), 6, (yDap - 4).toInt())
        }

        g.dispose()
    }
}
