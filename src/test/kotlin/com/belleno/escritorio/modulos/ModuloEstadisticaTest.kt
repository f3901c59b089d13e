package com.belleno.escritorio.modulos

import com.belleno.escritorio.modulos.estadistica.ModuloEstadistica
import com.belleno.escritorio.ui.BarraEstado
import kotlin.test.Test
import kotlin.test.assertTrue

/** Estadística: «Validación con R» recalcula los casos de referencia y pone cada uno en la tabla. */
class ModuloEstadisticaTest {

    @Test
    fun `la validacion con R pone cada caso con sus coincidencias`() {
        val raiz = ModuloEstadistica(BarraEstado()).componente()
        pulsar(raiz, "Validación con R")
        // Caso, magnitudes, cuántas coinciden con R: ninguna fila se queda sin magnitudes.
        val casos = filas(raiz).first()
        assertTrue(casos.size > 1 && casos.all { it[1].toInt() in 1..Int.MAX_VALUE && it[2].toInt() <= it[1].toInt() }, "$casos")
    }
}
