/*
 * Converts page-layout elements to JSON objects and back. escribir writes the fields every element
 * shares, then uses a when on the element's subtype to add that subtype's own fields. leer reads
 * the same key names: it takes the shared fields first and then picks a constructor from the
 * "clase" string. Any key missing on reading falls back to a fixed value or to the value of a
 * freshly built default element. Key names in the two methods must stay paired for a write
 * followed by a read to give back an equal element.
 */
package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.cartostudio.render.aHex
import com.belleno.escritorio.cartostudio.render.colorDeHex
import java.awt.Color
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serialización de los [Elemento] a JSON y de vuelta.
 */
object ElementoJson {

    /**
     * The shared fields are always written. Subtype fields follow, some of them only
     * conditionally. Nullable colors are left out when null, so the absence of the key is what
     * encodes null. Several booleans are written only when they differ from the fallback leer uses
     * for a missing key. For example, soloConDatos is written only when true, and leer reads it
     * with false as the fallback.
     */
    fun escribir(e: Elemento): JSONObject {
        val j = JSONObject()
        j.put("clase", e.clase)
        j.put("id", e.id)
        j.put("nombre", e.nombre)
        j.put("x", e.x)
        j.put("y", e.y)
        j.put("ancho", e.ancho)
        j.put("alto", e.alto)
        j.put("rotacion", e.rotacion)
        j.put("bloqueado", e.bloqueado)
        j.put("visible", e.visible)
        // La caja solo se guarda si difiere de la predeterminada
        cajaDe(e)?.takeIf { it != Caja() }?.let { j.put("caja", it.aJson()) }
        when (e) {
            is Elemento.MarcoDeMapa -> {
                j.put("centroX", e.centroX); j.put("centroY", e.centroY)
                j.put("escala", e.escala); j.put("sistema", e.sistema)
                j.put("fondo", e.fondo.aHex()); j.put("colorBorde", e.colorBorde.aHex())
                j.put("grosorBorde", e.grosorBordeMm)
                j.put("cuadricula", e.cuadricula.aJson())
                // The set is copied into a list because JSONArray is built from a collection. leer
                // turns it back into a set through conjunto.
                j.put("capasOcultas", JSONArray(e.capasOcultas.toList()))
                j.put("escalaFija", e.escalaFija)
                // A blank mapaBase writes neither key. On reading, optString then yields an empty
                // string and the opacity falls back to 1.0. A blank base map saved with opacity
                // 0.5 therefore comes back with opacity 1.0.
                if (e.mapaBase.isNotBlank()) {
                    j.put("mapaBase", e.mapaBase)
                    j.put("opacidadMapaBase", e.opacidadMapaBase)
                }
            }
            is Elemento.Texto -> {
                // The type and alignment enums are stored by their clave string. leer turns each
                // one back through the matching deClave.
                j.put("texto", e.texto); j.put("tipo", e.tipo.clave)
                j.put("fuente", fuenteAJson(e.fuente)); j.put("color", e.color.aHex())
                j.put("alineacion", e.alineacion.clave)
                j.put("alineacionVertical", e.alineacionVertical.clave)
                e.fondo?.let { j.put("fondo", it.aHex()) }
                e.borde?.let { j.put("borde", it.aHex()) }
                j.put("grosorBorde", e.grosorBordeMm); j.put("margen", e.margenMm)
                j.put("interlineado", e.interlineado)
                if (e.soloLineasConDatos) j.put("soloConDatos", true)
                if (e.mayusculas) j.put("mayusculas", true)
                if (e.ajustarLetra) j.put("ajustarLetra", true)
                // The halo key is written only when a halo color is set. leer checks has("halo")
                // before calling colorDeHex, so a missing key becomes a null halo.
                e.halo?.let { j.put("halo", it.aHex()) }
            }
            is Elemento.Leyenda -> {
                j.put("marcoId", e.marcoId); j.put("titulo", e.titulo)
                j.put("fuenteTitulo", fuenteAJson(e.fuenteTitulo))
                j.put("fuenteCapa", fuenteAJson(e.fuenteCapa))
                j.put("fuenteElemento", fuenteAJson(e.fuenteElemento))
                j.put("columnas", e.columnas)
                j.put("anchoSimbolo", e.anchoSimboloMm); j.put("altoSimbolo", e.altoSimboloMm)
                j.put("espaciado", e.espaciadoMm)
                j.put("capasOcultas", JSONArray(e.capasOcultas.toList()))
                // The list keeps its order in the array, which matters because orden lists entries
                // in sequence. leer rebuilds it through lista.
                j.put("orden", JSONArray(e.orden))
                j.put("marco", e.marco)
                e.fondo?.let { j.put("fondo", it.aHex()) }
                j.put("colorBorde", e.colorBorde.aHex())
                j.put("grosorBorde", e.grosorBordeMm)
                j.put("margen", e.margenMm)
                j.put("color", e.color.aHex())
                // This key is written only when the value is false, because leer uses true when
                // the key is missing.
                if (!e.nombresDeCapa) j.put("nombresDeCapa", false)
            }
            is Elemento.BarraDeEscala -> {
                j.put("marcoId", e.marcoId); j.put("estilo", e.estilo.clave)
                j.put("unidad", e.unidad.clave); j.put("segmentos", e.segmentos)
                j.put("tramo", e.tramo); j.put("subdivisiones", e.subdivisiones)
                j.put("fuente", fuenteAJson(e.fuente)); j.put("color", e.color.aHex())
                j.put("altoBarra", e.altoBarraMm)
            }
            is Elemento.Norte -> {
                j.put("marcoId", e.marcoId); j.put("estilo", e.estilo.clave)
                j.put("modo", e.modo.clave)
                j.put("color", e.color.aHex()); j.put("colorClaro", e.colorClaro.aHex())
                j.put("fuente", fuenteAJson(e.fuente))
            }
            is Elemento.Imagen -> {
                j.put("archivo", e.archivo); j.put("mantenerProporcion", e.mantenerProporcion)
                j.put("opacidad", e.opacidad)
                e.colorBorde?.let { j.put("colorBorde", it.aHex()) }
                j.put("grosorBorde", e.grosorBordeMm)
                j.put("esLogo", e.esLogo)
            }
            is Elemento.MapaDeUbicacion -> {
                j.put("marcoId", e.marcoId)
                j.put("nivel", e.nivel.clave); j.put("capaReferencia", e.capaReferencia)
                j.put("indicador", e.indicador.clave)
                j.put("colorIndicador", e.colorIndicador.aHex())
                j.put("colorTierra", e.colorTierra.aHex())
                j.put("colorVecinos", e.colorVecinos.aHex())
                j.put("colorAgua", e.colorAgua.aHex())
                j.put("colorLimites", e.colorLimites.aHex())
                j.put("rotulos", e.rotulos)
                j.put("fuente", fuenteAJson(e.fuente))
                j.put("colorBorde", e.colorBorde.aHex())
                j.put("grosorBorde", e.grosorBordeMm)
                j.put("contexto", e.contexto)
            }
            is Elemento.Rectangulo -> {
                e.relleno?.let { j.put("relleno", it.aHex()) }
                e.colorBorde?.let { j.put("colorBorde", it.aHex()) }
                j.put("grosorBorde", e.grosorBordeMm)
                j.put("radio", e.radioMm)
                // The key is written only for a style other than CONTINUO. When it is missing,
                // leer passes an empty string to EstiloDeBorde.deClave.
                if (e.estiloBorde != EstiloDeBorde.CONTINUO) j.put("estiloBorde", e.estiloBorde.clave)
            }
            is Elemento.Linea -> {
                j.put("color", e.color.aHex()); j.put("grosor", e.grosorMm)
            }
        }
        return j
    }

