/*
 * Builds a GeoPackage geometry blob: a little-endian header with magic bytes, version, flags, SRS
 * id and, except for points, an XY envelope, followed by the ISO WKB body, with the two parts
 * concatenated. Each coordinate is a DoubleArray with x at index 0 and y at index 1.
 */
package com.talbetec.data.exportacion

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Geometría GeoPackage/WKB. */
internal object GeometriaGeoPackage {

    /** Código WKB ISO del tipo de geometría GeoPackage. */
    fun tipoWkb(tipo: String) = if (tipo == "Point") 1 else if (tipo == "LineString") 2 else 3

    /**
     * Minimal Geometry Value blob: standard GPKG header (little endian, with
     * envelope except for points) plus ISO Point/LineString/Polygon WKB.
     */
    fun blob(tipo: String, anillos: List<List<DoubleArray>>, srsId: Int): ByteArray {
        // Feeds the envelope's min/max; empty input makes min() throw.
        val coords = anillos.flatten().map { it[0] } to anillos.flatten().map { it[1] }
        val hasEnvelope = tipo != "Point"
        // The 32 extra bytes hold four doubles: minX, maxX, minY, maxY.
        val headerSize = 8 + if (hasEnvelope) 32 else 0
        val header = ByteBuffer.allocate(headerSize).order(ByteOrder.LITTLE_ENDIAN).apply {
            put('G'.code.toByte()); put('P'.code.toByte()); put(0)
            // Bit 0 marks little endian and bits 1-3 hold envelope code 1, so 3 means envelope
            // present and 1 means none.
            put((if (hasEnvelope) 3 else 1).toByte())
            putInt(srsId)
            if (hasEnvelope) putDouble(coords.first.min()).putDouble(coords.first.max())
                .putDouble(coords.second.min()).putDouble(coords.second.max())
        }
        val points = anillos.sumOf { it.size }
        // The 9 bytes are order, type and one count, with 4 more per ring, so a point allocates 29
        // bytes but writes 21.
        val wkb = ByteBuffer.allocate(9 + anillos.size * 4 + points * 16).order(ByteOrder.LITTLE_ENDIAN).apply {
            put(1); putInt(tipoWkb(tipo))
            if (tipo == "Point") {
                anillos.first().first().let { putDouble(it[0]).putDouble(it[1]) }
            } else if (tipo == "LineString") {
                putInt(anillos.first().size)
                anillos.first().forEach { putDouble(it[0]).putDouble(it[1]) }
            } else {
                putInt(anillos.size)
                anillos.forEach { anillo ->
                    putInt(anillo.size)
                    anillo.forEach { putDouble(it[0]).putDouble(it[1]) }
                }
            }
        }
        // Only the bytes up to position() are copied, since the buffer is sized for the polygon
        // layout.
        return ByteArrayOutputStream().apply { write(header.array()); write(wkb.array(), 0, wkb.position()) }.toByteArray()
    }
}
