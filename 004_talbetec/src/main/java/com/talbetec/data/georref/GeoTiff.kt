package com.talbetec.data.georref

import java.io.IOException

/**
 * GeoTIFF: un TIFF con la georreferencia en sus etiquetas.
 *
 * El TIFF se reconoce por su contenido: "II"/"MM" para el orden de los bytes y 42/43 para la
 * versión (43 es el BigTIFF).
 *
 * La georreferencia se construye con lo que el TIFF declare, en este orden de preferencia:
 *  1. `ModelTransformation` (34264): matriz afín píxel→mapa.
 *  2. `ModelTiepoint` (33922) + `ModelPixelScale` (33550).
 *  3. Puntos de control en `ModelTiepoint` (33922), de 6 en 6, a los que se ajusta una
 *     transformación afín.
 *
 * Lo que no se declara no se inventa: si no hay georreferencia, [Resultado.SinGeorreferencia].
 * Los TIFF con compresión JPEG necesitan el decodificador que se pasa a [decodificar].
 */
class GeoTiff private constructor(
    val imagenTiff: ImagenTiff,
    /** Sistema de coordenadas en el que la georreferencia deja las coordenadas. */
    val sistema: SistemaDeCoordenadas,
    /** Transformación píxel→sistema declarado, en píxeles de la imagen completa. */
    val rasterASistema: Transformacion2D,
    val modelo: String,
    /** Error de la georreferencia sobre los puntos de control, en metros. */
    val residuosMetros: List<Double>,
    /** Avisos sobre lo interpretado. */
    val avisos: List<String>
) {
    val ancho: Int get() = imagenTiff.ancho
    val alto: Int get() = imagenTiff.alto

    /** True si el raster está en un datum que necesita transformación a WGS 84. */
    val tieneDatumAlternativo: Boolean get() = sistema.datum.requiereTransformacion

    /**
     * Píxel → lat/lon WGS 84.
     * @param transformarDatum false para dejar las coordenadas en el datum del TIFF.
     */
    fun rasterAWgs84(px: Double, py: Double, transformarDatum: Boolean = true): DoubleArray {
        val s = rasterASistema.aplicar(px, py)
        return sistema.aWgs84(s[0], s[1], transformarDatum)
    }

    /**
     * Decodifica la imagen, reducida según [ladoMaximo] y [pixelesMaximos].
     * @param jpeg decodificador para los TIFF con compresión JPEG.
     */
    fun decodificar(
        ladoMaximo: Int = 4096,
        pixelesMaximos: Long = 8_000_000L,
        jpeg: DecodificadorJpeg? = null
    ): ImagenDecodificada {
        val r = imagenTiff.decodificar(ladoMaximo, pixelesMaximos, jpeg)
        // The scale goes along so pixels of the reduced image map back to the full raster.
        return ImagenDecodificada(r.imagen, r.escalaX, r.escalaY, this)
    }

    /**
     * Imagen decodificada, quizá reducida, con su escala respecto al raster original para
     * georreferenciar sus píxeles.
     */
    class ImagenDecodificada(
        val imagen: ImagenArgb,
        /** Píxeles del raster original por cada píxel de [imagen], en X. */
        val escalaX: Double,
        val escalaY: Double,
        private val tiff: GeoTiff
    ) {
        /** Píxel de la imagen (escalada) → lat/lon WGS 84. */
        fun paraImagen(transformarDatum: Boolean = true): DePixelAWgs84 = DePixelAWgs84 { px, py ->
            tiff.rasterAWgs84(px * escalaX, py * escalaY, transformarDatum)
        }
    }

    /**
     * La imagen con su georreferencia, o el motivo de por qué no se puede usar. Hay dos tipos
     * de "no": uno es el archivo estropeado; el otro es un TIFF sano que no se puede colocar.
     */
    sealed class Resultado {
        class Georreferenciado(val tiff: GeoTiff) : Resultado()

        /** Es una imagen normal, sin georreferencia. No es un error. */
        class SinGeorreferencia(val motivo: String, val imagen: ImagenTiff? = null) : Resultado() {
            override fun toString() = "SinGeorreferencia($motivo)"
        }

        /** Trae georreferencia pero no se puede interpretar. */
        class NoUtilizable(val motivo: String, val imagen: ImagenTiff? = null) : Resultado() {
            override fun toString() = "NoUtilizable($motivo)"
        }

        class Ilegible(val motivo: String, val causa: Throwable? = null) : Resultado() {
            override fun toString() = "Ilegible($motivo${causa?.let { ": $it" } ?: ""})"
        }
    }

    class LectorTiff(val origen: OrigenDeBytes) {
        var little = true
        var grande = false

        fun u16(b: ByteArray, i: Int): Int = if (little) {
            (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)
        } else {
            ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
        }

        fun u32(b: ByteArray, i: Int): Long {
            var v = 0L
            // Little-endian starts from the highest byte, so bytes 01 00 00 00 give 1.
            if (little) for (k in 3 downTo 0) v = (v shl 8) or (b[i + k].toLong() and 0xFF)
            else for (k in 0..3) v = (v shl 8) or (b[i + k].toLong() and 0xFF)
            return v
        }

        fun u64(b: ByteArray, i: Int): Long {
            var v = 0L
            if (little) for (k in 7 downTo 0) v = (v shl 8) or (b[i + k].toLong() and 0xFF)
            else for (k in 0..7) v = (v shl 8) or (b[i + k].toLong() and 0xFF)
            return v
        }

        /** Bytes por muestra de cada tipo TIFF. */
        fun tamano(tipo: Int): Int = when (tipo) {
            1, 2, 6, 7 -> 1          // BYTE, ASCII, SBYTE, UNDEFINED
            3, 8 -> 2                // SHORT, SSHORT
            4, 9, 11, 13 -> 4         // LONG, SLONG, FLOAT, IFD
            5, 10, 12, 16, 17, 18 -> 8 // RATIONAL, SRATIONAL, DOUBLE, LONG8…
            else -> 0
        }

        fun bytesCrudos(e: Entrada): ByteArray {
            val n = e.cuenta * tamano(e.tipo)
            // The size is computed in Long, so a huge count cannot overflow before the 64 MiB
            // limit rejects it.
            if (n > 64L shl 20) throw IOException("Etiqueta TIFF ${e.etiqueta} demasiado grande")
            return origen.leerExacto(e.posicion, n.toInt())
        }

        fun enteros(e: Entrada): LongArray {
            val b = bytesCrudos(e)
            val n = e.cuenta.toInt()
            return LongArray(n) { i ->
                when (e.tipo) {
                    1, 7 -> (b[i].toLong() and 0xFF)
                    3 -> u16(b, i * 2).toLong()
                    4, 13 -> u32(b, i * 4)
                    // Rationals become integers by truncating division. A zero denominator gives 0
                    // instead of failing.
                    5 -> { val d = u32(b, i * 8 + 4); if (d == 0L) 0 else u32(b, i * 8) / d }
                    6 -> b[i].toLong()
                    // Going through Short keeps the sign of negative SSHORT values; SLONG does the
                    // same through Int.
                    8 -> u16(b, i * 2).toShort().toLong()
                    9 -> u32(b, i * 4).toInt().toLong()
                    // Float and double values are truncated toward zero when read as integers.
                    11 -> java.lang.Float.intBitsToFloat(u32(b, i * 4).toInt()).toLong()
                    12 -> java.lang.Double.longBitsToDouble(u64(b, i * 8)).toLong()
                    16, 17, 18 -> u64(b, i * 8)
                    else -> 0L
                }
            }
        }

        fun reales(e: Entrada): DoubleArray {
            val b = bytesCrudos(e)
            val n = e.cuenta.toInt()
            return DoubleArray(n) { i ->
                when (e.tipo) {
                    5 -> { val d = u32(b, i * 8 + 4); if (d == 0L) 0.0 else u32(b, i * 8).toDouble() / d }
                    // SRATIONAL reads both numerator and denominator as signed 32-bit values.
                    10 -> { val d = u32(b, i * 8 + 4).toInt(); if (d == 0) 0.0 else u32(b, i * 8).toInt().toDouble() / d }
                    11 -> java.lang.Float.intBitsToFloat(u32(b, i * 4).toInt()).toDouble()
                    12 -> java.lang.Double.longBitsToDouble(u64(b, i * 8))
                    else -> enteros(e)[i].toDouble()
                }
            }
        }

        fun texto(e: Entrada): String =
            String(bytesCrudos(e), Charsets.ISO_8859_1).trimEnd('\u0000')

        fun directorio(posicion: Long): Pair<Directorio, Long> {
            val cabeza = origen.leerExacto(posicion, if (grande) 8 else 2)
            val n = if (grande) u64(cabeza, 0) else u16(cabeza, 0).toLong()
            // Zero entries, a count that reads as negative, or more than 10,000 is treated as a
            // corrupt directory.
            if (n <= 0 || n > 10_000) throw IOException("Directorio TIFF con $n entradas")
            val largoEntrada = if (grande) 20 else 12
            val inicio = posicion + if (grande) 8 else 2
            // The read covers every entry plus the next-IFD offset after them (4 bytes, or 8 in
            // BigTIFF).
            val datos = origen.leerExacto(inicio, (n * largoEntrada + if (grande) 8 else 4).toInt())
            val mapa = HashMap<Int, Entrada>()
            for (k in 0 until n.toInt()) {
                val o = k * largoEntrada
                val etiqueta = u16(datos, o)
                val tipo = u16(datos, o + 2)
                val cuenta = if (grande) u64(datos, o + 4) else u32(datos, o + 4)
                val campo = o + if (grande) 12 else 8
                val bytesValor = cuenta * tamano(tipo)
                val enLinea = bytesValor <= if (grande) 8 else 4
                // A value that fits in the entry's own field (4 bytes, or 8 in BigTIFF) is stored
                // there, so the position is that field's file offset. Otherwise the field holds
                // the offset. A SHORT with count 2 is 4 bytes and stays inline.
                val pos = if (enLinea) inicio + campo else if (grande) u64(datos, campo) else u32(datos, campo)
                // Entries of unknown type are dropped because their size is unknown. A repeated
                // tag keeps the last entry.
                if (tamano(tipo) != 0) mapa[etiqueta] = Entrada(etiqueta, tipo, cuenta, pos)
            }
            val sig = n.toInt() * largoEntrada
            val siguiente = if (grande) u64(datos, sig) else u32(datos, sig)
            return Directorio(mapa, this) to siguiente
        }
    }

    /**
     * posicion is the file offset of the value bytes, whether inline or not.
     */
    class Entrada(val etiqueta: Int, val tipo: Int, val cuenta: Long, val posicion: Long)

    /** Un IFD: las imágenes de un TIFF (overviews, máscara) y su metadato. */
    class Directorio(val entradas: Map<Int, Entrada>, private val lector: LectorTiff) {
        val ancho by lazy { entero(TAG_ANCHO, 0).toInt() }
        val alto by lazy { entero(TAG_ALTO, 0).toInt() }
        /** NewSubfileType: bit 0 = overview, bit 2 = máscara. */
        val tipoDeSubarchivo by lazy { entero(TAG_NEW_SUBFILE_TYPE, 0) }
        val esMascara: Boolean get() = (tipoDeSubarchivo and 4L) != 0L
        val muestras by lazy { entero(TAG_MUESTRAS, 1).toInt() }
        val bits by lazy { entero(TAG_BITS, 1).toInt() }
        val compresion by lazy { entero(TAG_COMPRESION, 1).toInt() }
        /**
         * Without the tag, three or more samples count as RGB (2) and fewer as BlackIsZero (1).
         */
        val fotometrica by lazy { entero(TAG_FOTOMETRICA, if (muestras >= 3) 2 else 1).toInt() }
        val planar by lazy { entero(TAG_PLANAR, 1).toInt() }
        val predictor by lazy { entero(TAG_PREDICTOR, 1).toInt() }
        val formato by lazy { entero(TAG_FORMATO, 1).toInt() }

        fun tiene(e: Int) = e in entradas
        fun enteros(e: Int) = entradas[e]?.let { lector.enteros(it) }
        fun reales(e: Int) = entradas[e]?.let { lector.reales(it) }
        fun texto(e: Int) = entradas[e]?.let { lector.texto(it) }
        fun bytes(e: Int) = entradas[e]?.let { lector.bytesCrudos(it) }
        /**
         * The first value is used. An absent or empty tag gives the default.
         */
        fun entero(e: Int, porDefecto: Long): Long = enteros(e)?.firstOrNull() ?: porDefecto
    }

    /** GeoKeys del GeoKeyDirectory (TIFF 34735) resueltas a sus valores. */
    private class Claves(val valores: Map<Int, Any>) {
        /**
         * Keys stored as doubles yield a DoubleArray, which is not a Number, so this returns null
         * for them. real takes the first element.
         */
        fun entero(k: Int) = (valores[k] as? Number)?.toInt()
        fun real(k: Int): Double? = when (val v = valores[k]) {
            is DoubleArray -> v.firstOrNull()
            is Number -> v.toDouble()
            else -> null
        }
        fun reales(k: Int) = valores[k] as? DoubleArray
        fun texto(k: Int) = valores[k] as? String
    }

    companion object {
        // Etiquetas TIFF que interesan.
        private const val TAG_NEW_SUBFILE_TYPE = 254
        private const val TAG_ANCHO = 256
        private const val TAG_ALTO = 257
        private const val TAG_BITS = 258
        private const val TAG_COMPRESION = 259
        private const val TAG_FOTOMETRICA = 262
        private const val TAG_MUESTRAS = 277
        private const val TAG_PLANAR = 284
        private const val TAG_PREDICTOR = 317
        private const val TAG_SUBIFDS = 330
        private const val TAG_FORMATO = 339
        private const val TAG_TRANSFORMACION = 34264
        private const val TAG_TIEPOINTS = 33922
        private const val TAG_PIXEL_SCALE = 33550
        private const val TAG_GEOKEYDIR = 34735
        private const val TAG_GEODOUBLE = 34736
        private const val TAG_GEOASCII = 34737

        // GeoKeys. ModelType 1 = proyectada, 2 = geográfica.
        private const val KEY_MODEL_TYPE = 1024
        private const val KEY_GT_CITATION = 1026
        private const val KEY_GEO_KEY_GEOGRAPHIC_TYPE = 2048
        private const val KEY_GEO_CITATION = 2049
        private const val KEY_GEOG_ANGULAR_UNITS = 2054
        private const val KEY_GEOG_ELLIPSOID = 2056
        private const val KEY_GEOG_SEMI_MAJOR = 2057
        private const val KEY_GEOG_SEMI_MINOR = 2058
        private const val KEY_GEOG_INV_FLATTENING = 2059
        private const val KEY_TOWGS84 = 2062
        private const val KEY_PROJECTED_CS_TYPE = 3072
        private const val KEY_PROJECTION = 3074
        private const val KEY_COORD_TRANS = 3075
        private const val KEY_PROJ_LINEAR_UNITS = 3076
        private const val KEY_PROJ_LINEAR_UNITS_SIZE = 3077
        private const val KEY_STD_PARALLEL_1 = 3078
        private const val KEY_STD_PARALLEL_2 = 3079
        private const val KEY_NAT_ORIG_LONG = 3080
        private const val KEY_NAT_ORIG_LAT = 3081
        private const val KEY_FALSE_EASTING = 3082
        private const val KEY_FALSE_NORTHING = 3083
        private const val KEY_SCALE_AT_NAT_ORIGIN = 3092
        private const val KEY_CENTER_LONG = 3088
        private const val KEY_CENTER_LAT = 3089
        private const val KEY_FALSE_ORIGIN_EASTING = 3086
        private const val KEY_FALSE_ORIGIN_NORTHING = 3087
        private const val KEY_FALSE_ORIGIN_LONG = 3084
        private const val KEY_FALSE_ORIGIN_LAT = 3085

        // Prefijo con el que las citas traen el WKT de ESRI.
        private const val PE_STRING = "ESRI PE String = "

        /** Lee la georreferencia. No levanta excepción por el contenido: devuelve [Resultado]. */
        fun leer(bytes: ByteArray): Resultado = leer(OrigenEnMemoria(bytes))

        /** Variante que lee de un [OrigenDeBytes]. */
        fun leer(origen: OrigenDeBytes): Resultado {
            val lector = LectorTiff(origen)
            val directorios = ArrayList<Directorio>()
            try {
                // A file shorter than 16 bytes gives a short header; indexing past it throws and
                // the catch below reports Ilegible.
                val cab = origen.leerExacto(0, minOf(16L, origen.longitud).toInt())
                lector.little = when {
                    cab[0].toInt() == 'I'.code && cab[1].toInt() == 'I'.code -> true
                    cab[0].toInt() == 'M'.code && cab[1].toInt() == 'M'.code -> false
                    else -> return Resultado.Ilegible("El archivo no es un TIFF")
                }
                val version = lector.u16(cab, 2)
                lector.grande = version == 43
                if (version != 42 && version != 43) return Resultado.Ilegible("El archivo no es un TIFF")
                // Classic TIFF keeps the first IFD offset as 32 bits at byte 4. BigTIFF keeps it
                // as 64 bits at byte 8.
                var pos = if (lector.grande) lector.u64(cab, 8) else lector.u32(cab, 4)
                val vistos = HashSet<Long>()
                // Offset 0 ends the IFD chain. The visited set stops a chain that loops back, and
                // the 1000 cap bounds one that never repeats.
                while (pos > 0 && pos < origen.longitud && vistos.add(pos) && directorios.size < 1000) {
                    val (dir, siguiente) = lector.directorio(pos)
                    directorios.add(dir)
                    // La pirámide de un GeoTIFF puede ir también en SubIFDs (330).
                    if (directorios.size == 1) dir.enteros(TAG_SUBIFDS)?.forEach { sub ->
                        runCatching { directorios.add(lector.directorio(sub).first) }
                    }
                    pos = siguiente
                }
            } catch (e: Exception) {
                return Resultado.Ilegible("El TIFF está dañado", e)
            }

            // El IFD principal es el que no es overview ni máscara; sin él, el primero.
            val principal = directorios.firstOrNull { !it.esMascara && (it.tipoDeSubarchivo and 1L) == 0L }
                ?: directorios.firstOrNull()
                ?: return Resultado.Ilegible("El TIFF no tiene imágenes")
            // A missing width or height tag defaults to 0, so it ends here.
            if (principal.ancho <= 0 || principal.alto <= 0) {
                return Resultado.Ilegible("El TIFF no dice su tamaño")
            }

            val imagen = ImagenTiff(origen, lector, directorios, principal)
            // Any exception while reading georeference tags keeps the image, returned as
            // NoUtilizable rather than Ilegible.
            return try { georreferenciar(imagen, principal) } catch (e: Exception) {
                // Algún directorio con la georreferencia a medias: eso no tumba la imagen.
                Resultado.NoUtilizable("La georreferencia del TIFF está dañada", imagen)
            }
        }

        // Construye la transformación píxel→sistema y el sistema de coordenadas a partir de las
        // etiquetas del IFD principal.
        private fun georreferenciar(imagen: ImagenTiff, principal: Directorio): Resultado {
            val avisos = ArrayList<String>()
            val claves = leerClaves(principal)
            val puntoEnPixel = claves?.entero(1025) == 2 // GTRasterTypeGeoKey: 2 = píxel-punto

            val transformacion = principal.reales(TAG_TRANSFORMACION)
            val atadura = principal.reales(TAG_TIEPOINTS)
            val escala = principal.reales(TAG_PIXEL_SCALE)

            val d: Transformacion2D
            val modelo: String
            when {
                // ModelTransformation is a row-major 4×4 matrix. Elements 0, 1, 3 and 4, 5, 7 form
                // the 2D affine part; the Z column and the lower rows are ignored.
                transformacion != null && transformacion.size >= 8 -> {
                    modelo = "ModelTransformation"
                    // Fila 0 = X, fila 1 = Y; la coordenada homogénea (fila 3) se asume 1.
                    d = Transformacion2D(transformacion[0], transformacion[1], transformacion[3],
                        transformacion[4], transformacion[5], transformacion[7])
                }
                atadura != null && atadura.size >= 6 && escala != null && escala.size >= 2 -> {
                    modelo = "Tiepoint + PixelScale"
                    val sx = escala[0]
                    val sy = escala[1]
                    // El punto de atadura mira al píxel (i, j) y debe coincidir con (x, y).
                    d = Transformacion2D(
                        sx, 0.0, atadura[3] - atadura[0] * sx,
                        0.0, -sy, atadura[4] + atadura[1] * sy
                    )
                }
                // 18 values are three control points of six (i, j, k, x, y, z). This branch is
                // reached only when the pixel scale is absent or too short.
                atadura != null && atadura.size >= 18 -> {
                    // Tres o más puntos de control, sin escala: se ajusta una transformación afín.
                    modelo = "puntos de control"
                    // Integer division drops a trailing group of fewer than six values.
                    val raster = (0 until atadura.size / 6).map { i ->
                        doubleArrayOf(atadura[i * 6], atadura[i * 6 + 1])
                    }
                    val mundo = (0 until atadura.size / 6).map { i ->
                        doubleArrayOf(atadura[i * 6 + 3], atadura[i * 6 + 4])
                    }
                    d = AjusteGeometrico.afin(raster, mundo) ?: return Resultado.NoUtilizable(
                        "Los puntos de control del TIFF están alineados", imagen)
                }
                else -> return Resultado.SinGeorreferencia("El TIFF no trae georreferencia", imagen)
            }
            // En píxel-punto las coordenadas se refieren al centro del píxel: se desplaza medio
            // píxel para referirlas a la esquina.
            val t = if (puntoEnPixel) d.despuesDe(Transformacion2D(1.0, 0.0, -0.5, 0.0, 1.0, -0.5)) else d
            // A zero determinant means the mapping cannot be inverted. A non-finite a or e comes
            // from NaN or infinite tag values.
            if (t.determinante == 0.0 || !t.a.isFinite() || !t.e.isFinite()) {
                return Resultado.NoUtilizable("La georreferencia del TIFF es degenerada", imagen)
            }

            val s = sistemaDeClaves(claves)
            val sistema = when (s) {
                is LectorWkt.Resultado.Exito -> { avisos.addAll(s.avisos); s.sistema }
                is LectorWkt.Resultado.Fallo -> {
                    // Sin GeoKeys y con una georreferencia ya geográfica, las coordenadas son
                    // lat/lon sin más; no merece rechazar la imagen. Se avisa y se asume WGS 84.
                    val centro = t.aplicar(principal.ancho / 2.0, principal.alto / 2.0)
                    // The lat/lon guess applies only when there are no GeoKeys at all. GeoKeys
                    // that fail to resolve never fall back to WGS 84.
                    val esGeografica = claves == null && Math.abs(centro[0]) <= 180 && Math.abs(centro[1]) <= 90
                    if (esGeografica) {
                        avisos.add("El TIFF no declara sistema de coordenadas; se asume WGS 84 en grados")
                        SistemaDeCoordenadas.wgs84Geografico()
                    } else {
                        // Con GeoKeys que no se entienden, el sistema no se adivina.
                        return Resultado.NoUtilizable(s.motivo, imagen)
                    }
                }
            }

            val residuos = if (atadura != null && atadura.size >= 18 && transformacion == null) {
                (0 until atadura.size / 6).map { i ->
                    val p = t.aplicar(atadura[i * 6] + if (puntoEnPixel) 0.5 else 0.0,
                        atadura[i * 6 + 1] + if (puntoEnPixel) 0.5 else 0.0)
                    // Los puntos de referencia están en el mundo; sus diferencias respecto al
                    // ajuste se miden en metros estando en el sistema, que puede ser geográfico.
                    val m = sistema.metrosPorUnidad(atadura[i * 6 + 3], atadura[i * 6 + 4])
                    Math.hypot((p[0] - atadura[i * 6 + 3]) * m[0], (p[1] - atadura[i * 6 + 4]) * m[1])
                }
            } else emptyList()

            val tiff = GeoTiff(imagen, sistema, t, modelo, residuos, avisos)
            // Prueba de cordura: el centro del raster debe caer en la Tierra.
            val c = tiff.rasterAWgs84(principal.ancho / 2.0, principal.alto / 2.0, transformarDatum = false)
            // The first element is latitude. NaN or a value beyond ±90 rejects the image.
            if (!c[0].isFinite() || !c[1].isFinite() || Math.abs(c[0]) > 90) {
                return Resultado.NoUtilizable(
                    "Las coordenadas del TIFF no caen en la Tierra con su sistema declarado", imagen)
            }
            return Resultado.Georreferenciado(tiff)
        }

        /** El sistema que las propias GeoKeys declaran, o el motivo de por qué no se puede leer. */
        private fun sistemaDeClaves(c: Claves?): LectorWkt.Resultado {
            if (c == null) return LectorWkt.Resultado.Fallo("El TIFF no dice su sistema de coordenadas")
            // Las citas pueden traer el WKT de ESRI tras "ESRI PE String = ".
            val citas = listOfNotNull(c.texto(KEY_GT_CITATION), c.texto(3073), c.texto(KEY_GEO_CITATION))
            val pe = citas.firstNotNullOfOrNull { cita ->
                val i = cita.indexOf(PE_STRING)
                if (i >= 0) cita.substring(i + PE_STRING.length).trim() else null
            }
            val tipoModelo = c.entero(KEY_MODEL_TYPE)
            val pcs = c.entero(KEY_PROJECTED_CS_TYPE)
            // Sin ModelType, un código de sistema proyectado basta para tratarlo como proyectado.
            val proyectado = tipoModelo == 1 || (tipoModelo == null && pcs != null)
            if (proyectado) {
                // 32767 is the GeoTIFF user-defined code. It skips the EPSG lookup and falls
                // through to the citation WKT and the individual keys.
                if (pcs != null && pcs != 32767) {
                    SistemaDeCoordenadas.desdeEpsg(pcs)?.let { return LectorWkt.Resultado.Exito(it, emptyList()) }
                }
                // A WKT that fails to parse is ignored, and the individual GeoKeys are tried next.
                pe?.let { (LectorWkt.interpretar(it) as? LectorWkt.Resultado.Exito)?.let { s -> return s } }
                val datum = datumDeClaves(c)
                // Linear unit: EPSG unit code first, then ProjLinearUnitSize, else 1.0.
                val unidad = c.entero(KEY_PROJ_LINEAR_UNITS)?.let { SistemaDeCoordenadas.unidadLinealEpsg(it) }
                    ?: c.real(KEY_PROJ_LINEAR_UNITS_SIZE) ?: 1.0
                // Códigos de proyección UTM: 16001–16060 hemisferio norte, 16101–16160 sur.
                c.entero(KEY_PROJECTION)?.let { proj ->
                    if (proj in 16001..16060) return LectorWkt.Resultado.Exito(
                        SistemaDeCoordenadas.utm(proj - 16000, norte = true, datum = datum), emptyList())
                    if (proj in 16101..16160) return LectorWkt.Resultado.Exito(
                        SistemaDeCoordenadas.utm(proj - 16100, norte = false, datum = datum), emptyList())
                }
                // Without a CoordTrans key or a UTM projection code, the system cannot be built.
                val metodo = c.entero(KEY_COORD_TRANS) ?: return LectorWkt.Resultado.Fallo(
                    if (pcs != null) "Sistema de coordenadas no soportado: EPSG:$pcs"
                    else "El TIFF no dice su proyección")
                val grados = c.entero(KEY_GEOG_ANGULAR_UNITS)?.let { SistemaDeCoordenadas.unidadAngularEpsg(it) } ?: 1.0
                val el = datum.elipsoide
                // Factor de escala en el origen natural o, si falta, en el centro.
                val k0 = c.real(KEY_SCALE_AT_NAT_ORIGIN) ?: c.real(3093 /* ScaleAtCenter */) ?: 1.0
                // CoordTrans codes handled: 1 transverse Mercator, 7 Mercator, 8 Lambert with two
                // parallels, 9 Lambert with one, 11 Albers. Method 8 tries false-origin keys
                // before natural-origin ones, the reverse of the others.
                val proyeccion: Proyeccion = when (metodo) {
                    1 -> MercatorTransversa(el,
                        angulo(grados, c, KEY_NAT_ORIG_LONG, KEY_CENTER_LONG, KEY_FALSE_ORIGIN_LONG),
                        angulo(grados, c, KEY_NAT_ORIG_LAT, KEY_CENTER_LAT, KEY_FALSE_ORIGIN_LAT),
                        k0,
                        lineal(unidad, c, KEY_FALSE_EASTING, KEY_FALSE_ORIGIN_EASTING),
                        lineal(unidad, c, KEY_FALSE_NORTHING, KEY_FALSE_ORIGIN_NORTHING))
                    // Mercator: sin factor de escala explícito, se deduce del paralelo estándar.
                    7 -> {
                        val sp = anguloOpcional(c, grados, KEY_STD_PARALLEL_1)
                        // The standard parallel sets the factor whenever 3092 is missing, even if
                        // 3093 supplied k0.
                        val k = if (c.real(KEY_SCALE_AT_NAT_ORIGIN) == null && sp != null)
                            ProyeccionMercator.factorDesdeParalelo(el, sp) else k0
                        ProyeccionMercator(el,
                            angulo(grados, c, KEY_NAT_ORIG_LONG, KEY_CENTER_LONG, KEY_FALSE_ORIGIN_LONG),
                            k,
                            lineal(unidad, c, KEY_FALSE_EASTING, KEY_FALSE_ORIGIN_EASTING),
                            lineal(unidad, c, KEY_FALSE_NORTHING, KEY_FALSE_ORIGIN_NORTHING))
                    }
                    // Lambert de dos paralelos: el factor de escala es 1.
                    8 -> ConicaConformeLambert(el,
                        angulo(grados, c, KEY_FALSE_ORIGIN_LONG, KEY_NAT_ORIG_LONG),
                        angulo(grados, c, KEY_FALSE_ORIGIN_LAT, KEY_NAT_ORIG_LAT),
                        angulo(grados, c, KEY_STD_PARALLEL_1),
                        anguloOpcional(c, grados, KEY_STD_PARALLEL_2) ?: angulo(grados, c, KEY_STD_PARALLEL_1),
                        1.0,
                        lineal(unidad, c, KEY_FALSE_ORIGIN_EASTING, KEY_FALSE_EASTING),
                        lineal(unidad, c, KEY_FALSE_ORIGIN_NORTHING, KEY_FALSE_NORTHING))
                    // Lambert de un paralelo: la latitud de origen hace de paralelo estándar.
                    9 -> {
                        // One-parallel Lambert uses the origin latitude as origin and as both
                        // standard parallels, keeping the explicit k0.
                        val lat0 = angulo(grados, c, KEY_NAT_ORIG_LAT, KEY_FALSE_ORIGIN_LAT)
                        ConicaConformeLambert(el,
                            angulo(grados, c, KEY_NAT_ORIG_LONG, KEY_FALSE_ORIGIN_LONG),
                            lat0, lat0, lat0,
                            k0,
                            lineal(unidad, c, KEY_FALSE_EASTING, KEY_FALSE_ORIGIN_EASTING),
                            lineal(unidad, c, KEY_FALSE_NORTHING, KEY_FALSE_ORIGIN_NORTHING))
                    }
                    11 -> AlbersEquivalente(el,
                        angulo(grados, c, KEY_NAT_ORIG_LONG, KEY_FALSE_ORIGIN_LONG, KEY_CENTER_LONG),
                        angulo(grados, c, KEY_NAT_ORIG_LAT, KEY_FALSE_ORIGIN_LAT, KEY_CENTER_LAT),
                        angulo(grados, c, KEY_STD_PARALLEL_1),
                        anguloOpcional(c, grados, KEY_STD_PARALLEL_2) ?: angulo(grados, c, KEY_STD_PARALLEL_1),
                        lineal(unidad, c, KEY_FALSE_EASTING, KEY_FALSE_ORIGIN_EASTING),
                        lineal(unidad, c, KEY_FALSE_NORTHING, KEY_FALSE_ORIGIN_NORTHING))
                    else -> return LectorWkt.Resultado.Fallo(
                        "Proyección de GeoTIFF no soportada, código: $metodo")
                }
                return LectorWkt.Resultado.Exito(
                    SistemaDeCoordenadas("GeoTIFF", datum, proyeccion, unidad), avisos(datum))
            }
            if (tipoModelo == 2 || c.entero(KEY_GEO_KEY_GEOGRAPHIC_TYPE) != null) {
                val gcs = c.entero(KEY_GEO_KEY_GEOGRAPHIC_TYPE)
                if (gcs != null && gcs != 32767) {
                    SistemaDeCoordenadas.geograficoEpsg(gcs)?.let { return LectorWkt.Resultado.Exito(it, emptyList()) }
                }
                // A citation WKT is accepted here only when it describes a geographic system.
                pe?.let { (LectorWkt.interpretar(it) as? LectorWkt.Resultado.Exito)?.takeIf { s -> s.sistema.geografico }?.let { s -> return s } }
                val datum = datumDeClaves(c)
                val grados = c.entero(KEY_GEOG_ANGULAR_UNITS)?.let { SistemaDeCoordenadas.unidadAngularEpsg(it) } ?: 1.0
                return LectorWkt.Resultado.Exito(
                    SistemaDeCoordenadas(datum.nombre, datum, null, unidadAngular = grados), avisos(datum))
            }
            // ModelType 3 means geocentric coordinates.
            if (tipoModelo == 3) {
                // Coordenadas geocéntricas (X, Y, Z): no se soportan.
                return LectorWkt.Resultado.Fallo("TIFF en coordenadas geocéntricas, no soportado")
            }
            return LectorWkt.Resultado.Fallo("El TIFF no dice su sistema de coordenadas")
        }

        private fun avisos(datum: Datum) =
            if (datum.reconocido) emptyList() else listOf("Datum no reconocido, se trata como WGS 84")

        /** Datum declarado por las GeoKeys: por código EPSG o a partir de nombre, elipsoide y TOWGS84. */
        private fun datumDeClaves(c: Claves): Datum {
            // El datum de un GCS conocido sale de su código EPSG.
            c.entero(KEY_GEO_KEY_GEOGRAPHIC_TYPE)?.let { gcs ->
                SistemaDeCoordenadas.geograficoEpsg(gcs)?.let { return it.datum }
            }
            // 2050 is GeogGeodeticDatum. It is tried only when the geographic type code is absent
            // or unknown.
            c.entero(2050 /* GeogGeodeticDatum */)?.let { g ->
                SistemaDeCoordenadas.datumEpsg(g)?.let { return it }
            }
            val el = c.entero(KEY_GEOG_ELLIPSOID)?.let { SistemaDeCoordenadas.elipsoideEpsg(it) }
                ?: c.real(KEY_GEOG_SEMI_MAJOR)?.let { a ->
                    val inv = c.real(KEY_GEOG_INV_FLATTENING)
                        ?: c.real(KEY_GEOG_SEMI_MINOR)?.let { b -> if (a == b) 0.0 else a / (a - b) }
                        ?: 0.0
                    Elipsoide("GeoTIFF", a, inv)
                }
            // TOWGS84 needs at least the three translation parameters; shorter arrays are dropped.
            val t = c.reales(KEY_TOWGS84)?.takeIf { it.size >= 3 }
            val nombre = listOfNotNull(c.texto(KEY_GEO_CITATION), c.texto(KEY_GT_CITATION))
                .joinToString(" ")
            // Both citations are joined so the datum name can match text in either.
            return Datum.porNombre(nombre, el, t)
        }

        // Estas GeoKeys se guardan en unidades angulares y lineales; el multiplicador las pasa a
        // radianes y metros.
        private fun angulo(gradosPorUnidad: Double, c: Claves, vararg k: Int): Double =
            Math.toRadians((k.asList().firstNotNullOfOrNull(c::real) ?: 0.0) * gradosPorUnidad)

        private fun anguloOpcional(c: Claves, gradosPorUnidad: Double, vararg k: Int): Double? =
            k.asList().firstNotNullOfOrNull(c::real)?.let { Math.toRadians(it * gradosPorUnidad) }

        private fun lineal(unidad: Double, c: Claves, vararg k: Int): Double =
            (k.asList().firstNotNullOfOrNull(c::real) ?: 0.0) * unidad

        /**
         * The GeoKey directory is a four-short header (version, revision, minor revision, key
         * count) followed by four shorts per key: id, location, count, value.
         */
        private fun leerClaves(d: Directorio): Claves? {
            val dir = d.enteros(TAG_GEOKEYDIR) ?: return null
            if (dir.size < 4) return null
            val dobles = d.reales(TAG_GEODOUBLE)
            val ascii = d.texto(TAG_GEOASCII)
            val n = dir[3].toInt()
            val mapa = HashMap<Int, Any>()
            for (k in 0 until n) {
                val base = 4 + k * 4
                // A key count larger than the array allows stops at the last complete entry
                // instead of failing.
                if (base + 3 >= dir.size) break
                val id = dir[base].toInt()
                val lugar = dir[base + 1].toInt()
                val cuenta = dir[base + 2].toInt()
                val valor = dir[base + 3].toInt()
                // Location 0 keeps the value stored in the entry itself. 34735 points back into
                // this same directory, and only the first short is kept. 34736 and 34737 are
                // offsets into the double and ASCII tags.
                when (lugar) {
                    0 -> mapa[id] = valor
                    TAG_GEOKEYDIR -> if (valor + cuenta <= dir.size) mapa[id] = dir[valor].toInt()
                    TAG_GEODOUBLE -> if (dobles != null && valor + cuenta <= dobles.size)
                        mapa[id] = dobles.copyOfRange(valor, valor + cuenta)
                    TAG_GEOASCII -> if (ascii != null && valor + cuenta <= ascii.length)
                        // GeoAscii values end with '|'; that and any NULs are trimmed. Offsets
                        // index the string directly, which matches byte offsets because ISO-8859-1
                        // decodes one byte to one character.
                        mapa[id] = ascii.substring(valor, valor + cuenta).trimEnd('|', '\u0000')
                }
            }
            return Claves(mapa)
        }
    }
}
