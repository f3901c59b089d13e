package com.belleno.escritorio.cartostudio.render

import com.belleno.escritorio.cartostudio.composicion.EstiloDeNorte
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import kotlin.math.cos
import kotlin.math.sin

/**
 * Flechas de Norte y rosas de los vientos de 4, 8 y 16 puntas (y la náutica),
 * con su etiqueta N.
 *
 * Cada símbolo se dibuja en coordenadas unitarias y luego se escala al lado
 * pedido en milímetros; los grosores de línea son así una fracción del lado.
 */
object Rosas {

    /**
     * Pinta la flecha de Norte (o rosa) centrada en ([cx], [cy]) milímetros, de
     * [lado] milímetros de lado, girada [giro] grados (sentido de las manecillas
     * del reloj) salvo el estilo `TECNICO`, que no se gira. [convergencia]
     * sólo alimenta al `TECNICO`.
     */
    fun dibujar(
        s: Superficie,
        estilo: EstiloDeNorte,
        cx: Double,
        cy: Double,
        lado: Double,
        giro: Double,
        oscuro: Color,
        claro: Color,
        fuente: FuenteMapa,
        convergencia: Double = 0.0,
    ) {
        // A non-positive side draws nothing and returns before `guardar`, so the save stack stays
        // balanced. It also avoids a zero scale and the division by `lado` in the font size below.
        if (lado <= 0) return
        s.guardar()
        // The order is translate, then rotate, then scale. Rotation therefore turns about the
        // symbol's centre, and every later coordinate is a fraction of `lado`. With lado 20 mm,
        // `borde` 0.012 gives a 0.24 mm line.
        s.transformar(AffineTransform.getTranslateInstance(cx, cy))
        if (estilo != EstiloDeNorte.TECNICO && giro != 0.0) {
            s.transformar(AffineTransform.getRotateInstance(Math.toRadians(giro)))
        }
        s.transformar(AffineTransform.getScaleInstance(lado, lado))

        val borde = 0.012
        val t = Trazo(borde, oscuro, union = Trazo.Union.INGLETE)
        // The size is divided by `lado` because the scale above multiplies it back. For example,
        // 10 pt with lado 20 becomes 0.5, which is drawn at 10.
        val letra = fuente.copy(tamanoPt = fuente.tamanoPt / lado)

        when (estilo) {
            EstiloDeNorte.SIMPLE -> {
                // Y grows downward, so negative y is toward the top and the North tip sits at
                // -0.30.
                s.rellenar(poligono(0.0, -0.30, 0.16, 0.42, 0.0, 0.30, -0.16, 0.42), oscuro)
                dibujarEtiqueta(letra, s, oscuro, 0.0, -0.34)
            }

            EstiloDeNorte.FLECHA_CLASICA -> {
                s.rellenar(poligono(0.0, -0.34, 0.0, 0.46, -0.20, 0.46), oscuro)
                s.rellenar(poligono(0.0, -0.34, 0.20, 0.46, 0.0, 0.46), claro)
                s.trazar(poligono(0.0, -0.34, 0.20, 0.46, -0.20, 0.46), t)
                dibujarEtiqueta(letra, s, oscuro, 0.0, -0.38)
            }

            EstiloDeNorte.CARTOGRAFICO -> {
                s.rellenar(poligono(0.0, -0.34, 0.0, 0.30, -0.15, 0.46), oscuro)
                s.rellenar(poligono(0.0, -0.34, 0.15, 0.46, 0.0, 0.30), claro)
                s.trazar(poligono(0.0, -0.34, 0.15, 0.46, 0.0, 0.30, -0.15, 0.46), t)
                dibujarEtiqueta(letra, s, oscuro, 0.0, -0.38)
            }

            EstiloDeNorte.MEDIA_FLECHA -> {
                s.rellenar(poligono(0.0, -0.36, 0.0, 0.46, -0.18, 0.46), oscuro)
                s.trazar(
                    Line2D.Double(0.0, -0.36, 0.0, 0.46),
                    Trazo(0.02, oscuro),
                )
                dibujarEtiqueta(letra, s, oscuro, 0.0, -0.40)
            }

            EstiloDeNorte.MINIMALISTA -> {
                s.trazar(
                    Line2D.Double(0.0, -0.18, 0.0, 0.48),
                    Trazo(0.022, oscuro, extremo = Trazo.Extremo.PLANO),
                )
                s.rellenar(poligono(0.0, -0.30, 0.07, -0.14, -0.07, -0.14), oscuro)
                dibujarEtiqueta(letra, s, oscuro, 0.0, -0.34)
            }

            EstiloDeNorte.ROSA_4 -> {
                s.guardar()
                s.transformar(AffineTransform.getScaleInstance(0.82, 0.82))
                // The translate comes after the scale, so the real shift is 0.06 × 0.82 ≈ 0.049 of
                // the side. In `ROSA_8` the order is reversed, so its shift is the full 0.06.
                s.transformar(AffineTransform.getTranslateInstance(0.0, 0.06))
                estrella(s, 4, 0.50, 0.12, oscuro, claro, t)
                s.restaurar()
                dibujarEtiqueta(letra, s, oscuro, 0.0, -0.40)
            }

            EstiloDeNorte.ROSA_8 -> {
                s.guardar()
                s.transformar(AffineTransform.getTranslateInstance(0.0, 0.06))
                s.transformar(AffineTransform.getScaleInstance(0.80, 0.80))
                s.guardar()
                // The smaller intercardinal star is drawn first so the cardinal star painted after
                // it overlaps it.
                s.transformar(AffineTransform.getRotateInstance(Math.PI / 4)) // las intermedias
                s.transformar(AffineTransform.getScaleInstance(0.62, 0.62))
                estrella(s, 4, 0.50, 0.12, oscuro, claro, t)
                s.restaurar()
                estrella(s, 4, 0.50, 0.12, oscuro, claro, t)
                s.restaurar()
                dibujarEtiqueta(letra, s, oscuro, 0.0, -0.40)
            }

            EstiloDeNorte.ROSA_16, EstiloDeNorte.ROSA_NAUTICA -> {
                s.guardar()
                s.transformar(AffineTransform.getTranslateInstance(0.0, 0.05))
                s.transformar(AffineTransform.getScaleInstance(0.80, 0.80))
                if (estilo == EstiloDeNorte.ROSA_NAUTICA) {
                    // Círculos discretos y marcas cardinales, estilo náutico.
                    s.trazar(Ellipse2D.Double(-0.36, -0.36, 0.72, 0.72), Trazo(0.018, oscuro))
                    s.trazar(Ellipse2D.Double(-0.32, -0.32, 0.64, 0.64), Trazo(0.008, oscuro))
                    // Marcas radiales cada 10° (más largas cada 90°).
                    val marcas = Path2D.Double()
                    // Angles run clockwise from north: x = r·sin(a), y = -r·cos(a). Indices 0, 9,
                    // 18 and 27 are 0°, 90°, 180° and 270°. Those marks reach inward to 0.25
                    // instead of 0.29.
                    for (k in 0 until 36) {
                        val a = 2 * Math.PI * k / 36
                        val r1 = 0.32
                        val r2 = if (k % 9 == 0) 0.25 else 0.29
                        marcas.moveTo(r1 * sin(a), -r1 * cos(a))
                        marcas.lineTo(r2 * sin(a), -r2 * cos(a))
                    }
                    s.trazar(marcas, Trazo(0.008, oscuro))
                }
                // Rumbos secundarios, luego intermedias NE/SE/SO/NO y por último cardinales.
                s.guardar()
                // π/8 = 22.5° puts the eight points on the secondary directions between the
                // intermediate ones. They are drawn first so the larger stars cover their bases.
                s.transformar(AffineTransform.getRotateInstance(Math.PI / 8))
                s.transformar(AffineTransform.getScaleInstance(0.42, 0.42))
                estrella(s, 8, 0.50, 0.16, oscuro, claro, t)
                s.restaurar()
                s.guardar()
                s.transformar(AffineTransform.getRotateInstance(Math.PI / 4))
                s.transformar(AffineTransform.getScaleInstance(0.66, 0.66))
                estrella(s, 4, 0.50, 0.12, oscuro, claro, t)
                s.restaurar()
                estrella(s, 4, 0.50, 0.10, oscuro, claro, t)
                s.restaurar()
                val chica = letra.copy(tamanoPt = letra.tamanoPt * 0.62)
                dibujarEtiqueta(letra, s, oscuro, 0.0, -0.40)
                if (estilo == EstiloDeNorte.ROSA_NAUTICA) {
                    // S abajo, E a la derecha, O a la izquierda.
                    dibujarEtiqueta(letra, s, oscuro, 0.0, 0.48 + Metricas.ascenso(chica) * 0.20, "S", chica)
                    // E and O are centred on x = ±0.42. The baseline is offset by half the ascent
                    // so the letters sit around the y = 0.05 shift of the rose.
                    s.texto("E", 0.42 - Metricas.ancho("E", chica) / 2, 0.05 + Metricas.ascenso(chica) / 2, chica, oscuro)
                    s.texto("O", -0.42 - Metricas.ancho("O", chica) / 2, 0.05 + Metricas.ascenso(chica) / 2, chica, oscuro)
                }
            }

            EstiloDeNorte.TECNICO -> {
                // El estilo técnico no se gira: la flecha del norte de cuadrícula
                // (NC) queda vertical y la del norte astronómico se inclina 14°
                // hacia el lado que indica el signo de la convergencia, salvo que
                // ésta sea despreciable.
                val gradosAst =
                    if (kotlin.math.abs(convergencia) < 0.05) 0.0
                    else (if (convergencia > 0.0) -1 else 1) * 14.0
                // Flecha vertical del norte de cuadrícula.
                s.trazar(Line2D.Double(0.0, 0.42, 0.0, -0.34), Trazo(0.018, oscuro))
                s.rellenar(poligono(0.0, -0.40, 0.05, -0.30, -0.05, -0.30), oscuro)
                val nc = letra.copy(tamanoPt = letra.tamanoPt * 0.55)
                s.texto("NC", -Metricas.ancho("NC", nc) / 2, -0.43, nc, oscuro)
                s.guardar()
                // The rotation pivots at y 0.42, the foot of the NC arrow, so both arrows share a
                // base.
                s.transformar(AffineTransform.getTranslateInstance(0.0, 0.42))
                s.transformar(AffineTransform.getRotateInstance(Math.toRadians(gradosAst)))
                s.trazar(Line2D.Double(0.0, 0.0, 0.0, -0.76), Trazo(0.018, oscuro))
                // The star's centre at -0.80 lies just past the line's end at -0.76.
                s.rellenar(estrellaForma(5, 0.070, 0.030, 0.0, -0.80), oscuro) // estrella de cinco puntas en la cabeza
                s.restaurar()
                // Rótulo de la convergencia en grados, minutos y segundos, bajo la flecha.
                val g = kotlin.math.abs(convergencia)
                // Each part is truncated, not rounded. For example, 1.25° gives 1°15'00".
                val grados = g.toInt()
                val minutos = ((g - grados) * 60).toInt()
                val segundos = (((g - grados) * 60 - minutos) * 60).toInt()
                val etiqueta = "$grados°${"%02d".format(minutos)}'${"%02d".format(segundos)}\""
                s.texto(etiqueta, -Metricas.ancho(etiqueta, nc) / 2, 0.56, nc, oscuro)
            }

            else -> Unit
        }
        s.restaurar()
    }

