package com.belleno.escritorio.cartostudio.simbologia

import com.belleno.escritorio.cartostudio.render.Superficie
import com.belleno.escritorio.cartostudio.render.Trazo
import com.belleno.escritorio.cartostudio.render.conOpacidad
import java.awt.Color
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import kotlin.math.max

/** Construye la geometría de cada placa y la pinta (sombra, halo, relleno, brillo, borde). */
object Placas {

    /** Silueta de la placa centrada en (x,y), con diámetro efectivo [t]. */
    fun forma(placa: PlacaDePunto, x: Double, y: Double, t: Double): Shape = when (placa) {
        // NINGUNA shares the circle silhouette, but dibujar skips painting it.
        PlacaDePunto.NINGUNA, PlacaDePunto.CIRCULO ->
            Ellipse2D.Double(x - t / 2.0, y - t / 2.0, t, t)
        PlacaDePunto.CUADRADO ->
            RoundRectangle2D.Double(x - t / 2.0, y - t / 2.0, t, t, t * 0.34, t * 0.34)
        PlacaDePunto.ROMBO -> Path2D.Double().apply {
            // Half-diagonal 0.60·t, so the rhombus spans 1.2·t: t = 20 gives 24 px from tip to
            // tip.
            val r = t * 0.60
            moveTo(x, y - r); lineTo(x + r, y); lineTo(x, y + r); lineTo(x - r, y); closePath()
        }
        PlacaDePunto.ESCUDO -> Path2D.Double().apply {
            val w = t * 0.5
            moveTo(x - w, y - t * 0.48)
            lineTo(x + w, y - t * 0.48)
            lineTo(x + w, y + t * 0.02)
            curveTo(x + w, y + t * 0.30, x + t * 0.20, y + t * 0.44, x, y + t * 0.54)
            curveTo(x - t * 0.20, y + t * 0.44, x - w, y + t * 0.30, x - w, y + t * 0.02)
            closePath()
        }
        PlacaDePunto.MARCADOR -> Path2D.Double().apply {
            // pin de mapa: la punta toca el ancla (x,y), la cabeza redonda arriba
            val r = t * 0.46
            // Must match the symbol centre returned for MARCADOR. The pin lies entirely above the
            // anchor: with t = 20 the head centre is 15.6 above and its top 24.8 above.
            val cy = y - t * 0.78           // centro de la cabeza
            moveTo(x, y)
            curveTo(x - r * 0.35, y - t * 0.22, x - r, cy + r * 0.55, x - r, cy)
            curveTo(x - r, cy - r * 0.56, x - r * 0.56, cy - r, x, cy - r)
            curveTo(x + r * 0.56, cy - r, x + r, cy - r * 0.56, x + r, cy)
            curveTo(x + r, cy + r * 0.55, x + r * 0.35, y - t * 0.22, x, y)
            closePath()
        }
    }

    /**
     * Pinta la placa y devuelve el centro [cx,cy] y el tamaño de referencia
     * [ref] donde el símbolo (Marca) debe encajarse.
     */
    fun dibujar(
        s: Superficie, placa: PlacaDePunto, x: Double, y: Double, t: Double,
        fondo: Color, borde: Color, grosor: Double,
        efecto: EfectoDePunto, opacidad: Double
    ): Triple<Double, Double, Double> {
        if (placa == PlacaDePunto.NINGUNA) return Triple(x, y, t * 0.60)
        val p = forma(placa, x, y, t)

        // sombra
        if (efecto.conSombra) {
            s.guardar()
            // Shadow offset down and right by 6%/8% of t. guardar/restaurar keep this translation
            // out of the later fills.
            s.transformar(AffineTransform.getTranslateInstance(t * 0.06, t * 0.08))
            s.rellenar(p, Color(0, 0, 0, (75 * opacidad).toInt().coerceIn(0, 255)))
            s.restaurar()
        }
        // halo claro detrás (resaltado)
        if (efecto == EfectoDePunto.HALO) {
            // Stroked before the fill, so the fill hides the inner half. Adding grosor keeps the
            // visible halo wider than the border stroke drawn later.
            val w = max(0.5, t * 0.22) + grosor
            s.trazar(p, Trazo(w, Color.WHITE.conOpacidad(opacidad), union = Trazo.Union.REDONDA))
        }
        // relleno
        s.rellenar(p, fondo)
        // brillo superior (recortado a la silueta)
        if (efecto.conBrillo) {
            val b = p.bounds2D
            // The clip confines the highlight ellipse to the silhouette. restaurar lifts the clip
            // before the border is drawn.
            s.guardar(); s.recortar(p)
            s.rellenar(
                Ellipse2D.Double(b.x + b.width * 0.06, b.y - b.height * 0.10, b.width * 0.88, b.height * 0.58),
                Color(255, 255, 255, (78 * opacidad).toInt().coerceIn(0, 255))
            )
            s.restaurar()
        }
        // anillo/borde
        if (grosor > 0) s.trazar(p, Trazo(grosor, borde, union = Trazo.Union.REDONDA))

        // Centro del símbolo y tamaño de referencia según la silueta.
        return when (placa) {
            // The y here must stay equal to cy in forma so the symbol sits in the pin head.
            PlacaDePunto.MARCADOR -> Triple(x, y - t * 0.78, t * 0.50)
            PlacaDePunto.ESCUDO   -> Triple(x, y - t * 0.02, t * 0.56)
            PlacaDePunto.ROMBO    -> Triple(x, y, t * 0.54)
            PlacaDePunto.CUADRADO -> Triple(x, y, t * 0.64)
            else                  -> Triple(x, y, t * 0.60)
        }
    }
}
