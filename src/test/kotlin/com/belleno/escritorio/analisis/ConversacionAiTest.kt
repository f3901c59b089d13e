package com.belleno.escritorio.analisis

import com.belleno.escritorio.automatizacion.Ordenes
import kotlin.test.Test
import kotlin.test.assertTrue

/** El asistente con un censo abierto: las cifras salen del motor y la ayuda, de las páginas del programa. */
class ConversacionAiTest {

    @Test
    fun `contesta con cifras del motor y con la ayuda del programa`() = Ordenes.conDatos {
        val inv = "inventario" to "Censo del asistente"
        Ordenes.bien("censo.crear", "nombre" to "Censo del asistente")
        Ordenes.bien(
            "censo.arboles_cargar", inv, "especie" to listOf("PINUOO"),
            "dap" to listOf(30.0, 40.0, 50.0), "altura" to listOf(15.0, 18.0, 20.0),
        )
        val c = ConversacionAi { ContextoDeLaPantalla.de(ContextoDeLaPantalla.Ambito.CENSO) }

        val cifras = c.preguntar("¿Cuántos árboles tiene el inventario?")
        assertTrue(cifras.startsWith("La tabla contiene 3 filas"), cifras)
        assertTrue("Fuente: censo.arboles(inventario=\"Censo del asistente\")" in cifras, cifras)

        // Una herramienta de nombre corto («R») no se toma por la letra de otra palabra.
        val ayuda = c.preguntar("¿Cómo exporto el censo a Excel?")
        assertTrue("Descargar Excel" in ayuda, ayuda.take(300))
    }
}
