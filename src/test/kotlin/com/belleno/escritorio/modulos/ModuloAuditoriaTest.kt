package com.belleno.escritorio.modulos

import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Idiomas
import java.io.File
import javax.swing.JTable
import javax.swing.SwingUtilities
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

/** Auditoría: «Repetir auditoría» sobre la carpeta de un expediente llena la tabla de ventas. */
class ModuloAuditoriaTest {

    @Test
    fun `repetir la auditoria de un expediente pone cada venta en la tabla`() {
        val c = createTempDirectory("expediente").toFile()
        dbf(File(c, "VENTAS.DBF"), listOf("VENTA_ID" to 'C', "NOMBRE" to 'C'), listOf("7", "El Pinar"))
        dbf(File(c, "UNIDADES.DBF"), listOf("VENTA_ID" to 'C', "UNIDAD_ID" to 'C', "ESPECIE_ID" to 'C'), listOf("7", "1", "PIOO"))
        dbf(File(c, "ESPECIES.DBF"), listOf("ESPECIE_ID" to 'C', "MODELO1" to 'C'), listOf("PIOO", "0.00004*D^2*H"))
        // 0,00004·30²·20 = 0,72 se reproduce; 1,5 frente a 1,408 no.
        dbf(File(c, "ARBOLES.DBF"),
            listOf("VENTA_ID" to 'C', "UNIDAD_ID" to 'C', "ESPECIE_ID" to 'C', "DAP" to 'N', "ALTURA" to 'N', "VOLTOT" to 'N'),
            listOf("7", "1", "PIOO", "30.0000", "20.0000", "0.7200"),
            listOf("7", "1", "PIOO", "40.0000", "22.0000", "1.5000"))

        val modulo = ModuloAuditoria(BarraEstado())
        val raiz = modulo.componente()
        // La carpeta la pone el selector de archivos; aquí se fija la que ese selector habría devuelto.
        ModuloAuditoria::class.java.getDeclaredField("carpeta").apply { isAccessible = true }.set(modulo, c)
        todos(raiz).filterIsInstance<Boton>().first { it.text == Idiomas.t("Repetir auditoría") }.doClick()

        val tabla = todos(raiz).filterIsInstance<JTable>().single()
        val hasta = System.currentTimeMillis() + 15_000
        while (tabla.model.rowCount == 0 && System.currentTimeMillis() < hasta) Thread.sleep(50)
        SwingUtilities.invokeAndWait { }
        // Venta, nombre, árboles y cuántos dan el mismo volumen.
        assertEquals(listOf<Any>("7", "El Pinar", 2, 1), listOf(0, 1, 2, 4).map { tabla.model.getValueAt(0, it) })
    }
}
