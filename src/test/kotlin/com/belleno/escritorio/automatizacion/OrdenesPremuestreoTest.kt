/*
 * Works through a presampling inventory with the `inventario.*`, `parcela.*`, `conteo.*`,
 * `arbol_tipo.*`, `ecuacion.*` and `calculo.*` commands. The tests set and adjust counts per
 * class, check that a failed batch load leaves the plot unchanged, switch a species' equation
 * between catalogue, hand-written and automatic, reject malformed formulas, and calculate several
 * plots. The calculated inventory is then exported to PDF and a workbook, and one test shows a
 * stratum whose own curve cannot be fitted still gives a result.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.automatizacion.Ordenes.bien
import com.belleno.escritorio.automatizacion.Ordenes.campo
import com.belleno.escritorio.automatizacion.Ordenes.falla
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** `inventario.*`, `parcela.*` y `conteo.*`: el premuestreo y sus conteos por clase. */
class OrdenesPremuestreoTest {

    @Test
    fun `una parcela cuenta arboles por clase, se corrige y se lista`() = Ordenes.conDatos {
        val inv = "inventario" to "Premuestreo de prueba"
        bien("inventario.crear", "nombre" to "Premuestreo de prueba", "area_total_ha" to 30.0)
        bien("parcela.crear", inv, "numero" to 1)
        // `fijar` sets the count for class 14 to 5.
        bien("conteo.fijar", inv, "parcela" to 1, "especie" to "PIN", "clase" to 14, "arboles" to 5)
        // `sumar` adds to the existing count, so −2 leaves 5 − 2 = 3.
        bien("conteo.sumar", inv, "parcela" to 1, "especie" to "PIN", "clase" to 14, "arboles" to -2)
        val conteos = bien("conteo.listar", inv, "parcela" to 1) as Valor.Tabla
        // Only one row exists, and its first two columns are plot 1 and species PIN.
        assertEquals(listOf(listOf(Valor.Entero(1), Valor.Texto("PIN"))), conteos.filas.map { it.take(2) })
        assertEquals(Valor.Entero(3), conteos.filas.single()[3])

        // Asking for plot 9 fails with a message naming the inventory and the missing plot.
        val mensaje = falla("conteo.listar", inv, "parcela" to 9)
        assertTrue(mensaje.startsWith("El inventario \"Premuestreo de prueba\" no tiene la parcela 9."), mensaje)
    }

    @Test
    fun `una carga de conteo o de arboles tipo que falla deja la parcela como estaba`() = Ordenes.conDatos {
        val inv = "inventario" to "Cargas de prueba"
        bien("inventario.crear", "nombre" to "Cargas de prueba")
        bien("parcela.crear", inv, "numero" to 1)
        // The lists are paired by position: class 10 gets 4 trees and class 12 gets 6.
        bien("conteo.cargar", inv, "parcela" to 1, "especie" to "PIN", "clases" to listOf(10, 12), "arboles" to listOf(4, 6))
        // This load is rejected because of class 5.
        falla("conteo.cargar", inv, "parcela" to 1, "especie" to "PIN", "clases" to listOf(10, 5), "arboles" to listOf(1, 2))
        val conteos = bien("conteo.listar", inv, "parcela" to 1) as Valor.Tabla
        // The counts are still 4 and 6, so the rejected load changed nothing.
        assertEquals(listOf(Valor.Entero(4), Valor.Entero(6)), conteos.filas.map { it[3] })

        bien("arbol_tipo.cargar", inv, "parcela" to 1, "especie" to "PIN", "dap" to listOf(20.0, 24.0), "altura" to listOf(14.0, 16.0))
        // The DAP of −1 makes the whole load fail, so the first pair is not stored either.
        falla("arbol_tipo.cargar", inv, "parcela" to 1, "especie" to "PIN", "dap" to listOf(22.0, -1.0), "altura" to listOf(15.0, 16.0))
        assertEquals(2, (bien("arbol_tipo.listar", inv, "parcela" to 1) as Valor.Tabla).filas.size)
    }

    /** La ecuación de la especie en la tabla de `ecuacion.listar`: fórmula y si se eligió a mano. */
    private fun ecuacion(inv: Pair<String, Any>): List<Valor> =
        (bien("ecuacion.listar", inv) as Valor.Tabla).filas.single().let { listOf(it[2], it[3]) }

