package com.belleno.escritorio.cuenta

import com.belleno.escritorio.Anfitrion
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * La puerta de acceso contra el sustituto del servidor de cuentas (stubs/), alcanzado por el ajuste
 * BELLENO_SERVIDOR: se entra, no hay Premium, y la prueba de este equipo se estrena una sola vez.
 */
class AccesoConElSustitutoTest {

    private lateinit var servidor: Process
    private lateinit var datos: File

    @BeforeTest
    fun arrancar() {
        val programa = File(System.getProperty("java.home"), "bin/java").path
        servidor = ProcessBuilder(programa, "stubs/ServidorDeCuentas.java", "0", "stubs/cuentas.txt")
            .redirectErrorStream(true).start()
        val primera = servidor.inputStream.bufferedReader().readLine()
        val base = Regex("http://127\\.0\\.0\\.1:\\d+").find(primera)!!.value
        // Lo que diga después el sustituto se descarta, para que su salida no se llene.
        Thread { servidor.inputStream.copyTo(java.io.OutputStream.nullOutputStream()) }.apply { isDaemon = true }.start()
        datos = createTempDirectory("cuenta").toFile()
        System.setProperty("BELLENO_SERVIDOR", base)
        System.setProperty("BELLENO_DATOS", datos.path)
        Huellas.usarRamaDePruebas("prueba-${System.nanoTime()}")
        Cuenta.cargar()
    }

    @AfterTest
    fun parar() {
        runCatching { Cuenta.salir() }
        Huellas.borrarRamaDePruebas()
        Huellas.usarRamaDePruebas(null)
        System.clearProperty("BELLENO_SERVIDOR")
        System.clearProperty("BELLENO_DATOS")
        servidor.destroy()
        datos.deleteRecursively()
    }

    @Test
    fun `se entra sin Premium y la prueba del equipo se estrena una vez`() {
        assertEquals(Cuenta.Motivo.CREDENCIALES, Cuenta.entrar("prueba@prueba.example", "otra".toCharArray()).motivo)
        assertEquals(Cuenta.Motivo.CORREO_SIN_VERIFICAR, Cuenta.entrar("sinverificar@prueba.example", "prueba123".toCharArray()).motivo)

        val r = Cuenta.entrar("prueba@prueba.example", "prueba123".toCharArray())
        assertEquals(Cuenta.Motivo.SIN_PREMIUM, r.motivo)
        assertTrue(Cuenta.estado.haySesion)
        assertFalse(Cuenta.estado.premium)
        assertEquals(Acceso.Via.NINGUNA, Acceso.via())

        assertTrue(PruebaGratuita.estrenar())
        assertEquals(Acceso.Via.PRUEBA, Acceso.via())
        assertFalse(PruebaGratuita.estrenar())
        assertTrue(File(datos, "cuenta.sesion").isFile)

        // Al arrancar otra vez, Anfitrion.instalar() recupera la sesión guardada en la carpeta de datos.
        Cuenta.usarParaPruebas(null)
        assertFalse(Cuenta.estado.haySesion)
        Anfitrion.instalar()
        assertEquals("prueba@prueba.example", Cuenta.estado.correo)
        assertEquals(Acceso.Via.PRUEBA, Acceso.via())
    }
}
