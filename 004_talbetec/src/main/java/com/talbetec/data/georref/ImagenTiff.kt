/*
 * Decodes a TIFF raster, read from an OrigenDeBytes and described by Directorio entries, into a
 * reduced ARGB image. decodificar picks a level from the directory list and a whole-number
 * reduction factor. A Decodificador then walks that level piece by piece (tiles or strips),
 * decompresses each piece, undoes the predictor, converts every row to ARGB and passes the pixels
 * to an Acumulador. The Acumulador averages f×f blocks and writes each output row once all its
 * source rows are done, so only unfinished output rows stay in memory. For samples wider than 8
 * bits, a first sampling pass sets per-band stretch limits before the main pass runs.
 */
package com.talbetec.data.georref

import com.talbetec.data.georref.GeoTiff.Directorio
import com.talbetec.data.georref.GeoTiff.LectorTiff
import java.io.IOException
import java.io.InputStream
import java.util.zip.InflaterInputStream
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Decodificador de TIFF por teselas o por franjas.
 *
 * Elige entre la imagen principal y sus reducciones el nivel más pequeño que alcance el tamaño
 * pedido y lo decodifica promediando bloques de píxeles, sin cargar la imagen entera en memoria.
 */
class ImagenTiff(
    private val origen: OrigenDeBytes,
    private val lector: LectorTiff,
    internal val directorios: List<Directorio>,
    internal val principal: Directorio,
) {
    /**
     * Size of the main image; the scale factors in Reducida are given relative to it.
     */
    val ancho: Int get() = principal.ancho
    val alto: Int get() = principal.alto

    /**
     * escalaX and escalaY give how many main-image pixels one output pixel spans along each axis.
     */
    class Reducida(val imagen: ImagenArgb, val escalaX: Double, val escalaY: Double)

    /** Decodifica el nivel más pequeño que no quede por debajo del tamaño que permiten [ladoMaximo]/[pixelesMaximos]. */
    fun decodificar(
        ladoMaximo: Int = 4096,
        pixelesMaximos: Long = 8_000_000L,
        jpeg: DecodificadorJpeg? = null,
    ): Reducida {
        /**
         * minimo is the narrowest level width that still meets the requested size: for 20000×10000
         * with the defaults the factor is 5, so minimo is 4000.
         */
        val minimo = ancho.toDouble() / factor(ladoMaximo, pixelesMaximos, ancho, alto)
        /**
         * Only non-mask levels with the same samples, photometric value and bits as the main image
         * are eligible, so the converter below can read them the same way.
         */
        val candidatos = directorios.filter {
            !it.esMascara && it.ancho > 0 && it.alto > 0 &&
                it.muestras == principal.muestras && it.fotometrica == principal.fotometrica &&
                it.bits == principal.bits
        }
        /**
         * The 0.999 margin lets a level slightly narrower than minimo qualify, e.g. 3996 against
         * 4000; if none qualifies, the main image is used.
         */
        val elegido = candidatos.filter { it.ancho >= minimo * 0.999 }.minByOrNull { it.ancho }
            ?: principal
        /**
         * The factor is worked out again for the chosen level: a 5000×2500 level gives max(1.22,
         * 0.61, 1.25), so f = 2 and the output is 2500×1250.
         */
        val f = factor(ladoMaximo, pixelesMaximos, elegido.ancho, elegido.alto)
        val imagen = Decodificador(elegido, f, jpeg).ejecutar()
        /**
         * The scales relate output pixels back to main-image pixels: f = 2 on the 5000-wide level
         * of a 20000-wide image gives escalaX = 2 × 20000 / 5000 = 8.
         */
        return Reducida(
            imagen,
            f.toDouble() * principal.ancho / elegido.ancho,
            f.toDouble() * principal.alto / elegido.alto,
        )
    }

    /**
     * Returns the smallest whole factor that keeps both sides within ladoMaximo and the area
     * within pixelesMaximos.
     */
    private fun factor(ladoMaximo: Int, pixelesMaximos: Long, w: Int, h: Int): Int {
        val s = maxOf(
            w.toDouble() / ladoMaximo,
            h.toDouble() / ladoMaximo,
            sqrt(w.toDouble() * h / pixelesMaximos),
        )
        // Subtracting 1e-9 stops an exact ratio such as 5.0, carrying floating-point noise, from
        // being rounded up to 6; the result is at least 1, so small images are decoded at full
        // size.
        return maxOf(1, ceil(s - 1e-9).toInt())
    }

    /** Promedia bloques f×f de píxeles al vuelo, sin cargar la imagen completa. */
    private class Acumulador(val ow: Int, val oh: Int, val f: Int, val salida: IntArray) {
        /**
         * When f exceeds 128, only every paso-th source column and row is summed, e.g. f = 300
         * gives paso 3. This caps each output pixel at 128×128 samples, which keeps the Int sums
         * of channel × alpha below Int.MAX_VALUE.
         */
        private val paso = if (f > 128) ceil(f / 128.0).toInt() else 1
        /**
         * Holds the open output rows by index, with five Ints per output pixel: alpha sum,
         * red×alpha, green×alpha, blue×alpha and sample count.
         */
        private val filas = HashMap<Int, IntArray>()
        /**
         * Output rows below this index are already written to salida and removed from filas.
         */
        private var terminadas = 0

        /**
         * Pixels past ow*f or oh*f fall outside the floored output and are dropped; with f = 1 the
         * value goes straight to salida.
         */
        fun poner(x: Int, y: Int, argb: Int) {
            val ox = x / f
            val oy = y / f
            if (ox >= ow || oy >= oh) return
            if (f == 1) {
                salida[oy * ow + ox] = argb
                return
            }
            if (paso > 1 && (x % paso != 0 || y % paso != 0)) return
            val fila = filas.getOrPut(oy) { IntArray(ow * 5) }
            val a = argb ushr 24
            val i = ox * 5
            // Colours are weighted by alpha, so fully transparent samples add nothing to the
            // colour mean.
            fila[i] += a
            fila[i + 1] += ((argb shr 16) and 0xFF) * a
            fila[i + 2] += ((argb shr 8) and 0xFF) * a
            fila[i + 3] += (argb and 0xFF) * a
            fila[i + 4]++
        }

        /**
         * Writes every output row whose f source rows all lie below yFuente; callers must pass
         * source rows in increasing order.
         */
        fun terminarHasta(yFuente: Int) {
            if (f == 1) return
            // For example, f = 4 and yFuente = 10 finish output rows 0 and 1; row 2 still waits
            // for source rows 10 and 11.
            val hasta = minOf(oh, yFuente / f)
            while (terminadas < hasta) {
                filas.remove(terminadas)?.let { fila ->
                    for (ox in 0 until ow) {
                        val i = ox * 5
                        val sa = fila[i]
                        val n = fila[i + 4]
                        // Mean alpha is sa / n and each colour is its alpha-weighted sum divided
                        // by sa: samples (a 255, red 200) and (a 0) give alpha 127 and red 200.
                        salida[terminadas * ow + ox] = if (sa != 0 && n != 0) {
                            val a = (sa / n).coerceIn(0, 255)
                            (a shl 24) or
                                ((fila[i + 1] / sa) shl 16) or
                                ((fila[i + 2] / sa) shl 8) or
                                (fila[i + 3] / sa)
                        } else {
                            // Pixels whose samples were all transparent become 0, and rows never
                            // touched by poner keep the zeros salida started with.
                            0
                        }
                    }
                }
                terminadas++
            }
        }
    }

    /**
     * Decodes one directory at factor f into salida; properties and init blocks run in declaration
     * order, so the tile-size check runs before the piece counts divide by tw and th.
     */
    private inner class Decodificador(val d: Directorio, val f: Int, val jpeg: DecodificadorJpeg?) {
        val w = d.ancho; val h = d.alto
        /**
         * Output sides are floored and at least 1: a 1001-pixel side at f = 2 gives 500, and the
         * last source column is never used.
         */
        val ow = maxOf(1, w / f); val oh = maxOf(1, h / f)
        val salida = IntArray(ow * oh)
        val acumulador = Acumulador(ow, oh, f, salida)

        /**
         * If tag 322 is present the level is read as tiles; otherwise it is read as strips of full
         * width.
         */
        val teselada = d.tiene(322)
        val tw = if (teselada) d.entero(322, 256).toInt() else w
        /**
         * For strips, the height is the rows-per-strip value clamped to 1..h; it defaults to h,
         * which means one strip.
         */
        val th = if (teselada) d.entero(323, 256).toInt()
        else minOf(d.entero(278, h.toLong()), h.toLong()).toInt().coerceAtLeast(1)

        init {
            if (tw <= 0 || th <= 0) throw IOException("Tamaño de tesela TIFF no válido: ${tw}x$th")
        }

        /**
         * Ceiling division: a 1000-pixel width with 256-pixel tiles needs 4 pieces per row.
         */
        val horizontales = (w + tw - 1) / tw
        val verticales = (h + th - 1) / th
        /**
         * Offsets and byte counts are indexed by piece, row-major within a plane, with planes one
         * after another.
         */
        val desplazamientos = d.enteros(if (teselada) 324 else 273)
            ?: throw IOException("El TIFF no trae datos de imagen")
        val longitudes = d.enteros(if (teselada) 325 else 279)

        val spp = d.muestras
        val bps = d.bits
        /**
         * With planar layout and more than one sample, each band is a separate piece and each
         * stored row holds one sample per pixel.
         */
        val porPlano = d.planar == 2 && spp > 1
        val muestrasPorFila = if (porPlano) 1 else spp
        /**
         * Bytes in one stored row, rounded up to whole bytes: 256 pixels × 3 samples × 16 bits
         * give 1536; 100 pixels at 1 bit give 13.
         */
        val bytesPorFila = (tw.toLong() * muestrasPorFila * bps + 7) / 8

        val alfaIndice: Int
        val alfaAsociado: Boolean
        val nodata: Double?
        val mapaDeColor: LongArray?

        init {
            val extra = d.enteros(338)
            // Counts the colour channels the photometric value needs. An extra sample after them
            // is taken as alpha when the first extra-sample code is 1 or 2, e.g. index 3 for RGBA.
            val canales = when (d.fotometrica) { 2, 6 -> 3; 5 -> 4; else -> 1 }
            alfaIndice = if (extra != null && extra.isNotEmpty() &&
                (extra[0] == 1L || extra[0] == 2L) && spp > canales
            ) canales else -1
            // Code 1 marks alpha premultiplied into the colours, which convertirFila undoes.
            alfaAsociado = extra?.firstOrNull() == 1L
            // The no-data value only counts when the text parses as a number.
            nodata = d.texto(42113)?.trim()?.toDoubleOrNull()
            mapaDeColor = d.enteros(320)
        }

        val little = lector.little
        /**
         * Wide or floating-point samples cannot map to 0..255 directly, so they are stretched
         * between bajo and alto.
         */
        val muchoRango = bps > 8 || d.formato == 3

        /**
         * Per-band stretch limits; these defaults stay in use when calcularEstiramiento is not
         * run.
         */
        var bajo = DoubleArray(spp) { 0.0 }
        var alto = DoubleArray(spp) { 255.0 }

        fun ejecutar(): ImagenArgb {
            // All checks run before any piece is read, so an unsupported file fails with an
            // IOException and produces no partial output.
            when (d.compresion) {
                1, 5, 7, 8, 32773, 32946 -> {}
                6 -> throw IOException("JPEG antiguo en TIFF no soportado")
                else -> throw IOException("Compresión TIFF no soportada: ${d.compresion}")
            }
            if (d.compresion == 7 && jpeg == null) throw IOException("Sin decodificador JPEG")
            // Non-JPEG YCbCr is accepted only when every subsampling value is 1, since
            // convertirFila reads one Cb and one Cr per pixel.
            if (d.fotometrica == 6 && d.compresion != 7) {
                val sub = d.enteros(530)
                if (sub == null || sub.any { it != 1L }) throw IOException("TIFF YCbCr submuestreado no soportado")
            }
            if (d.fotometrica !in setOf(0, 1, 2, 3, 5, 6)) {
                throw IOException("Espacio de color TIFF no soportado: ${d.fotometrica}")
            }
            if (bps !in setOf(1, 2, 4, 8, 16, 32, 64)) {
                throw IOException("Profundidad de color TIFF no soportada, bits: $bps")
            }
            val canales = when (d.fotometrica) { 2, 6 -> 3; 5 -> 4; else -> 1 }
            if (spp < canales) {
                throw IOException("Número de muestras TIFF no válido: $spp")
            }
            // A row longer than the Int range cannot be held in one ByteArray, so it is refused
            // here.
            if (bytesPorFila <= 0 || bytesPorFila > Int.MAX_VALUE - 8) {
                throw IOException("Tamaño de fila TIFF no válido: $bytesPorFila")
            }

            // The stretch pass must finish before the main pass because escalar reads bajo and
            // alto.
            if (muchoRango && d.compresion != 7 && d.fotometrica != 3) calcularEstiramiento()

            for (cy in 0 until verticales) {
                for (cx in 0 until horizontales) procesarTrozo(cx, cy)
                // After each row of pieces, every output row fully covered by the source rows read
                // so far is written and freed; the final call flushes the remaining rows.
                acumulador.terminarHasta(minOf((cy + 1) * th, h))
            }
            acumulador.terminarHasta(h)
            return ImagenArgb(ow, oh, salida)
        }

        /** Abre el flujo de un trozo, descomprimiendo LZW/Deflate/PackBits al vuelo. */
        private fun flujoDe(indice: Int): InputStream? {
            if (indice < 0 || indice >= desplazamientos.size) return null
            val pos = desplazamientos[indice]
            // Without a byte count, the piece runs to the end of the source.
            val largo = longitudes?.getOrNull(indice) ?: (origen.longitud - pos)
            // A missing or zero offset or length yields null, which callers treat as a piece of
            // zeros.
            if (pos <= 0 || largo <= 0) return null
            val crudo = origen.flujo(pos, largo)
            return when (d.compresion) {
                32773 -> FlujoPackBits(crudo)
                5 -> FlujoLzwTiff(crudo)
                8, 32946 -> InflaterInputStream(crudo)
                else -> crudo
            }
        }

        private fun procesarTrozo(cx: Int, cy: Int) {
            val x0 = cx * tw; val y0 = cy * th
            val cw = minOf(tw, w - x0); val ch = minOf(th, h - y0)
            // Pieces starting beyond the area covered by the floored output are skipped.
            if (x0 >= ow * f || y0 >= oh * f) return
            val indice = cy * horizontales + cx
            if (d.compresion == 7) return procesarJpeg(indice, x0, y0, cw, ch)

            val planos = if (porPlano) spp else 1
            // Opens one stream per plane; plane p of this piece is at p × pieces-per-plane +
            // indice.
            val flujos = Array(planos) { flujoDe(it * horizontales * verticales + indice) }
            if (flujos.all { it == null }) return
            try {
                // Each stored row spans the full tile width tw even in edge pieces, so rows are
                // read whole and only the first cw pixels are converted.
                val filas = Array(planos) { ByteArray(bytesPorFila.toInt()) }
                val argb = IntArray(cw)
                for (r in 0 until ch) {
                    for (p in 0 until planos) {
                        // A plane with no data is filled with zeros, and every row passes through
                        // the predictor before conversion.
                        if (flujos[p] == null) filas[p].fill(0) else leerCompleto(flujos[p]!!, filas[p])
                        predecir(filas[p])
                    }
                    convertirFila(filas, cw, argb, null)
                    val y = y0 + r
                    for (x in 0 until cw) acumulador.poner(x0 + x, y, argb[x])
                }
            } finally {
                // Streams are closed even when decoding fails, and close errors are ignored so
                // they cannot hide the first error.
                flujos.forEach { runCatching { it?.close() } }
            }
        }

        private fun procesarJpeg(indice: Int, x0: Int, y0: Int, cw: Int, ch: Int) {
            if (indice < 0 || indice >= desplazamientos.size) return
            val pos = desplazamientos[indice]
            // JPEG pieces need an explicit byte count; without one the piece is skipped.
            val largo = longitudes?.getOrNull(indice)?.toInt() ?: return
            if (pos <= 0 || largo <= 0) return
            var datos = origen.leerExacto(pos, largo)
            d.bytes(347)?.let { tablas ->
                if (tablas.size > 4 && datos.size > 2 && datos[0] == 0xFF.toByte() && datos[1] == 0xD8.toByte()) {
                    datos = tablas.copyOf(tablas.size - 2) + datos.copyOfRange(2, datos.size)
                }
            }
            if (d.fotometrica == 2 && datos.size > 2) {
                val adobe = byteArrayOf(
                    0xFF.toByte(), 0xEE.toByte(), 0x00, 0x0E, 0x41, 0x64, 0x6F, 0x62, 0x65, 0x00,
                    0x64, 0x00, 0x00, 0x00, 0x00, 0x00,
                )
                // For photometric 2, a fixed 16-byte segment is inserted after the first two bytes
                // before decoding.
                datos = datos.copyOf(2) + adobe + datos.copyOfRange(2, datos.size)
            }
            val m = jpeg?.decodificar(datos) ?: throw IOException("No se pudo decodificar una tesela JPEG")
            // The decoded picture is clipped to the piece, and every pixel is made opaque.
            for (r in 0 until minOf(ch, m.alto)) {
                val y = y0 + r
                for (x in 0 until minOf(cw, m.ancho)) {
                    acumulador.poner(x0 + x, y, m.pixeles[r * m.ancho + x] or (0xFF shl 24).toInt())
                }
            }
        }

        /** Lee hasta llenar [b]; si el flujo se acaba antes, el resto queda a cero. */
        private fun leerCompleto(fl: InputStream, b: ByteArray) {
            var n = 0
            while (n < b.size) {
                val k = fl.read(b, n, b.size - n)
                if (k <= 0) break
                n += k
            }
            // A short stream leaves zeros rather than bytes from the previous row.
            if (n < b.size) b.fill(0, n, b.size)
        }

        // ---- predictores (2: diferencia horizontal, 3: coma flotante) ----

        private fun predecir(fila: ByteArray) {
            // paso is the distance, in samples, to the same band of the previous pixel.
            val paso = muestrasPorFila
            when (d.predictor) {
                2 -> when (bps) {
                    // Horizontal differencing: each sample adds the one paso earlier, wrapping at
                    // 8, 16 or 32 bits; stored 10, 5, 250 at paso 1 become 10, 15, 9.
                    8 -> for (i in paso until tw * paso) fila[i] = (fila[i] + fila[i - paso]).toByte()
                    16 -> for (i in paso until tw * paso) {
                        escribir16(fila, i, (leer16(fila, i) + leer16(fila, i - paso)) and 0xFFFF)
                    }
                    32 -> for (i in paso until tw * paso) {
                        escribir32(fila, i, leer32(fila, i) + leer32(fila, i - paso))
                    }
                }
                3 -> {
                    // las diferencias se acumulan en bytes; luego se reordenan por plano
                    val bytesMuestra = bps / 8
                    // Number of samples in the row.
                    val total = tw * paso
                    // Running byte-wise sum over the whole row with stride paso.
                    for (i in paso until total * bytesMuestra) fila[i] = (fila[i] + fila[i - paso]).toByte()
                    val copia = fila.copyOf(total * bytesMuestra)
                    // The sums hold byte 0 of every sample, then byte 1, and so on. This loop
                    // gathers each sample's bytes, most significant first, reversing them for
                    // little-endian so that muestra reads them in the file's byte order; with two
                    // 4-byte samples, copia[0], [2], [4] and [6] form the first sample.
                    for (k in 0 until total) for (b in 0 until bytesMuestra) {
                        val destino = if (little) k * bytesMuestra + (bytesMuestra - 1 - b) else k * bytesMuestra + b
                        fila[destino] = copia[b * total + k]
                    }
                }
            }
        }

        /**
         * i is a sample index, so the 16-bit value starts at byte 2i, in the file's byte order.
         */
        private fun leer16(b: ByteArray, i: Int): Int =
            if (little) (b[2 * i].toInt() and 0xFF) or ((b[2 * i + 1].toInt() and 0xFF) shl 8)
            else ((b[2 * i].toInt() and 0xFF) shl 8) or (b[2 * i + 1].toInt() and 0xFF)

        private fun escribir16(b: ByteArray, i: Int, v: Int) {
            if (little) { b[2 * i] = v.toByte(); b[2 * i + 1] = (v shr 8).toByte() }
            else { b[2 * i] = (v shr 8).toByte(); b[2 * i + 1] = v.toByte() }
        }

        /**
         * Assembles bytes 4i..4i+3 into an Int in the file's byte order.
         */
        private fun leer32(b: ByteArray, i: Int): Int {
            var v = 0
            if (little) for (k in 3 downTo 0) v = (v shl 8) or (b[4 * i + k].toInt() and 0xFF)
            else for (k in 0..3) v = (v shl 8) or (b[4 * i + k].toInt() and 0xFF)
            return v
        }

        /**
         * Writes v back at sample i with the same byte order leer32 reads.
         */
        private fun escribir32(b: ByteArray, i: Int, v: Int) {
            for (k in 0..3) {
                val b1 = (v shr (8 * k)).toByte()
                if (little) b[4 * i + k] = b1 else b[4 * i + 3 - k] = b1
            }
        }

        // ---- valores brutos y conversión a ARGB ----

        private fun muestra(filas: Array<ByteArray>, x: Int, m: Int): Double {
            // Band m of pixel x comes from its own row in planar layout; otherwise it is
            // interleaved at x × spp + m.
            val fila = if (porPlano) filas[m] else filas[0]
            val i = if (porPlano) x else x * spp + m
            return when (bps) {
                64 -> {
                    val by = fila
                    var v = 0L
                    if (little) for (k in 7 downTo 0) v = (v shl 8) or (by[8 * i + k].toLong() and 0xFF)
                    else for (k in 0..7) v = (v shl 8) or (by[8 * i + k].toLong() and 0xFF)
                    // formato 3 reads the bits as IEEE floating point, 2 reads them as signed, and
                    // any other value reads them as unsigned.
                    if (d.formato == 3) Double.fromBits(v) else v.toDouble()
                }
                32 -> {
                    val v = leer32(fila, i)
                    when (d.formato) {
                        3 -> Float.fromBits(v).toDouble()
                        2 -> v.toDouble()
                        else -> (v.toLong() and 0xFFFFFFFFL).toDouble()
                    }
                }
                16 -> {
                    val v = leer16(fila, i)
                    if (d.formato == 2) v.toShort().toDouble() else v.toDouble()
                }
                8 -> if (d.formato == 2) fila[i].toDouble() else (fila[i].toInt() and 0xFF).toDouble()
                else -> {
                    // Sub-byte samples are packed from the high bit down: at 4 bits, sample 3
                    // starts at bit 12, which is the low nibble of byte 1.
                    val bit = i.toLong() * bps
                    val b = fila[(bit / 8).toInt()].toInt() and 0xFF
                    ((b shr (8 - bps - (bit % 8).toInt())) and ((1 shl bps) - 1)).toDouble()
                }
            }
        }

        private fun escalar(v: Double, banda: Int): Int {
            // Narrow samples are spread over 0..255 (at 2 bits, 1 becomes 85 and 3 becomes 255);
            // 8-bit values are clamped.
            if (!muchoRango) return if (bps < 8) (v * 255 / ((1 shl bps) - 1)).toInt() else v.toInt().coerceIn(0, 255)
            val lo = bajo[banda]; val hi = alto[banda]
            // Wide values are mapped linearly from the band's bajo..alto range and clamped: with
            // 100..1100, 600 becomes 127.
            return (((v - lo) / (hi - lo)) * 255).toInt().coerceIn(0, 255)
        }

        /** Convierte una fila de muestras a ARGB (o acumula valores para el estiramiento). */
        fun convertirFila(
            filas: Array<ByteArray>,
            cw: Int,
            argb: IntArray,
            estadistica: Array<ArrayList<Double>>?,
        ) {
            for (x in 0 until cw) {
                // In statistics mode, only finite values that are not no-data are collected, and
                // argb is left untouched.
                if (estadistica != null) {
                    for (m in 0 until minOf(spp, estadistica.size)) {
                        val v = muestra(filas, x, m)
                        if (v.isFinite() && v != nodata) estadistica[m].add(v)
                    }
                    continue
                }
                val v0 = muestra(filas, x, 0)
                // NaN in the first band gives a fully transparent pixel, as does no-data in the
                // first band together with no-data in bands 1 and 2 when present.
                if (v0.isNaN() || nodata != null && v0 == nodata &&
                    (spp == 1 || (1 until minOf(spp, 3)).all { muestra(filas, x, it) == nodata })
                ) {
                    argb[x] = 0
                    continue
                }
                val a = if (alfaIndice >= 0) {
                    val va = muestra(filas, x, alfaIndice)
                    when {
                        bps == 8 -> va.toInt().coerceIn(0, 255)
                        // Dividing 16-bit alpha by 257 maps 65535 to 255; floating-point alpha is
                        // taken as 0..1.
                        bps == 16 -> (va / 257).toInt().coerceIn(0, 255)
                        d.formato == 3 -> (va * 255).toInt().coerceIn(0, 255)
                        else -> escalar(va, alfaIndice)
                    }
                } else 255
                var r: Int; var g: Int; var b: Int
                when (d.fotometrica) {
                    0, 1 -> { // escala de grises (0: el blanco es cero)
                        val gris = escalar(v0, 0)
                        val g2 = if (d.fotometrica == 0) 255 - gris else gris
                        r = g2; g = g2; b = g2
                    }
                    3 -> { // paleta
                        val mapa = mapaDeColor
                        // The colour map holds n red, then n green, then n blue 16-bit values, of
                        // which the high byte is used; at 8 bits, index 10 reads entries 10, 266
                        // and 522. Out-of-range indexes or a short map give black.
                        val n = 1 shl bps
                        val idx = v0.toInt()
                        if (mapa == null || idx !in 0 until n || mapa.size < 3 * n) {
                            r = 0; g = 0; b = 0
                        } else {
                            r = (mapa[idx] shr 8).toInt()
                            g = (mapa[n + idx] shr 8).toInt()
                            b = (mapa[2 * n + idx] shr 8).toInt()
                        }
                    }
                    5 -> { // CMYK
                        val c = escalar(v0, 0); val mm = escalar(muestra(filas, x, 1), 1)
                        val yy = escalar(muestra(filas, x, 2), 2); val k = escalar(muestra(filas, x, 3), 3)
                        // For example, c = 0 and k = 128 give r = 255 × 127 / 255 = 127.
                        r = (255 - c) * (255 - k) / 255
                        g = (255 - mm) * (255 - k) / 255
                        b = (255 - yy) * (255 - k) / 255
                    }
                    6 -> { // YCbCr
                        val yy = escalar(v0, 0).toDouble()
                        val cb = escalar(muestra(filas, x, 1), 1) - 128.0
                        val cr = escalar(muestra(filas, x, 2), 2) - 128.0
                        r = (yy + 1.402 * cr).toInt().coerceIn(0, 255)
                        g = (yy - 0.344136 * cb - 0.714136 * cr).toInt().coerceIn(0, 255)
                        b = (yy + 1.772 * cb).toInt().coerceIn(0, 255)
                    }
                    else -> {
                        if (spp >= 3) {
                            r = escalar(v0, 0)
                            g = escalar(muestra(filas, x, 1), 1)
                            b = escalar(muestra(filas, x, 2), 2)
                        } else {
                            r = escalar(v0, 0); g = r; b = r
                        }
                    }
                }
                // For example, r = 64 with a = 128 becomes 127; pixels with a = 0 or a = 255 are
                // left as they are.
                if (alfaAsociado && a in 1..254) { // alfa premultiplicado: se deshace dividiendo por a
                    r = (r * 255 / a).coerceAtMost(255)
                    g = (g * 255 / a).coerceAtMost(255)
                    b = (b * 255 / a).coerceAtMost(255)
                }
                argb[x] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
        }

        /** Muestrea teselas para calcular los percentiles 2–98 % de cada banda sin leer toda la imagen. */
        private fun calcularEstiramiento() {
            // Holds one list per band, filled by convertirFila in statistics mode.
            val valores = Array(spp) { ArrayList<Double>() }
            val total = horizontales * verticales
            // Visits about 48 evenly spread pieces: 1000 pieces give paso 20 and 50 visits.
            val paso = maxOf(1, total / 48)
            var indice = 0
            while (indice < total) {
                val cx = indice % horizontales; val cy = indice / horizontales
                val cw = minOf(tw, w - cx * tw); val ch = minOf(th, h - cy * th)
                val planos = if (porPlano) spp else 1
                val flujos = Array(planos) { flujoDe(it * horizontales * verticales + indice) }
                try {
                    val filas = Array(planos) { ByteArray(bytesPorFila.toInt()) }
                    // Every row is still read and predicted, because the stream and the predictor
                    // are sequential, but only every ch/64-th row is sampled.
                    val saltoFila = maxOf(1, ch / 64)
                    for (r in 0 until ch) {
                        for (p in 0 until planos) {
                            if (flujos[p] == null) filas[p].fill(0) else leerCompleto(flujos[p]!!, filas[p])
                            predecir(filas[p])
                        }
                        if (r % saltoFila == 0) convertirFila(filas, cw, IntArray(0), valores)
                    }
                } finally {
                    flujos.forEach { runCatching { it?.close() } }
                }
                // Sampling stops once band 0 holds more than 400000 values.
                if (valores[0].size > 400_000) break
                indice += paso
            }
            bajo = DoubleArray(spp); alto = DoubleArray(spp)
            for (m in 0 until spp) {
                val v = valores[m]
                // A band with no values gets the range 0..1.
                if (v.isEmpty()) { bajo[m] = 0.0; alto[m] = 1.0; continue }
                v.sort()
                // The 2nd and 98th percentiles become the limits: with 1000 values, v[20] and
                // v[980].
                bajo[m] = v[(v.size * 0.02).toInt().coerceIn(0, v.size - 1)]
                alto[m] = v[(v.size * 0.98).toInt().coerceIn(0, v.size - 1)]
                // Equal limits are widened by 1 so escalar never divides by zero.
                if (alto[m] <= bajo[m]) alto[m] = bajo[m] + 1.0
            }
        }
    }
}
