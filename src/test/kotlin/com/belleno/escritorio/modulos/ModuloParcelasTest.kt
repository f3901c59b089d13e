/*
 * Two pre-sampling checks. The first saves an inventory of three 500 m² plots on 40 ha and presses
 * "Calcular muestreo". It then reads the plot table and the plain-text warning about too few
 * plots. The second writes a ConteoPorClases back to its plot with a class width of 5 and expects
 * the original 2 cm count lines unchanged.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.modulos.parcelas.ConteoPorClases
import com.belleno.escritorio.modulos.parcelas.ModuloParcelas
import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.Parrafo
import com.belleno.escritorio.ui.Resultados
import com.talbetec.data.ArbolTipo
import com.talbetec.data.ParcelaPre
import javax.swing.JTextField
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Premuestreo: «Calcular muestreo» del inventario abierto pone cada parcela en los resultados. */
class ModuloParcelasTest {

    @Test
    fun `calcular el muestreo del inventario abierto lista sus parcelas`() {
        Inventarios.usarCarpeta(createTempDirectory("premuestreo").toFile())
        try {
            val inv = Inventarios.nuevo("Finca en pantalla").apply { areaTotalHa = 40.0 }
            for (n in 1..3) {
                val p = ParcelaPre(numero = n, areaM2 = 500.0)
                p.arbolesTipo += ArbolTipo(especie = "PIOO", dap = 15.0 + 5 * n, altura = 12.0 + 2 * n)
                // Plot n gets one sample tree (plot 1: DAP 20 cm, height 14 m) and a count of 3+n
                // PIOO at 20 cm. Plots 1 to 3 therefore count 4, 5 and 6 trees, the values read
                // from column 3.
                Inventarios.aplicarLineas(p, listOf(Inventarios.LineaConteo("PIOO", 20.0, 3 + n)))
                inv.parcelas += p
            }
            Inventarios.guardar()

            val raiz = ModuloParcelas(BarraEstado()).componente()
            pulsar(raiz, "Calcular muestreo")
            val resultados = todos(raiz).filterIsInstance<Resultados>().single()
            esperar { filas(resultados).isNotEmpty() }
            // La tabla de parcelas: número, ..., árboles contados.
            assertTrue(filas(resultados).any { t -> t.map { it.getOrNull(0) to it.getOrNull(3) } == listOf("1" to "4", "2" to "5", "3" to "6") })
            // El aviso de que faltan parcelas es texto llano: sin etiquetas que se vean como tales.
            val aviso = todos(resultados).filterIsInstance<Parrafo>().single { it.text.startsWith("Con 3 parcelas el error es del ") }
            assertFalse("<b>" in aviso.text, aviso.text)
        } finally {
            Inventarios.usarCarpeta(null)
        }
    }

    @Test
    fun `una parcela guardada y vuelta a guardar con otro ancho de clase conserva sus clases de 2 cm`() {
        val p = ParcelaPre(numero = 1)
        Inventarios.aplicarLineas(p, listOf(Inventarios.LineaConteo("PIOO", 10.0, 3)))
        val conteo = ConteoPorClases {}
        conteo.cargar(p)
        // El ancho solo se escribe en la ventana de clases, que aquí no se abre.
        (ConteoPorClases::class.java.getDeclaredField("ancho").apply { isAccessible = true }.get(conteo) as JTextField).text = "5"
        conteo.guardarEn(p)
        assertEquals(listOf(Inventarios.LineaConteo("PIOO", 10.0, 3)), Inventarios.lineasDe(p))
    }
}
