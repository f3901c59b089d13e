/*
 * Converts a vector file, given by name and raw bytes, into GeoFeature records for one project.
 * import_ picks a parser from the lowercased file extension. GeoJSON goes through org.json, while
 * KML, KMZ and GPX are scanned with regular expressions. A ZIP is read as KML when it holds a .kml
 * entry; otherwise its shapefile goes to ShapefileReader once ShapefileCrs settles a source CRS.
 * import_ then stamps every returned feature with one new layer id and a layer name. For GeoJSON
 * and KML, lecturaCompleta keeps Multi* geometries whole instead of cutting them to their first
 * part, and GPX ignores it.
 */
package com.talbetec.data

import java.io.InputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Importadores de vectoriales (GeoJSON, KML, KMZ, GPX, SHP-ZIP).
 *
 * Cada import_() devuelve la lista de GeoFeature con metadatos parseados.
 * Los atributos no estructurados van a propertiesJson como JSON serializado.
 */
object VectorImport {

    /**
     * Outcome of one import. An empty feature list with a warning means the file was rejected.
     * requiresSourceCrs is set only on the shapefile paths where no usable source CRS was found or
     * the override is not supported, so a caller can pass one in sourceCrsOverride on a new call.
     * sourceCrs is filled only on a successful shapefile read, and sourceName feeds the layer name
     * chosen in import_.
     */
    data class ImportResult(
        val features: List<GeoFeature>,
        val format: String,
        val warning: String? = null,
        val requiresSourceCrs: Boolean = false,
        val sourceCrs: String? = null,
        val sourceName: String? = null
    )

    fun import_(
        fileName: String,
        bytes: ByteArray,
        projectId: String,
        sourceCrsOverride: String? = null,
        /** La lectura completa: geometrías Multi* enteras, huecos y un elemento por registro del shapefile. */
        lecturaCompleta: Boolean = false
    ): ImportResult {
        /**
         * Only the lowercased name decides the format and the bytes are never sniffed, so
         * "rios.JSON" is read as GeoJSON and a KML saved as .txt falls to the unrecognised branch.
         */
        val ext = fileName.lowercase()
        val result = when {
            ext.endsWith(".geojson") || ext.endsWith(".json") -> {
                ImportResult(parseGeoJson(bytes.decodeToString(), projectId, lecturaCompleta), "GeoJSON")
            }
            ext.endsWith(".kml") -> {
                val kml = bytes.decodeToString()
                ImportResult(
                    parseKml(kml, projectId, lecturaCompleta),
                    "KML",
                    sourceName = nombreDeclaradoKml(kml)
                )
            }
            // The KMZ archive is unzipped twice, once here only for the declared name and once in
            // parseKmz for the features; both use the first entry ending in .kml.
            ext.endsWith(".kmz") -> {
                val kml = kmlDentroDeKmz(bytes)
                ImportResult(
                    parseKmz(bytes, projectId, lecturaCompleta),
                    "KMZ",
                    sourceName = kml?.let(::nombreDeclaradoKml)
                )
            }
            // GPX has no complete-reading mode and no declared name, so its layer name always
            // comes from the file name.
            ext.endsWith(".gpx") -> {
                ImportResult(parseGpx(bytes.decodeToString(), projectId), "GPX")
            }
            ext.endsWith(".zip") -> {
                parseZipVector(bytes, projectId, sourceCrsOverride, lecturaCompleta)
            }
            else -> ImportResult(emptyList(), "?", "Formato no reconocido: $fileName")
        }
        /**
         * A non-blank declared name wins over the file name, e.g. "C:\\obra\\rios.kml" with no
         * Document or Folder name becomes layer "rios".
         */
        val nombreCapa = result.sourceName
            ?.takeIf { it.isNotBlank() }
            ?: nombreBaseDeArchivo(fileName)
        /**
         * Regrouping also runs on the error branches, where the empty list passes through
         * unchanged.
         */
        return result.copy(features = agruparEnUnaCapa(result.features, nombreCapa))
    }

