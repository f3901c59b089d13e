/*
 * Describes how a map line looks and draws it on a Superficie. The style is stored as an immutable
 * data class and converted to and from JSON with matching keys. dibujar paints in a fixed order so
 * that later layers cover earlier ones: an optional offset shadow, an optional halo, the body of
 * the line type chosen in dibujarTipo, and then optional markers. Widths, dash lengths and symbol
 * sizes are computed in map millimetres from grosorMm. Most line types scale these with the
 * thickness, but several use fixed patterns.
 */
package com.belleno.escritorio.cartostudio.simbologia

import com.belleno.escritorio.cartostudio.render.Superficie
import com.belleno.escritorio.cartostudio.render.Trazo
import com.belleno.escritorio.cartostudio.render.aHex
import com.belleno.escritorio.cartostudio.render.colorDeHex
import com.belleno.escritorio.cartostudio.render.conOpacidad
import org.json.JSONObject
import java.awt.Color
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Composición visual de una línea cartográfica: su tipo (patrón de trazo),
 * colores, grosor y extras opcionales (marcadores a lo largo, halo, sombra).
 * Las medidas van en milímetros de mapa.
 */
data class EstiloDeLinea(
    val tipo: TipoDeLineaCarto = TipoDeLineaCarto.CONTINUA,
    val color: Color = Color(0xC1, 0x7F, 0x24),
    val grosorMm: Double = 0.5,
    val opacidad: Double = 1.0,
    /** Segundo color del patrón (doble trazo, relleno de carreteras, etc). */
    val colorSecundario: Color? = null,
    val marcador: MarcadorDeLinea? = null,
    /** Si no es nulo, la línea lleva un halo de este color. */
    val halo: Color? = null,
    val grosorHaloMm: Double = 0.5,
    /** Si es verdadero, la línea se dibuja con una sombra suave debajo. */
    val sombra: Boolean = false,
    /** Suaviza los giros angulosos de la forma antes de trazarla. */
    val suavizar: Boolean = false
) {
    /**
     * Optional keys are written only when set, so the object stays small. grosorHalo is written
     * only together with halo. sombra and suavizar are written only when true, which deJson reads
     * back as false when absent.
     */
    fun aJson(): JSONObject = JSONObject().put("tipo", tipo.clave)
        .put("color", color.aHex())
        .put("grosor", grosorMm)
        .put("opacidad", opacidad).also { o ->
            colorSecundario?.let { o.put("secundario", it.aHex()) }
            marcador?.let { o.put("marcador", it.aJson()) }
            halo?.let { o.put("halo", it.aHex()); o.put("grosorHalo", grosorHaloMm) }
            if (sombra) o.put("sombra", true)
            if (suavizar) o.put("suavizar", true)
        }

    /**
     * Ancho real con el que se dibuja el patrón: suma franjas/halos del tipo a
     * partir del grosor nominal.
     */
    fun anchoVisible(g: Double = grosorMm.coerceAtLeast(0.05)): Double {
        val factor = when (tipo) {
            TipoDeLineaCarto.DOBLE -> 3.0
            TipoDeLineaCarto.CARRETERA, TipoDeLineaCarto.CAMINO_FORESTAL,
            TipoDeLineaCarto.CANAL -> 2.4
            TipoDeLineaCarto.CAMINO, TipoDeLineaCarto.RIO_ANCHO -> 2.2
            TipoDeLineaCarto.AUTOPISTA -> 3.4
            TipoDeLineaCarto.CALLE -> 2.6
            TipoDeLineaCarto.RIO -> 1.4
            TipoDeLineaCarto.CORTAFUEGO, TipoDeLineaCarto.RESALTADA -> 4.0
            TipoDeLineaCarto.AREA_PROTEGIDA -> 5.0
            TipoDeLineaCarto.LIMITE_ENTRE_PAISES -> 3.0
            TipoDeLineaCarto.PUNTOS_REDONDOS -> 1.8
            TipoDeLineaCarto.MURO, TipoDeLineaCarto.TUBERIA -> 1.6
            else -> 1.2
        }
        return g * factor
    }

    /**
     * Dibuja la línea sobre [forma0]. [colorForzado], si no es nulo, reemplaza
     * al propio `color` del estilo; cada elemento del tipo escala sus
     * franjas/patrones con el grosor del estilo.
     */
    fun dibujar(
        s: Superficie, forma0: Shape,
        colorForzado: Color? = null
    ) {
        // Smoothing happens once here, so the shadow, halo, body and markers all follow the same
        // geometry.
        val forma = if (suavizar) suavizada(forma0) else forma0
        // The 0.05 mm floor keeps a zero or negative grosorMm drawing a visible stroke instead of
        // a degenerate one.
        val grosor = grosorMm.coerceAtLeast(0.05)
        // Sombra: copia desplazada en negro suave, por debajo de todo lo demás.
        if (sombra) {
            // The save and restore pair keeps the shadow offset from leaking into the halo and
            // body drawn afterwards.
            s.guardar()
            // The offset grows with thickness. At 0.5 mm the shadow moves by 0.45 mm horizontally
            // and 0.575 mm vertically.
            val desplaza = AffineTransform.getTranslateInstance(0.3 + grosor * 0.3, 0.4 + grosor * 0.35)
            s.transformar(desplaza)
            s.trazar(
                forma,
                Trazo(
                    anchoVisible(grosor) * 1.05, Color(0, 0, 0, (60 * opacidad).toInt().coerceIn(0, 255)),
                    extremo = Trazo.Extremo.REDONDO, union = Trazo.Union.REDONDA
                )
            )
            s.restaurar()
        }
        // Halo: trazo más ancho del color del halo, debajo del cuerpo.
        if (halo != null) s.trazar(
            forma,
            Trazo(
                anchoVisible(grosor) + 2 * grosorHaloMm.coerceAtLeast(0.05), halo.conOpacidad(opacidad),
                extremo = Trazo.Extremo.REDONDO, union = Trazo.Union.REDONDA
            )
        )

        // The body is drawn after the shadow and halo, so it covers them. Markers come later
        // still, so they sit on top of the body.
        dibujarTipo(s, forma, colorForzado, grosor)

        // Marcadores a lo largo del trazo.
        marcador?.let { m ->
            val colorMarca = (m.color ?: colorForzado ?: color).conOpacidad(opacidad)
            // A fixed dark outline is used for every marker symbol, independent of the line and
            // marker colours.
            val contorno = Color(0x26, 0x22, 0x1E).conOpacidad(opacidad)
            // The interval is floored at 1.0 mm before use, but the offset is half of the raw
            // interval. The symbol angle is the path angle converted to degrees plus 90.
            figurasALoLargo(s, forma, m.intervaloMm.coerceAtLeast(1.0), m.intervaloMm / 2) { px, py, ang ->
                Simbolos.dibujar(
                    s, m.simbolo, px, py, m.tamanoMm, colorMarca, contorno, 0.1,
                    Math.toDegrees(ang) + 90
                )
            }
        }
    }

    /**
     * Chooses the body for the current tipo from the colour, the optional second colour and the
     * already clamped thickness. Each branch draws its strokes from widest to narrowest, so the
     * inner ones stay visible.
     */
    private fun dibujarTipo(
        superficie: Superficie, forma: Shape, colorForzado: Color?,
        grosor: Double
    ) {
        // colorForzado takes precedence over the style colour for the main colour of every branch.
        val col = (colorForzado ?: color).conOpacidad(opacidad)
        // This cream fallback applies only where col2 is used, in DOBLE and CAMINO. Other types
        // that read colorSecundario supply their own fallback.
        val col2 = (colorSecundario ?: Color(0xFF, 0xFB, 0xF2)).conOpacidad(opacidad)
        when (tipo) {
            // Uses the helper's default rounded ends and no dash pattern.
            TipoDeLineaCarto.CONTINUA -> superficie.trazar(forma, trazo(grosor, col))

            // Flat ends keep each dash at its exact length. At 0.5 mm the dashes are 3.2 mm long
            // with gaps of 1.9 mm.
            TipoDeLineaCarto.DISCONTINUA -> superficie.trazar(
                forma, trazo(grosor, col, doubleArrayOf(4.0 * grosor + 1.2, 2.0 * grosor + 0.9), extremo = Trazo.Extremo.PLANO)
            )

            // A near-zero dash with the helper's default rounded ends leaves one round dot per
            // period. At 0.5 mm the dots are spaced 1.6 mm apart.
            TipoDeLineaCarto.PUNTEADA -> superficie.trazar(
                forma, trazo(grosor, col, doubleArrayOf(0.001, 1.6 * grosor + 0.8))
            )

            // The pattern is dash, gap, dot, gap. The 0.001 entry is the dot.
            TipoDeLineaCarto.PUNTO_RAYA -> superficie.trazar(
                forma, trazo(grosor, col, doubleArrayOf(4.0 * grosor + 1.4, 1.2 * grosor + 0.8, 0.001, 1.2 * grosor + 0.8))
            )

            // This is DISCONTINUA with roughly doubled lengths. At 0.5 mm the dashes are 6.4 mm
            // long with gaps of 2.2 mm.
            TipoDeLineaCarto.RAYAS_LARGAS -> superficie.trazar(
                forma, trazo(grosor, col, doubleArrayOf(8.0 * grosor + 2.4, 2.4 * grosor + 1.0), extremo = Trazo.Extremo.PLANO)
            )

            // The pattern is one dash followed by two dot and gap pairs.
            TipoDeLineaCarto.RAYA_DOS_PUNTOS -> superficie.trazar(
                forma, trazo(grosor, col, doubleArrayOf(4.0 * grosor + 1.4, 1.1 * grosor + 0.7, 0.001, 1.1 * grosor + 0.7, 0.001, 1.1 * grosor + 0.7))
            )

            // The 1.6 and 1.0 mm lengths here do not scale with the thickness.
            TipoDeLineaCarto.SENDERO -> superficie.trazar(
                forma, trazo(grosor * 0.8, col, doubleArrayOf(1.6, 1.0), extremo = Trazo.Extremo.PLANO)
            )

            // The pattern is a fixed long dash, short gap, short dash and short gap. Only the
            // width follows the thickness.
            TipoDeLineaCarto.QUEBRADA -> superficie.trazar(
                forma, trazo(grosor * 0.8, col, doubleArrayOf(3.2, 0.8, 0.8, 0.8), extremo = Trazo.Extremo.PLANO)
            )

            // The dash-and-dot pattern has fixed lengths and a stroke 1.2 times the thickness.
            TipoDeLineaCarto.LIMITE -> superficie.trazar(
                forma, trazo(grosor * 1.2, col, doubleArrayOf(5.0, 1.2, 0.001, 1.2))
            )

            // This is LIMITE with a second dot and slightly shorter gaps.
            TipoDeLineaCarto.LIMITE_ADMINISTRATIVO -> superficie.trazar(
                forma, trazo(grosor * 1.2, col, doubleArrayOf(5.0, 1.0, 0.001, 1.0, 0.001, 1.0))
            )

            // A thick flat band with cross ties wider than the band. At 0.5 mm the ties are 1.7 mm
            // long on a 0.8 mm body.
            TipoDeLineaCarto.MURO -> {
                superficie.trazar(forma, trazo(grosor * 1.6, col, extremo = Trazo.Extremo.PLANO))
                // The spacing never drops below 1.4 mm, so thin walls do not crowd their ties. At
                // 0.5 mm the spacing is 1.5 mm.
                val paso = max(1.4, grosor * 3)
                // The rotation helpers take the angle in radians, the same value the callback
                // supplies.
                figurasALoLargo(superficie, forma, paso, 0.7) { px, py, ang ->
                    travesano(superficie, px, py, ang, grosor * 3.4, grosor * 0.45, col)
                }
            }

            // At 0.5 mm the crosses are 1.6 mm wide and spaced 3.0 mm apart.
            TipoDeLineaCarto.CERCA -> {
                superficie.trazar(forma, trazo(grosor, col))
                val paso = max(3.0, grosor * 6)
                figurasALoLargo(superficie, forma, paso, 0.0) { px, py, ang ->
                    equis(superficie, px, py, ang, 1.1 + grosor, grosor * 0.8, col)
                }
            }

            // Arrowheads are spaced at least 8 mm apart. At 0.5 mm the heads are 2.1 mm long.
            TipoDeLineaCarto.RUTA -> {
                superficie.trazar(forma, trazo(grosor, col))
                val paso = max(8.0, grosor * 16)
                figurasALoLargo(superficie, forma, paso, 4.0) { px, py, ang ->
                    punta(superficie, px, py, ang, 1.2 + grosor * 1.8, col)
                }
            }

            // The dotted trace has fixed dash lengths. A filled dot of diameter 1.8 times the
            // thickness is centred on each vertex.
            TipoDeLineaCarto.TRACK_GPS -> {
                superficie.trazar(forma, trazo(grosor * 0.8, col, doubleArrayOf(1.0, 0.7), extremo = Trazo.Extremo.PLANO))
                // Vértices del track marcados con puntitos.
                verticesDe(forma).forEach { (vx, vy) ->
                    superficie.rellenar(Ellipse2D.Double(vx - grosor * 0.9, vy - grosor * 0.9, grosor * 1.8, grosor * 1.8), col)
                }
            }

            // The narrower col2 stroke painted over a wider col stroke leaves two edge bands, each
            // (3.0 - 1.6) / 2 = 0.7 times the thickness.
            TipoDeLineaCarto.DOBLE -> {
                superficie.trazar(forma, trazo(grosor * 3.0, col, extremo = Trazo.Extremo.PLANO))
                superficie.trazar(forma, trazo(grosor * 1.6, col2, extremo = Trazo.Extremo.PLANO))
            }

            // The casing is 2.4 times the thickness and the fill is 1.5 times. That leaves edges
            // 0.45 times the thickness wide on each side.
            TipoDeLineaCarto.CARRETERA -> {
                superficie.trazar(forma, trazo(grosor * 2.4, col))
                superficie.trazar(forma, trazo(grosor * 1.5, colorSecundario?.let { it.conOpacidad(opacidad) } ?: Color(0xF9, 0xD9, 0x6E).conOpacidad(opacidad)))
            }

            // Three layers: casing, pale fill, and a thin dashed centre line with fixed dash
            // lengths.
            TipoDeLineaCarto.CAMINO_FORESTAL -> {
                superficie.trazar(forma, trazo(grosor * 2.4, col))
                superficie.trazar(forma, trazo(grosor * 1.5, colorSecundario?.let { it.conOpacidad(opacidad) } ?: Color(244, 231, 197).conOpacidad(opacidad)))
                superficie.trazar(forma, trazo(grosor * 0.35, col, doubleArrayOf(2.4, 1.4), extremo = Trazo.Extremo.PLANO))
            }

            // The discontinuous col2 stroke over the full-width body leaves solid edges and an
            // interrupted centre.
            TipoDeLineaCarto.CAMINO -> {
                // Camino de tierra: trazo continuo con un claro discontinuo encima.
                superficie.trazar(forma, trazo(grosor * 2.2, col))
                superficie.trazar(
                    forma, trazo(grosor * 1.2, col2, doubleArrayOf(3.0, 1.6), extremo = Trazo.Extremo.PLANO)
                )
            }

            // At 0.5 mm the sleepers are 1.75 mm long and spaced 2.5 mm apart.
            TipoDeLineaCarto.FERROCARRIL -> {
                superficie.trazar(forma, trazo(grosor, col))
                val paso = max(2.4, grosor * 5)
                figurasALoLargo(superficie, forma, paso, 0.0) { px, py, ang ->
                    travesano(superficie, px, py, ang, 1.0 + grosor * 1.5, grosor * 0.7, col)
                }
            }

            // The base stroke is itself dashed, and the sleepers are spaced independently of those
            // dashes.
            TipoDeLineaCarto.VIA_DE_ARRASTRE -> {
                // Trocha angosta con durmientes (vía de arrastre forestal).
                superficie.trazar(forma, trazo(grosor * 0.9, col, doubleArrayOf(2.4 * grosor + 1.0, 1.2 * grosor + 0.7), extremo = Trazo.Extremo.PLANO))
                val paso = max(3.5, grosor * 7)
                figurasALoLargo(superficie, forma, paso, 1.5) { px, py, ang ->
                    travesano(superficie, px, py, ang, 0.8 + grosor * 1.4, grosor * 0.55, col)
                }
            }

            // The pattern is one dash followed by three dots.
            TipoDeLineaCarto.ARROYO_INTERMITENTE -> superficie.trazar(
                forma, trazo(grosor * 0.8, col, doubleArrayOf(3.0, 0.8, 0.001, 0.8, 0.001, 0.8, 0.001, 0.8))
            )

            // Both river kinds share this branch. The inner test picks the layered broad river or
            // a single stroke.
            TipoDeLineaCarto.RIO, TipoDeLineaCarto.RIO_ANCHO -> {
                if (tipo == TipoDeLineaCarto.RIO_ANCHO) {
                    // The darker outline is drawn first so that the 1.6 body leaves a
                    // 0.3-times-thickness border on each side.
                    superficie.trazar(forma, trazo(grosor * 2.2, oscuro(col)))
                    superficie.trazar(forma, trazo(grosor * 1.6, col))
                    // The white highlight has alpha 120 scaled by opacity and clamped to 0..255.
                    // At opacity 0.5 the alpha is 60.
                    val brillo = Color(0xFF, 0xFF, 0xFF, (120 * opacidad).toInt().coerceIn(0, 255))
                    superficie.trazar(forma, trazo(grosor * 0.35, brillo, doubleArrayOf(5.0 * grosor + 2.0, 3.0 * grosor + 1.5), Trazo.Extremo.REDONDO))
                } else {
                    // This stroke uses the same colour as col, recomputed inline.
                    superficie.trazar(forma, trazo(grosor * 1.4, (colorForzado ?: color).conOpacidad(opacidad)))
                }
            }

            // Without a second colour, the fill is a lightened version of col from claroDe.
            TipoDeLineaCarto.CANAL -> {
                superficie.trazar(forma, trazo(grosor * 2.4, col, extremo = Trazo.Extremo.PLANO))
                superficie.trazar(forma, trazo(grosor * 1.3, colorSecundario?.let { it.conOpacidad(opacidad) } ?: claroDe(col), extremo = Trazo.Extremo.PLANO))
            }

            // The fill is white unless a second colour is set. It leaves edges 0.4 times the
            // thickness wide.
            TipoDeLineaCarto.CALLE -> {
                superficie.trazar(forma, trazo(grosor * 2.6, col))
                superficie.trazar(forma, trazo(grosor * 1.8, colorSecundario?.let { it.conOpacidad(opacidad) } ?: Color.WHITE.conOpacidad(opacidad)))
            }

            // Three layers: a darkened outline, a fill that defaults to col, and a thin white
            // centre dash.
            TipoDeLineaCarto.AUTOPISTA -> {
                superficie.trazar(forma, trazo(grosor * 3.4, oscuro(col)))
                superficie.trazar(forma, trazo(grosor * 2.6, colorSecundario?.let { it.conOpacidad(opacidad) } ?: col))
                val blanco = Color.WHITE.conOpacidad(opacidad)
                superficie.trazar(forma, trazo(grosor * 0.28, blanco, doubleArrayOf(2.0 * grosor + 1.0, 1.4 * grosor + 0.8), extremo = Trazo.Extremo.PLANO))
            }

            // The tie spacing is max(4.0, grosor * 9). At 0.5 mm that gives 4.5 mm.
            TipoDeLineaCarto.TUBERIA -> {
                // Tubo con juntas: grueso liso + línea interior + travesaños
                // cada tanto para sugerir los tramos.
                superficie.trazar(forma, trazo(grosor * 1.6, col, extremo = Trazo.Extremo.PLANO))
                superficie.trazar(forma, trazo(grosor * 0.7, claroDe(col), extremo = Trazo.Extremo.PLANO))
                val paso = max(4.0, grosor * 9)
                figurasALoLargo(superficie, forma, paso, 2.0) { px, py, ang ->
                    travesano(superficie, px, py, ang, grosor * 2.4, grosor * 0.45, col)
                }
            }

            // Holds the dash and gap so that the cross spacing and offset follow the same lengths.
            TipoDeLineaCarto.DIVISORIA -> {
                // Trazo fino discontinuo con una equis en medio de cada hueco.
                val rayado = doubleArrayOf(4.0 * grosor + 1.6, 2.2 * grosor + 1.2)
                superficie.trazar(forma, trazo(grosor * 0.9, col, rayado, extremo = Trazo.Extremo.PLANO))
                // One cross per dash period. At 0.5 mm the dash is 3.6 mm and the gap 2.3 mm, so
                // the spacing is 5.9 mm.
                val paso = rayado[0] + rayado[1]
                // The offset is the dash length plus half the gap, which is 4.75 mm at 0.5 mm.
                // This places each cross at the midpoint of a gap in pattern length.
                figurasALoLargo(superficie, forma, paso, rayado[0] + rayado[1] / 2) { px, py, ang ->
                    equis(superficie, px, py, ang, 0.6 + grosor * 0.8, grosor * 0.45, col)
                }
            }

            // Teeth are spaced at least 1.6 mm apart. At 0.5 mm each tooth has a 1.3 mm base and a
            // 1.15 mm height.
            TipoDeLineaCarto.ESCARPE -> {
                // Escarpe: trazo con dientes triangulares cada tanto.
                superficie.trazar(forma, trazo(grosor, col))
                val paso = max(1.6, grosor * 3.2)
                figurasALoLargo(superficie, forma, paso, 0.8) { px, py, ang ->
                    diente(superficie, px, py, ang, 0.7 + grosor * 1.2, 0.6 + grosor * 1.1, col)
                }
            }

            // The wide band has alpha scaled to 0.32 of the opacity, with a darkened dashed line
            // drawn inside it.
            TipoDeLineaCarto.CORTAFUEGO -> {
                // Faja de seguridad: franja semitransparente ancha con trazo
                // interior discontinuo.
                superficie.trazar(forma, trazo(grosor * 4.0, col.conOpacidad(0.32 * opacidad), extremo = Trazo.Extremo.PLANO))
                val colOscuro = oscuro(col)
                superficie.trazar(forma, trazo(grosor * 0.8, colOscuro, doubleArrayOf(2.6 * grosor + 1.0, 1.2 * grosor + 0.6), extremo = Trazo.Extremo.PLANO))
            }

            // Four strokes from widest and most transparent to a thin white core. At 0.5 mm the
            // widths are 2.0, 1.2, 0.5 and 0.175 mm.
            TipoDeLineaCarto.RESALTADA -> {
                // Marcador fluorescente: franja alta transparente + núcleo.
                superficie.trazar(forma, trazo(grosor * 4.0, col.conOpacidad(0.14 * opacidad)))
                superficie.trazar(forma, trazo(grosor * 2.4, col.conOpacidad(0.28 * opacidad)))
                superficie.trazar(forma, trazo(grosor, col))
                superficie.trazar(forma, trazo(grosor * 0.35, Color(255, 255, 255, (150 * opacidad).toInt().coerceIn(0, 255))))
            }

            // The faint band is five times the thickness, which is the 5.0 factor in anchoVisible.
            TipoDeLineaCarto.AREA_PROTEGIDA -> {
                // Faja con relleno tenue y raya-punto en el eje.
                superficie.trazar(forma, trazo(grosor * 5.0, col.conOpacidad(0.28 * opacidad), extremo = Trazo.Extremo.PLANO))
                superficie.trazar(forma, trazo(grosor * 0.9, col, doubleArrayOf(4.0 * grosor + 1.8, 1.0 * grosor + 0.6, 0.001, 1.0 * grosor + 0.6)))
            }

            // A translucent band three times the thickness lies under a dash-and-two-dots line.
            TipoDeLineaCarto.LIMITE_ENTRE_PAISES -> {
                superficie.trazar(forma, trazo(grosor * 3.0, col.conOpacidad(0.25 * opacidad), extremo = Trazo.Extremo.PLANO))
                superficie.trazar(
                    forma, trazo(grosor * 1.1, col, doubleArrayOf(5.0 * grosor + 2.0, 1.2 * grosor + 0.6, 0.001, 1.2 * grosor + 0.6, 0.001, 1.2 * grosor + 0.6))
                )
            }

            // Each pole is a cross tie plus a filled dot at the same point. Poles are spaced at
            // least 6 mm apart.
            TipoDeLineaCarto.LINEA_ELECTRICA -> {
                // Conductor fino, postes (travesaños + puntos) cada tanto.
                superficie.trazar(forma, trazo(grosor * 0.6, col))
                val paso = max(6.0, grosor * 12)
                figurasALoLargo(superficie, forma, paso, 3.0) { px, py, ang ->
                    travesano(superficie, px, py, ang, 1.2 + grosor * 1.6, grosor * 0.5, col)
                    superficie.rellenar(Ellipse2D.Double(px - 0.35 - grosor * 0.3, py - 0.35 - grosor * 0.3, 0.7 + grosor * 0.6, 0.7 + grosor * 0.6), col)
                }
            }

            // At 0.5 mm each dot has a radius of 0.7 mm, and the dots are spaced 2.25 mm apart.
            TipoDeLineaCarto.CERCA_VIVA -> {
                // Conductor fino con puntos redondos a intervalos.
                superficie.trazar(forma, trazo(grosor * 0.6, col))
                val paso = max(2.2, grosor * 4.5)
                figurasALoLargo(superficie, forma, paso, 1.1) { px, py, _ ->
                    val r = 0.45 + grosor * 0.5
                    superficie.rellenar(Ellipse2D.Double(px - r, py - r, 2 * r, 2 * r), col)
                }
            }

            // distinct() drops any vertex equal to an earlier one, so a path that returns to its
            // start gets only one marker there.
            TipoDeLineaCarto.LINDERO_CON_MOJONES -> {
                // Lindero con mojones: cada vértice distinto lleva un mojón
                // cuadrado.
                superficie.trazar(forma, trazo(grosor, col, extremo = Trazo.Extremo.PLANO))
                // At 0.5 mm each square side is 1.6 mm.
                val lado = 0.9 + grosor * 1.4
                verticesDe(forma).distinct().forEach { (vx, vy) ->
                    val mojon = Rectangle2D.Double(vx - lado / 2, vy - lado / 2, lado, lado)
                    superficie.rellenar(mojon, Color.WHITE.conOpacidad(opacidad))
                    // The outline width is floored at 0.12 mm, so thin boundaries keep visible
                    // squares.
                    superficie.trazar(mojon, Trazo(max(0.12, grosor * 0.5), col))
                }
            }

            // Neither contour type has a factor in anchoVisible, so their shadow and halo use the
            // 1.2 fallback.
            TipoDeLineaCarto.CURVA_DE_NIVEL -> superficie.trazar(forma, trazo(grosor * 0.5, col))

            TipoDeLineaCarto.CURVA_MAESTRA -> superficie.trazar(forma, trazo(grosor * 1.1, col))

            // The stroke width of 1.8 times the thickness matches the PUNTOS_REDONDOS factor in
            // anchoVisible.
            TipoDeLineaCarto.PUNTOS_REDONDOS -> {
                // Trazo de puntos redondos: dash invisible + cap redondo con
                // ancho mayor al patrón = punto tangente cada intervalo.
                val intervalo = 1.9 * grosor + 1.1
                superficie.trazar(forma, trazo(grosor * 1.8, col, doubleArrayOf(0.001, intervalo)))
            }

            // Draws a stroke along a path from ondulada instead of the shape itself. The two size
            // values passed grow with the thickness.
            TipoDeLineaCarto.ONDULADA -> superficie.trazar(
                ondulada(forma, 0.45 + grosor * 0.6, 3.0 + grosor * 3.0, zigzag = false),
                trazo(grosor, col)
            )

            // Trazo is built directly here because the trazo helper cannot pass a join. INGLETE is
            // requested for the corners.
            TipoDeLineaCarto.ZIGZAG -> superficie.trazar(
                ondulada(forma, 0.45 + grosor * 0.6, 2.2 + grosor * 2.4, zigzag = true),
                Trazo(grosor, col, union = Trazo.Union.INGLETE)
            )

            // Draws one arrowhead at each point from finalesDe, rotated to its angle. At 0.5 mm
            // the heads are 2.9 mm long.
            TipoDeLineaCarto.FLECHA_FINAL -> {
                superficie.trazar(forma, trazo(grosor, col))
                finalesDe(forma).forEach { (fx, fy, ang) ->
                    punta(superficie, fx, fy, ang, 1.6 + grosor * 2.6, col)
                }
            }

            else -> {}
        }
    }

    /**
     * Every body stroke built through this helper keeps Trazo's default join. Only width, colour,
     * dashes and ends vary.
     */
    private fun trazo(
        ancho: Double, color: Color, raya: DoubleArray? = null,
        extremo: Trazo.Extremo = Trazo.Extremo.REDONDO
    ) = Trazo(ancho, color, raya = raya, extremo = extremo)

    companion object {
        // A null object yields the default style. Absent numeric keys fall back to the constructor
        // defaults. A colour field stays at its default or null when colorDeHex returns null.
        // Opacity and thickness are taken as read, without clamping.
        fun deJson(o: JSONObject?): EstiloDeLinea {
            if (o == null) return EstiloDeLinea()
            val d = EstiloDeLinea()
            return EstiloDeLinea(
                tipo = TipoDeLineaCarto.deClave(o.optString("tipo")),
                color = colorDeHex(o.optString("color")) ?: d.color,
                grosorMm = o.optDouble("grosor", d.grosorMm),
                opacidad = o.optDouble("opacidad", 1.0),
                colorSecundario = colorDeHex(o.optString("secundario")),
                marcador = MarcadorDeLinea.deJson(o.optJSONObject("marcador")),
                halo = colorDeHex(o.optString("halo")),
                grosorHaloMm = o.optDouble("grosorHalo", 0.5),
                sombra = o.optBoolean("sombra"),
                suavizar = o.optBoolean("suavizar")
            )
        }

        /** Aspa en forma de equis, girada según `angulo`. */
        private fun equis(
            superficie: Superficie, x: Double, y: Double, angulo: Double,
            lado: Double, grosor: Double, color: Color
        ) {
            // Builds both diagonals of a square with side lado, centred on the origin. The matrix
            // (cos, sin, -sin, cos, x, y) then rotates the cross by angulo and moves its centre to
            // (x, y).
            val m = lado / 2
            val cruz = Path2D.Double()
            cruz.moveTo(-m, -m); cruz.lineTo(m, m)
            cruz.moveTo(-m, m); cruz.lineTo(m, -m)
            cruz.transform(AffineTransform(cos(angulo), sin(angulo), -sin(angulo), cos(angulo), x, y))
            // The stroke width is floored at 0.08 mm so that tiny crosses stay visible.
            superficie.trazar(cruz, Trazo(grosor.coerceAtLeast(0.08), color))
        }

        /** Travesaño perpendicular al trazo (durmiente/poste). */
        private fun travesano(
            superficie: Superficie, x: Double, y: Double, angulo: Double,
            largo: Double, grosor: Double, color: Color
        ) {
            // The segment lies along the local y axis, so after the same rotation it stands across
            // the path direction. Its midpoint lands on (x, y).
            val tabla = Path2D.Double()
            tabla.moveTo(0.0, -largo / 2)
            tabla.lineTo(0.0, largo / 2)
            tabla.transform(AffineTransform(cos(angulo), sin(angulo), -sin(angulo), cos(angulo), x, y))
            superficie.trazar(tabla, Trazo(grosor.coerceAtLeast(0.08), color, extremo = Trazo.Extremo.PLANO))
        }

        /** Punta de flecha (gota) apuntando en `angulo`. */
        private fun punta(
            superficie: Superficie, x: Double, y: Double, angulo: Double,
            lado: Double, color: Color
        ) {
            // The tip is at +0.6 lado along the local x axis. The wings are at -0.5 lado, ±0.45
            // lado, and the notch is at -0.25 lado. With lado 2.1 the shape spans from 1.26
            // forward to 1.05 back.
            val gota = Path2D.Double()
            gota.moveTo(lado * 0.6, 0.0)
            gota.lineTo(-lado * 0.5, -lado * 0.45)
            gota.lineTo(-lado * 0.25, 0.0)
            gota.lineTo(-lado * 0.5, lado * 0.45)
            gota.closePath()
            gota.transform(AffineTransform(cos(angulo), sin(angulo), -sin(angulo), cos(angulo), x, y))
            superficie.rellenar(gota, color)
        }

        /** Diente triangular perpendicular al trazo. */
        private fun diente(
            superficie: Superficie, x: Double, y: Double, angulo: Double,
            base: Double, alto: Double, color: Color
        ) {
            // The base lies on the path through (x, y), and the apex is at +alto on the local y
            // axis. This keeps every tooth on the same side of the line.
            val pico = Path2D.Double()
            pico.moveTo(-base / 2, 0.0)
            pico.lineTo(base / 2, 0.0)
            pico.lineTo(0.0, alto)
            pico.closePath()
            pico.transform(AffineTransform(cos(angulo), sin(angulo), -sin(angulo), cos(angulo), x, y))
            superficie.rellenar(pico, color)
        }

        // Scales each channel to 62% and keeps the alpha. For example, (200, 100, 50) becomes
        // (124, 62, 31).
        private fun oscuro(c: Color) =
            Color((c.red * 0.62).toInt(), (c.green * 0.62).toInt(), (c.blue * 0.62).toInt(), c.alpha)
        // Moves each channel three quarters of the way toward 255 using integer division, and
        // keeps the alpha. A channel of 64 becomes 255 - 191 / 4 = 208.
        private fun claroDe(c: Color) =
            Color(255 - (255 - c.red) / 4, 255 - (255 - c.green) / 4, 255 - (255 - c.blue) / 4, c.alpha)
    }
}
