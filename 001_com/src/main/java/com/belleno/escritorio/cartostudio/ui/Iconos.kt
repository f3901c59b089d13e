/*
 * Builds small Swing icons by drawing vector shapes inside IconoDibujado callbacks, which receive
 * a Graphics2D and the side s. Layer-type icons use a 16-unit grid scaled by k = s / 16, and three
 * types hand off to Simbolos through simbolo. Sync-state icons are discs coloured by colorDe, and
 * tool icons pass the name to IconoHerramientaDibujo.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.EstadoDeSincronizacion
import com.belleno.escritorio.cartostudio.datos.TipoDeCapa
import com.belleno.escritorio.cartostudio.render.SuperficieJava2D
import com.belleno.escritorio.cartostudio.simbologia.Simbolos
import com.belleno.escritorio.ui.Tema
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import javax.swing.Icon

/**
 * Íconos vectoriales del proyecto, dibujados sobre [IconoDibujado].
 */
object Iconos {

    // --- Topología (tipos de capa) ------------------------------------------

    fun deTipo(t: TipoDeCapa, lado: Int = 16): Icon = IconoDibujado(lado) { g, s ->
        val k = s / 16.0
        // The width follows the icon size: at side 24, k is 1.5 and the width is 2.1. Branches
        // that set their own stroke replace this one on g.
        g.setStroke(BasicStroke((1.4 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND))
        when (t) {
            TipoDeCapa.PUNTOS -> {
                g.color = VERDE
                // Each pair is a dot centre in grid units, and each box is 4 wide starting 2 up
                // and left, so every dot has radius 2.
                for ((px, py) in listOf(4.0 to 5.0, 11.0 to 4.0, 7.5 to 11.5)) {
                    g.fill(Ellipse2D.Double((px - 2) * k, (py - 2) * k, 4 * k, 4 * k))
                }
            }
            TipoDeCapa.LINEAS -> {
                g.color = PARDO
                g.draw(Path2D.Double().apply {
                    moveTo(2 * k, 13 * k); lineTo(6 * k, 6 * k)
                    lineTo(10 * k, 10 * k); lineTo(14 * k, 3 * k)
                })
            }
            TipoDeCapa.POLIGONOS -> {
                val p = Path2D.Double().apply {
                    moveTo(2 * k, 5 * k); lineTo(9 * k, 2 * k); lineTo(14 * k, 7 * k)
                    lineTo(11 * k, 14 * k); lineTo(3 * k, 12 * k); closePath()
                }
                g.color = Color(143, 181, 106); g.fill(p)
                g.color = Color(62, 92, 43); g.draw(p)
            }
            TipoDeCapa.RASTER -> {
                val cs = listOf(Color(107, 142, 78), Color(201, 184, 134),
                    Color(143, 181, 106), Color(85, 107, 47))
                // Cells are filled row by row: cell (i, j) uses cs[i * 2 + j], so i = 1, j = 0
                // takes the third colour at x 2, y 8.
                for (i in 0..1) for (j in 0..1) {
                    g.color = cs[i * 2 + j]
                    g.fill(Rectangle2D.Double((2 + j * 6) * k, (2 + i * 6) * k, 6 * k, 6 * k))
                }
                g.color = TINTA; g.setStroke(BasicStroke((0.8 * k).toFloat()))
                g.draw(Rectangle2D.Double(2 * k, 2 * k, 12 * k, 12 * k))
            }
            TipoDeCapa.TRACK -> {
                g.color = Color(192, 57, 43)
                // Dashes are 2 units long with 1.5-unit gaps, both scaled by k.
                g.setStroke(BasicStroke((1.4 * k).toFloat(), BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_ROUND, 4f, floatArrayOf((2 * k).toFloat(), (1.5 * k).toFloat()), 0f))
                g.draw(Path2D.Double().apply {
                    moveTo(2 * k, 12 * k); quadTo(5 * k, 2 * k, 8 * k, 8 * k); quadTo(11 * k, 14 * k, 14 * k, 4 * k)
                })
                // These discs are centred on the curve's ends at (2, 12) and (14, 4).
                g.fill(Ellipse2D.Double(0.8 * k, 10.8 * k, 2.4 * k, 2.4 * k))
                g.fill(Ellipse2D.Double(12.8 * k, 2.8 * k, 2.4 * k, 2.4 * k))
            }
            TipoDeCapa.FOTOPUNTOS -> simbolo(g, "camara", s, Color(52, 73, 94))
            TipoDeCapa.PARCELAS -> simbolo(g, "parcela_circular", s, LADRILLO)
            TipoDeCapa.ARBOLES -> simbolo(g, "conifera", s, VERDE)
            TipoDeCapa.MIXTA -> {
                g.color = Color(143, 181, 106); g.fill(Rectangle2D.Double(2 * k, 7 * k, 7 * k, 7 * k))
                g.color = PARDO; g.draw(Line2D.Double(3 * k, 4 * k, 14 * k, 2 * k))
                g.color = VERDE; g.fill(Ellipse2D.Double(10 * k, 8 * k, 4 * k, 4 * k))
            }
            else -> {}
        }
    }

    /**
     * Drawing happens on a copy of g, so the scale applied here does not change the caller's
     * transform; dispose frees the copy.
     */
    private fun simbolo(g: Graphics2D, clave: String, s: Double, color: Color) {
        val g2 = g.create() as Graphics2D
        // After this scale, one unit spans the icon's full side.
        g2.scale(s, s)
        Simbolos.dibujar(SuperficieJava2D(g2, 16.0, true),
            clave, 0.5, 0.5, 0.92, color, Color(38, 34, 30), 0.04)
        g2.dispose()
    }

    // --- Estados de sincronización ------------------------------------------

    internal val TINTA: Color get() = Tema.TINTA
    /**
     * AZUL has the same RGB as the PENDIENTE colour in colorDe.
     */
    internal val VERDE = Color(46, 125, 50)
    internal val PARDO = Color(142, 91, 42)
    internal val AZUL = Color(31, 120, 180)
    internal val LADRILLO = Color(185, 87, 47)

    /**
     * This when is an expression with no else, so it must cover every state, and a new state needs
     * a colour here.
     */
    fun colorDe(e: EstadoDeSincronizacion): Color = when (e) {
        EstadoDeSincronizacion.SINCRONIZADO -> Tema.CORRECTO
        EstadoDeSincronizacion.PENDIENTE -> Color(31, 120, 180)
        EstadoDeSincronizacion.ACTUALIZADO -> Color(0, 105, 92)
        EstadoDeSincronizacion.MODIFICADO -> Tema.AVISO
        EstadoDeSincronizacion.CONFLICTO -> Tema.ERROR
        EstadoDeSincronizacion.SOLO_LOCAL -> Color(117, 117, 117)
    }

    fun deEstado(e: EstadoDeSincronizacion, lado: Int = 10): Icon =
        IconoDibujado(lado) { g, s ->
            g.color = colorDe(e)
            // The inset is a fixed 1 on each side and is not scaled, so at side 10 the disc is 8
            // across.
            g.fill(Ellipse2D.Double(1.0, 1.0, s - 2, s - 2))
        }

    // --- Herramientas de edición --------------------------------------------

    fun herramienta(nombre: String, lado: Int = 18): Icon =
        IconoDibujado(lado, IconoHerramientaDibujo(nombre))
}
