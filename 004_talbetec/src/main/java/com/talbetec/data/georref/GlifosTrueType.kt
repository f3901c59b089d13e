/*
 * Reads a TrueType font from a byte array just far enough to turn a character code into a glyph
 * index and to give the centre of that glyph's bounding box. leer walks the table directory and
 * keeps the offsets of head, loca, glyf, maxp and the chosen cmap subtables. centro resolves the
 * glyph through glifo, takes its byte range from loca and reads the box from the glyph header in
 * glyf.
 */
package com.talbetec.data.georref

/**
 * Lectura mínima de una fuente TrueType: las tablas cmap, loca y glyf bastan para
 * saber qué glifo corresponde a cada código y el centro de su caja, sin leer las curvas.
 */
class GlifosTrueType private constructor(
    private val datos: ByteArray,
    private val unidadesPorEm: Int,
    private val locaLarga: Boolean,
    private val loca: Int,
    private val glyf: Int,
    private val cmaps: List<Pair<Int, Int>>,
    private val glifosTotales: Int,
) {
    /** Centro de la caja del glifo de un código como fracción del em, o null si no se sabe. */
    fun centro(codigo: Int): DoubleArray? {
        val gid = glifo(codigo) ?: return null
        // Glyph 0 is the missing-glyph entry, so it is rejected along with indices past the maxp
        // count.
        if (gid <= 0 || gid >= glifosTotales) return null
        // The short loca format stores offset/2 as a u16, hence the *2. The long format stores
        // byte offsets as u32.
        val desde = if (locaLarga) u32(loca + gid * 4) else u16(loca + gid * 2) * 2L
        // A glyph's data ends where the next glyph's data starts, so equal offsets mean an empty
        // glyph.
        val hasta = if (locaLarga) u32(loca + (gid + 1) * 4) else u16(loca + (gid + 1) * 2) * 2L
        if (hasta <= desde) return null // glifo sin contornos, no hay trazo
        val p = (glyf + desde).toInt()
        // The glyph header needs 10 bytes: the contour count, then xMin, yMin, xMax and yMax as
        // i16 values at +2..+8.
        if (p + 10 > datos.size) return null
        val xMin = i16(p + 2); val yMin = i16(p + 4); val xMax = i16(p + 6); val yMax = i16(p + 8)
        if (xMax < xMin || yMax < yMin) return null
        // For example, xMin 100, xMax 500 and unidadesPorEm 1000 give an x of 0.3.
        return doubleArrayOf(((xMin + xMax) / 2.0) / unidadesPorEm, ((yMin + yMax) / 2.0) / unidadesPorEm)
    }

    // Códigos tal cual y, en la subtabla simbólica (3,0), también desplazados a las
    // zonas F000, F100 y F200.
    private fun glifo(codigo: Int): Int? {
        for ((clave, off) in cmaps) {
            // The key is platform*256+encoding, so 768 is (3,0). In that case, code 0x41 is also
            // tried as 0xF041, 0xF141 and 0xF241.
            val candidatos = if (clave == 3 * 256) {
                listOf(codigo, 0xF000 + codigo, 0xF000 + 0x100 + codigo, 0xF000 + 0x200 + codigo)
            } else listOf(codigo)
            for (c in candidatos) {
                val it = buscarEnSubtabla(off, c)
                // The first positive glyph wins, in subtable preference order. Glyph 0 counts as
                // not found.
                if (it != null && it > 0) return it
            }
        }
        return null
    }

    private fun buscarEnSubtabla(off: Int, c: Int): Int? {
        if (off + 6 > datos.size) return null
        return when (u16(off)) {
            // Format 0 holds a 256-entry byte array of glyph indices right after the 6-byte
            // header.
            0 -> if (c in 0..255 && off + 6 + c < datos.size) datos[off + 6 + c].toInt() and 0xFF else null
            6 -> {
                // Format 6 stores the first code at +6, the entry count at +8, and u16 glyphs from
                // +10.
                val primero = u16(off + 6); val cuantos = u16(off + 8)
                val i = c - primero
                if (i in 0 until cuantos) u16(off + 10 + i * 2) else null
            }
            4 -> {
                // Format 4 stores segCountX2 at +6. The arrays follow in order: end codes from
                // +14, a 2-byte pad, then start codes, deltas and range offsets, each segmentos*2
                // bytes long.
                val segmentos = u16(off + 6) / 2
                val finales = off + 14
                val iniciales = finales + segmentos * 2 + 2
                val deltas = iniciales + segmentos * 2
                val rangos = deltas + segmentos * 2
                for (i in 0 until segmentos) {
                    val fin = u16(finales + i * 2)
                    // Segments are ordered by end code, so the first segment whose end is at least
                    // c is the only candidate. If c lies below that segment's start, c is
                    // unmapped.
                    if (c > fin) continue
                    val inicio = u16(iniciales + i * 2)
                    if (c < inicio) return null
                    val delta = i16(deltas + i * 2)
                    val rango = u16(rangos + i * 2)
                    // For example, c 0x41 with delta -29 gives glyph 36, taken modulo 65536.
                    return if (rango == 0) (c + delta) and 0xFFFF
                    else {
                        // The range offset is measured from its own slot in the array, plus 2
                        // bytes for each code past the segment's start.
                        val dir = rangos + i * 2 + rango + (c - inicio) * 2
                        if (dir + 2 > datos.size) null else (u16(dir).let { if (it == 0) 0 else (it + delta) and 0xFFFF })
                    }
                }
                null
            }
            else -> null
        }
    }

    private fun u16(p: Int): Int = ((datos[p].toInt() and 0xFF) shl 8) or (datos[p + 1].toInt() and 0xFF)
    private fun i16(p: Int): Int = u16(p).toShort().toInt()
    private fun u32(p: Int): Long = (u16(p).toLong() shl 16) or u16(p + 2).toLong()

    companion object {
        fun leer(datos: ByteArray): GlifosTrueType? {
            return try {
                fun u16(p: Int) = ((datos[p].toInt() and 0xFF) shl 8) or (datos[p + 1].toInt() and 0xFF)
                fun u32(p: Int) = (u16(p).toLong() shl 16) or u16(p + 2).toLong()
                val tablas = HashMap<String, Int>()
                // The table count is at offset 4. Table records start at 12 and are 16 bytes each,
                // with a 4-byte tag and the table offset at +8.
                val n = u16(4)
                for (i in 0 until n) {
                    val r = 12 + i * 16
                    tablas[String(datos, r, 4, Charsets.ISO_8859_1)] = u32(r + 8).toInt()
                }
                val head = tablas["head"] ?: return null
                val loca = tablas["loca"] ?: return null
                val glyf = tablas["glyf"] ?: return null
                val maxp = tablas["maxp"] ?: return null
                val cmap = tablas["cmap"] ?: return null
                // unitsPerEm is read at head+18, and the loca format flag at head+50.
                val upem = u16(head + 18)
                if (upem <= 0) return null
                val larga = u16(head + 50) != 0
                val subtablas = ArrayList<Pair<Int, Int>>()
                val i2 = u16(cmap + 2)
                for (i in 0 until i2) {
                    val r = cmap + 4 + i * 8
                    // Each 8-byte cmap record holds the platform, the encoding and an offset
                    // relative to the start of cmap.
                    subtablas.add(Pair(u16(r) * 256 + u16(r + 2), cmap + u32(r + 4).toInt()))
                }
                // Orden de preferencia de subtablas (plataforma, codificación): (3,0), (3,1) y (1,0).
                val orden = listOf(3 * 256, 3 * 256 + 1, 1 * 256)
                // At most one subtable is kept per preferred key, in that key's order, and keys
                // the font lacks are dropped.
                val elegidas = orden.mapNotNull { k -> subtablas.firstOrNull { it.first == k } }
                GlifosTrueType(datos, upem, larga, loca, glyf, elegidas, u16(maxp + 4))
            } catch (e: Throwable) {
                null
            }
        }
    }
}
