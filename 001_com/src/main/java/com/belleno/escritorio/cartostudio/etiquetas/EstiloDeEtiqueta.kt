/*
 * Holds the appearance settings of a label class and converts them to and from a JSONObject. aJson
 * writes every field under a short key, with colours as hex text and enums by their clave. deJson
 * rebuilds a style from such an object and falls back to default values for missing keys.
 * bordeFondo is the only optional field: it is written only when set, and it reads back as null
 * when its key is absent or colorDeHex rejects it.
 */
package com.belleno.escritorio.cartostudio.etiquetas

import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.cartostudio.render.aHex
import com.belleno.escritorio.cartostudio.render.colorDeHex

import java.awt.Color

import org.json.JSONObject

/** Apariencia de una clase de etiquetado, aplicada a sus etiquetas. */
data class EstiloDeEtiqueta(
    val fuente: FuenteMapa = FuenteMapa(Familia.SANS, 7.5),
    val color: Color = Color(31, 27, 22),
    val opacidad: Double = 1.0,
    val halo: Boolean = true,
    val colorHalo: Color = Color(255, 255, 255),
    val grosorHaloMm: Double = 0.45,
    val sombra: Boolean = false,
    val fondo: FondoDeEtiqueta = FondoDeEtiqueta.NINGUNO,
    val colorFondo: Color = Color(255, 255, 255),
    val opacidadFondo: Double = 0.92,
    val bordeFondo: Color? = null,
    val grosorBordeFondoMm: Double = 0.2,
    val margenMm: Double = 0.8,
    val rotacion: Double = 0.0,
    val guia: GuiaDeEtiqueta = GuiaDeEtiqueta.NINGUNA,
    val separacionMm: Double = 1.2,
    val anchoMaximoMm: Double = 0.0,
) {
    /**
     * The font is split into four keys (familia, tamano, negrita, cursiva), and millimetre fields
     * drop the Mm suffix in their keys. The trailing apply adds bordeFondo only when it is
     * non-null, so a style without a border has no such key rather than a null entry.
     */
    fun aJson(): JSONObject = JSONObject()
        .put("familia", fuente.familia.clave).put("tamano", fuente.tamanoPt)
        .put("negrita", fuente.negrita).put("cursiva", fuente.cursiva)
        .put("color", color.aHex()).put("opacidad", opacidad)
        .put("halo", halo).put("colorHalo", colorHalo.aHex()).put("grosorHalo", grosorHaloMm)
        .put("sombra", sombra)
        .put("fondo", fondo.clave).put("colorFondo", colorFondo.aHex()).put("opacidadFondo", opacidadFondo)
        .put("grosorBordeFondo", grosorBordeFondoMm)
        .put("margen", margenMm).put("rotacion", rotacion)
        .put("guia", guia.clave).put("separacion", separacionMm).put("anchoMaximo", anchoMaximoMm)
        .apply { bordeFondo?.let { put("bordeFondo", it.aHex()) } }

    companion object {
        fun deJson(o: JSONObject?): EstiloDeEtiqueta {
            // A null object yields a style made entirely of constructor defaults.
            if (o == null) return EstiloDeEtiqueta()
            // The default instance d supplies the fallbacks. opacidad, rotacion and anchoMaximo
            // use literal fallbacks that match the constructor defaults. negrita, cursiva and
            // sombra use optBoolean without a fallback, so a missing key reads as false.
            val d = EstiloDeEtiqueta()
            // Each colour goes through colorDeHex and keeps the default when that returns null.
            // optString gives an empty string for a missing key, and that value is what Familia,
            // FondoDeEtiqueta and GuiaDeEtiqueta receive through deClave.
            return EstiloDeEtiqueta(
                fuente = FuenteMapa(
                    Familia.deClave(o.optString("familia")), o.optDouble("tamano", d.fuente.tamanoPt),
                    o.optBoolean("negrita"), o.optBoolean("cursiva"),
                ),
                color = colorDeHex(o.optString("color")) ?: d.color,
                opacidad = o.optDouble("opacidad", 1.0),
                halo = o.optBoolean("halo", d.halo),
                colorHalo = colorDeHex(o.optString("colorHalo")) ?: d.colorHalo,
                grosorHaloMm = o.optDouble("grosorHalo", d.grosorHaloMm),
                sombra = o.optBoolean("sombra"),
                fondo = FondoDeEtiqueta.deClave(o.optString("fondo")),
                colorFondo = colorDeHex(o.optString("colorFondo")) ?: d.colorFondo,
                opacidadFondo = o.optDouble("opacidadFondo", d.opacidadFondo),
                bordeFondo = colorDeHex(o.optString("bordeFondo")),
                grosorBordeFondoMm = o.optDouble("grosorBordeFondo", d.grosorBordeFondoMm),
                margenMm = o.optDouble("margen", d.margenMm),
                rotacion = o.optDouble("rotacion", 0.0),
                guia = GuiaDeEtiqueta.deClave(o.optString("guia")),
                separacionMm = o.optDouble("separacion", d.separacionMm),
                anchoMaximoMm = o.optDouble("anchoMaximo", 0.0),
            )
        }
    }
}
