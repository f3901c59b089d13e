/*
 * Tests the access gate. Each test gets its own Huellas test branch and uses the temporary folder
 * for PruebaGratuita and Cuenta; preparar sets these up and recoger undoes them. Without a
 * session, starting the trial grants nothing. With a session, the first estrenar starts the trial
 * and the gate passes via PRUEBA. A trial mark from 8 days ago is GASTADA. Offline courtesy passes
 * 20 days after the last yes and fails at 22.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.cuenta.Acceso
import com.belleno.escritorio.cuenta.Cuenta
import com.belleno.escritorio.cuenta.Huellas
import com.belleno.escritorio.cuenta.PruebaGratuita
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** La puerta de la ventana: quién pasa sin que se abra el diálogo y quién se queda fuera. */
class PuertaDeAccesoTest {

    private val carpeta = createTempDirectory("puerta").toFile()
    /**
     * One day in milliseconds: 24·60·60·1000 = 86,400,000.
     */
    private val dia = 24L * 60 * 60 * 1000

    @BeforeTest
    fun preparar() {
        // The nanoTime suffix gives each test a distinct branch name.
        Huellas.usarRamaDePruebas("puerta-${System.nanoTime()}")
        PruebaGratuita.usarCarpeta(carpeta)
        Cuenta.usarParaPruebas(carpeta)
    }

    @AfterTest
    fun recoger() {
        Huellas.borrarRamaDePruebas()
        Huellas.usarRamaDePruebas(null)
        Cuenta.usarParaPruebas(null)
        PruebaGratuita.usarCarpeta(null)
    }

    private fun conSesion(sinRed: Boolean = false) =
        Cuenta.ponerEstadoParaPruebas(Cuenta.Estado(correo = "tecnico@prueba.example", noSePudoPreguntar = sinRed))

    @Test
    fun `sin sesion la prueba no abre la puerta`() {
        assertTrue(PruebaGratuita.estrenar())
        assertFalse(Acceso.hay())
        assertTrue(Acceso.explicacion().plantilla.startsWith("Inicia sesión"))
    }

    @Test
    fun `con sesion y la prueba en marcha se pasa sin abrir el dialogo`() {
        conSesion()
        // With a session but no trial started there is no access yet. Only the first estrenar
        // returns true, and the second returns false.
        assertFalse(Acceso.hay())
        assertTrue(PruebaGratuita.estrenar())
        assertFalse(PruebaGratuita.estrenar())
        assertTrue(DialogoDeAcceso.pedir())
        assertEquals(Acceso.Via.PRUEBA, Acceso.via())
    }

    @Test
    fun `la prueba gastada deja fuera y lo dice`() {
        conSesion()
        Huellas.escribirMarca(carpeta, "prueba", System.currentTimeMillis() - 8 * dia)
        assertEquals(PruebaGratuita.Estado.GASTADA, PruebaGratuita.estado())
        assertFalse(Acceso.hay())
        assertTrue(Acceso.explicacion().texto().contains("ya se usó"))
    }

    @Test
    fun `la cortesia sin red dura veintiun dias desde el ultimo si`() {
        conSesion(sinRed = true)
        Cuenta.marcarUltimoSiParaPruebas(System.currentTimeMillis() - 20 * dia)
        assertTrue(DialogoDeAcceso.pedir())
        assertEquals(Acceso.Via.CORTESIA, Acceso.via())
        Cuenta.marcarUltimoSiParaPruebas(System.currentTimeMillis() - 22 * dia)
        assertFalse(Acceso.hay())
    }
}
