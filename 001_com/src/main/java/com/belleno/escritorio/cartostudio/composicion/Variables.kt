package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.etiquetas.Expresion
import com.belleno.escritorio.cartostudio.geo.Escalas
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cuenta.Cuenta
import com.belleno.escritorio.ui.Idiomas
import com.talbetec.data.GeoFeature
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.geom.Polygon

/**
 * Resuelve automáticamente las variables de un mapa.
 *
 * Cualquier texto del mapa puede traer {{escala}}, {{fecha}},
 * {{area}} y el resto.
 */
object Variables {

    /** Variables disponibles y su descripción. */
    val DISPONIBLES: List<Pair<String, String>> = listOf(
        "proyecto" to "Nombre del proyecto",
        "titulo" to "Título del mapa",
        "usuario" to "Cuenta con la que se inició sesión",
        "autor" to "Autor del mapa",
        "propietario" to "Propietario del predio",
        "ubicacion" to "Municipio, departamento o país",
        "fuente" to "Fuente de los datos",
        "fecha" to "Fecha de hoy",
        "escala" to "Escala del mapa principal",
        "sistema_coordenadas" to "Sistema de coordenadas del mapa",
        "datum" to "Datum del mapa",
        "epsg" to "Código EPSG del mapa",
        "zona_utm" to "Zona UTM del mapa",
        "nombre_capa" to "Nombre de la primera capa visible",
        "area" to "Área de los polígonos (ha)",
        "perimetro" to "Perímetro de los polígonos (m)",
        "elemento" to "Elemento de la página (atlas)",
        "pagina" to "Número de página",
        "total_paginas" to "Total de páginas",
        "sitio" to "Nombre del sitio",
        "tipo_de_plan" to "Tipo de plan",
        "sigla_plan" to "Siglas del plan (solo si se escriben)",
        "area_manejo" to "Área de manejo",
        "area_anual" to "Área de corta anual",
        "registro" to "Inscripción en el registro de la propiedad",
        "hoja_cartografica" to "Hoja cartográfica",
        "registro_profesional" to "Registro profesional",
        "municipio" to "Municipio",
        "departamento" to "Departamento o provincia",
        "anio" to "Año del plan"
    )

    /**
     * Claves anteriores de los datos generales y su clave vigente.
     * Los mapas guardados con el nombre anterior siguen resolviéndose.
     */
    val CLAVES_ANTERIORES: Map<String, String> = mapOf(
        "area_pmf" to "area_manejo",
        "area_poa" to "area_anual",
        "colegiatura" to "registro_profesional"
    )

    /**
     * Devuelve los datos generales con sus claves vigentes, leyendo
     * también las anteriores. La vigente manda si hubiera las dos.
     */
    fun conClavesVigentes(datos: Map<String, String>): Map<String, String> {
        // No old key present, so the same map is returned as is, not a copy.
        if (datos.keys.none { it in CLAVES_ANTERIORES }) return datos
        val salida = LinkedHashMap<String, String>()
        for ((k, v) in datos) {
            val nueva = CLAVES_ANTERIORES[k]
            // Whatever the key order, a non-blank current value wins. If the current one is blank,
            // the old key's value fills it, even when the old key comes first.
            if (nueva == null) {
                // Una vigente vacía no borra lo que ya se leyó de la anterior.
                if (v.isNotBlank() || salida[k].isNullOrBlank()) salida[k] = v
            }
            else if (datos[nueva].isNullOrBlank()) salida[nueva] = v
        }
        return salida
    }

    /**
     * Lee un dato de los generales por su clave vigente, aceptando
     * también la anterior por si el mapa fue guardado antes.
     */
    private fun dato(c: Composicion, clave: String): String? {
        c.variables[clave]?.takeIf { it.isNotBlank() }?.let { return it }
        // A blank current value falls through to the old key. The old value is returned as it is,
        // so it may be blank or null.
        val anterior = CLAVES_ANTERIORES.entries.firstOrNull { it.value == clave }?.key
        return if (anterior != null) c.variables[anterior] else null
    }

    /** Qué es el elemento actual, cuando se expande un atlas. */
    data class Contexto(
        val pagina: Int = 1,
        val totalPaginas: Int = 1,
        val elemento: GeoFeature? = null,
        val nombreDelElemento: String? = null,
        val capaDelElemento: CapaCarto? = null,
        val hoy: LocalDate = LocalDate.now()
    )

