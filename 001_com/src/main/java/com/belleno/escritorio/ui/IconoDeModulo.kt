/*
 * Paints a square Swing icon for a module, chosen by its string key, in one of two modes. When
 * ficha is positive, it paints an optional white radial glow and then hands the drawing to
 * IlustracionesDeModulo.pintar with the accent tone. Otherwise it draws a line figure laid out on
 * an 18-unit grid and scaled to lado. The mutable fields color, activo and encima are read on
 * every paintIcon call, so a caller sets them and then repaints. The companion object supplies the
 * fixed accent for each key, a project tone hashed from an id, and a lightening helper.
 */
package com.belleno.escritorio.ui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RadialGradientPaint
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D

import javax.swing.Icon

/**
 * Icono de módulo: con `ficha` > 0 se pinta la ilustración de
 * [IlustracionesDeModulo]; sin ella, un dibujo lineal simple escalado a `lado`.
 *  • [tono]: acento del módulo (desde la clave) o propio;
 *  • [activo]: aura más intensa tras la ilustración;
 *  • [encima]: aura también cuando el módulo no está activo.
 */
class IconoDeModulo(
  private val clave: String,
  private val lado: Int = 18,
  private val ficha: Int = 0,
  tonoPropio: Color? = null,
) : Icon {

  /** Color del trazo del dibujo lineal. */
  var color: Color = Color.WHITE

  /** Acento con que se pinta la ilustración. */
  val tono: Color = tonoPropio ?: tonoDe(clave)

  /** Módulo activo: aura más intensa. */
  var activo: Boolean = false

  /** Cursor encima: aura también en reposo. */
  var encima: Boolean = false

  /**
   * A positive ficha overrides lado for both dimensions. For example, ficha 0 with lado 18 gives
   * 18, while ficha 48 gives 48 whatever lado is. Zero or a negative ficha falls back to lado.
   */
  override fun getIconWidth() = if (ficha > 0) ficha else lado

  override fun getIconHeight() = if (ficha > 0) ficha else lado

  /**
   * Only the positive-ficha branch uses activo, encima and tono. The line figure depends only on
   * color, lado and clave.
   */
  override fun paintIcon(c: Component?, g0: Graphics, x: Int, y: Int) {
    if (ficha > 0) {
      // The glow appears when the module is active or under the cursor. Its centre alpha is 70
      // when active and 44 when only hovered, fading to 0 at the rim.
      if (activo || encima) {
        // Aura blanca tras la ilustración, más intensa en el módulo activo.
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON)
        // Centre of the square icon area, in the caller's coordinates.
        val centro = Point2D.Double(x + ficha / 2.0, y + ficha / 2.0)
        // The gradient radius is 0.62 × ficha. With ficha 40 that is 24.8 px, so the glow spreads
        // past the 20 px half-side and fades to transparent outside the tile edge.
        val luz = RadialGradientPaint(centro, ficha * 0.62f,
            floatArrayOf(0f, 1f), arrayOf(
                Color(255, 255, 255, if (activo) 70 else 44),
                Color(255, 255, 255, 0)))
        g.paint = luz
        // The ellipse starts 12% of ficha before x and y and has a diameter of 1.24 × ficha. Its
        // radius therefore equals the gradient radius: for ficha 40 it starts at x − 4.8 and has a
        // radius of 24.8, so the fill ends where the gradient reaches alpha 0.
        g.fill(Ellipse2D.Double(x - ficha * 0.12, y - ficha * 0.12,
            ficha * 1.24, ficha * 1.24))
        g.dispose()
      }
      // Drawn after the glow so the illustration sits on top of it. The cast requires g0 to be a
      // Graphics2D.
      IlustracionesDeModulo.pintar(g0 as Graphics2D, clave, x, y, ficha, tono)
    } else {
      dibujo(g0, x, y)
    }
  }

  /**
   * Every coordinate below is written in an 18 × 18 base grid and multiplied by k. The figures
   * therefore keep their proportions at any lado.
   */
  private fun dibujo(g0: Graphics, x: Int, y: Int) {
    // A copy is used so the translate, stroke and hints set here do not reach the caller's
    // Graphics.
    val g = g0.create() as Graphics2D
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON)
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
        RenderingHints.VALUE_STROKE_PURE)
    // After the translation the figures are drawn from the origin, and x and y appear nowhere
    // else.
    g.translate(x, y)
    // For example, lado 24 gives k ≈ 1.333, so a base point at 9 lands at 12 px.
    val k = lado / 18.0                       // escala del dibujo base (18)
    g.color = color
    // The stroke width scales with the figure. With lado 24 it is about 1.93 px, and at the base
    // size of 18 it is 1.45 px.
    g.stroke = BasicStroke((1.45 * k).toFloat(),
        BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)

    // Builds a Path2D by running the given block with the path as receiver, so each figure lists
    // its moveTo/lineTo calls inline.
    fun trayecto(b: Path2D.Double.() -> Unit): Path2D.Double {
      val p = Path2D.Double(); p.b(); return p
    }
    // Takes the centre and radius in base units and scales the bounding box itself. The other
    // shapes instead multiply by k at each call site.
    fun circulo(cx: Double, cy: Double, r: Double) =
        Ellipse2D.Double((cx - r) * k, (cy - r) * k, 2 * r * k, 2 * r * k)

    // Each key picks one figure. Any key not listed falls through to a small filled dot in the
    // centre.
    when (clave) {
      "especies" -> {  // libro abierto
        g.draw(trayecto {
          moveTo(9 * k, 4.5 * k)
          curveTo(7 * k, 3 * k, 4 * k, 3 * k, 2 * k, 3.5 * k)
          lineTo(2 * k, 14.5 * k)
          curveTo(4 * k, 14 * k, 7 * k, 14 * k, 9 * k, 15.5 * k)
          curveTo(11 * k, 14 * k, 14 * k, 14 * k, 16 * k, 14.5 * k)
          lineTo(16 * k, 3.5 * k)
          curveTo(14 * k, 3 * k, 11 * k, 3 * k, 9 * k, 4.5 * k)
          closePath()
        })
        g.draw(Line2D.Double(9 * k, 4.5 * k, 9 * k, 15.5 * k))
      }
      "cuadradas" -> {  // retícula con puntos
        g.draw(Rectangle2D.Double(3 * k, 3 * k, 12 * k, 12 * k))
        g.fill(circulo(7.0, 7.5, 1.3))
        g.fill(circulo(11.5, 10.0, 1.3))
        g.fill(circulo(7.5, 12.0, 1.3))
      }
      "proyecto_telefono" -> {
        g.draw(RoundRectangle2D.Double(5 * k, 1.8 * k, 8 * k, 14.4 * k, 2.2 * k, 2.2 * k))
        g.draw(Line2D.Double(8 * k, 13.5 * k, 10 * k, 13.5 * k))
      }
      "acerca" -> {  // ficha de identidad: i
        g.draw(circulo(9.0, 9.0, 7.0))
        g.fill(circulo(9.0, 5.6, 1.1))
        g.draw(Line2D.Double(9 * k, 8.5 * k, 9 * k, 13 * k))
      }
      "inicio" -> {
        g.draw(trayecto {
          moveTo(2.5 * k, 8.5 * k); lineTo(9 * k, 2.5 * k); lineTo(15.5 * k, 8.5 * k)
        })
        g.draw(trayecto {
          moveTo(4.5 * k, 7 * k); lineTo(4.5 * k, 15.5 * k); lineTo(13.5 * k, 15.5 * k)
          lineTo(13.5 * k, 7 * k)
        })
        g.draw(Rectangle2D.Double(7.5 * k, 10.5 * k, 3 * k, 5 * k))
      }
      "productos" -> {  // tres círculos con centro
        // Three rings of radius 3.2, each with a filled centre of radius 0.9. Two sit side by side
        // at height 12.5 and one is above, between them, at 6.5.
        for ((cx, cy) in listOf(5.5 to 12.5, 12.5 to 12.5, 9.0 to 6.5)) {
          g.draw(circulo(cx, cy, 3.2)); g.fill(circulo(cx, cy, 0.9))
        }
      }
      "proyecto" -> {
        g.draw(trayecto {
          moveTo(2 * k, 5 * k); lineTo(2 * k, 14.5 * k); lineTo(16 * k, 14.5 * k)
          lineTo(16 * k, 6.5 * k); lineTo(9 * k, 6.5 * k); lineTo(7.5 * k, 4 * k)
          lineTo(3 * k, 4 * k); closePath()
        })
      }
      "ajustes" -> {
        g.draw(circulo(9.0, 9.0, 2.6))
        // Eight spokes, 45° apart, running from radius 4.6 to 6.8 around (9, 9). For it = 2, a =
        // π/2, which gives a segment from (9, 13.6) to (9, 15.8) before scaling.
        repeat(8) {
          val a = it * Math.PI / 4
          g.draw(Line2D.Double(
              (9 + 4.6 * Math.cos(a)) * k, (9 + 4.6 * Math.sin(a)) * k,
              (9 + 6.8 * Math.cos(a)) * k, (9 + 6.8 * Math.sin(a)) * k))
        }
        g.draw(circulo(9.0, 9.0, 4.8))
      }
      "circulares" -> {  // círculo con centro y radio
        g.draw(circulo(9.0, 9.0, 6.5))
        g.fill(circulo(9.0, 9.0, 1.4))
        // radio discontinuo desde el centro
        g.stroke = BasicStroke((1.0 * k).toFloat(), BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND, 1f,
            floatArrayOf((1.5 * k).toFloat(), (1.6 * k).toFloat()), 0f)
        // Drawn with the dashed stroke set just above, 1.5k on and 1.6k off. That stroke replaces
        // the default only for this branch, because g is discarded afterwards.
        g.draw(Line2D.Double(9 * k, 9 * k, 15.5 * k, 9 * k))
      }
      "ahusamiento" -> {  // tronco cónico
        g.draw(trayecto {
          moveTo(6 * k, 16 * k); lineTo(8 * k, 2 * k); lineTo(10 * k, 2 * k)
          lineTo(12 * k, 16 * k); closePath()
        })
        g.draw(Line2D.Double(6.6 * k, 12 * k, 11.4 * k, 12 * k))
        g.draw(Line2D.Double(7.2 * k, 7.5 * k, 10.8 * k, 7.5 * k))
      }
      "proyectos" -> {  // carpeta apilada
        g.draw(RoundRectangle2D.Double(2 * k, 6 * k, 11 * k, 9 * k, 2 * k, 2 * k))
        g.draw(trayecto {
          moveTo(4.5 * k, 4 * k); lineTo(15 * k, 4 * k); lineTo(15 * k, 12 * k)
        })
      }
      "cartostudio" -> {  // mapa plegado
        g.draw(trayecto {
          moveTo(2 * k, 4.5 * k); lineTo(6.5 * k, 3 * k); lineTo(11.5 * k, 4.5 * k)
          lineTo(16 * k, 3 * k); lineTo(16 * k, 14 * k); lineTo(11.5 * k, 15.5 * k)
          lineTo(6.5 * k, 14 * k); lineTo(2 * k, 15.5 * k); closePath()
        })
        g.draw(Line2D.Double(6.5 * k, 3 * k, 6.5 * k, 14 * k))
        g.draw(Line2D.Double(11.5 * k, 4.5 * k, 11.5 * k, 15.5 * k))
      }
      "censo" -> {  // abeto con tronco
        g.draw(trayecto {
          moveTo(9 * k, 1.8 * k); lineTo(4.5 * k, 8 * k); lineTo(7 * k, 8 * k)
          lineTo(3.5 * k, 12.8 * k); lineTo(14.5 * k, 12.8 * k); lineTo(11 * k, 8 * k)
          lineTo(13.5 * k, 8 * k); closePath()
        })
        g.draw(Line2D.Double(9 * k, 12.8 * k, 9 * k, 16.2 * k))
      }
      "todos" -> {  // los cuatro cuadrantes
        // Four rounded 5 × 5 squares with top-left corners at (3, 3), (3, 10), (10, 3) and (10,
        // 10), leaving a 2-unit gap between them.
        for (cx in listOf(3.0, 10.0)) for (cy in listOf(3.0, 10.0)) {
          g.draw(RoundRectangle2D.Double(cx * k, cy * k, 5 * k, 5 * k, 1.6 * k, 1.6 * k))
        }
      }
      "auditoria" -> {  // escudo con palomita
        g.draw(trayecto {
          moveTo(9 * k, 1.8 * k); lineTo(15 * k, 4 * k); curveTo(15 * k, 10 * k, 12.5 * k, 14 * k, 9 * k, 16.2 * k)
          curveTo(5.5 * k, 14 * k, 3 * k, 10 * k, 3 * k, 4 * k); closePath()
        })
        g.draw(trayecto {
          moveTo(6 * k, 9 * k); lineTo(8.3 * k, 11.3 * k); lineTo(12.3 * k, 6.8 * k)
        })
      }
      "carbono" -> {  // hoja con vena
        g.draw(trayecto {
          moveTo(3 * k, 15 * k); curveTo(3 * k, 7 * k, 8 * k, 3 * k, 15.5 * k, 2.5 * k)
          curveTo(15.5 * k, 10 * k, 11 * k, 15 * k, 3 * k, 15 * k); closePath()
        })
        g.draw(trayecto {
          moveTo(3 * k, 15 * k); quadTo(9 * k, 9 * k, 12.5 * k, 5.5 * k)
        })
      }
      "consola" -> {  // terminal con prompt
        g.draw(RoundRectangle2D.Double(1.8 * k, 3 * k, 14.4 * k, 12 * k, 2.5 * k, 2.5 * k))
        g.draw(trayecto {
          moveTo(4.8 * k, 7 * k); lineTo(7.5 * k, 9 * k); lineTo(4.8 * k, 11 * k)
        })
        g.draw(Line2D.Double(9 * k, 11.5 * k, 13 * k, 11.5 * k))
      }
      "parcelas" -> {
        g.draw(RoundRectangle2D.Double(3.5 * k, 3 * k, 11 * k, 13 * k, 2 * k, 2 * k))
        g.fill(RoundRectangle2D.Double(6.5 * k, 1.8 * k, 5 * k, 2.6 * k, 1.2 * k, 1.2 * k))
        g.draw(Line2D.Double(6 * k, 8 * k, 12 * k, 8 * k))
        g.draw(Line2D.Double(6 * k, 11 * k, 12 * k, 11 * k))
        g.draw(Line2D.Double(6 * k, 14 * k, 10 * k, 14 * k))
      }
      "herramientas" -> {  // llave inglesa
        g.draw(trayecto {
          moveTo(11 * k, 2.5 * k); curveTo(14 * k, 1.8 * k, 16.5 * k, 4.5 * k, 15.3 * k, 7.3 * k)
          lineTo(12.8 * k, 6.5 * k); lineTo(11.5 * k, 5.2 * k); lineTo(11 * k, 2.5 * k)
          closePath()
        })
        g.draw(trayecto { moveTo(11.8 * k, 6.2 * k); lineTo(3.5 * k, 14.5 * k) })
        // A thicker 2.6k stroke makes the short segment at the end of the handle read as a grip.
        // It applies only to this last line.
        g.stroke = BasicStroke((2.6 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.draw(Line2D.Double(3.5 * k, 14.5 * k, 4.8 * k, 13.2 * k))
      }
      "explorador" -> {  // lupa sobre cuadrícula
        g.draw(Rectangle2D.Double(2 * k, 2.5 * k, 10 * k, 10 * k))
        g.draw(Line2D.Double(2 * k, 6 * k, 12 * k, 6 * k))
        g.draw(Line2D.Double(6 * k, 2.5 * k, 6 * k, 12.5 * k))
        // The lens has radius 3 around (12, 12). Its rim at 45° lies near 12 + 2.12 = 14.12, so
        // the handle starting at 14.2 begins just outside the ring.
        g.draw(circulo(12.0, 12.0, 3.0))
        g.draw(Line2D.Double(14.2 * k, 14.2 * k, 16.5 * k, 16.5 * k))
      }
      "estadistica" -> {  // barras con campana
        // Every bar stands on the baseline at 15.5 and is 2.4 wide, centred on cx. For example,
        // alto 5 gives a top at 5 and a height of 10.5.
        for ((cx, alto) in listOf(4.0 to 9.0, 7.0 to 5.0, 10.0 to 4.0, 13.0 to 8.0)) {
          g.draw(Rectangle2D.Double((cx - 1.2) * k, alto * k, 2.4 * k, (15.5 - alto) * k))
        }
        g.draw(trayecto { moveTo(2.5 * k, 13 * k); curveTo(7 * k, 1 * k, 10 * k, 1 * k, 15.5 * k, 12 * k) })
      }
      "crecimiento" -> {  // curva sigmoide sobre ejes
        g.draw(Line2D.Double(2.5 * k, 2.5 * k, 2.5 * k, 15.5 * k))
        g.draw(Line2D.Double(2.5 * k, 15.5 * k, 15.5 * k, 15.5 * k))
        g.draw(trayecto {
          moveTo(3 * k, 14.5 * k); curveTo(8 * k, 14.5 * k, 8 * k, 4 * k, 15 * k, 3.5 * k)
        })
      }
      else -> g.fill(circulo(9.0, 9.0, 2.5))
    }
    // Releases the copy created at the start of dibujo. The caller's Graphics is left unchanged.
    g.dispose()
  }

  /**
   * tonoDe maps each known key to a fixed accent; unknown keys get the same RGB as the first entry
   * of the project palette. tonoDeProyecto uses floorMod so a negative hashCode still gives an
   * index from 0 to 7; for example, a hash of −3 picks index 5, and equal ids always get the same
   * tone. claro moves each channel 30% toward 255 using integer division, so a red of 100 becomes
   * 100 + 155 × 30 / 100 = 146, and alpha is not carried over.
   */
  companion object {
    /** Trazo oscuro de las figuras sobre fondos de color. */
    val TRAZO_SOBRE_COLOR = Color(0x1A, 0x22, 0x27)

    /** Paleta de los círculos de proyecto. */
    private val TONOS_DE_PROYECTO = listOf(
        Color(0xF2, 0xC5, 0x5C), Color(0xF0, 0x8D, 0x6E),
        Color(0x70, 0xB8, 0xF0), Color(0x6F, 0xD1, 0xA0),
        Color(0xAB, 0x94, 0xF2), Color(0xEE, 0x92, 0xB6),
        Color(0x52, 0xC9, 0xBF), Color(0xD8, 0xB2, 0x7C),
    )

    /** Acento fijo de cada módulo según su clave. */
    fun tonoDe(clave: String): Color = when (clave) {
        "inicio" -> Color(0xF2, 0xB8, 0x4B)
        "proyectos" -> Color(0xC9, 0xD2, 0xD8)
        "estadistica" -> Color(0x9F, 0xB8, 0xF0)
        "productos" -> Color(0xE3, 0xB3, 0x62)
        "cartostudio" -> Color(0xEE, 0x80, 0x5E)
        "explorador" -> Color(0x5F, 0xB7, 0xDE)
        "circulares" -> Color(0x3C, 0xC2, 0xB6)
        "herramientas" -> Color(0xA4, 0xB4, 0xC4)
        "parcelas" -> Color(0x58, 0xA9, 0xE6)
        "especies" -> Color(0xE5, 0xAA, 0x45)
        "cuadradas" -> Color(0x52, 0xC2, 0x8C)
        "crecimiento" -> Color(0x7C, 0xD3, 0x6A)
        "ahusamiento" -> Color(0xD6, 0x9C, 0x5E)
        "censo" -> Color(0x8C, 0xC9, 0x55)
        "carbono" -> Color(0x63, 0xCF, 0x8E)
        "auditoria" -> Color(0xA2, 0x8F, 0xF2)
        "consola" -> Color(0x73, 0xD2, 0xC3)
        "todos" -> Color(0xC9, 0xD2, 0xD8)
        "ajustes" -> Color(0xB2, 0xBC, 0xC7)
        "acerca" -> Color(0x8B, 0xB5, 0xEE)
        "proyecto_telefono" -> Color(0x6F, 0xC3, 0xF0)
        else -> Color(0xF2, 0xC5, 0x5C)
    }

    /** Tono determinista del círculo del proyecto a partir de su id. */
    fun tonoDeProyecto(id: String): Color =
        TONOS_DE_PROYECTO[Math.floorMod(id.hashCode(), TONOS_DE_PROYECTO.size)]

    /** Versión un 30 % más clara del color. */
    fun claro(c: Color): Color = Color(
        c.red + (255 - c.red) * 30 / 100,
        c.green + (255 - c.green) * 30 / 100,
        c.blue + (255 - c.blue) * 30 / 100,
    )
  }
}
