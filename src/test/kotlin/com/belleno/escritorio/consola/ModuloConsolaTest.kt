/*
 * Drives the Python console end to end. It points the program at a temporary data folder and test
 * account, picks python3 from PATH, types a block, runs it, and polls the output and history tabs
 * until the expected text appears. It then swaps in a RepaintManager to record which components
 * are marked dirty while the orders filter is typed into. The finally block closes the console and
 * server and restores the account and the data property, since these are process-wide.
 */
package com.belleno.escritorio.consola

import com.belleno.escritorio.VERSION
import com.belleno.escritorio.automatizacion.Ejecutor
import com.belleno.escritorio.automatizacion.Servidor
import com.belleno.escritorio.cuenta.Cuenta
import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import java.awt.Component
import java.awt.Container
import java.io.File
import javax.swing.JComponent
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.JTextPane
import javax.swing.RepaintManager
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertTrue

/** La consola de Python ejecuta un bloque contra el programa y lo que cambió datos queda en la historia como código. */
class ModuloConsolaTest {

    /**
     * Flattens the component tree depth-first, with the container itself first.
     */
    private fun todos(c: Component): List<Component> =
        listOf(c) + ((c as? Container)?.components?.flatMap { todos(it) } ?: emptyList())

    /**
     * Polls every 100 ms for up to 30 s and returns quietly on timeout, leaving the assertion that
     * follows to report the failure.
     */
    private fun esperar(hasta: () -> Boolean) {
        val limite = System.currentTimeMillis() + 30_000
        while (!hasta() && System.currentTimeMillis() < limite) Thread.sleep(100)
    }

    @Test
    fun `un bloque de Python llega al programa y la historia lo escribe como codigo`() {
        val datos = createTempDirectory("consola").toFile()
        System.setProperty("BELLENO_DATOS", datos.path)
        Cuenta.usarParaPruebas(datos, premium = true)
        Ejecutor.usarHiloDeVentana = false
        Preferencias.guardarInterprete("python",
            System.getenv("PATH").split(File.pathSeparator).map { File(it, "python3") }.first { it.canExecute() })
        // Tabs are reached by fixed index: 0 is the Python console, 2 the orders list and 3 the
        // history.
        val pestanas = ModuloConsola().componente() as JTabbedPane
        val python = pestanas.getComponentAt(0) as PanelConsola
        try {
            python.despertar()
            val salida = todos(python).filterIsInstance<JTextPane>().first()
            todos(python).filterIsInstance<JTextArea>().first().text =
                "censo.crear(\"Desde la consola\")\nprograma.version()['version']"
            todos(python).filterIsInstance<Boton>().first { it.text == Idiomas.t("Ejecutar") }.doClick()
            esperar { "'$VERSION'" in salida.text }
            assertTrue("'$VERSION'" in salida.text, salida.text)

            val historia = todos(pestanas.getComponentAt(3)).filterIsInstance<JTextArea>().first()
            // The history writes the positional call with its named argument nombre=.
            esperar { "censo.crear(nombre=\"Desde la consola\")" in historia.text }
            assertTrue("censo.crear(nombre=\"Desde la consola\")" in historia.text, historia.text)

            // Órdenes: el contador se repinta con cada letra del filtro, también si su plantilla («%d de %d») no cambia.
            val listado = pestanas.getComponentAt(2)
            val filtro = todos(listado).filterIsInstance<JTextField>().first()
            filtro.text = "pd"
            val repintados = mutableListOf<JComponent>()
            // Every component marked dirty is recorded until the default manager is restored with
            // null.
            RepaintManager.setCurrentManager(object : RepaintManager() {
                override fun addDirtyRegion(c: JComponent, x: Int, y: Int, w: Int, h: Int) { repintados += c }
            })
            // Inserting "f" at offset 2 turns the filter "pd" into "pdf".
            filtro.document.insertString(2, "f", null)
            RepaintManager.setCurrentManager(null)
            // The counter label is found by its untranslated template, which stays the same while
            // its counts change.
            assertTrue(todos(listado).filterIsInstance<Etiqueta>().single { it.textoOriginal() == "%d de %d" } in repintados)
        } finally {
            python.cerrar()
            Servidor.cerrar()
            Cuenta.usarParaPruebas(null)
            System.clearProperty("BELLENO_DATOS")
            datos.deleteRecursively()
        }
    }
}
