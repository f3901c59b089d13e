/*
 * Tests that Anfitrion takes its data folder from the BELLENO_DATOS system property. Loading the
 * species catalog twice still leaves it filled and searchable, and recording a use writes to
 * escritorio.properties in that folder. Installing sets the error folder and the saved language
 * from that folder. Each test points the property at a new temp folder, then clears it and deletes
 * the folder in finally, so later tests don't inherit either.
 */
package com.belleno.escritorio

import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.Idiomas
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.carpetaDeErrores
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AnfitrionTest {

    /** `especies [texto]`: el catálogo se carga una vez (sin el JSON completo, con su lista propia) y busca. */
    @Test
    fun `el catalogo de especies se carga una vez, busca y guarda el uso en la carpeta de datos`() {
        val datos = createTempDirectory("datos").toFile()
        // The property is set before any call so the catalog and Preferencias use the temp folder;
        // the isFile check on escritorio.properties depends on this.
        System.setProperty("BELLENO_DATOS", datos.path)
        try {
            Anfitrion.cargarCatalogoDeEspecies()
            // The second load must not empty or break the catalog; the test checks only that it
            // has entries and can search, not how many loads happen.
            Anfitrion.cargarCatalogoDeEspecies()
            assertTrue(CommercialSpeciesCatalog.catalogSize > 0)
            assertTrue(CommercialSpeciesCatalog.buscar("oocarpa", 25).any { it.first == "PINUOO" })

            CommercialSpeciesCatalog.recordUsage("PINUOO")
            // The recorded code reads back through Preferencias under especies.recent_codes.
            assertEquals("PINUOO", Preferencias.texto("especies.recent_codes"))
            assertTrue(datos.resolve("escritorio.properties").isFile)
        } finally {
            System.clearProperty("BELLENO_DATOS")
            datos.deleteRecursively()
        }
    }

    /** Antes de cargar nada: la carpeta de datos de `BELLENO_DATOS` recibe los errores y da el idioma elegido. */
    @Test
    fun `instalar toma la carpeta de datos y el idioma guardado en ella`() {
        val datos = createTempDirectory("datos").toFile()
        System.setProperty("BELLENO_DATOS", datos.path)
        try {
            // The language file is written before instalar runs, so idioma=pt is what
            // Idiomas.configurado must report afterwards.
            datos.resolve("escritorio.properties").writeText("idioma=pt\n")
            Anfitrion.instalar()
            assertEquals(datos, carpetaDeErrores)
            assertEquals("pt", Idiomas.configurado)
        } finally {
            // The language is reset to auto and Idiomas reloaded so pt does not carry into other
            // tests in the same process.
            Preferencias.guardarIdioma("auto")
            Idiomas.cargar()
            System.clearProperty("BELLENO_DATOS")
            datos.deleteRecursively()
        }
    }
}
