package com.belleno.escritorio.cartostudio.datos

import com.belleno.escritorio.proyecto.Proyectos
import com.talbetec.data.GeoFeature
import com.talbetec.data.ShapefileCrs
import com.talbetec.data.VectorImport
import com.talbetec.data.coordenadas.ContextoDeCoordenadas
import com.talbetec.data.coordenadas.EntidadesImportadas
import com.talbetec.data.coordenadas.ImportadorDeCoordenadas
import com.talbetec.data.coordenadas.OpcionesDeCoordenadas
import com.talbetec.data.esGtm
import com.talbetec.data.registrarError
import com.talbetec.data.utmZoneOfCrs
import com.talbetec.data.writeBytesAtomically
import com.talbetec.data.georref.DecodificadorJpeg
import com.talbetec.data.georref.GeoTiff
import com.talbetec.data.georref.ImagenArgb

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import javax.imageio.ImageIO

import org.json.JSONObject
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.CoordinateSequence
import org.locationtech.jts.geom.CoordinateSequenceFilter
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.io.WKBReader

/**
 * Los archivos que CartoStudio sabe abrir:
 *
 *  - `.zip` con shapefile, `.shp` suelto, `.kml`/`.kmz`, `.gpx` y
 *    `.geojson`/`.json` por [VectorImport].
 *  - `.gpkg` por [GeoPackage].
 *  - `.csv` / `.txt` / `.xls` / `.xlsx` de coordenadas por
 *    [ImportadorDeCoordenadas].
 *  - `.tif` / `.tiff` georreferenciados como capa raster.
 */
object ImportadorDeArchivos {

    /** Extensiones que sabe abrir. */
    val EXTENSIONES = listOf(
        "shp", "zip", "kml", "kmz", "gpx", "geojson", "json", "gpkg",
        "csv", "txt", "xlsx", "xls", "tif", "tiff",
    )

    /**
     * Marca de lectura en `metadatos`: `"completa"` en las capas leídas con
     * el lector actual. Sin ella, [leidasConElLectorViejo] la señala y
     * [releer] la vuelve a leer.
     */
    const val LECTURA = "__lectura"

    /**
     * El archivo no dice en qué sistema de coordenadas está y hace falta
     * que se elija uno antes de abrirlo.
     */
    class NecesitaSistema(val archivo: File, val motivo: String) : Exception(motivo)

    /** Decodificador de JPEG con ImageIO; null si no se puede leer. */
    private val JPEG_CON_IMAGEIO: DecodificadorJpeg = DecodificadorJpeg { datos ->
        runCatching {
            // ImageIO.read returns null when no reader accepts the data, and runCatching turns
            // decoding errors into null.
            ImageIO.read(ByteArrayInputStream(datos))?.let { img ->
                val px = IntArray(img.width * img.height)
                img.getRGB(0, 0, img.width, img.height, px, 0, img.width)
                ImagenArgb(img.width, img.height, px)
            }
        }.getOrNull()
    }

    /**
     * Convierte el archivo en una o más capas SIN tocar la Biblioteca.
     */
    fun leer(archivo: File, sistema: String? = null): List<CapaCarto> =
        when (val ext = archivo.extension.lowercase()) {
            "geojson", "json", "gpx", "kml", "kmz" ->
                listOf(vectorial(archivo.name, archivo.readBytes(), archivo, sistema))
            "gpkg" -> GeoPackage.leer(archivo)
            "zip" -> zip(archivo, sistema)
            "shp" -> listOf(shapefileSuelto(archivo, sistema))
            "csv", "txt", "xls", "xlsx" -> listOf(coordenadas(archivo, sistema))
            "tif", "tiff" -> listOf(geoTiff(archivo))
            else -> throw IllegalArgumentException(
                "BelleNo CartoStudio no sabe abrir archivos .$ext",
            )
        }

    /**
     * Lee el archivo, guarda sus capas en la Biblioteca y las activa en el
     * proyecto. Si ya hay una capa de archivo con la misma clave de origen,
     * la nueva lectura conserva su id, nombre y fecha de creación; si no,
     * recibe un nombre legible libre.
     */
    fun importar(archivo: File, sistema: String? = null): List<CapaCarto> {
        // An existing key only keeps its id and name if that layer also comes from a file.
        // Otherwise the new layer gets a fresh free name.
        val capas = leer(archivo, sistema).map { c ->
            Biblioteca.porClave(c.claveDeOrigen)
                ?.takeIf { it.origen == OrigenDeCapa.ARCHIVO }
                ?.let { c.copy(id = it.id, nombre = it.nombre, creadaMs = it.creadaMs, modificadaMs = System.currentTimeMillis()) }
                ?: c.copy(nombre = Biblioteca.nombreLibre(NombresLegibles.legible(c.nombre)))
        }
        // Layers are saved before being activated, so the project references ids that already
        // exist in the Biblioteca.
        Biblioteca.guardarVarias(capas)
        capas.forEach { Proyectos.alActivo(Proyectos.ref("capa", it.id)) }
        return capas
    }

