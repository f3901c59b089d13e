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
import kotlin.test.Test
import kotlin.test.assertTrue

/** Ahusamiento y productos: la curva del estudio abierto, y el troceo de sus árboles con una lista. */
class ModuloAhusamientoTest {

    @Test
    fun `la curva del estudio y el troceo de sus tamanos salen en pantalla`() = Ordenes.conDatos {
        bien("ahusamiento.crear", "nombre" to "Ahusamiento en pantalla")
        val anadidos = (campo(bien("ahusamiento.ejemplo", "estudio" to "Ahusamiento en pantalla"), "anadidos") as Valor.Entero).v
        bien("productos.crear", "nombre" to "Aserradero en pantalla", "con_ejemplo" to true)
        InventariosAhusamiento.abrir(InventariosAhusamiento.buscar("Ahusamiento en pantalla"))
        ListasDeProductos.abrir(ListasDeProductos.buscar("Aserradero en pantalla"))

        val ahusamiento = ModuloAhusamiento(BarraEstado()).componente()
        pulsar(ahusamiento, "Curva y ecuación")
        // Los árboles apeados del ejemplo, uno por fila.
        assertTrue(filas(ahusamiento).any { t -> t.size.toLong() == anadidos && t.all { it[0].startsWith("EJ-") } })

        val productos = ModuloProductos(BarraEstado())
        val raiz = productos.componente()
        productos.alMostrar()
        pulsar(raiz, "Calcular")
        // El árbol tipo troceado: cada troza es uno de los productos de la lista.
        val productosDeLaLista = ListasDeProductos.ejemplo().map { it.nombre }
        assertTrue(filas(raiz).any { t -> t.isNotEmpty() && t.all { it[1] in productosDeLaLista } })
    }
}
