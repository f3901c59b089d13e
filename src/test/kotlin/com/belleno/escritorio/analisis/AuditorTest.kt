/*
 * Builds four small dBase tables in a temporary folder (a sale, one of its units, one species with
 * its volume model, and three trees) and runs `Auditor.analizar` on that folder. The test then
 * checks the single row for the sale: its name, how many trees it counted, which trees match their
 * stored volume, which have no data, and the deviation.
 */
package com.belleno.escritorio.analisis

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class AuditorTest {
    /** Una tabla dBase III mínima: campos de texto (C) o numéricos (N, con 4 decimales). */
    private fun dbf(archivo: File, campos: List<Pair<String, Char>>, filas: List<List<String>>) {
        // Every field is 20 bytes wide, so each record is 1 + 20 × the number of fields bytes
        // long.
        val largo = 20
        // The header is 32 fixed bytes, plus 32 bytes per field descriptor, plus one terminator
        // byte; with two fields that is 32 + 64 + 1 = 97.
        val cabecera = 32 + 32 * campos.size + 1
        // The buffer holds the header, then each row (a one-byte flag plus its fields), then one
        // end-of-file byte, so it is filled exactly to capacity.
        val b = ByteBuffer.allocate(cabecera + filas.size * (1 + largo * campos.size) + 1).order(ByteOrder.LITTLE_ENDIAN)
        // This writes a version byte, three date bytes, the record count as a little-endian int,
        // then the header length and the record length as shorts.
        b.put(3).put(126).put(1).put(1).putInt(filas.size).putShort(cabecera.toShort()).putShort((1 + largo * campos.size).toShort())
        // Bytes 12 to 31 are left as zero; the field descriptors start at offset 32.
        b.position(32)
        for ((nombre, tipo) in campos) {
            val d = ByteArray(32)
            nombre.toByteArray().copyInto(d)
            // Descriptor offset 11 holds the type letter, 16 the width and 17 the decimal count;
            // the name fills the leading bytes and must fit before offset 11.
            d[11] = tipo.code.toByte(); d[16] = largo.toByte(); d[17] = if (tipo == 'N') 4 else 0
            b.put(d)
        }
        // 0x0D closes the list of descriptors and must come right after the last one, at the
        // header length written above.
        b.put(0x0D)
        for (f in filas) {
            // A space as the first byte marks the record as not deleted.
            b.put(' '.code.toByte())
            // Numbers are right-aligned and text is left-aligned within the 20 bytes; a value
            // longer than 20 would push every later field out of place.
            f.forEachIndexed { i, v -> b.put((if (campos[i].second == 'N') v.padStart(largo) else v.padEnd(largo)).toByteArray()) }
        }
        b.put(0x1A)
        archivo.writeBytes(b.array())
    }

    @Test
    fun `la auditoria recalcula cada arbol y separa los iguales, los desvios y los que no tienen datos`() {
        val c = Files.createTempDirectory("venta").toFile()
        dbf(File(c, "VENTAS.DBF"), listOf("VENTA_ID" to 'C', "NOMBRE" to 'C'), listOf(listOf("7", "El Pinar")))
        dbf(File(c, "UNIDADES.DBF"),
            listOf("VENTA_ID" to 'C', "UNIDAD_ID" to 'C', "ESPECIE_ID" to 'C', "COEFA" to 'N', "COEFB" to 'N'),
            listOf(listOf("7", "1", "PIOO", "0.0000", "0.0000")))
        dbf(File(c, "ESPECIES.DBF"), listOf("ESPECIE_ID" to 'C', "MODELO1" to 'C'), listOf(listOf("PIOO", "0.00004*D^2*H")))
        // Sin curva, la altura es la anotada: 0,00004·30²·20 = 0,72 y 0,00004·40²·22 = 1,408.
        dbf(File(c, "ARBOLES.DBF"),
            listOf("VENTA_ID" to 'C', "UNIDAD_ID" to 'C', "ESPECIE_ID" to 'C', "DAP" to 'N', "ALTURA" to 'N', "VOLTOT" to 'N'),
            listOf(
                listOf("7", "1", "PIOO", "30.0000", "20.0000", "0.7200"),
                listOf("7", "1", "PIOO", "40.0000", "22.0000", "1.5000"),
                listOf("7", "1", "XX", "35.0000", "21.0000", "0.9000"),
            ))

        // `analizar` can return null, and `!!` makes the test fail there; `single` expects one row
        // for sale 7.
        val fila = Auditor.analizar(c)!!.filas.single()
        assertEquals("El Pinar", fila.nombre)
        // Tree one recomputes to 0.72 and matches, tree two gives 1.408 against a stored 1.5, and
        // species XX has no entry in ESPECIES, so it counts as having no data.
        assertEquals(listOf(3, 1, 1), listOf(fila.arboles, fila.iguales, fila.sinDatos))
        // The deviation is the stored value minus the recomputed one: 1.5 − 1.408 = 0.092.
        assertEquals(1.5 - 1.408, fila.desvio, 1e-9)
    }
}
