/*
 * Collects headings, paragraphs, spacers and tables as blocks through chained calls, and lays
 * nothing out until `guardar` runs. `dibujar` then replays the blocks in order into per-page
 * content streams. It moves a shared `y` cursor down from the top of the page and opens a new page
 * through `nuevaPagina` when the remaining room is too small. `guardar` then writes the catalog,
 * page tree, two fonts and a content/page object pair per page, followed by a byte-offset
 * cross-reference table. Because `dibujar` resets `paginas`, `actual` and `y` first, `guardar` can
 * be called more than once.
 */
package com.belleno.escritorio.informes

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset
import java.time.LocalDate
import java.util.Locale

/**
 * Generador de PDF mínimo y sin dependencias. Produce un PDF 1.4 con las
 * fuentes estándar Helvetica y Helvetica-Bold, con encabezados, párrafos y
 * tablas con salto de página automático.
 */
class Pdf(private val titulo: String, private val apaisado: Boolean = true) {

    /**
     * Blocks are drawn in insertion order; nothing reorders them.
     */
    private val bloques = mutableListOf<Bloque>()
    private val margen = 40.0

    /** tipo: "h" encabezado, "p" párrafo, "s" espacio, "t" tabla. */
    private data class Bloque(
        val tipo: String,
        val texto: String = "",
        val columnas: List<String> = emptyList(),
        val filas: List<List<String>> = emptyList(),
        val alineacionDerecha: Set<Int> = emptySet(),
    )

    /**
     * Each builder returns this Pdf through `apply`, so calls can be chained.
     */
    fun encabezado(texto: String) = apply { bloques.add(Bloque("h", texto)) }
    fun parrafo(texto: String) = apply { bloques.add(Bloque("p", texto)) }
    fun espacio() = apply { bloques.add(Bloque("s")) }
    fun tabla(
        columnas: List<String>,
        filas: List<List<String>>,
        alineacionDerecha: Set<Int> = emptySet(),
    ) = apply {
        bloques.add(
            Bloque(
                "t",
                columnas = columnas,
                filas = filas,
                alineacionDerecha = alineacionDerecha,
            ),
        )
    }

    // --- maquetación ---

    /** Dimensiones de página en puntos (pt). A4 o A4 apaisada. */
    private val ancho: Double get() = if (apaisado) 842.0 else 595.0
    /**
     * A4 measured in points; landscape just swaps the two sides.
     */
    private val alto: Double get() = if (apaisado) 595.0 else 842.0

    /**
     * `paginas` holds finished pages and `actual` the page being written. `y` is the current
     * baseline in PDF coordinates, whose origin is bottom-left, so moving down the page means
     * subtracting.
     */
    private val paginas = mutableListOf<StringBuilder>()
    private var actual = StringBuilder()
    private var y = 0.0

    /**
     * Starts every page with the title and a rule. In landscape, `y` goes from 555 to the title,
     * 549 to the rule, and 531 where the body begins.
     */
    private fun nuevaPagina() {
        if (actual.isNotEmpty()) paginas.add(actual)
        actual = StringBuilder()
        y = alto - margen
        texto(titulo, margen, y, 14.0, bold = true)
        y -= 6.0
        linea(margen, y, ancho - margen, y)
        y -= 18.0
    }

    /**
     * The page breaks when the block would go below 64pt. For example, y=70 needing 14 gives 56 <
     * 64, so a new page starts.
     */
    private fun asegurar(espacioNecesario: Double) {
        if (y - espacioNecesario < margen + 24) nuevaPagina()
    }

    /**
     * Backslashes are escaped first so the ones added for parentheses aren't doubled. Unescaped
     * parentheses would end the PDF literal string early.
     */
    private fun escapar(s: String) = s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")

    /**
     * `/F1` and `/F2` are resource names that `guardar` maps to Helvetica and Helvetica-Bold.
     */
    private fun texto(s: String, x: Double, yy: Double, tam: Double, bold: Boolean = false) {
        val fuente = if (bold) "/F2" else "/F1"
        actual.append("BT $fuente $tam Tf ${fmt(x)} ${fmt(yy)} Td (${escapar(s)}) Tj ET\n")
    }

    private fun linea(x1: Double, y1: Double, x2: Double, y2: Double, grosor: Double = 0.6) {
        actual.append("${fmt(grosor)} w ${fmt(x1)} ${fmt(y1)} m ${fmt(x2)} ${fmt(y2)} l S\n")
    }

    /**
     * `Locale.US` keeps a dot as the decimal separator; a comma would break the PDF operator
     * syntax.
     */
    private fun fmt(v: Double) = String.format(Locale.US, "%.2f", v)

