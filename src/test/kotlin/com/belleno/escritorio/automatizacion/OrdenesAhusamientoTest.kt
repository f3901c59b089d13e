package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.automatizacion.Ordenes.bien
import com.belleno.escritorio.automatizacion.Ordenes.campo
import com.belleno.escritorio.automatizacion.Ordenes.falla
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** `ahusamiento.*`, `productos.*` y `trozas.*`: el estudio de ejemplo, su curva, su libro y el troceo. */
class OrdenesAhusamientoTest {

    @Test
    fun `el estudio de ejemplo ajusta su curva, se exporta y trocea un arbol`() = Ordenes.conDatos { datos ->
        val estudio = "estudio" to "Ahusamiento de prueba"
        bien("ahusamiento.crear", "nombre" to "Ahusamiento de prueba")
        val ejemplo = bien("ahusamiento.ejemplo", estudio)
        assertEquals(campo(ejemplo, "anadidos"), campo(ejemplo, "arboles_en_el_estudio"))
        val curva = bien("ahusamiento.curva", estudio)
        assertEquals(campo(ejemplo, "anadidos"), campo(curva, "arboles"))

        val destino = File(datos, "ahusamiento.xlsx")
        bien("ahusamiento.excel", estudio, "destino" to destino.path)
        assertTrue(destino.length() > 0)

        bien("productos.crear", "nombre" to "Aserradero", "con_ejemplo" to true)
        val trozas = bien(
            "trozas.optimizar", estudio, "lista" to "Aserradero", "dap_cm" to 38.0, "altura_total_m" to 22.0,
        ) as Valor.Tabla
        assertTrue(trozas.filas.isNotEmpty())

        // Sin paso_cm va de 5 en 5 cm, con el volumen de cada producto de la lista en su columna.
        val porProducto = bien(
            "trozas.por_producto", estudio, "lista" to "Aserradero", "dap_minimo_cm" to 20.0, "dap_maximo_cm" to 30.0,
        ) as Valor.Tabla
        assertEquals(3, porProducto.filas.size)
        assertTrue(porProducto.columnas.any { it.startsWith("m3_") }, porProducto.columnas.toString())

        // La lista abierta sigue abierta en la orden siguiente, que vuelve a leer productos.json.
        bien("productos.crear", "nombre" to "Otra lista")
        bien("productos.abrir", "lista" to "Aserradero")
        val listas = bien("productos.listar") as Valor.Tabla
        assertEquals(Valor.Texto("Aserradero"), listas.filas.single { it[4] == Valor.Booleano(true) }[0])

        // Dos estudios con el mismo nombre: el libro sale del que se pide por su posición.
        bien("ahusamiento.crear", "nombre" to "Ahusamiento de prueba")
        val primero = InventariosAhusamiento.lista.indexOfFirst { it.nombre == "Ahusamiento de prueba" } + 1
        bien("ahusamiento.excel", "estudio" to primero, "destino" to destino.path)
        // El ejemplo de la ayuda usa los nombres de los argumentos que la orden declara.
        val guardar = Catalogo.buscar("ahusamiento.arbol_guardar")!!
        Regex("([\\p{L}_]+)=").findAll(guardar.ejemplo).forEach { m ->
            assertTrue(guardar.parametros.any { it.nombre == m.groupValues[1] }, guardar.ejemplo)
        }
    }

    @Test
    fun `un estudio que no existe no se abre`() = Ordenes.conDatos {
        assertTrue("Ahusamiento que no" in falla("ahusamiento.abrir", "nombre" to "Ahusamiento que no"))
    }
}
