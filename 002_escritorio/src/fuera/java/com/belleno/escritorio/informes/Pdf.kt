/*
 * Builds a PDF from a queue of heading, paragraph, spacer and table blocks, without external
 * libraries. The fluent methods only record blocks, and guardar replays them through dibujar.
 * dibujar writes PDF text and line operators into one StringBuilder per page and starts a new page
 * when the y cursor nears the bottom. The layout state (actual, y, paginas) is shared by every
 * drawing helper, and y moves downward from the top edge. guardar then wraps each page in numbered
 * objects, adds a footer, and writes the cross-reference table from the recorded byte offsets.
 */
package com.belleno.escritorio.informes

import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.util.Locale

/**
 * Generador mínimo de PDF con texto vectorial y tablas, sin librerías externas.
 *
 * - Fuentes base (Helvetica / Helvetica-Bold) con codificación WinAnsi (latin-1).
 * - Texto con acentos latinos sí se imprime.
 * - Paginación automática con cabecera repetida en tablas y pie de página con
 *   numeración. Observación: el texto fuera del rango latin-1 se sustituye por '?'.
 *
 * Uso:
 *   Pdf("Resumen", apaisado = true)
 *     .encabezado("Ventas")
 *     .tabla(listOf("Número","Fecha","Total"), filas, alineacionDerecha = setOf(2))
 *     .guardar(destino)
 */
class Pdf(private val titulo: String, private val apaisado: Boolean = true) {

    /**
     * tipo picks the branch in dibujar ("h", "p", "s" or "t"); each kind fills only the fields it
     * uses and leaves the rest at their empty defaults.
     */
    private data class Bloque(
        val tipo: String,
        val texto: String = "",
        val columnas: List<String> = emptyList(),
        val filas: List<List<String>> = emptyList(),
        val alineacionDerecha: Set<Int> = emptySet()
    )

    /**
     * Blocks are kept in insertion order and are never consumed, so guardar can redraw them on
     * every call.
     */
    private val bloques = mutableListOf<Bloque>()

    private val margen = 40.0
    /**
     * Sizes are in PDF points; apaisado swaps the A4 width and height, so landscape gives 842 ×
     * 595.
     */
    private val ancho: Double get() = if (apaisado) 842.0 else 595.0   // A4
    private val alto: Double get() = if (apaisado) 595.0 else 842.0

    // ---------- Constructor fluido ----------

    fun encabezado(texto: String): Pdf {
        bloques.add(Bloque("h", texto = texto)); return this
    }

    fun parrafo(texto: String): Pdf {
        bloques.add(Bloque("p", texto = texto)); return this
    }

    fun espacio(): Pdf {
        bloques.add(Bloque("s")); return this
    }

    fun tabla(
        columnas: List<String>,
        filas: List<List<String>>,
        alineacionDerecha: Set<Int> = emptySet()
    ): Pdf {
        bloques.add(Bloque("t", columnas = columnas, filas = filas, alineacionDerecha = alineacionDerecha))
        return this
    }

    // ---------- Maquetación ----------

    private val paginas = mutableListOf<StringBuilder>()
    /**
     * actual holds the content stream of the page being drawn, and y is the next baseline measured
     * up from the bottom edge.
     */
    private var actual = StringBuilder()
    private var y = 0.0

    /**
     * On the first call actual is empty, so nothing is pushed; later calls push the finished page.
     * In landscape the title baseline is 555, the rule sits at 549, and content starts at 531.
     */
    private fun nuevaPagina() {
        if (actual.isNotEmpty()) paginas.add(actual)
        actual = StringBuilder()
        y = alto - margen
        // Cabecera de documento en cada página.
        texto(titulo, margen, y, 14.0, negrita = true)
        y -= 6.0
        linea(margen, y, ancho - margen, y)
        y -= 18.0
    }

    private fun asegurar(espacioNecesario: Double) {
        // The bottom limit is margen + 24 = 64 points, which keeps body text above the footer
        // drawn at 32.
        if (y - espacioNecesario < margen + 24) nuevaPagina()
    }

    /**
     * The backslash is escaped first so that the backslashes added before parentheses are not
     * doubled again.
     */
    private fun escapar(s: String): String =
        s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")