    /** Aproximación del ancho de un texto en Helvetica según su tamaño. */
    private fun anchoTexto(s: String, tam: Double): Double = s.length * tam * 0.52

    /**
     * Clearing `paginas` first keeps repeated saves from piling up duplicate pages. Opening a page
     * before any block means the output always has at least one page.
     */
    private fun dibujar() {
        paginas.clear()
        actual = StringBuilder()
        nuevaPagina()
        bloques.forEach { b ->
            when (b.tipo) {
                "h" -> {
                    asegurar(30.0)
                    y -= 6.0
                    texto(b.texto, margen, y, 12.0, bold = true)
                    y -= 16.0
                }
                "p" -> {
                    // Each wrapped line re-checks the room, so a long paragraph can continue on
                    // the next page.
                    for (linea in envolver(b.texto, ancho - 2 * margen, 9.5)) {
                        asegurar(14.0)
                        texto(linea, margen, y, 9.5)
                        y -= 12.0
                    }
                }
                "s" -> y -= 10.0
                "t" -> dibujarTabla(b)
            }
        }
        // The last page is still in `actual` at this point and must be added by hand.
        if (actual.isNotEmpty()) paginas.add(actual)
    }

    /**
     * Greedy word wrap: a word joins the line unless the estimated width would exceed `anchoUtil`.
     * A single over-wide word still gets its own line, because the check requires a non-empty
     * line. An empty string yields no lines.
     */
    private fun envolver(s: String, anchoUtil: Double, tam: Double): List<String> {
        val palabras = s.split(' ')
        val salida = mutableListOf<String>()
        var linea = StringBuilder()
        for (p in palabras) {
            val prueba = if (linea.isEmpty()) p else "$linea $p"
            if (anchoTexto(prueba, tam) > anchoUtil && linea.isNotEmpty()) {
                salida.add(linea.toString()); linea = StringBuilder(p)
            } else linea = StringBuilder(prueba)
        }
        if (linea.isNotEmpty()) salida.add(linea.toString())
        return salida
    }

    private fun dibujarTabla(t: Bloque) {
        val tam = 8.5
        val util = ancho - 2 * margen
        val n = t.columnas.size
        if (n == 0) return
        // A column's desired width is its longest header or cell, clamped to 38pt to 34% of the
        // usable width, plus 10pt padding. Cells missing from short rows are ignored.
        val deseados = DoubleArray(n) { i ->
            val cab = listOf(t.columnas[i])
            val cuerpo = t.filas.mapNotNull { it.getOrNull(i) }
            val masLargo = (cab + cuerpo).maxOfOrNull { anchoTexto(it, tam) } ?: 40.0
            masLargo.coerceIn(38.0, util * 0.34) + 10.0
        }
        val suma = deseados.sum()
        // Widths are scaled to fill the usable width exactly. In landscape that is 762, so desired
        // widths of 100 and 200 become 254 and 508.
        val anchos = DoubleArray(n) { deseados[it] * util / suma }

        // Las cabeceras se ajustan en varias líneas igual que las celdas.
        val cabeceras = List(n) { i -> envolverCelda(t.columnas[i], anchos[i] - 8, tam) }
        // Extra height is 10pt for each header line beyond the first.
        val altoCabecera = (cabeceras.maxOf { it.size } - 1) * 10.0

        // A local function so the header can be redrawn after every page break inside the table.
        fun dibujarCabecera() {
            asegurar(26.0 + altoCabecera)
            var x = margen
            for (i in 0 until n) {
                cabeceras[i].forEachIndexed { idx, s -> texto(s, x + 2, y - idx * 10.0, tam, bold = true) }
                x += anchos[i]
            }
            y -= 4.0 + altoCabecera
            linea(margen, y, margen + util, y, 0.8)
            y -= 11.0
        }
        dibujarCabecera()

        for (fila in t.filas) {
            val celdas = List(n) { i -> envolverCelda(fila.getOrNull(i) ?: "", anchos[i] - 8, tam) }
            val lineas = celdas.maxOf { it.size }
            // A row is never split; if it doesn't fit, it moves whole to a new page under a
            // repeated header.
            if (y - 11.5 * lineas < margen + 24) { nuevaPagina(); dibujarCabecera() }
            var x = margen
            for (i in 0 until n) {
                celdas[i].forEachIndexed { idx, s ->
                    val xx = if (i in t.alineacionDerecha) x + anchos[i] - anchoTexto(s, tam) - 6 else x + 2
                    texto(s, xx, y - idx * 11.5, tam)
                }
                x += anchos[i]
            }
            y -= 11.5 * lineas
        }
        y -= 4.0; linea(margen, y, margen + util, y, 0.4); y -= 10.0
    }

