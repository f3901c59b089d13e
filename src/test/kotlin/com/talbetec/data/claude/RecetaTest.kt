/*
 * Runs JSON recipes against a census table built from four in-memory trees, through a source that
 * only knows the name censo. One test chains table, filter, group and sort steps and checks counts
 * and basal area. The other checks that malformed steps and unknown tables raise
 * ArgumentoInvalido.
 */
package com.talbetec.data.claude

import com.talbetec.data.InventoryTree
import org.json.JSONArray
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class RecetaTest {
    private val arboles = listOf("PINUOO" to 30.0, "PINUOO" to 40.0, "CEDRODO" to 25.0, "CEDRODO" to 12.0)
        .mapIndexed { i, (esp, dap) -> InventoryTree(projectId = "p", headerId = "h", numero = i + 1, especie = esp, dap = dap) }
    /**
     * Any other table name throws ArgumentoInvalido, which the second test relies on.
     */
    private val fuente = RecetaParaClaude.Fuente { nombre, _ ->
        if (nombre == "censo") TablasParaRecetas.censo(arboles) else throw ArgumentoInvalido("no existe $nombre")
    }

    @Test
    fun `una receta filtra, agrupa y ordena la tabla del censo`() {
        val pasos = JSONArray("""[
            {"tabla": "censo"},
            {"filtrar": "dap_cm >= 20"},
            {"agrupar": {"por": "especie", "medidas": [{"funcion": "n"}, {"funcion": "suma", "de": "g_m2", "columna": "g"}]}},
            {"ordenar": "especie"}
        ]""")
        val t = RecetaParaClaude.correr(pasos, fuente)
        // The filter drops the 12 cm CEDRODO, leaving one CEDRODO and two PINUOO; sorting by
        // species puts CEDRODO first.
        assertEquals(listOf("CEDRODO", "PINUOO"), t.filas.map { it[t.exigir("especie")] })
        assertEquals(listOf(1, 2), t.filas.map { (it[t.exigir("n")] as Number).toInt() })
        val g = t.filas[1][t.exigir("g")] as Number
        // Basal area per tree is π/40 000·d² in m² with d in cm; for the 30 and 40 cm pines, π/40
        // 000·2 500 ≈ 0.19635 m².
        assertEquals(Math.PI / 40_000 * (30.0 * 30 + 40.0 * 40), g.toDouble(), 1e-6)
        // ejecutar takes the steps and a title in one object and returns text beginning with that
        // title.
        val texto = RecetaParaClaude.ejecutar(JSONObject().put("pasos", pasos).put("titulo", "Por especie"), fuente)
        assertTrue(texto.startsWith("Por especie"), texto)
    }

    @Test
    fun `un paso con dos verbos o una tabla desconocida se rechaza con su numero`() {
        // A single step carrying both tabla and limitar is rejected.
        val doble = JSONArray("""[{"tabla": "censo", "limitar": 2}]""")
        assertFailsWith<ArgumentoInvalido> { RecetaParaClaude.correr(doble, fuente) }
        val e = assertFailsWith<ArgumentoInvalido> { RecetaParaClaude.correr(JSONArray("""[{"tabla": "mapa"}]"""), fuente) }
        // The message names the failing step by its 1-based position and its verb.
        assertTrue(e.message!!.startsWith("Paso 1 (tabla)"), e.message)
    }
}
