package com.talbetec.informes

import com.talbetec.data.ArbolTipo
import com.talbetec.data.ConteoEspecie
import com.talbetec.data.ParcelaPre
import com.talbetec.data.PremuestreoCsv
import com.talbetec.data.PremuestreoEngine
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class PremuestreoTest {
    private fun parcela(n: Int, arboles: Int) = ParcelaPre(
        numero = n, estrato = "A", areaM2 = 500.0, sitio = "=Finca",
        arbolesTipo = mutableListOf(ArbolTipo(especie = "POO", dap = 20.0 + n, altura = 14.0 + n, edad = 12.0), ArbolTipo(especie = "POO", dap = 30.0 + n, altura = 19.0 + n, edad = 12.0)),
        conteos = mutableListOf(ConteoEspecie(especie = "POO", conteos = MutableList(146) { i -> if (i in 5..7) arboles else 0 })),
    )

    @Test
    fun `el premuestreo sale en csv que se vuelve a leer y en pdf`() {
        val parcelas = (1..4).map { parcela(it, 3 + it) }
        val csv = PremuestreoCsv.exportarCsv(parcelas)
        // El sitio que empieza por = sale como texto, no como fórmula.
        assertTrue("'=Finca" in csv)
        val leidas = PremuestreoCsv.importarFilas(csv.lines().filter { it.isNotEmpty() }.map { it.split(';') })
        assertEquals(parcelas.map { it.numero to it.totalArboles() }, leidas.map { it.numero to it.totalArboles() })

        val r = assertNotNull(PremuestreoEngine.calcular(parcelas))
        val pdf = Files.createTempFile("premuestreo", ".pdf").toFile()
        PremuestreoPdf.generar(pdf, "Finca", parcelas, r)
        assertTrue(pdf.readBytes().take(5).toByteArray().decodeToString() == "%PDF-")
    }
}
