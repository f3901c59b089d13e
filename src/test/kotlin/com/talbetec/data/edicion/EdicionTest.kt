/*
 * Tests editing of layer geometry and attributes. An editing session over a small square polygon
 * must undo and redo a vertex move exactly. Two stand polygons then feed a field calculation of
 * area, an attribute table with a text filter and totals, and a rename-plus-add change to
 * attribute JSON.
 */
package com.talbetec.data.edicion

import com.talbetec.data.CalculoDeCampo
import com.talbetec.data.CambioDeCampo
import com.talbetec.data.EsquemaDeCapa
import com.talbetec.data.GeoFeature
import com.talbetec.data.GeoPoint
import com.talbetec.data.TablaDeAtributos
import com.talbetec.data.aplicarCambiosDeCampos
import com.talbetec.data.polygonGeometryJson
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class EdicionTest {
    /**
     * Four corners 0.001° apart in latitude and longitude, a small square near 14.5° N.
     */
    private val cuadro = listOf(GeoPoint(14.5, -90.5), GeoPoint(14.5, -90.499), GeoPoint(14.501, -90.499), GeoPoint(14.501, -90.5))

    @Test
    fun `la sesion mueve un vertice y lo deshace y rehace`() {
        val sesion = SesionDeEdicion(GeometriaEditable.deGeoJson(polygonGeometryJson(cuadro))!!)
        val antes = sesion.geometria().aGeoJson()
        // mover returns true for moving vertex 0; geometries before and after are compared as
        // GeoJSON text.
        assertTrue(sesion.mover(0, GeoPoint(14.4995, -90.5005)))
        val movida = sesion.geometria().aGeoJson()
        assertTrue(movida != antes)
        assertTrue(sesion.deshacer())
        // Undo must restore the exact original GeoJSON text, and redo the moved one.
        assertEquals(antes, sesion.geometria().aGeoJson())
        assertTrue(sesion.rehacer())
        assertEquals(movida, sesion.geometria().aGeoJson())
    }

    @Test
    fun `calculo de campo, tabla de atributos y cambios de esquema`() {
        // Stand A (n = 2) takes all four corners and B (n = 1) only three, a triangle half the
        // square; areaHa is set to n, giving 2 and 1 ha, and estrato to E2 and E1.
        val rodales = listOf("A" to 2, "B" to 1).map { (nombre, n) ->
            GeoFeature(id = nombre, projectId = "p", tipo = "poligono", nombre = nombre,
                geometryJson = polygonGeometryJson(cuadro.take(3 + n - 1)), areaHa = n.toDouble(),
                attributesJson = JSONObject().put("estrato", "E$n").toString())
        }
        // The area is computed from each geometry, with EPSG:32615 passed in, so the square A must
        // exceed the triangle B.
        val areas = CalculoDeCampo.calcular(CalculoDeCampo.AREA_HA, rodales, "EPSG:32615")
        assertEquals(setOf("A", "B"), areas.keys)
        assertTrue(areas.getValue("A").toDouble() > areas.getValue("B").toDouble())

        val tabla = TablaDeAtributos.de(rodales, EsquemaDeCapa.vigente(null, rodales))
        // The filter text E2 matches only A's estrato value.
        assertEquals(listOf("A"), tabla.filtrar("E2").map { it.entidadId })
        // The total equals the stored areaHa values, 2 + 1 = 3.
        assertEquals(3.0, tabla.totales(tabla.filas).areaHa)

        // Renaming estrato to rodal keeps its value E2, and the added edad field holds the text
        // 12.
        val cambiado = aplicarCambiosDeCampos(rodales[0].attributesJson,
            listOf(CambioDeCampo.Renombrar("estrato", "rodal"), CambioDeCampo.Agregar("edad", "12")))
        val json = JSONObject(cambiado)
        assertFalse(json.has("estrato"))
        assertEquals("E2", json.getString("rodal"))
        assertEquals("12", json.getString("edad"))
    }
}
