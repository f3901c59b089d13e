/*
 * Builds small dBASE III tables byte by byte in temporary folders and checks what Inventario and
 * Auditor read back from them. The private dbf helper writes the header, then one 32-byte
 * descriptor per field, the 0x0D terminator, the records and the 0x1A end byte. Both tests call it
 * before the code under test runs. The first test covers listing the tables, a file that is not a
 * table, and field descriptions. The second links four tables and checks the audit totals for one
 * sale.
 */
package com.belleno.escritorio.datos

import com.belleno.escritorio.analisis.Auditor
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

/** `<carpeta>` y `<carpeta> <tabla>`: las tablas .DBF de una carpeta y los campos de una tabla. */
class InventarioTest {

    /** Una tabla dBASE III: campos (nombre, tipo, largo, decimales) y registros; "*" delante marca uno borrado. */
    private fun dbf(archivo: File, campos: List<Pair<String, Triple<Char, Int, Int>>>, registros: List<List<String>>) {
        // Record length is one flag byte plus the field widths: for ESPECIE(10) and DAP(6) it is 1
        // + 10 + 6 = 17.
        val largo = 1 + campos.sumOf { it.second.second }
        // Header size is the 32-byte prefix, 32 bytes per field descriptor and one terminator
        // byte: two fields give 32 + 64 + 1 = 97.
        val cabecera = 32 + 32 * campos.size + 1
        val b = java.io.ByteArrayOutputStream()
        // Writes a 16-bit value low byte first, the byte order dBASE headers use.
        fun corto(n: Int) { b.write(n and 0xFF); b.write(n shr 8 and 0xFF) }
        // The record count fills a 32-bit field, with corto(0) as its high half, followed by
        // header size, record length and 20 reserved bytes.
        b.write(byteArrayOf(3, 126, 1, 1)); corto(registros.size); corto(0); corto(cabecera); corto(largo); b.write(ByteArray(20))
        for ((nombre, t) in campos) {
            // copyOf pads or cuts the name to exactly 11 bytes, followed by the type letter and
            // four reserved bytes.
            b.write(nombre.toByteArray().copyOf(11)); b.write(t.first.code); b.write(ByteArray(4))
            // Width and decimals take one byte each, since ByteArrayOutputStream.write(Int) keeps
            // only the low byte.
            b.write(t.second); b.write(t.third); b.write(ByteArray(14))
        }
        b.write(0x0D)
        for (r in registros) {
            // Only the first value of a record decides the deletion flag; the star is then
            // stripped from every value.
            val borrado = r.first().startsWith("*")
            b.write(if (borrado) '*'.code else ' '.code)
            r.forEachIndexed { i, v ->
                val (tipo, ancho, _) = campos[i].second
                val texto = v.removePrefix("*")
                // Numeric fields are right-aligned with spaces and all others left-aligned, each
                // to its declared width.
                b.write((if (tipo == 'N') texto.padStart(ancho) else texto.padEnd(ancho)).toByteArray())
            }
        }
        b.write(0x1A)
        archivo.writeBytes(b.toByteArray())
    }

    @Test
    fun `lista las tablas con sus filas y borradas, marca la ilegible y da los campos con un ejemplo`() {
        val carpeta = createTempDirectory("venta").toFile()
        dbf(
            File(carpeta, "ARBOLES.DBF"),
            listOf("ESPECIE" to Triple('C', 10, 0), "DAP" to Triple('N', 6, 1)),
            listOf(listOf("PINUOO", "35.5"), listOf("*PINUCA", "20.0"), listOf("PINUCA", "41.2")),
        )
        // Has the .dbf extension but no table layout, so it must still be listed and marked as not
        // readable.
        File(carpeta, "rota.dbf").writeText("no es una tabla")

        val tablas = Inventario.tablasDe(carpeta)
        assertEquals(listOf("ARBOLES.DBF", "rota.dbf"), tablas.map { it.nombre })
        val arboles = tablas[0]
        // Three records are written but one is starred, giving two live rows and one deleted;
        // campos is the number of fields.
        assertEquals(listOf(2, 1, 2), listOf(arboles.filas, arboles.borradas, arboles.campos))
        assertEquals("ESPECIE(C), DAP(N)", arboles.primerosCampos)
        assertEquals(false, tablas[1].legible)

        // The table is named in lower case and without extension, and each sample value comes from
        // the first live record.
        val campos = Inventario.camposDe(carpeta, "arboles")
        assertEquals(
            listOf(Inventario.FilaCampo("ESPECIE", "C", 10, 0, "PINUOO"), Inventario.FilaCampo("DAP", "N", 6, 1, "35.5")),
            campos,
        )
        carpeta.deleteRecursively()
    }

    /** `<carpeta> auditar`: cada árbol se recalcula y se compara con su VOLTOT guardado. */
    @Test
    fun `la auditoria cuenta los iguales, suma el desvio y aparta los arboles sin datos`() {
        val carpeta = createTempDirectory("auditar").toFile()
        // c makes a character field of the given width; n is a numeric field 10 wide with 4
        // decimals.
        val c = { ancho: Int -> Triple('C', ancho, 0) }
        val n = Triple('N', 10, 4)
        dbf(File(carpeta, "VENTAS.DBF"), listOf("VENTA_ID" to c(4), "NOMBRE" to c(10)), listOf(listOf("V1", "Norte")))
        dbf(File(carpeta, "UNIDADES.DBF"), listOf("VENTA_ID" to c(4), "UNIDAD_ID" to c(4), "ESPECIE_ID" to c(4)), listOf(listOf("V1", "U1", "E1")))
        dbf(File(carpeta, "ESPECIES.DBF"), listOf("ESPECIE_ID" to c(4), "MODELO1" to c(20)), listOf(listOf("E1", "0.0001*D*D*H")))
        // Sin curva en la unidad, la altura es la anotada: 0.0001 * 30 * 30 * 20 = 1.8 m3.
        val campos = listOf("VENTA_ID" to c(4), "UNIDAD_ID" to c(4), "ESPECIE_ID" to c(4), "DAP" to n, "ALTURA" to n, "VOLTOT" to n)
        // Row 1 matches its stored volume and row 2 is 0.5 off. Row 3 points to unit U9, which
        // UNIDADES.DBF lacks, so it has no data.
        dbf(File(carpeta, "ARBOLES.DBF"), campos, listOf(
            listOf("V1", "U1", "E1", "30", "20", "1.8"),
            listOf("V1", "U1", "E1", "30", "20", "2.3"),
            listOf("V1", "U9", "E1", "30", "20", "1.8"),
        ))

        val venta = Auditor.analizar(carpeta)!!.filas.single()
        assertEquals(listOf("V1", "Norte"), listOf(venta.venta, venta.nombre))
        // Three trees in all: one equal, one without data, and the 2.3 row counted as neither.
        assertEquals(listOf(3, 1, 1), listOf(venta.arboles, venta.iguales, venta.sinDatos))
        // The deviation is the gap between the stored 2.3 and the recalculated 1.8, that is 0.5.
        assertEquals(0.5, venta.desvio, 1e-9)
        carpeta.deleteRecursively()
    }
}
