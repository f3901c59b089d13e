/*
 * Two screen tests. The first uses Ordenes inside conDatos to create a taper study with sample
 * trees and a product list, opens both and reads the tables the modules show. The second pastes
 * two lines into a sorted two-column table and compares the model afterwards.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.automatizacion.Ordenes
import com.belleno.escritorio.automatizacion.Ordenes.bien
import com.belleno.escritorio.automatizacion.Ordenes.campo
import com.belleno.escritorio.automatizacion.Valor
import com.belleno.escritorio.modulos.ahusamiento.ModuloAhusamiento
import com.belleno.escritorio.modulos.productos.ModuloProductos
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.proyecto.ListasDeProductos
import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.TablaExcel
import com.belleno.escritorio.ui.Tema
import javax.swing.JTable
import javax.swing.RowSorter
import javax.swing.SortOrder
import javax.swing.table.DefaultTableModel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Ahusamiento y productos: la curva del estudio abierto, y el troceo de sus árboles con una lista. */
class ModuloAhusamientoTest {

    @Test
    fun `la curva del estudio y el troceo de sus tamanos salen en pantalla`() = Ordenes.conDatos {
        bien("ahusamiento.crear", "nombre" to "Ahusamiento en pantalla")
        // The number of trees the sample added, read back from the command result, is the row
        // count looked for on screen.
        val anadidos = (campo(bien("ahusamiento.ejemplo", "estudio" to "Ahusamiento en pantalla"), "anadidos") as Valor.Entero).v
        bien("productos.crear", "nombre" to "Aserradero en pantalla", "con_ejemplo" to true)
        // Opening the study and the list makes them the ones the screens below work on.
        InventariosAhusamiento.abrir(InventariosAhusamiento.buscar("Ahusamiento en pantalla"))
        ListasDeProductos.abrir(ListasDeProductos.buscar("Aserradero en pantalla"))

        val ahusamiento = ModuloAhusamiento(BarraEstado()).componente()
        pulsar(ahusamiento, "Curva y ecuación")
        // Los árboles apeados del ejemplo, uno por fila.
        assertTrue(filas(ahusamiento).any { t -> t.size.toLong() == anadidos && t.all { it[0].startsWith("EJ-") } })

        val productos = ModuloProductos(BarraEstado())
        val raiz = productos.componente()
        // alMostrar is called by hand before Calcular is pressed.
        productos.alMostrar()
        pulsar(raiz, "Calcular")
        // El árbol tipo troceado: cada troza es uno de los productos de la lista.
        val productosDeLaLista = ListasDeProductos.ejemplo().map { it.nombre }
        // Column 1 of each row in the matching table must name one of the sample products.
        assertTrue(filas(raiz).any { t -> t.isNotEmpty() && t.all { it[1] in productosDeLaLista } })
    }

    @Test
    fun `pegar rodajas al final de la grilla ordenada no pisa las que ya estaban`() {
        // La grilla de secciones: dos columnas, ordenable por el encabezado.
        val modelo = DefaultTableModel(arrayOf<Any>("Altura (m)", "Diametro (cm)"), 0)
        modelo.addRow(arrayOf<Any?>("1.3", "30"))
        modelo.addRow(arrayOf<Any?>("5", "25"))
        // Tema.tabla has to give the table a row sorter, or the next line has none to sort with.
        val tabla = JTable(modelo).also { Tema.tabla(it) }
        tabla.rowSorter.sortKeys = listOf(RowSorter.SortKey(0, SortOrder.ASCENDING))
        // View row 1 is selected, which is the 5 m row under the ascending sort.
        tabla.changeSelection(1, 0, false, false)

        // The lambda supplies an empty two-column row whenever the paste has to add one.
        TablaExcel.pegarTexto(tabla, "6\t20\n7\t18") { arrayOf("", "") }
        val filas = (0 until modelo.rowCount).map { f -> modelo.getValueAt(f, 0) to modelo.getValueAt(f, 1) }
        // Compared in model order: the first pasted line lands on the selected row and the second
        // becomes a new row.
        assertEquals(listOf("1.3" to "30", "6" to "20", "7" to "18"), filas)
    }
}
