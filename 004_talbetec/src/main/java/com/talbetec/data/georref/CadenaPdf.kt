package com.talbetec.data.georref

import kotlin.text.Charsets

/**
 * Cadena de texto PDF. Los metadatos (/Title) pueden llegar en UTF-16 con
 * BOM. El decode respeta BOM y, sin él, cae a ISO-8859-1 (mapeo 1:1, no
 * pierde bytes).
 */
class CadenaPdf(val bytes: ByteArray) : ObjetoPdf() {
    fun texto(): String = when {
        // Decoding follows the BOM. The BOM bytes are skipped, and trailing NUL characters are
        // dropped only for the UTF-16 forms.
        bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() ->
            String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE).trimEnd('\u0000')
        bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() ->
            String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE).trimEnd('\u0000')
        bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() &&
            bytes[2] == 0xBF.toByte() ->
            String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
        else -> String(bytes, Charsets.ISO_8859_1)
    }

    override fun toString(): String = texto()
}
