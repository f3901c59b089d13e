/*
 * Covers the update policy and the recognition of shared files. A helper builds policy states that
 * differ only in download status, field work in progress and the published version. The first test
 * parses a published-version JSON and checks the action decidir picks. The second writes a small
 * workbook and checks that recognition goes by content and gives the file its extension.
 */
package com.talbetec.data

import com.talbetec.data.PoliticaDeActualizacion.Accion
import com.talbetec.data.PoliticaDeActualizacion.Descarga
import com.talbetec.data.PoliticaDeActualizacion.Disponibilidad
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PoliticasTest {
    /**
     * Every other field is fixed: installed version 40, version 42 offered in Play for one day,
     * both update kinds allowed, a cold start and no earlier prompts.
     */
    private fun estado(descarga: Descarga, trabajo: Boolean, publicada: VersionPublicada?) = PoliticaDeActualizacion.Estado(
        disponibilidad = Disponibilidad.HAY, descarga = descarga, flexiblePermitida = true, inmediataPermitida = true,
        diasDesdeQuePlayLaOfrece = 1, versionInstalada = 40, versionEnPlay = 42, publicada = publicada,
        arranqueEnFrio = true, trabajoEnCurso = trabajo, ultimaFlexible = null, ultimaInmediata = null,
        ultimaTienda = null, ahoraMs = 1_000_000L,
    )

    @Test
    fun `la version publicada y la politica de actualizacion`() {
        // The text begins with a byte-order mark and a space and must still parse to code 42, name
        // 0.59.2 and minimum 41.
        val publicada = VersionPublicada.deJson("\uFEFF {\"versionCode\": 42, \"versionName\": \"0.59.2\", \"minima\": 41}")
        assertEquals(VersionPublicada(42, "0.59.2", 41), publicada)
        // A versionCode of 0 yields no published version.
        assertNull(VersionPublicada.deJson("{\"versionCode\": 0}"))
        // Lo ya bajado no se instala con trabajo de campo abierto.
        assertEquals(Accion.INSTALAR_YA, PoliticaDeActualizacion.decidir(estado(Descarga.DESCARGADA, false, publicada)))
        assertEquals(Accion.AVISAR_LISTA, PoliticaDeActualizacion.decidir(estado(Descarga.DESCARGADA, true, publicada)))
        // La mínima publicada por encima de la instalada la vuelve urgente.
        assertEquals(Accion.PEDIR_INMEDIATA, PoliticaDeActualizacion.decidir(estado(Descarga.NINGUNA, false, publicada)))
    }

    @Test
    fun `un archivo compartido se reconoce por su contenido cuando el nombre no lo dice`() {
        val libro = Files.createTempFile("puntos", ".xlsx").toFile()
        LibroXlsx.escribir(libro, listOf(LibroXlsx.Hoja("Puntos", listOf("X", "Y")).apply {
            fila(listOf(LibroXlsx.Celda.Numero(500000.0, 2), LibroXlsx.Celda.Numero(1600000.0, 2)))
        }))
        // The name descarga has no extension; the bytes of a workbook with X and Y columns must
        // route it to coordinates, and the returned name gains .xlsx.
        val r = ArchivoCompartido.reconocer("descarga", libro.readBytes())
        assertEquals(ArchivoCompartido.Destino.COORDENADAS, r.destino)
        assertEquals("descarga.xlsx", r.nombre)
        // Despite the .bin name, GPX markup in the bytes routes the file to a layer.
        assertEquals(ArchivoCompartido.Destino.CAPA, ArchivoCompartido.reconocer("x.bin", "<?xml?><gpx version=\"1.1\">".toByteArray()).destino)
    }
}
