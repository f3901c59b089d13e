/*
 * Draws one of a fixed set of vector icons into a square of a Graphics2D, picked by a string key.
 * pintar works on a copy of the context: it turns on antialiasing, moves the origin to the
 * square's corner and builds a Dibujo whose factor k is the square's side divided by 24. The key
 * then selects one Dibujo method. Each such method places its shapes on a 24 x 24 grid through
 * helpers that multiply every coordinate by k, and fills or strokes them with relleno and filo.
 * Paint and stroke stay set on the copy between calls, and later shapes cover earlier ones, so the
 * order of calls in a method decides what shows.
 */
package com.belleno.escritorio.ui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.MultipleGradientPaint
import java.awt.Paint
import java.awt.RadialGradientPaint
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D

/**
 * Holds no state of its own: everything a call changes lives in the Graphics2D copy and the Dibujo
 * made for that call.
 */
object IlustracionesDeModulo {

    // Pinta el módulo en un rectángulo cuadrado (x, y, lado). Cada dibujo se
    // diseña en 24 x 24 y se traslada y escala al rectángulo.
    fun pintar(g0: Graphics2D, clave: String, x: Int, y: Int, lado: Int, tono: Color) {
        // Working on a copy keeps the hints, translation, paint, stroke and clip set below from
        // leaking into the caller's g0; the finally block disposes it even if a drawing throws.
        val g = g0.create() as Graphics2D
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            // Pure stroke control keeps fractional coordinates from being snapped to pixels, so
            // thin scaled strokes keep their shape at small sizes.
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
            // Only the origin is moved; scaling happens per coordinate through k rather than
            // g.scale, so stroke widths and dash lengths are multiplied by k by hand in every
            // method.
            g.translate(x, y)
            // For example lado = 48 gives k = 2.0, so grid point 12 lands 24 px into the square.
            // lado = 0 gives k = 0 and every shape collapses to a point.
            val d = Dibujo(g, lado / 24.0)
            when (clave) {
                "inicio" -> d.cabana()
                "proyectos" -> d.carpetas(tono)
                "parcelas" -> d.tablilla()
                "proyecto_telefono" -> d.telefono()
                "cuadradas" -> d.parcelaCuadrada()
                "circulares" -> d.parcelaCircular()
                "cartostudio" -> d.mapaPlegado()
                "censo" -> d.pino()
                "ahusamiento" -> d.troza()
                "productos" -> d.trozasApiladas()
                "carbono" -> d.hoja()
                "auditoria" -> d.lupaSobreDocumento()
                "explorador" -> d.planilla()
                "estadistica" -> d.planilla()
                "especies" -> d.libro()
                "herramientas" -> d.llave()
                "crecimiento" -> d.crecimiento()
                "consola" -> d.monitor()
                "ajustes" -> d.engranaje()
                "acerca" -> d.esferaInfo()
                "todos" -> d.carpetas(tono)
                else -> d.carpeta(tono, 0.0, 0.0)
            }
        } finally {
            g.dispose()
        }
    }

    // Pluma de trabajo: todas las coordenadas se definen en una cuadrícula 24 x 24 (0..24)
    // y el factor k la lleva al tamaño real del rectángulo.
    private class Dibujo(val g: Graphics2D, val k: Double) {

        /**
         * The colour is opaque; Color(int) uses only the low 24 bits of the value.
         */
        fun c(hex: Int): Color = Color(hex)
        /**
         * Splits the RGB value into channels and adds alpha, which must be 0..255 or Color throws.
         * For example (0x000000, 55) is black at about 22 % opacity.
         */
        fun c(hex: Int, alfa: Int): Color = Color((hex shr 16) and 0xFF, (hex shr 8) and 0xFF, hex and 0xFF, alfa)

        /**
         * Both end points are grid coordinates scaled by k. Outside the segment the end colours
         * just continue, because the paint is acyclic.
         */
        fun deg(x1: Double, y1: Double, a: Color, x2: Double, y2: Double, b: Color): GradientPaint =
            GradientPaint((x1 * k).toFloat(), (y1 * k).toFloat(), a, (x2 * k).toFloat(), (y2 * k).toFloat(), b)

        /**
         * The radius is clamped to at least 0.1 because RadialGradientPaint rejects a radius that
         * is not positive, which would happen when k is 0.
         */
        fun radial(cx: Double, cy: Double, r: Double, a: Color, b: Color): RadialGradientPaint =
            RadialGradientPaint(
                Point2D.Double(cx * k, cy * k), (r * k).toFloat().coerceAtLeast(0.1f),
                floatArrayOf(0f, 1f), arrayOf(a, b), MultipleGradientPaint.CycleMethod.NO_CYCLE
            )

        /**
         * RoundRectangle2D takes the corner arc's width and height, so r acts as the arc's
         * diameter: r = 2.4 rounds each corner with a radius of 1.2 grid units.
         */
        fun rr(x: Double, y: Double, w: Double, h: Double, r: Double) =
            RoundRectangle2D.Double(x * k, y * k, w * k, h * k, r * k, r * k)

        fun rect(x: Double, y: Double, w: Double, h: Double) =
            Rectangle2D.Double(x * k, y * k, w * k, h * k)

        fun elipse(x: Double, y: Double, w: Double, h: Double) =
            Ellipse2D.Double(x * k, y * k, w * k, h * k)

        /**
         * Converts a centre and radius into the bounding box Ellipse2D needs. For example (12,
         * 12.4, 9.6) gives a box starting at (2.4, 2.8) that is 19.2 wide.
         */
        fun circulo(cx: Double, cy: Double, r: Double) = elipse(cx - r, cy - r, r * 2, r * 2)

        fun linea(x1: Double, y1: Double, x2: Double, y2: Double) =
            Line2D.Double(x1 * k, y1 * k, x2 * k, y2 * k)

        /**
         * p holds x0, y0, x1, y1 and so on. The loop test skips a trailing unpaired value, and
         * fewer than two entries fail on p[1]. With cerrar false the path stays open, which suits
         * strokes such as ticks and chevrons.
         */
        fun poli(p: DoubleArray, cerrar: Boolean = true): Path2D.Double {
            val path = Path2D.Double()
            path.moveTo(p[0] * k, p[1] * k)
            var i = 2
            while (i + 1 < p.size) { path.lineTo(p[i] * k, p[i + 1] * k); i += 2 }
            if (cerrar) path.closePath()
            return path
        }

        /**
         * The paint stays on g after the fill, so a following bare g.draw inherits it unless it
         * sets its own paint.
         */
        fun relleno(s: Shape, pintura: Paint) { g.paint = pintura; g.fill(s) }
        /**
         * Stroke width is grosor grid units times k, with round caps and joins. The colour and
         * stroke stay set afterwards, and some methods rely on that: in cabana the window bars are
         * drawn with the white 0.6 stroke left by the window frame.
         */
        fun filo(s: Shape, color: Color, grosor: Double = 0.9) {
            g.paint = color; g.stroke = BasicStroke((grosor * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND); g.draw(s)
        }
        /**
         * A translucent black ellipse two units tall, centred horizontally on cx and vertically on
         * y. Every method that calls it does so first, so the figure covers its upper part.
         */
        fun sombra(cx: Double, y: Double, ancho: Double) {
            relleno(elipse(cx - ancho / 2, y - 1.0, ancho, 2.0), c(0x000000, 55))
        }
        // aclara / oscurece un color en la fracción f
        fun mas(c: Color, f: Double) = Color(
            (c.red + (255 - c.red) * f).toInt().coerceIn(0, 255),
            (c.green + (255 - c.green) * f).toInt().coerceIn(0, 255),
            (c.blue + (255 - c.blue) * f).toInt().coerceIn(0, 255)
        )
        /**
         * Scales each channel toward 0. For example 200 with f = 0.28 becomes 144. Unlike mas
         * there is no clamp, so f must stay within 0..1 for Color to accept the result.
         */
        fun menos(c: Color, f: Double) = Color(
            (c.red * (1 - f)).toInt(), (c.green * (1 - f)).toInt(), (c.blue * (1 - f)).toInt()
        )

        // Inicio: cabaña de troncos con techo a dos aguas y chimenea.
        fun cabana() {
            // The shadow sits at 21.2, just under the wall bottom at 20.5.
            sombra(12.0, 21.2, 17.0)

            // PAREDES
            val pared = rect(5.0, 11.0, 14.0, 9.5)
            relleno(pared, deg(5.0, 11.0, c(0xE0A867), 19.0, 20.0, c(0xA8713A)))
            // Troncos horizontales
            g.paint = c(0x7A4E22, 90); g.stroke = BasicStroke((0.5 * k).toFloat())
            for (yy in doubleArrayOf(13.5, 16.0, 18.5)) g.draw(linea(5.0, yy, 19.0, yy))
            filo(pared, c(0x6E4520))

            // CHIMENEA (detrás del techo, asomando por la derecha)
            relleno(rect(16.0, 4.5, 2.2, 5.0), deg(16.0, 4.5, c(0x9E8070), 18.2, 9.5, c(0x6D5446)))

            // TECHO A DOS AGUAS
            val techo = poli(doubleArrayOf(2.5, 12.0, 12.0, 3.5, 21.5, 12.0))
            relleno(techo, deg(12.0, 3.5, c(0xE35D4F), 12.0, 12.0, c(0xA92E24)))
            filo(techo, c(0x7A1F17))

            // PUERTA (centro)
            relleno(rect(10.4, 14.6, 3.2, 5.9), deg(10.4, 14.6, c(0x7B5534), 13.6, 20.5, c(0x4E331C)))
            relleno(circulo(12.9, 17.8, 0.35), c(0xF1C40F)) // pomo de la puerta

            // VENTANA DERECHA (con marco)
            val ventanaDerecha = rect(14.6, 13.0, 3.0, 3.0)
            relleno(ventanaDerecha, deg(14.6, 13.0, c(0xD6F1FF), 17.6, 16.0, c(0x8FCBEA)))
            // filo leaves the white 0.6 stroke on g, and the two window bars below use it.
            filo(ventanaDerecha, c(0xFFFFFF), 0.6)
            g.draw(linea(16.1, 13.0, 16.1, 16.0)) // travesaños de la ventana
            g.draw(linea(14.6, 14.5, 17.6, 14.5))
            // VENTANA IZQUIERDA
            relleno(rect(6.4, 13.0, 3.0, 3.0), deg(6.4, 13.0, c(0xD6F1FF), 9.4, 16.0, c(0x8FCBEA)))
        }

        // Parcelas: tablilla sujetapapeles con la hoja de anotaciones.
        fun tablilla() {
            sombra(12.0, 22.0, 15.0)
            val tabla = rr(4.0, 3.0, 16.0, 18.8, 2.4)
            relleno(tabla, deg(4.0, 3.0, c(0xD39A5C), 20.0, 21.8, c(0x9A6334)))
            filo(tabla, c(0x6B4320))
            // hoja de papel con líneas
            val papel = rr(6.0, 6.2, 12.0, 13.8, 0.8)
            relleno(papel, deg(6.0, 6.2, c(0xFFFFFF), 18.0, 20.0, c(0xE9ECEF)))
            filo(papel, c(0xB0B7BD), 0.5)
            // The ruled lines start at x = 10.2, which leaves room on the left for the ticks drawn
            // at x = 7.6..9.5.
            g.paint = c(0x90A4AE)
            g.stroke = BasicStroke((0.75 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            for (yy in doubleArrayOf(10.0, 12.8, 15.6)) g.draw(linea(10.2, yy, 16.0, yy))
            g.draw(linea(8.0, 18.2, 13.5, 18.2))
            // marcas de revisión (tick)
            g.paint = c(0x2E9D57); g.stroke = BasicStroke((1.0 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.draw(poli(doubleArrayOf(7.6, 10.0, 8.4, 10.8, 9.5, 9.2), false))
            g.draw(poli(doubleArrayOf(7.6, 12.8, 8.4, 13.6, 9.5, 12.0), false))
            // sujetapapeles (clip) en la parte alta
            val pinza = rr(8.6, 1.6, 6.8, 3.8, 1.2)
            relleno(pinza, deg(8.6, 1.6, c(0xF2F4F5), 8.6, 5.4, c(0x8E9AA3)))
            filo(pinza, c(0x5F6B73), 0.7)
        }

        // Parcelas cuadradas: cuadrado de terreno con árboles y estacas en las esquinas.
        fun parcelaCuadrada() {
            sombra(12.0, 21.8, 19.0)
            // terreno (cuadrado redondeado)
            val pasto = rr(2.5, 3.5, 19.0, 17.5, 2.0)
            relleno(pasto, deg(2.5, 3.5, c(0x9CD65C), 21.5, 21.0, c(0x4E8B2C)))
            filo(pasto, c(0x33691E))
            // límite punteado de la parcela
            g.paint = Color(255, 255, 255, 230)
            // The dash pattern is also multiplied by k, so dashes of 1.6 and gaps of 1.0 keep
            // their proportions at any size.
            g.stroke = BasicStroke((0.8 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                1.0f, floatArrayOf((1.6 * k).toFloat(), (1.0 * k).toFloat()), 0f)
            // The rectangle's corners (5, 6) and (19, 18.5) are the stake centres below, so the
            // stakes cover the corners of the dashed border.
            g.draw(rect(5.0, 6.0, 14.0, 12.5))
            // árboles en las áreas plantadas
            arbolito(9.0, 12.6, 2.4)
            arbolito(14.6, 14.6, 1.9)
            // estacas en las cuatro esquinas
            for ((ex, ey) in listOf(5.0 to 6.0, 19.0 to 6.0, 5.0 to 18.5, 19.0 to 18.5)) estaca(ex, ey)
        }

        // Parcelas circulares: círculo de terreno iluminado con árboles y el radio marcado.
        fun parcelaCircular() {
            sombra(12.0, 22.0, 18.0)
            val tierra = circulo(12.0, 12.4, 9.6)
            // The gradient centre (10, 9.5) sits up and to the left of the disc centre (12, 12.4),
            // which lights the disc from that side.
            relleno(tierra, radial(10.0, 9.5, 12.0, c(0xA8DC6A), c(0x4E8B2C)))
            filo(tierra, c(0x33691E))
            // árboles
            arbolito(8.6, 14.8, 2.0)
            arbolito(14.0, 8.4, 1.8)
            // indicador de radio
            g.paint = c(0xC79100); g.stroke = BasicStroke((2.0 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.draw(linea(12.0, 12.4, 20.4, 16.6))
            g.paint = c(0xFFD54F); g.stroke = BasicStroke((1.2 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.draw(linea(12.0, 12.4, 20.4, 16.6))
            // The centre dot covers the radius line's start; the small white circle is its
            // highlight.
            relleno(circulo(12.0, 12.4, 1.9), radial(11.4, 11.8, 2.2, c(0xFF8A80), c(0xC62828)))
            relleno(circulo(11.4, 11.8, 0.55), c(0xFFFFFF, 210))
        }

        // Crecimiento: tres arbolitos de tamaño creciente.
        fun crecimiento() {
            sombra(12.0, 22.0, 15.0)
            // The bases do not line up: the trunk bottom is at cy + 1.8 r, which gives 20.68,
            // 19.48 and 18.14 for the three trees.
            arbolito(5.0, 16.0, 2.6)
            arbolito(11.5, 13.0, 3.6)
            arbolito(18.5, 9.5, 4.8)
        }

        /**
         * The trunk starts 0.9 r below the centre, is 0.9 r tall and 0.28 r wide; r = 2.4 gives
         * 0.672. The crown is drawn second and hides the trunk's top.
         */
        fun arbolito(cx: Double, cy: Double, r: Double) {
            relleno(rect(cx - r * 0.14, cy + r * 0.9, r * 0.28, r * 0.9), c(0x6D4C41))
            // The crown's gradient centre is shifted 0.35 r left and 0.4 r up, and its radius of
            // 1.3 r reaches past the crown.
            relleno(circulo(cx, cy, r), radial(cx - r * 0.35, cy - r * 0.4, r * 1.3, c(0x66BB6A), c(0x1B5E20)))
        }

        /**
         * The radius is fixed at 1.35 whatever the caller passes; the same circle is built twice,
         * once for the fill and once for the outline.
         */
        fun estaca(x: Double, y: Double) {
            relleno(circulo(x, y, 1.35), radial(x - 0.4, y - 0.4, 1.6, c(0xFFCC80), c(0xE65100)))
            filo(circulo(x, y, 1.35), c(0xBF360C), 0.5)
        }

        // Censo forestal: pino con tronco y tres pisos de ramas.
        fun pino() {
            sombra(12.0, 22.0, 13.0)
            // The trunk spans 17..21.8, and the lowest tier, with its base at 18.6, covers its
            // top.
            relleno(
                rect(10.8, 17.0, 2.4, 4.8),
                deg(10.8, 17.0, c(0x8D6E63), 13.2, 17.0, c(0x4E342E))
            )
            // Called with y1 = y2 = 0, the gradient runs from x = 5 to x = 19 at the same height,
            // so every tier shades left to right in the same way.
            val gradVerde = { y1: Double, y2: Double -> deg(5.0, y1, c(0x7CCB6F), 19.0, y2, c(0x1E6B2A)) }
            // The tiers are listed from the bottom up, so each higher tier is painted over the one
            // below it.
            val frondas = listOf(
                poli(doubleArrayOf(4.5, 18.6, 12.0, 9.6, 19.5, 18.6)),
                poli(doubleArrayOf(6.0, 13.8, 12.0, 5.6, 18.0, 13.8)),
                poli(doubleArrayOf(7.6, 9.2, 12.0, 1.8, 16.4, 9.2))
            )
            for (f in frondas) {
                relleno(f, gradVerde(0.0, 0.0))
                filo(f, c(0x14501F), 0.7)
            }
            // Translucent white strokes along the left slope of each tier act as highlights.
            g.paint = Color(255, 255, 255, 60)
            g.stroke = BasicStroke((0.7 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.draw(linea(11.4, 3.2, 8.6, 8.4))
            g.draw(linea(11.2, 7.4, 7.2, 13.0))
            g.draw(linea(11.0, 11.6, 5.8, 17.8))
        }

        // CartoStudio: mapa plegado en tres paneles con bosque, río, camino y marcador.
        fun mapaPlegado() {
            sombra(12.0, 22.2, 19.0)
            // The panels meet at x = 9 and x = 15 with edges that alternate between high and low,
            // which gives the zigzag of a folded map.
            val paneles = listOf(
                poli(doubleArrayOf(2.5, 5.0, 9.0, 3.0, 9.0, 19.0, 2.5, 21.0)),
                poli(doubleArrayOf(9.0, 3.0, 15.0, 5.0, 15.0, 21.0, 9.0, 19.0)),
                poli(doubleArrayOf(15.0, 5.0, 21.5, 3.0, 21.5, 19.0, 15.0, 21.0))
            )
            // The side panels fade from light to dark going right, while the middle panel runs the
            // other way, which shades the folds.
            relleno(paneles[0], deg(2.5, 0.0, c(0xFBF1D6), 9.0, 0.0, c(0xEADBB4)))
            relleno(paneles[1], deg(9.0, 0.0, c(0xDCC99D), 15.0, 0.0, c(0xEFE2BF)))
            relleno(paneles[2], deg(15.0, 0.0, c(0xFBF1D6), 21.5, 0.0, c(0xEADBB4)))

            // área de bosque (verde claro), recortada a los paneles
            val recorte = g.clip
            // The panels are appended as separate subpaths without joining them, so the union
            // covers all three.
            val juntos = java.awt.geom.Path2D.Double()
            juntos.append(paneles[0], false)
            juntos.append(paneles[1], false)
            juntos.append(paneles[2], false)
            // g.clip intersects with the existing clip, so the forest, trail and dashed road are
            // cut off at the panel outlines. For example the trail starting at x = 2 is trimmed at
            // x = 2.5.
            g.clip(juntos)
            val bosque = java.awt.geom.Path2D.Double()
            bosque.moveTo(3.0 * k, 9.0 * k); bosque.curveTo(6.0 * k, 6.5 * k, 10.0 * k, 8.0 * k, 12.0 * k, 10.5 * k)
            bosque.curveTo(13.0 * k, 13.0 * k, 9.0 * k, 15.0 * k, 6.0 * k, 14.0 * k)
            bosque.curveTo(3.5 * k, 13.0 * k, 2.0 * k, 11.0 * k, 3.0 * k, 9.0 * k)
            relleno(bosque, c(0x81C784))
            // rastro (línea azul)
            g.paint = c(0x4FA3E0); g.stroke = BasicStroke((1.3 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            val rastro = java.awt.geom.Path2D.Double()
            rastro.moveTo(2.0 * k, 18.0 * k); rastro.curveTo(8.0 * k, 15.0 * k, 12.0 * k, 19.5 * k, 22.0 * k, 12.0 * k)
            g.draw(rastro)
            // camino punteado a la derecha
            g.paint = c(0xC0703A); g.stroke = BasicStroke((0.7 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, floatArrayOf((1.2 * k).toFloat(), (0.8 * k).toFloat()), 0f)
            g.draw(linea(16.0, 6.0, 21.0, 16.5))
            // The saved clip is restored before the outlines and pin, so those are drawn without
            // the panel clip.
            g.clip = recorte

            // contorno de los paneles + alfiler de ubicación
            paneles.forEach { filo(it, c(0x9C8462), 0.6) }
            // The pin's point is drawn before its head, so the head covers the point's top.
            relleno(poli(doubleArrayOf(17.6, 10.4, 18.6, 10.4, 18.1, 13.4)), c(0x5D4037))
            relleno(circulo(18.1, 9.4, 1.9), radial(17.5, 8.8, 2.2, c(0xFF8A80), c(0xC62828)))
            relleno(circulo(17.5, 8.8, 0.55), c(0xFFFFFF, 200))
        }

        // Ahusamiento: troza con corteza, testa y anillos de crecimiento.
        fun troza() {
            sombra(12.0, 22.0, 13.0)
            // Cuerpo de la troza
            val corteza = Path2D.Double()
            // The quadratic bottom with control point y = 22.5 reaches its lowest point at (19 + 2
            // * 22.5 + 19) / 4 = 20.75, at x = 12.
            corteza.moveTo(6.0 * k, 7.5 * k); corteza.lineTo(6.0 * k, 19.0 * k)
            corteza.quadTo(12.0 * k, 22.5 * k, 18.0 * k, 19.0 * k); corteza.lineTo(18.0 * k, 7.5 * k)
            corteza.closePath()
            relleno(corteza, deg(6.0, 0.0, c(0x8D6E63), 18.0, 0.0, c(0x4E342E)))
            // Grietas de la corteza
            g.paint = c(0x3E2723, 120); g.stroke = BasicStroke((0.6 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            // Each crack leans 0.4 units to the right over its length.
            for (xx in doubleArrayOf(8.0, 10.5, 13.5, 16.0)) g.draw(linea(xx, 10.0, xx + 0.4, 19.5))
            filo(corteza, c(0x3E2723), 0.7)
            // Cara superior: testa de la troza
            val cara = elipse(6.0, 4.5, 12.0, 6.0)
            relleno(cara, radial(12.0, 7.5, 6.5, c(0xF6DCAA), c(0xD9A866)))
            // Anillos de crecimiento
            g.paint = c(0xA0703A, 170); g.stroke = BasicStroke((0.5 * k).toFloat())
            g.draw(elipse(8.0, 5.5, 8.0, 4.0)); g.draw(elipse(9.8, 6.4, 4.4, 2.2))
            relleno(circulo(12.0, 7.5, 0.5), c(0x8D5B2E)) // centro médula
            filo(cara, c(0x6D4C41), 0.7)
        }

        // Productos forestales: pila de tres trozas vistas de frente.
        fun trozasApiladas() {
            sombra(12.0, 22.0, 20.0)
            // Centros de cada troza
            val cx = listOf(6.8 to 15.6, 17.2 to 15.6, 12.0 to 7.4)
            val rimAclara = Color(0xF6DCAA)
            val rimOscura = Color(0xCF9A5A)
            for ((cx_, cy) in cx) {
                val r = 4.9
                // The dark disc is the bark. The lighter face on top is 0.9 smaller in radius, so
                // a ring of bark shows around it.
                relleno(circulo(cx_, cy, r), c(0x5D4037))
                // madera de la testa
                relleno(circulo(cx_, cy, r - 0.9), radial(cx_ - 1.2, cy - 1.2, r, rimAclara, rimOscura))
                // anillos
                g.paint = c(0xA0703A, 160); g.stroke = BasicStroke((0.5 * k).toFloat())
                // Ring radii are r - 2.3 = 2.6 and 1.3.
                g.draw(circulo(cx_, cy, r - 2.3)); g.draw(circulo(cx_, cy, 1.3))
                relleno(circulo(cx_, cy, 0.45), c(0x8D5B2E)) // médula
                filo(circulo(cx_, cy, r), c(0x3E2723), 0.6)
            }
        }

        // Inventario de carbono: hoja de árbol con vena central y nervios laterales.
        fun hoja() {
            sombra(12.0, 22.0, 12.0)
            val hojaForm = Path2D.Double()
            // The two cubics go out to (20.5, 3) and back to the start, which gives the leaf two
            // pointed ends.
            hojaForm.moveTo(4.0 * k, 20.0 * k)
            hojaForm.curveTo(3.5 * k, 10.0 * k, 10.0 * k, 3.5 * k, 20.5 * k, 3.0 * k)
            hojaForm.curveTo(20.5 * k, 13.5 * k, 14.0 * k, 20.5 * k, 4.0 * k, 20.0 * k)
            hojaForm.closePath()
            relleno(hojaForm, deg(5.0, 19.0, c(0x2E7D32), 19.0, 4.0, c(0x8BD38E)))
            filo(hojaForm, c(0x1B5E20), 0.8)
            // Vena central
            g.paint = c(0xDCF5DD, 220); g.stroke = BasicStroke((0.9 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            val vena = Path2D.Double()
            // The vein starts at (3, 21), past the leaf's end at (4, 20), so it sticks out as a
            // stalk, and stops at (17.5, 6), short of the far end.
            vena.moveTo(3.0 * k, 21.0 * k); vena.quadTo(10.5 * k, 13.0 * k, 17.5 * k, 6.0 * k)
            g.draw(vena)
            // Nervios laterales
            g.stroke = BasicStroke((0.55 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            // Each entry is x1, y1, x2, y2 and is destructured in the loop, so every entry needs
            // at least four values.
            val nervios = listOf(
                listOf(8.0, 15.8, 7.4, 10.8),
                listOf(11.0, 12.6, 11.2, 7.4),
                listOf(10.0, 13.8, 15.0, 14.6),
                listOf(13.4, 10.2, 17.6, 10.8)
            )
            // The paint stays at the vein's translucent colour; only the stroke changes for the
            // side veins.
            for (d in nervios) {
                val (x1, y1, x2, y2) = d
                g.draw(linea(x1, y1, x2, y2))
            }
            // Punto azul junto a la hoja
            relleno(circulo(18.6, 17.4, 1.7), radial(18.1, 16.9, 2.0, c(0xB3E5FC), c(0x29B6F6)))
        }

        // Auditoría: lupa con mango de madera sobre un documento con marcas de verificación.
        fun lupaSobreDocumento() {
            sombra(12.0, 22.0, 16.0)
            // Documento
            val doc = rr(3.5, 2.5, 12.5, 16.5, 1.2)
            relleno(doc, deg(3.5, 2.5, c(0xFFFFFF), 16.0, 19.0, c(0xE3E8EC)))
            filo(doc, c(0x9AA5AD), 0.6)
            // Trazos sobre la hoja (texto)
            g.paint = c(0x90A4AE); g.stroke = BasicStroke((0.8 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            for (yy in doubleArrayOf(6.0, 8.6, 11.2)) g.draw(linea(8.4, yy, 13.6, yy))
            g.draw(linea(6.0, 13.8, 10.0, 13.8))
            // Ticks de verificación
            g.paint = c(0x2E9D57); g.stroke = BasicStroke((1.0 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            // Each tick sits at its text line's height: it drops 0.7 and then rises 1.5.
            for (yy in doubleArrayOf(6.0, 8.6, 11.2)) g.draw(poli(doubleArrayOf(5.4, yy, 6.1, yy + 0.7, 7.3, yy - 0.8), false))
            // Mango de la lupa (madera)
            g.paint = deg(17.8, 17.4, c(0xA1662F), 21.0, 20.8, c(0x5D3A1A)); g.stroke = BasicStroke((2.6 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.draw(linea(17.8, 17.4, 21.0, 20.8))
            // Vidrio y aro de la lupa
            relleno(circulo(14.8, 14.2, 4.6), radial(13.4, 12.8, 5.6, Color(227, 242, 253, 200), Color(66, 165, 245, 200)))
            // This stroke has no cap or join arguments, so BasicStroke uses its defaults; the
            // rim's gradient spans the lens's bounding box.
            g.paint = deg(10.0, 9.5, c(0xFFE082), 19.0, 18.5, c(0xB8860B)); g.stroke = BasicStroke((1.6 * k).toFloat())
            g.draw(circulo(14.8, 14.2, 4.6))
            // Reflejo del vidrio
            g.paint = Color(255, 255, 255, 170); g.stroke = BasicStroke((0.8 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            // The arc is built directly in pixels, so only its box is multiplied by k; the angles
            // are degrees (start 110, extent 70), which puts it on the upper left, with radius 3
            // inside the 4.6 lens.
            g.draw(java.awt.geom.Arc2D.Double(11.8 * k, 11.2 * k, 6.0 * k, 6.0 * k, 110.0, 70.0, java.awt.geom.Arc2D.OPEN))
        }

        // Explorador y estadística: planilla con encabezado, rejilla y celdas marcadas.
        fun planilla() {
            sombra(12.0, 21.6, 18.0)
            // Hoja de papel
            val hoja = rr(2.5, 3.5, 19.0, 16.5, 1.4)
            relleno(hoja, c(0xFFFFFF))
            // The header is a rounded rectangle. The plain band at y = 6..7.5 squares off its
            // lower rounded corners where it meets the grid.
            relleno(rr(2.5, 3.5, 19.0, 4.0, 1.4), deg(2.5, 3.5, c(0x4CAF50), 2.5, 7.5, c(0x2E7D32))) // encabezado
            relleno(rect(2.5, 6.0, 19.0, 1.5), c(0x2E7D32))
            // Rejilla
            g.paint = c(0xB0BEC5); g.stroke = BasicStroke((0.5 * k).toFloat())
            for (yy in doubleArrayOf(10.5, 13.5, 16.5)) g.draw(linea(2.5, yy, 21.5, yy))
            // The columns start at y = 7.5, under the header.
            for (xx in doubleArrayOf(8.5, 15.0)) g.draw(linea(xx, 7.5, xx, 20.0))
            // Celdas marcadas
            relleno(rect(9.2, 11.2, 5.0, 1.6), c(0x81C784))
            relleno(rect(15.7, 14.2, 4.4, 1.6), c(0xFFB74D))
            // The outline is drawn last so it runs over the header's edges too.
            filo(hoja, c(0x78909C), 0.6)
        }

        // Especies: libro de portada verde con una hoja ilustrada.
        fun libro() {
            sombra(12.0, 22.0, 15.0)
            // Páginas asomando por el borde
            relleno(rr(6.0, 3.6, 14.2, 17.6, 1.0), c(0xF5F5F0))
            g.paint = c(0xCFCFC4); g.stroke = BasicStroke((0.4 * k).toFloat())
            // The page lines run from x = 18.6, the cover's right edge, to 20, where only the
            // pages show.
            for (yy in doubleArrayOf(5.0, 6.4, 7.8, 19.6)) { g.draw(linea(18.6, yy, 20.0, yy)) }
            // Portada verde
            val portada = rr(4.0, 2.6, 14.6, 18.0, 1.6)
            relleno(portada, deg(4.0, 2.6, c(0x43A047), 18.6, 20.6, c(0x1B5E20)))
            // A translucent dark band over the cover's left 2.4 units forms the spine.
            relleno(rect(4.0, 2.6, 2.4, 18.0), c(0x0F4A17, 140))
            filo(portada, c(0x0D3B13), 0.7)
            // Hoja ilustrada en la portada
            val hoja = Path2D.Double()
            hoja.moveTo(9.0 * k, 16.0 * k)
            hoja.curveTo(8.6 * k, 10.5 * k, 12.0 * k, 7.0 * k, 16.0 * k, 6.8 * k)
            hoja.curveTo(16.0 * k, 12.0 * k, 13.0 * k, 16.2 * k, 9.0 * k, 16.0 * k)
            hoja.closePath()
            relleno(hoja, deg(9.0, 16.0, c(0xA5D6A7), 16.0, 6.8, c(0xE8F5E9)))
            g.paint = c(0x2E7D32); g.stroke = BasicStroke((0.5 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.draw(linea(9.0, 16.0, 14.5, 9.0)) // vena central
        }

        // Herramientas: caja de herramientas con herramientas asomando.
        fun llave() {
            sombra(12.0, 22.0, 19.0)
            // Mango de la llave (metal)
            g.paint = deg(13.0, 2.0, c(0xF5F7F8), 17.0, 9.0, c(0x78909C)); g.stroke = BasicStroke((1.6 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.draw(linea(15.0, 10.0, 16.6, 3.6))
            // Cabeza de la llave
            relleno(circulo(16.8, 3.2, 1.7), deg(15.0, 1.5, c(0xF5F7F8), 18.5, 5.0, c(0x78909C)))
            relleno(circulo(17.2, 2.6, 0.7), c(0xC62828)) // hueco
            // Mango amarillo
            relleno(rr(7.0, 3.2, 2.6, 6.4, 1.0), deg(7.0, 3.2, c(0xFFE082), 9.6, 9.6, c(0xF9A825)))
            relleno(rect(7.9, 9.0, 0.8, 2.0), c(0x90A4AE)) // cuello
            // Asa de la caja
            val asa = poli(doubleArrayOf(9.0, 10.5, 9.0, 8.4, 15.0, 8.4, 15.0, 10.5), false)
            g.paint = c(0x37474F); g.stroke = BasicStroke((1.1 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.draw(asa)
            // Caja de herramientas
            val caja = rr(3.0, 10.4, 18.0, 10.6, 1.6)
            relleno(caja, deg(3.0, 10.4, c(0xEF5350), 3.0, 21.0, c(0xB71C1C)))
            filo(caja, c(0x7F1414), 0.7)
            // The band is drawn after the outline, so it crosses it.
            relleno(rect(3.0, 13.4, 18.0, 1.2), c(0x8E1B1B)) // franja
            // Cierre de la caja
            relleno(rr(10.6, 12.8, 2.8, 2.4, 0.6), deg(10.6, 12.8, c(0xFFF59D), 13.4, 15.2, c(0xC9A227)))
            // Brillo
            relleno(rect(4.0, 11.0, 16.0, 0.8), Color(255, 255, 255, 70))
        }

        // Consola: monitor con indicador de comandos y cursor.
        fun monitor() {
            sombra(12.0, 21.8, 12.0)
            // Pata de la pantalla
            relleno(poli(doubleArrayOf(10.0, 16.5, 14.0, 16.5, 15.4, 20.6, 8.6, 20.6)), deg(8.6, 16.5, c(0xB0BEC5), 15.4, 20.6, c(0x607D8B)))
            // Marco de la pantalla
            val marco = rr(2.4, 3.4, 19.2, 14.0, 1.6)
            relleno(marco, deg(2.4, 3.4, c(0x546E7A), 21.6, 17.4, c(0x263238)))
            // Pantalla oscura
            val pantallita = rr(3.8, 4.8, 16.4, 11.0, 0.6)
            relleno(pantallita, deg(3.8, 4.8, c(0x1E4F86), 20.2, 15.8, c(0x0B2440)))
            // Indicador > y cursor
            g.paint = c(0x69F0AE); g.stroke = BasicStroke((1.3 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            // An open chevron forms the prompt and the segment after it forms the cursor.
            g.draw(poli(doubleArrayOf(6.0, 8.0, 8.4, 10.0, 6.0, 12.0), false))
            g.draw(linea(10.0, 12.4, 14.4, 12.4))
            // Reflejo
            val reflejo = Path2D.Double()
            // A faint triangle over the upper left half of the screen gives the glare.
            reflejo.moveTo(3.8 * k, 4.8 * k); reflejo.lineTo(20.2 * k, 4.8 * k); reflejo.lineTo(3.8 * k, 11.5 * k); reflejo.closePath()
            relleno(reflejo, Color(255, 255, 255, 22))
        }

        // Ajustes: engranaje con su cubo central.
        fun engranaje() {
            sombra(12.0, 22.0, 15.0)
            val dientes = 8
            val forma = Path2D.Double()
            // The loop takes 16 steps, π/8 apart, starting at the top (-π/2). Even steps are teeth
            // at radius 9.6 and odd steps are gaps at 7.4. Each step adds two points 0.45 * π/8 to
            // either side of its angle, so teeth and gaps have flat ends. For example i = 0 spans
            // -100.125 to -79.875 degrees.
            for (i in 0..dientes * 2 - 1) {
                val a = Math.PI * i / dientes - Math.PI / 2
                val r = if (i % 2 == 0) 9.6 else 7.4
                val base = a - Math.PI / dientes * 0.45; val punta = a + Math.PI / dientes * 0.45
                val x1 = (12 + r * Math.cos(base)) * k; val y1 = (12 + r * Math.sin(base)) * k
                val x2 = (12 + r * Math.cos(punta)) * k; val y2 = (12 + r * Math.sin(punta)) * k
                if (i == 0) forma.moveTo(x1, y1) else forma.lineTo(x1, y1)
                forma.lineTo(x2, y2)
            }
            forma.closePath()
            forma.append(circulo(12.0, 12.0, 3.0), false) // agujero central
            // Under the even-odd rule the appended circle cuts a hole, whatever direction either
            // subpath runs.
            forma.windingRule = Path2D.WIND_EVEN_ODD
            relleno(forma, deg(4.0, 3.0, c(0xFFE58A), 20.0, 21.0, c(0xB07D12)))
            filo(forma, c(0x7A560A), 0.6)
            g.paint = Color(255, 255, 255, 110); g.stroke = BasicStroke((0.6 * k).toFloat())
            // The ring's radius of 5.4 falls between the hole's 3 and the gap radius of 7.4.
            g.draw(circulo(12.0, 12.0, 5.4)) // aro interior
        }

        // Acerca de: esfera azul con el símbolo de información.
        fun esferaInfo() {
            sombra(12.0, 22.0, 13.0)
            // Fill and outline build the same circle twice; the gradient centre (9, 8) lights the
            // sphere from the upper left.
            relleno(circulo(12.0, 11.6, 9.4), radial(9.0, 8.0, 12.5, c(0x90CAF9), c(0x1565C0)))
            filo(circulo(12.0, 11.6, 9.4), c(0x0D47A1), 0.6)
            // brillo
            relleno(elipse(6.5, 4.4, 8.0, 4.4), Color(255, 255, 255, 80))
            // Símbolo "i"
            relleno(circulo(12.0, 7.4, 1.4), c(0xFFFFFF))
            relleno(rr(10.7, 9.8, 2.6, 7.6, 1.2), c(0xFFFFFF))
        }
        // Carpeta del tono dado, desplazada (dx, dy): parte trasera con pestaña, hoja y frente.
        fun carpeta(tono: Color, dx: Double, dy: Double) {
            // Every point is shifted by (dx, dy). The gradients have equal x values, so they run
            // straight down and need only dy.
            val lomo = menos(tono, 0.28)
            // The back panel's tab rises at x = 2.5..9 and slopes down to (10.8, 7.5), where the
            // top edge continues.
            val back = poli(doubleArrayOf(2.5 + dx, 5.5 + dy, 9.0 + dx, 5.5 + dy, 10.8 + dx, 7.5 + dy, 21.5 + dx, 7.5 + dy, 21.5 + dx, 19.5 + dy, 2.5 + dx, 19.5 + dy))
            relleno(back, deg(0.0, 5.5 + dy, menos(tono, 0.12), 0.0, 19.5 + dy, lomo)); filo(back, menos(tono, 0.5), 0.6)
            // The sheet spans y = 8.6..11.6, but the front starts at 10 and covers the rest, so
            // only a strip about 1.4 tall shows.
            relleno(rect(4.0 + dx, 8.6 + dy, 16.0, 3.0), c(0xFFFFFF, 230))
            // The front narrows at the bottom, from 2.5..21.5 to 3.5..20.5.
            val front = poli(doubleArrayOf(2.5 + dx, 10.0 + dy, 21.5 + dx, 10.0 + dy, 20.5 + dx, 20.5 + dy, 3.5 + dx, 20.5 + dy))
            relleno(front, deg(0.0, 10.0 + dy, mas(tono, 0.25), 0.0, 20.5 + dy, tono)); filo(front, menos(tono, 0.5), 0.6)
            g.paint = Color(255, 255, 255, 90); g.stroke = BasicStroke((0.6 * k).toFloat())
            g.draw(linea(3.4 + dx, 11.0 + dy, 20.6 + dx, 11.0 + dy))
        }

        // Proyectos: dos carpetas superpuestas de colores fijos.
        fun carpetas(tono: Color) {
            sombra(12.0, 22.0, 18.0)
            // The colours are fixed, so tono has no effect here. The grey folder moves up and
            // right and the yellow one, drawn after it, moves down and left to sit in front.
            carpeta(c(0x90A4AE), 1.2, -1.6)                        // atrás
            carpeta(c(0xF2C55C), -0.4, 0.6)                        // delante
        }

        // Proyecto en teléfono: teléfono móvil con un paisaje en la pantalla.
        fun telefono() {
            sombra(12.0, 22.6, 11.0)
            // Cuerpo del teléfono
            val cuerpo = rr(6.6, 1.6, 10.8, 20.6, 2.8)
            relleno(cuerpo, deg(6.6, 1.6, c(0x455A64), 17.4, 22.2, c(0x1C262B)))
            filo(cuerpo, c(0x0F1619), 0.6)
            // Pantalla del teléfono
            val pantalla = rr(7.8, 3.8, 8.4, 15.6, 1.0)
            relleno(pantalla, deg(7.8, 3.8, c(0x81D4FA), 16.2, 19.4, c(0x0277BD)))
            // Colinas en la pantalla
            val colinas = Path2D.Double()
            // The hill curve runs between the screen's sides and then closes along its bottom
            // edge, which fills the lower screen green.
            colinas.moveTo(7.8 * k, 14.0 * k); colinas.curveTo(10.0 * k, 11.5 * k, 13.0 * k, 15.5 * k, 16.2 * k, 12.5 * k)
            colinas.lineTo(16.2 * k, 19.4 * k); colinas.lineTo(7.8 * k, 19.4 * k); colinas.closePath()
            relleno(colinas, c(0x66BB6A))
            // Barra inferior
            relleno(rr(10.4, 20.2, 3.2, 0.8, 0.8), c(0xB0BEC5))
            // Reflejo
            val reflejo = Path2D.Double()
            // A translucent triangle over the upper left of the screen, as in monitor.
            reflejo.moveTo(7.8 * k, 3.8 * k); reflejo.lineTo(16.2 * k, 3.8 * k); reflejo.lineTo(7.8 * k, 10.0 * k); reflejo.closePath()
            relleno(reflejo, Color(255, 255, 255, 40))
        }
    }
}
