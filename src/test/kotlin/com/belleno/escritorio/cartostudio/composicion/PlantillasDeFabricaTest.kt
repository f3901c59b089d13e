/*
 * Checks that the template suggested for a single stand layer resolves through Plantillas.de, and
 * that the map composed with it records the template key and contains the translated title "Mapa
 * de rodales". The test sets the property and the temporary library folder itself, as it has no
 * setup method.
 */
package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.ImportadorDeArchivos
import com.belleno.escritorio.ui.Idiomas
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PlantillasDeFabricaTest {

    @Test
    fun `la plantilla sugerida para unos rodales sale de las de fabrica y compone su mapa`() {
        System.setProperty("cartostudio.sinMapaBase", "true")
        val carpeta = Files.createTempDirectory("plantillas").toFile()
        Biblioteca.usarCarpeta(carpeta)
        val archivo = File(carpeta, "rodales.geojson")
        // The stand is a closed triangle, which is enough for the layer to be recognised.
        archivo.writeText("""{"type":"FeatureCollection","features":[{"type":"Feature","properties":{"rodal":"1"},""" +
            """"geometry":{"type":"Polygon","coordinates":[[[-90.52,14.6],[-90.51,14.6],[-90.51,14.61],[-90.52,14.6]]]}}]}""")
        val capa = ImportadorDeArchivos.importar(archivo).single()

        // plantillaSugerida returns a key, and Plantillas.de turns that key into the template
        // passed to the request.
        val plantilla = Plantillas.de(ComposicionAutomatica.plantillaSugerida(listOf(capa)))
        val (mapa, _) = ComposicionAutomatica.crear(ComposicionAutomatica.Pedido(listOf(capa.id), plantilla))

        // The map records the resolved key string exactly as it is written here.
        assertEquals("rodales|arq:cajetin_derecho", mapa.plantilla)
        assertTrue(mapa.elementos.any { it is Elemento.Texto && it.texto == Idiomas.t("Mapa de rodales") })
    }
}
