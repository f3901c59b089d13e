/*
 * Writes a little-endian classic TIFF of 8-bit RGB pixels, optionally with GeoTIFF tags. The
 * caller supplies rows in blocks through a callback. Each block is cut into strips of filasPorTira
 * rows, and each strip is run through a horizontal difference predictor, deflated and appended
 * after an 8-byte header. Once every strip is written, the tag directory is built from the
 * collected strip offsets and byte counts, sorted by tag and written last, and the header's
 * directory offset is patched. Everything goes to a hidden temporary file that then replaces the
 * destination.
 */
package com.belleno.escritorio.cartostudio.exportacion

import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Deflater

/** Escribe un TIFF clásico (RGB 8 bits, compresión Adobe deflate, predictor horizontal, tiras). */
object EscritorTiff {

    /**
     * Called once per block with consecutive ranges; row 0 of the returned image must be row
     * desde, and it must be at least ancho pixels wide, because pixels are read at fila + r
     * relative to the block.
     */
    fun interface Tiras {
        /** Renderiza las filas [desde, hasta). */
        fun tira(desde: Int, hasta: Int): BufferedImage
    }

    /**
     * afin needs at least six values: a[0], a[3] map to the raster origin, a[1], a[5] are used as
     * scales and a[2], a[4] as rotation terms.
     */
    class Geo(val sistema: SistemaDeMapa, val afin: DoubleArray)

