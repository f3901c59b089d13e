package com.belleno.escritorio.proyecto

import com.talbetec.data.ArbolTipo
import com.talbetec.data.ParcelaPre
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class InventariosTest {
    @Test
    fun `un premuestreo se guarda, se relee y se calcula con sus conteos`() {
        Inventarios.usarCarpeta(Files.createTempDirectory("premuestreo").toFile())
        val inv = Inventarios.nuevo("Finca norte")
        inv.areaTotalHa = 40.0
        for (n in 1..3) {
            val p = ParcelaPre(numero = n, areaM2 = 500.0)
            // Un árbol tipo por parcela da la curva altura-diámetro.
            p.arbolesTipo += ArbolTipo(especie = "PIOO", dap = 15.0 + 5 * n, altura = 12.0 + 2 * n)
            // Dos líneas de la misma especie y clase se suman.
            Inventarios.aplicarLineas(p, listOf(
                Inventarios.LineaConteo("PIOO", 20.0, 3 + n), Inventarios.LineaConteo("PIOO", 20.0, 1),
                Inventarios.LineaConteo("QUSP", 30.0, 2),
            ))
            inv.parcelas += p
        }
        Inventarios.guardar()
        Inventarios.cargar()
        val releido = Inventarios.actual!!
        assertEquals("Finca norte", releido.nombre)
        assertEquals(listOf(8, 9, 10), releido.parcelas.map { Inventarios.arbolesDe(it) })
        assertEquals(emptyList(), Inventarios.faltaParaCalcular(releido))

        val r = Inventarios.calcular(releido)!!
        assertEquals(3, r.numParcelas)
        // El motor cuenta los árboles contados; el árbol tipo solo da la curva.
        assertEquals(listOf(7, 8, 9), r.parcelas.map { it.nArboles })
    }
}
