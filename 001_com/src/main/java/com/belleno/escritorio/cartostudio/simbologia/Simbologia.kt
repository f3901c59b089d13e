/*
 * Gives each feature of one map layer a drawing style and a legend, and saves that choice to JSON
 * and reads it back. Each of the four sealed variants answers three calls: `estiloDe` for a single
 * feature, `entradas` for the legend and `aJson` for saving. `deJson` rebuilds a variant from its
 * `tipo` key and uses `Unica` when the key is unknown. `valorDe` and `numero` are shared by
 * `Categorias` and `Graduada` to read the grouping field and turn it into a number.
 * `propuestaPara` builds a default symbology from the layer type, from keywords in the layer name
 * (`porNombre`), from the optional forestry conventions and from whether the layer came from the
 * phone.
 */
package com.belleno.escritorio.cartostudio.simbologia

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.datos.TipoDeCapa
import com.belleno.escritorio.cartostudio.etiquetas.Expresion
import com.belleno.escritorio.cartostudio.render.colorDeHex
import com.belleno.escritorio.ui.Idiomas
import com.talbetec.data.EstiloDeEntidad
import com.talbetec.data.GeoFeature

import java.awt.Color

import org.json.JSONArray
import org.json.JSONObject

/**
 * Definicion de la simbologia de UNA capa: como se le asigna un estilo a cada
 * elemento. Cuatro modos:
 *
 *  - [Unica]: un solo estilo para todo.
 *  - [Categorias]: un estilo por valor del campo de agrupacion: tipo de
 *    bosque, estado, especie, clase de area.
 *  - [Graduada]: una rampa de color segun el valor NUMERICO del campo
 *    (dasometria): DAP, altura, volumen, clase diametrica.
 *
 *  - [ComoEnElTelefono]: el color EXACTO con el que cada elemento se dibuja
 *    en la app Android (su propiedad colorHex), para que la carta reproduzca
 *    lo de campo.
 */
sealed class Simbologia {

    /** Estilo a aplicar a un elemento (null = elemento excluido del render). */
    abstract fun estiloDe(f: GeoFeature, atributos: Map<String, String>): EstiloDeElemento?

    /** Entradas de la leyenda de esta simbologia: (etiqueta, estilo representativo). */
    abstract fun entradas(): List<Pair<String, EstiloDeElemento>>

    /** Serializacion. */
    abstract fun aJson(): JSONObject

    /** Un solo estilo para todos los elementos. */
    data class Unica(val estilo: EstiloDeElemento) : Simbologia() {
        /**
         * Every feature gets the same style; the feature and its attributes are never read.
         */
        override fun estiloDe(f: GeoFeature, atributos: Map<String, String>) = estilo
        /**
         * There is only one legend entry, so it carries an empty label.
         */
        override fun entradas() = listOf("" to estilo)
        override fun aJson() = JSONObject().put("tipo", "unica").put("estilo", estilo.aJson())
    }

    /**
     * Una clase por valor del campo de agrupacion. Los elementos cuyo valor no
     * calza con ninguna clase van a [resto] o se sueltan si resto == null.
     */
    data class Categorias(
        /** Nombre del campo (atributo, o @capa / @descripcion / @nombre). */
        val campo: String,
        val clases: List<Categoria>,
        val resto: EstiloDeElemento?
    ) : Simbologia() {
        /**
         * Classes are matched by exact string equality against the field value.
         */
        data class Categoria(
            val valor: String,
            val rotulo: String,
            val estilo: EstiloDeElemento,
            /** false = los elementos con este valor se excluyen del mapa SIN
             *  borrar su simbologia. */
            val visible: Boolean = true
        )

        /**
         * Reads the field value, picks the first class with an equal `valor` and returns its
         * style. If no class matches, it returns `resto`, which may be null and then drops the
         * feature. If the matching class is hidden, it returns null. Example: classes "vivo"
         * (visible) and "seco" (hidden) on field "estado": "vivo" gets its style, "seco" gets null
         * and "talado" gets `resto`.
         */
        override fun estiloDe(f: GeoFeature, atributos: Map<String, String>): EstiloDeElemento? {
            val v = valorDe(f, atributos, campo)
            /**
             * When two classes share a value, only the first one is ever used.
             */
            val clase = clases.firstOrNull { it.valor == v } ?: return resto
            return if (clase.visible) clase.estilo else null
        }

        override fun entradas(): List<Pair<String, EstiloDeElemento>> {
            // Hidden classes are left out of the legend. The label falls back from `rotulo` to
            // `valor`, and then to the translated "(vacío)" when both are blank.
            val principales = clases.filter { it.visible }.map { c ->
                val rot = c.rotulo.ifBlank { c.valor.ifBlank { Idiomas.t("(vacío)") } }
                rot to c.estilo
            }
            // The catch-all entry goes last and only exists when `resto` is non-null.
            return principales + (resto?.let { listOf(Idiomas.t("Otros") to it) } ?: emptyList())
        }

        /**
         * Classes are written in list order, so the first-match rule in `estiloDe` still holds
         * after a round trip through `deJson`.
         */
        override fun aJson(): JSONObject {
            val arr = JSONArray()
            clases.forEach {
                arr.put(
                    JSONObject().put("valor", it.valor).put("rotulo", it.rotulo)
                        .put("estilo", it.estilo.aJson()).put("visible", it.visible)
                )
            }
            val out = JSONObject().put("tipo", "categorias").put("campo", campo).put("clases", arr)
            // The `resto` key is left out when it is null; `deJson` then reads it back as null, so
            // the unmatched features stay excluded.
            resto?.let { out.put("resto", it.aJson()) }
            return out
        }
    }

