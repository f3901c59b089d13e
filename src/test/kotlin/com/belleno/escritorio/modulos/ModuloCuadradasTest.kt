/*
 * Runs one check for square, circular and census inventories. Each case creates its data through
 * Ordenes commands inside conDatos, opens the inventory and presses "Calcular inventario". It then
 * looks only at the result tables whose rows changed. For the plot kinds, porParcela expects a
 * table whose first two columns are exactly plot 1 with 2 trees and plot 2 with 2 trees.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.automatizacion.Ordenes
import com.belleno.escritorio.automatizacion.Ordenes.bien
import com.belleno.escritorio.modulos.censo.ModuloCenso
import com.belleno.escritorio.modulos.circulares.ModuloCirculares
import com.belleno.escritorio.modulos.cuadradas.ModuloCuadradas
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.Resultados
import java.awt.Component
import kotlin.test.Test
import kotlin.test.assertTrue

/** Cuadradas, circulares y censo: «Calcular inventario» del inventario abierto pinta su informe. */
class ModuloCuadradasTest {

    @Test
    fun `calcular un inventario cuadrado pone cada parcela en el informe`() = Ordenes.conDatos {
        bien("cuadrada.crear", "nombre" to "Cuadrado en pantalla", "lado_m" to 20.0)
        arboles("cuadrada", "Cuadrado en pantalla")
        InventariosCuadrados.abrir(InventariosCuadrados.buscar("Cuadrado en pantalla"))
        porParcela(calcular(ModuloCuadradas(BarraEstado()).componente()))
    }

    @Test
    fun `calcular un inventario circular pone cada parcela en el informe`() = Ordenes.conDatos {
        // A radius of 11.28 m gives π·11.28² ≈ 399.7 m², about the same area as the 20 m square's
        // 400 m².
        bien("circular.crear", "nombre" to "Circular en pantalla", "radio_m" to 11.28)
        arboles("circular", "Circular en pantalla")
        InventariosCirculares.abrir(InventariosCirculares.buscar("Circular en pantalla"))
        porParcela(calcular(ModuloCirculares(BarraEstado()).componente()))
    }

    @Test
    fun `calcular un censo pone sus arboles en el informe`() = Ordenes.conDatos {
        val inv = "inventario" to "Censo en pantalla"
        bien("censo.crear", "nombre" to "Censo en pantalla", "area_ha" to 2.0)
        // A census of three PINUOO trees on 2 ha with the automatic equation turned off. The
        // expected row is "Unidad 1" with 3 in its third column.
        bien("censo.editar", inv, "ecuacion_automatica" to false)
        bien(
            "censo.arboles_cargar", inv, "especie" to listOf("PINUOO"),
            "dap" to listOf(30.0, 40.0, 50.0), "altura" to listOf(15.0, 18.0, 20.0),
        )
        InventariosCenso.abrir(InventariosCenso.buscar("Censo en pantalla"))
        val informe = calcular(ModuloCenso(BarraEstado()).componente())
        // La tabla de la unidad: nombre, superficie, árboles.
        assertTrue(informe.any { t -> t.any { it[0] == "Unidad 1" && it[2] == "3" } }, "$informe")
    }

    /**
     * Command names are built from familia, for example "cuadrada.parcela_crear". Plots 1 and 2
     * each get two trees, which is the 2 that porParcela looks for.
     */
    private fun arboles(familia: String, nombre: String) {
        for (n in 1..2) {
            bien("$familia.parcela_crear", "inventario" to nombre, "numero" to n)
            bien(
                "$familia.arboles_cargar", "inventario" to nombre, "parcela" to n, "especie" to listOf("PINUOO"),
                "dap" to listOf(20.0, 30.0), "altura" to listOf(12.0, 16.0),
            )
        }
    }

    /** Pulsa «Calcular inventario» y devuelve las tablas del informe que pinta. */
    private fun calcular(raiz: Component): List<List<List<String>>> {
        // Rows are captured before the click so that only tables whose contents changed are
        // returned. esperar polls for a change for up to 15 s, because the result may be painted
        // later.
        val antes = todos(raiz).filterIsInstance<Resultados>().map { filas(it) }
        pulsar(raiz, "Calcular inventario")
        val resultados = todos(raiz).filterIsInstance<Resultados>()
        esperar { resultados.map { filas(it) } != antes }
        // zip pairs tables by position, so any panel beyond the number seen before the click is
        // dropped. Only the changed tables' rows are flattened into one list of tables.
        return resultados.map { filas(it) }.zip(antes).filter { (d, a) -> d != a }.flatMap { it.first }
    }

    /** La tabla por parcela: número y árboles medidos. */
    private fun porParcela(informe: List<List<List<String>>>) =
        assertTrue(informe.any { t -> t.map { it.getOrNull(0) to it.getOrNull(1) } == listOf("1" to "2", "2" to "2") }, "$informe")
}