    private fun vectorial(
        nombre: String,
        bytes: ByteArray,
        archivo: File,
        sistema: String?,
        /** Clave de origen; si falta, "archivo|ruta|nombre". */
        clave: String? = null,
    ): CapaCarto {
        val r = VectorImport.import_(nombre, bytes, "", sistema, true)
        // The missing-system check comes before the empty check, so the caller is asked for a
        // system instead of being told the file is empty.
        if (r.requiresSourceCrs) throw NecesitaSistema(
            archivo,
            r.warning ?: "El archivo no dice en qué sistema de coordenadas está.",
        )
        if (r.features.isEmpty()) throw IllegalArgumentException(
            r.warning ?: "El archivo no tiene elementos que se puedan dibujar.",
        )
        // El nombre de capa que trae el formato; si no trae, el del archivo.
        val nombreCapa = r.features.first().layerName.ifBlank { archivo.nameWithoutExtension }
        val crs = r.sourceCrs ?: "EPSG:4326"
        return CapaCarto(
            nombre = nombreCapa,
            tipo = TipoDeCapa.deducir(r.features),
            origen = OrigenDeCapa.ARCHIVO,
            claveDeOrigen = clave ?: "archivo|${archivo.absolutePath}|$nombre",
            elementos = r.features,
            crsDeOrigen = crs,
            crsDescripcion = descripcionDe(crs),
            metadatos = mapOf(
                "Archivo" to archivo.name,
                "Formato" to r.format,
                LECTURA to "completa",
            ),
        )
    }

    /**
     * Capas de archivo sin la marca [LECTURA] completa cuyo archivo
     * (shapefile, zip o GeoJSON) sigue existiendo y que tienen al menos una
     * línea o polígono: las que conviene volver a leer.
     */
    fun leidasConElLectorViejo(capas: List<CapaCarto>): List<CapaCarto> =
        capas.filter { c ->
            c.origen == OrigenDeCapa.ARCHIVO &&
                c.raster == null &&
                c.metadatos[LECTURA] != "completa" &&
                archivoDe(c)?.takeIf { it.isFile }?.extension?.lowercase() in setOf("shp", "zip", "geojson", "json") &&
                c.elementos.any {
                    val g = Geometria.deGeoJson(it.geometryJson)
                    Geometria.claseDe(g).let { clase ->
                        clase == Geometria.Clase.POLIGONO || clase == Geometria.Clase.LINEA
                    }
                }
        }

    /** Vuelve a importar cada capa desde su archivo de origen con el
     * sistema que tenía. Devuelve cuántas capas se pudieron volver a leer;
     * los fallos se registran y no cuentan. */
    fun releer(capas: List<CapaCarto>): Int =
        capas.sumOf { c ->
            val archivo = archivoDe(c) ?: return@sumOf 0
            try {
                // Re-reading a zip or GeoPackage imports all of its layers. coerceAtMost(1) makes
                // each requested layer count once. A blank crsDeOrigen becomes null so the reader
                // detects the system again.
                importar(archivo, sistema = c.crsDeOrigen.ifBlank { null }).size.coerceAtMost(1)
            } catch (e: Throwable) {
                registrarError("CartoStudio: volver a leer ${archivo.name}", e)
                0
            }
        }

    /** El archivo de origen de una capa, según su `claveDeOrigen`
     * ("archivo|ruta|…"); null si la capa no viene de un archivo. */
    fun archivoDe(c: CapaCarto): File? =
        c.claveDeOrigen.takeIf { it.startsWith("archivo|") }
            ?.removePrefix("archivo|")?.substringBefore('|')
            ?.let(::File)

