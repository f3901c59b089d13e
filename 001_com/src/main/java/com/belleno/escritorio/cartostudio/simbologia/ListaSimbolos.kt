/*
 * Builds the fixed catalogue of map symbols. Each Simbolo pairs an id, a display label and a
 * Categoria with an ordered list of parts, and each part is a call to color, claro, propio (which
 * also takes a colour) or trazo (which also takes a number) on one shape. Shapes come from the
 * geometry helpers of Simbolos, straight from java.awt.geom classes, or from lambdas whose
 * receiver gets subpaths through moveTo, lineTo, quadTo, append and closePath. All coordinates
 * share one unit cell around the origin, laid out with y growing downward, so trunks and bases sit
 * at positive y and crowns and roofs at negative y. The object keeps no state, and callers get the
 * catalogue by invoking it as a function.
 */
package com.belleno.escritorio.cartostudio.simbologia

import com.belleno.escritorio.cartostudio.simbologia.Simbolos.AGUA
import com.belleno.escritorio.cartostudio.simbologia.Simbolos.Categoria
import com.belleno.escritorio.cartostudio.simbologia.Simbolos.FUEGO
import com.belleno.escritorio.cartostudio.simbologia.Simbolos.Simbolo
import com.belleno.escritorio.cartostudio.simbologia.Simbolos.TRONCO
import com.belleno.escritorio.cartostudio.simbologia.Simbolos.circulo
import com.belleno.escritorio.cartostudio.simbologia.Simbolos.claro
import com.belleno.escritorio.cartostudio.simbologia.Simbolos.color
import com.belleno.escritorio.cartostudio.simbologia.Simbolos.conifera
import com.belleno.escritorio.cartostudio.simbologia.Simbolos.estrella
import com.belleno.escritorio.cartostudio.simbologia.Simbolos.latifoliada
import com.belleno.escritorio.cartostudio.simbologia.Simbolos.linea
import com.belleno.escritorio.cartostudio.simbologia.Simbolos.p
import com.belleno.escritorio.cartostudio.simbologia.Simbolos.poligono
import com.belleno.escritorio.cartostudio.simbologia.Simbolos.propio
import com.belleno.escritorio.cartostudio.simbologia.Simbolos.rect
import com.belleno.escritorio.cartostudio.simbologia.Simbolos.regular
import com.belleno.escritorio.cartostudio.simbologia.Simbolos.trazo
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Catálogo de símbolos predefinidos, agrupados por categoría.
 *
 * Las coordenadas están en una celda unitaria centrada en el origen (de -0.5 a 0.5).
 */