    /**
     * Allows spaces inside the braces. Digits and uppercase accented letters are not matched, so
     * "{{ÁREA}}" stays as written.
     */
    private val PATRON = Regex("""\{\{\s*([A-Za-z_áéíóúñ]+)\s*\}\}""")

    fun resolver(texto: String, c: Composicion, ctx: Contexto = Contexto()): String {
        /**
         * No braces means nothing can match, so the text is returned untouched.
         */
        if (!texto.contains("{{")) return texto
        return PATRON.replace(texto) { m ->
            val clave = m.groupValues[1].lowercase()
            // Old keys like "area_pmf" resolve through their current name.
            val vigente = CLAVES_ANTERIORES[clave] ?: clave
            // Unknown keys keep the whole original match, braces and spaces included.
            valor(vigente, c, ctx) ?: m.value
        }
    }

    /**
     * Como resolver(), pero una línea cuyas variables reconocidas
     * quedan todas vacías (predio, nombre, etc.) se quita entera, sin
     * dejarla como etiqueta colgando. Las claves que no son variables
     * del mapa se dejan tal cual.
     */
    fun resolverSinVacias(texto: String, c: Composicion, ctx: Contexto = Contexto()): String {
        if (!texto.contains("{{")) return texto
        return texto.split('\n').mapNotNull { linea ->
            val usadas = PATRON.findAll(linea).map { m ->
                val clave = m.groupValues[1].lowercase()
                val vigente = CLAVES_ANTERIORES[clave] ?: clave
                valor(vigente, c, ctx)
            }.toList()
            // A line is dropped only if it uses at least one known variable and every one of them
            // resolved blank. An unknown key (null) keeps the line, and so does "—", which is not
            // blank.
            val quedaronVacias = usadas.isNotEmpty() && usadas.all { it != null && it.isBlank() }
            // Known lines are resolved again here, so each variable is evaluated twice.
            if (quedaronVacias) null else resolver(linea, c, ctx)
        }.joinToString("\n")
    }

    /** null si la clave no es una variable, para conservar el texto tal cual. */
    fun valor(nombre: String, c: Composicion, ctx: Contexto = Contexto()): String? {
        val marco = c.marcoPrincipal
        val sistema = marco?.let { SistemaDeMapa.de(it.sistema) }
        val el = ctx.elemento
        return when (nombre) {
            "proyecto" -> c.variables["proyecto"]?.takeIf { it.isNotBlank() } ?: c.nombre
            "titulo" -> c.variables["titulo"]?.takeIf { it.isNotBlank() } ?: c.nombre
            "usuario" -> c.variables["usuario"]?.takeIf { it.isNotBlank() }
                ?: runCatching { Cuenta.estado.correo }.getOrNull().orEmpty()
            "autor" -> c.variables["autor"].orEmpty()
            "propietario" -> c.variables["propietario"].orEmpty()
            "ubicacion" -> c.variables["ubicacion"].orEmpty()
            "fuente" -> c.variables["fuente"]?.takeIf { it.isNotBlank() }
                ?: Idiomas.t("Levantamiento de campo con BelleNo")
            "fecha" -> ctx.hoy.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
            "escala" -> marco?.let { Escalas.texto(it.escala) }.orEmpty()
            "sistema_coordenadas" -> sistema?.descripcion.orEmpty()
            "datum" -> sistema?.datum.orEmpty()
            "epsg" -> sistema?.codigo.orEmpty()
            "zona_utm" -> {
                val z = sistema?.zonaUtm
                // "—" when there is no system or zone. A null hemisphere counts as north, so zone
                // 17 reads "17N" unless hemisferioNorte is false.
                if (sistema == null || z == null) "—"
                else "$z" + if (sistema.hemisferioNorte != false) "N" else "S"
            }
            "nombre_capa" -> ctx.capaDelElemento?.nombre
                ?: c.capas.firstOrNull { c.seVe(it) }?.nombre().orEmpty()
            "area" -> {
                // In an atlas page only that element is measured. A non-polygon element gives "—"
                // and does not fall back to the layers.
                val ha = if (el != null) areaHa(el) else areaDeLasCapas(c)
                ha?.let { "${formato(it, 2)} ha" } ?: "—"
            }
            "perimetro" -> {
                val m = if (el != null) perimetroM(el) else perimetroDeLasCapas(c)
                m?.let { "${formato(it, 1)} m" } ?: "—"
            }
            "elemento" -> ctx.nombreDelElemento ?: ctx.elemento?.nombre.orEmpty()
            "pagina" -> ctx.pagina.toString()
            "total_paginas" -> ctx.totalPaginas.toString()
            else -> {
                // Variables del plan de manejo: se leen de los datos del mapa;
                // las áreas, si faltan, se calculan de la capa que las nombra.
                when (nombre) {
                    "sitio" -> c.variables["sitio"]?.takeIf { it.isNotBlank() }
                        ?: c.variables["proyecto"]?.takeIf { it.isNotBlank() }
                        ?: c.nombre
                    "sigla_plan" -> (c.variables["sigla_plan"] ?: "").trim()
                    "tipo_de_plan" -> c.variables["tipo_de_plan"] ?: ""
                    "area_manejo" -> dato(c, "area_manejo")
                        ?: areaDeCapaLlamada(c, anual = false)?.let { "${formato(it, 2)} ha" }
                        ?: ""
                    "area_anual" -> dato(c, "area_anual")
                        ?: areaDeCapaLlamada(c, anual = true)?.let { "${formato(it, 2)} ha" }
                        ?: ""
                    "registro" -> c.variables["registro"] ?: ""
                    "hoja_cartografica" -> c.variables["hoja_cartografica"] ?: ""
                    "registro_profesional" -> dato(c, "registro_profesional") ?: ""
                    "municipio" -> c.variables["municipio"] ?: ""
                    "departamento" -> c.variables["departamento"] ?: ""
                    "anio" -> c.variables["anio"] ?: ""
                    else -> c.variables[nombre]
                }
            }
        }
    }

