/*
 * Turns loosely typed JSON arguments and free text into validated project values: inventory trees,
 * GeoJSON geometries and attribute JSON. The small readers texto, numero and entero accept
 * strings, numbers or booleans and throw ArgumentoInvalido on a wrong type, and every builder
 * below relies on them, so one bad field aborts the whole call before anything is returned. The
 * text parsers arbolesDeTabla and verticesDeTexto produce JSONArrays in the shape that arboles and
 * geometria later consume. No state is kept between calls; the next tree number and the creation
 * time come in as parameters.
 */
package com.talbetec.data.claude

import com.talbetec.data.CoordenadasDelProyecto
import com.talbetec.data.EsquemaDeCapa
import com.talbetec.data.GeoPoint
import com.talbetec.data.InventoryTree
import com.talbetec.data.ShapefileCrs
import com.talbetec.data.TreeFieldOptions
import com.talbetec.data.automaticUtmCrs
import com.talbetec.data.geodesicAreaHa
import com.talbetec.data.lineLengthMeters

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

/**
 * Convierte los argumentos que manda la IA (números sueltos, arrays de vértices,
 * nombres de sistema en texto) en las estructuras del proyecto.
 */
object ArgumentosDeClaude {

    // --- Lectura de números y textos -------------------------------------

    fun texto(o: JSONObject, clave: String, maximo: Int = 500): String? =
        if (o.has(clave) && !o.isNull(clave))
            /**
             * A key holding a JSON object or array throws instead of returning null; numbers and
             * booleans become their toString form, which is then trimmed and cut to maximo
             * characters.
             */
            o.opt(clave)?.takeIf { it is String || it is Number || it is Boolean }
                ?.toString()?.trim()?.take(maximo)
                ?: throw ArgumentoInvalido("$clave debe ser texto")
        else null

    /**
     * Accepts a JSON number or a numeric string with a comma decimal, e.g. " 12,5 " gives 12.5.
     * NaN and infinities are rejected even when they parse, and an absent or null key yields null.
     */
    fun numero(o: JSONObject, clave: String): Double? =
        if (o.has(clave) && !o.isNull(clave)) {
            ((o.opt(clave) as? Number)?.toDouble()
                ?: (o.opt(clave) as? String)?.trim()?.replace(',', '.')?.toDoubleOrNull()
                ?: throw ArgumentoInvalido("$clave debe ser un número"))
                .also { if (!it.isFinite()) throw ArgumentoInvalido("$clave debe ser un número finito") }
        } else null

    fun entero(o: JSONObject, clave: String): Int? =
        numero(o, clave)?.let {
            // Rejects fractions such as 3.5 and magnitudes beyond Int range, so toInt never
            // clamps; 7.0 passes and becomes 7.
            if (it != floor(it) || abs(it) > Int.MAX_VALUE) throw ArgumentoInvalido("$clave debe ser un número entero")
            it.toInt()
        }

    /** Lee «desde» y «cuantos» para paginar. */
    fun pagina(o: JSONObject, porDefecto: Int = 100, maximo: Int = 300): Pair<Int, Int> =
        max(0, entero(o, "desde") ?: 0) to (entero(o, "cuantos") ?: porDefecto).coerceIn(1, maximo)

    // --- Textos que la IA trae directamente ------------------------------

