package com.belleno.escritorio.datos

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

/** `<carpeta>` y `<carpeta> <tabla>`: las tablas .DBF de una carpeta y los campos de una tabla. */
class InventarioTest {

    /** Una tabla dBASE III: campos (nombre, tipo, largo, decimales) y registros; "*" delante marca uno borrado. */
    private fun dbf(archivo: File, campos: List<Pair<String, Triple<Char, Int, Int>>>, registros: List<List<String>>) {
        val largo = 1 + campos.sumOf { it.second.second }
        val cabecera = 32 + 32 * campos.size + 1
        val b = java.io.ByteArrayOutputStream()
        fun corto(n: Int) { b.write(n and 0xFF); b.write(n shr 8 and 0xFF) }
        b.write(byteArrayOf(3, 126, 1, 1)); corto(registros.size); corto(0); corto(cabecera); corto(largo); b.write(ByteArray(20))
        for ((nombre, t) in campos) {
            b.write(nombre.toByteArray().copyOf(11)); b.write(t.first.code); b.write(ByteArray(4))
            b.write(t.second); b.write(t.third); b.write(ByteArray(14))
        }
        b.write(0x0D)
        for (r in registros) {
            val borrado = r.first().startsWith("*")
            b.write(if (borrado) '*'.code else ' '.code)
            r.forEachIndexed { i, v ->
                val (tipo, ancho, _) = campos[i].second
                val texto = v.removePrefix("*")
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
        File(carpeta, "rota.dbf").writeText("no es una tabla")

        val tablas = Inventario.tablasDe(carpeta)
        assertEquals(listOf("ARBOLES.DBF", "rota.dbf"), tablas.map { it.nombre })
        val arboles = tablas[0]
        assertEquals(listOf(2, 1, 2), listOf(arboles.filas, arboles.borradas, arboles.campos))
        assertEquals("ESPECIE(C), DAP(N)", arboles.primerosCampos)
        assertEquals(false, tablas[1].legible)

        val campos = Inventario.camposDe(carpeta, "arboles")
        assertEquals(
            listOf(Inventario.FilaCampo("ESPECIE", "C", 10, 0, "PINUOO"), Inventario.FilaCampo("DAP", "N", 6, 1, "35.5")),
            campos,
        )
        carpeta.deleteRecursively()
    }
}
