package com.talbetec.data.georref

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class GeoTiffTest {
    /** Un TIFF de 2×2 píxeles en grises, con atadura, escala y GeoKeys en EPSG:4326. */
    private fun geoTiff(): ByteArray {
        fun le(n: Int, bloque: ByteBuffer.() -> Unit) =
            ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN).apply(bloque).array()
        val pixeles = byteArrayOf(10, 20, 30, 40)
        val escala = le(24) { putDouble(0.001); putDouble(0.001); putDouble(0.0) }
        val atadura = le(48) { putDouble(0.0); putDouble(0.0); putDouble(0.0); putDouble(-90.5); putDouble(14.5); putDouble(0.0) }
        val claves = le(24) { listOf(1, 1, 0, 2, 1024, 0, 1, 2, 2048, 0, 1, 4326).forEach { putShort(it.toShort()) } }
        // (etiqueta, tipo, cuenta, datos): SHORT 3, LONG 4, DOUBLE 12.
        val datosExternos = listOf(pixeles, escala, atadura, claves)
        val entradas = listOf(
            Triple(256, 3, 2), Triple(257, 3, 2), Triple(258, 3, 8), Triple(259, 3, 1), Triple(262, 3, 1),
            Triple(273, 4, 0), Triple(277, 3, 1), Triple(278, 3, 2), Triple(279, 4, 4),
            Triple(33550, 12, 3), Triple(33922, 12, 6), Triple(34735, 3, 12),
        )
        val inicioDatos = 8 + 2 + entradas.size * 12 + 4
        val offsets = datosExternos.runningFold(inicioDatos) { acc, b -> acc + b.size }
        val ifd = le(2 + entradas.size * 12 + 4) {
            putShort(entradas.size.toShort())
            for ((tag, tipo, valor) in entradas) {
                putShort(tag.toShort()); putShort(tipo.toShort())
                when (tag) {
                    273 -> { putInt(1); putInt(offsets[0]) }
                    33550 -> { putInt(3); putInt(offsets[1]) }
                    33922 -> { putInt(6); putInt(offsets[2]) }
                    34735 -> { putInt(12); putInt(offsets[3]) }
                    else -> { putInt(1); if (tipo == 3) { putShort(valor.toShort()); putShort(0) } else putInt(valor) }
                }
            }
            putInt(0)
        }
        return ByteArrayOutputStream().apply {
            write(byteArrayOf('I'.code.toByte(), 'I'.code.toByte(), 42, 0, 8, 0, 0, 0))
            write(ifd); datosExternos.forEach { write(it) }
        }.toByteArray()
    }

    @Test
    fun `un geotiff en grados se coloca por su punto de atadura y su escala`() {
        val r = assertIs<GeoTiff.Resultado.Georreferenciado>(GeoTiff.leer(geoTiff()))
        assertEquals(2, r.tiff.ancho)
        val esquina = r.tiff.rasterAWgs84(0.0, 0.0)
        assertEquals(14.5, esquina[0], 1e-9)
        assertEquals(-90.5, esquina[1], 1e-9)
        val opuesta = r.tiff.rasterAWgs84(2.0, 2.0)
        assertEquals(14.498, opuesta[0], 1e-9)
        assertEquals(-90.498, opuesta[1], 1e-9)
    }
}
