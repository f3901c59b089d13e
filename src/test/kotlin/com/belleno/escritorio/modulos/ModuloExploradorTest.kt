/*
 * Writes a two-row VENTAS.DBF into a temporary folder and points the explorer at it. It then
 * checks that the second row of the first table reads 8 and La Loma.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.BarraEstado
import java.io.File
import javax.swing.JTable
import javax.swing.SwingUtilities
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

/** Explorador: abrir una carpeta lista sus tablas y enseña la primera por dentro. */
class ModuloExploradorTest {

    @Test
    fun `abrir una carpeta ensena las filas de su tabla`() {
        val c = createTempDirectory("inventario").toFile()
        dbf(File(c, "VENTAS.DBF"), listOf("VENTA_ID" to 'C', "NOMBRE" to 'C'), listOf("7", "El Pinar"), listOf("8", "La Loma"))
        Preferencias.usarCarpeta(createTempDirectory("preferencias").toFile())
        try {
            val modulo = ModuloExplorador(BarraEstado())
            val raiz = modulo.componente()
            modulo.usarCarpeta(c)
            val datos = todos(raiz).filterIsInstance<JTable>().first()
            // The rows may arrive after usarCarpeta returns, so this polls for up to 15 s until
            // there are two. An empty invokeAndWait then lets queued Swing work finish before the
            // values are read.
            val hasta = System.currentTimeMillis() + 15_000
            while (datos.model.rowCount < 2 && System.currentTimeMillis() < hasta) Thread.sleep(50)
            SwingUtilities.invokeAndWait { }
            assertEquals(listOf<Any?>("8", "La Loma"), (0..1).map { datos.model.getValueAt(1, it) })
        } finally {
            Preferencias.usarCarpeta(null)
        }
    }
}