    /**
     * Una línea por árbol, campos separados por ; o tabulador, en el orden
     * especie, dap_cm, altura_m, clase, defecto, defecto_pct, observacion.
     * Se acepta línea de cabecera y comentarios con #.
     */
    fun arbolesDeTabla(texto: String): JSONArray {
        val salida = JSONArray()
        val campos = listOf("especie", "dap_cm", "altura_m", "clase", "defecto", "defecto_pct", "observacion")
        // Blank lines and # lines are removed before indexing, so i == 0 below means the first
        // real line, not necessarily the first line of the text.
        val lineas = texto.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        lineas.forEachIndexed { i, linea ->
            val partes = linea.split(';', '\t').map { it.trim() }
            // Only the first remaining line can be a header, and only if its second field is not
            // numeric and its first field, after TablaCompacta.normal, starts with especie.
            // "especie;dap_cm" is skipped, but "especie;30" is kept as a tree.
            if (i == 0 && partes.size > 1 && partes[1].replace(',', '.').toDoubleOrNull() == null &&
                TablaCompacta.normal(partes[0]).startsWith("especie")
            ) return@forEachIndexed // cabecera
            // Fewer than seven fields is fine; missing trailing columns are simply absent from the
            // object.
            if (partes.size > campos.size) throw ArgumentoInvalido("La línea «$linea» tiene más de ${campos.size} campos")
            val o = JSONObject()
            partes.forEachIndexed { j, valor ->
                if (valor.isEmpty()) return@forEachIndexed
                val campo = campos[j]
                // clase is stored as a Double here; entero later accepts it only if it is a whole
                // number.
                if (campo in setOf("dap_cm", "altura_m", "defecto_pct", "clase")) {
                    val n = valor.replace(',', '.').toDoubleOrNull()
                        ?: throw ArgumentoInvalido("En «$linea», $campo debe ser un número")
                    o.put(campo, n)
                } else o.put(campo, valor)
            }
            salida.put(o)
        }
        // A table holding only a header or comments ends up here.
        if (salida.length() == 0) throw ArgumentoInvalido("La tabla no trae ningún árbol")
        return salida
    }

    /** Vértices en texto libre: «lat lon; lat lon» o «este norte; este norte». */
    fun puntosDeTexto(texto: String, geograficos: Boolean): JSONArray {
        val salida = JSONArray()
        for (par in texto.split(';', '\n').map { it.trim() }.filter { it.isNotEmpty() }) {
            // Vertices are split on semicolons or newlines, and the two numbers on spaces or
            // commas, so a comma cannot be a decimal mark: "14,5 90,2" yields four pieces and
            // fails the two-number check.
            val n = par.split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
            if (n.size != 2) throw ArgumentoInvalido("El vértice «$par» debe tener dos números (el decimal va con punto)")
            val a = n[0].toDoubleOrNull() ?: throw ArgumentoInvalido("«${n[0]}» no es un número")
            val b = n[1].toDoubleOrNull() ?: throw ArgumentoInvalido("«${n[1]}» no es un número")
            // The first number is always lat or este, and the second lon or norte; the text order
            // is never swapped.
            salida.put(if (geograficos) JSONObject().put("lat", a).put("lon", b)
                       else JSONObject().put("este", a).put("norte", b))
        }
        if (salida.length() == 0) throw ArgumentoInvalido("vertices está vacío")
        return salida
    }

    /** Como puntosDeTexto, pero infiriendo el modo del sistema que dijo la IA. */
    fun verticesDeTexto(texto: String, sistemaPedido: String?): JSONArray {
        val p = sistemaPedido?.trim().orEmpty()
        val geograficos = when {
            // An explicit WGS84 name means geographic, and any other non-blank name means
            // projected, even when the numbers look like degrees.
            p.equals("WGS84", true) || p.equals("WGS 84", true) || p.equals("EPSG:4326", true) -> true
            p.isNotEmpty() -> false
            else -> {
                val primero = texto.split(';', '\n').map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()
                val n = primero.split(Regex("[\\s,]+")).mapNotNull { it.toDoubleOrNull() }
                // With no system given, only the first vertex decides: "14.6 -90.5" fits |lat| ≤
                // 90 and |lon| ≤ 180, so it is geographic, while "500000 1600000" is projected.
                n.size == 2 && abs(n[0]) <= 90 && abs(n[1]) <= 180
            }
        }
        return puntosDeTexto(texto, geograficos)
    }

    // --- Árboles ----------------------------------------------------------

