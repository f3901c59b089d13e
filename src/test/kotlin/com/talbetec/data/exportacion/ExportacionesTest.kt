package com.talbetec.data.exportacion

import com.talbetec.data.AppSnapshot
import com.talbetec.data.CensoDbfExport
import com.talbetec.data.DbfReader
import com.talbetec.data.GeoPoint
import com.talbetec.data.InventoryTree
import java.io.File
import java.nio.file.Files
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ExportacionesTest {
    private val rodal = EntidadExportable(
        capa = "Rodales", nombre = "Rodal 1", descripcion = "", tipo = "Polygon",
        anillos = listOf(listOf(GeoPoint(14.5, -90.5), GeoPoint(14.5, -90.499), GeoPoint(14.501, -90.499), GeoPoint(14.5, -90.5))),
        campos = mapOf("especie" to "=1+1"), colorHex = "#00FF00", areaHa = 1.2, longitudKm = null,
    )

    @Test
    fun `geopackage, dxf, gpx y csv llevan la entidad`() {
        val gpkg = Files.createTempFile("capas", ".gpkg").toFile()
        DriverManager.getConnection("jdbc:sqlite:${gpkg.path}").use { c ->
            val sql = object : EscritorGeoPackage.Sql {
                override fun ejecutar(sql: String) { c.createStatement().use { it.execute(sql) } }
                override fun insertar(sql: String, valores: List<Any?>) {
                    c.prepareStatement(sql).use { p -> valores.forEachIndexed { i, v -> p.setObject(i + 1, v) }; p.executeUpdate() }
                }
            }
            val r = EscritorGeoPackage.escribir(sql, listOf(rodal), "EPSG:32615")
            assertEquals(1, r.entidades)
            val tabla = c.createStatement().executeQuery("SELECT table_name FROM gpkg_contents").use { it.next(); it.getString(1) }
            assertEquals(1, c.createStatement().executeQuery("SELECT COUNT(*) FROM \"$tabla\"").use { it.next(); it.getInt(1) })
        }
        val dxf = String(EscritorDxf.escribir(listOf(rodal), "EPSG:32615").bytes, Charsets.ISO_8859_1)
        assertTrue("POLYLINE" in dxf && "EOF" in dxf)
        assertTrue("<trkseg>" in EscritorGpx.escribir(listOf(rodal), "Rodales"))
        val csv = EscritorCsv.escribir(listOf(rodal), "EPSG:4326")
        // Una celda que la hoja de cálculo tomaría por fórmula sale con apóstrofo.
        assertTrue("Rodal 1" in csv && "'=1+1" in csv, csv)
    }

    @Test
    fun `el censo sale en tablas dbf que se vuelven a leer`() {
        val arboles = (1..3).map { InventoryTree(projectId = "p", headerId = "h", numero = it, especie = "PINUOO", dap = 20.0 + it, alt = 15.0 + it, clase = 3) }
        val tablas = CensoDbfExport.construir(AppSnapshot(), arboles)
        val dir = Files.createTempDirectory("censo").toFile()
        val leidas = tablas.map { (nombre, bytes) -> nombre to DbfReader.leer(File(dir, nombre).apply { writeBytes(bytes) }) }
        val deArboles = leidas.single { it.first.contains("arbol", ignoreCase = true) }.second!!
        assertEquals(3, deArboles.filas.size)
    }
}
