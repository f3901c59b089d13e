/*
 * Caja describes how a map box is drawn: its fill, an optional second gradient colour, border,
 * corner radius, shadow and a header band, and it converts that style to and from JSON. aJson
 * writes colours as hex through aHex and enums by their clave. deJson reads the same keys back and
 * uses a fresh default Caja for missing values, so a saved box loads with the same look.
 */
package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.cartostudio.render.aHex
import com.belleno.escritorio.cartostudio.render.colorDeHex
import java.awt.Color
import org.json.JSONObject

/** Fondo + borde (color/grosor/estilo) + radio + sombra + encabezado. */
data class Caja(
    val fondo: Color? = null,
    val fondo2: Color? = null,           // segundo color del degradado
    val direccion: DireccionDeDegradado = DireccionDeDegradado.VERTICAL,
    val opacidadFondo: Double = 1.0,
    val borde: Color? = null,
    val grosorBordeMm: Double = 0.3,
    val estiloBorde: EstiloDeBorde = EstiloDeBorde.CONTINUO,
    val radioMm: Double = 0.0,
    val sombra: Boolean = false,
    val encabezado: String = "",
    val colorEncabezado: Color = Color(0x2E, 0x5E, 0x3A),
    val colorTextoEncabezado: Color = Color.WHITE,
    val fuenteEncabezado: FuenteMapa = FuenteMapa(Familia.SANS, 8.0, true),
    val alineacionEncabezado: AlineacionH = AlineacionH.CENTRO
) {
    /**
     * Null colours are left out rather than written as null, so the has() checks in deJson turn
     * them back into null.
     */
    fun aJson(): JSONObject = JSONObject().also { j ->
        fondo?.let { j.put("fondo", it.aHex()) }; fondo2?.let { j.put("fondo2", it.aHex()) }
        j.put("direccion", direccion.clave); j.put("opacidadFondo", opacidadFondo)
        borde?.let { j.put("borde", it.aHex()) }; j.put("grosorBorde", grosorBordeMm)
        j.put("estiloBorde", estiloBorde.clave); j.put("radio", radioMm); j.put("sombra", sombra)
        // When the header text is blank, none of the five header keys are written, and deJson then
        // gives the default header colours, font and centred alignment.
        if (encabezado.isNotBlank()) {
            j.put("encabezado", encabezado); j.put("colorEncabezado", colorEncabezado.aHex())
            j.put("colorTextoEncabezado", colorTextoEncabezado.aHex())
            j.put("fuenteEncabezado", fuenteAJson(fuenteEncabezado))
            j.put("alineacionEncabezado", alineacionEncabezado.clave)
        }
    }

    companion object {
        fun deJson(o: JSONObject?): Caja {
            // A missing object gives a box with every default: no fill, no border and no header.
            if (o == null) return Caja()
            // d serves only as the source of fallback values, so its defaults stay in step with
            // the constructor.
            val d = Caja()
            // A missing opacity reads as 1.0 and a missing radius as 0.0, which match the
            // constructor. optBoolean gives false for a missing shadow. A missing header alignment
            // is read as the key "centro".
            return Caja(
                fondo = if (o.has("fondo")) colorDeHex(o.optString("fondo")) else null,
                fondo2 = if (o.has("fondo2")) colorDeHex(o.optString("fondo2")) else null,
                direccion = DireccionDeDegradado.deClave(o.optString("direccion")),
                opacidadFondo = o.optDouble("opacidadFondo", 1.0),
                borde = if (o.has("borde")) colorDeHex(o.optString("borde")) else null,
                grosorBordeMm = o.optDouble("grosorBorde", d.grosorBordeMm),
                estiloBorde = EstiloDeBorde.deClave(o.optString("estiloBorde")),
                radioMm = o.optDouble("radio", 0.0), sombra = o.optBoolean("sombra"),
                encabezado = o.optString("encabezado"),
                colorEncabezado = colorDeHex(o.optString("colorEncabezado")) ?: d.colorEncabezado,
                colorTextoEncabezado = colorDeHex(o.optString("colorTextoEncabezado")) ?: d.colorTextoEncabezado,
                fuenteEncabezado = fuenteDeJson(o.optJSONObject("fuenteEncabezado"), d.fuenteEncabezado),
                alineacionEncabezado = AlineacionH.deClave(o.optString("alineacionEncabezado").ifBlank { "centro" })
            )
        }
    }
}
