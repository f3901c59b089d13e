package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.automatizacion.Ordenes.bien
import com.belleno.escritorio.automatizacion.Ordenes.campo
import com.belleno.escritorio.automatizacion.Ordenes.falla
import com.belleno.escritorio.proyecto.Inventarios
import java.io.File
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** `carbono.*` sobre el censo abierto: el resumen, el libro, el PDF y el módulo que no existe. */
class OrdenesCarbonoTest {

    @Test
    fun `el carbono del censo abierto se calcula y se exporta`() = Ordenes.conDatos { datos ->
        bien("censo.crear", "nombre" to "Censo para carbono", "area_ha" to 1.0)
        bien(
            "censo.arboles_cargar", "especie" to listOf("PINUOO"),
            "dap" to listOf(25.0, 35.0), "altura" to listOf(14.0, 19.0),
        )
        val resumen = bien("carbono.resumen", "modulo" to "censo")
        val con = (campo(resumen, "arboles_con_biomasa") as Valor.Entero).v
        val sin = (campo(resumen, "arboles_sin_biomasa") as Valor.Entero).v
        assertEquals(2L, con + sin)

        val destino = File(datos, "carbono.xlsx")
        bien("carbono.excel", "modulo" to "censo", "destino" to destino.path)
        assertTrue(destino.length() > 0)

        // El PDF lleva las mismas cifras que el resumen.
        val pdf = File(datos, "carbono.pdf")
        bien("carbono.pdf", "modulo" to "censo", "destino" to pdf.path)
        val co2e = (campo(resumen, "co2e_t") as Valor.Numero).v
        assertTrue("(${"%.3f".format(Locale.US, co2e)})" in pdf.readBytes().toString(Charsets.ISO_8859_1))

        assertTrue(falla("carbono.resumen", "modulo" to "ninguno").startsWith("módulo: se esperaba"))

        // archivo.excel lleva a hojas órdenes sin inventario y las del censo abierto, haya o no
        // uno de premuestreo abierto.
        val libro = File(datos, "ordenes.xlsx")
        Inventarios.abrir(null)
        bien("archivo.excel", "destino" to libro.path, "ordenes" to listOf("carbono.por_especie", "censo.por_especie"))
        bien("inventario.crear", "nombre" to "Premuestreo aparte")
        val hojas = bien("archivo.excel", "destino" to libro.path,
            "ordenes" to listOf("carbono.por_especie", "censo.por_especie", "parcela.listar"))
        assertEquals(Valor.Entero(3), campo(hojas, "hojas"))
    }
}