    /** Árboles nuevos y sus avisos (clase según el DAP y los de TreeFieldOptions.avisosDelArbol). */
    fun arboles(
        lista: JSONArray,
        projectId: String,
        headerId: String,
        siguienteNumero: Int,
        ahora: Long = System.currentTimeMillis(),
    ): ArbolesPreparados {
        if (lista.length() == 0) throw ArgumentoInvalido("arboles está vacío")
        if (lista.length() > 200) throw ArgumentoInvalido("Como mucho 200 árboles por llamada")
        // siguiente moves past every number used, explicit or assigned.
        var siguiente = siguienteNumero
        val avisos = mutableListOf<String>()
        val arboles = List(lista.length()) { i ->
            val o = lista.optJSONObject(i) ?: throw ArgumentoInvalido("El árbol ${i + 1} no es un objeto")
            val etiqueta = "árbol ${i + 1}"
            val especie = texto(o, "especie", 120)?.takeIf { it.isNotBlank() }
                ?: throw ArgumentoInvalido("Falta la especie del $etiqueta")
            val dap = numero(o, "dap_cm") ?: throw ArgumentoInvalido("Falta dap_cm (en cm) del $etiqueta")
            // camposDeArbol also checks the dap range, so a bad diameter fails before any number
            // is assigned.
            val campos = camposDeArbol(o, etiqueta, dap)
            val num = entero(o, "numero")?.also {
                if (it < 1) throw ArgumentoInvalido("numero del $etiqueta debe ser 1 o más")
            } ?: siguiente
            // Example: with siguienteNumero 10, a first tree with numero 15 makes the next
            // unnumbered tree 16. An explicit 5 leaves siguiente at 10, and duplicates are not
            // checked here.
            siguiente = max(siguiente, num + 1)
            // The class is derived from the DAP only when clase is missing, and each derived class
            // adds a warning.
            val clase = campos.clase ?: TreeFieldOptions.claseSegunDap(dap).also {
                avisos += "Árbol $num: sin clase, se asignó la Clase $it según su DAP."
            }
            // createdAt is ahora plus the list index, so trees from one call get distinct
            // timestamps that increase in list order.
            val arbol = InventoryTree(
                projectId = projectId, headerId = headerId, numero = num, especie = especie,
                dap = dap, alt = campos.altura, clase = clase,
                defectoPorcentaje = campos.defectoPct,
                defecto = campos.defecto ?: "Ninguno",
                observacion = campos.observacion ?: "",
                lat = campos.lat, lon = campos.lon,
                createdAt = ahora + i,
            )
            TreeFieldOptions.avisosDelArbol(clase, dap, arbol.alt, arbol.defecto, arbol.defectoPorcentaje)
                .forEach { avisos += "Árbol $num: $it" }
            arbol
        }
        return ArbolesPreparados(arboles, avisos)
    }

    /**
     * Built trees plus readable warnings; cambiarArbol returns its single tree in the same shape.
     */
    data class ArbolesPreparados(val arboles: List<InventoryTree>, val avisos: List<String>)

    /** Cambios de un árbol existente: solo se tocan los campos presentes. */
    fun cambiarArbol(original: InventoryTree, cambios: JSONObject): ArbolesPreparados {
        /**
         * has() separates an absent key from an explicit null: absent keeps the original diameter,
         * while null throws.
         */
        val dap = if (cambios.has("dap_cm"))
            numero(cambios, "dap_cm") ?: throw ArgumentoInvalido("dap_cm no puede quedar vacío")
        else original.dap
        /**
         * All optional fields are read and range-checked from cambios, but below only those whose
         * key is present are applied. The dap range is checked even when the diameter is
         * unchanged.
         */
        val campos = camposDeArbol(cambios, "árbol ${original.numero}", dap)
        val especie = if (cambios.has("especie"))
            texto(cambios, "especie", 120)?.takeIf { it.isNotBlank() }
                ?: throw ArgumentoInvalido("especie no puede quedar vacía")
        else original.especie
        val nuevoNumero = entero(cambios, "numero")?.also {
            if (it < 1) throw ArgumentoInvalido("numero debe ser 1 o más")
        } ?: original.numero
        val tieneLat = cambios.has("lat")
        val tieneLon = cambios.has("lon")
        /**
         * Both keys must appear together; explicit nulls for both clear the position, because
         * camposDeArbol returns null for both.
         */
        if (tieneLat != tieneLon) throw ArgumentoInvalido("lat y lon se cambian juntas")
        /**
         * Fields not listed keep the original values. A present but null altura_m, clase or
         * defecto_pct clears that field, while a null defecto falls back to "Ninguno".
         */
        val cambiado = original.copy(
            numero = nuevoNumero,
            especie = especie,
            dap = dap,
            alt = if (cambios.has("altura_m")) campos.altura else original.alt,
            clase = if (cambios.has("clase")) campos.clase else original.clase,
            defectoPorcentaje = if (cambios.has("defecto_pct")) campos.defectoPct else original.defectoPorcentaje,
            defecto = if (cambios.has("defecto")) campos.defecto ?: "Ninguno" else original.defecto,
            observacion = if (cambios.has("observacion")) campos.observacion ?: "" else original.observacion,
            lat = if (tieneLat) campos.lat else original.lat,
            lon = if (tieneLon) campos.lon else original.lon,
        )
        /**
         * Warnings are recomputed over the whole merged tree, not only the changed fields. No
         * class is derived here, so clearing clase leaves it null.
         */
        val avisos = TreeFieldOptions.avisosDelArbol(
            cambiado.clase, cambiado.dap, cambiado.alt, cambiado.defecto, cambiado.defectoPorcentaje,
        ).map { "Árbol ${cambiado.numero}: $it" }
        return ArbolesPreparados(listOf(cambiado), avisos)
    }

