package com.talbetec.data

import java.io.File

/**
 * Lectura de una tabla `.dbf` por nombre de campo, sobre [DbfTableReader]: los campos con su tipo,
 * longitud y decimales, y cada registro activo como un mapa de campo a texto.
 */
object DbfReader {

    data class Campo(val nombre: String, val tipo: Char, val longitud: Int, val decimales: Int)

    class Tabla(
        val campos: List<Campo>,
        val filas: List<Map<String, String>>,
        /** Registros marcados como borrados, que no están en [filas]. */
        val borradas: Int,
    ) {
        /** El texto del campo en la fila [i]; un campo que no existe da "". */
        fun texto(i: Int, campo: String): String = filas[i][campo].orEmpty()

        /** El número del campo en la fila [i], o null si está vacío o no es un número. */
        fun numero(i: Int, campo: String): Double? =
            texto(i, campo).trim().replace(',', '.').toDoubleOrNull()
    }

    /**
     * Null when the file is not a DBF at all; a DBF with a damaged structure or with no active
     * record throws, as [DbfTableReader.read] does.
     */
    fun leer(archivo: File): Tabla? {
        val bytes = archivo.readBytes()
        if (!DbfTableReader.looksLikeDbf(bytes)) return null
        val tabla = DbfTableReader.read(bytes)
        val nombres = tabla.rows.first()
        // The descriptors follow the 32-byte header, 32 bytes each, in the same order as the names.
        val campos = nombres.mapIndexed { i, nombre ->
            val offset = 32 + i * 32
            Campo(
                nombre = nombre,
                tipo = (bytes[offset + 11].toInt() and 0xFF).toChar(),
                longitud = bytes[offset + 16].toInt() and 0xFF,
                decimales = bytes[offset + 17].toInt() and 0xFF,
            )
        }
        val filas = tabla.rows.drop(1).map { fila -> nombres.zip(fila).toMap() }
        val cabecera = (bytes[8].toInt() and 0xFF) or ((bytes[9].toInt() and 0xFF) shl 8)
        val largo = (bytes[10].toInt() and 0xFF) or ((bytes[11].toInt() and 0xFF) shl 8)
        val declarados = (0..3).fold(0L) { n, k -> n or ((bytes[4 + k].toLong() and 0xFF) shl (8 * k)) }
        val huecos = minOf(declarados, ((bytes.size - cabecera) / largo).toLong()).toInt()
        // Reading stops at the 0x1A end marker, as DbfTableReader does.
        val marcas = (0 until huecos).map { bytes[cabecera + it * largo].toInt() and 0xFF }.takeWhile { it != 0x1A }
        val borradas = marcas.count { it == 0x2A }
        return Tabla(campos, filas, borradas)
    }
}
