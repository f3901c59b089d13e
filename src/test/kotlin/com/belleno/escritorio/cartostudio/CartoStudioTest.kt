/*
 * Tests CartoStudio's import, composition, symbology, export, geoprocessing, query and text-driven
 * automation classes directly, on GeoJSON, KML and shapefile layers the test writes itself. Before
 * each test a fresh temporary folder is handed to Biblioteca and the cartostudio.sinMapaBase
 * property is set. Helpers build square polygon features in degrees, import them, and sum their
 * planar areas in square degrees, which is enough to compare a clip with its source. Some tests do
 * the same work through Ordenes orders or Swing panels, and the panels are driven on the event
 * thread with invokeAndWait.
 */
package com.belleno.escritorio.cartostudio

import com.belleno.escritorio.automatizacion.Ordenes
import com.belleno.escritorio.automatizacion.Valor
import com.belleno.escritorio.cartostudio.analisis.Consulta
import com.belleno.escritorio.cartostudio.composicion.ComposicionAutomatica
import com.belleno.escritorio.cartostudio.composicion.DisenoInteligente
import com.belleno.escritorio.cartostudio.composicion.FormatoDeExportacion
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.datos.Geoprocesos
import com.belleno.escritorio.cartostudio.datos.ImportadorDeArchivos
import com.belleno.escritorio.cartostudio.etiquetas.ConfiguracionDeEtiquetas
import com.belleno.escritorio.cartostudio.etiquetas.Expresion
import com.belleno.escritorio.cartostudio.exportacion.Exportador
import com.belleno.escritorio.cartostudio.geo.Escalas
import com.belleno.escritorio.cartostudio.preparacion.Automatizacion
import com.belleno.escritorio.cartostudio.simbologia.Clasificacion
import com.belleno.escritorio.cartostudio.simbologia.EstiloDeElemento
import com.belleno.escritorio.cartostudio.simbologia.Simbolos
import com.belleno.escritorio.cartostudio.simbologia.Svg
import com.belleno.escritorio.cartostudio.ui.Estudio
import com.belleno.escritorio.cartostudio.ui.ModuloCartoStudio
import com.belleno.escritorio.cartostudio.ui.PanelDePropiedades
import com.belleno.escritorio.modulos.todos
import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.Idiomas
import com.talbetec.data.georref.GeoTiff
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.SwingUtilities
import kotlin.math.abs
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Los trabajos de CartoStudio con sus propias clases, sobre capas que escribe la prueba. */
class CartoStudioTest {

    /**
     * A new folder is assigned in preparar before every test.
     */
    private lateinit var carpeta: File

    @BeforeTest
    fun preparar() {
        System.setProperty("cartostudio.sinMapaBase", "true")
        carpeta = Files.createTempDirectory("cartostudio").toFile()
        // Biblioteca is pointed at this test's own folder before any layer is imported.
        Biblioteca.usarCarpeta(carpeta)
    }

    /** Un cuadrado de [lado] grados con esquina en (lon, lat), como GeoJSON. */
    private fun cuadrado(lon: Double, lat: Double, lado: Double, props: String) =
        """{"type":"Feature","properties":{$props},"geometry":{"type":"Polygon","coordinates":[[""" +
            "[$lon,$lat],[${lon + lado},$lat],[${lon + lado},${lat + lado}],[$lon,${lat + lado}],[$lon,$lat]]]}}"

    /**
     * The file is named after the layer. single() throws unless the import yields exactly one
     * layer.
     */
    private fun importar(nombre: String, vararg elementos: String): CapaCarto {
        val archivo = File(carpeta, "$nombre.geojson")
        archivo.writeText("""{"type":"FeatureCollection","features":[${elementos.joinToString(",")}]}""")
        return ImportadorDeArchivos.importar(archivo).single()
    }

