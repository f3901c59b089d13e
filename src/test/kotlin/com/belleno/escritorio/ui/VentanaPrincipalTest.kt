package com.belleno.escritorio.ui

import com.belleno.escritorio.datos.PulsoDeInstalacion
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** La puerta de acceso antes de abrir la ventana: sin acceso se enseña y el programa no sigue. */
class VentanaPrincipalTest {

    @Test
    fun `sin acceso se ensena la puerta y con el del servidor no`() {
        var acceso = false
        var puertas = 0
        assertFalse(VentanaPrincipal.pasarLaPuerta(PulsoDeInstalacion.Latido(60_000) {}, { acceso }, {}, { puertas++ }, esperaMs = 10))
        assertEquals(1, puertas)
        // El servidor dice que sí: se pasa sin enseñar la puerta.
        assertTrue(VentanaPrincipal.pasarLaPuerta(PulsoDeInstalacion.Latido(60_000) {}, { acceso }, { acceso = true }, { puertas++ }))
        assertEquals(1, puertas)
    }
}
