/*
 * Validates a DBF byte array and parses it into a table of trimmed strings whose first row holds
 * the field names. Structural problems are rejected with IllegalArgumentException and Spanish
 * messages. read checks the fixed header, picks a charset from byte 29 and parses the field
 * descriptors with readFields. It then walks fixed-size records from the end of the header,
 * skipping deleted ones and stopping at a 0x1A marker. looksLikeDbf repeats only the version and
 * length tests, so it never throws. All multi-byte header values are read little-endian through
 * the private extension helpers.
 */
package com.talbetec.data

import java.nio.charset.Charset

/**
 * Defensive reader for dBase III/IV compatible DBF tables.
 *
 * A valid DBF requires the complete header plus field descriptors terminated by 0x0D, at least one
 * complete data row, and a complete row for every advertised record. Structural corruption is a
 * hard import failure.
 *
 * The reader accepts dBase III/IV table versions plus FoxPro/FoxBASE/dBASE-compatible headers
 * (0x30-0x32, 0x43/0x63 variants, and 0xF5). Active records are imported; deleted records are
 * skipped. A 0x1A marker ends the record area; any other unknown marker is rejected.
 * 255 fields and 1,000,000 records is an enforced safety limit.
 */
object DbfTableReader {
    /**
     * Also the offset where readFields starts, since each field descriptor is 32 bytes too.
     */
    private const val MIN_HEADER_BYTES = 32
    private const val MAX_FIELDS = 255
    private const val MAX_RECORDS = 1_000_000L
    /**
     * Compared against the unsigned first byte, so values above 0x7F such as 0x83 can match.
     */
    private val acceptedVersions = setOf(
        0x03, 0x83, 0x8B, 0x8E, 0xF5, 0x04, 0x43, 0x63, 0x7B, 0x30, 0x31, 0x32
    )

    /**
     * Accepts some inputs that read later rejects, such as a missing 0x0D terminator or an
     * oversized record count.
     */
    fun looksLikeDbf(bytes: ByteArray): Boolean {
        if (bytes.size < MIN_HEADER_BYTES) return false
        if (bytes[0].unsigned() !in acceptedVersions) return false
        val headerLength = bytes.unsignedShort(8)
        val recordLength = bytes.unsignedShort(10)
        // headerLength must exceed 32 so a terminator byte can follow the fixed header, and one
        // full record must fit after it.
        return headerLength in 33..bytes.size && recordLength >= 2 &&
            headerLength + recordLength <= bytes.size
    }