    /**
     * Two adjacent 0.01° squares: -90.52 to -90.51 with Alto and vol 120, and -90.51 to -90.50
     * with Bajo and vol 80. vol is stored as a string.
     */
    private fun rodales() = importar("rodales",
        cuadrado(-90.52, 14.60, 0.01, """"estrato":"Alto","vol":"120""""),
        cuadrado(-90.51, 14.60, 0.01, """"estrato":"Bajo","vol":"80""""))

    /** Área de la capa en grados cuadrados (basta para comparar). */
    private fun area(c: CapaCarto) = c.elementos.sumOf { Geometria.deGeoJson(it.geometryJson)?.area ?: 0.0 }

    /**
     * Spans -90.515 to -90.495 and 14.595 to 14.615, so it covers the east half of the first stand
     * and all of the second.
     */
    private fun limite() = importar("limite", cuadrado(-90.515, 14.595, 0.02, """"nombre":"Predio""""))

    @Test
    fun `una capa importada queda en la biblioteca con sus elementos y campos`() {
        val capa = rodales()
        val guardada = Biblioteca.capa(capa.id)!!
        assertEquals(2, guardada.elementos.size)
        // camposDe reads a feature's properties, and the stands keep their file order.
        assertEquals(listOf("Alto", "Bajo"), guardada.elementos.map { CapaCarto.camposDe(it)["estrato"] })
    }

    @Test
    fun `un mapa con simbologia y rotulos sale en PDF, PNG y GeoTIFF georreferenciados`() {
        val capa = rodales()
        val (mapa, _) = ComposicionAutomatica.crear(ComposicionAutomatica.Pedido(listOf(capa.id)))
        // Centre longitude -90.51 gives zone floor((−90.51 + 180) / 6) + 1 = 15, and EPSG 326xx is
        // the northern UTM series.
        val marco = mapa.marcoPrincipal!!
        // La capa cae en la zona UTM 15 norte, la del centro de su extensión.
        assertEquals("EPSG:32615", marco.sistema)

        // The two distinct estrato values become two categories.
        val categorias = Clasificacion.categorias(capa, "estrato", EstiloDeElemento())
        assertEquals(2, categorias.entradas().size)
        // The only map layer is copied with the categories and labels taken from estrato. conCapa
        // returns the map that the exports use.
        val estilizado = mapa.conCapa(mapa.capas.single().copy(simbologia = categorias,
            etiquetas = ConfiguracionDeEtiquetas(activa = true, expresion = Expresion.deCampo("estrato"))))

        val svg = File(carpeta, "mapa.svg")
        Exportador.exportar(estilizado, svg, FormatoDeExportacion.SVG)
        // The label appears as SVG text content between > and <.
        assertTrue(svg.readText().contains(">Alto<"), "el rótulo del primer rodal está en el dibujo")

        val pdf = File(carpeta, "mapa.pdf")
        Exportador.exportar(estilizado, pdf, FormatoDeExportacion.GEOPDF)
        // ISO-8859-1 maps every byte to one character, so the binary PDF can be searched for its
        // geospatial markers as text.
        val textoPdf = pdf.readBytes().toString(Charsets.ISO_8859_1)
        assertTrue(textoPdf.startsWith("%PDF") && textoPdf.contains("/Subtype /GEO") && textoPdf.contains("/EPSG 32615"))

        val png = File(carpeta, "mapa.png")
        Exportador.exportar(estilizado, png, FormatoDeExportacion.PNG, dpi = 50)
        val imagen = ImageIO.read(png)!!
        // Pixel width is anchoMm / 25.4 × dpi; a 297 mm page at 50 dpi would give about 584.6 px.
        // The tolerance of ±1 absorbs rounding.
        assertTrue(abs(estilizado.pagina.anchoMm / 25.4 * 50 - imagen.width) <= 1)

        val tif = File(carpeta, "mapa.tif")
        Exportador.exportar(estilizado, tif, FormatoDeExportacion.GEOTIFF, dpi = 50)
        // The cast fails if the file is read back without georeferencing.
        val leido = GeoTiff.leer(tif.readBytes()) as GeoTiff.Resultado.Georreferenciado
        assertEquals(32615, leido.tiff.sistema.epsg)
    }

    @Test
    fun `un icono de casa del telefono se dibuja con el simbolo de casa`() {
        assertEquals("casa", Simbolos.de(Simbolos.deIconoDelTelefono("ico_casa")).clave)
    }

    @Test
    fun `recortar al limite deja solo lo que cae dentro`() {
        val capa = rodales()
        // Each stand has an area of 0.0001. The clip keeps 0.00005 + 0.0001 = 0.00015, which is
        // 0.75 of the source, checked within 1 %.
        val r = Geoprocesos.recortar(capa, limite())
        // El límite cubre la mitad del primer rodal y todo el segundo: quedan tres cuartos.
        assertEquals(area(capa) * 0.75, area(r.capa), area(capa) * 0.01)
    }

    @Test
    fun `la consulta por atributos compara numeros y textos`() {
        val capa = rodales()
        // vol is text in the file but is compared as a number: only 120 > 100 matches, which is
        // index 0.
        val mayores = Consulta(listOf(Consulta.Condicion("vol", Consulta.Operador.MAYOR, "100")))
        assertEquals(setOf(0), mayores.indicesEn(capa))
        // With todas = false the conditions are joined by OR. "bajo" matching "Bajo" shows that
        // text equality ignores case, so index 1 matches on estrato and index 0 on vol.
        val alguna = Consulta(listOf(
            Consulta.Condicion("estrato", Consulta.Operador.IGUAL, "bajo"),
            Consulta.Condicion("vol", Consulta.Operador.MAYOR, "100")), todas = false)
        assertEquals(setOf(0, 1), alguna.indicesEn(capa))
    }

    @Test
    fun `el criterio escrito recorta las capas al limite`() {
        val capa = rodales()
        val predio = limite()
        // The first sentence names the boundary layer and the second clips the stands to it.
        val r = Automatizacion.aplicar("el limite es la capa limite. recorta los rodales al limite",
            listOf(capa, predio))
        // sustituciones maps the original layer id to the id of the new layer that replaces it.
        val recortada = r.nuevas.single { r.sustituciones[capa.id] == it.id }
        assertEquals(area(capa) * 0.75, area(recortada), area(capa) * 0.01)
    }

    @Test
    fun `el criterio escrito guarda una sola vez el recorte renombrado`() {
        val capa = rodales()
        val r = Automatizacion.aplicar("el limite es la capa limite. recorta los rodales al limite. " +
            "renombra los rodales como Rodales del predio", listOf(capa, limite()))
        // Solo se guarda el final de la cadena, con el nombre nuevo; el recorte rebautizado no va aparte.
        val guardadas = Automatizacion.paraGuardar(r, emptyList()).capas
        // startsWith allows a suffix after the new name, but the count must still be exactly one.
        assertEquals(1, guardadas.count { it.nombre.startsWith("Rodales del predio") })
    }

    @Test
    fun `el diseno escrito entiende la zona sur y el mapa sin cuadricula`() {
        // The "sur" in the text selects the southern UTM series 327xx, here zone 17.
        val plan = DisenoInteligente.interpretar("Mapa en zona 17 sur, sin cuadrícula")
        assertEquals("EPSG:32717", plan.sistema)
        // The flag and the absent grid are both required.
        assertTrue(plan.sinCuadricula && plan.cuadricula == null)
    }

    @Test
    fun `las ordenes importan una carpeta, hacen el mapa y lo exportan`() = Ordenes.conDatos {
        val capas = File(carpeta, "capas").apply { mkdirs() }
        File(capas, "rodales.geojson").writeText("""{"type":"FeatureCollection","features":[""" +
            cuadrado(-90.52, 14.60, 0.01, """"estrato":"Alto"""") + "," + cuadrado(-90.51, 14.60, 0.01, """"estrato":"Bajo"""") + "]}")
        // The import is given a folder path; column 3 of the single row holds the element count.
        val importadas = Ordenes.bien("cartostudio.importar", "ruta" to capas.path) as Valor.Tabla
        assertEquals(Valor.Entero(2), importadas.filas.single()[3])
        // The layer is named as its file, rodales. The map id comes back as text and is used by
        // the next orders.
        val mapa = Ordenes.campo(Ordenes.bien("cartostudio.crear_mapa", "capas" to listOf("rodales"), "plantilla" to "manejo_rodales"), "id")
        val id = (mapa as Valor.Texto).v
        // colorear reports one class per distinct estrato value.
        assertEquals(Valor.Entero(2), Ordenes.campo(Ordenes.bien("cartostudio.colorear", "capa" to "rodales", "campo" to "estrato", "mapa" to id), "clases"))
        val png = File(carpeta, "rodales.png")
        Ordenes.bien("cartostudio.exportar", "mapa" to id, "destino" to png.path, "formato" to "png", "dpi" to 50)
        assertTrue(ImageIO.read(png).width > 0)
        // Un error que la orden revisa: recortar sin la capa que recorta.
        assertEquals("recortar necesita el argumento otra.", Ordenes.falla("cartostudio.editar_capa", "operacion" to "recortar", "capa" to "rodales"))
        // La operación se escribe como la nombra su ayuda.
        Ordenes.bien("cartostudio.editar_capa", "operacion" to "topología", "capas" to listOf("rodales"))
    }

    @Test
    fun `el modulo arma el mapa con lo importado y lo revisa`() {
        val capa = rodales()
        val modulo = ModuloCartoStudio(BarraEstado())
        // The component is built before ofrecerAgregar, which runs on the event thread and has
        // finished by the time the map is read.
        modulo.componente()
        SwingUtilities.invokeAndWait { modulo.ofrecerAgregar(listOf(capa.id)) }
        val mapa = modulo.estudio.composicion
        assertEquals(listOf(capa.id), mapa.capas.map { it.capaId })
        assertTrue(mapa.marcoPrincipal != null)
        // «Revisar y mejorar» arma su panel con los problemas y las sugerencias del mapa.
        val revision = com.belleno.escritorio.cartostudio.ui.DialogosDeDiseno.PanelDeRevision(mapa)
        assertTrue(revision.componentCount > 0)
        val pdf = File(carpeta, "modulo.pdf")
        Exportador.exportar(mapa, pdf, FormatoDeExportacion.PDF)
        assertTrue(pdf.readBytes().toString(Charsets.ISO_8859_1).startsWith("%PDF"))
    }

    @Test
    fun `el mapa automatico hecho en un proyecto queda en el proyecto`() {
        // Projects are stored in the test folder; the finally block resets this so later tests do
        // not see the project.
        Proyectos.usarCarpeta(carpeta)
        try {
            Proyectos.activar(Proyectos.crear("Finca").id)
            val capa = rodales()
            val modulo = ModuloCartoStudio(BarraEstado())
            modulo.componente()
            SwingUtilities.invokeAndWait { modulo.ofrecerAgregar(listOf(capa.id)) }
            // The map composed by the module must be registered under a "mapa" reference in the
            // active project.
            assertTrue(Proyectos.seVe(Proyectos.ref("mapa", modulo.estudio.composicion.id)))
        } finally {
            Proyectos.usarCarpeta(null)
        }
    }

    @Test
    fun `la cuadricula del marco se cambia sin deshacer la escala recien elegida`() {
        val capa = rodales()
        val estudio = Estudio()
        estudio.cambiar(ComposicionAutomatica.crear(ComposicionAutomatica.Pedido(listOf(capa.id))).first)
        val marco = estudio.composicion.marcoPrincipal!!
        // The scale is moved by 1000, for example from 10000 to 11000.
        val nueva = marco.escala + 1000
        SwingUtilities.invokeAndWait {
            val panel = PanelDePropiedades(estudio, object : PanelDePropiedades.Acciones {
                override fun elegirImagen(actual: String): String? = null
                override fun informar(texto: String) {}
            })
            estudio.seleccionar(listOf(marco.id))
            // The only editable combo box in the panel is taken to be the scale field, and it is
            // given the text form of the new scale.
            todos(panel).filterIsInstance<JComboBox<*>>().single { it.isEditable }.selectedItem = Escalas.texto(nueva)
            // The checkbox is found by its translated label, so the lookup follows the active
            // language.
            todos(panel).filterIsInstance<JCheckBox>().first { it.text == Idiomas.t("Mostrar cuadrícula") }.doClick()
        }
        val despues = estudio.composicion.marcoPrincipal!!
        // The grid must be toggled while the scale just set survives the change.
        assertEquals(!marco.cuadricula.activa, despues.cuadricula.activa)
        assertEquals(nueva, despues.escala, 1e-6)
    }

    @Test
    fun `un arco de SVG con las banderas pegadas se dibuja`() {
        // «1010 10» son las dos banderas (1 y 0) y la x del final, escritas sin separar.
        val dibujo = Svg.leer("""<svg viewBox="0 0 20 20"><path d="M0 10a10 10 0 1010 10z"/></svg>""")
        // El arco grande de radio 10 ocupa un cuadrado de 20 de lado.
        val caja = dibujo.figuras.single().forma.bounds2D
        assertEquals(20.0, caja.width, 1.0)
        assertEquals(20.0, caja.height, 1.0)
    }

    @Test
    fun `las partes y los huecos de un rodal se leen enteros del GeoJSON, del KML y del shapefile`() = Ordenes.conDatos {
        fun anillo(lon: Double, lat: Double, lado: Double) =
            "[[$lon,$lat],[${lon + lado},$lat],[${lon + lado},${lat + lado}],[$lon,${lat + lado}],[$lon,$lat]]"
        val capa = importar("partes",
            """{"type":"Feature","properties":{},"geometry":{"type":"MultiPolygon","coordinates":[[${anillo(-90.52, 14.60, 0.03)}],[${anillo(-90.48, 14.60, 0.01)}]]}}""",
            """{"type":"Feature","properties":{},"geometry":{"type":"Polygon","coordinates":[${anillo(-90.52, 14.65, 0.04)},${anillo(-90.51, 14.66, 0.01)}]}}""")
        // Feature 1 adds 0.03² + 0.01² = 0.0010. Feature 2 is 0.04² = 0.0016 less a 0.01² hole
        // lying inside it, so the total is 0.0025.
        assertEquals(0.0009 + 0.0001 + 0.0016 - 0.0001, area(capa), 1e-9)
        // El shapefile que escribe el programa se vuelve a leer con un elemento por registro.
        val shp = File(carpeta, "partes")
        // The shapefile is written into a folder named after the layer, and the file is read back
        // by that name.
        Ordenes.bien("cartostudio.exportar_capa", "capa" to capa.id, "carpeta" to shp.path)
        val leida = ImportadorDeArchivos.importar(File(shp, "partes.shp")).single()
        assertEquals(2, leida.elementos.size)
        assertEquals(area(capa), area(leida), area(capa) * 1e-6)
        // Un MultiGeometry de KML con sus dos polígonos.
        fun poligono(lon: Double, lat: Double, lado: Double) = "<Polygon><outerBoundaryIs><LinearRing><coordinates>" +
            anillo(lon, lat, lado).replace("],[", " ").trim('[', ']') + "</coordinates></LinearRing></outerBoundaryIs></Polygon>"
        // poligono turns a JSON ring into KML coordinate text, "lon,lat lon,lat …", by replacing
        // "],[" with spaces and trimming the brackets.
        val kml = File(carpeta, "partes.kml").apply {
            writeText("<kml><Document><Placemark><MultiGeometry>${poligono(-90.52, 14.60, 0.03)}${poligono(-90.48, 14.60, 0.01)}</MultiGeometry></Placemark></Document></kml>")
        }
        // The two polygons of one placemark give 0.0009 + 0.0001 = 0.001 in a single layer.
        assertEquals(0.001, area(ImportadorDeArchivos.importar(kml).single()), 1e-9)
    }

    @Test
    fun `una capa guardada en GTM se vuelve a importar en su sitio`() = Ordenes.conDatos {
        val capa = rodales()
        val shp = File(carpeta, "gtm")
        // The layer is written in the GTM system. Reading it back must give the same area within a
        // relative 1e-6.
        Ordenes.bien("cartostudio.exportar_capa", "capa" to capa.id, "carpeta" to shp.path, "sistema" to "GTM")
        val leida = ImportadorDeArchivos.importar(File(shp, "rodales.shp")).single()
        assertEquals(area(capa), area(leida), area(capa) * 1e-6)
    }
}