    /**
     * Clases por rangos numericos de un atributo.
     */
    data class Graduada(
        val campo: String,
        val metodo: MetodoDeClases,
        val clases: List<Clase>,
        val rampa: String,
        val tamanoProporcional: Boolean = false
    ) : Simbologia() {
        /**
         * Both ends of the range are inclusive, with a 1e-12 tolerance applied in `estiloDe`.
         */
        data class Clase(val desde: Double, val hasta: Double, val rotulo: String, val estilo: EstiloDeElemento)

        override fun estiloDe(f: GeoFeature, atributos: Map<String, String>): EstiloDeElemento? {
            /**
             * A missing or non-numeric value gives null, so the feature is not drawn.
             */
            val v = numero(valorDe(f, atributos, campo)) ?: return null
            /**
             * `lastOrNull` means a value on a shared boundary goes to the later class. Example:
             * with classes [0,10] and [10,20], v = 10 fits both and gets the style of [10,20].
             */
            val clase = clases.lastOrNull { v >= it.desde - 1e-12 && v <= it.hasta + 1e-12 }
                ?: if (clases.isNotEmpty() && v < clases.first().desde) clases.first() else clases.lastOrNull()
            return clase?.estilo
        }

        /**
         * Legend order is class order; unlike `Categorias`, there is no visibility filter and no
         * catch-all entry.
         */
        override fun entradas() = clases.map { it.rotulo to it.estilo }

        /**
         * The method is stored by its `clave` and rebuilt in `deJson` through
         * `MetodoDeClases.deClave`.
         */
        override fun aJson(): JSONObject {
            val arr = JSONArray()
            clases.forEach {
                arr.put(JSONObject().put("desde", it.desde).put("hasta", it.hasta).put("rotulo", it.rotulo).put("estilo", it.estilo.aJson()))
            }
            return JSONObject().put("tipo", "graduada").put("campo", campo).put("metodo", metodo.clave)
                .put("rampa", rampa).put("tamanoProporcional", tamanoProporcional).put("clases", arr)
        }
    }