    private fun texto(s: String, x: Double, yy: Double, tam: Double, negrita: Boolean = false) {
        val f = if (negrita) "/F2" else "/F1"
        // /F1 and /F2 resolve to font objects 3 and 4 through the page resources written in
        // guardar.
        actual.append("BT $f $tam Tf ${fmt(x)} ${fmt(yy)} Td (${escapar(s)}) Tj ET\n")
    }

    private fun linea(x1: Double, y1: Double, x2: Double, y2: Double, grosor: Double = 0.6) {
        actual.append("${fmt(grosor)} w ${fmt(x1)} ${fmt(y1)} m ${fmt(x2)} ${fmt(y2)} l S\n")
    }

    /**
     * Locale.US forces a decimal point, because a comma would not parse as a PDF number.
     */
    private fun fmt(v: Double): String = String.format(Locale.US, "%.2f", v)

    /** Ancho aproximado del texto en puntos (Helvetica ≈ 0,52 × tamaño). */
    private fun anchoTexto(s: String, tam: Double): Double = s.length * tam * 0.52

    private fun dibujar() {
        nuevaPagina()
        // Blocks are drawn in the order they were added; a spacer only lowers y by 10 and never
        // checks for page space.
        for (b in bloques) when (b.tipo) {
            "h" -> {
                asegurar(30.0)
                y -= 6.0
                texto(b.texto, margen, y, 12.0, negrita = true)
                y -= 16.0
            }
            "p" -> {
                val util = ancho - 2 * margen
                for (trozo in envolver(b.texto, util, 9.5)) {
                    asegurar(14.0)
                    texto(trozo, margen, y, 9.5)
                    y -= 12.0
                }
            }
            "s" -> y -= 10.0
            "t" -> dibujarTabla(b)
        }
        // After nuevaPagina, actual always holds at least the title, so the last page is always
        // kept.
        if (actual.isNotEmpty()) paginas.add(actual)
    }