    fun escribir(destino: File, ancho: Int, alto: Int, dpi: Double,
                 tiras: Tiras, geo: Geo? = null, filasPorTira: Int = 64) {
        require(ancho > 0 && alto > 0) { "La imagen tiene que tener tamaño" }
        destino.parentFile?.mkdirs()
        /**
         * The temporary file sits beside the destination so the final rename usually stays on one
         * file system.
         */
        val temporal = File(destino.parentFile, ".${destino.name}.tmp")
        RandomAccessFile(temporal, "rw").use { f ->
            f.setLength(0)
            // Cabecera (IFD al final; se parchea el offset al terminar)
            val cab = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            // "II" marks little-endian, 42 is the TIFF magic, and the zero directory offset is
            // overwritten once the directory position is known.
            cab.put('I'.code.toByte()).put('I'.code.toByte()).putShort(42).putInt(0)
            f.write(cab.array())

            // Tiras (se piden a `tiras` en bloques de unos 4 millones de píxeles, múltiplo de filasPorTira)
            val offsets = ArrayList<Long>()
            val cuentas = ArrayList<Long>()
            val porBloque = filasPorTira.coerceAtLeast(1)
            // Example: ancho 3000 and 64 rows per strip give 4000000/3000 = 1333, rounded down to
            // 1280 rows per block. With ancho 100000 the result is 0, and it is raised to 64.
            val bloque = (4_000_000 / ancho.coerceAtLeast(1)).let { (it / porBloque) * porBloque }
                .coerceAtLeast(porBloque)
            var y = 0
            while (y < alto) {
                val hasta = minOf(alto, y + bloque)
                val img = tiras.tira(y, hasta)
                // filas del bloque en grupos de filasPorTira (cada una es una tira TIFF)
                var fila = 0
                while (fila < hasta - y) {
                    // Only the final strip can be shorter, because bloque is a multiple of
                    // porBloque; this keeps RowsPerStrip valid.
                    val n = minOf(porBloque, hasta - y - fila)
                    // pixel-major con predictor horizontal por canal
                    val datos = ByteArray(ancho * n * 3)
                    var k = 0
                    for (r in 0 until n) {
                        // The predictor restarts at each row. Alpha is dropped, and differences
                        // wrap mod 256: 200 followed by 50 stores -150, which is byte 106.
                        var pr = 0; var pg = 0; var pb = 0
                        for (x in 0 until ancho) {
                        val p = img.getRGB(x, fila + r)
                            val rr = (p shr 16) and 0xff; val gg = (p shr 8) and 0xff; val bb = p and 0xff
                            datos[k++] = (rr - pr).toByte(); datos[k++] = (gg - pg).toByte(); datos[k++] = (bb - pb).toByte()
                            pr = rr; pg = gg; pb = bb
                        }
                    }
                    // Each strip gets its own independent deflate stream, so a reader can decode
                    // strips separately.
                    val comprimidos = deflate(datos)
                    offsets.add(f.filePointer)
                    f.write(comprimidos)
                    cuentas.add(comprimidos.size.toLong())
                    // Pads to an even offset so the next strip starts on a word boundary.
                    if (f.filePointer % 2 == 1L) f.write(0) // alinear a palabra
                    fila += n
                }
                y = hasta
            }

            // Etiquetas
            val entradas = ArrayList<Entrada>()
            entradas.add(Entrada.corto(256, ancho))
            entradas.add(Entrada.largo(257, alto))
            // Three shorts take 6 bytes, so this value ends up stored after the directory.
            entradas.add(Entrada(258, 3, 3, shorts(8, 8, 8)))
            entradas.add(Entrada.corto(259, 8))
            entradas.add(Entrada.corto(262, 2))
            // Strip offsets and byte counts are written as 32-bit LONG values.
            entradas.add(Entrada(273, 4, offsets.size, longs(offsets)))
            entradas.add(Entrada.corto(277, 3))
            entradas.add(Entrada.largo(278, porBloque))
            entradas.add(Entrada(279, 4, cuentas.size, longs(cuentas)))
            // Resolution is a rational with denominator 100; unit 2 below means inches.
            entradas.add(Entrada(282, 5, 1, racional(dpi)))
            entradas.add(Entrada(283, 5, 1, racional(dpi)))
            entradas.add(Entrada.corto(284, 1))
            entradas.add(Entrada.corto(296, 2))
            // For ASCII the count comes from the byte length including the terminating NUL, so the
            // 0 passed here is ignored.
            entradas.add(Entrada(305, 2, 0, ascii("Ejemplo Mapas")))
            entradas.add(Entrada.corto(317, 2)) // predictor horizontal
            if (geo != null) entradas.addAll(etiquetasGeo(geo))

            // TIFF readers expect directory entries in ascending tag order.
            entradas.sortBy { it.etiqueta }
            var ifd = f.filePointer
            if (ifd % 2 == 1L) { f.write(0); ifd++ }
            // 2 bytes for the count, 12 per entry, 4 for the next-directory offset; 15 entries
            // give 186 bytes.
            val tam = 2 + entradas.size * 12 + 4
            var datosFuera = ifd + tam
            val cuerpo = ByteBuffer.allocate(tam).order(ByteOrder.LITTLE_ENDIAN)
            val fuera = ByteArrayOutputStream()
            cuerpo.putShort(entradas.size.toShort())
            for (e in entradas) {
                cuerpo.putShort(e.etiqueta.toShort()).putShort(e.tipo.toShort()).putInt(e.cuenta)
                // Values of up to 4 bytes go inline, left-justified and zero-padded. Larger values
                // are written after the directory at datosFuera, and each one is padded to an even
                // length.
                if (e.valor.size <= 4) {
                    val v = ByteArray(4); System.arraycopy(e.valor, 0, v, 0, e.valor.size); cuerpo.put(v)
                } else {
                    cuerpo.putInt(datosFuera.toInt())
                    fuera.write(e.valor); datosFuera += e.valor.size
                    if (e.valor.size % 2 == 1) { fuera.write(0); datosFuera++ }
                }
            }
            cuerpo.putInt(0) // sin siguiente IFD
            f.write(cuerpo.array())
            f.write(fuera.toByteArray())
            // Patches the placeholder written into the header.
            f.seek(4)
            f.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ifd.toInt()).array())
        }
        if (destino.exists()) destino.delete()
        /**
         * If the rename fails, copying the file and then deleting the temporary one gives the same
         * result.
         */
        if (!temporal.renameTo(destino)) { temporal.copyTo(destino, overwrite = true); temporal.delete() }
    }

    /**
     * getSubimage returns a view whose row 0 is desde, which is what the callback contract needs;
     * strips keep the default of 64 rows.
     */
    fun escribir(destino: File, img: BufferedImage, dpi: Double, geo: Geo? = null) =
        escribir(destino, img.width, img.height, dpi,
            Tiras { desde, hasta -> img.getSubimage(0, desde, img.width, hasta - desde) }, geo)

    // --- codificación ---

    private fun deflate(datos: ByteArray): ByteArray {
        val d = Deflater(6)
        d.setInput(datos); d.finish()
        val salida = ByteArrayOutputStream(datos.size / 2 + 64)
        val buf = ByteArray(65536)
        // Keeps draining output until the whole input, finished with finish(), has been emitted.
        while (!d.finished()) { val n = d.deflate(buf); salida.write(buf, 0, n) }
        d.end()
        return salida.toByteArray()
    }

    private fun etiquetasGeo(g: Geo): List<Entrada> {
        val a = g.afin
        val r = mutableListOf<Entrada>()
        // With no rotation terms, a pixel scale plus a single tiepoint mapping raster (0,0,0) to
        // (a[0], a[3], 0) is enough. The scale stores -a[5].
        val sinGiro = a[2] == 0.0 && a[4] == 0.0
        if (sinGiro) {
            r.add(Entrada(33550, 12, 3, doubles(a[1], -a[5], 0.0))) // ModelPixelScale
            r.add(Entrada(33922, 12, 6, doubles(0.0, 0.0, 0.0, a[0], a[3], 0.0))) // Tiepoint
        } else {
            // A 4x4 row-major matrix that carries the full affine transform.
            r.add(Entrada(34264, 12, 16, doubles(                   // ModelTransformation
                a[1], a[2], 0.0, a[0],
                a[4], a[5], 0.0, a[3],
                0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.0, 1.0)))
        }
        // GeoKeys
        val s = g.sistema
        // Each key becomes four shorts in the GeoKey directory.
        val claves = ArrayList<IntArray>() // id, ubicacion, cuenta, valor
        val dobles = ArrayList<Double>()
        var ascii = ""
        fun clave(claves: MutableList<IntArray>, id: Int, ubicacion: Int, cuenta: Int, valor: Int) {
            claves.add(intArrayOf(id, ubicacion, cuenta, valor))
        }
        if (s.esGeografico) {
            clave(claves, 1024, 0, 1, 2); clave(claves, 1025, 0, 1, 1)
            clave(claves, 2048, 0, 1, 4326)
        } else if (s.autoridad == "EPSG") {
            clave(claves, 1024, 0, 1, 1); clave(claves, 1025, 0, 1, 1)
            // Without a number, it falls back to 32767, the GeoTIFF user-defined code.
            clave(claves, 3072, 0, 1, s.numero ?: 32767)
        } else {
            val cita = "GTM|"
            clave(claves, 1024, 0, 1, 1); clave(claves, 1025, 0, 1, 1)
            // The citation key points into the ASCII tag 34737 with offset 0, so cita must be the
            // first text added to ascii.
            clave(claves, 1026, 34737, cita.length, 0); ascii += cita
            clave(claves, 2048, 0, 1, 4326); clave(claves, 3072, 0, 1, 32767)
            clave(claves, 3074, 0, 1, 32767); clave(claves, 3075, 0, 1, 1); clave(claves, 3076, 0, 1, 9001)
            fun doble(id: Int, v: Double) {
                // The key stores the value's index in dobles as its offset into the
                // double-parameter tag 34736.
                clave(claves, id, 34736, 1, dobles.size); dobles.add(v)
            }
            doble(3080, -90.5); doble(3081, 0.0); doble(3082, 500000.0); doble(3083, 0.0); doble(3092, 0.9998)
        }
        claves.sortBy { it[0] }
        // Directory header: key version 1, revision 1.0, then the number of keys; its size is 4 +
        // 4 × keys shorts.
        val dir = mutableListOf(1, 1, 0, claves.size)
        for (c in claves) dir.addAll(c.toList())
        r.add(Entrada(34735, 3, dir.size, shorts(*dir.toIntArray())))
        if (dobles.isNotEmpty()) r.add(Entrada(34736, 12, dobles.size, doubles(*dobles.toDoubleArray())))
        if (ascii.isNotEmpty()) r.add(Entrada(34737, 2, 0, ascii(ascii)))
        return r
    }

    private class Entrada(val etiqueta: Int, val tipo: Int, cuentaInicial: Int, val valor: ByteArray) {
        /**
         * Type 2 (ASCII) always uses the byte length, NUL included.
         */
        val cuenta: Int = if (tipo == 2) valor.size else cuentaInicial
        companion object {
            fun corto(etiqueta: Int, v: Int) = Entrada(etiqueta, 3, 1, shorts(v))
            fun largo(etiqueta: Int, v: Int) = Entrada(etiqueta, 4, 1,
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array())
        }
    }

    private fun shorts(vararg v: Int): ByteArray {
        val b = ByteBuffer.allocate(v.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (x in v) b.putShort(x.toShort()); return b.array()
    }
    private fun longs(v: List<Long>): ByteArray {
        val b = ByteBuffer.allocate(v.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (x in v) b.putInt(x.toInt()); return b.array()
    }
    private fun doubles(vararg v: Double): ByteArray {
        val b = ByteBuffer.allocate(v.size * 8).order(ByteOrder.LITTLE_ENDIAN)
        for (x in v) b.putDouble(x); return b.array()
    }
    private fun racional(v: Double): ByteArray {
        // Example: 300 dpi becomes 30000/100, and 72.5 becomes 7250/100.
        val num = Math.round(v * 100).toInt()
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(num).putInt(100).array()
    }
    /**
     * TIFF ASCII values must end with NUL.
     */
    private fun ascii(s: String): ByteArray = (s + "\u0000").toByteArray(Charsets.US_ASCII)
}