    /** Polígono desde pares (x, y), cerrado. */
    private fun poligono(vararg xy: Double): Path2D.Double {
        val p = Path2D.Double()
        // At least one (x, y) pair is required. An empty or odd-length list reads past the end and
        // throws.
        p.moveTo(xy[0], xy[1])
        var i = 2
        while (i < xy.size) {
            p.lineTo(xy[i], xy[i + 1])
            i += 2
        }
        p.closePath()
        return p
    }

    /**
     * Contorno de una estrella de [puntas] puntas en ([cx], [cy]) con radios
     * [re] (punta) e [ri] (valle).
     */
    private fun estrellaForma(
        puntas: Int,
        re: Double,
        ri: Double,
        cx: Double,
        cy: Double,
    ): Path2D.Double {
        val p = Path2D.Double()
        // The shape has 2 × `puntas` vertices alternating between `re` and `ri`, π/`puntas` apart,
        // starting straight up. Five points give ten vertices 36° apart.
        for (j in 0 until puntas * 2) {
            val r = if (j % 2 == 0) re else ri
            val ang = -Math.PI / 2 + Math.PI * j / puntas
            if (j == 0) p.moveTo(cx + r * cos(ang), cy + r * sin(ang))
            else p.lineTo(cx + r * cos(ang), cy + r * sin(ang))
        }
        p.closePath()
        return p
    }