    /** Parte un texto en líneas que quepan en el ancho útil. */
    private fun envolver(s: String, anchoUtil: Double, tam: Double): List<String> {
        // The text is split on single spaces, so consecutive spaces produce empty words. A word
        // wider than anchoUtil stays whole on its own line, because a break only happens when the
        // line already has content. Empty text yields no lines.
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

    private fun dibujarTabla(b: Bloque) {
        val tam = 8.5
        val util = ancho - 2 * margen
        val n = b.columnas.size
        // A table with no columns draws nothing, not even its header.
        if (n == 0) return
        // Distribuir el ancho en función del contenido más largo de cada columna.
        val deseados = DoubleArray(n) { i ->
            val col = listOf(b.columnas[i]) + b.filas.mapNotNull { it.getOrNull(i) }
            (col.map { anchoTexto(it, tam) }.maxOrNull() ?: 40.0).coerceIn(38.0, util * 0.34) + 10.0
        }
        val suma = deseados.sum()
        // Example: in landscape util is 762. A column whose longest text is "Total" measures 5 ×
        // 8.5 × 0.52 = 22.1, is raised to 38 and becomes 48. All widths are then scaled so that
        // they sum exactly to util.
        val anchos = DoubleArray(n) { deseados[it] * util / suma } // normalizar al ancho útil

        fun dibujarCabecera() {
            asegurar(26.0)
            var x = margen
            for (i in 0 until n) {
                texto(b.columnas[i], x + 2, y, tam, negrita = true)
                x += anchos[i]
            }
            y -= 4.0
            linea(margen, y, margen + util, y, 0.8)
            y -= 11.0
        }

        dibujarCabecera()
        for (fila in b.filas) {
            // This uses the same bottom limit as asegurar, and the header is repeated at the top
            // of each new page.
            if (y - 12.0 < margen + 24) { nuevaPagina(); dibujarCabecera() }
            var x = margen
            for (i in 0 until n) {
                // Short rows get empty cells, and cells beyond the column count are ignored.
                val celda = fila.getOrNull(i) ?: ""
                if (i in b.alineacionDerecha) {
                    // Right-aligned cells end 6 points before the column edge and are not trimmed,
                    // so a long value extends to the left.
                    texto(celda, x + anchos[i] - anchoTexto(celda, tam) - 6, y, tam)
                } else {
                    // Recortar si excede la columna.
                    val cabe = recortar(celda, anchos[i] - 8, tam)
                    texto(cabe, x + 2, y, tam)
                }
                x += anchos[i]
            }
            y -= 11.5
        }
        y -= 4.0
        linea(margen, y, margen + util, y, 0.4)
        y -= 10.0
    }

    private fun recortar(s: String, anchoUtil: Double, tam: Double): String {
        if (anchoTexto(s, tam) <= anchoUtil) return s
        var r = s
        // Characters are dropped one at a time until the text plus "..." fits, but at least one
        // character is kept, so a very narrow column can still overflow.
        while (r.length > 1 && anchoTexto("$r...", tam) > anchoUtil) r = r.dropLast(1)
        return "$r..."
    }

    // ---------- Volcado a PDF ----------

    fun guardar(destino: File) {
        // Resetting here keeps repeated guardar calls from stacking pages from earlier runs.
        paginas.clear()
        actual = StringBuilder()
        dibujar()
        val objetos = mutableListOf<ByteArray>()

        // 1 catálogo, 2 páginas, 3 fuente normal, 4 fuente negrita, 5.. por página.
        val nPag = paginas.size
        // Example: page 0 gets content object 5 and page object 6, and page 1 gets 7 and 8. This
        // matches the order of objetos.add, where list index + 1 is the object number.
        val idContenido = { i: Int -> 5 + i * 2 }
        val idPagina = { i: Int -> 6 + i * 2 }

        objetos.add("<</Type/Catalog/Pages 2 0 R>>".toByteArray(Charsets.ISO_8859_1))
        val hijos = (0 until nPag).joinToString(" ") { "${idPagina(it)} 0 R" }
        objetos.add("<</Type/Pages/Kids[$hijos]/Count $nPag>>".toByteArray(Charsets.ISO_8859_1))
        objetos.add("<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>".toByteArray(Charsets.ISO_8859_1))
        objetos.add("<</Type/Font/Subtype/Type1/BaseFont/Helvetica-Bold/Encoding/WinAnsiEncoding>>".toByteArray(Charsets.ISO_8859_1))

        // The footer prints the date of saving at 32 points from the bottom, 90 points left of the
        // right margin.
        for ((i, contenido) in paginas.withIndex()) {
            // Pie de página con numeración.
            val pie = "BT /F1 8 Tf ${fmt(ancho - margen - 90)} ${fmt(margen - 8)} Td " +
                "(${escapar("Pagina ${i + 1} de $nPag  ·  ${LocalDate.now()}")}) Tj ET\n"
            // ISO_8859_1 turns characters outside latin-1 into '?', and Length is the byte count
            // of this encoded body.
            val cuerpo = (contenido.toString() + pie).toByteArray(Charsets.ISO_8859_1)
            val stream = ("<</Length ${cuerpo.size}>>stream\n".toByteArray(Charsets.ISO_8859_1) +
                cuerpo + "\nendstream".toByteArray(Charsets.ISO_8859_1))
            objetos.add(stream)
            objetos.add(
                ("<</Type/Page/Parent 2 0 R/MediaBox[0 0 ${fmt(ancho)} ${fmt(alto)}]" +
                    "/Resources<</Font<</F1 3 0 R/F2 4 0 R>>>>" +
                    "/Contents ${idContenido(i)} 0 R>>").toByteArray(Charsets.ISO_8859_1)
            )
        }

        val salida = ByteArrayOutputStream()
        fun escribir(s: String) = salida.write(s.toByteArray(Charsets.ISO_8859_1))
        escribir("%PDF-1.4\n")
        // Slot 0 is unused because object 0 is the free-list head written literally in the xref.
        val posiciones = IntArray(objetos.size + 1)
        objetos.forEachIndexed { i, cuerpo ->
            posiciones[i + 1] = salida.size()
            escribir("${i + 1} 0 obj\n")
            salida.write(cuerpo)
            escribir("\nendobj\n")
        }
        val inicioXref = salida.size()
        escribir("xref\n0 ${objetos.size + 1}\n0000000000 65535 f \n")
        // Each xref entry is exactly 20 bytes: a 10-digit offset, a space, a 5-digit generation, a
        // space, "n", a space and a newline.
        for (i in 1..objetos.size) escribir(String.format("%010d 00000 n \n", posiciones[i]))
        // startxref gives the byte offset where the "xref" keyword begins.
        escribir("trailer\n<</Size ${objetos.size + 1}/Root 1 0 R>>\nstartxref\n$inicioXref\n%%EOF")
        destino.writeBytes(salida.toByteArray())
    }
}