    @Test
    fun `una especie toma una ecuacion del catalogo o escrita a mano y vuelve a la automatica`() = Ordenes.conDatos {
        val inv = "inventario" to "Ecuaciones de prueba"
        bien("inventario.crear", "nombre" to "Ecuaciones de prueba")
        bien("parcela.crear", inv, "numero" to 1)
        bien("conteo.fijar", inv, "parcela" to 1, "especie" to "PINUOO", "clase" to 20, "arboles" to 4)
        // The default equation is marked as not chosen by hand.
        val automatica = ecuacion(inv)
        assertEquals(Valor.Booleano(false), automatica[1])

        val catalogo = bien("ecuacion.catalogo", "texto" to "oocarpa") as Valor.Tabla
        val id = catalogo.filas.first()[0] as Valor.Texto
        // The first catalogue match for "oocarpa" is fixed by its id.
        bien("ecuacion.fijar", inv, "especie" to "PINUOO", "id" to id.v)
        // The species now uses the formula in column 7 of that catalogue row and is marked as
        // chosen by hand.
        assertEquals(listOf(catalogo.filas.first()[7], Valor.Booleano(true)), ecuacion(inv))

        // A formula with the unknown variable Z is rejected with a message that names it.
        assertTrue("No reconocemos «Z»" in falla("ecuacion.escribir", inv, "especie" to "PINUOO", "formula" to "0.00007*D^2*Z"))
        bien("ecuacion.escribir", inv, "especie" to "PINUOO", "formula" to "0.00007*D^2*H")
        assertEquals(listOf(Valor.Texto("0.00007*D^2*H"), Valor.Booleano(true)), ecuacion(inv))
        // `restablecer` brings back exactly the automatic equation read at the start.
        bien("ecuacion.restablecer", inv, "especie" to "PINUOO")
        assertEquals(automatica, ecuacion(inv))
    }

    @Test
    fun `dos numeros seguidos sin operador no se aceptan como un solo coeficiente`() = Ordenes.conDatos {
        val inv = "inventario" to "Numeros seguidos"
        bien("inventario.crear", "nombre" to "Numeros seguidos")
        bien("parcela.crear", inv, "numero" to 1)
        bien("conteo.fijar", inv, "parcela" to 1, "especie" to "PINUOO", "clase" to 20, "arboles" to 4)
        // The space between 0.00007 and 2 is not taken as part of one number, so the formula is
        // rejected.
        assertTrue("dos números seguidos" in falla("ecuacion.escribir", inv, "especie" to "PINUOO", "formula" to "0.00007 2*D^2*H"))
    }

    @Test
    fun `tres parcelas con conteo y arboles tipo se calculan y dan su PDF y su libro`() = Ordenes.conDatos { datos ->
        val inv = "inventario" to "Calculo de prueba"
        // The inventory covers 40 ha in total.
        bien("inventario.crear", "nombre" to "Calculo de prueba", "area_total_ha" to 40.0)
        for (n in 1..3) {
            // Every plot is 500 m² and belongs to stratum A.
            bien("parcela.crear", inv, "numero" to n, "area_m2" to 500.0, "estrato" to "A")
            bien("conteo.cargar", inv, "parcela" to n, "especie" to "PINUOO",
                "clases" to listOf(10, 20, 30), "arboles" to listOf(3 + n, 5, 2))
            // The second sample tree differs per plot (DAP 23, 24, 25), so the DAPs vary.
            bien("arbol_tipo.cargar", inv, "parcela" to n, "especie" to "PINUOO",
                "dap" to listOf(12.0, 22.0 + n), "altura" to listOf(9.0, 15.0 + n))
        }
        val r = bien("calculo.premuestreo", inv)
        assertEquals(Valor.Entero(3), campo(r, "parcelas"))
        assertEquals(3, (bien("calculo.parcelas", inv) as Valor.Tabla).filas.size)
        // Asking for the distribution of a stratum with no plots fails with a message naming it.
        assertTrue("no tiene parcelas del estrato \"Z\"" in falla("calculo.distribucion", inv, "estrato" to "Z"))

        val pdf = File(datos, "informes/premuestreo.pdf")
        bien("informe.pdf", inv, "destino" to pdf.path)
        // A PDF file starts with the bytes "%PDF".
        assertEquals("%PDF", pdf.readBytes().copyOf(4).decodeToString())
        val libro = File(datos, "premuestreo.xlsx")
        bien("informe.excel", inv, "destino" to libro.path)
        // A workbook is a ZIP archive, so it starts with "PK".
        assertEquals("PK", libro.readBytes().copyOf(2).decodeToString())
    }

    @Test
    fun `un estrato cuya curva propia no se ajusta toma la del conjunto y el calculo sale`() = Ordenes.conDatos {
        val inv = "inventario" to "Estrato sin curva"
        bien("inventario.crear", "nombre" to "Estrato sin curva")
        for (n in 1..4) {
            // Plots 1 and 2 form stratum A, and plots 3 and 4 form stratum B.
            val estrato = if (n <= 2) "A" else "B"
            bien("parcela.crear", inv, "numero" to n, "area_m2" to 500.0, "estrato" to estrato)
            bien("conteo.cargar", inv, "parcela" to n, "especie" to "PINUOO",
                "clases" to listOf(10, 20, 30), "arboles" to listOf(3 + n, 5, 2))
            // Los árboles tipo del estrato B tienen todos el mismo DAP: su curva no se puede ajustar.
            val daps = if (estrato == "A") listOf(12.0, 22.0 + n) else listOf(20.0, 20.0)
            bien("arbol_tipo.cargar", inv, "parcela" to n, "especie" to "PINUOO",
                "dap" to daps, "altura" to listOf(9.0 + n, 15.0 + n))
        }
        // Each stratum is given 20 ha before the calculation.
        for (e in listOf("A", "B")) bien("inventario.superficie", inv, "hectareas" to 20.0, "estrato" to e)
        // All four plots go into the calculation, including the two from stratum B.
        assertEquals(Valor.Entero(4), campo(bien("calculo.premuestreo", inv), "parcelas"))
    }
}