internal object ListaSimbolos : () -> List<Simbolo> {
    /**
     * Expression body, so every call evaluates the whole listOf again and returns a new list of
     * new Simbolo objects. Entries are not grouped by category: FORESTAL, INFRAESTRUCTURA,
     * NATURALES and TOPOGRAFIA entries appear again after the first TOPOGRAFIA run, so grouping
     * has to come from each Simbolo's Categoria, not its position. All ids are distinct. The
     * .apply { transform(...) } calls move the shape returned by a helper in place. triangulo and
     * vertice_gnss both use the same 0.08 shift, so their triangles coincide.
     */
    override fun invoke(): List<Simbolo> = listOf(
        Simbolo("circulo", "Círculo", Categoria.BASICOS, listOf(
            color(circulo(0.0, 0.0, 0.5)))),
        Simbolo("cuadrado", "Cuadrado", Categoria.BASICOS, listOf(
            color(rect(-0.45, -0.45, 0.9, 0.9)))),
        Simbolo("triangulo", "Triángulo", Categoria.BASICOS, listOf(
            color(regular(3, 0.56, -PI / 2).apply { transform(AffineTransform.getTranslateInstance(0.0, 0.08)) }))),
        Simbolo("rombo", "Rombo", Categoria.BASICOS, listOf(
            color(poligono(0.0, -0.5, 0.5, 0.0, 0.0, 0.5, -0.5, 0.0)))),
        Simbolo("estrella", "Estrella", Categoria.BASICOS, listOf(
            color(estrella(5, 0.52, 0.22)))),
        Simbolo("pentagono", "Pentágono", Categoria.BASICOS, listOf(
            color(regular(5, 0.52)))),
        Simbolo("hexagono", "Hexágono", Categoria.BASICOS, listOf(
            color(regular(6, 0.50, 0.0)))),
        Simbolo("cruz", "Cruz", Categoria.BASICOS, listOf(
            color(poligono(-0.14, -0.5, 0.14, -0.5, 0.14, -0.14, 0.5, -0.14, 0.5, 0.14, 0.14, 0.14, 0.14, 0.5, -0.14, 0.5, -0.14, 0.14, -0.5, 0.14, -0.5, -0.14, -0.14, -0.14)))),
        Simbolo("equis", "Equis", Categoria.BASICOS, listOf(
            color(poligono(-0.5, -0.36, -0.36, -0.5, 0.0, -0.14, 0.36, -0.5, 0.5, -0.36, 0.14, 0.0, 0.5, 0.36, 0.36, 0.5, 0.0, 0.14, -0.36, 0.5, -0.5, 0.36, -0.14, 0.0)))),
        Simbolo("anillo", "Anillo", Categoria.BASICOS, listOf(
            color(p {
                // Circle of radius 0.5 centred on the origin. Passing false keeps it a separate
                // subpath instead of joining it to a previous point.
                append(Ellipse2D.Double(-0.5, -0.5, 1.0, 1.0), false)
                // Inner circle of radius 0.3, also centred, so the band between the two circles is
                // 0.2 wide.
                append(Ellipse2D.Double(-0.3, -0.3, 0.6, 0.6), false)
                // Under even-odd a point inside both circles is crossed twice and counts as
                // outside, which leaves a ring. Both ellipses are traced the same way round, so
                // non-zero winding would fill the inner disc too.
                windingRule = Path2D.WIND_EVEN_ODD
            }))),
        Simbolo("diana", "Punto de control", Categoria.BASICOS, listOf(
            color(p {
                append(Ellipse2D.Double(-0.5, -0.5, 1.0, 1.0), false)
                // Inner radius 0.32 leaves a band 0.18 wide, with a gap around the centre dot that
                // is added as the second part.
                append(Ellipse2D.Double(-0.32, -0.32, 0.64, 0.64), false)
                windingRule = Path2D.WIND_EVEN_ODD
            }),
            color(circulo(0.0, 0.0, 0.15)))),
        Simbolo("marcador", "Marcador", Categoria.BASICOS, listOf(
            color(p {
                // Pin outline starts at its tip (0, 0.5), the bottom of the cell, and climbs the
                // left side.
                moveTo(0.0, 0.5)
                lineTo(-0.32, -0.05)
                // Quadratic through control (-0.36, -0.5) to the top centre. At t = 0.5 it passes
                // x = 0.25·(-0.32) + 0.5·(-0.36) + 0 = -0.26, which rounds the head's left
                // shoulder.
                quadTo(-0.36, -0.5, 0.0, -0.5)
                // Mirror of the previous curve with x negated, keeping the pin symmetric about x =
                // 0.
                quadTo(0.36, -0.5, 0.32, -0.05)
                // Closing adds the straight right edge from (0.32, -0.05) back to the tip. The
                // claro circle centred at (0, -0.15) falls inside the head.
                closePath()
            }),
            claro(circulo(0.0, -0.15, 0.13)))),

        Simbolo("bandera", "Bandera", Categoria.BASICOS, listOf(
            propio(rect(-0.34, -0.5, 0.07, 1.0), TRONCO),
            color(poligono(-0.27, -0.5, 0.42, -0.32, -0.27, -0.12)))),

        Simbolo("arbol", "Árbol", Categoria.FORESTAL, listOf(
            propio(rect(-0.05, 0.2, 0.1, 0.3), TRONCO),
            color(latifoliada(0.0, -0.12, 0.33)))),
        Simbolo("conifera", "Conífera", Categoria.FORESTAL, listOf(
            propio(rect(-0.05, 0.34, 0.1, 0.16), TRONCO),
            color(conifera()))),
        Simbolo("latifoliada", "Latifoliada", Categoria.FORESTAL, listOf(
            propio(poligono(
                -0.05, 0.5,
                -0.04, 0.12,
                -0.16, 0.0,
                -0.13, -0.02,
                -0.02, 0.07,
                0.0, -0.05,
                0.02, 0.07,
                0.13, -0.02,
                0.16, 0.0,
                0.04, 0.12,
                0.05, 0.5
            ), TRONCO),
            color(latifoliada(0.0, -0.16, 0.3)))),
        Simbolo("arbol_inventario", "Árbol inventariado", Categoria.FORESTAL, listOf(
            color(circulo(0.0, 0.0, 0.5)),
            claro(circulo(0.0, 0.0, 0.2)))),
        Simbolo("tocon", "Tocón", Categoria.FORESTAL, listOf(
            propio(p {
                // Stump sides run at x = ±0.36 from y -0.12 down to 0.3.
                moveTo(-0.36, -0.12)
                lineTo(-0.36, 0.3)
                // The root flare widens by 0.12 on each side over 0.16 of height, down to the base
                // line at y 0.46.
                lineTo(-0.48, 0.46)
                lineTo(0.48, 0.46)
                lineTo(0.36, 0.3)
                lineTo(0.36, -0.12)
                // The top edge is closed straight at y -0.12. That is the vertical centre of the
                // next ellipse (-0.28 + 0.32 / 2), and the ellipse's width of 0.72 equals the
                // stump's, so the ellipse covers the edge as the cut face.
                closePath()
            }, TRONCO),
            color(Ellipse2D.Double(-0.36, -0.28, 0.72, 0.32)),
            trazo(Ellipse2D.Double(-0.20, -0.20, 0.40, 0.16), 0.6))),
        Simbolo("regeneracion", "Regeneración", Categoria.FORESTAL, listOf(
            color(p {
                // Three seedlings at x = -0.3, 0 and 0.3, each a separate closed triangle within
                // one shape.
                for (x in listOf(-0.3, 0.0, 0.3)) {
                    moveTo(x, -0.1)
                    // Base at y 0.3 runs from x + 0.15 to x - 0.15, so it is 0.3 wide. With 0.3
                    // spacing the bases meet exactly: x = -0.3 gives -0.45 to -0.15 and x = 0
                    // gives -0.15 to 0.15, a row from -0.45 to 0.45.
                    lineTo(x + 0.15, 0.3)
                    lineTo(x - 0.15, 0.3)
                    // Closing each triangle before the next moveTo keeps them apart instead of
                    // drawing one zigzag.
                    closePath()
                }
            }))),
        Simbolo("bosque", "Bosque", Categoria.FORESTAL, listOf(
            propio(rect(-0.27, 0.30, 0.06, 0.20), TRONCO),
            propio(rect(0.21, 0.30, 0.06, 0.20), TRONCO),
            color(conifera(-0.24, 0.72)),
            color(conifera(0.24, 0.72)),
            propio(rect(-0.03, 0.26, 0.06, 0.24), TRONCO),
            color(conifera(0.0, 0.90).apply { transform(AffineTransform.getTranslateInstance(0.0, -0.06)) }))),
        Simbolo("parcela", "Parcela", Categoria.FORESTAL, listOf(
            color(p {
                // Outer square of side 1.0 covering the whole cell, with rect's arguments read as
                // x, y, width and height like the java.awt.geom constructors used here.
                append(rect(-0.5, -0.5, 1.0, 1.0), false)
                // Inner square of side 0.8, so under the even-odd rule below the frame is 0.1
                // thick.
                append(rect(-0.4, -0.4, 0.8, 0.8), false)
                windingRule = Path2D.WIND_EVEN_ODD
            }),
            color(circulo(0.0, 0.0, 0.1)))),
        Simbolo("parcela_circular", "Parcela circular", Categoria.FORESTAL, listOf(
            color(p {
                append(Ellipse2D.Double(-0.5, -0.5, 1.0, 1.0), false)
                // Inner radius 0.4 gives a ring 0.1 thick, the same proportions as the square
                // frame of parcela.
                append(Ellipse2D.Double(-0.4, -0.4, 0.8, 0.8), false)
                windingRule = Path2D.WIND_EVEN_ODD
            }),
            color(circulo(0.0, 0.0, 0.1)))),
        Simbolo("rodal", "Rodal", Categoria.FORESTAL, listOf(
            color(poligono(-0.45, -0.20, -0.10, -0.48, 0.42, -0.30, 0.46, 0.22, 0.05, 0.46, -0.40, 0.30)),
            claro(conifera(0.0, 0.50).apply { transform(AffineTransform.getTranslateInstance(0.0, 0.02)) }))),
        Simbolo("vivero", "Vivero", Categoria.FORESTAL, listOf(
            color(rect(-0.48, 0.18, 0.96, 0.30)),
            color(p {
                // Same three x positions as regeneracion, but the seedlings are narrower and
                // taller.
                for (x in listOf(-0.3, 0.0, 0.3)) {
                    moveTo(x, -0.3)
                    // Base half-width 0.08 at y 0.18, the top of the seedbed rect(-0.48, 0.18,
                    // 0.96, 0.30), so each seedling stands on the bed. Unlike regeneracion,
                    // neighbouring bases leave gaps of 0.14.
                    lineTo(x + 0.08, 0.18)
                    lineTo(x - 0.08, 0.18)
                    closePath()
                }
            }))),
        Simbolo("aserradero", "Aserradero", Categoria.FORESTAL, listOf(
            color(p {
                // Hoja de sierra: dientes alternando dos radios, con agujero central.
                for (k in 0 until 16) {
                    // Even k lands on tooth tips at radius 0.5 and odd k on gullets at 0.4, so 16
                    // vertices give 8 teeth.
                    val r = if (k % 2 == 0) 0.5 else 0.4
                    // A step of PI / 8 (22.5°) reaches the full circle at k = 16 without repeating
                    // the start. For example, k = 1 gives (0.4·cos 22.5°, 0.4·sin 22.5°) ≈ (0.370,
                    // 0.153).
                    val a = k * PI / 8
                    // The first vertex starts the subpath at (0.5, 0), and every later one adds a
                    // straight edge.
                    if (k == 0) moveTo(r * cos(a), r * sin(a)) else lineTo(r * cos(a), r * sin(a))
                }
                // Closing draws the edge from k = 15 (radius 0.4 at 337.5°) back to (0.5, 0),
                // which completes the eighth tooth.
                closePath()
                // Hole of radius 0.1 appended as its own subpath after the outline is closed.
                // Under even-odd it stays empty.
                append(Ellipse2D.Double(-0.1, -0.1, 0.2, 0.2), false)
                windingRule = Path2D.WIND_EVEN_ODD
            }))),
        Simbolo("incendio", "Incendio", Categoria.FORESTAL, listOf(
            propio(p {
                // Outer flame tip at the top of the cell.
                moveTo(0.0, -0.5)
                // The right side bulges through control (0.45, -0.1) to the base corner (0.3,
                // 0.5). Its midpoint is x = 0.5·0.45 + 0.25·0.3 = 0.3 and y = 0.25·(-0.5) +
                // 0.5·(-0.1) + 0.25·0.5 = -0.05.
                quadTo(0.45, -0.1, 0.3, 0.5)
                lineTo(-0.3, 0.5)
                // Mirror curve back to the tip, so the flame is symmetric about x = 0.
                quadTo(-0.45, -0.1, 0.0, -0.5)
                closePath()
            }, FUEGO),
            color(p {
                // Inner flame built the same way at smaller scale: tip at y -0.1, base corners at
                // ±0.14 and controls at ±0.22.
                moveTo(0.0, -0.1)
                quadTo(0.22, 0.15, 0.14, 0.5)
                // Shares the base line y 0.5 with the outer flame, so both tongues rise from the
                // same ground.
                lineTo(-0.14, 0.5)
                quadTo(-0.22, 0.15, 0.0, -0.1)
                closePath()
            }))),

        Simbolo("torre", "Torre de vigilancia", Categoria.FORESTAL, listOf(
            color(poligono(-0.20, -0.50, 0.20, -0.50, 0.26, -0.30, -0.26, -0.30)),
            trazo(linea(-0.20, -0.30, -0.34, 0.50, 0.34, 0.50, 0.20, -0.30), 1.4),
            trazo(linea(-0.26, 0.0, 0.26, 0.0), 1.2),
            trazo(linea(-0.23, -0.15, 0.30, 0.25, -0.30, 0.25, 0.23, -0.15), 0.9))),
        Simbolo("campamento", "Campamento", Categoria.FORESTAL, listOf(
            color(poligono(0.0, -0.46, 0.5, 0.42, -0.5, 0.42)),
            claro(poligono(0.0, 0.0, 0.16, 0.42, -0.16, 0.42)),
            trazo(linea(0.0, -0.46, -0.06, -0.56), 1.0))),

        Simbolo("casa", "Casa", Categoria.INFRAESTRUCTURA, listOf(
            color(poligono(0.0, -0.48, 0.5, -0.02, 0.36, -0.02, 0.36, 0.46, -0.36, 0.46, -0.36, -0.02, -0.5, -0.02)),
            claro(rect(-0.08, 0.14, 0.16, 0.32)))),
        Simbolo("escuela", "Escuela", Categoria.INFRAESTRUCTURA, listOf(
            color(poligono(-0.46, 0.0, 0.0, -0.30, 0.46, 0.0, 0.46, 0.48, -0.46, 0.48)),
            trazo(linea(0.0, -0.30, 0.0, -0.52), 1.0),
            color(poligono(0.0, -0.52, 0.22, -0.46, 0.0, -0.40)),
            claro(rect(-0.10, 0.18, 0.20, 0.30)))),
        Simbolo("hospital", "Hospital", Categoria.INFRAESTRUCTURA, listOf(
            color(RoundRectangle2D.Double(-0.47, -0.47, 0.94, 0.94, 0.20, 0.20)),
            claro(poligono(-0.10, -0.34, 0.10, -0.34, 0.10, -0.10, 0.34, -0.10, 0.34, 0.10, 0.10, 0.10, 0.10, 0.34, -0.10, 0.34, -0.10, 0.10, -0.34, 0.10, -0.34, -0.10, -0.10, -0.10)))),

        Simbolo("iglesia", "Iglesia", Categoria.INFRAESTRUCTURA, listOf(
            color(poligono(-0.30, 0.48, -0.30, -0.05, 0.0, -0.30, 0.30, -0.05, 0.30, 0.48)),
            color(poligono(-0.04, -0.30, -0.04, -0.40, -0.12, -0.40, -0.12, -0.46, -0.04, -0.46, -0.04, -0.54, 0.04, -0.54, 0.04, -0.46, 0.12, -0.46, 0.12, -0.40, 0.04, -0.40, 0.04, -0.30)))),
        Simbolo("puente", "Puente", Categoria.INFRAESTRUCTURA, listOf(
            color(p {
                // Deck top edge at y -0.3 across the full width. The trazo line that follows
                // retraces it.
                moveTo(-0.5, -0.3)
                lineTo(0.5, -0.3)
                lineTo(0.5, 0.4)
                // Piers end at x = ±0.36, so each pier is 0.14 wide.
                lineTo(0.36, 0.4)
                // Arch cut from (0.36, 0.4) to (-0.36, 0.4) with control (0, -0.1). Its peak at t
                // = 0.5 is y = 0.25·0.4 + 0.5·(-0.1) + 0.25·0.4 = 0.15, so solid deck remains from
                // y -0.3 to 0.15 above the opening.
                quadTo(0.0, -0.1, -0.36, 0.4)
                lineTo(-0.5, 0.4)
                closePath()
            }),
            trazo(linea(-0.50, -0.30, 0.50, -0.30), 1.0))),
        Simbolo("porton", "Portón", Categoria.INFRAESTRUCTURA, listOf(
            color(rect(-0.50, -0.40, 0.12, 0.88)),
            color(rect(0.38, -0.40, 0.12, 0.88)),
            trazo(linea(-0.38, -0.22, 0.38, -0.22, -0.38, 0.30, 0.38, 0.30, -0.38, -0.22), 1.2))),
        Simbolo("pozo", "Pozo", Categoria.INFRAESTRUCTURA, listOf(
            color(p {
                // Well box from x -0.3 to 0.3 and y 0.1 to 0.5.
                moveTo(-0.3, 0.1)
                lineTo(0.3, 0.1)
                lineTo(0.3, 0.5)
                lineTo(-0.3, 0.5)
                closePath()
                // Posts 0.06 wide just outside the box sides, spanning x -0.36 to -0.30 and 0.30
                // to 0.36, and running from y -0.5 down to 0.1 where the box begins. At the top
                // they meet the crossbar line at y -0.5, and the rope line hangs from there to the
                // box.
                append(rect(-0.36, -0.5, 0.06, 0.6), false)
                append(rect(0.30, -0.5, 0.06, 0.6), false)
            }),
            trazo(linea(-0.40, -0.50, 0.40, -0.50), 1.2),
            trazo(linea(0.0, -0.50, 0.0, 0.10), 1.0))),
        Simbolo("vehiculo", "Acceso vehicular", Categoria.INFRAESTRUCTURA, listOf(
            color(p {
                // Car body starts at the lower left corner (-0.46, 0.26).
                moveTo(-0.46, 0.26)
                lineTo(-0.46, 0.0)
                lineTo(-0.3, 0.0)
                // The cabin rises from y 0 to -0.24 with slanted sides, 0.36 wide at its roof.
                lineTo(-0.18, -0.24)
                lineTo(0.18, -0.24)
                lineTo(0.3, 0.0)
                lineTo(0.46, 0.0)
                lineTo(0.46, 0.26)
                // Closing draws the bottom edge at y 0.26, where the two wheel circles at x =
                // ±0.26 are centred.
                closePath()
            }),
            color(circulo(-0.26, 0.26, 0.13)),
            color(circulo(0.26, 0.26, 0.13)))),
        Simbolo("tanque", "Tanque de agua", Categoria.INFRAESTRUCTURA, listOf(
            color(rect(-0.34, -0.30, 0.68, 0.46)),
            trazo(linea(-0.26, 0.16, -0.34, 0.50), 1.0),
            trazo(linea(0.26, 0.16, 0.34, 0.50), 1.0),
            color(poligono(-0.38, -0.30, 0.0, -0.50, 0.38, -0.30)))),

        Simbolo("nacimiento", "Nacimiento de agua", Categoria.NATURALES, listOf(
            propio(circulo(0.0, 0.0, 0.5), AGUA),
            claro(p {
                // Drop inside the water circle, from its top point (0, -0.3) to its bottom point
                // (0, 0.25).
                moveTo(0.0, -0.3)
                // Both ends have x = 0, so the right side bows out only to x = 0.5·0.22 = 0.11 at
                // its midpoint.
                quadTo(0.22, 0.05, 0.0, 0.25)
                quadTo(-0.22, 0.05, 0.0, -0.3)
                closePath()
            }))),
        Simbolo("lago", "Lago o laguna", Categoria.NATURALES, listOf(
            color(p {
                // A single ellipse 1.0 wide and 0.64 tall (y -0.32 to 0.32). The claro wave line,
                // spanning x -0.22 to 0.26 and y -0.06 to 0.02, lies inside it.
                append(Ellipse2D.Double(-0.5, -0.32, 1.0, 0.64), false)
            }),
            claro(linea(-0.22, 0.02, -0.10, -0.06, 0.02, 0.02, 0.14, -0.06, 0.26, 0.02)))),
        Simbolo("humedal", "Humedal", Categoria.NATURALES, listOf(
            trazo(linea(-0.48, 0.30, 0.48, 0.30), 1.2),
            trazo(linea(-0.30, 0.42, 0.30, 0.42), 1.0),
            color(p {
                // Three reed blades at x = -0.2, 0 and 0.2.
                for (x in listOf(-0.2, 0.0, 0.2)) {
                    // Each blade is 0.06 wide at y 0.3, the height of the upper ground line, and
                    // tapers to a point at y -0.3.
                    moveTo(x - 0.03, 0.3)
                    lineTo(x, -0.3)
                    lineTo(x + 0.03, 0.3)
                    closePath()
                }
            }))),
        Simbolo("montana", "Cerro o montaña", Categoria.NATURALES, listOf(
            color(poligono(-0.50, 0.40, -0.12, -0.34, 0.06, -0.02, 0.20, -0.20, 0.50, 0.40)),
            claro(poligono(-0.12, -0.34, -0.20, -0.18, -0.12, -0.20, -0.04, -0.18)))),
        Simbolo("cascada", "Cascada", Categoria.NATURALES, listOf(
            propio(rect(-0.50, -0.46, 0.34, 0.18), TRONCO),
            propio(p {
                // The stream starts at y -0.28, the lower edge of rect(-0.50, -0.46, 0.34, 0.18)
                // read as x, y, width, height, so the water leaves from under the rock.
                moveTo(-0.3, -0.28)
                lineTo(-0.1, -0.28)
                // The right edge slants from x -0.1 to -0.08 while the left edge stays at -0.3,
                // widening the stream slightly downward.
                lineTo(-0.08, 0.36)
                lineTo(-0.3, 0.36)
                // The stream's bottom at y 0.36 lies inside the pool ellipse, which spans y 0.26
                // to 0.48, so stream and pool join.
                closePath()
            }, AGUA),
            propio(Ellipse2D.Double(-0.34, 0.26, 0.62, 0.22), AGUA))),
        Simbolo("cueva", "Cueva", Categoria.NATURALES, listOf(
            color(p {
                moveTo(-0.5, 0.4)
                // The control (0, -0.9) lies outside the cell, but a quadratic only goes halfway
                // from its chord to its control. The peak is y = 0.25·0.4 + 0.5·(-0.9) + 0.25·0.4
                // = -0.25, and closing draws the floor along y 0.4.
                quadTo(0.0, -0.9, 0.5, 0.4)
                closePath()
            }),
            claro(p {
                moveTo(-0.2, 0.4)
                // Same construction for the entrance, peaking at y = 0.2 + 0.5·(-0.2) = 0.1 and
                // sharing the floor line y 0.4.
                quadTo(0.0, -0.2, 0.2, 0.4)
                closePath()
            }))),

        Simbolo("vertice_gnss", "Punto GNSS", Categoria.TOPOGRAFIA, listOf(
            color(regular(3, 0.56, -PI / 2).apply { transform(AffineTransform.getTranslateInstance(0.0, 0.08)) }),
            claro(circulo(0.0, 0.10, 0.10)))),
        Simbolo("banco_de_marca", "Banco de marca", Categoria.TOPOGRAFIA, listOf(
            color(p {
                append(Ellipse2D.Double(-0.5, -0.5, 1.0, 1.0), false)
                // Inner radius 0.4. The trazo cross lines that follow reach only ±0.28, so they
                // stay inside the hole without touching the ring.
                append(Ellipse2D.Double(-0.4, -0.4, 0.8, 0.8), false)
                windingRule = Path2D.WIND_EVEN_ODD
            }),
            trazo(linea(-0.28, 0.0, 0.28, 0.0), 1.0),
            trazo(linea(0.0, -0.28, 0.0, 0.28), 1.0))),
        Simbolo("mojon", "Mojón", Categoria.TOPOGRAFIA, listOf(
            color(poligono(-0.22, 0.50, -0.22, -0.28, 0.0, -0.50, 0.22, -0.28, 0.22, 0.50)))),
        Simbolo("estaca", "Estaca", Categoria.TOPOGRAFIA, listOf(
            color(poligono(-0.10, -0.50, 0.10, -0.50, 0.10, 0.24, 0.0, 0.50, -0.10, 0.24)),
            trazo(linea(-0.30, 0.24, 0.30, 0.24), 1.0))),
        Simbolo("camara", "Fotografía", Categoria.TOPOGRAFIA, listOf(
            color(p {
                // Camera body with a flat top at y -0.2, and a viewfinder hump rising to -0.34
                // between x = ±0.12.
                moveTo(-0.5, -0.2)
                lineTo(-0.2, -0.2)
                lineTo(-0.12, -0.34)
                lineTo(0.12, -0.34)
                lineTo(0.2, -0.2)
                lineTo(0.5, -0.2)
                lineTo(0.5, 0.4)
                lineTo(-0.5, 0.4)
                // Closing draws the bottom edge at y 0.4. The two lens circles at (0, 0.09) lie
                // within the body.
                closePath()
            }),
            claro(circulo(0.0, 0.09, 0.20)),
            color(circulo(0.0, 0.09, 0.10)))),
        Simbolo("informacion", "Información", Categoria.TOPOGRAFIA, listOf(
            color(circulo(0.0, 0.0, 0.5)),
            claro(p {
                // Dot of the i: a 0.14 circle from y -0.33 to -0.19.
                append(Ellipse2D.Double(-0.07, -0.33, 0.14, 0.14), false)
                // Stem from y -0.12 to 0.33, as wide as the dot, leaving a 0.07 gap below the dot.
                append(rect(-0.07, -0.12, 0.14, 0.45), false)
            }))),
        Simbolo("peligro", "Peligro", Categoria.TOPOGRAFIA, listOf(
            color(poligono(0.0, -0.50, 0.50, 0.42, -0.50, 0.42)),
            claro(p {
                // Exclamation bar from y -0.1 to 0.2.
                append(rect(-0.05, -0.1, 0.1, 0.3), false)
                // The dot spans y 0.25 to 0.35, below the bar because y grows downward, with a
                // 0.05 gap between them. Both fit above the triangle's base at y 0.42.
                append(Ellipse2D.Double(-0.05, 0.25, 0.1, 0.1), false)
            }))),
        Simbolo("flecha", "Flecha", Categoria.TOPOGRAFIA, listOf(
            color(poligono(0.0, -0.50, 0.40, 0.0, 0.14, 0.0, 0.14, 0.50, -0.14, 0.50, -0.14, 0.0, -0.40, 0.0)))),

        Simbolo("arbol_semillero", "Árbol semillero", Categoria.FORESTAL, listOf(
            propio(rect(-0.05, 0.20, 0.10, 0.30), TRONCO),
            color(latifoliada(0.0, -0.12, 0.33)),
            claro(estrella(5, 0.17, 0.07).apply { transform(AffineTransform.getTranslateInstance(0.0, -0.14)) }))),
        Simbolo("palma", "Palma", Categoria.FORESTAL, listOf(
            propio(p {
                // The trunk is 0.08 wide at y -0.1 under the fronds and 0.14 wide at the base.
                moveTo(-0.04, -0.1)
                lineTo(0.04, -0.1)
                lineTo(0.08, 0.5)
                lineTo(-0.06, 0.5)
                closePath()
            }, TRONCO),
            color(p {
                // Four frond tips: two low at x = ±0.5 and two high at x = ±0.3.
                for ((tx, ty) in listOf(-0.5 to -0.05, -0.3 to -0.48, 0.3 to -0.48, 0.5 to -0.05)) {
                    // Every frond starts at the shared crown point (0, -0.15), just above the
                    // trunk's top at -0.1.
                    moveTo(0.0, -0.15)
                    lineTo(tx, ty)
                    // The third corner scales the tip by 0.6 and drops it by 0.08, which gives
                    // each frond its width. For example, tip (-0.5, -0.05) gives (-0.3, 0.05), and
                    // tip (-0.3, -0.48) gives (-0.18, -0.208).
                    lineTo(tx * 0.6, ty * 0.6 + 0.08)
                    closePath()
                }
            }))),
        Simbolo("arbusto", "Arbusto", Categoria.FORESTAL, listOf(
            color(p {
                // Left lobe from x -0.48 to -0.04.
                append(Ellipse2D.Double(-0.48, -0.06, 0.44, 0.42), false)
                // Taller middle lobe from y -0.32 to 0.36, overlapping both side lobes.
                append(Ellipse2D.Double(-0.22, -0.32, 0.44, 0.68), false)
                // Mirror of the left lobe (x 0.04 to 0.48). All three lobes reach y 0.36, inside
                // the ground band that starts at y 0.34.
                append(Ellipse2D.Double(0.04, -0.06, 0.44, 0.42), false)
            }),
            propio(rect(-0.48, 0.34, 0.96, 0.08), TRONCO))),
        Simbolo("plantacion", "Plantación", Categoria.FORESTAL, listOf(
            color(conifera(-0.24, 0.50).apply { transform(AffineTransform.getTranslateInstance(0.0, -0.22)) }),
            color(conifera(0.24, 0.50).apply { transform(AffineTransform.getTranslateInstance(0.0, -0.22)) }),
            color(conifera(-0.24, 0.50).apply { transform(AffineTransform.getTranslateInstance(0.0, 0.26)) }),
            color(conifera(0.24, 0.50).apply { transform(AffineTransform.getTranslateInstance(0.0, 0.26)) }))),
        Simbolo("patio_acopio", "Patio de acopio", Categoria.FORESTAL, listOf(
            color(p {
                // Shed roof from the eaves at y -0.2 up to the ridge (0, -0.5).
                moveTo(-0.5, -0.2)
                lineTo(0.0, -0.5)
                lineTo(0.5, -0.2)
                closePath()
            }),
            propio(p {
                // Log ends of diameter 0.3. The bottom row has two side by side (x -0.36 to -0.06
                // and 0.06 to 0.36, y 0.08 to 0.38).
                append(Ellipse2D.Double(-0.36, 0.08, 0.3, 0.3), false)
                append(Ellipse2D.Double(0.06, 0.08, 0.3, 0.3), false)
                // The top log is centred between the two below (y -0.16 to 0.14) and overlaps
                // both, stacking the pile under the roof.
                append(Ellipse2D.Double(-0.15, -0.16, 0.3, 0.3), false)
            }, TRONCO),
            trazo(linea(-0.50, 0.46, 0.50, 0.46), 1.2))),
        Simbolo("troza", "Troza", Categoria.FORESTAL, listOf(
            propio(RoundRectangle2D.Double(-0.50, -0.20, 0.84, 0.40, 0.12, 0.12), TRONCO),
            color(Ellipse2D.Double(0.20, -0.24, 0.30, 0.48)),
            trazo(Ellipse2D.Double(0.29, -0.10, 0.12, 0.20), 0.6))),
        Simbolo("punto_muestreo", "Punto de muestreo", Categoria.FORESTAL, listOf(
            color(p {
                // Ring with outer radius 0.36, smaller than the cell, so the crosshair lines that
                // follow stick out to ±0.5.
                append(Ellipse2D.Double(-0.36, -0.36, 0.72, 0.72), false)
                // Inner radius 0.26 makes the ring 0.1 thick.
                append(Ellipse2D.Double(-0.26, -0.26, 0.52, 0.52), false)
                windingRule = Path2D.WIND_EVEN_ODD
            }),
            trazo(linea(-0.50, 0.0, 0.50, 0.0), 0.8),
            trazo(linea(0.0, -0.50, 0.0, 0.50), 0.8))),
        Simbolo("camara_trampa", "Cámara trampa", Categoria.FORESTAL, listOf(
            color(RoundRectangle2D.Double(-0.34, -0.42, 0.68, 0.84, 0.16, 0.16)),
            claro(circulo(0.0, -0.08, 0.17)),
            color(circulo(0.0, -0.08, 0.08)),
            claro(rect(-0.20, 0.20, 0.40, 0.08)))),
        Simbolo("refugio", "Refugio", Categoria.INFRAESTRUCTURA, listOf(
            color(poligono(0.0, -0.50, 0.50, 0.06, 0.34, 0.06, 0.34, 0.46, -0.34, 0.46, -0.34, 0.06, -0.50, 0.06)),
            claro(poligono(-0.12, 0.46, -0.12, 0.18, 0.12, 0.18, 0.12, 0.46)))),
        Simbolo("mirador", "Mirador", Categoria.INFRAESTRUCTURA, listOf(
            color(p {
                moveTo(-0.5, 0.0)
                // Both ends have y 0, so the curve peaks at y = 0.5·(-0.5) = -0.25.
                quadTo(0.0, -0.5, 0.5, 0.0)
                // The lower lid mirrors the upper one down to y 0.25, closing an eye 1.0 wide and
                // 0.5 tall around the iris and pupil circles.
                quadTo(0.0, 0.5, -0.5, 0.0)
                closePath()
            }),
            claro(circulo(0.0, 0.0, 0.20)),
            color(circulo(0.0, 0.0, 0.10)))),
        Simbolo("helipuerto", "Helipuerto", Categoria.INFRAESTRUCTURA, listOf(
            color(circulo(0.0, 0.0, 0.50)),
            claro(poligono(-0.24, -0.28, -0.12, -0.28, -0.12, -0.06, 0.12, -0.06, 0.12, -0.28, 0.24, -0.28, 0.24, 0.28, 0.12, 0.28, 0.12, 0.06, -0.12, 0.06, -0.12, 0.28, -0.24, 0.28)))),
        Simbolo("estacionamiento", "Estacionamiento", Categoria.INFRAESTRUCTURA, listOf(
            color(RoundRectangle2D.Double(-0.46, -0.46, 0.92, 0.92, 0.22, 0.22)),
            claro(p {
                // Stem of the P, from x -0.2 to -0.06 and y -0.3 to 0.32.
                append(rect(-0.2, -0.3, 0.14, 0.62), false)
                // The bowl starts at the stem's top right corner, so bowl and stem touch without
                // overlapping.
                moveTo(-0.06, -0.3)
                lineTo(0.06, -0.3)
                // The bowl rounds out to x 0.24, turning at y -0.12, halfway between its top at
                // -0.3 and its bottom at 0.06.
                quadTo(0.24, -0.3, 0.24, -0.12)
                quadTo(0.24, 0.06, 0.06, 0.06)
                lineTo(-0.06, 0.06)
                closePath()
            }))),
        Simbolo("puesto_de_control", "Puesto de control", Categoria.INFRAESTRUCTURA, listOf(
            color(rect(-0.46, -0.30, 0.14, 0.80)),
            color(rect(-0.32, -0.20, 0.82, 0.16)),
            claro(p {
                // Two stripes on the barrier arm, at x = 0 and 0.3.
                for (x in listOf(0.0, 0.3)) {
                    // Each stripe is a parallelogram 0.1 wide, shifted 0.06 left from its top at y
                    // -0.2 to its bottom at -0.04. That matches the arm rect(-0.32, -0.20, 0.82,
                    // 0.16) read as x, y, width, height.
                    moveTo(x, -0.2)
                    lineTo(x + 0.1, -0.2)
                    lineTo(x + 0.04, -0.04)
                    lineTo(x - 0.06, -0.04)
                    closePath()
                }
            }))),
        Simbolo("senal", "Señal o rótulo", Categoria.INFRAESTRUCTURA, listOf(
            propio(rect(-0.04, -0.10, 0.08, 0.60), TRONCO),
            color(RoundRectangle2D.Double(-0.42, -0.46, 0.84, 0.40, 0.08, 0.08)),
            claro(p {
                append(rect(-0.3, -0.38, 0.6, 0.06), false)
                append(rect(-0.3, -0.24, 0.6, 0.06), false)
            }))),
        Simbolo("antena", "Antena", Categoria.INFRAESTRUCTURA, listOf(
            color(poligono(0.0, -0.30, 0.20, 0.50, -0.20, 0.50)),
            trazo(p {
                // Open arc from (-0.2, -0.5) to (-0.2, -0.1), bowing out to x = 0.25·(-0.2)·2 +
                // 0.5·(-0.36) = -0.28 at its middle. There is no closePath, so it stays an open
                // curve.
                moveTo(-0.2, -0.5)
                quadTo(-0.36, -0.3, -0.2, -0.1)
            }, 1.0),
            trazo(p {
                // Mirror of the left wave with x negated.
                moveTo(0.2, -0.5)
                quadTo(0.36, -0.3, 0.2, -0.1)
            }, 1.0))),
        Simbolo("combustible", "Combustible", Categoria.INFRAESTRUCTURA, listOf(
            color(RoundRectangle2D.Double(-0.34, -0.46, 0.50, 0.92, 0.10, 0.10)),
            claro(rect(-0.24, -0.34, 0.30, 0.20)),
            trazo(linea(0.16, -0.20, 0.36, -0.20, 0.40, 0.30, 0.30, 0.36), 1.0))),
        Simbolo("punto_de_reunion", "Punto de reunión", Categoria.INFRAESTRUCTURA, listOf(
            color(circulo(0.0, 0.0, 0.50)),
            claro(p {
                // Cuatro flechas que apuntan al centro.
                for ((dx, dy) in listOf(1.0 to 0.0, -1.0 to 0.0, 0.0 to 1.0, 0.0 to -1.0)) {
                    // Each arrow's tip sits 0.1 from the centre along (dx, dy).
                    moveTo(dx * 0.1, dy * 0.1)
                    // Base corners lie 0.36 out along the direction and ±0.12 along the
                    // perpendicular (-dy, dx). For (1, 0) the triangle is (0.1, 0), (0.36, 0.12),
                    // (0.36, -0.12), so the narrow end faces the centre.
                    lineTo(dx * 0.36 - dy * 0.12, dy * 0.36 + dx * 0.12)
                    lineTo(dx * 0.36 + dy * 0.12, dy * 0.36 - dx * 0.12)
                    // Each arrow is closed before the next moveTo, keeping the four triangles
                    // separate.
                    closePath()
                }
            }))),
        Simbolo("gota", "Punto de agua", Categoria.NATURALES, listOf(
            propio(p {
                // Drop tip at the top of the cell.
                moveTo(0.0, -0.5)
                // The right flank swells out to the shoulder at (0.36, 0.16).
                quadTo(0.42, 0.0, 0.36, 0.16)
                // Rounded bottom reaching the cell's lower edge at (0, 0.5).
                quadTo(0.3, 0.5, 0.0, 0.5)
                quadTo(-0.3, 0.5, -0.36, 0.16)
                // The left flank mirrors the right back to the tip, keeping the drop symmetric
                // about x = 0.
                quadTo(-0.42, 0.0, 0.0, -0.5)
                closePath()
            }, AGUA),
            claro(p {
                // Highlight on the left, x -0.2 to -0.08 and y 0.06 to 0.26, inside the drop's
                // lower bulge.
                append(Ellipse2D.Double(-0.2, 0.06, 0.12, 0.2), false)
            }))),
        Simbolo("fauna", "Fauna", Categoria.NATURALES, listOf(
            color(p {
                // Main pad 0.48 by 0.4, centred on x = 0, from y 0 to 0.4.
                append(Ellipse2D.Double(-0.24, 0.0, 0.48, 0.4), false)
                // Four toes of 0.18 by 0.24, placed symmetrically. The outer pair is centred at x
                // = ±0.37 and sits lower (y -0.16 to 0.08). The inner pair is centred at ±0.15 and
                // sits higher (y -0.42 to -0.18).
                append(Ellipse2D.Double(-0.46, -0.16, 0.18, 0.24), false)
                append(Ellipse2D.Double(-0.24, -0.42, 0.18, 0.24), false)
                append(Ellipse2D.Double(0.06, -0.42, 0.18, 0.24), false)
                append(Ellipse2D.Double(0.28, -0.16, 0.18, 0.24), false)
            }))),
        Simbolo("ave", "Aves", Categoria.NATURALES, listOf(
            color(p {
                // Outline starts at the left wing tip (-0.5, -0.1).
                moveTo(-0.5, -0.1)
                // The upper edges arc up through controls at y -0.35 and dip to (0, 0.05) at the
                // body.
                quadTo(-0.25, -0.35, 0.0, 0.05)
                quadTo(0.25, -0.35, 0.5, -0.1)
                // The lower edges return through controls at y -0.15 via (0, 0.25), 0.2 below the
                // upper dip, which gives the body its thickness.
                quadTo(0.25, -0.15, 0.0, 0.25)
                quadTo(-0.25, -0.15, -0.5, -0.1)
                closePath()
            }))),
        Simbolo("flora", "Flora", Categoria.NATURALES, listOf(
            color(p {
                // Five petals, one every 72°.
                for (k in 0 until 5) {
                    // Each petal is the same ellipse above the origin (x ±0.13, y -0.5 to -0.08),
                    // rotated about the origin by k·2π/5. The petals stop 0.08 short of the
                    // centre, and the propio disc that follows takes an explicit RGB colour
                    // instead of a named one.
                    append(AffineTransform.getRotateInstance(k * 2 * PI / 5)
                        .createTransformedShape(Ellipse2D.Double(-0.13, -0.5, 0.26, 0.42)), false)
                }
            }),
            propio(circulo(0.0, 0.0, 0.13), Color(0xF1, 0xC4, 0x0F)))),
        Simbolo("deslizamiento", "Deslizamiento", Categoria.TOPOGRAFIA, listOf(
            color(poligono(-0.50, 0.46, -0.50, -0.40, 0.50, 0.46)),
            claro(poligono(-0.30, -0.06, -0.04, 0.16, 0.02, 0.06, 0.10, 0.34, -0.18, 0.28, -0.08, 0.22, -0.34, 0.0)))),
        Simbolo("erosion", "Erosión o cárcava", Categoria.TOPOGRAFIA, listOf(
            trazo(p {
                // Open zigzag of three segments from (-0.3, -0.5) to (0.2, 0.5). With no
                // closePath, the end is not joined back to the start.
                moveTo(-0.3, -0.5)
                lineTo(0.1, -0.2)
                lineTo(-0.15, 0.1)
                lineTo(0.2, 0.5)
            }, 1.3))),
        Simbolo("sitio_arqueologico", "Sitio arqueológico", Categoria.TOPOGRAFIA, listOf(
            color(poligono(-0.50, 0.44, -0.50, 0.26, -0.36, 0.26, -0.36, 0.06, -0.22, 0.06, -0.22, -0.14, -0.08, -0.14, -0.08, -0.34, 0.08, -0.34, 0.08, -0.14, 0.22, -0.14, 0.22, 0.06, 0.36, 0.06, 0.36, 0.26, 0.50, 0.26, 0.50, 0.44)))),
        Simbolo("estacion_meteorologica", "Estación meteorológica", Categoria.TOPOGRAFIA, listOf(
            color(p {
                // Thermometer tube, from x -0.1 to 0.1 and y -0.46 to 0.14.
                append(rect(-0.1, -0.46, 0.2, 0.6), false)
                // Bulb of diameter 0.4 from y 0.08 to 0.48, overlapping the tube's bottom by 0.06
                // so the two read as one outline. The claro column ends at y 0.14, the tube's
                // lower end, and the tick lines at y -0.36 and -0.20 sit to the right of the tube.
                append(Ellipse2D.Double(-0.2, 0.08, 0.4, 0.4), false)
            }),
            claro(rect(-0.03, -0.36, 0.06, 0.50)),
            trazo(linea(0.16, -0.36, 0.28, -0.36), 0.7),
            trazo(linea(0.16, -0.20, 0.28, -0.20), 0.7)))
    )

}
