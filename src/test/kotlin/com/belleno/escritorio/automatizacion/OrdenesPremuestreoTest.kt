package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.automatizacion.Ordenes.bien
import com.belleno.escritorio.automatizacion.Ordenes.falla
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
        bien("conteo.fijar", inv, "parcela" to 1, "especie" to "PIN", "clase" to 14, "arboles" to 5)
        bien("conteo.sumar", inv, "parcela" to 1, "especie" to "PIN", "clase" to 14, "arboles" to -2)
        val conteos = bien("conteo.listar", inv, "parcela" to 1) as Valor.Tabla
        assertEquals(listOf(listOf(Valor.Entero(1), Valor.Texto("PIN"))), conteos.filas.map { it.take(2) })
        assertEquals(Valor.Entero(3), conteos.filas.single()[3])

        val mensaje = falla("conteo.listar", inv, "parcela" to 9)
        assertTrue(mensaje.startsWith("El inventario \"Premuestreo de prueba\" no tiene la parcela 9."), mensaje)
    }
}
