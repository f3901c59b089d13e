/*
 * Holds the settings for the map's coordinate grid as an immutable data class and converts them to
 * and from a JSONObject. aJson writes each field under a string key, with enums stored by their
 * clave, the color as hex text and the font through fuenteAJson. deJson reads the same keys back
 * and fills in defaults for keys that are absent. The two methods must keep their key names in
 * step for settings to survive a save and reload.
 */
package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.geo.FormatoDeCoordenada
import com.belleno.escritorio.cartostudio.geo.TipoDeCuadricula
import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.cartostudio.render.aHex
import com.belleno.escritorio.cartostudio.render.colorDeHex

import java.awt.Color

import org.json.JSONObject

/**
 * Cuadrícula de coordenadas del mapa: estilo de las líneas, rótulos en los
 * bordes y su formato, serializable a JSON.
 */
data class ConfigDeCuadricula(
    val activa: Boolean = true,
    val tipo: TipoDeCuadricula = TipoDeCuadricula.DEL_MAPA,
    val intervalo: Double = 0.0,
    val estilo: EstiloDeCuadricula = EstiloDeCuadricula.LINEAS,
    val color: Color = Color(0x55, 0x55, 0x55),
    val grosorMm: Double = 0.12,
    val opacidad: Double = 0.55,
    val rayada: Boolean = false,
    val rotulos: RotulosDeCuadricula = RotulosDeCuadricula.TODOS_LOS_BORDES,
    val formato: FormatoDeCoordenada = FormatoDeCoordenada.METROS,
    val fuente: FuenteMapa = FuenteMapa(Familia.SANS, 5.5),
    val rotulosGirados: Boolean = true,
    val conLetra: Boolean = true,
    val origenX: Double = 0.0,
    val origenY: Double = 0.0
) {
    /**
     * The thickness is written under "grosor", not "grosorMm", and deJson reads that same key, so
     * renaming one side alone loses the value on reload.
     */
    fun aJson() = JSONObject()
        .put("activa", activa)
        .put("tipo", tipo.clave)
        .put("intervalo", intervalo)
        .put("estilo", estilo.clave)
        .put("color", color.aHex())
        .put("grosor", grosorMm)
        .put("opacidad", opacidad)
        .put("rayada", rayada)
        .put("rotulos", rotulos.clave)
        .put("formato", formato.clave)
        .put("fuente", fuenteAJson(fuente))
        .put("rotulosGirados", rotulosGirados)
        .put("conLetra", conLetra)
        .put("origenX", origenX)
        .put("origenY", origenY)

    companion object {
        /** Sin objeto devuelve la configuración por defecto; las claves ausentes toman sus valores. */
        fun deJson(o: JSONObject?): ConfigDeCuadricula {
            // A null object yields the default configuration instead of failing.
            if (o == null) return ConfigDeCuadricula()
            // This default instance supplies the fallbacks for color, thickness, opacity and font,
            // so those defaults live only in the constructor.
            val d = ConfigDeCuadricula()
            // Fields read with literal fallbacks, such as true for activa or 0.0 for the origins,
            // repeat the constructor defaults and must be changed together with them.
            return ConfigDeCuadricula(
                activa = o.optBoolean("activa", true),
                tipo = TipoDeCuadricula.deClave(o.optString("tipo")),
                intervalo = o.optDouble("intervalo", 0.0),
                estilo = EstiloDeCuadricula.deClave(o.optString("estilo")),
                color = colorDeHex(o.optString("color")) ?: d.color,
                grosorMm = o.optDouble("grosor", d.grosorMm),
                opacidad = o.optDouble("opacidad", d.opacidad),
                rayada = o.optBoolean("rayada"),
                rotulos = RotulosDeCuadricula.deClave(o.optString("rotulos")),
                formato = FormatoDeCoordenada.deClave(o.optString("formato")),
                fuente = fuenteDeJson(o.optJSONObject("fuente"), d.fuente),
                rotulosGirados = o.optBoolean("rotulosGirados", true),
                conLetra = o.optBoolean("conLetra", true),
                origenX = o.optDouble("origenX", 0.0),
                origenY = o.optDouble("origenY", 0.0)
            )
        }
    }
}
