/*
 * Runs one order from each family that needs no inventory built first. Each order goes through
 * Ordenes.bien inside Ordenes.conDatos, whose block receives the data folder the tests write their
 * input files into. Results are read as Valor tables by row and column, or as records field by
 * field with Ordenes.campo. The growth tests write small semicolon-separated remeasurement files
 * and check how crecimiento.importar reads tree states, diameters and plot areas.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.automatizacion.Ordenes.bien
import com.belleno.escritorio.automatizacion.Ordenes.campo
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Una orden de cada una de las familias que no piden armar un inventario antes. */
class OrdenesVariasTest {

    @Test
    fun `especie busca en el catalogo comercial y ajusta la curva de altura`() = Ordenes.conDatos {
        val halladas = bien("especie.buscar", "texto" to "oocarpa") as Valor.Tabla
        // Column 0 of each hit holds the species code from the commercial catalogue.
        assertTrue(halladas.filas.any { it[0] == Valor.Texto("PINUOO") })
        // Alturas hechas con H = 1,3 + 0,7·D - 0,003·D²: el modelo parabólico las recobra.
        val daps = listOf(12.0, 18.0, 25.0, 33.0, 40.0)
        // With modelo 2 the fit returns a as the linear coefficient and b as the quadratic one.
        // For D = 12 the generated height is 1.3 + 8.4 - 0.432 = 9.268.
        val curva = bien("especie.altura", "dap" to daps, "altura" to daps.map { 1.3 + 0.7 * it - 0.003 * it * it }, "modelo" to 2)
        assertEquals(0.7, (campo(curva, "a") as Valor.Numero).v, 1e-6)
        assertEquals(-0.003, (campo(curva, "b") as Valor.Numero).v, 1e-6)
    }

    @Test
    fun `crecimiento crea un estudio y lo lista`() = Ordenes.conDatos {
        bien("crecimiento.crear", "nombre" to "Crecimiento de prueba")
        val estudios = bien("crecimiento.estudios") as Valor.Tabla
        assertTrue(estudios.filas.any { it[0] == Valor.Texto("Crecimiento de prueba") })
    }

    @Test
    fun `crecimiento no vuelve a contar como muerto al arbol que ya lo estaba`() = Ordenes.conDatos { datos ->
        bien("crecimiento.crear", "nombre" to "Mortalidad")
        // Tree 1 is alive at the first measurement and dead at the next two. Tree 2 is alive at
        // all three.
        val csv = File(datos, "remediciones.csv").apply { writeText(
            "parcela;arbol;anio;dap;estado\nP1;1;2015;20;vivo\nP1;1;2020;21;muerto\nP1;1;2025;21;muerto\n" +
                "P1;2;2015;25;vivo\nP1;2;2020;27;vivo\nP1;2;2025;29;vivo\n") }
        bien("crecimiento.importar", "archivo" to csv.path, "superficie_m2" to 1000.0)
        val intervalos = bien("crecimiento.intervalos") as Valor.Tabla
        // De 2020 a 2025 solo el árbol 2 sigue vivo; el 1 murió en el intervalo anterior.
        val segundo = intervalos.filas.single { it[1] == Valor.redondo(2020.0, 2) }
        // Columns 4 to 6 must read 1, 1 and 0. Counting tree 1 as dead a second time would change
        // these counts.
        assertEquals(listOf(Valor.de(1), Valor.de(1), Valor.de(0)), segundo.subList(4, 7))
    }

    @Test
    fun `crecimiento lee el DAP con marca de pulgadas sin juntar las filas`() = Ordenes.conDatos { datos ->
        bien("crecimiento.crear", "nombre" to "Pulgadas")
        val csv = File(datos, "remediciones.csv").apply { writeText(
            "parcela;arbol;anio;dap\nP1;1;2015;20\"\nP1;2;2015;25\nP1;1;2020;22\nP1;2;2020;27\n") }
        val leido = bien("crecimiento.importar", "archivo" to csv.path, "superficie_m2" to 1000.0)
        assertEquals(Valor.de(4), campo(leido, "mediciones_añadidas"))
    }

    @Test
    fun `crecimiento toma la superficie de la parcela escrita en metros cuadrados`() = Ordenes.conDatos { datos ->
        bien("crecimiento.crear", "nombre" to "Superficie")
        val csv = File(datos, "remediciones.csv").apply { writeText(
            "parcela;arbol;anio;dap;area\nP1;1;2015;20;1000 m²\nP1;1;2020;22;1000 m²\n") }
        val leido = bien("crecimiento.importar", "archivo" to csv.path)
        // Zero plots without area means "1000 m²" was read as a number.
        assertEquals(Valor.de(0), campo(leido, "parcelas_sin_superficie"))
    }

    @Test
    fun `archivo respalda los almacenes en la carpeta pedida`() = Ordenes.conDatos { datos ->
        bien("inventario.crear", "nombre" to "Para respaldar")
        val carpeta = File(datos, "respaldos-aparte")
        // The returned record's archivo field is the backup path. The file must sit directly in
        // the requested folder and must not be empty.
        val copia = bien("archivo.respaldo", "carpeta" to carpeta.path)
        val archivo = File((campo(copia, "archivo") as Valor.Texto).v)
        assertEquals(carpeta.absoluteFile, archivo.absoluteFile.parentFile)
        assertTrue(archivo.length() > 0)
    }

    @Test
    fun `cartostudio lista las plantillas de una categoria`() = Ordenes.conDatos { datos ->
        val planes = bien("cartostudio.plantillas", "categoria" to "planes") as Valor.Tabla
        assertTrue(planes.filas.isNotEmpty())
        // Column 2 of each template row holds its category.
        assertTrue(planes.filas.all { it[2] == Valor.Texto("planes") })

        // Las sugerencias automáticas se aplican con aplicar escrito como lo escribe su ayuda.
        val rodales = File(datos, "rodales.geojson").apply { writeText("""{"type":"FeatureCollection","features":[{"type":"Feature",
            "properties":{"rodal":"R1"},"geometry":{"type":"Polygon","coordinates":[[[-87.2,14.1],[-87.19,14.1],[-87.19,14.11],[-87.2,14.1]]]}}]}""") }
        // The file holds one closed triangular stand, and the first column of the only import row
        // names the layer passed to crear_mapa.
        val capa = (bien("cartostudio.importar", "ruta" to rodales.path) as Valor.Tabla).filas.single()[0]
        val mapa = campo(bien("cartostudio.crear_mapa", "capas" to listOf(capa)), "id")
        // aplicar is written with the accent, the same way its help text writes it. After
        // applying, columns 3 and 4 of each suggestion row must match.
        val sugerencias = bien("cartostudio.sugerencias", "mapa" to mapa, "aplicar" to "automáticas") as Valor.Tabla
        assertTrue(sugerencias.filas.all { it[3] == it[4] }, sugerencias.filas.toString())
    }

    @Test
    fun `validacion recalcula los casos de R`() = Ordenes.conDatos {
        val r = bien("validacion.ejecutar")
        // Both totals are pinned exactly, so any change in the cases compared or in their results
        // fails here.
        assertEquals(Valor.Entero(95), campo(r, "magnitudes"))
        assertEquals(Valor.Entero(94), campo(r, "coinciden"))
    }
}
