package com.belleno.escritorio.modulos

import com.belleno.escritorio.modulos.crecimiento.ModuloCrecimiento
import com.belleno.escritorio.proyecto.EstudiosDeCrecimiento
import com.belleno.escritorio.proyecto.ParcelaDeCrecimiento
import com.belleno.escritorio.ui.BarraEstado
import com.talbetec.calc.Remedicion
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertTrue

/** Crecimiento: «Calcular» del estudio abierto pinta sus incrementos. */
class ModuloCrecimientoTest {

    @Test
    fun `calcular el estudio abierto pinta sus remediciones`() {
        EstudiosDeCrecimiento.usarCarpeta(createTempDirectory("crecimiento").toFile())
        try {
            val estudio = EstudiosDeCrecimiento.nuevo("Remedicion en pantalla")
            val mediciones = (1..6).flatMap { a ->
                listOf(
                    Remedicion.Medicion("P1", "$a", "PIOO", 2015.0, 12.0 + 3 * a, 10.0 + a),
                    Remedicion.Medicion("P1", "$a", "PIOO", 2020.0, 14.0 + 3 * a, 11.0 + a),
                )
            }
            EstudiosDeCrecimiento.actualizar(estudio) {
                it.copy(parcelas = listOf(ParcelaDeCrecimiento("P1", 0.1)), mediciones = mediciones)
            }
            EstudiosDeCrecimiento.abrir(EstudiosDeCrecimiento.buscar("Remedicion en pantalla"))
            val modulo = ModuloCrecimiento(BarraEstado())
            val raiz = modulo.componente()
            modulo.alMostrar()
            pulsar(raiz, "Calcular")
            // La parcela con sus dos mediciones y sus seis árboles.
            assertTrue(filas(raiz).any { t -> t.any { it.take(4) == listOf("P1", "2015", "2020", "6") } })
        } finally {
            EstudiosDeCrecimiento.usarCarpeta(null)
        }
    }
}