    /**
     * Both slash kinds count as folder separators and only the last extension is cut:
     * "a\\b/rios.v2.kml" gives "rios.v2", a name with no dot is kept whole, and ".kml" gives "Capa
     * importada".
     */
    internal fun nombreBaseDeArchivo(fileName: String): String =
        fileName.replace('\\', '/').substringAfterLast('/')
            .substringBeforeLast('.').trim().ifBlank { "Capa importada" }

    /**
     * Each call makes a fresh random UUID, so two imports of the same file land in separate
     * layers; an empty list gets no id.
     */
    internal fun agruparEnUnaCapa(features: List<GeoFeature>, layerName: String): List<GeoFeature> {
        if (features.isEmpty()) return features
        val layerId = UUID.randomUUID().toString()
        return features.map { it.copy(layerId = layerId, layerName = layerName) }
    }

    /**
     * Returns the text of the first entry whose name ends in .kml, or null when there is none;
     * readBytes on a ZipInputStream reads only the current entry.
     */
    private fun kmlDentroDeKmz(bytes: ByteArray): String? {
        java.util.zip.ZipInputStream(java.io.ByteArrayInputStream(bytes)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                if (entry.name.lowercase().endsWith(".kml")) return zip.readBytes().decodeToString()
                entry = zip.nextEntry
            }
        }
        return null
    }

    /**
     * Collects KML ExtendedData into an ordered map, SimpleData pairs first and then Data/value
     * pairs. A Data with the same name as a SimpleData replaces its value but keeps the key's
     * first position, because LinkedHashMap keeps insertion order on re-put. Names may be in
     * single or double quotes, and tags match in any letter case.
     */
    internal fun kmlExtendedData(placemark: String): Map<String, String> {
        val values = linkedMapOf<String, String>()
        Regex(
            """<SimpleData\b[^>]*\bname\s*=\s*["']([^"']+)["'][^>]*>([\s\S]*?)</SimpleData>""",
            RegexOption.IGNORE_CASE
        ).findAll(placemark).forEach { m ->
            val key = m.groupValues[1].trim()
            val value = m.groupValues[2].trim().unescapeXml()
            if (key.isNotBlank()) values[key] = value
        }
        Regex(
            """<Data\b[^>]*\bname\s*=\s*["']([^"']+)["'][^>]*>([\s\S]*?)</Data>""",
            RegexOption.IGNORE_CASE
        ).findAll(placemark).forEach { m ->
            val key = m.groupValues[1].trim()
            val body = m.groupValues[2]
            // Only the first value element inside each Data is used; a Data with no value element
            // is skipped rather than stored as empty.
            val value = Regex("""<value>([\s\S]*?)</value>""", RegexOption.IGNORE_CASE)
                .find(body)?.groupValues?.get(1)?.trim()?.unescapeXml()
            if (key.isNotBlank() && value != null) values[key] = value
        }
        return values
    }

    /**
     * Takes the first <name> element after the opening Document tag, or failing that after a
     * Folder tag. It strips a CDATA wrapper and trims, so "<name><![CDATA[ Ríos ]]></name>" yields
     * "Ríos", and a blank result becomes null.
     */
    internal fun nombreDeclaradoKml(text: String): String? {
        val documentName = Regex(
            """<Document\b[^>]*>(.*?)<name>(.*?)</name>""",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        ).find(text)?.groupValues?.getOrNull(2)
        val selected = documentName ?: Regex(
            """<Folder\b[^>]*>(.*?)<name>(.*?)</name>""",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        ).find(text)?.groupValues?.getOrNull(2)
        return selected
            ?.replace(Regex("""<!\[CDATA\[(.*?)]]>""", RegexOption.DOT_MATCHES_ALL), "$1")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    // ── ZIP (detecta KML o SHP) ───────────────────────────────────────────────

    private fun parseZipVector(
        bytes: ByteArray,
        projectId: String,
        sourceCrsOverride: String?,
        lecturaCompleta: Boolean
    ): ImportResult {
        // Peek inside ZIP
        java.util.zip.ZipInputStream(java.io.ByteArrayInputStream(bytes)).use { zip ->
            var entry = zip.nextEntry
            // Walks entries in archive order and returns on the first non-directory .kml entry
            // even when .shp files are also present; returning from inside use still closes the
            // stream. The layer name falls back to that entry's base name, not the ZIP's.
            while (entry != null) {
                if (!entry.isDirectory) {
                    val name = entry.name.lowercase()
                    when {
                        name.endsWith(".kml") -> {
                            val kml = zip.readBytes().decodeToString()
                            return ImportResult(
                                parseKml(kml, projectId, lecturaCompleta),
                                "KML (ZIP)",
                                sourceName = nombreDeclaradoKml(kml)
                                    ?: nombreBaseDeArchivo(entry.name)
                            )
                        }
                    }
                }
                entry = zip.nextEntry
            }
        }
        // With no KML entry, the same bytes are read again from the start as a shapefile archive.
        return parseShapefileZip(bytes, projectId, sourceCrsOverride, lecturaCompleta)
    }

    // ── GeoJSON ───────────────────────────────────────────────────────────────

    private fun parseGeoJson(text: String, projectId: String, lecturaCompleta: Boolean): List<GeoFeature> {
        val out = mutableListOf<GeoFeature>()
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return out
        // Three top-level shapes are accepted: a FeatureCollection, a single Feature, or a bare
        // geometry (any object with coordinates) wrapped as a Feature with empty properties.
        // Anything else, such as a top-level GeometryCollection, yields nothing, as does malformed
        // JSON.
        val features = when {
            root.optString("type") == "FeatureCollection" -> root.optJSONArray("features") ?: JSONArray()
            root.optString("type") == "Feature"           -> JSONArray().put(root)
            root.has("coordinates")                       -> JSONArray().put(
                JSONObject().put("type", "Feature").put("geometry", root)
                    .put("properties", JSONObject())
            )
            else -> JSONArray()
        }
        // Entries that are not objects or lack a geometry object are skipped, but the index still
        // counts them, so fallback names follow array positions: an unnamed third entry is
        // "Importado 3".
        for (i in 0 until features.length()) {
            val f = features.optJSONObject(i) ?: continue
            val geom = f.optJSONObject("geometry") ?: continue
            val props = f.optJSONObject("properties") ?: JSONObject()
            // Names are looked up as nombre, then name, then Name; descriptions as descripcion,
            // then description.
            val nombre = props.optString("nombre",
                props.optString("name", props.optString("Name", "Importado ${i+1}")))
            // The type comes from the original geometry. Except in the complete reading,
            // normalizeGeometry keeps only the first part of Multi* geometries, and unknown types
            // map to "punto" with the geometry left unchanged.
            val tipo = geomTypeToTipo(geom.optString("type"))
            // All properties are kept in attributesJson, including those used for name and
            // description. Without lecturaCompleta a MultiPolygon [[[ringA]],[[ringB]]] is stored
            // as Polygon [[ringA]].
            out.add(GeoFeature(
                projectId = projectId, tipo = tipo, nombre = nombre,
                descripcion = props.optString("descripcion", props.optString("description", "")),
                geometryJson = if (lecturaCompleta) geom.toString() else normalizeGeometry(geom),
                attributesJson = props.toString(),
                colorHex = "#1A3D20"
            ))
        }
        return out
    }

    /** Multi* → geometría simple equivalente (toma solo el primer elemento) */
    private fun normalizeGeometry(geom: JSONObject): String = when (geom.optString("type")) {
        "MultiPolygon" -> JSONObject()
            .put("type", "Polygon")
            .put("coordinates", geom.getJSONArray("coordinates").getJSONArray(0))
            .toString()
        "MultiPoint" -> JSONObject()
            .put("type", "Point")
            .put("coordinates", geom.getJSONArray("coordinates").getJSONArray(0))
            .toString()
        "MultiLineString" -> JSONObject()
            .put("type", "LineString")
            .put("coordinates", geom.getJSONArray("coordinates").getJSONArray(0))
            .toString()
        else -> geom.toString()
    }

    /**
     * Single and Multi forms share a type word, so a MultiLineString kept whole is still "linea".
     */
    private fun geomTypeToTipo(geomType: String) = when (geomType) {
        "Point", "MultiPoint"             -> "punto"
        "LineString", "MultiLineString"   -> "linea"
        "Polygon", "MultiPolygon"         -> "poligono"
        else                              -> "punto"
    }

    // ── KML ───────────────────────────────────────────────────────────────────

    private fun parseKml(text: String, projectId: String, lecturaCompleta: Boolean): List<GeoFeature> {
        // Each Placemark is cut out with a lazy match, so it ends at the first closing tag that
        // follows.
        val out = mutableListOf<GeoFeature>()
        val placemarks = Regex("<Placemark\\b[\\s\\S]*?</Placemark>", RegexOption.IGNORE_CASE)
            .findAll(text).map { it.value }.toList()
        placemarks.forEachIndexed { idx, pm ->
            val nombre = Regex("<name>([\\s\\S]*?)</name>", RegexOption.IGNORE_CASE)
                .find(pm)?.groupValues?.get(1)?.trim()
                ?.unescapeXml() ?: "Placemark ${idx+1}"
            // Descriptions are not read from KML; every KML feature gets an empty one.
            val descripcion = ""
            // These patterns need the bare tag with no attributes, and each takes the first
            // coordinates element after its tag, which for a Polygon is normally the outer ring.
            val point       = Regex("<Point>[\\s\\S]*?<coordinates>([\\s\\S]*?)</coordinates>", RegexOption.IGNORE_CASE).find(pm)
            val line        = Regex("<LineString>[\\s\\S]*?<coordinates>([\\s\\S]*?)</coordinates>", RegexOption.IGNORE_CASE).find(pm)
            val poly        = Regex("<Polygon>[\\s\\S]*?<coordinates>([\\s\\S]*?)</coordinates>", RegexOption.IGNORE_CASE).find(pm)
            // When a Placemark holds several kinds, Polygon wins over LineString and LineString
            // over Point; a Placemark with none of them is dropped.
            val (tipo, geomJson) = when {
                poly  != null -> "poligono" to kmlCoordsToPolygon(poly.groupValues[1])
                line  != null -> "linea"    to kmlCoordsToLine(line.groupValues[1])
                point != null -> "punto"    to kmlCoordsToPoint(point.groupValues[1])
                else          -> return@forEachIndexed
            }
            // A geometry with too few valid points comes back null and the Placemark is skipped,
            // yet idx still advances, so later fallback names keep their positions.
            if (geomJson != null) {
                val properties = kmlExtendedData(pm)
                // Attributes become a flat JSON object of strings, e.g. {"uso":"riego"}, or "{}"
                // when there is no ExtendedData.
                val propertiesJson = if (properties.isEmpty()) "{}" else JSONObject(properties).toString()
                out.add(GeoFeature(
                    projectId = projectId, tipo = tipo, nombre = nombre,
                    descripcion = descripcion,
                    geometryJson = if (lecturaCompleta) kmlMultiGeometry(pm, geomJson) else geomJson,
                    attributesJson = propertiesJson, colorHex = "#C17F24"
                ))
            }
        }
        return out
    }

    /**
     * Splits on whitespace into "lon,lat[,alt]" tuples and keeps lon and lat, so "-3.70,40.41,0
     * -3.69,40.42" gives [[-3.70,40.41],[-3.69,40.42]]. Tuples with fewer than two fields or
     * non-numeric parts are dropped silently, and empty text gives an empty list.
     */
    private fun parseCoordTokens(raw: String): List<DoubleArray> =
        raw.trim().split(Regex("\\s+")).mapNotNull { tok ->
            val p = tok.split(",")
            if (p.size >= 2) {
                val lon = p[0].toDoubleOrNull(); val lat = p[1].toDoubleOrNull()
                if (lon != null && lat != null) doubleArrayOf(lon, lat) else null
            } else null
        }

    /**
     * Only the first parsed tuple is used; null when none parses.
     */
    private fun kmlCoordsToPoint(raw: String): String? {
        val pts = parseCoordTokens(raw)
        val c = pts.firstOrNull() ?: return null
        return JSONObject().put("type","Point").put("coordinates", JSONArray().put(c[0]).put(c[1])).toString()
    }

    private fun kmlCoordsToLine(raw: String): String? {
        val pts = parseCoordTokens(raw)
        // A line needs at least two parsed points, otherwise null.
        if (pts.size < 2) return null
        val arr = JSONArray(); pts.forEach { arr.put(JSONArray().put(it[0]).put(it[1])) }
        return JSONObject().put("type","LineString").put("coordinates", arr).toString()
    }

    private fun kmlCoordsToPolygon(raw: String): String? {
        val pts = parseCoordTokens(raw)
        // At least three parsed points are required; they form the only ring, in the given order
        // and count.
        if (pts.size < 3) return null
        val ring = JSONArray(); pts.forEach { ring.put(JSONArray().put(it[0]).put(it[1])) }
        return JSONObject().put("type","Polygon").put("coordinates", JSONArray().put(ring)).toString()
    }

    /**
     * En la lectura completa, las partes de una MultiGeometry del mismo tipo que [primera] juntas
     * en una geometría Multi*; con una sola parte, [primera] tal cual.
     */
    private fun kmlMultiGeometry(placemark: String, primera: String): String {
        // The first geometry's type decides which tags are gathered, so parts of other kinds in
        // the same Placemark are left out.
        val tipo = JSONObject(primera).getString("type")
        // Each part contributes its coordinates value, so two LineStrings give [[line1],[line2]]
        // and two Polygons give [[[ring1]],[[ring2]]], matching the GeoJSON Multi* layouts.
        val partes = Regex("<$tipo>[\\s\\S]*?<coordinates>([\\s\\S]*?)</coordinates>", RegexOption.IGNORE_CASE)
            .findAll(placemark).mapNotNull { m ->
                when (tipo) {
                    "Polygon" -> kmlCoordsToPolygon(m.groupValues[1])
                    "LineString" -> kmlCoordsToLine(m.groupValues[1])
                    else -> kmlCoordsToPoint(m.groupValues[1])
                }
            }.map { JSONObject(it).get("coordinates") }.toList()
        // With fewer than two valid parts the single geometry stays as it was, so a plain
        // Placemark never becomes a one-part Multi*.
        if (partes.size < 2) return primera
        return JSONObject().put("type", "Multi$tipo").put("coordinates", JSONArray(partes)).toString()
    }

    // ── KMZ ───────────────────────────────────────────────────────────────────

    private fun parseKmz(bytes: ByteArray, projectId: String, lecturaCompleta: Boolean): List<GeoFeature> {
        // An archive without a .kml entry gives an empty list, and import_ adds no warning for it.
        java.util.zip.ZipInputStream(java.io.ByteArrayInputStream(bytes)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                if (entry.name.lowercase().endsWith(".kml")) {
                    val kml = zip.readBytes().decodeToString()
                    return parseKml(kml, projectId, lecturaCompleta)
                }
                entry = zip.nextEntry
            }
        }
        return emptyList()
    }

    // ── GPX ───────────────────────────────────────────────────────────────────

    private fun parseGpx(text: String, projectId: String): List<GeoFeature> {
        // Only waypoints and track segments are read, and GPX features carry no attributes.
        val out = mutableListOf<GeoFeature>()
        // Waypoints → puntos
        val wpts = Regex("<wpt\\b[^>]*lat=\"([^\"]+)\"[^>]*lon=\"([^\"]+)\"[\\s\\S]*?(?:</wpt>|/>)", RegexOption.IGNORE_CASE)
            .findAll(text)
        // The waypoint pattern needs lat before lon, both in double quotes, so a lon-first wpt is
        // not matched. Numbering counts every match, including ones whose numbers fail to parse.
        wpts.forEachIndexed { i, m ->
            val lat = m.groupValues[1].toDoubleOrNull() ?: return@forEachIndexed
            val lon = m.groupValues[2].toDoubleOrNull() ?: return@forEachIndexed
            // The name tag is matched case-sensitively and not unescaped; an unnamed fourth
            // waypoint becomes "WPT 4".
            val name = Regex("<name>([\\s\\S]*?)</name>").find(m.value)?.groupValues?.get(1)?.trim() ?: "WPT ${i+1}"
            // GeoJSON order is lon then lat, the reverse of the GPX attributes.
            val fc = JSONObject().put("type","Point").put("coordinates", JSONArray().put(lon).put(lat))
            out.add(GeoFeature(projectId = projectId, tipo = "punto", nombre = name, descripcion = "", geometryJson = fc.toString(), colorHex = "#27AE60"))
        }
        // Tracks → líneas
        val segs = Regex("<trkseg>([\\s\\S]*?)</trkseg>", RegexOption.IGNORE_CASE).findAll(text)
        // Each trkseg becomes its own line named by its position among all segments in the file,
        // so one track with two segments gives "Track 1" and "Track 2".
        segs.forEachIndexed { i, seg ->
            val ptsRaw = Regex("<trkpt\\b[^>]*lat=\"([^\"]+)\"[^>]*lon=\"([^\"]+)\"", RegexOption.IGNORE_CASE)
                .findAll(seg.groupValues[1])
                .mapNotNull { m ->
                    val lat = m.groupValues[1].toDoubleOrNull(); val lon = m.groupValues[2].toDoubleOrNull()
                    if (lat != null && lon != null) doubleArrayOf(lon, lat) else null
                }.toList()
            // Segments with fewer than two valid points are skipped.
            if (ptsRaw.size >= 2) {
                val arr = JSONArray(); ptsRaw.forEach { arr.put(JSONArray().put(it[0]).put(it[1])) }
                val geomJson = JSONObject().put("type","LineString").put("coordinates", arr).toString()
                out.add(GeoFeature(projectId = projectId, tipo = "linea", nombre = "Track ${i+1}", descripcion = "", geometryJson = geomJson, colorHex = "#1A3D20"))
            }
        }
        return out
    }

    /**
     * Replaces the five predefined XML entities and removes CDATA markers; numeric character
     * references are left as they are.
     */
    private fun String.unescapeXml(): String =
        replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&apos;", "'")
            .replace("<![CDATA[", "").replace("]]>", "")

    // ── Shapefile-ZIP ─────────────────────────────────────────────────────────

    /**
     * Extrae del ZIP el primer .shp y sus ficheros hermanos (.dbf, .prj, .cpg),
     * determina el CRS de origen (indicado por el usuario o leído del .prj) y
     * los pasa a [ShapefileReader]. La geometría sale en WGS84 y los atributos
     * del .dbf como `propertiesJson`.
     */
    private fun parseShapefileZip(
        bytes: ByteArray,
        projectId: String,
        sourceCrsOverride: String?,
        lecturaCompleta: Boolean
    ): ImportResult {
        // Only .shp, .dbf, .prj and .cpg entries are kept in memory, keyed by path with
        // backslashes turned into slashes, in archive order.
        val entries = LinkedHashMap<String, ByteArray>()    // ruta normalizada → bytes
        java.util.zip.ZipInputStream(java.io.ByteArrayInputStream(bytes)).use { zis ->
            var e = zis.nextEntry
            while (e != null) {
                val normalizedName = e.name.replace('\\', '/')
                val n = normalizedName.lowercase()
                if (!e.isDirectory && listOf(".shp", ".dbf", ".prj", ".cpg").any { n.endsWith(it) }) {
                    entries[normalizedName] = zis.readBytes()
                }
                e = zis.nextEntry
            }
        }
        // The first .shp in archive order is used and any other .shp is ignored.
        val shpEntry = entries.keys.firstOrNull { it.lowercase().endsWith(".shp") }
            ?: return ImportResult(emptyList(), "Shapefile", "El ZIP debe contener un archivo .kml o .shp")
        // The stem keeps the folder, so "capas/Rios.SHP" pairs with "capas/rios.dbf" but not with
        // a "rios.dbf" at the root.
        val siblingStem = shpEntry.substringBeforeLast('.')

        // Fichero con la misma ruta base que el .shp y la extensión dada (sin distinguir mayúsculas)
        fun sibling(extension: String): ByteArray? =
            entries.entries.firstOrNull { (name, _) ->
                name.substringBeforeLast('.').equals(siblingStem, ignoreCase = true) &&
                    name.substringAfterLast('.', "").equals(extension, ignoreCase = true)
            }?.value

        val shpData = entries.getValue(shpEntry)
        val dbfData = sibling("dbf")
        val prjData = sibling("prj")
        // The .prj is read as UTF-8 with a leading byte-order mark removed; ISO-8859-1 is used
        // only when that text is blank, and with no .prj the text is null.
        val prjText = prjData?.decodeToString()?.trimStart('\uFEFF')?.takeIf { it.isNotBlank() }
            ?: prjData?.toString(Charsets.ISO_8859_1)?.trimStart('\uFEFF')
        // "capas/Rios.shp" gives layer name "Rios".
        val layerName = shpEntry
            .substringAfterLast('/')
            .substringBeforeLast('.')
            .ifBlank { "shapefile" }
        // A non-blank user CRS takes priority over the .prj.
        val selectedCrs = if (sourceCrsOverride.isNullOrBlank()) {
            ShapefileCrs.detect(prjText)
        } else {
            // An override that ShapefileCrs cannot normalise stops the import with
            // requiresSourceCrs set, before any geometry is read.
            val code = ShapefileCrs.normalizeSupportedCode(sourceCrsOverride)
                ?: return ImportResult(
                    emptyList(),
                    "Shapefile",
                    "CRS no válido. Usa EPSG:4326, EPSG:3857 o WGS84 UTM EPSG:326xx/327xx.",
                    requiresSourceCrs = true
                )
            ShapefileCrs.Detection(code, "CRS indicado por el usuario.")
        }
        // An unresolved detection returns its reason as the warning, with no features.
        if (!selectedCrs.resolved) {
            return ImportResult(
                emptyList(),
                "Shapefile",
                selectedCrs.reason,
                requiresSourceCrs = true
            )
        }
        val cpgCharset = ShapefileReader.charsetFromCpg(sibling("cpg")?.toString(Charsets.US_ASCII)) // CPG siempre ASCII
        // A missing or unreadable .dbf does not stop the import: attributes become an empty list
        // and no warning is added.
        val attrs      = dbfData?.let { runCatching { ShapefileReader.readDbf(it, cpgCharset) }.getOrNull() } ?: emptyList()
        // requireNotNull throws IllegalArgumentException if a resolved detection carries no code.
        val sourceCrs = requireNotNull(selectedCrs.code)
        // Any exception from readShp is caught and reported as a warning with its message.
        val parsed     = runCatching { ShapefileReader.readShp(shpData, attrs, projectId, layerName, sourceCrs, lecturaCompleta) }
        val features   = parsed.getOrElse {
            return ImportResult(emptyList(), "Shapefile", "Error leyendo geometria: ${it.message}")
        }
        val sourceLabel = "Shapefile ($sourceCrs → WGS84)"
        // On success the detection reason stays as the warning, e.g. "CRS indicado por el
        // usuario." for an override, and the .shp name becomes sourceName and so the layer name.
        return ImportResult(
            features = features,
            format = sourceLabel,
            warning = selectedCrs.reason,
            sourceCrs = sourceCrs,
            sourceName = layerName
        )
    }

    /**
     * Reads the whole stream into memory; the stream is not closed here.
     */
    @Suppress("unused")
    fun readAllBytes(input: InputStream): ByteArray = input.readBytes()
}
