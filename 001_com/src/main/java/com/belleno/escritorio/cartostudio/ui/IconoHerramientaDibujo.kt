/*
 * Paints one cartography tool icon onto a Graphics2D at any pixel size; the icon is chosen by the
 * name given at construction. The class is itself a (Graphics2D, Double) -> Unit, so an instance
 * can be passed to anything that takes such a painting function and called again with other sizes.
 * Each call turns the size into a factor against an 18-unit design grid and sets ink and a default
 * stroke. It then runs the one branch whose string matches the name, and a name that matches none
 * gets a plain square outline. Paths come from buildPath, which gives a fresh Path2D.Double to the
 * trazar… helpers as receiver. Color, stroke and font changes are made on the caller's Graphics2D
 * and stay there after the call, except in the undo/redo branch, which works on a copy.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.Shape
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D

/**
 * Iconos propios de cartografía para las herramientas, en el mismo estilo de
 * [Iconos]: un trazo base de 18×18 unidades escalado al tamaño
 * pedido. Tinta oscura con acentos de mapa (verde mapa, ladrillo leyenda).
 */
internal class IconoHerramientaDibujo(private val nombre: String) : (Graphics2D, Double) -> Unit {

    /**
     * Every coordinate below is written in grid units and multiplied by k where it is used, so the
     * drawing fills the square from 0 to s whatever s is. Nothing is clipped or translated here:
     * the icon lands at g's current origin, so the caller positions it by translating g first. A
     * negative s makes the first BasicStroke throw IllegalArgumentException, because stroke widths
     * may not be negative.
     */
    override operator fun invoke(g: Graphics2D, s: Double) {
        // Grid factor: for s = 36, k = 2, so a grid point at 9 lands at pixel 18 and the default
        // 1.5 stroke becomes 3 pixels wide.
        val k = s / 18.0
        g.color = Iconos.TINTA
        // Default pen for every branch. Scaling the width keeps line weight proportional, so s =
        // 27 gives k = 1.5 and a 2.25-pixel line. Branches that need another weight replace
        // g.stroke and do not put this one back.
        g.stroke = BasicStroke((1.5 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        // Matching is exact string equality, case included. An unknown or empty name falls through
        // to the square outline at the bottom.
        when (nombre) {
            "elegir" -> {
                // Selección inteligente por color: cuentagotas sobre un área.
                g.stroke = BasicStroke((1.2 * k).toFloat(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    1f, floatArrayOf((2.2 * k).toFloat(), (1.6 * k).toFloat()), 0f)
                // The dash of 2.2 and the gap of 1.6 are also multiplied by k, so the dotted
                // rhythm scales with the icon rather than staying a fixed pixel pattern.
                g.draw(Rectangle2D.Double(1.5 * k, 1.5 * k, 11.0 * k, 9.0 * k))
                // Filling ignores the dashed stroke still set on g, so the pointer comes out
                // solid.
                g.fill(buildPath { trazarPunteroChico(k) })
            }
            "mover" -> {
                // Cruz de flechas direccionales: mover selección y objeto.
                g.draw(Line2D.Double(9.0 * k, 2.0 * k, 9.0 * k, 16.0 * k))
                g.draw(Line2D.Double(2.0 * k, 9.0 * k, 16.0 * k, 9.0 * k))
                // The arrowheads are filled shapes, so the stroke used for the cross lines does
                // not change their size.
                listOf(trianguloArriba(k), trianguloAbajo(k), trianguloIzquierda(k), trianguloDerecha(k)).forEach { g.fill(it) }
            }
            "seleccionar" -> {
                // Flecha de puntero con relleno.
                g.fill(buildPath { trazarPuntero(k) })
            }
            "lazo" -> {
                // Contorno libre puntillado con nodos.
                g.color = Color(31, 120, 180, 60)
                // The translucent fill (alpha 60 of 255) goes down first, so the dashed outline
                // and the nodes painted after it stay fully visible.
                g.fill(buildPath { trazarRellenoLazo(k) })
                g.color = Iconos.AZUL
                g.stroke = BasicStroke(
                    (1.3 * k).toFloat(),
                    BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                    1f, floatArrayOf((2.4 * k).toFloat(), (1.8 * k).toFloat()), 0f,
                )
                g.draw(buildPath { trazarContornoLazo(k) })
                // Each pair is a node centre in grid units. Subtracting 1.3 and using a diameter
                // of 2.6 centres the dot there: (3, 6) becomes a circle spanning x 1.7 to 4.3 and
                // y 4.7 to 7.3.
                listOf(3.0 to 6.0, 9.0 to 2.0, 16.0 to 6.0, 13.0 to 15.0, 5.0 to 14.0).forEach { (x, y) ->
                    g.fill(Ellipse2D.Double(
                        (x - 1.3) * k, (y - 1.3) * k, 2.6 * k, 2.6 * k))
                }
            }
            "lupa" -> {
                g.draw(Ellipse2D.Double(2.0 * k, 2.0 * k, 10.0 * k, 10.0 * k))
                // Only the handle gets the heavier 2.2 pen. It starts at (11, 11), just outside
                // the lens rim, which reaches about (10.5, 10.5) on that diagonal (centre 7,
                // radius 5).
                g.stroke = BasicStroke((2.2 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                g.draw(Line2D.Double(11.0 * k, 11.0 * k, 16.0 * k, 16.0 * k))
            }
            "alejar", "acercar" -> {
                // Lupa con signo menos; con más al acercar.
                g.draw(Ellipse2D.Double(2.0 * k, 2.0 * k, 10.0 * k, 10.0 * k))
                // Unlike the plain magnifier, the handle here keeps the 1.5 default pen.
                g.draw(Line2D.Double(11.0 * k, 11.0 * k, 16.0 * k, 16.0 * k))
                g.draw(Line2D.Double(4.5 * k, 7.0 * k, 9.5 * k, 7.0 * k))
                // Both bars run from 4.5 to 9.5 and meet at (7, 7), the lens centre. Zoom out
                // draws only the horizontal bar.
                if (nombre == "acercar")
                    g.draw(Line2D.Double(7.0 * k, 4.5 * k, 7.0 * k, 9.5 * k))
            }
            "nuevo" -> {
                g.draw(buildPath { trazarDocumentoNuevo(k) })
                // The plus sign is centred at (9, 10), with arms of 6 units across.
                g.draw(Line2D.Double(9.0 * k, 7.0 * k, 9.0 * k, 13.0 * k))
                g.draw(Line2D.Double(6.0 * k, 10.0 * k, 12.0 * k, 10.0 * k))
            }
            "archivo" -> {
                g.draw(buildPath { trazarDocumento(k) })
                g.draw(buildPath { trazarPliegueDocumento(k) })
            }
            "guardar" -> {
                g.draw(RoundRectangle2D.Double(2.5 * k, 2.5 * k, 13.0 * k, 13.0 * k, 2.0 * k, 2.0 * k))
                // Filled shutter along the top edge of the rounded body; the outlined label below
                // it spans y 10 to 15.5.
                g.fill(Rectangle2D.Double(5.0 * k, 2.5 * k, 8.0 * k, 5.0 * k))
                g.draw(Rectangle2D.Double(5.0 * k, 10.0 * k, 8.0 * k, 5.5 * k))
            }
            "atlas" -> {
                g.draw(Rectangle2D.Double(5.0 * k, 2.0 * k, 11.0 * k, 12.0 * k))
                g.draw(buildPath { trazarEscuadra(k) })
            }
            "deshacer", "rehacer" -> {
                // Works on a copy so the mirror transform below does not leak into the caller's
                // Graphics2D. The copy starts with g's current color and stroke.
                val g2 = g.create() as Graphics2D
                if (nombre == "rehacer") {
                    // Redo reuses the undo drawing, mirrored. Translating by s and then scaling x
                    // by −1 maps pixel x to s − x, so with s = 18 a point at x 4 lands at 14. The
                    // translation uses s, not 18, because it is in pixels.
                    g2.translate(s, 0.0)
                    g2.scale(-1.0, 1.0)
                }
                g2.draw(buildPath { trazarCurva(k) })
                g2.fill(buildPath { trazarPuntaIzquierda(k) })
                // Releases the copy; g itself never had the flip applied.
                g2.dispose()
            }
            "tabla" -> {
                // Thinner pen for a frame of 2..16 by 3..15, with row rules at y 7 and 11 and one
                // column rule at x 7.
                g.stroke = BasicStroke((1.1 * k).toFloat())
                g.draw(Rectangle2D.Double(2.0 * k, 3.0 * k, 14.0 * k, 12.0 * k))
                g.draw(Line2D.Double(2.0 * k, 7.0 * k, 16.0 * k, 7.0 * k))
                g.draw(Line2D.Double(2.0 * k, 11.0 * k, 16.0 * k, 11.0 * k))
                g.draw(Line2D.Double(7.0 * k, 3.0 * k, 7.0 * k, 15.0 * k))
            }
            "cuadricula" -> {
                g.stroke = BasicStroke((1.0 * k).toFloat())
                // i from 0 to 3 gives positions 3, 7, 11 and 15. Each position is used for one
                // vertical and one horizontal line spanning 2 to 16, which makes a 4×4 lattice.
                for (i in 0..3) {
                    g.draw(Line2D.Double((3 + i * 4.0) * k, 2.0 * k, (3 + i * 4.0) * k, 16.0 * k))
                    g.draw(Line2D.Double(2.0 * k, (3 + i * 4.0) * k, 16.0 * k, (3 + i * 4.0) * k))
                }
            }
            "escala" -> {
                // Barra de escala con tramos alternos rellenos.
                g.stroke = BasicStroke((1.2 * k).toFloat())
                // The bar spans 14 units, or four segments of 3.5. Filling the segments at 2 and 9
                // fills the first and third, which gives the alternating pattern.
                g.draw(Rectangle2D.Double(2.0 * k, 8.0 * k, 14.0 * k, 3.0 * k))
                g.fill(Rectangle2D.Double(2.0 * k, 8.0 * k, 3.5 * k, 3.0 * k))
                g.fill(Rectangle2D.Double(9.0 * k, 8.0 * k, 3.5 * k, 3.0 * k))
            }
            "medir" -> {
                // Regla con marcas de graduación.
                g.draw(buildPath { trazarRegla(k) })
                // Graduation marks every 2.5 units, and each one is built as its own path by
                // trazarMarcaRegla.
                listOf(4.5, 7.0, 9.5, 12.0).forEach { d ->
                    g.draw(buildPath { trazarMarcaRegla(d, k) })
                }
            }
            "marcador" -> {
                g.color = Iconos.LADRILLO
                g.fill(buildPath { trazarMarcador(k) })
            }
            "norte" -> {
                // One half is filled and the other only outlined, which gives a two-tone needle.
                g.fill(buildPath { trazarNorteMitadDerecha(k) })
                g.draw(buildPath { trazarNorteMitadIzquierda(k) })
            }
            "ubicacion" -> {
                g.draw(Rectangle2D.Double(2.0 * k, 2.0 * k, 14.0 * k, 14.0 * k))
                // This red stays as g's color after return, like every color change in these
                // branches.
                g.color = Color(192, 57, 43)
                g.draw(Rectangle2D.Double(8.0 * k, 7.0 * k, 4.0 * k, 3.0 * k))
            }
            "estadisticas" -> {
                g.color = Iconos.VERDE
                // All three bars end at y 16 (9 + 7, 4 + 12, 7 + 9), so they stand on the axis at
                // 16.5. Ink is restored before that axis line is drawn.
                g.fill(Rectangle2D.Double(2.5 * k, 9.0 * k, 3.0 * k, 7.0 * k))
                g.color = Iconos.AZUL
                g.fill(Rectangle2D.Double(7.5 * k, 4.0 * k, 3.0 * k, 12.0 * k))
                g.color = Iconos.LADRILLO
                g.fill(Rectangle2D.Double(12.5 * k, 7.0 * k, 3.0 * k, 9.0 * k))
                g.color = Iconos.TINTA
                g.draw(Line2D.Double(1.5 * k, 16.5 * k, 16.5 * k, 16.5 * k))
            }
            "pagina" -> {            // página blanca con una línea
                g.draw(Rectangle2D.Double(4.0 * k, 2.0 * k, 10.0 * k, 14.0 * k))
                g.draw(Line2D.Double(6.0 * k, 6.0 * k, 12.0 * k, 6.0 * k))
            }
            "panel_izq", "panel_der" -> {
                g.draw(RoundRectangle2D.Double(2.0 * k, 3.0 * k, 14.0 * k, 12.0 * k, 2.0 * k, 2.0 * k))
                if (nombre == "panel_izq")
                    // The filled strip takes 5 of the frame's 14 units: on the left (2..7) for
                    // panel_izq and on the right (11..16) otherwise.
                    g.fill(Rectangle2D.Double(2.0 * k, 3.0 * k, 5.0 * k, 12.0 * k))
                else
                    g.fill(Rectangle2D.Double(11.0 * k, 3.0 * k, 5.0 * k, 12.0 * k))
            }
            "exportar" -> {
                g.draw(buildPath { trazarBandeja(k) })
                // Shaft from y 2 to 12 on the centre column x 9; trazarPuntaArriba adds its head.
                g.draw(Line2D.Double(9.0 * k, 2.0 * k, 9.0 * k, 12.0 * k))
                g.draw(buildPath { trazarPuntaArriba(k) })
            }
            "mapa" -> {
                // Mapa plegado con relleno verde y dos pliegues.
                g.color = Color(143, 181, 106)
                // The green fill goes first and the outline after, so the fill does not cover the
                // outline.
                g.fill(buildPath { trazarMapaPlegado(k) })
                g.color = Iconos.TINTA
                g.draw(buildPath { trazarMapa(k) })
                // The fold lines at x 7 and 11 are offset vertically by 2 units (2..14 and 4..16).
                g.draw(Line2D.Double(7.0 * k, 2.0 * k, 7.0 * k, 14.0 * k))
                g.draw(Line2D.Double(11.0 * k, 4.0 * k, 11.0 * k, 16.0 * k))
            }
            "ajustar" -> {
                // Cuatro esquinas alrededor de un rectángulo: ajustar a la vista.
                listOf(esquinaSuperiorIzquierda(k), esquinaSuperiorDerecha(k), esquinaInferiorDerecha(k), esquinaInferiorIzquierda(k)).forEach { g.draw(it) }
                // Inner rectangle 6..12 by 5..13, centred at (9, 9) among the four corner
                // brackets.
                g.draw(Rectangle2D.Double(6.0 * k, 5.0 * k, 6.0 * k, 8.0 * k))
            }
            "minimapa" -> {
                // Tablero con un inset (lo que ves, arriba a la derecha).
                g.stroke = BasicStroke((1.2 * k).toFloat())
                g.draw(Rectangle2D.Double(1.5 * k, 2.5 * k, 15.0 * k, 13.0 * k))
                g.color = Iconos.VERDE
                // Inset of 9..15.5 by 3.5..9 in the top right. The red viewport at 10.5..14 by
                // 4.5..7.5 sits inside it.
                g.fill(Rectangle2D.Double(9.0 * k, 3.5 * k, 6.5 * k, 5.5 * k))
                g.color = Color(211, 47, 47)
                g.draw(Rectangle2D.Double(10.5 * k, 4.5 * k, 3.5 * k, 3.0 * k))
            }
            "imagen" -> {
                // Paisaje enmarcado: insertar imagen en el mapa.
                g.draw(RoundRectangle2D.Double(2.0 * k, 3.0 * k, 14.0 * k, 12.0 * k, 2.0 * k, 2.0 * k))
                g.fill(buildPath { trazarMontanas(k) })
                // Sun disc of diameter 3, at 11..14 by 5..8 inside the frame.
                g.fill(Ellipse2D.Double(11.0 * k, 5.0 * k, 3.0 * k, 3.0 * k))
            }
            "duplicar" -> {
                // Dos piezas solapadas: copiar y pegar.
                g.draw(RoundRectangle2D.Double(2.5 * k, 2.5 * k, 9.0 * k, 9.0 * k, 2.0 * k, 2.0 * k))
                // The second square is offset by 4 units on both axes, so the two 9-unit squares
                // share a 5×5 area.
                g.draw(RoundRectangle2D.Double(6.5 * k, 6.5 * k, 9.0 * k, 9.0 * k, 2.0 * k, 2.0 * k))
            }
            "invertir" -> {
                // Cuadro con una forma rellena: invertir.
                g.fill(buildPath { trazarTrianguloRecto(k) })
                g.draw(Rectangle2D.Double(2.0 * k, 2.0 * k, 14.0 * k, 14.0 * k))
            }
            "adelante", "atras" -> {
                // Flecha de navegación, reflejada según la dirección.
                val dentroAtras = nombre == "atras"
                g.stroke = BasicStroke((1.8 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                // dentroAtras goes to both helpers, which set the orientation. The 1.8 pen stays
                // on g afterwards.
                g.draw(buildPath { trazarAstaFlecha(k, dentroAtras) })
                g.draw(buildPath { trazarPuntaFlecha(k, dentroAtras) })
            }
            "capas" -> {
                // Pila de dos rombos.
                fun rombo(dy: Double): Shape = Path2D.Double().apply {
                    // Diamond vertices are (9, 3+dy), (15, 6+dy), (9, 9+dy) and (3, 6+dy): 12
                    // wide, 6 tall, shifted down by dy grid units.
                    moveTo(9.0 * k, (3 + dy) * k); lineTo(15.0 * k, (6 + dy) * k)
                    lineTo(9.0 * k, (9 + dy) * k); lineTo(3.0 * k, (6 + dy) * k); closePath()
                }
                g.color = Color(143, 181, 106)
                // The lower layer (dy 6, y 9..15) is filled green and then outlined. The upper
                // layer (y 3..9) follows and meets it only at the point (9, 9).
                g.fill(rombo(6.0)); g.color = Iconos.TINTA; g.draw(rombo(6.0))
                g.color = Color(255, 255, 255)
                // White fill, then an ink outline for the top layer; ink is the last color left on
                // g.
                g.fill(rombo(0.0)); g.color = Iconos.TINTA; g.draw(rombo(0.0))
            }
            "datos" -> {
                // Hoja de atributos con filas de valor.
                g.draw(RoundRectangle2D.Double(2.5 * k, 2.0 * k, 13.0 * k, 14.0 * k, 2.0 * k, 2.0 * k))
                g.stroke = BasicStroke((1.2 * k).toFloat())
                // Three rows at y 6, 9.5 and 13. Each has a 1.8-unit dot centred at (5.4, y) and a
                // line from 8 to 13.5.
                for (y in listOf(6.0, 9.5, 13.0)) {
                    g.fill(Ellipse2D.Double(4.5 * k, (y - 0.9) * k, 1.8 * k, 1.8 * k))
                    g.draw(Line2D.Double(8.0 * k, y * k, 13.5 * k, y * k))
                }
            }
            "globo" -> {
                // Globo terráqueo con meridiano y ecuador.
                g.draw(Ellipse2D.Double(2.0 * k, 2.0 * k, 14.0 * k, 14.0 * k))
                // A narrower ellipse with the same height and centre serves as the meridian, and
                // the line at y 9 as the equator.
                g.draw(Ellipse2D.Double(5.5 * k, 2.0 * k, 7.0 * k, 14.0 * k))
                g.draw(Line2D.Double(2.0 * k, 9.0 * k, 16.0 * k, 9.0 * k))
                // A translucent green (alpha 110) over the lower right lets the outlines show
                // through.
                g.color = Color(46, 125, 50, 110)
                g.fill(Ellipse2D.Double(8.0 * k, 9.5 * k, 5.0 * k, 4.0 * k))
            }
            "nube" -> {
                g.draw(buildPath { trazarNube(k) })
            }
            "rayo" -> {
                g.color = Color(230, 155, 34)
                g.fill(buildPath { trazarRayo(k) })
            }
            "linea" -> {
                // Línea diagonal.
                g.draw(Line2D.Double(2.0 * k, 15.0 * k, 16.0 * k, 3.0 * k))
            }
            "magia" -> {
                // Varita con destellos.
                g.draw(Line2D.Double(3.0 * k, 15.0 * k, 12.0 * k, 6.0 * k))
                g.color = Color(230, 155, 34)
                // Each pair is the (x, y) of a sparkle. The helper's parameter order is x, k, y.
                listOf(14.0 to 3.0, 16.0 to 8.0, 9.0 to 2.0).forEach { (x, y) ->
                    g.fill(buildPath { trazarDestello(x, k, y) })
                }
            }
            "texto" -> {
                // Font size is 15 grid units, truncated to whole points by toInt(): s = 36 gives
                // 30, and s = 27 gives 22.5, which becomes 22.
                g.font = java.awt.Font(java.awt.Font.SERIF, java.awt.Font.BOLD, (15 * k).toInt())
                // drawString treats y as the baseline, so the letter sits on y 15 and rises above
                // it.
                g.drawString("T", (4.5 * k).toFloat(), (15.0 * k).toFloat())
            }
            "serie" -> {
                // Pila de copias, como los mosaicos de una serie.
                g.color = Color(230, 245, 192)
                // Offsets of 0, 2.5 and 5 move each copy right and up by the same amount. The
                // copies are painted in that order, so the last one, at (7, 1), lies on top. Each
                // copy is filled before it is outlined, so it hides the outlines of the copies
                // under it.
                for (d in listOf(0 to 0.0, 1 to 2.5, 2 to 5.0)) {
                    g.color = Color(230, 245, 192)
                    g.fill(Rectangle2D.Double((2 + d.second) * k, (6 - d.second) * k, 9.0 * k, 11.0 * k))
                    g.color = Iconos.TINTA
                    g.draw(Rectangle2D.Double((2 + d.second) * k, (6 - d.second) * k, 9.0 * k, 11.0 * k))
                }
                g.color = Color(230, 155, 34)
                g.fill(buildPath { trazarRayoChico(k) })
            }
            "zoom_caja" -> {
                // Lupa dentro de un cuadro dibujado: zoom a un área.
                g.stroke = BasicStroke((1.2 * k).toFloat(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    1f, floatArrayOf((2.2 * k).toFloat(), (1.6 * k).toFloat()), 0f)
                g.draw(Rectangle2D.Double(1.5 * k, 1.5 * k, 10.0 * k, 8.0 * k))
                // Back to a solid pen so the magnifier is not dashed.
                g.stroke = BasicStroke((1.5 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                g.draw(Ellipse2D.Double(7.0 * k, 7.0 * k, 7.0 * k, 7.0 * k))
                g.draw(Line2D.Double(13.0 * k, 13.0 * k, 17.0 * k, 17.0 * k))
                // The plus bars run 8.8 to 12.2, centred on (10.5, 10.5), which is the lens centre
                // (7 + 7/2).
                g.draw(Line2D.Double(8.8 * k, 10.5 * k, 12.2 * k, 10.5 * k))   // "+"
                g.draw(Line2D.Double(10.5 * k, 8.8 * k, 10.5 * k, 12.2 * k))
            }
            "limpiar" -> {
                // Cuadro punteado tachado con una cruz: quitar la selección.
                g.stroke = BasicStroke((1.2 * k).toFloat(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    1f, floatArrayOf((2.2 * k).toFloat(), (1.6 * k).toFloat()), 0f)
                g.draw(Rectangle2D.Double(1.5 * k, 1.5 * k, 12.0 * k, 10.0 * k))
                g.stroke = BasicStroke((1.8 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                g.color = Iconos.LADRILLO
                // The cross covers 10..16.5 both ways. It overlaps the dashed box (1.5..13.5 by
                // 1.5..11.5) at its lower right corner and is painted over it.
                g.draw(Line2D.Double(10.0 * k, 10.0 * k, 16.5 * k, 16.5 * k))
                g.draw(Line2D.Double(16.5 * k, 10.0 * k, 10.0 * k, 16.5 * k))
            }
            "tema" -> {
                // Paleta de pintor: superficie, manchas de color y huecos.
                g.color = Color(215, 204, 200)
                g.fill(Ellipse2D.Double(1.5 * k, 2.5 * k, 15.0 * k, 13.0 * k))
                g.color = Iconos.TINTA
                g.stroke = BasicStroke((1.1 * k).toFloat())
                g.draw(Ellipse2D.Double(1.5 * k, 2.5 * k, 15.0 * k, 13.0 * k))
                // Spot centres are matched by index with the color list below. Both lists hold
                // four entries; a longer color list would throw IndexOutOfBoundsException at
                // manchas[i].
                val manchas = listOf(
                    5.0 to 6.0, 9.0 to 4.5, 13.0 to 6.5, 12.5 to 11.0,
                )
                listOf(Iconos.VERDE, Iconos.AZUL, Iconos.LADRILLO, Color(249, 168, 37))
                    .forEachIndexed { i, color ->
                        g.color = color
                        // Each spot is a disc of diameter 3.2 centred on its pair: (9, 4.5) gives
                        // 7.4..10.6 by 2.9..6.1.
                        g.fill(Ellipse2D.Double(
                            (manchas[i].first - 1.6) * k, (manchas[i].second - 1.6) * k,
                            3.2 * k, 3.2 * k))
                    }
                g.color = Color.WHITE
                // A white disc at 5..8.5 by 10..13.5, painted last, covers the palette surface
                // there.
                g.fill(Ellipse2D.Double(5.0 * k, 10.0 * k, 3.5 * k, 3.5 * k))
            }
            "leyenda" -> {
                // Muestras de leyenda con sus rótulos.
                g.color = Color(143, 181, 106)
                g.fill(Rectangle2D.Double(2.0 * k, 3.0 * k, 5.0 * k, 4.0 * k))
                g.color = Iconos.AZUL
                g.draw(Line2D.Double(2.0 * k, 12.0 * k, 7.0 * k, 12.0 * k))
                g.color = Iconos.TINTA
                g.stroke = BasicStroke((1.2 * k).toFloat())
                // The label lines at y 5 and 12 line up with the green swatch (3..7) and with the
                // blue sample line.
                g.draw(Line2D.Double(9.0 * k, 5.0 * k, 16.0 * k, 5.0 * k))
                g.draw(Line2D.Double(9.0 * k, 12.0 * k, 16.0 * k, 12.0 * k))
            }
            "tijera" -> {
                // Tijeras abiertas: cortar.
                g.draw(Ellipse2D.Double(2.0 * k, 11.0 * k, 5.0 * k, 5.0 * k))
                g.draw(Ellipse2D.Double(11.0 * k, 11.0 * k, 5.0 * k, 5.0 * k))
                // The two blade lines cross at about (9, 7.7), above the rings.
                g.draw(Line2D.Double(6.0 * k, 12.0 * k, 13.0 * k, 2.0 * k))
                g.draw(Line2D.Double(12.0 * k, 12.0 * k, 5.0 * k, 2.0 * k))
            }
            "rectangulo" -> {
                g.draw(Rectangle2D.Double(2.5 * k, 4.0 * k, 13.0 * k, 10.0 * k))
            }
            "insertar" -> {
                // Cuadro redondeado con un signo más.
                g.draw(RoundRectangle2D.Double(2.0 * k, 2.0 * k, 14.0 * k, 14.0 * k, 3.0 * k, 3.0 * k))
                // Heavier pen only for the plus, whose bars run 5.5 to 12.5, centred on (9, 9).
                g.stroke = BasicStroke((2.0 * k).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                g.draw(Line2D.Double(9.0 * k, 5.5 * k, 9.0 * k, 12.5 * k))
                g.draw(Line2D.Double(5.5 * k, 9.0 * k, 12.5 * k, 9.0 * k))
            }
            "al_frente", "al_fondo" -> {
                // Dos formas apiladas: la de delante se trae o se baja.
                fun detras(x: Double, y: Double) =
                    g.draw(Rectangle2D.Double(x * k, y * k, 8.0 * k, 8.0 * k))
                fun delante(x: Double, y: Double) =
                    g.fill(Rectangle2D.Double(x * k, y * k, 8.0 * k, 8.0 * k))
                // In both cases the square at (7.5, 2.5) is painted last and owns the 3 × 3.5
                // overlap. For al_frente it is solid ink over an outlined square. For al_fondo the
                // lower square is solid and the upper one is white with an outline.
                if (nombre == "al_frente") { detras(2.5, 7.0); delante(7.5, 2.5) }
                else { g.fill(Rectangle2D.Double(2.5 * k, 7.0 * k, 8.0 * k, 8.0 * k))
                       // The white fill hides the corner of the solid square beneath it before the
                       // outline goes on.
                       g.color = Color.WHITE
                       g.fill(Rectangle2D.Double(7.5 * k, 2.5 * k, 8.0 * k, 8.0 * k))
                       g.color = Iconos.TINTA
                       g.draw(Rectangle2D.Double(7.5 * k, 2.5 * k, 8.0 * k, 8.0 * k)) }
            }
            "identificar" -> {
                // Círculo "i": información de un elemento.
                g.draw(Ellipse2D.Double(2.0 * k, 2.0 * k, 14.0 * k, 14.0 * k))
                // The dot of the i is centred at (9, 5.5); trazarAstaDeI adds the stem.
                g.fill(Ellipse2D.Double(8.0 * k, 4.5 * k, 2.0 * k, 2.0 * k))
                g.draw(buildPath { trazarAstaDeI(k) })
            }
            "revisar" -> {
                // Marca de validación.
                g.draw(buildPath { trazarMarcaValidacion(k) })
            }
            "plantillas" -> {
                // Bloc con pestaña: mapas guardados, prediseñados.
                g.draw(Rectangle2D.Double(2.0 * k, 2.0 * k, 14.0 * k, 14.0 * k))
                g.fill(Rectangle2D.Double(11.0 * k, 2.0 * k, 5.0 * k, 14.0 * k))        // pestaña
                g.color = Color(143, 181, 106)
                // Painted after the ink tab, the green sheet stops at x 10, one unit short of the
                // tab at 11.
                g.fill(Rectangle2D.Double(3.0 * k, 3.0 * k, 7.0 * k, 12.0 * k))        // hoja prediseñada
            }
            "vista_mapa" -> {
                // Lienzo con un cuadro de miniatura: vista completa / navegador.
                g.draw(buildPath { trazarVistaMapa(k) })
                g.draw(buildPath { trazarPlieguesVistaMapa(k) })
            }
            "relleno" -> {
                // Bote con chorreo: relleno de color.
                g.draw(buildPath { trazarBote(k) })
                g.draw(buildPath { trazarAsaBote(k) })
                g.fill(buildPath { trazarGota(k) })
            }
            "borrar" -> {
                // Pieza partida: el segmento se corta y elimina.
                g.draw(buildPath { trazarTapaPapelera(k) })
                g.draw(buildPath { trazarAsaPapelera(k) })
                g.draw(buildPath { trazarCuerpoPapelera(k) })
                g.draw(buildPath { trazarRayaPapelera(k) })
            }
            "alfiler" -> {
                // Alfiler rojo: marcar en el mapa.
                g.color = Color(211, 47, 47)
                // The point goes first, then the round head over its top, then a white centre at
                // (9, 6.5), which is the same centre as the head.
                g.fill(buildPath { trazarPuntaAlfiler(k) })
                g.fill(Ellipse2D.Double(4.0 * k, 1.5 * k, 10.0 * k, 10.0 * k))
                g.color = Color.WHITE
                g.fill(Ellipse2D.Double(7.0 * k, 4.5 * k, 4.0 * k, 4.0 * k))
            }
            "bombilla" -> {
                // Bombilla encendida con casquillo.
                g.color = Color(249, 168, 37)
                g.fill(Ellipse2D.Double(4.0 * k, 1.5 * k, 10.0 * k, 10.0 * k))
                // The socket starts at y 10, inside the bulb disc (1.5..11.5), so in one color the
                // two merge into a single shape.
                g.fill(Rectangle2D.Double(6.5 * k, 10.0 * k, 5.0 * k, 3.0 * k))
                g.color = Iconos.TINTA
                g.stroke = BasicStroke((1.3 * k).toFloat())
                // Two base lines that shrink from 5 units to 3 under the socket.
                g.draw(Line2D.Double(6.5 * k, 14.0 * k, 11.5 * k, 14.0 * k))
                g.draw(Line2D.Double(7.5 * k, 16.0 * k, 10.5 * k, 16.0 * k))
            }
            "atributos" -> {
                // Tabla con celdas: editar atributos de un elemento.
                g.stroke = BasicStroke((1.2 * k).toFloat())
                g.draw(Rectangle2D.Double(1.5 * k, 2.0 * k, 10.0 * k, 12.0 * k))
                g.draw(Line2D.Double(1.5 * k, 6.0 * k, 11.5 * k, 6.0 * k))
                g.draw(Line2D.Double(1.5 * k, 10.0 * k, 11.5 * k, 10.0 * k))
                g.draw(Line2D.Double(6.0 * k, 2.0 * k, 6.0 * k, 14.0 * k))
                g.color = Iconos.LADRILLO
                // The funnel is drawn after the table, so it sits over the grid lines.
                g.fill(buildPath { trazarEmbudo(k) })
            }
            "telefono" -> {
                // Celular: simular en el móvil.
                g.draw(RoundRectangle2D.Double(5.0 * k, 1.5 * k, 8.0 * k, 15.0 * k, 2.5 * k, 2.5 * k))
                // Button of diameter 1.6 centred at (9, 14), near the bottom of the 1.5..16.5
                // body.
                g.fill(Ellipse2D.Double(8.2 * k, 13.2 * k, 1.6 * k, 1.6 * k))
            }
            "franja" -> {
                // Perspectiva: la franja del ojo recorriendo el mapa.
                g.color = Color(224, 36, 36, 70)
                // The corner arc of 8 equals the height of 8, so the band has fully round ends.
                // Alpha 70 keeps it translucent under the blue curve.
                g.fill(RoundRectangle2D.Double(1.0 * k, 5.0 * k, 16.0 * k, 8.0 * k, 8.0 * k, 8.0 * k))
                g.color = Iconos.AZUL
                g.draw(buildPath { trazarCurvaEnS(k) })
            }
            else -> g.draw(Rectangle2D.Double(3.0 * k, 3.0 * k, 12.0 * k, 12.0 * k))
        }
    }

    // Crea un trazo nuevo y lo deja construir por el bloque.
    private fun buildPath(bloque: Path2D.Double.() -> Unit): Path2D.Double =
        Path2D.Double().apply(bloque)

}