    private data class CamposDeArbol(
        val altura: Double?, val clase: Int?, val defectoPct: Double?,
        val defecto: String?, val observacion: String?, val lat: Double?, val lon: Double?,
    )

    private fun camposDeArbol(o: JSONObject, etiqueta: String, dap: Double?): CamposDeArbol {
        /**
         * Zero is excluded and 500 is allowed.
         */
        if (dap != null && (dap <= 0 || dap > 500)) {
            throw ArgumentoInvalido("dap_cm del $etiqueta fuera de rango: va en centímetros, entre 0 y 500")
        }
        val altura = numero(o, "altura_m")
        if (altura != null && (altura <= 0 || altura > 120)) {
            throw ArgumentoInvalido(
                "altura_m del $etiqueta fuera de rango: va en metros, mayor que 0 y hasta 120 " +
                    "(si no se midió, omítela)",
            )
        }
        val clase = entero(o, "clase")
        if (clase != null && clase !in 1..3) throw ArgumentoInvalido("clase del $etiqueta debe ser 1, 2 o 3")
        val defectoPct = numero(o, "defecto_pct")
        /**
         * The range is closed, so both 0 and 100 are accepted.
         */
        if (defectoPct != null && defectoPct !in 0.0..100.0) {
            throw ArgumentoInvalido("defecto_pct del $etiqueta va de 0 a 100")
        }
        /**
         * Matched case-insensitively against TreeFieldOptions.defects and stored with the list's
         * spelling; a blank value counts as absent.
         */
        val defecto = texto(o, "defecto", 80)?.takeIf { it.isNotBlank() }?.let { pedido ->
            TreeFieldOptions.defects.firstOrNull { it.equals(pedido, ignoreCase = true) }
                ?: throw ArgumentoInvalido("defecto del $etiqueta no es uno de BelleNo: ${TreeFieldOptions.defects.joinToString(", ")}")
        }
        val lat = numero(o, "lat")
        val lon = numero(o, "lon")
        /**
         * One coordinate without the other is rejected; the range checks run only after both are
         * known.
         */
        if ((lat == null) != (lon == null)) throw ArgumentoInvalido("lat y lon del $etiqueta van juntas")
        if (lat != null && lat !in -90.0..90.0) throw ArgumentoInvalido("lat del $etiqueta fuera de rango")
        if (lon != null && lon !in -180.0..180.0) throw ArgumentoInvalido("lon del $etiqueta fuera de rango")
        /**
         * observacion is trimmed and cut to 500 characters, and blank text is kept as is.
         */
        return CamposDeArbol(altura, clase, defectoPct, defecto, texto(o, "observacion", 500), lat, lon)
    }

    // --- Geometrías ---------------------------------------------------------

    /**
     * Código del sistema de los vértices: "WGS84", "proyecto" o vacío (el del proyecto),
     * o un CRS admitido.
     */
    fun sistemaDeLosPuntos(pedido: String?, crsDelProyecto: String, conLatLon: Boolean): String {
        val p = pedido?.trim().orEmpty()
        // Lat/lon vertices always mean EPSG:4326, whatever system was requested.
        if (conLatLon) return "EPSG:4326"
        val crs = when {
            // The project CRS is passed through unchanged, so it may be "AUTO:UTM", which
            // geometria resolves.
            p.isBlank() || p.equals("proyecto", true) -> crsDelProyecto
            p.equals("WGS84", true) || p.equals("WGS 84", true) -> "EPSG:4326"
            else -> ShapefileCrs.normalizeSupportedCode(p)
                ?: throw ArgumentoInvalido("Sistema '$p' no admitido. Usa WGS84, EPSG:326xx/327xx (UTM WGS 84), GTM o 'proyecto'.")
        }
        // Reached only for este/norte input; a project whose CRS is EPSG:4326 also ends here, so
        // projected vertices are refused.
        if (crs == "EPSG:4326") {
            throw ArgumentoInvalido("Con sistema WGS84 los puntos van como {lat, lon}, no como {este, norte}")
        }
        return crs
    }