    fun read(bytes: ByteArray): Table {
        require(bytes.size >= MIN_HEADER_BYTES) {
            "El archivo DBF está incompleto: faltan los 32 bytes de cabecera."
        }

        val version = bytes[0].unsigned()
        require(version in acceptedVersions) {
            "El archivo no usa un formato dBase III/IV compatible (versión DBF 0x${
                version.toString(16).uppercase()
            })."
        }

        // Unsigned 32-bit count held as a Long, so values above Int.MAX_VALUE are still rejected
        // before the later toInt.
        val declaredRecordCount = bytes.unsignedInt(4)
        require(declaredRecordCount <= MAX_RECORDS) {
            "El DBF declara $declaredRecordCount registros; el límite de importación es $MAX_RECORDS."
        }

        val headerLength = bytes.unsignedShort(8)
        val recordLength = bytes.unsignedShort(10)
        require(headerLength in 33..bytes.size && recordLength >= 2) {
            "La cabecera DBF tiene longitudes inválidas (cabecera=$headerLength, registro=$recordLength)."
        }
        require(headerLength + recordLength <= bytes.size) {
            "El DBF no contiene una fila de datos completa después de la cabecera."
        }

        val charset = charsetFor(bytes[29].unsigned())
        val fields = readFields(bytes, headerLength, charset)
        // One leading byte per record is the status marker. For example, fields of 10 and 5 bytes
        // need 16, and a larger recordLength leaves trailing bytes unread.
        val requiredRecordLength = 1 + fields.sumOf { it.length }
        require(requiredRecordLength <= recordLength) {
            "La definición DBF de campos requiere $requiredRecordLength bytes, pero cada registro " +
                "declara $recordLength bytes."
        }

        val rows = mutableListOf<List<String>>()
        val sourceRecordNumbers = mutableListOf<Int>()
        // Row 0 holds the names and is paired with record number 0, so both lists stay
        // index-aligned.
        rows.add(fields.map { it.name })
        sourceRecordNumbers.add(0)
        // Counts only whole records after the header. For example, 145 bytes with headerLength 97
        // and recordLength 16 give 3 slots.
        val availableRecordSlots = ((bytes.size - headerLength) / recordLength).coerceAtLeast(0)
        // Capping by the available slots keeps every recordOffset inside the array, even when the
        // declared count is larger.
        val parsedRecordCount = minOf(declaredRecordCount.toInt(), availableRecordSlots)

        for (recordIndex in 0 until parsedRecordCount) {
            val recordOffset = headerLength + recordIndex * recordLength
            val marker = bytes[recordOffset].unsigned()
            // Ends parsing without error; the truncation check below still compares the declared
            // count with the slots.
            if (marker == 0x1A) break
            // Markers 0x20 and 0 are imported as active rows.
            require(marker == 0x20 || marker == 0x2A || marker == 0) {
                "Registro DBF ${recordIndex + 1}: marca de estado 0x${marker.toString(16)} inválida."
            }
            if (marker == 0x2A) continue

            var valueOffset = recordOffset + 1
            rows.add(fields.map { field ->
                val nextOffset = valueOffset + field.length
                // Bounds each field to its own record and to the array, naming the failing field
                // in the message.
                require(nextOffset <= recordOffset + recordLength && nextOffset <= bytes.size) {
                    "Registro DBF ${recordIndex + 1}, campo ${field.name}: datos truncados."
                }
                // valueOffset advances only after decoding, so fields are read back to back in
                // descriptor order.
                decode(bytes, valueOffset, field.length, charset).also { valueOffset = nextOffset }
            })
            sourceRecordNumbers.add(recordIndex + 1)
        }

        // Runs after the loop, so an overstated count fails the import even when every readable
        // row parsed.
        require(declaredRecordCount <= availableRecordSlots) {
            "El DBF declara $declaredRecordCount registros, pero solo contiene $availableRecordSlots " +
                "completos; el archivo está truncado."
        }
        // Fails when every record was deleted or the first marker was 0x1A, leaving only the
        // header row.
        require(rows.size > 1) { "El DBF no contiene registros activos para importar." }
        return Table(rows, sourceRecordNumbers)
    }

    /**
     * rows and sourceRecordNumbers have equal length; each row after the first holds one decoded
     * value per field.
     */
    data class Table(
        val rows: List<List<String>>,
        /** One entry (0) for the header plus one-based source record numbers; deleted rows are absent. */
        val sourceRecordNumbers: List<Int>,
    )

    /**
     * length comes from one unsigned byte, so it lies in 1..255 once readFields accepts it.
     */
    private data class Field(val name: String, val type: Char, val length: Int)

    /**
     * Reads 32-byte descriptors from offset 32 until a 0x0D byte. Two fields, for example, put the
     * terminator at 96, so headerLength is 97. Reaching headerLength without a terminator fails,
     * as do blank names, zero lengths and more than 255 fields.
     */
    private fun readFields(bytes: ByteArray, headerLength: Int, charset: Charset): List<Field> {
        val result = mutableListOf<Field>()
        var offset = 32
        var terminatorFound = false
        while (offset < headerLength) {
            if (bytes[offset].unsigned() == 0x0D) {
                terminatorFound = true
                break
            }
            // Ensures the whole descriptor is present before bytes 11 and 16 of it are read.
            require(offset + 32 <= headerLength && offset + 32 <= bytes.size) {
                "La definición de campos DBF está truncada."
            }
            val name = decodeFieldName(bytes, offset, charset)
            val type = bytes[offset + 11].unsigned().toChar()
            val length = bytes[offset + 16].unsigned()
            require(name.isNotBlank()) { "La definición DBF contiene un campo sin nombre." }
            require(length > 0) { "El campo DBF '$name' tiene longitud inválida ($length)." }
            result.add(Field(name, type, length))
            require(result.size <= MAX_FIELDS) { "El DBF supera el límite de $MAX_FIELDS campos." }
            offset += 32
        }
        require(terminatorFound) { "No se encontró el terminador de campos (0x0D) en la cabecera DBF." }
        require(result.isNotEmpty()) { "El DBF no define columnas para importar." }
        return result
    }

    private fun decodeFieldName(bytes: ByteArray, offset: Int, charset: Charset): String {
        // The name spans at most 11 bytes and is cut at the first NUL; "NAME" followed by NULs
        // decodes four bytes.
        val limit = (offset until offset + 11).firstOrNull { bytes[it].toInt() == 0 } ?: offset + 11
        return String(bytes, offset, limit - offset, charset).trim()
    }

    /**
     * Strips NUL, space and 0x1A padding from both ends of the fixed-width value.
     */
    private fun decode(bytes: ByteArray, offset: Int, length: Int, charset: Charset): String =
        String(bytes, offset, length, charset).trim('\u0000', ' ', '\u001A')

    /**
     * Maps the header's language driver byte to a charset; any unlisted value falls back to
     * windows-1252.
     */
    private fun charsetFor(languageDriver: Int): Charset = when (languageDriver) {
        0x57, 0x03 -> safeCharset("windows-1252")
        0x01 -> safeCharset("IBM437")
        0x02 -> safeCharset("IBM850")
        0xC8 -> Charsets.UTF_8
        0x64 -> safeCharset("IBM852")
        0x65 -> safeCharset("IBM866")
        0x66 -> safeCharset("IBM865")
        0x68 -> safeCharset("IBM895")
        0x6A -> safeCharset("IBM737")
        0x6B -> safeCharset("IBM857")
        0x67 -> safeCharset("IBM861")
        else -> safeCharset("windows-1252")
    }

    /**
     * Falls back to ISO-8859-1 when the runtime cannot supply the named charset, so the lookup
     * itself never throws.
     */
    private fun safeCharset(name: String): Charset =
        runCatching { Charset.forName(name) }.getOrElse { Charsets.ISO_8859_1 }

    private fun Byte.unsigned() = toInt() and 0xFF
    /**
     * Little-endian: the bytes 0x61 0x00 give 97.
     */
    private fun ByteArray.unsignedShort(offset: Int) = this[offset].unsigned() or (this[offset + 1].unsigned() shl 8)
    /**
     * Built in a Long, so 0xFFFFFFFF stays positive.
     */
    private fun ByteArray.unsignedInt(offset: Int): Long =
        this[offset].unsigned().toLong() or (this[offset + 1].unsigned().toLong() shl 8) or
            (this[offset + 2].unsigned().toLong() shl 16) or (this[offset + 3].unsigned().toLong() shl 24)

}