    /**
     * Reproduce el color (y el tamaño/grosor) que el elemento tiene en la app
     * Android. Si no trae color, cae al [base].
     */
    data class ComoEnElTelefono(val base: EstiloDeElemento) : Simbologia() {
        /**
         * Builds a style per feature from what the phone stored, and uses `base` for whatever the
         * feature does not carry.
         */
        override fun estiloDe(f: GeoFeature, atributos: Map<String, String>): EstiloDeElemento {
            val col = colorDeHex(f.colorHex)
            // Rebuilding the Color from red, green and blue alone drops any alpha in the hex
            // colour. If `colorDeHex` returns null, the base point colour is used.
            val c = col?.let { Color(it.red, it.green, it.blue) } ?: base.punto.color
            // Lo guardado en attributesJson: icono, grosor, y los tamaños/colores
            // CRUDOS del telefono (tamanoIconoDp / grosorBorde / colorBorde).
            val atrib = EstiloDeEntidad.leer(f.attributesJson)
            // The same attributes JSON is parsed a second time to read `grosor` and `icono`. If
            // the text is not valid JSON, this gives null, so the line width comes from the base
            // and the icon name is empty.
            val attrObj = runCatching { JSONObject(f.attributesJson) }.getOrNull()
            // `optDouble` gives NaN for a missing key, and NaN fails `isFinite`, so only a
            // positive, finite width is kept.
            val grosorApp = attrObj?.optDouble("grosor")?.takeIf { it.isFinite() && it > 0.0 }
            val iconoApp = attrObj?.optString("icono").orEmpty()
            // App (dp) -> escritorio (mm): 38 dp = 4 mm, 7 dp = 0.6 mm.
            val tamDp = atrib.tamanoIconoDp ?: 38
            val colorBorde = colorDeHex(atrib.colorBorde)
            val punto = base.punto.copy(
                simbolo = if (iconoApp.isBlank()) base.punto.simbolo else Simbolos.deIconoDelTelefono(iconoApp),
                tamanoMm = (tamDp / 38.0 * 4.0).coerceIn(1.6, 8.0),
                color = c
            )
            // The line type follows the phone's own line type, looked up by its key.
            val tipoLinea = TipoDeLineaCarto.delTelefono(atrib.tipoDeLinea.clave)
            val linea = base.linea.copy(
                tipo = tipoLinea,
                color = c,
                grosorMm = grosorApp?.let { (it / 7.0 * 0.6).coerceIn(0.15, 2.5) }
                    ?: base.linea.grosorMm
            )
            val poligono = base.poligono.copy(
                color = c,
                contorno = base.poligono.contorno.copy(
                    color = colorBorde?.let { Color(it.red, it.green, it.blue) } ?: c.darker(),
                    grosorMm = atrib.grosorBorde
                        ?.let { (it / 6.0 * 0.45).coerceIn(0.12, 2.0) }
                        ?: base.poligono.contorno.grosorMm
                )
            )
            // All fields of `base` other than point, line and polygon are kept unchanged.
            return base.copy(punto = punto, linea = linea, poligono = poligono)
        }
        /**
         * The colours vary per feature, so the legend shows only the base style.
         */
        override fun entradas() = listOf("" to base)
        override fun aJson() = JSONObject().put("tipo", "telefono").put("estilo", base.aJson())
    }

    companion object {

        /**
         * A null object gives a default single style. A missing or unrecognised `tipo`, "unica"
         * included, gives `Unica` built from the `estilo` key.
         */
        fun deJson(o: JSONObject?): Simbologia {
            if (o == null) return Unica(EstiloDeElemento())
            return when (o.optString("tipo")) {
                "categorias" -> {
                    // Entries that are not JSON objects are skipped, not failed on.
                    val clases = objetos(o.optJSONArray("clases")).map {
                        Categorias.Categoria(
                            it.optString("valor"), it.optString("rotulo"),
                            EstiloDeElemento.deJson(it.optJSONObject("estilo")), it.optBoolean("visible", true)
                        )
                    }
                    Categorias(o.optString("campo"), clases, o.optJSONObject("resto")?.let { EstiloDeElemento.deJson(it) })
                }
                "graduada" -> {
                    val clases = objetos(o.optJSONArray("clases")).map {
                        // A missing `desde` or `hasta` reads as NaN, and every comparison with NaN
                        // is false, so such a class never matches by range in `estiloDe`.
                        Graduada.Clase(it.optDouble("desde"), it.optDouble("hasta"), it.optString("rotulo"), EstiloDeElemento.deJson(it.optJSONObject("estilo")))
                    }
                    // The ramp defaults to the key of `Rampas.VERDES` when absent;
                    // `tamanoProporcional` defaults to false.
                    Graduada(o.optString("campo"), MetodoDeClases.deClave(o.optString("metodo")), clases, o.optString("rampa", Rampas.VERDES.clave), o.optBoolean("tamanoProporcional"))
                }
                "telefono" -> ComoEnElTelefono(EstiloDeElemento.deJson(o.optJSONObject("estilo")))
                else -> Unica(EstiloDeElemento.deJson(o.optJSONObject("estilo")))
            }
        }

        /**
         * Returns an empty list for a null array, and keeps only the elements that are objects, in
         * index order.
         */
        private fun objetos(arr: JSONArray?): List<JSONObject> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        }