    /**
     * Lee los campos de las capas cargadas y deduce el sitio, el propietario,
     * la hoja, etc. Solo entrega lo que la capa realmente trae.
     */
    fun deducidas(capas: List<CapaCarto>): Map<String, String> {
        // clave de variable -> cuántas veces aparece cada valor
        val cuenta = mutableMapOf<String, MutableMap<String, Int>>()
        for (capa in capas) {
            for (f in capa.elementos) {
                for ((campo, valor) in CapaCarto.camposDe(f)) {
                    val v = valor.trim()
                    if (v.isEmpty()) continue
                    // Underscores become spaces so "HOJA_CARTOGRAFICA" can match the prefix
                    // "hoja".
                    val n = Expresion.normal(campo).replace('_', ' ').trim()
                    // The first prefix in list order decides. Fields matching no prefix are
                    // ignored.
                    val destino = CAMPOS_DEL_PLAN.firstOrNull { n.startsWith(it.first) }?.second ?: continue
                    val mapa = cuenta.getOrPut(destino) { mutableMapOf() }
                    // Counts each distinct trimmed value across every feature of every layer.
                    mapa[v] = (mapa[v] ?: 0) + 1
                }
            }
        }
        // Se queda con el valor más repetido, y solo si lo repite en la mayoría.
        val out = mutableMapOf<String, String>()
        for ((destino, valores) in cuenta) {
            val total = valores.values.sum()
            // Never empty: an inner map is created only when a count is added. On a tie, the first
            // value counted wins.
            val (mas, veces) = valores.maxBy { it.value }
            // Integer form of "at least 80%" with no division: 4 of 5 gives 20 >= 20 and is kept,
            // 3 of 4 gives 15 >= 16 and is dropped.
            if (veces * 5 >= total * 4) out[destino] = mas     // 80% o más de los registros
        }
        // "ubicacion" is never a target of CAMPOS_DEL_PLAN, so it is composed here as "municipio,
        // departamento". If neither was deduced, it is left out.
        if (out.containsKey("ubicacion").not()) {
            out["ubicacion"] = listOfNotNull(out["municipio"], out["departamento"])
                .joinToString(", ").takeIf { it.isNotBlank() } ?: return out
        }
        return out
    }

    /**
     * Campos de las capas → clave de la variable: sitio, propietario,
     * municipio, departamento (o provincia), registro de la inscripción,
     * hoja cartográfica y periodo. Se compara por el inicio del nombre.
     */
    private val CAMPOS_DEL_PLAN: List<Pair<String, String>> = listOf(
        "sitio" to "sitio",
        "propietar" to "propietario", "dueno" to "propietario",   // PROPIETARIO, PROPIETARIO(A), DUEÑO, DUEÑO DEL PREDIOS
        "municipio" to "municipio",
        "depto" to "departamento", "departamen" to "departamento",
        "registro" to "registro", "inscripcion" to "registro",    // REGISTRO, NO. REGISTRO, INSCRIPCIÓN, REGISTRO DE PROPIEDAD
        "periodo" to "anio",                                      // PERÍODO, PERIODO DEL PLAN
        "hoja cartográfica" to "hoja_cartografica", "hoja" to "hoja_cartografica"
    )