    /**
     * areaHa is set only for polygons and longitudKm only for lines; the other cases hold null.
     */
    data class Geometria(
        val tipoGeoJson: String, // Point / LineString / Polygon
        val modo: String, // punto / linea / poligono
        val geometryJson: String,
        val vertices: List<GeoPoint>, // en WGS84, poligono sin el cierre repetido
        val areaHa: Double?,
        val longitudKm: Double?,
    )

    fun geometria(
        tipo: String,
        puntos: JSONArray,
        sistemaPedido: String?,
        crsDelProyecto: String,
        referencia: GeoPoint?,
    ): Geometria {
        /**
         * Matching ignores case, and the accented spellings map to the same modes.
         */
        val modo = when (tipo.trim().lowercase()) {
            "punto" -> "punto"
            "linea", "línea" -> "linea"
            "poligono", "polígono" -> "poligono"
            else -> throw ArgumentoInvalido("tipo debe ser punto, linea o poligono")
        }
        if (puntos.length() == 0) throw ArgumentoInvalido("puntos está vacío")
        val objetos = List(puntos.length()) { i ->
            puntos.optJSONObject(i) ?: throw ArgumentoInvalido("El vértice ${i + 1} no es un objeto {lat, lon} o {este, norte}")
        }
        /**
         * Per-vertex flags: a vertex with only lat still counts as geographic and fails later with
         * "Falta lon".
         */
        val geograficos = objetos.map { it.has("lat") || it.has("lon") }
        val proyectados = objetos.map { it.has("este") || it.has("norte") }
        /**
         * Mixing is rejected both inside a single vertex and across different vertices.
         */
        if (objetos.indices.any { geograficos[it] && proyectados[it] } ||
            (geograficos.any { it } && proyectados.any { it })
        ) throw ArgumentoInvalido("No mezcles {lat, lon} con {este, norte} en el mismo elemento")
        val usaLatLon = geograficos.all { it }
        /**
         * Catches a vertex that has neither pair of keys.
         */
        if (!usaLatLon && !proyectados.all { it }) {
            throw ArgumentoInvalido("Cada vértice lleva lat y lon, o este y norte")
        }
        val sistema = sistemaDeLosPuntos(sistemaPedido, crsDelProyecto, usaLatLon)
        /**
         * AUTO:UTM is resolved from the reference point through automaticUtmCrs; without a
         * reference the caller must name the system.
         */
        val crsEfectivo = if (sistema == "AUTO:UTM") {
            referencia?.let { automaticUtmCrs(it) }
                ?: throw ArgumentoInvalido(
                    "El proyecto usa la UTM automática y todavía no hay posición de referencia: " +
                        "di el sistema, p. ej. EPSG:32616",
                )
        } else sistema
        /**
         * After conversion, a polygon with more than three vertices whose first equals its last
         * drops the repeated closing vertex, so A,B,C,A becomes A,B,C. A three-vertex A,B,A is
         * kept and then fails the distinct check.
         */
        val vertices = objetos.mapIndexed { i, o ->
            if (usaLatLon) {
                val lat = numero(o, "lat") ?: throw ArgumentoInvalido("Falta lat en el vértice ${i + 1}")
                val lon = numero(o, "lon") ?: throw ArgumentoInvalido("Falta lon en el vértice ${i + 1}")
                if (lat !in -90.0..90.0 || lon !in -180.0..180.0) {
                    throw ArgumentoInvalido("Vértice ${i + 1} fuera de rango: lat ±90, lon ±180")
                }
                GeoPoint(lat, lon)
            } else {
                val este = numero(o, "este") ?: throw ArgumentoInvalido("Falta este en el vértice ${i + 1}")
                val norte = numero(o, "norte") ?: throw ArgumentoInvalido("Falta norte en el vértice ${i + 1}")
                // A null or out-of-range result from CoordenadasDelProyecto is reported as a
                // vertex that does not fall on Earth.
                val wgs = CoordenadasDelProyecto.aWgs84(este, norte, crsEfectivo, referencia)
                if (wgs == null || abs(wgs.lat) > 90 || abs(wgs.lon) > 180) {
                    throw ArgumentoInvalido(
                        "El vértice ${i + 1} ($este, $norte) no cae en la Tierra con $crsEfectivo",
                    )
                }
                wgs
            }
        }.let { vs ->
            if (modo == "poligono" && vs.size > 3 && vs.first() == vs.last()) vs.dropLast(1) else vs
        }
        /**
         * The line and polygon checks count distinct vertices, so repeated points do not reach the
         * minimum.
         */
        when (modo) {
            "punto" -> if (vertices.size != 1) throw ArgumentoInvalido("Un punto lleva exactamente 1 vértice")
            "linea" -> if (vertices.distinct().size < 2) throw ArgumentoInvalido("Una línea lleva 2 vértices distintos o más")
            "poligono" -> if (vertices.distinct().size < 3) throw ArgumentoInvalido("Un polígono lleva 3 vértices distintos o más")
        }
        val coord = JSONArray()
        val tipoGeoJson: String
        when (modo) {
            "punto" -> {
                tipoGeoJson = "Point"
                // GeoJSON order is longitude first, then latitude.
                coord.put(vertices[0].lon).put(vertices[0].lat)
            }
            "linea" -> {
                tipoGeoJson = "LineString"
                vertices.forEach { coord.put(JSONArray().put(it.lon).put(it.lat)) }
            }
            else -> {
                tipoGeoJson = "Polygon"
                val anillo = JSONArray()
                vertices.forEach { anillo.put(JSONArray().put(it.lon).put(it.lat)) }
                // The ring is closed by repeating the first vertex, while Geometria.vertices stays
                // open.
                anillo.put(JSONArray().put(vertices.first().lon).put(vertices.first().lat))
                coord.put(anillo)
            }
        }
        val geometryJson = JSONObject().put("type", tipoGeoJson).put("coordinates", coord).toString()
        /**
         * The area is in hectares, and the line length is converted from metres to kilometres.
         */
        return Geometria(
            tipoGeoJson, modo, geometryJson, vertices,
            if (modo == "poligono") geodesicAreaHa(vertices) else null,
            if (modo == "linea") lineLengthMeters(vertices) / 1000.0 else null,
        )
    }