        /** Valor del campo de agrupacion para un elemento: atributo, o una propiedad curada. */
        fun valorDe(f: GeoFeature, atributos: Map<String, String>, campo: String): String = when (campo) {
            "@descripcion" -> f.descripcion
            "@nombre" -> f.nombre
            "@capa" -> f.groupingName
            else -> atributos[campo] ?: ""
        }

        /** Numero desde texto (acepta coma decimal). null si no es numerico. */
        fun numero(texto: String?): Double? {
            // Null, and text that is blank once spaces are removed, give null rather than zero.
            if (texto == null) return null
            // Removing spaces lets grouped text such as "1 234" parse as 1234.
            val t = texto.trim().replace(" ", "")
            if (t.isEmpty()) return null
            // Standard Kotlin parsing is tried first. Results that are not finite, such as those
            // from "NaN" or "Infinity", are turned into null.
            t.toDoubleOrNull()?.let { return if (it.isFinite()) it else null }
            // "1.234,5" (europeo) / "1234.5" mal formado / "12,5"
            val ultPunto = t.lastIndexOf('.')
            // Whichever of '.' and ',' appears last is taken as the decimal mark. "1.234,5": the
            // comma is last, so dots are removed and the comma becomes a dot, giving 1234.5.
            // "1,234.5": the dot is last, so commas are removed, also giving 1234.5. "12,5" gives
            // 12.5.
            val ultComa = t.lastIndexOf(',')
            // With neither mark present, both indexes are -1, the else branch runs, and the text
            // is unchanged.
            val limpio = if (ultComa > ultPunto) t.replace(".", "").replace(',', '.') else t.replace(",", "")
            return limpio.toDoubleOrNull()?.takeIf { it.isFinite() }
        }

        /**
         * Propuesta automatica para una capa. El usuario la modifica en el
         * dialogo si quiere; nunca es obligatoria.
         * [convenciones]: activa las convenciones forestales, que reciben
         * tambien los [temas].
         */
        fun propuestaPara(
            capa: CapaCarto,
            indice: Int = 0,
            convenciones: Boolean = false,
            temas: List<String> = emptyList()
        ): Simbologia {
            // The index cycles through the categorical palette, so layer n and layer n + size get
            // the same colour.
            val color = Paletas.CATEGORICA[indice % Paletas.CATEGORICA.size]
            // Lines are one step darker than the base colour and polygon outlines two steps
            // darker, so edges stand out over fills of the same hue.
            val base = EstiloDeElemento(
                punto = EstiloDePunto(color = color),
                linea = EstiloDeLinea(color = color.darker()),
                poligono = EstiloDePoligono(color = color, contorno = EstiloDeLinea(color = color.darker().darker(), grosorMm = 0.35))
            )
            // Estilo base por tipo de capa.
            val deTipo: EstiloDeElemento = when (capa.tipo) {
                // Tree points use a low opacity (0.15), so dense inventories stay readable.
                TipoDeCapa.ARBOLES -> base.copy(
                    punto = EstiloDePunto(simbolo = "arbol_inventario", tamanoMm = 2.2, color = Color(0x2E, 0x7D, 0x32), opacidad = 0.15)
                )
                TipoDeCapa.FOTOPUNTOS -> base.copy(
                    punto = EstiloDePunto(simbolo = "camara", tamanoMm = 3.4, color = Color(0x34, 0x49, 0x5E))
                )
                // Plots get both a point symbol and a half-transparent solid polygon fill with a
                // continuous outline.
                TipoDeCapa.PARCELAS -> base.copy(
                    punto = EstiloDePunto(simbolo = "parcela", tamanoMm = 3.0, color = Color(0xB9, 0x57, 0x2F)),
                    poligono = EstiloDePoligono(
                        relleno = TipoDeRelleno.SOLIDO,
                        color = Color(0xF2, 0xC1, 0x8D),
                        opacidad = 0.35,
                        contorno = EstiloDeLinea(tipo = TipoDeLineaCarto.CONTINUA, color = Color(0xB9, 0x57, 0x2F), grosorMm = 0.4)
                    )
                )
                // Only the line style changes for tracks; points and polygons keep the palette
                // base.
                TipoDeCapa.TRACK -> base.copy(
                    linea = EstiloDeLinea(tipo = TipoDeLineaCarto.TRACK_GPS, color = Color(0xC0, 0x39, 0x2B), grosorMm = 0.45)
                )
                else -> base
            }
            // Patrones por nombre de capa.
            val conPatron = porNombre(capa.nombre, deTipo)
            // Tree and photo-point layers skip the conventions and keep their type or name style.
            // The three steps below run in order, and the first one that yields a result is
            // returned.
            if (convenciones && capa.tipo != TipoDeCapa.ARBOLES && capa.tipo != TipoDeCapa.FOTOPUNTOS) {
                // 1) Convenciones por NOMBRE de capa.
                val convencionPorNombre = ConvencionesForestales.estiloPorNombre(capa.nombre, conPatron, conClases = false)
                if (convencionPorNombre != null) {
                    // A name convention that is not a boundary, on a layer whose geometry is not
                    // points, is first tried as recognised categories using the themes. If that
                    // gives null, or the layer is a boundary or points, a single style is
                    // returned.
                    return if (!ConvencionesForestales.esLimite(convencionPorNombre) && capa.tipo.clase != Geometria.Clase.PUNTO)
                                    ConvencionesForestales.categoriasReconocidas(capa, convencionPorNombre, temas) ?: Unica(convencionPorNombre)
                                else
                                    Unica(convencionPorNombre)
                }
                // 2) Simbologia tematica por categorias.
                ConvencionesForestales.simbologiaTematica(capa, conPatron, temas)
                    ?.let { return it }
                // 3) Si no calza, estilo por nombre con los parametros por defecto.
                ConvencionesForestales.estiloPorNombre(capa.nombre, conPatron)
                    ?.let { return Unica(it) }
            }
            // Capas del telefono: por defecto su color EXACTO.
            return if (capa.origen.vieneDelTelefono && capa.tipo != TipoDeCapa.ARBOLES && capa.tipo != TipoDeCapa.PARCELAS)
                // Also reached when conventions are on but none of the three steps matched. Phone
                // layers, except trees and plots, follow each feature's phone colour over the
                // pattern style.
                ComoEnElTelefono(conPatron) else Unica(conPatron)
        }