    /**
     * Devuelve el valor de una variable ya formateado: 49.23, nunca
     * 49.230000000003.
     */
    private fun formato(v: Double, decimales: Int): String =
        DecimalFormat("#,##0." + "0".repeat(decimales), DecimalFormatSymbols(Locale.US)).format(v)

    /**
     * Capas que nombran el área anual del plan: la unidad de corta del
     * POA inmediato. "Corta anual", "POA", "unidades de corta" — se
     * reconoce por nombre.
     */
    fun esCapaDelAreaAnual(nombre: String): Boolean {
        // Matches are substrings anywhere in the normalized name. Only "uc" needs non-letter
        // neighbours, because it is common inside ordinary words.
        val n = Expresion.normal(nombre)
        return "corta anual" in n ||
            "area anual" in n ||
            "aprovechamiento anual" in n ||
            "poa" in n ||
            "operativo" in n ||
            "unidad de corta" in n ||
            "unidades de corta" in n ||
            Regex("(^|[^a-z])uc([^a-z]|$)").containsMatchIn(n) // "UC" como palabra, no "alucinar"
    }

    /**
     * Capas que nombran el área de manejo del plan: el PMF. Una capa
     * que nombra el área anual nunca cuenta como de manejo.
     */
    fun esCapaDelAreaDeManejo(nombre: String): Boolean {
        val n = Expresion.normal(nombre)
        // Checked first, so a name matching both lists, such as "PMF unidad de corta", counts only
        // as annual.
        if (esCapaDelAreaAnual(nombre)) return false
        return "pmf" in n || "plan de manejo" in n ||
            "area de manejo" in n || "limite" in n ||
            "lindero" in n || "predio" in n || "perimetro" in n
    }

    /**
     * Reads layers through Biblioteca whether visible or not, in composition order. If the first
     * layer whose name matches has no polygons, the result is null and later layers are not tried.
     */
    private fun areaDeCapaLlamada(c: Composicion, anual: Boolean): Double? {
        // Suma los polígonos de la primera capa cuyo nombre la señala
        // como área anual o de manejo; null si no hay ninguna.
        val capa = c.capas
            .mapNotNull { Biblioteca.capa(it.capaId) }
            .firstOrNull { if (anual) esCapaDelAreaAnual(it.nombre) else esCapaDelAreaDeManejo(it.nombre) }
            ?: return null
        val poligonos = capa.elementos.mapNotNull { Geometria.deGeoJson(it.geometryJson) }
            .filter { it is Polygon || it is MultiPolygon }
        if (poligonos.isEmpty()) return null
        // Areas are summed polygon by polygon, so overlapping polygons count twice.
        return poligonos.sumOf { MedidasGeodesicas.areaHa(it) }
    }

    /** Polígonos de la primera capa visible que los tenga. */
    private fun poligonosDe(c: Composicion): List<Geometry> {
        // Unlike the named-layer lookup, a visible layer without polygons is skipped and the next
        // one is tried.
        val capasVisibles = c.capas.filter { c.seVe(it) }
        for (cm in capasVisibles) {
            val carto = Biblioteca.capa(cm.capaId) ?: continue
            val pols = carto.elementos.mapNotNull { Geometria.deGeoJson(it.geometryJson) }
                .filter { it is Polygon || it is org.locationtech.jts.geom.MultiPolygon }
            if (pols.isNotEmpty()) return pols
        }
        return emptyList()
    }

    private fun areaDeLasCapas(c: Composicion): Double? {
        val pols = poligonosDe(c)
        if (pols.isEmpty()) return null
        return pols.sumOf { MedidasGeodesicas.areaHa(it) }
    }

    private fun perimetroDeLasCapas(c: Composicion): Double? {
        val pols = poligonosDe(c)
        if (pols.isEmpty()) return null
        return pols.sumOf { MedidasGeodesicas.perimetroM(it) }
    }

    private fun areaHa(f: GeoFeature): Double? {
        val g = Geometria.deGeoJson(f.geometryJson) ?: return null
        // Lines and points have no area, so they give null and the text shows "—".
        if (g !is Polygon && g !is org.locationtech.jts.geom.MultiPolygon) return null
        return MedidasGeodesicas.areaHa(g)
    }

    private fun perimetroM(f: GeoFeature): Double? {
        val g = Geometria.deGeoJson(f.geometryJson) ?: return null
        if (g !is Polygon && g !is MultiPolygon) return null
        return MedidasGeodesicas.perimetroM(g)
    }
}