    // --- Atributos ------------------------------------------------------------

    // Claves que no se pueden escribir: las internas (_), la de la foto y las de dibujo de EsquemaDeCapa.
    fun claveReservada(clave: String): Boolean =
        clave.startsWith("_") || clave == "photo_path" || clave in EsquemaDeCapa.CLAVES_DE_DIBUJO

    /** attributesJson con los cambios aplicados; un valor null borra el campo. */
    fun combinarAtributos(actuales: String, cambios: JSONObject?): String {
        // Empty or unparseable current attributes start from an empty object instead of failing.
        val salida = runCatching { JSONObject(actuales) }.getOrDefault(JSONObject())
        // With no changes, the current attributes are returned re-serialized.
        cambios ?: return salida.toString()
        val it = cambios.keys()
        while (it.hasNext()) {
            val clave = it.next()
            // Keys are trimmed before validation and writing, so " altura " is stored as "altura".
            val nombre = clave.trim()
            if (nombre.isBlank() || nombre.length > 60) throw ArgumentoInvalido("Nombre de campo no válido: '$clave'")
            if (claveReservada(nombre)) {
                throw ArgumentoInvalido("El campo '$nombre' lo usa BelleNo para dibujar y no se puede escribir")
            }
            when (val v = cambios.opt(clave)) {
                // Both a Java null and JSONObject.NULL remove the field.
                null, JSONObject.NULL -> salida.remove(nombre)
                is String -> salida.put(nombre, v.take(1000))
                is Number, is Boolean -> salida.put(nombre, v)
                else -> throw ArgumentoInvalido("El campo '$nombre' debe ser texto, número, sí/no o null")
            }
        }
        return salida.toString()
    }
}
