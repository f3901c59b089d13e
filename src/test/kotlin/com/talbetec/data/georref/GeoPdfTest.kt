package com.talbetec.data.georref

import com.talbetec.data.CapasDesdeGeoPdf
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class GeoPdfTest {
    /** Una página de 200×200 pt georreferenciada (ISO 32000) con una línea en la capa «Caminos» y un cuadro relleno. */
    private fun geoPdf(
        contenido: String = "/OC /oc1 BDC 1 0 0 RG 2 w 50 50 m 150 150 l S EMC\n0 0 1 rg 20 20 40 40 re f\n",
        recursos: String = "",
        extra: List<String> = emptyList(),
    ): ByteArray {
        val objetos = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 4 0 R " +
                "/Resources << /Properties << /oc1 5 0 R >> $recursos >> /VP [<< /Type /Viewport /BBox [0 0 200 200] " +
                "/Measure << /Type /Measure /Subtype /GEO /GPTS [14.0 -91.0 14.1 -91.0 14.1 -90.9 14.0 -90.9] " +
                "/LPTS [0 0 0 1 1 1 1 0] >> >>] >>",
            "<< /Length ${contenido.length} >>\nstream\n${contenido}endstream",
            "<< /Type /OCG /Name (Caminos) >>",
        ) + extra
        val sb = StringBuilder("%PDF-1.7\n")
        val posiciones = objetos.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objetos.size + 1}\n0000000000 65535 f \n")
        posiciones.forEach { sb.append("%010d 00000 n \n".format(it)) }
        sb.append("trailer\n<< /Size ${objetos.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }

    @Test
    fun `un geopdf da su georreferencia y sus vectores por capa`() {
        val bytes = geoPdf()
        val geo = assertIs<GeorreferenciaDePdf.Resultado.Georreferenciado>(GeorreferenciaDePdf.leer(bytes)).georreferencia
        val centro = geo.usuarioAWgs84(100.0, 100.0)
        assertEquals(14.05, centro[0], 1e-6)
        assertEquals(-90.95, centro[1], 1e-6)

        val capas = VectoresDePdf.leer(bytes)
        val caminos = capas.single { it.nombre == "Caminos" }
        assertEquals(VectoresDePdf.Geometria.LINEA, caminos.geometria)
        val linea = caminos.elementos.single()
        assertEquals(14.025, linea.partes[0][0][0], 1e-6)
        assertEquals(-90.925, linea.partes[0][1][1], 1e-6)
        assertEquals(0xFF0000, linea.colorTrazo)
        assertEquals(VectoresDePdf.Geometria.POLIGONO, capas.single { it.nombre == VectoresDePdf.SIN_CAPA }.geometria)

        val entidades = CapasDesdeGeoPdf.elementos(capas, "p", "Hoja 1")
        assertEquals(listOf("linea", "poligono"), entidades.map { it.tipo })
        assertEquals("Caminos", JSONObject(entidades[0].attributesJson).getString("capa_pdf"))
        assertEquals("#0000FF", entidades[1].colorHex)
    }

    @Test
    fun `un formulario hereda el color y la capa de quien lo dibuja y s cierra el tramo`() {
        val formulario = "<< /Type /XObject /Subtype /Form /BBox [0 0 200 200] /Length 18 >>\nstream\n50 50 m 150 150 l S\nendstream"
        val capas = VectoresDePdf.leer(
            geoPdf(
                "/OC /oc1 BDC 0 1 0 RG 3 w /Fm1 Do EMC\n40 40 m 160 40 l 160 160 l s\n",
                "/XObject << /Fm1 6 0 R >>",
                listOf(formulario),
            ),
        )
        val linea = capas.single { it.nombre == "Caminos" }.elementos.single()
        assertEquals(0x00FF00, linea.colorTrazo)
        assertEquals(3.0, linea.grosorPt, 1e-9)
        val cerrado = capas.single { it.nombre == VectoresDePdf.SIN_CAPA }.elementos.single().partes.single()
        assertEquals(4, cerrado.size)
        assertEquals(cerrado.first().toList(), cerrado.last().toList())
    }
}