        /**
         * Asigna un patron forestal por palabra clave del nombre de la capa:
         * rios y quebradas con relleno + simbolo de nacimiento, vias por tipo,
         * limites, area protegida, etc.
         * Si no hay palabra clave reconocible, se queda el base.
         */
        fun porNombre(nombre: String, base: EstiloDeElemento): EstiloDeElemento {
            // Keywords are matched as substrings of the name after `Expresion.normal`.
            val n = Expresion.normal(nombre)
            fun contiene(vararg p: String) = p.any { it in n }
            val azul = Color(31, 120, 180)
            // Branches are checked top to bottom and the first hit wins, so order decides ties.
            // "camino a carretera" gets CARRETERA, not CAMINO, and "ruta gps" is caught as a track
            // before the GNSS vertex branch.
            return when {
                // Water names restyle all three geometries. The names in the inner check get the
                // QUEBRADA line type, and the other water names get RIO.
                contiene("quebrad", "rio", "arroyo", "drenaje", "cauce", "hidro", "agua", "river", "stream") -> base.copy(
                    punto = base.punto.copy(simbolo = "nacimiento", color = azul),
                    linea = EstiloDeLinea(tipo = if (contiene("quebrad", "arroyo", "drenaje")) TipoDeLineaCarto.QUEBRADA else TipoDeLineaCarto.RIO, color = azul, grosorMm = 0.45),
                    poligono = EstiloDePoligono(relleno = TipoDeRelleno.SOLIDO, color = Color(0xA6, 0xCE, 0xE3), opacidad = 0.8, contorno = EstiloDeLinea(color = azul, grosorMm = 0.3))
                )
                contiene("carretera", "pavimentad", "highway") -> base.copy(
                    linea = EstiloDeLinea(tipo = TipoDeLineaCarto.CARRETERA, color = Color(0x8C, 0x2D, 0x04), grosorMm = 0.55)
                )
                contiene("sendero", "vereda", "trocha", "trail") -> base.copy(
                    linea = EstiloDeLinea(tipo = TipoDeLineaCarto.SENDERO, color = Color(0x6B, 0x3E, 0x1E), grosorMm = 0.4)
                )
                contiene("camino", "calle", "vial", "acceso", "road") -> base.copy(
                    linea = EstiloDeLinea(tipo = TipoDeLineaCarto.CAMINO, color = Color(0x8E, 0x5B, 0x2A), grosorMm = 0.45)
                )
                contiene("cerca", "alambr") -> base.copy(
                    linea = EstiloDeLinea(tipo = TipoDeLineaCarto.CERCA, color = Color(0x55, 0x55, 0x55), grosorMm = 0.25)
                )
                contiene("curva", "contour", "isolinea") -> base.copy(
                    linea = EstiloDeLinea(tipo = TipoDeLineaCarto.CONTINUA, color = Color(0xA0, 0x6A, 0x3A), grosorMm = 0.18)
                )
                // Boundaries draw polygons without fill, with a slightly thicker LIMITE outline
                // (0.5 mm) than the line style (0.45 mm).
                contiene("limite", "lindero", "perimetro", "predio", "finca", "propiedad", "boundary") -> base.copy(
                    linea = EstiloDeLinea(tipo = TipoDeLineaCarto.LIMITE, color = Color(0x9C, 0x3D, 0x22), grosorMm = 0.45),
                    poligono = EstiloDePoligono(relleno = TipoDeRelleno.SIN_RELLENO, contorno = EstiloDeLinea(tipo = TipoDeLineaCarto.LIMITE, color = Color(0x9C, 0x3D, 0x22), grosorMm = 0.5))
                )
                // Protected areas get a diagonal hatch in the outline colour over a very faint
                // fill (opacity 0.12).
                contiene("proteccion", "protegid", "reserva", "amortigua") -> base.copy(
                    poligono = EstiloDePoligono(relleno = TipoDeRelleno.DIAGONAL, color = Color(0x1B, 0x5E, 0x20), opacidad = 0.12, colorTrama = Color(0x1B, 0x5E, 0x20), contorno = EstiloDeLinea(tipo = TipoDeLineaCarto.CONTINUA, color = Color(0x1B, 0x5E, 0x20), grosorMm = 0.4))
                )
                contiene("track", "recorrido", "ruta gps") -> base.copy(
                    linea = EstiloDeLinea(tipo = TipoDeLineaCarto.TRACK_GPS, color = Color(0xC0, 0x39, 0x2B), grosorMm = 0.45)
                )
                // Fire areas keep the base point colour and change only its symbol; the polygon
                // uses a cross hatch.
                contiene("incendio", "quema") -> base.copy(
                    punto = base.punto.copy(simbolo = "incendio"),
                    poligono = EstiloDePoligono(relleno = TipoDeRelleno.CRUZADA, color = Color(0xE6, 0x7E, 0x22), opacidad = 0.25, colorTrama = Color(0xC0, 0x39, 0x2B), contorno = EstiloDeLinea(color = Color(0xC0, 0x39, 0x2B), grosorMm = 0.35))
                )
                contiene("regenera") -> base.copy(
                    punto = base.punto.copy(simbolo = "regeneracion", color = Color(0x4E, 0x8D, 0x3C)),
                    poligono = EstiloDePoligono(relleno = TipoDeRelleno.PASTO, color = Color(0xD9, 0xEF, 0x8B), opacidad = 0.5, colorTrama = Color(0x4E, 0x8D, 0x3C), contorno = EstiloDeLinea(color = Color(0x4E, 0x8D, 0x3C), grosorMm = 0.3))
                )
                contiene("vivero") -> base.copy(
                    punto = base.punto.copy(simbolo = "vivero")
                )
                contiene("aserrader") -> base.copy(
                    punto = base.punto.copy(simbolo = "aserradero", color = Color(0x7F, 0x4F, 0x24))
                )
                contiene("campamento") -> base.copy(
                    punto = base.punto.copy(simbolo = "campamento")
                )
                contiene("casa", "vivienda") -> base.copy(
                    punto = base.punto.copy(simbolo = "casa")
                )
                contiene("escuela") -> base.copy(
                    punto = base.punto.copy(simbolo = "escuela")
                )
                // "gps" is reached only for names without "track", "recorrido" or "ruta gps",
                // which the earlier branch takes.
                contiene("gnss", "gps", "control", "vertice") -> base.copy(
                    punto = base.punto.copy(simbolo = "vertice_gnss", color = Color(0xC0, 0x39, 0x2B))
                )
                contiene("foto") -> base.copy(
                    punto = base.punto.copy(simbolo = "camara", color = Color(0x34, 0x49, 0x5E))
                )
                contiene("tocon") -> base.copy(
                    punto = base.punto.copy(simbolo = "tocon")
                )
                else -> base
            }
        }
    }
}
