/*
 * Takes one census through create, save and reload, imported positions, a unit boundary,
 * calculation and PDF, all in a temporary folder. Each step works on the copy returned by the one
 * before. Positions go onto the reloaded census and the boundary onto the copy that already has
 * positions.
 */
package com.belleno.escritorio.informes

import com.belleno.escritorio.proyecto.CensoArbol
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.proyecto.LimiteDeUnidad
import com.talbetec.data.InventoryImport.PosicionImportada
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class InformeCensoPdfTest {
    @Test
    fun `un censo se guarda, se relee, recibe coordenadas y limite, se calcula y da su informe`() {
        val carpeta = Files.createTempDirectory("censo").toFile()
        // From here on, InventariosCenso reads and writes in the temporary folder.
        InventariosCenso.usarCarpeta(carpeta)
        val inv = InventariosCenso.nuevo("Venta 12", "Unidad 1")
        val rodal = inv.rodales.single()
        // Twelve trees with DAP from 22 to 44 cm; only the even numbers get a measured height, six
        // trees in all.
        val arboles = (1..12).map { n ->
            CensoArbol(rodalId = rodal.id, numero = n, especie = "PIOO", dapCm = 20.0 + 2 * n,
                alturaM = if (n % 2 == 0) 12.0 + n else null, clase = 1)
        }
        // Before saving, the automatic equation is switched off and every stand gets 5 ha.
        InventariosCenso.actualizar(inv) { copy(ecuacionAutomatica = false, arboles = arboles, rodales = rodales.map { it.copy(areaHa = 5.0) }) }
        // Reloading from disk makes the following lookup read what was saved.
        InventariosCenso.cargar()
        val releido = InventariosCenso.buscar("Venta 12")!!
        assertEquals(12, releido.arboles.size)

        // El número 3 viene dos veces con posiciones distintas y el 40 no está en el censo.
        val (conPosiciones, carga) = InventariosCenso.ponerCoordenadas(releido, listOf(
            PosicionImportada(1, "", 14.10, -87.20), PosicionImportada(2, "", 14.11, -87.21),
            PosicionImportada(3, "", 14.10, -87.20), PosicionImportada(3, "", 14.12, -87.22),
            PosicionImportada(40, "", 14.10, -87.20),
        ))
        // Only trees 1 and 2 get a position; number 3 is reported as repeated and 40 as having no
        // tree.
        assertEquals(2, carga.puestas)
        assertEquals(listOf(3), carga.repetidos)
        assertEquals(listOf(40), carga.sinArbol)
        val cuadro = LimiteDeUnidad.limpio(JSONObject(
            """{"type":"Polygon","coordinates":[[[-87.205,14.095],[-87.195,14.095],[-87.195,14.105],[-87.205,14.105]]]}"""))
        // The square spans longitude -87.205 to -87.195 and latitude 14.095 to 14.105. Tree 1 at
        // 14.10, -87.20 is inside and tree 2 at 14.11, -87.21 is outside; the expected pair is 2
        // to 1.
        assertEquals(2 to 1, InventariosCenso.fueraDelLimite(conPosiciones, rodal.id, cuadro))
        val conLimite = InventariosCenso.asignarLimites(conPosiciones,
            mapOf(rodal.id to InventariosCenso.LimiteNuevo(cuadro, "prueba")), usarArea = false)
        assertTrue(conLimite.rodales.single().tieneLimite)

        val r = InventariosCenso.calcular(conLimite)!!
        assertEquals(12, r.totales.arboles)
        // Six heights are measured, so the six odd-numbered trees must take theirs from the curve.
        assertEquals(6, r.totales.conAlturaMedida)
        assertEquals(6, r.totales.conAlturaDeCurva)

        val destino = File(carpeta, "censo.pdf")
        InformeCensoPdf.generar(destino, r)
        assertTrue("Venta 12" in destino.readBytes().toString(Charsets.ISO_8859_1))
    }
}