    /**
     * The when is an expression with no else branch, so it must cover every Elemento subtype.
     * Adding a subtype breaks compilation here until it gets a branch. Linea is the only case that
     * returns null.
     */
    fun cajaDe(e: Elemento): Caja? = when (e) {
        is Elemento.MarcoDeMapa -> e.caja
        is Elemento.Texto -> e.caja
        is Elemento.Leyenda -> e.caja
        is Elemento.BarraDeEscala -> e.caja
        is Elemento.Norte -> e.caja
        is Elemento.Imagen -> e.caja
        is Elemento.MapaDeUbicacion -> e.caja
        is Elemento.Rectangulo -> e.caja
        is Elemento.Linea -> null
    }

    /**
     * Returns null when "clase" is missing or unrecognized, so callers must expect elements to be
     * dropped. A blank name becomes a label for that type. Example: {"clase":"texto"} yields a
     * Texto named "Texto" with a new random id, at (10, 10), size 50 by 20, a sans font of size
     * 10, and empty text.
     */
    fun leer(o: JSONObject): Elemento? {
        // optString returns an empty string for a missing key, so both a missing id and a blank id
        // are replaced by a random UUID. Two objects read without ids therefore get different ids.
        val id = o.optString("id").ifBlank { UUID.randomUUID().toString() }
        val nombre = o.optString("nombre")
        // Missing fields fall back to these values. A bare object lands at (10, 10) with size 50
        // by 20, no rotation, unlocked and visible.
        val x = o.optDouble("x", 10.0); val y = o.optDouble("y", 10.0)
        val an = o.optDouble("ancho", 50.0); val al = o.optDouble("alto", 20.0)
        val rot = o.optDouble("rotacion", 0.0)
        val bl = o.optBoolean("bloqueado", false); val vi = o.optBoolean("visible", true)
        // The box is read once here and passed to every constructor except Linea's, so any box
        // stored for a line is ignored.
        val caja = Caja.deJson(o.optJSONObject("caja"))
        // Arguments are passed by position, so their order must match each constructor's parameter
        // list exactly. In the "mapa" branch, centroX and centroY have no fallback, so org.json's
        // optDouble gives NaN when they are missing. In the same branch, escala falls back to
        // 10000 and sistema to "EPSG:4326".
        return when (o.optString("clase")) {
            "mapa" -> Elemento.MarcoDeMapa(
                id, nombre.ifBlank { "Mapa principal" }, x, y, an, al, rot, bl, vi,
                o.optDouble("centroX"),
                o.optDouble("centroY"),
                o.optDouble("escala", 10000.0), o.optString("sistema", "EPSG:4326"),
                color(o, "fondo", Color.WHITE), color(o, "colorBorde", TINTA),
                o.optDouble("grosorBorde", 0.35), ConfigDeCuadricula.deJson(o.optJSONObject("cuadricula")),
                conjunto(o, "capasOcultas"), o.optBoolean("escalaFija", true),
                o.optString("mapaBase"), o.optDouble("opacidadMapaBase", 1.0), caja
            )
            "texto" -> Elemento.Texto(
                id, nombre.ifBlank { "Texto" }, x, y, an, al, rot, bl, vi,
                o.optString("texto"), TipoDeTexto.deClave(o.optString("tipo")),
                fuenteDeJson(o.optJSONObject("fuente"), FuenteMapa(Familia.SANS, 10.0)),
                color(o, "color", TINTA),
                AlineacionH.deClave(o.optString("alineacion")),
                AlineacionV.deClave(o.optString("alineacionVertical")),
                colorONulo(o, "fondo"), colorONulo(o, "borde"),
                o.optDouble("grosorBorde", 0.25), o.optDouble("margen", 1.0),
                o.optDouble("interlineado", 1.2), o.optBoolean("soloConDatos", false),
                o.optBoolean("mayusculas", false), o.optBoolean("ajustarLetra", false),
                if (o.has("halo")) colorDeHex(o.optString("halo")) else null, caja
            )
            "leyenda" -> {
                // Leyenda con los valores predeterminados, de la que se toman las fuentes por defecto
                val d = Elemento.Leyenda(x = 0.0, y = 0.0, ancho = 1.0, alto = 1.0)
                // The fallback fonts come from d, a Leyenda built with its constructor's defaults,
                // so those defaults are defined only by that constructor. Only the position and
                // size of d are given, and nothing else about d is used.
                Elemento.Leyenda(
                    id, nombre.ifBlank { "Leyenda" }, x, y, an, al, rot, bl, vi,
                    o.optString("marcoId"), o.optString("titulo", "Leyenda"),
                    fuenteDeJson(o.optJSONObject("fuenteTitulo"), d.fuenteTitulo),
                    fuenteDeJson(o.optJSONObject("fuenteCapa"), d.fuenteCapa),
                    fuenteDeJson(o.optJSONObject("fuenteElemento"), d.fuenteElemento),
                    o.optInt("columnas", 1), o.optDouble("anchoSimbolo", 6.0),
                    o.optDouble("altoSimbolo", 3.6), o.optDouble("espaciado", 1.4),
                    conjunto(o, "capasOcultas"), lista(o, "orden"), o.optBoolean("marco", true),
                    colorONulo(o, "fondo"), color(o, "colorBorde", TINTA),
                    o.optDouble("grosorBorde", 0.25), o.optDouble("margen", 2.5),
                    color(o, "color", TINTA), o.optBoolean("nombresDeCapa", true), caja
                )
            }
            "barra" -> Elemento.BarraDeEscala(
                id, nombre.ifBlank { "Barra de escala" }, x, y, an, al, rot, bl, vi,
                o.optString("marcoId"), EstiloDeBarra.deClave(o.optString("estilo")),
                UnidadDeBarra.deClave(o.optString("unidad")),
                o.optInt("segmentos", 4), o.optDouble("tramo", 0.0),
                o.optInt("subdivisiones", 2), fuenteDeJson(o.optJSONObject("fuente"), FuenteMapa(Familia.SANS, 6.5)),
                color(o, "color", TINTA), o.optDouble("altoBarra", 1.6), caja
            )
            "norte" -> Elemento.Norte(
                id, nombre.ifBlank { "Norte" }, x, y, an, al, rot, bl, vi,
                o.optString("marcoId"), EstiloDeNorte.deClave(o.optString("estilo")),
                ModoDeNorte.deClave(o.optString("modo")),
                color(o, "color", TINTA), color(o, "colorClaro", Color.WHITE),
                fuenteDeJson(o.optJSONObject("fuente"), FuenteMapa(Familia.SANS, 9.0, negrita = true)), caja
            )
            "imagen" -> Elemento.Imagen(
                id, nombre.ifBlank { "Imagen" }, x, y, an, al, rot, bl, vi,
                o.optString("archivo"), o.optBoolean("mantenerProporcion", true),
                o.optDouble("opacidad", 1.0), colorONulo(o, "colorBorde"), o.optDouble("grosorBorde", 0.25),
                o.optBoolean("esLogo", false), caja
            )
            "ubicacion" -> {
                // Mapa de ubicación con los valores predeterminados, del que se toman colores y fuente
                val d = Elemento.MapaDeUbicacion(x = 0.0, y = 0.0, ancho = 1.0, alto = 1.0)
                // As with the legend, d supplies the fallback colors for the indicator, land,
                // neighbours, water and boundaries, plus the fallback font. The border color falls
                // back to TINTA instead of d's value.
                Elemento.MapaDeUbicacion(
                    id, nombre.ifBlank { "Mapa de ubicación" }, x, y, an, al, rot, bl, vi,
                    o.optString("marcoId"),
                    NivelDeUbicacion.deClave(o.optString("nivel")), o.optString("capaReferencia"),
                    IndicadorDeUbicacion.deClave(o.optString("indicador")),
                    color(o, "colorIndicador", d.colorIndicador),
                    color(o, "colorTierra", d.colorTierra),
                    color(o, "colorVecinos", d.colorVecinos),
                    color(o, "colorAgua", d.colorAgua),
                    color(o, "colorLimites", d.colorLimites),
                    o.optBoolean("rotulos", true),
                    fuenteDeJson(o.optJSONObject("fuente"), d.fuente),
                    color(o, "colorBorde", TINTA), o.optDouble("grosorBorde", 0.25),
                    o.optDouble("contexto", 1.0), caja
                )
            }
            "rectangulo" -> Elemento.Rectangulo(
                id, nombre.ifBlank { "Rectángulo" }, x, y, an, al, rot, bl, vi,
                colorONulo(o, "relleno"), colorONulo(o, "colorBorde"), o.optDouble("grosorBorde", 0.35), o.optDouble("radio", 0.0),
                EstiloDeBorde.deClave(o.optString("estiloBorde")), caja
            )
            "linea" -> Elemento.Linea(
                id, nombre.ifBlank { "Línea" }, x, y, an, al, rot, bl, vi,
                color(o, "color", TINTA), o.optDouble("grosor", 0.35)
            )
            else -> null   // tipo de elemento desconocido
        }
    }
}