    /** Ajusta una celda a su anchura de columna; rompe a nivel de letra un
     *  bloque sin espacios que por sí solo sea más ancho. */
    private fun envolverCelda(s: String, anchoUtil: Double, tam: Double): List<String> {
        if (anchoTexto(s, tam) <= anchoUtil) return listOf(s)
        // Number of characters that fit per line. For example, 50pt at size 8.5 gives 50/4.42 =
        // 11.
        val porLetra = (anchoUtil / (tam * 0.52)).toInt().coerceAtLeast(1)
        val partes = envolver(s, anchoUtil, tam).flatMap {
            if (anchoTexto(it, tam) <= anchoUtil) listOf(it) else it.chunked(porLetra)
        }
        // Ensures each cell yields at least one line.
        return partes.ifEmpty { listOf("") }
    }

    fun guardar(destino: File) {
        dibujar()
        val objetos = mutableListOf<ByteArray>()
        fun añadir(s: String) { objetos.add(s.toByteArray(Charsets.ISO_8859_1)) }

        // For two pages, objects 5 and 6 are page 1's content and page, and 7 and 8 are page 2's.
        val nPag = paginas.size
        // Objetos 1-4: catálogo, árbol de páginas y las dos fuentes; después,
        // por cada página, su contenido y la propia página.
        val idContenido = { indice: Int -> 5 + 2 * indice }
        val idPagina = { indice: Int -> 6 + 2 * indice }

        añadir("<</Type/Catalog/Pages 2 0 R>>")
        añadir("<</Type/Pages/Kids[" + (0 until nPag).joinToString(" ") { "${idPagina(it)} 0 R" } + "]/Count $nPag>>")
        añadir("<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>")
        añadir("<</Type/Font/Subtype/Type1/BaseFont/Helvetica-Bold/Encoding/WinAnsiEncoding>>")
        // The footer sits at x = width - 130 and y = 32, below the body's bottom limit. It carries
        // the page count and the save date.
        paginas.forEachIndexed { i, contenido ->
            val pie = "BT /F1 8 Tf ${fmt(ancho - margen - 90)} ${fmt(margen - 8)} Td " +
                "(${escapar("Pagina ${i + 1} de $nPag  \u00b7  ${LocalDate.now()}")}) Tj ET\n"
            // The stream `Length` must be the byte count of the encoded content, not the character
            // count.
            val cuerpo = (contenido.toString() + pie).toByteArray(Charset.forName("windows-1252"))
            objetos.add(
                ("<</Length ${cuerpo.size}>>stream\n").toByteArray(Charsets.ISO_8859_1) + cuerpo +
                    "\nendstream".toByteArray(Charsets.ISO_8859_1),
            )
            añadir("<</Type/Page/Parent 2 0 R/MediaBox[0 0 ${fmt(ancho)} ${fmt(alto)}]" +
                "/Resources<</Font<</F1 3 0 R/F2 4 0 R>>>>/Contents ${idContenido(i)} 0 R>>")
        }

        val salida = ByteArrayOutputStream()
        fun escribir(s: String) = salida.write(s.toByteArray(Charsets.ISO_8859_1))
        escribir("%PDF-1.4\n")
        // Slot 0 stays unused because PDF object numbers start at 1. The xref offsets are byte
        // positions, which match character counts here only because every write uses the
        // single-byte ISO-8859-1 or windows-1252 encoding.
        val posiciones = IntArray(objetos.size + 1)
        objetos.forEachIndexed { i, cuerpo ->
            posiciones[i + 1] = salida.size()
            escribir("${i + 1} 0 obj\n")
            salida.write(cuerpo)
            escribir("\nendobj\n")
        }
        // `startxref` must point at the byte where the table begins.
        val inicioXref = salida.size()
        // Entry 0 is the free-list head with generation 65535. Every entry is exactly 20 bytes,
        // including the trailing space and newline.
        escribir("xref\n0 ${objetos.size + 1}\n0000000000 65535 f \n")
        for (i in 1..objetos.size) escribir(String.format("%010d 00000 n \n", posiciones[i]))
        // `Size` includes entry 0, hence the +1.
        escribir("trailer\n<</Size ${objetos.size + 1}/Root 1 0 R>>\nstartxref\n$inicioXref\n%%EOF")
        destino.writeBytes(salida.toByteArray())
    }

}
