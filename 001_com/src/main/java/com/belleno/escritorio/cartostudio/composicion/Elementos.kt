/*
 * Converts every Elemento variant to a shared Recuadro and back, and provides the JSON helpers
 * used to save and load elements. recuadro() collects each variant's own fields (relleno, fondo,
 * marco, colorBorde…) into one Recuadro. conRecuadro() copies an edited Recuadro into a new copy
 * of the element, so an editor can read, change and then write back, in that order. A Recuadro
 * with no border gives Leyenda marco = false, and gives MarcoDeMapa and MapaDeUbicacion a
 * thickness of 0; each keeps its old colorBorde, so that colour returns when the border is turned
 * back on. Only Imagen, MapaDeUbicacion, BarraDeEscala and Norte pass alturaTambien = true to
 * aCaja, and only the last two also pass alinearTambien = true. Linea gets an empty Recuadro and
 * comes back unchanged.
 */
package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.cartostudio.render.colorDeHex
import java.awt.Color
import org.json.JSONArray
import org.json.JSONObject

/** Tinta por defecto. */
internal val TINTA = Color(0x1F, 0x1B, 0x16)

// --- Recuadro común de cualquier elemento ---

/** Devuelve el recuadro (fondo, borde…) de cualquier elemento. Las líneas no
 *  tienen recuadro. */
fun Elemento.recuadro(): Recuadro = when (this) {
    is Elemento.Rectangulo -> Recuadro.de(caja, relleno, colorBorde, grosorBordeMm, estiloBorde, radioMm)
    is Elemento.Texto -> Recuadro.de(caja, fondo, borde, grosorBordeMm)
    is Elemento.Leyenda -> Recuadro.de(caja, fondo, if (marco) colorBorde else null, grosorBordeMm)
    is Elemento.Imagen -> Recuadro.de(caja, caja.fondo, colorBorde, grosorBordeMm)
    is Elemento.MarcoDeMapa -> Recuadro.de(caja, fondo, if (grosorBordeMm > 0) colorBorde else null, grosorBordeMm)
    is Elemento.MapaDeUbicacion -> Recuadro.de(caja, caja.fondo, if (grosorBordeMm > 0) colorBorde else null, grosorBordeMm)
    is Elemento.BarraDeEscala -> Recuadro.de(caja)
    is Elemento.Norte -> Recuadro.de(caja)
    is Elemento.Linea -> Recuadro()
}

/** Escribe el recuadro sobre los campos planos del elemento (fondo, colorBorde, caja…).
 *  Las líneas se devuelven tal cual: no tienen recuadro. */
fun Elemento.conRecuadro(r: Recuadro): Elemento = when (this) {
    is Elemento.Rectangulo -> copy(relleno = r.fondo, colorBorde = r.borde, grosorBordeMm = r.grosorBordeMm,
        estiloBorde = r.estiloBorde, radioMm = r.radioMm, caja = r.aCaja(alturaTambien = false, alinearTambien = false, cajaAnterior = caja))
    is Elemento.Texto -> copy(fondo = r.fondo, borde = r.borde, grosorBordeMm = r.grosorBordeMm,
        caja = r.aCaja(alturaTambien = false, alinearTambien = false, cajaAnterior = caja))
    is Elemento.Leyenda -> copy(marco = r.borde != null, fondo = r.fondo,
        colorBorde = r.borde ?: colorBorde, grosorBordeMm = r.grosorBordeMm,
        caja = r.aCaja(alturaTambien = false, alinearTambien = false, cajaAnterior = caja))
    is Elemento.Imagen -> copy(colorBorde = r.borde, grosorBordeMm = r.grosorBordeMm,
        caja = r.aCaja(alturaTambien = true, alinearTambien = false, cajaAnterior = caja))
    is Elemento.MarcoDeMapa -> copy(fondo = r.fondo ?: Color.WHITE, colorBorde = r.borde ?: colorBorde,
        grosorBordeMm = if (r.borde == null) 0.0 else r.grosorBordeMm, caja = r.aCaja(alturaTambien = false, alinearTambien = false, cajaAnterior = caja))
    is Elemento.MapaDeUbicacion -> copy(colorBorde = r.borde ?: colorBorde,
        grosorBordeMm = if (r.borde == null) 0.0 else r.grosorBordeMm,
        caja = r.aCaja(alturaTambien = true, alinearTambien = false, cajaAnterior = caja))
    is Elemento.BarraDeEscala -> copy(caja = r.aCaja(alturaTambien = true, alinearTambien = true, cajaAnterior = caja))
    is Elemento.Norte -> copy(caja = r.aCaja(alturaTambien = true, alinearTambien = true, cajaAnterior = caja))
    is Elemento.Linea -> this
}

// --- Persistencia JSON compartida ---

fun fuenteAJson(f: FuenteMapa): JSONObject = JSONObject()
    .put("familia", f.familia.clave).put("tamano", f.tamanoPt).put("negrita", f.negrita).put("cursiva", f.cursiva)

/**
 * A null object returns d unchanged. Otherwise, a missing tamano, negrita or cursiva falls back to
 * the value in d, but familia is always resolved through Familia.deClave from the stored text.
 */
fun fuenteDeJson(o: JSONObject?, d: FuenteMapa): FuenteMapa = if (o == null) d else FuenteMapa(
    Familia.deClave(o.optString("familia")),
    o.optDouble("tamano", d.tamanoPt),
    o.optBoolean("negrita", d.negrita),
    o.optBoolean("cursiva", d.cursiva),
)

/**
 * Returns d whenever colorDeHex gives null for the text stored under clave.
 */
internal fun color(o: JSONObject, clave: String, d: Color): Color = colorDeHex(o.optString(clave)) ?: d
/**
 * Unlike color, this returns null straight away when the key is absent; a present value that
 * colorDeHex cannot read also ends as null.
 */
internal fun colorONulo(o: JSONObject, clave: String): Color? = if (o.has(clave)) colorDeHex(o.optString(clave)) else null
/**
 * A missing key or a non-array value gives an empty set, and repeated strings collapse into one
 * entry.
 */
internal fun conjunto(o: JSONObject, clave: String): Set<String> =
    o.optJSONArray(clave)?.let { (0 until it.length()).map { i -> it.optString(i) }.toSet() } ?: emptySet()
/**
 * Reads the array like conjunto does, but keeps the array's order and any repeats.
 */
internal fun lista(o: JSONObject, clave: String): List<String> =
    o.optJSONArray(clave)?.let { (0 until it.length()).map { i -> it.optString(i) } } ?: emptyList()