    /**
     * Una rosa de [puntas] puntas centrada en el origen del símbolo: cada punta va
     * de un valle a otro, partida por su eje en un triángulo oscuro y uno claro, ambos con contorno fino.
     */
    private fun estrella(
        s: Superficie,
        puntas: Int,
        re: Double,
        ri: Double,
        oscuro: Color,
        claro: Color,
        t: Trazo,
    ) {
        for (k in 0 until puntas) {
            // The k = 0 point is at -π/2, so it points up toward North. Each valley sits half a
            // step (π/`puntas`) to either side of its point.
            val ang = -Math.PI / 2 + 2 * Math.PI * k / puntas
            val px = re * cos(ang)
            val py = re * sin(ang)
            val a1 = ang - Math.PI / puntas
            val a2 = ang + Math.PI / puntas
            val vx1 = ri * cos(a1); val vy1 = ri * sin(a1)
            val vx2 = ri * cos(a2); val vy2 = ri * sin(a2)
            val izq = poligono(0.0, 0.0, px, py, vx1, vy1) // mitad oscura
            val der = poligono(0.0, 0.0, px, py, vx2, vy2) // mitad clara
            s.rellenar(izq, oscuro)
            s.rellenar(der, claro)
            // Outlines are stroked after both fills so the fills never cover the edges.
            s.trazar(izq, t)
            s.trazar(der, t)
        }
    }

    /** Dibuja un rótulo (por omisión la "N") centrado en x, con su línea base en y. */
    private fun dibujarEtiqueta(
        fuente: FuenteMapa,
        s: Superficie,
        oscuro: Color,
        cxSim: Double,
        baseySim: Double,
        texto: String = "N",
        f: FuenteMapa = fuente,
    ) {
        val w = Metricas.ancho(texto, f)
        s.texto(texto, cxSim - w / 2, baseySim, f, oscuro)
    }
}