    /** Empaqueta el shapefile suelto con sus archivos hermanos
     * (.shx, .dbf, .prj, .cpg) en un zip en memoria y lo lee como vectorial. */
    private fun shapefileSuelto(shp: File, sistema: String?): CapaCarto {
        val base = shp.nameWithoutExtension
        // listFiles returns null if the folder is missing or cannot be read, which leaves no
        // siblings. Names are matched ignoring case, and the .shp itself is included.
        val hermanos = shp.parentFile?.listFiles { f ->
            f.isFile &&
                f.nameWithoutExtension.equals(base, ignoreCase = true) &&
                f.extension.lowercase() in setOf("shp", "shx", "dbf", "prj", "cpg")
        } ?: emptyArray()
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { os ->
                hermanos.forEach { f ->
                    os.putNextEntry(ZipEntry(f.name))
                    os.write(f.readBytes())
                    os.closeEntry()
                }
            }
        }.toByteArray()
        return vectorial(
            base + ".zip", zip, shp, sistema,
            "archivo|${shp.absolutePath}",
        )
    }

    /** Un ZIP da una capa por shapefile; si no tiene shapefiles, se lee el
     * primer KML o, si no hay, el primer GeoJSON. Rechaza rutas con "..". */
    private fun zip(archivo: File, sistema: String?): List<CapaCarto> {
        val entradas = LinkedHashMap<String, ByteArray>()
        ZipInputStream(archivo.inputStream().buffered()).use { zin ->
            var entrada = zin.nextEntry
            while (entrada != null) {
                // Backslashes are normalised first so that "..\" paths are caught as well. One bad
                // entry rejects the whole ZIP.
                val nombre = entrada.name.replace('\\', '/')
                require(nombre.split('/').none { it == ".." }) {
                    "El ZIP tiene rutas que salen de su carpeta y no se abre."
                }
                // An entry repeating an earlier name replaces its bytes.
                if (!entrada.isDirectory) entradas[nombre] = zin.readBytes()
                entrada = zin.nextEntry
            }
        }
        val shps = entradas.keys.filter { it.lowercase().endsWith(".shp") }
        if (shps.isEmpty()) {
            // Without shapefiles, KML wins over GeoJSON and only the first match is read. .json
            // and .kmz entries are not looked for.
            val kml = entradas.keys.firstOrNull { it.lowercase().endsWith(".kml") }
                ?: entradas.keys.firstOrNull { it.lowercase().endsWith(".geojson") }
                ?: throw IllegalArgumentException("El ZIP no contiene ningún shapefile, KML ni GeoJSON.")
            return listOf(vectorial(kml.substringAfterLast('/'), entradas.getValue(kml), archivo, sistema))
        }
        // Cada .shp se reempaqueta con las entradas de su mismo prefijo.
        return shps.map { shp ->
            val raiz = shp.substringBeforeLast('.')
            val rezip = ByteArrayOutputStream().also { out ->
                ZipOutputStream(out).use { os ->
                    entradas.filterKeys { it.substringBeforeLast('.').equals(raiz, ignoreCase = true) }
                        .forEach { (n, b) ->
                            os.putNextEntry(ZipEntry(n.substringAfterLast('/')))
                            os.write(b)
                            os.closeEntry()
                        }
                }
            }.toByteArray()
            // The key includes the entry path so that several shapefiles in one ZIP keep separate
            // layers.
            vectorial(raiz.substringAfterLast('/') + ".zip", rezip, archivo, sistema, "archivo|${archivo.absolutePath}|$shp")
        }
    }

    private fun coordenadas(archivo: File, sistema: String?): CapaCarto {
        // El código EPSG es lo que va después de ':' en el sistema elegido.
        val epsg = sistema?.substringAfter(':')?.toIntOrNull()
        val analisis = ImportadorDeCoordenadas.analizar(
            archivo.readBytes(), archivo.name,
            ContextoDeCoordenadas(), OpcionesDeCoordenadas(epsg = epsg),
        )
        // This only fails when no system was given. A chosen system is trusted even if the
        // analysis asks for one.
        if (analisis.necesitaSistema && epsg == null)
            throw NecesitaSistema(archivo, "Las coordenadas están en metros y el archivo no dice la zona. Elige el sistema.")
        val idCapa = UUID.randomUUID().toString()
        val elementos = EntidadesImportadas.de(analisis, "", idCapa)
        if (elementos.isEmpty()) throw IllegalArgumentException("No se encontraron coordenadas válidas en el archivo.")

        // Sistema detectado; si no, WGS 84 para geográficas o el elegido.
        val crs = analisis.sistema?.epsg?.let { "EPSG:$it" }
            ?: if (analisis.geograficas) "EPSG:4326" else sistema ?: "EPSG:4326"
        return CapaCarto(
            nombre = analisis.nombreCapa.ifBlank { archivo.nameWithoutExtension },
            tipo = TipoDeCapa.deducir(elementos),
            origen = OrigenDeCapa.ARCHIVO,
            claveDeOrigen = "archivo|${archivo.absolutePath}",
            elementos = elementos,
            crsDeOrigen = crs,
            crsDescripcion = analisis.sistema?.nombre ?: descripcionDe(crs),
            metadatos = mapOf(
                "Archivo" to archivo.name,
                "Formato" to "Tabla de coordenadas",
                "Filas omitidas" to analisis.omitidas.size.toString(),
            ),
        )
    }

    /**
     * Un GeoTIFF georreferenciado como capa raster: se decodifica reducido,
     * se guarda como PNG en la carpeta de rasters de la Biblioteca y se
     * calcula una malla de 17×17 puntos WGS84 sobre la imagen.
     */
    fun geoTiff(archivo: File): CapaCarto {
        val r = GeoTiff.leer(archivo.readBytes())
        return when (r) {
            is GeoTiff.Resultado.Georreferenciado -> {
                val tiff = r.tiff
                // Decoding is capped at 6000 px per side and 24 million pixels, so img can be
                // smaller than the TIFF.
                val img = tiff.decodificar(
                    ladoMaximo = 6_000, pixelesMaximos = 24_000_000L,
                    jpeg = JPEG_CON_IMAGEIO,
                ).imagen
                val imgBi = BufferedImage(
                    img.ancho, img.alto, BufferedImage.TYPE_INT_ARGB,
                )
                // The scanline stride equals the width because pixeles holds rows one after
                // another with no padding.
                imgBi.setRGB(0, 0, img.ancho, img.alto, img.pixeles, 0, img.ancho)
                val id = UUID.randomUUID().toString()
                // The PNG is named after this id, but importar may replace the layer id with an
                // existing one. The link still holds because raster.archivo keeps destino.name.
                val destino = File(Biblioteca.carpetaRaster, "$id.png")
                destino.parentFile.mkdirs()
                destino.writeBytesAtomically(
                    ByteArrayOutputStream().apply {
                        ImageIO.write(imgBi, "png", this)
                    }.toByteArray(),
                )

                // Malla de n×n puntos del raster pasados a WGS84, guardados
                // como pares [lat, lon].
                val n = 17
                val malla = ArrayList<Double>(n * n * 2)
                for (j in 0 until n) for (i in 0 until n) {
                    // The grid spans the original TIFF size, not the reduced image, and i = n - 1
                    // reaches the far edge. With ancho = 1600, i = 1 gives px = 100.0 and i = 16
                    // gives 1600.0.
                    val px = tiff.ancho * i / (n - 1.0)
                    val py = tiff.alto * j / (n - 1.0)
                    // rasterAWgs84 returns (lon, lat), while the grid stores lat before lon.
                    // Points are stored row by row, so there are 17 × 17 × 2 = 578 doubles.
                    val (lon, lat) = tiff.rasterAWgs84(px, py)
                    malla += lat
                    malla += lon
                }
                CapaCarto(
                    id = id,
                    nombre = archivo.nameWithoutExtension,
                    tipo = TipoDeCapa.RASTER,
                    origen = OrigenDeCapa.ARCHIVO,
                    claveDeOrigen = "archivo|${archivo.absolutePath}",
                    // Sin código EPSG en el TIFF, el sistema queda vacío.
                    crsDeOrigen = tiff.sistema.epsg?.let { "EPSG:$it" } ?: "",
                    crsDescripcion = tiff.sistema.nombre,
                    metadatos = buildMap {
                        put("Archivo", archivo.name)
                        put("Formato", "GeoTIFF")
                        put("Tamaño original", "${tiff.ancho} × ${tiff.alto} px")
                        if (tiff.avisos.isNotEmpty()) put("Avisos", tiff.avisos.joinToString("; "))
                    },
                    raster = RasterDeCapa(
                        archivo = destino.name,
                        descripcionCrs = tiff.sistema.nombre,
                        anchoPx = img.ancho, altoPx = img.alto,
                        columnasMalla = n, filasMalla = n, malla = malla,
                    ),
                )
            }
            is GeoTiff.Resultado.SinGeorreferencia ->
                throw IllegalArgumentException(
                    "El TIFF no está georreferenciado: ${r.motivo}",
                )
            is GeoTiff.Resultado.NoUtilizable -> throw IllegalArgumentException(r.motivo)
            is GeoTiff.Resultado.Ilegible ->
                throw IllegalArgumentException("No se pudo leer el TIFF: ${r.motivo}")
        }
    }

    /** Lo que se muestra como sistema de la capa: nombre legible +
     *  identificador. */
    fun descripcionDe(crs: String): String = when {
        // GTM is checked first so it never falls through to the UTM parsing.
        esGtm(crs) -> "GTM (ESRI:103598)"
        crs == "EPSG:4326" -> "WGS 84 geográficas (EPSG:4326)"
        crs == "EPSG:3857" -> "WGS 84 / Pseudo-Mercator (EPSG:3857)"
        else -> utmZoneOfCrs(crs)?.let { (zona, norte) ->
            "WGS 84 / UTM zona $zona${if (norte) "N" else "S"} ($crs)"
        } ?: crs
    }

    /** La coordenada como "x y". */
    private fun Coordinate.texto(): String = "$x $y"

    /**
     * Lector de GeoPackage (SQLite por JDBC): una capa por cada tabla de
     * elementos, reproyectada a WGS84.
     */
    object GeoPackage {
        fun leer(archivo: File): List<CapaCarto> {
            // This loads the SQLite JDBC driver class. It fails with ClassNotFoundException if the
            // driver is not on the classpath.
            Class.forName("org.sqlite.JDBC")
            val capas = mutableListOf<CapaCarto>()
            DriverManager.getConnection("jdbc:sqlite:${archivo.absolutePath}").use { con ->
                val tablas = mutableListOf<Triple<String, String, Int>>()
                con.createStatement().use { st ->
                    st.executeQuery(
                        "SELECT c.table_name, g.column_name, g.srs_id FROM gpkg_contents c JOIN gpkg_geometry_columns g ON g.table_name = c.table_name WHERE c.data_type = 'features'",
                    ).use { rs -> while (rs.next()) tablas += Triple(rs.getString(1), rs.getString(2), rs.getInt(3)) }
                }
                for ((tabla, columna, srs) in tablas) {
                    val crs = sistemaDe(con, srs)
                    // A single table in an unsupported system rejects the whole file, and no layer
                    // from it is returned.
                    val convertible = crs == "EPSG:4326" || ShapefileCrs.isSupported(crs)
                    if (!convertible) throw IllegalArgumentException(
                        "La tabla «$tabla» está en un sistema que CartoStudio todavía no convierte ($crs). Guárdala en WGS 84, UTM WGS 84 o GTM.",
                    )
                    val elementos = mutableListOf<GeoFeature>()
                    val idCapa = UUID.randomUUID().toString()
                    con.createStatement().use { st ->
                        // El nombre de la tabla va citado como identificador
                        // SQL, con las comillas dobles duplicadas.
                        st.executeQuery("SELECT * FROM \"${tabla.replace("\"", "\"\"")}\"").use { rs ->
                            val meta = rs.metaData
                            val lector = WKBReader(Geometria.fabrica)
                            while (rs.next()) {
                                // Rows whose geometry column is null are skipped.
                                val blob = rs.getBytes(columna) ?: continue
                                // Las geometrías que no se pueden leer se omiten.
                                val p = runCatching { lector.read(sinCabecera(blob)) }.getOrNull()
                                    ?: continue
                                if (p.isEmpty) continue
                                // aWgs84 changes p in place, before its attributes and GeoJSON are
                                // taken.
                                if (crs != "EPSG:4326") aWgs84(p, crs)
                                val atributos = JSONObject()
                                for (i in 1..meta.columnCount) {
                                    val nombre = meta.getColumnName(i)
                                    // The geometry column is left out of the attributes, and so
                                    // are other binary columns.
                                    if (nombre.equals(columna, ignoreCase = true)) continue
                                    rs.getObject(i)?.takeIf { it !is ByteArray }?.let { atributos.put(nombre, it.toString()) }
                                }
                                val clase = Geometria.claseDe(p)
                                elementos += GeoFeature(
                                    projectId = "",
                                    tipo = when (clase) {
                                        // Any class other than point or line is labelled Polygon.
                                        Geometria.Clase.PUNTO -> "Point"
                                        Geometria.Clase.LINEA -> "LineString"
                                        else -> "Polygon"
                                    },
                                    nombre = (atributos.optString("nombre").ifBlank { atributos.optString("name") }),
                                    geometryJson = Geometria.aGeoJson(p),
                                    attributesJson = atributos.toString(),
                                    layerId = idCapa,
                                    layerName = tabla,
                                )
                            }
                        }
                    }
                    // A table with no readable, non-empty geometry produces no layer. The file
                    // only fails if this happens for every table.
                    if (elementos.isNotEmpty()) capas += CapaCarto(
                        nombre = tabla,
                        tipo = TipoDeCapa.deducir(elementos),
                        origen = OrigenDeCapa.ARCHIVO,
                        claveDeOrigen = "archivo|${archivo.absolutePath}|$tabla",
                        elementos = elementos,
                        crsDeOrigen = crs,
                        crsDescripcion = ImportadorDeArchivos.descripcionDe(crs),
                        metadatos = mapOf("Archivo" to archivo.name, "Formato" to "GeoPackage", "Tabla" to tabla),
                    )
                }
            }
            if (capas.isEmpty()) throw IllegalArgumentException("El GeoPackage no tiene tablas de elementos con geometría.")
            return capas
        }

        /** El `srs_id` resuelto por `gpkg_spatial_ref_sys` a
         * `organization`:`organization_coordsys_id` (EPSG, o ESRI:103598).
         * Sin fila reconocida, el propio `srs_id` se toma como código. */
        private fun sistemaDe(con: Connection, srs: Int): String {
            var sistema: String = "EPSG:4326"
            // An srs_id of zero or below is treated as WGS 84, the same as 4326, and does not
            // query gpkg_spatial_ref_sys.
            if (srs != 4326 && srs > 0) {
                sistema = if (srs == 103598) "ESRI:103598" else "EPSG:$srs"
                con.prepareStatement(
                    "SELECT organization, organization_coordsys_id FROM gpkg_spatial_ref_sys WHERE srs_id = ?",
                ).use { ps ->
                    ps.setInt(1, srs)
                    ps.executeQuery().use { rs ->
                        if (rs.next()) {
                            val organizacion = rs.getString(1).orEmpty().uppercase()
                            val codigo = rs.getInt(2)
                            // Any other organization, or ESRI with a code other than 103598, keeps
                            // the fallback built from the srs_id.
                            when (organizacion) {
                                "ESRI" -> if (codigo == 103598) sistema = "ESRI:103598"
                                "EPSG" -> sistema = "EPSG:$codigo"
                            }
                        }
                    }
                }
            }
            return sistema
        }

        /** Quita la cabecera de GeoPackageBinary ("GP", versión, banderas,
         * SRS y el envelope que indican los bits 1–3 de las banderas) y deja
         * el WKB. Sin la marca "GP", el blob se devuelve tal cual. */
        internal fun sinCabecera(blob: ByteArray): ByteArray {
            // A GeoPackage geometry blob starts with "GP", a version byte, a flags byte and a
            // 4-byte srs_id, so anything shorter than 8 bytes or without the mark is taken as bare
            // WKB.
            if (blob.size < 8 || blob[0].toInt() != 0x47 || blob[1].toInt() != 0x50) return blob
            // Bits 1 to 3 of the flags byte give the envelope kind: 0 is none, 1 is 4 doubles (32
            // bytes), 2 and 3 are 6 doubles (48), and 4 is 8 doubles (64). Codes 5 to 7 are read
            // as no envelope. For example, flags 0x03 gives (3 shr 1) and 7 = 1, so the WKB starts
            // at byte 8 + 32 = 40.
            val envelope = when ((blob[3].toInt() shr 1) and 0x07) {
                0 -> 0
                1 -> 32
                2, 3 -> 48
                4 -> 64
                else -> 0
            }
            // 8 is the fixed header: 2 bytes of mark, 1 of version, 1 of flags and 4 of srs_id.
            return blob.copyOfRange(8 + envelope, blob.size)
        }

        /** Reproyecta las coordenadas de la geometría desde `crs` a WGS84
         *  (X = lon, Y = lat). */
        private fun aWgs84(g: Geometry, crs: String) =
            g.apply(object : CoordinateSequenceFilter {
                override fun filter(s: CoordinateSequence, i: Int) {
                    val c = ShapefileCrs.toWgs84(s.getX(i), s.getY(i), crs)
                    s.setOrdinate(i, 0, c.lon); s.setOrdinate(i, 1, c.lat)
                }
                // isDone is never true, so every coordinate of every part is visited.
                override fun isDone() = false
                // Returning true, together with geometryChanged(), makes JTS recompute the cached
                // envelope after the coordinates move.
                override fun isGeometryChanged() = true
            }).also { g.geometryChanged() }
    }
}
