/*
 * Holds a point's style and draws it in one of two ways. It is either a bare symbol through
 * Simbolos, with an optional shadow, white halo and highlight, or a plate drawn by Placas whose
 * returned centre and side place the symbol inside it. Every colour is faded by the same opacidad
 * through conOpacidad. aJson and deJson convert the fields to and from JSON.
 */
package com.belleno.escritorio.cartostudio.simbologia

import com.belleno.escritorio.cartostudio.render.Superficie
import com.belleno.escritorio.cartostudio.render.aHex
import com.belleno.escritorio.cartostudio.render.colorDeHex
import com.belleno.escritorio.cartostudio.render.conOpacidad

import java.awt.Color

import org.json.JSONObject

/** Estilo de un punto: su símbolo suelto, y —si tiene placa— el color con que se pinta el contenedor. */
data class EstiloDePunto(
    val simbolo: String = "circulo",
    val tamanoMm: Double = 2.8,
    val color: Color = Color(0x2E7D32),
    val borde: Color = Color(0x26221E),
    val grosorBordeMm: Double = 0.18,
    val rotacion: Double = 0.0,
    val opacidad: Double = 1.0,
    val placa: PlacaDePunto = PlacaDePunto.NINGUNA,
    val colorPlaca: Color = Color(0x2E7D32),
    val efecto: EfectoDePunto = EfectoDePunto.NINGUNO
) {
    /** Corrimiento visual del punto (solo distinto de cero con [PlacaDePunto.MARCADOR]). */
    fun desplazamientoVisual(t: Double): Double = if (placa == PlacaDePunto.MARCADOR) t * 0.62 else 0.0

    /** Pinta el punto centrado en ([x],[y]). [escalaDeTamano] escala el tamaño.
     *  [colorForzado] reemplaza el color principal (símbolo o placa). */
    fun dibujar(s: Superficie, x: Double, y: Double, escalaDeTamano: Double = 1.0, colorForzado: Color? = null) {
        // Effective size in millimetres: 2.8 at escalaDeTamano 0.5 gives 1.4, and a zero or
        // negative size draws nothing.
        val t = tamanoMm * escalaDeTamano
        if (t <= 0) return
        val b = borde.conOpacidad(opacidad)

        // Without a plate, layers are painted in this order: shadow, halo, symbol, highlight.
        if (placa == PlacaDePunto.NINGUNA) {
            val color = colorForzado ?: color
            val principal = color.conOpacidad(opacidad)
            if (efecto.conSombra) {
                // Shadow alpha follows opacity, giving 35 of 255 at 0.5, and is clamped to a valid
                // alpha; the shadow is offset by 7% and 9% of the size and has no outline.
                val sombra = Color(0, 0, 0, (70 * opacidad).toInt().coerceIn(0, 255))
                Simbolos.dibujar(s, simbolo, x + t * 0.07, y + t * 0.09, t, sombra, sombra, 0.0, rotacion)
            }
            // The halo outline is the border width plus the larger of 0.35 mm and 16% of the size;
            // at 2.8 mm that is 0.18 + 0.448.
            if (efecto == EfectoDePunto.HALO) {
                val blanco = Color.WHITE.conOpacidad(opacidad)
                Simbolos.dibujar(
                    s,
                    simbolo,
                    x,
                    y,
                    t,
                    blanco,
                    blanco,
                    grosorBordeMm + kotlin.math.max(0.35, t * 0.16),
                    rotacion
                )
            }
            Simbolos.dibujar(s, simbolo, x, y, t, principal, b, grosorBordeMm, rotacion)
            if (efecto.conBrillo) {
                Simbolos.brillo(s, simbolo, x, y, t, rotacion, opacidad)
            }
            return
        }

        // With a plate, colorForzado replaces the plate colour rather than the symbol colour, as
        // enColor in EstiloDeElemento does.
        val fondo = (colorForzado ?: colorPlaca).conOpacidad(opacidad)
        // Placas.dibujar returns the centre and side of the area where the symbol goes.
        val (cx, cy, lado) = Placas.dibujar(s, placa, x, y, t, fondo, b, grosorBordeMm, efecto, opacidad)
        val dibujo = color.conOpacidad(opacidad)
        // The symbol is filled and outlined in color with zero border width.
        Simbolos.dibujar(s, simbolo, cx, cy, lado, dibujo, dibujo, 0.0, rotacion)
    }

    fun aJson(): JSONObject = JSONObject().put("simbolo", simbolo).put("tamano", tamanoMm)
        .put("color", color.aHex()).put("borde", borde.aHex()).put("grosorBorde", grosorBordeMm)
        .put("rotacion", rotacion).put("opacidad", opacidad).apply {
            // Plate and effect are written only when set; a missing efecto key reads back as
            // NINGUNO.
            if (placa != PlacaDePunto.NINGUNA) { put("placa", placa.clave); put("colorPlaca", colorPlaca.aHex()) }
            if (efecto != EfectoDePunto.NINGUNO) put("efecto", efecto.clave)
        }

    companion object {
        fun deJson(o: JSONObject?): EstiloDePunto {
            if (o == null) return EstiloDePunto()
            // Missing keys, and colours for which colorDeHex returns null, take the values of a
            // default instance.
            val d = EstiloDePunto()
            return EstiloDePunto(
                simbolo = o.optString("simbolo", d.simbolo),
                tamanoMm = o.optDouble("tamano", d.tamanoMm),
                color = colorDeHex(o.optString("color")) ?: d.color,
                borde = colorDeHex(o.optString("borde")) ?: d.borde,
                grosorBordeMm = o.optDouble("grosorBorde", d.grosorBordeMm),
                rotacion = o.optDouble("rotacion", 0.0),
                opacidad = o.optDouble("opacidad", 1.0),
                placa = PlacaDePunto.deClave(o.optString("placa")),
                colorPlaca = colorDeHex(o.optString("colorPlaca")) ?: d.colorPlaca,
                efecto = EfectoDePunto.deClave(o.optString("efecto"))
            )
        }
    }
}
