package com.belleno.escritorio.cartostudio.exportacion

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.talbetec.data.SistemasNacionales
import com.talbetec.data.esGtm
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.Normalizer
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs
import org.locationtech.jts.algorithm.Orientation
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon

/**
 * Escribe una [CapaCarto] como Shapefile ESRI (`.shp`/`.shx`/`.dbf`/`.prj`/`.cpg`).
 *
 * ### Geometrías mixtas
 * Un Shapefile es de un solo tipo. Cuando la capa mezcla clases de geometría, se escribe
 * solo la clase más frecuente y las demás se omiten.
 *
 * ### Coordenadas
 * Antes de escribir, cada geometría se proyecta al sistema elegido.
 */
object EscritorShapefile {

    private const val GEO_WGS84 =
        "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]]," +
            "PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]]"

    data class Resultado(
        val archivos: List<File>,
        val elementos: Int,
        val sistema: String,
    )

    /**
     * Escribe la capa. Crea `<nombre>.shp`, `.shx`, `.dbf`, `.prj` y `.cpg` dentro de
     * [carpeta] y devuelve los archivos, cuántos elementos se escribieron y el código del sistema.
     */
    fun escribir(
        capa: CapaCarto,
        carpeta: File,
        sistema: SistemaDeMapa,
        // Por defecto deriva el nombre de la capa misma.
        nombre: String = nombreDeArchivo(capa.nombre),
    ): Resultado {
        carpeta.mkdirs()
        /**
         * Elements whose GeoJSON does not parse are dropped here and appear in none of the output
         * files.
         */
        val geometrias = capa.elementos
            .map { e -> e to Geometria.deGeoJson(e.geometryJson) }
            .filter { it.second != null }
        val clase = Geometria.claseComun(geometrias.map { Geometria.claseDe(it.second) }).let { comun ->
            // En una capa mixta domina la clase que aparece más veces.
            if (comun == Geometria.Clase.MIXTA) {
                // Ties go to the class counted first, because eachCount keeps encounter order and
                // maxBy returns the first maximum.
                geometrias.groupingBy { Geometria.claseDe(it.second) }.eachCount().entries.maxBy { it.value }.key
            } else {
                comun
            }
        }

        val tipo = when (clase) {
            Geometria.Clase.PUNTO -> {
                // Si algún elemento tiene varias partes se usa MultiPoint (8); si no, Point (1).
                val hayMulti = geometrias.any { it.second!!.numGeometries > 1 }
                if (hayMulti) 8 else 1
            }
            Geometria.Clase.LINEA -> 3 // PolyLine
            else -> 5 // Polygon
        }

        /**
         * Elements of any other class are left out, so Resultado.elementos counts only what was
         * written.
         */
        val filas = geometrias
            .filter { Geometria.claseDe(it.second) == clase }
            .map { (elemento, geo) -> elemento to sistema.proyectar(geo!!) }

        val registros = filas.map { (_, geo) -> contenido(geo, tipo) }

        /**
         * The box is taken after projection, so the header bounds are in the target system's
         * units.
         */
        val cajaTotal = caja(filas.map { it.second })
        val shp = ByteArrayOutputStream()
        val shx = ByteArrayOutputStream()
        /**
         * Each .shx entry is a fixed 8 bytes, so the index never depends on the geometries. Three
         * records give 100 + 24 = 124 bytes.
         */
        val longitudShxBytes = 100 + registros.size * 8
        /**
         * Each record adds its 8-byte header plus its content. Two Point records give 100 + 2 × (8
         * + 20) = 156 bytes, stored in the header as 78 words.
         */
        val longitudShpBytes = 100 + registros.sumOf { 8 + it.size }
        shp.write(cabecera(longitudShpBytes, tipo, cajaTotal))
        shx.write(cabecera(longitudShxBytes, tipo, cajaTotal))

        /**
         * The first record starts right after the 100-byte header, so its .shx offset is 50 words.
         */
        var posicionBytes = 100
        registros.forEachIndexed { indice, recordContenido ->
            val numeroRegistro = indice + 1
            shp.write(
                ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN)
                    .putInt(numeroRegistro)
                    .putInt(recordContenido.size / 2) // longitud en palabras de 16 bits
                    .array()
            )
            shp.write(recordContenido)
            shx.write(
                ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN)
                    .putInt(posicionBytes / 2) // desplazamiento dentro del .shp, en palabras de 16 bits
                    .putInt(recordContenido.size / 2)
                    .array()
            )
            posicionBytes += 8 + recordContenido.size
        }

        val archivoShp = File(carpeta, "$nombre.shp").apply { writeBytes(shp.toByteArray()) }
        val archivoShx = File(carpeta, "$nombre.shx").apply { writeBytes(shx.toByteArray()) }
        val archivoDbf = File(carpeta, "$nombre.dbf").apply {
            // The .dbf rows come from the same filas list in the same order, so row n always
            // matches record n in the .shp.
            writeBytes(Dbf.escribir(filas.map { (elemento, _) -> elemento }.map { CapaCarto.camposDe(it) }))
        }
        val archivoPrj = File(carpeta, "$nombre.prj").apply { writeText(prj(sistema), Charsets.US_ASCII) }
        val archivoCpg = File(carpeta, "$nombre.cpg").apply { writeText("UTF-8", Charsets.US_ASCII) }

        return Resultado(
            archivos = listOf(archivoShp, archivoShx, archivoDbf, archivoPrj, archivoCpg),
            elementos = filas.size,
            sistema = sistema.codigo,
        )
    }

    /** El contenido del `.prj` (WKT de ESRI) correspondiente a este sistema. */
    fun prj(s: SistemaDeMapa): String = when {
        esGtm(s.codigo) ->
            "PROJCS[\"GTM\",$GEO_WGS84,PROJECTION[\"Transverse_Mercator\"]," +
                "PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",0.0]," +
                "PARAMETER[\"Central_Meridian\",-90.5],PARAMETER[\"Scale_Factor\",0.9998]," +
                "PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]"
        s.codigo == "EPSG:4326" -> GEO_WGS84
        // Both a UTM zone and an EPSG number in 32601..32760 are required. The hemisphere itself
        // is read from hemisferioNorte, not from the code.
        s.zonaUtm != null && s.codigo.removePrefix("EPSG:").toIntOrNull()?.let { it in 32601..32760 } == true -> {
            val zona = s.zonaUtm
            // When hemisferioNorte is null the zone is treated as northern.
            val norte = s.hemisferioNorte != false
            "PROJCS[\"WGS_1984_UTM_Zone_${zona}${if (norte) "N" else "S"}\"," +
                "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]]," +
                "PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]]," +
                "PROJECTION[\"Transverse_Mercator\"]," +
                "PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",${if (norte) "0.0" else "10000000.0"}]," +
                "PARAMETER[\"Central_Meridian\",${(zona - 1) * 6 - 180 + 3}.0],PARAMETER[\"Scale_Factor\",0.9996]," +
                "PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]"
        }
        else -> {
            // Cualquier otro sistema nacional trae su propio WKT de ESRI.
            requireNotNull(SistemasNacionales.porCodigo(s.codigo)) {
                "No se sabe escribir el .prj de ${s.codigo}"
            }.wktEsri
        }
    }

    private data class Caja(val minX: Double, val minY: Double, val maxX: Double, val maxY: Double)

    private fun caja(geos: List<Geometry>): Caja {
        val env = Envelope()
        geos.forEach { env.expandToInclude(it.envelopeInternal) }
        /**
         * With no geometries the bounding box is written as all zeros.
         */
        return if (env.isNull) Caja(0.0, 0.0, 0.0, 0.0)
        else Caja(env.minX, env.minY, env.maxX, env.maxY)
    }

    /**
     * Los 100 bytes de cabecera de un `.shp`/`.shx`. Solo se escriben X/Y, así que los
     * cuatro rangos de Z y M quedan en cero.
     */
    private fun cabecera(longitudTotalBytes: Int, tipo: Int, caja: Caja): ByteArray {
        val buf = ByteBuffer.allocate(100)
        buf.order(ByteOrder.BIG_ENDIAN)
        buf.putInt(9994) // código de archivo, big-endian
        repeat(5) { buf.putInt(0) } // 5 campos sin usar
        buf.putInt(longitudTotalBytes / 2) // la longitud de TODO el archivo, en palabras de 16 bits
        // Only the file code and the length are big-endian. From the version onward the header is
        // little-endian.
        buf.order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(1000) // versión
        buf.putInt(tipo)
        buf.putDouble(caja.minX).putDouble(caja.minY).putDouble(caja.maxX).putDouble(caja.maxY)
        repeat(4) { buf.putDouble(0.0) } // mins/maxes de Z y M
        return buf.array()
    }

    /**
     * El contenido de un solo registro (sin su encabezado de 8 bytes), en el orden que
     * pide el estándar para el [tipo] dado.
     */
    private fun contenido(geom: Geometry, tipo: Int): ByteArray = when (tipo) {
        1 -> { // Point
            // A single-part collection arrives here as well, and its only point is written.
            val p = geom as? Point ?: geom.getGeometryN(0) as Point
            ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(1)
                .putDouble(p.x).putDouble(p.y)
                .array()
        }
        8 -> { // MultiPoint
            val puntos = (0 until geom.numGeometries).map { (geom.getGeometryN(it) as Point).coordinate }
            val caja = caja(listOf(geom))
            // The fixed part is type 4 + box 32 + count 4 = 40 bytes. Three points give 40 + 48 =
            // 88 bytes.
            val buf = ByteBuffer.allocate(40 + puntos.size * 16).order(ByteOrder.LITTLE_ENDIAN)
            buf.putInt(8)
            buf.putDouble(caja.minX).putDouble(caja.minY).putDouble(caja.maxX).putDouble(caja.maxY)
            buf.putInt(puntos.size)
            puntos.forEach { buf.putDouble(it.x).putDouble(it.y) }
            buf.array()
        }
        else -> { // PolyLine o Polygon — misma estructura de "partes", solo cambia el tipo
            val anillos: List<Array<Coordinate>> = if (tipo == 3) {
                (0 until geom.numGeometries)
                    .map { geom.getGeometryN(it) }
                    .filterIsInstance<LineString>()
                    .map { it.coordinates }
            } else {
                (0 until geom.numGeometries)
                    .map { geom.getGeometryN(it) }
                    .filterIsInstance<Polygon>()
                    .flatMap { poly ->
                        // Exterior en sentido horario y cada hueco en antihorario, como pide el estándar.
                        val exterior = orientado(poly.exteriorRing.coordinates, horario = true)
                        listOf(exterior) + (0 until poly.numInteriorRing).map {
                            orientado(poly.getInteriorRingN(it).coordinates, horario = false)
                        }
                    }
            }
            val totalPuntos = anillos.sumOf { it.size }
            val caja = caja(listOf(geom))
            // The fixed part is type 4 + box 32 + parts 4 + points 4 = 44 bytes. An exterior ring
            // of 5 points plus a hole of 4 gives 44 + 8 + 144 = 196 bytes.
            val buf = ByteBuffer.allocate(44 + anillos.size * 4 + totalPuntos * 16)
                .order(ByteOrder.LITTLE_ENDIAN)
            buf.putInt(tipo)
            buf.putDouble(caja.minX).putDouble(caja.minY).putDouble(caja.maxX).putDouble(caja.maxY)
            buf.putInt(anillos.size)
            buf.putInt(totalPuntos)
            // Each part stores the index of its first point in the shared point array. For rings
            // of 5 and 4 points these are 0 and 5.
            var indiceActual = 0
            anillos.forEach { p ->
                buf.putInt(indiceActual)
                indiceActual += p.size
            }
            anillos.forEach { p -> p.forEach { buf.putDouble(it.x).putDouble(it.y) } }
            buf.array()
        }
    }

    private fun orientado(coords: Array<Coordinate>, horario: Boolean): Array<Coordinate> {
        val esAntihorario = Orientation.isCCW(coords)
        // A ring is reversed only when its current direction is the opposite of the one requested.
        return if (esAntihorario == horario) coords.reversedArray() else coords
    }

    /**
     * Convierte un nombre de capa cualquiera (con tildes, espacios, etc.) a un nombre de
     * archivo seguro; el `.dbf` usa sus propios nombres de campo, más estrictos.
     */
    fun nombreDeArchivo(nombre: String): String {
        val sinTildes = Normalizer.normalize(nombre, Normalizer.Form.NFD)
            .replace(Regex("""\p{M}+"""), "")
        // Accents are already stripped, so "Parcelas Río 2" becomes "Parcelas_Rio_2". A name with
        // no usable characters becomes "capa".
        val seguro = sinTildes.replace(Regex("""[^A-Za-z0-9_-]+"""), "_").trim('_')
        return seguro.ifBlank { "capa" }.take(60)
    }

    /**
     * dBase III mínimo, el formato de atributos que usa todo Shapefile. Cada mapa de
     * [escribir] es una fila; el tipo de cada campo (numérico o texto) se decide mirando
     * todos sus valores juntos.
     */
    object Dbf {
        fun escribir(filas: List<Map<String, String>>): ByteArray {
            val nombres = LinkedHashSet<String>()
            filas.forEach { nombres.addAll(it.keys) }
            val usados = mutableSetOf<String>()
            val campos = nombres.map { original ->
                val valores = filas.mapNotNull { it[original]?.trim()?.takeIf { v -> v.isNotEmpty() } }
                val numeros = valores.map { it.replace(',', '.').toDoubleOrNull() }
                val numerico = valores.isNotEmpty() && numeros.all { it != null && it.isFinite() }
                val corto = nombreDeCampo(original, usados)
                if (numerico) {
                    // Decimals are counted from the written text. "3.14" gives 2, and the result
                    // is capped at 8.
                    val decimales = valores.maxOf { it.replace(',', '.').substringAfter('.', "").length }.coerceIn(0, 8)
                    // +1 para el signo
                    val entero = numeros.maxOf { String.format(Locale.US, "%.0f", abs(it!!)).length } + 1
                    // "-12.5" gives entero 2 + 1 = 3 and decimales 1, so largo = 3 + 1 + 1 = 5.
                    val largo = (entero + decimales + (if (decimales > 0) 1 else 0)).coerceIn(1, 19)
                    Campo(original, corto, numerico = true, largo, decimales)
                } else {
                    // Width is measured in UTF-8 bytes rather than characters, and capped at 254.
                    val largo = valores.maxOfOrNull { it.toByteArray(Charsets.UTF_8).size }
                        ?.coerceIn(1, 254) ?: 1
                    Campo(original, corto, numerico = false, largo, 0)
                }
            }
            // This can only happen when no row has any key, so every row is empty and gets its
            // consecutive number.
            val camposFinales = campos.ifEmpty {
                // Sin ningún atributo se escribe igual un único campo con el consecutivo.
                listOf(Campo("id", "ID", numerico = true, largo = 10, decimales = 0))
            }

            // Two fields of widths 10 and 5 give records of 16 bytes and a header of 32 + 64 + 1 =
            // 97 bytes.
            val longitudRegistro = 1 + camposFinales.sumOf { it.largo } // +1 del byte de borrado
            val longitudCabecera = 32 + camposFinales.size * 32 + 1 // +1 del terminador 0x0D
            // The extra byte holds the 0x1A end-of-file mark.
            val buf = ByteBuffer.allocate(longitudCabecera + filas.size * longitudRegistro + 1)
                .order(ByteOrder.LITTLE_ENDIAN)
            val hoy = LocalDate.now()
            buf.put(0x03.toByte()) // dBase III, sin memo
            // The year is stored as an offset from 1900 in a single byte.
            buf.put((hoy.year - 1900).toByte())
            buf.put(hoy.monthValue.toByte())
            buf.put(hoy.dayOfMonth.toByte())
            buf.putInt(filas.size)
            buf.putShort(longitudCabecera.toShort())
            buf.putShort(longitudRegistro.toShort())
            repeat(17) { buf.put(0) } // reservado
            buf.put(0) // codificación de idioma — ninguna, el .cpg ya dice UTF-8
            repeat(2) { buf.put(0) } // reservado
            camposFinales.forEach { campo ->
                val nombreBytes = campo.nombre.toByteArray(Charsets.US_ASCII)
                // copyOf pads with zero bytes up to 11. Names are at most 10 characters, so each
                // one ends with a zero.
                buf.put(nombreBytes.copyOf(11))
                buf.put(if (campo.numerico) 'N'.code.toByte() else 'C'.code.toByte())
                buf.putInt(0) // dirección de memoria — irrelevante dentro de un archivo
                buf.put(campo.largo.toByte())
                buf.put(campo.decimales.toByte())
                repeat(14) { buf.put(0) }
            }
            buf.put(0x0D.toByte()) // terminador del encabezado de campos

            filas.forEachIndexed { indice, fila ->
                buf.put(' '.code.toByte()) // byte de "borrado" — espacio = registro vigente
                camposFinales.forEach { campo ->
                    val valor = fila[campo.original]?.trim().orEmpty()
                    // El campo de reserva lleva el consecutivo cuando la fila no trae atributos.
                    val valorFinal = if (campo.original == "id" && camposFinales.size == 1 && fila.isEmpty()) {
                        (indice + 1).toString()
                    } else valor
                    buf.put(celda(valorFinal, campo))
                }
            }
            buf.put(0x1A.toByte()) // marca de fin de archivo
            return buf.array()
        }

        private data class Campo(val original: String, val nombre: String, val numerico: Boolean, val largo: Int, val decimales: Int)

        private fun celda(valor: String, campo: Campo): ByteArray {
            if (campo.numerico) {
                // Número a la derecha, relleno a la izquierda — convención de dBase.
                val texto = valor.replace(',', '.').toDoubleOrNull()
                    ?.let { String.format(Locale.US, "%.${campo.decimales}f", it) }
                    ?: ""
                val relleno = texto.padStart(campo.largo)
                // When the number is wider than the field, only its rightmost largo characters are
                // kept. Unparseable or empty values become all spaces.
                return relleno.takeLast(campo.largo).toByteArray(Charsets.US_ASCII)
            }
            val bytes = valor.toByteArray(Charsets.UTF_8)
            /**
             * Text is cut by whole characters so that a UTF-8 sequence is never split.
             */
            val conRecorte = if (bytes.size <= campo.largo) bytes else cortarSinPartir(valor, campo.largo)
            // Texto a la izquierda, relleno de espacios a la derecha.
            return conRecorte + ByteArray(campo.largo - conRecorte.size) { ' '.code.toByte() }
        }

        /** Recorta por bytes quitando caracteres enteros del final, hasta caber en [max] bytes UTF-8. */
        private fun cortarSinPartir(valor: String, max: Int): ByteArray {
            var s = valor
            // Each pass drops one character and measures the bytes again.
            while (s.toByteArray(Charsets.UTF_8).size > max) s = s.dropLast(1)
            return s.toByteArray(Charsets.UTF_8)
        }

        /** dBase limita el nombre de campo a 10 caracteres y solo acepta letras/números/_. */
        private fun nombreDeCampo(original: String, yaUsados: MutableSet<String>): String {
            val sinTildes = Normalizer.normalize(original, Normalizer.Form.NFD)
                .replace(Regex("""\p{M}+"""), "")
            val limpio = sinTildes.replace(Regex("""[^A-Za-z0-9_]+"""), "_").trim('_')
                .ifBlank { "CAMPO" }.uppercase(Locale.ROOT).take(10)
            var candidato = limpio
            var n = 1
            // add returns false for a name already taken. The second "AREA_TOTAL" becomes
            // "AREA_TOT_1", keeping it within 10 characters.
            while (!yaUsados.add(candidato)) {
                val sufijo = "_${n++}"
                candidato = limpio.take(10 - sufijo.length) + sufijo
            }
            return candidato
        }
    }
}
