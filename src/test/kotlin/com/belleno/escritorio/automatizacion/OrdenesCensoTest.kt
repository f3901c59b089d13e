/*
 * Runs the `censo.*` commands through the `Ordenes` helpers, each test in its own temporary data
 * folder. The tests create a census, load trees, summarise it and export a workbook; check the net
 * volume of a class II tree; check the message for an inventory that does not exist; and publish
 * to the board. Publishing runs against a local account server started as a child process, with a
 * test branch of `Huellas`, and all of it is undone in `finally`.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.automatizacion.Ordenes.bien
import com.belleno.escritorio.automatizacion.Ordenes.campo
import com.belleno.escritorio.automatizacion.Ordenes.falla
import com.belleno.escritorio.cuenta.ArchivosDeLaCuenta
import com.belleno.escritorio.cuenta.Cuenta
import com.belleno.escritorio.cuenta.Huellas
import com.belleno.escritorio.datos.TableroDelCenso
import java.io.File
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** `censo.*`: crear, cargar árboles, calcular y exportar; y el inventario que no existe. */
class OrdenesCensoTest {

    @Test
    fun `crea un censo, carga arboles, lo resume y lo exporta a Excel`() = Ordenes.conDatos { datos ->
        val inv = "inventario" to "Censo de prueba"
        // D is in centimetres, so D/100 gives metres in the formula.
        bien("censo.crear", "nombre" to "Censo de prueba", "area_ha" to 2.0, "formula" to "0.42*(D/100)^2*H")
        bien(
            "censo.arboles_cargar", inv, "especie" to listOf("PINUOO"),
            "dap" to listOf(30.0, 40.0, 50.0), "altura" to listOf(15.0, 18.0, 20.0),
        )
        // With the census formula the total is 0.42 × (0.3² × 15 + 0.4² × 18 + 0.5² × 20) = 0.42 ×
        // 9.23 ≈ 3.877 m³.
        val resumen = bien("censo.resumen", inv)
        assertEquals(Valor.Entero(3), campo(resumen, "arboles"))
        // La fórmula del censo manda sobre las ecuaciones de cada especie.
        assertEquals(0.42 * (0.09 * 15 + 0.16 * 18 + 0.25 * 20), (campo(resumen, "volumen_total_m3") as Valor.Numero).v, 1e-3)

        val destino = File(datos, "censo.xlsx")
        val libro = bien("censo.excel", inv, "destino" to destino.path)
        // The reply gives the file as an absolute path.
        assertEquals(Valor.Texto(destino.absolutePath), campo(libro, "archivo"))
        assertTrue(destino.length() > 0)
    }

    @Test
    fun `un arbol de clase II de 28 m con 7 m comerciales pierde el 54,6 por ciento`() = Ordenes.conDatos {
        val inv = "inventario" to "Clase II"
        bien("censo.crear", "nombre" to "Clase II", "formula" to "0.42*(D/100)^2*H")
        // The sixth tree is the only class 2 tree, loaded with 7 m.
        bien(
            "censo.arboles_cargar", inv, "especie" to listOf("PINUOO"),
            "dap" to listOf(30.0, 35.0, 40.0, 45.0, 50.0, 40.0), "altura" to listOf(27.5, 28.0, 28.0, 28.0, 28.5, 7.0),
            "clase" to listOf(1, 1, 1, 1, 1, 2),
        )
        val tabla = bien("censo.arboles", inv) as Valor.Tabla
        val claseII = tabla.columnas.zip(tabla.filas.last()).toMap()
        // The class II row reports 28 m as its height, not the 7 m it was loaded with.
        assertEquals(Valor.Numero(28.0), claseII["altura_m"])
        // Gross volume is 0.42 × 0.4² × 28 = 1.8816 m³; after a 54.6 % loss the net volume is
        // about 0.854 m³.
        assertEquals(1.8816 * (1 - 0.546), (claseII["volumen_neto_m3"] as Valor.Numero).v, 1e-3)
    }

    @Test
    fun `un inventario que no existe se dice con los que hay`() = Ordenes.conDatos {
        bien("censo.crear", "nombre" to "Censo que si")
        // `censo.ficha` fails for the missing name, and its message lists the inventories that do
        // exist.
        val mensaje = falla("censo.ficha", "inventario" to "Censo que no")
        assertTrue(mensaje.startsWith("No encuentro el inventario por censo \"Censo que no\"."), mensaje)
        assertTrue("\"Censo que si\"" in mensaje, mensaje)
    }

    @Test
    fun `publicar en el tablero sube el censo calculado a los archivos de la cuenta`() = Ordenes.conDatos {
        // The stub server runs on the same Java as the test.
        val programa = File(System.getProperty("java.home"), "bin/java").path
        // Port 0 and the `stubs/` paths are passed to the stub; the paths are relative to the
        // working directory, so the test must run from the project root.
        val servidor = ProcessBuilder(programa, "stubs/ServidorDeCuentas.java", "0", "stubs/cuentas.txt")
            .redirectErrorStream(true).start()
        try {
            val primera = servidor.inputStream.bufferedReader().readLine()
            // The server's first output line carries its address; the test reads the port from it
            // and points the program at it.
            System.setProperty("BELLENO_SERVIDOR", Regex("http://127\\.0\\.0\\.1:\\d+").find(primera)!!.value)
            // A branch name taken from `nanoTime` keeps each run's uploaded files apart from
            // earlier ones.
            Huellas.usarRamaDePruebas("censo-${System.nanoTime()}")
            Cuenta.cargar()
            val inv = "inventario" to "Venta publicada"
            bien("censo.crear", "nombre" to "Venta publicada", "area_ha" to 4.0)
            bien("censo.arboles_cargar", inv, "especie" to listOf("PINUOO"),
                "dap" to listOf(30.0, 45.0), "altura" to listOf(16.0, 21.0))
            // Before signing in, publishing fails with a message that starts with "Inicia sesión".
            assertTrue(falla("censo.publicar_tablero", inv).startsWith("Inicia sesión"))

            Cuenta.entrar("prueba@prueba.example", "prueba123".toCharArray())
            val p = bien("censo.publicar_tablero", inv)
            // After publishing, exactly one file of the board type should be in the account.
            val subido = ArchivosDeLaCuenta.listar(TableroDelCenso.TIPO).single()
            assertEquals(campo(p, "archivo"), Valor.Texto(subido.nombre))
            val tablero = JSONObject(ArchivosDeLaCuenta.bajar(subido.enlace!!))
            // The downloaded board has the two loaded trees in its totals.
            assertEquals(2, tablero.getJSONObject("totales").getInt("arboles"))
        } finally {
            // `runCatching` keeps a failed sign-out from skipping the rest of the cleanup.
            runCatching { Cuenta.salir() }
            Huellas.borrarRamaDePruebas()
            Huellas.usarRamaDePruebas(null)
            System.clearProperty("BELLENO_SERVIDOR")
            servidor.destroy()
        }
    }
}
