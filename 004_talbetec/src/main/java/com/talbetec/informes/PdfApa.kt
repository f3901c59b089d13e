package com.talbetec.informes

import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.text.Collator
import java.util.Locale
import kotlin.math.max

/**
 * Generador minimo de un PDF con el estilo de la guia APA 7.
 *
 * El documento se escribe a mano usando las fuentes estandar de PDF (Times Roman, negrita, cursiva y
 * negrita cursiva, mas Symbol para las formulas) con sus metricas propias, lo que permite calcular el
 * ancho de cada palabra y ajustar el texto a la pagina.
 *
 * Elementos: portada, encabezados de nivel 1 (centrado en negrita), 2 (izquierda en negrita) y 3
 * (izquierda en negrita cursiva), parrafos con sangria de primera linea, formulas, tablas numeradas
 * (con la palabra "Tabla" y su titulo encima) cuyos encabezados se repiten al partirlas entre paginas,
 * notas de tabla y referencias, en letra de 12 pt, interlineado doble y numero de pagina arriba a la
 * derecha.
 */
class PdfApa(
    private val titulo: String,
    private val autor: String = "",
    private val afiliacion: String = "",
    private val fecha: String = ""
) {

    /** Fuentes de PDF que se usan. Los recursos coinciden con los que se declaran en cada pagina. */
    enum class Fuente(val recurso: String) {
        /**
         * The resource names must match the /F1 to /F4 keys in each page's Resources. They map in
         * this order onto the four Times fonts listed in guardar.
         */
        REDONDA("/F1"),
        NEGRITA("/F2"),
        CURSIVA("/F3"),
        NEGRITA_CURSIVA("/F4")
    }

    // ---------------------------------------------------------------- geometria

    private companion object {
        const val CARTA_ANCHO = 612.0   // 8,5 pulgadas, en puntos PDF (72 por pulgada)
        const val CARTA_ALTO = 792.0

        // Caracteres que se dibujan con la fuente Symbol y su codigo en ella.
        val SIMBOLOS: Map<Char, Char> = mapOf(
            '\u03a3' to 'S', '\u03c0' to 'p', '\u221a' to '\u00d6', '\u00b1' to '\u00b1', '\u2264' to '\u00a3',
            '\u2265' to '\u00b3', '\u00b7' to '\u00d7', '\u0394' to 'D', '\u03bc' to 'm', '\u03c3' to 's',
            '\u03b1' to 'a', '\u03b2' to 'b', '\u03c1' to 'r', '\u03b5' to 'e', '\u03bb' to 'l',
            '\u00b0' to '\u00b0', '\u2248' to '\u00bb', '\u2211' to 'S', '\u2212' to '-', '\u230a' to '\u00eb',
            '\u230b' to '\u00fb'
        )

        // Ancho de cada glifo de Symbol que se usa, en milesimas del tamano. Se mide lo que se pinta.
        val ANCHO_SYMBOL: Map<Char, Int> = mapOf(
            'S' to 592, 'p' to 549, '\u00d6' to 549, '\u00b1' to 549, '\u00a3' to 549, '\u00b3' to 549,
            '\u00b4' to 549, '\u00d7' to 250, 'D' to 612, 'm' to 576, 's' to 603, 'a' to 631, 'b' to 549,
            'r' to 549, 'e' to 439, 'l' to 549, '\u00b0' to 400, '\u00bb' to 549, '-' to 549,
            '\u00eb' to 384, '\u00fb' to 384
        )

        // Anchos de los caracteres ASCII 32..126 de cada variante de Times, en milesimas del tamano.
        val REDONDA: IntArray = intArrayOf(
            250, 333, 408, 500, 500, 833, 778, 180, 333, 333, 500, 564, 250, 333, 250, 278,
            500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 278, 278, 564, 564, 564, 444,
            921, 722, 667, 667, 722, 611, 556, 722, 722, 333, 389, 722, 611, 889, 722, 722,
            556, 722, 667, 556, 611, 722, 722, 944, 722, 722, 611, 333, 278, 333, 469, 500,
            333, 444, 500, 444, 500, 444, 333, 500, 500, 278, 278, 500, 278, 778, 500, 500,
            500, 500, 333, 389, 278, 500, 500, 722, 500, 500, 444, 480, 200, 480, 541
        )

        val NEGRITA: IntArray = intArrayOf(
            250, 333, 555, 500, 500, 1000, 833, 278, 333, 333, 500, 570, 250, 333, 250, 278,
            500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 333, 333, 570, 570, 570, 500,
            930, 722, 667, 722, 722, 667, 611, 778, 778, 389, 500, 778, 667, 944, 722, 778,
            611, 778, 722, 556, 667, 722, 722, 1000, 722, 722, 667, 333, 278, 333, 581, 500,
            333, 500, 556, 444, 556, 444, 333, 500, 556, 278, 333, 556, 278, 833, 556, 500,
            556, 556, 444, 389, 333, 556, 500, 722, 500, 500, 444, 394, 220, 394, 520
        )

        val CURSIVA: IntArray = intArrayOf(
            250, 333, 420, 500, 500, 833, 778, 214, 333, 333, 500, 675, 250, 333, 250, 278,
            500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 333, 333, 675, 675, 675, 500,
            920, 611, 611, 667, 722, 611, 611, 722, 722, 333, 444, 667, 556, 833, 667, 722,
            611, 722, 611, 500, 556, 722, 611, 833, 611, 556, 556, 389, 278, 389, 422, 500,
            333, 500, 500, 444, 500, 444, 278, 500, 500, 278, 278, 444, 278, 722, 500, 500,
            500, 500, 389, 389, 278, 500, 444, 667, 500, 444, 389, 400, 275, 400, 541
        )

        val NEGRITA_CURSIVA: IntArray = intArrayOf(
            250, 389, 555, 500, 500, 833, 778, 278, 333, 333, 500, 570, 250, 333, 250, 278,
            500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 333, 333, 570, 570, 570, 500,
            832, 667, 667, 667, 722, 667, 667, 722, 778, 389, 500, 667, 611, 889, 722, 722,
            611, 722, 667, 556, 611, 722, 667, 889, 667, 611, 611, 333, 278, 333, 570, 500,
            333, 500, 500, 444, 500, 444, 333, 500, 556, 278, 278, 500, 278, 778, 556, 500,
            500, 500, 389, 389, 278, 556, 444, 667, 500, 444, 389, 348, 220, 348, 570
        )
    }

    // Geometria de la hoja actual: vertical (612x792) o apaisada (792x612), segun [apaisado].
    private var ancho = CARTA_ANCHO
    private var alto = CARTA_ALTO
    private val margen = 72.0       // una pulgada por todos los lados (APA)
    /**
     * The usable width is 468 pt on a portrait page and 648 pt on a landscape one.
     */
    private val util: Double get() = ancho - 2 * margen
    private val tam = 12.0          // tamano base del texto (APA)
    private val interlineado = 24.0 // doble espacio => el doble del tamano
    private val sangria = 36.0      // media pulgada para la primera linea del parrafo

    // Las paginas terminadas se guardan con su contenido y su tamano; el PDF se arma al final en [guardar].
    private val paginas = mutableListOf<Hoja>()
    private class Hoja(val contenido: StringBuilder, val ancho: Double, val alto: Double)
    private var actual = StringBuilder()
    private var sinEstrenar = true
    /**
     * y is the baseline of the next line, measured from the bottom of the page.
     */
    private var y = 0.0
    private var tablasNumeradas = 0
    val proximaTabla: Int get() = tablasNumeradas + 1
    // Numero de la tabla mas reciente ya escrita.
    val ultimaTabla: Int get() = tablasNumeradas

    // Cada texto que acaba fuera de la hoja, con la pagina y por donde se sale.
    private val desbordesInternos = mutableListOf<String>()
    /** Textos que quedaron fuera del area imprimible. Vacio = el PDF cabe entero en la hoja. */
    val desbordes: List<String> get() = desbordesInternos

    /**
     * The first page is opened at construction, so actual and y are valid before any other call.
     */
    init { nuevaPagina() }

    // -----------------------------------------------------------------------------------------------
    //  Hojas

    private fun nuevaPagina() {
        cerrarPagina()
        abrirPagina()
    }

    // Una hoja que solo lleva su numero de pagina se descarta.
    private fun cerrarPagina() {
        // A page is kept only if something besides its number was drawn. Its current width and
        // height are stored with it, so pages of mixed orientation keep their own MediaBox.
        if (!sinEstrenar && actual.isNotEmpty()) paginas.add(Hoja(actual, ancho, alto))
        actual = StringBuilder()
        sinEstrenar = true
    }

    private fun abrirPagina() {
        actual = StringBuilder()
        // La primera linea se escribe a la altura del margen superior y el resto del texto baja desde alli.
        y = alto - margen
        // Numero de pagina arriba a la derecha, por encima del margen superior.
        val etiquetaPagina = (paginas.size + 1).toString()
        escribirTexto(
            etiquetaPagina,
            ancho - margen - anchoDe(etiquetaPagina, Fuente.REDONDA, tam),
            alto - margen + 12.0,
            Fuente.REDONDA,
            tam
        )
        // Drawing the page number sets sinEstrenar to false, so it is reset here. A page that
        // holds only its number is then still treated as blank, and cerrarPagina drops it.
        sinEstrenar = true
    }

    /**
     * Pone la hoja en apaisado (792x612) o en vertical. Si ya esta en ese formato no hace nada; si no,
     * cierra la pagina actual y abre la siguiente con el nuevo tamano.
     */
    fun apaisado(si: Boolean) {
        val anchoQueToca = if (si) CARTA_ALTO else CARTA_ANCHO
        if (ancho == anchoQueToca) return
        // The page must be closed before ancho and alto change, because the Hoja built in
        // cerrarPagina takes the size of the page being closed.
        cerrarPagina()
        ancho = anchoQueToca
        alto = if (si) CARTA_ANCHO else CARTA_ALTO
        abrirPagina()
    }

    private fun asegurar(alto: Double) {
        // A block taller than a whole page still gets a single new page and then overflows past
        // the bottom. The overflow is recorded in desbordes.
        if (y - alto < margen) nuevaPagina()
    }

    private fun bajar(cuanto: Double = interlineado) { y -= cuanto }

    // -----------------------------------------------------------------------------------------------
    //  Portada

    fun portada(subtitulo: String = "") {
        // Un tercio de la altura util por debajo del margen superior.
        y = alto - margen - (alto - 2 * margen) / 3.0
        // El titulo, centrado y en negrita.
        for (l in envolver(titulo, util, Fuente.NEGRITA, tam)) {
            // Example: on a portrait page the title starts at 792 - 72 - 648/3 = 504 pt.
            asegurar(interlineado)
            val x = margen + (util - anchoDe(l, Fuente.NEGRITA, tam)) / 2.0
            escribirTexto(l, x, y, Fuente.NEGRITA, tam)
            bajar()
        }
        if (subtitulo.isNotBlank()) {
            bajar()
            centrado(subtitulo, Fuente.REDONDA)
        }
        bajar(interlineado * 2)
        if (autor.isNotBlank()) centrado(autor, Fuente.REDONDA)
        if (afiliacion.isNotBlank()) centrado(afiliacion, Fuente.REDONDA)
        if (fecha.isNotBlank()) centrado(fecha, Fuente.REDONDA)
        // The body always starts on the page after the cover.
        nuevaPagina()
    }

    private fun centrado(texto: String, fuente: Fuente) {
        for (l in envolver(texto, util, fuente, tam)) {
            asegurar(interlineado)
            val x = margen + (util - anchoDe(l, fuente, tam)) / 2.0
            escribirTexto(l, x, y, fuente, tam)
            bajar()
        }
    }

    // -----------------------------------------------------------------------------------------------
    //  Cuerpo en el formato APA
    //
    //  Los encabezados se aparcan y se escriben justo delante del texto que los siga, reservando el
    //  hueco de lo que viene: si no cabe en la hoja, se pasa a la siguiente con el encabezado entero y
    //  nunca queda solo al pie.

    /** Encabezados aparcados: (nivel, texto). Se escriben en cuanto aparece algo detras. */
    private val encabezadosPendientes = mutableListOf<Pair<Int, String>>()

    fun nivel1(texto: String) { encabezadosPendientes.add(1 to texto) }
    fun nivel2(texto: String) { encabezadosPendientes.add(2 to texto) }
    fun nivel3(texto: String) { encabezadosPendientes.add(3 to texto) }

    /** Alto que ocuparan todos los encabezados aparcados (con su espacio previo). */
    private fun altoDeEncabezados(): Double {
        var alto = 0.0
        for ((nivel, texto) in encabezadosPendientes) {
            val estilo = if (nivel == 3) Fuente.NEGRITA_CURSIVA else Fuente.NEGRITA
            // The space before a heading is 12 pt for level 1, 6 pt for level 2 and none for level
            // 3. This must stay in step with the bajar calls in soltarEncabezados.
            val pre = when (nivel) { 1 -> interlineado * 0.5; 2 -> interlineado * 0.25; else -> 0.0 }
            alto += pre + interlineado * envolver(texto, util, estilo, tam).size
        }
        return alto
    }

    /**
     * Escribe los encabezados aparcados. [siguiente] es el alto de lo que viene detras (el inicio del
     * parrafo o la tabla). Si el conjunto no cabe en lo que queda de hoja, se salta a una nueva antes.
     */
    private fun soltarEncabezados(siguiente: Double) {
        if (encabezadosPendientes.isEmpty()) return
        // The headings and the start of what follows are checked with a single asegurar. A heading
        // therefore moves to a new page together with its first lines instead of being left alone
        // at the bottom.
        val bloque = altoDeEncabezados() + siguiente
        asegurar(bloque)
        // The list is emptied before drawing, so a later altoDeEncabezados or soltarEncabezados
        // call sees nothing left and no heading is written twice.
        val copia = encabezadosPendientes.toList()
        encabezadosPendientes.clear()
        for ((nivel, texto) in copia) when (nivel) {
            1 -> { bajar(interlineado * 0.5); centrado(texto, Fuente.NEGRITA) }
            2 -> { bajar(interlineado * 0.25)
                for (l in envolver(texto, util, Fuente.NEGRITA, tam)) {
                    asegurar(interlineado); escribirTexto(l, margen, y, Fuente.NEGRITA, tam); bajar() } }
            else -> for (l in envolver(texto, util, Fuente.NEGRITA_CURSIVA, tam)) {
                asegurar(interlineado); escribirTexto(l, margen, y, Fuente.NEGRITA_CURSIVA, tam); bajar() }
        }
    }

    /** Parrafo de texto normal con sangria en la primera linea (APA). */
    fun parrafo(texto: String, conSangria: Boolean = true) {
        val lineas = envolverConSangria(texto, if (conSangria) sangria else 0.0)
        // Reserves room for at most the first two lines, so a heading is followed by two lines of
        // text, or one if the paragraph is a single line. lineas always has at least one entry.
        soltarEncabezados(interlineado * minOf(2, lineas.size))
        for ((i, l) in lineas.withIndex()) {
            asegurar(interlineado)
            val x = if (i == 0 && conSangria) margen + sangria else margen
            escribirTexto(l, x, y, Fuente.REDONDA, tam)
            bajar()
        }
    }

    /** Linea sin sangria. */
    fun linea(texto: String, negrita: Boolean = false, cursiva: Boolean = false) {
        soltarEncabezados(interlineado)
        val f = when {
            negrita && cursiva -> Fuente.NEGRITA_CURSIVA
            negrita -> Fuente.NEGRITA
            cursiva -> Fuente.CURSIVA
            else -> Fuente.REDONDA
        }
        for (l in envolver(texto, util, f, tam)) {
            asegurar(interlineado)
            escribirTexto(l, margen, y, f, tam)
            bajar()
        }
    }

    fun espacio(lineas: Double = 1.0) = bajar(interlineado * lineas)

    // -----------------------------------------------------------------------------------------------
    //  Formulas matematicas
    //
    //  Las fuentes de PDF no traen superindices, asi que para ^ y _ se sube o se baja el texto y se
    //  encoge. Cada caracter se resuelve en un trozo con su fuente y su nivel; el ancho se mide sobre ese
    //  mismo trozo que luego se dibuja.

    /** Marca el contenido que sigue con su texto real (/ActualText), para la busqueda y la copia. */
    private fun abrirTextoReal(texto: String) {
        // El texto real va en UTF-16BE con marca de orden, en hexadecimal, para conservar cualquier caracter.
        val hex = texto.map { String.format(Locale.US, "%04X", it.code) }.joinToString("", prefix = "FEFF")
        actual.append("/Span <</ActualText <").append(hex).append(">>> BDC\n")
    }

    private fun cerrarTextoReal() {
        actual.append("EMC\n")
    }

    /**
     * Escribe una formula en su propio renglon, sangrada, y la parte en varias lineas si no cabe.
     *
     * Admite superindices y subindices Unicode (x², n₁, σ...) o la notacion ^( ) y _( ).
     */
    fun formula(expresion: String) {
        val trozos = componerFormula(notacionDeFormula(expresion.trim()))
        // An empty formula writes nothing, and any parked headings stay parked.
        if (trozos.isEmpty()) return
        // This reserves one line plus the quarter-line gaps above and below the formula.
        soltarEncabezados(interlineado * 1.5)

        val x0 = margen + sangria
        val disponible = util - sangria

        // Cada corte abre un bloque nuevo; un corte TRAMO ademas obliga a empezar linea.
        val bloques = mutableListOf(mutableListOf<TrozoDeFormula>())
        val forzados = mutableSetOf<Int>() // bloques que abren un tramo nuevo
        for (t in trozos) {
            // Every trozo with a break mark starts a new block unless the current block is still
            // empty. The recorded index is the index the new block is about to get.
            if (t.corte != CorteDeFormula.NINGUNO && bloques.last().isNotEmpty()) {
                if (t.corte == CorteDeFormula.TRAMO) forzados.add(bloques.size)
                bloques.add(mutableListOf())
            }
            bloques.last().add(t)
        }

        // Se rompe por bloque y no por trozo. Una linea que abre un tramo nuevo va sin sangria extra; la
        // que continua el mismo tramo por falta de ancho lleva sangria.
        val lineas = mutableListOf(mutableListOf<TrozoDeFormula>())
        // deTramo runs parallel to lineas. It is true for the first line and for every line opened
        // by a TRAMO break, and false for lines that continue because they ran out of width.
        val deTramo = mutableListOf(true)
        var ocupado = 0.0
        for ((i, b) in bloques.withIndex()) {
            val w = b.sumOf { anchoDeTrozo(it) }
            // A continuation line is narrower by one sangria, because line 347 draws it shifted
            // right by that amount.
            val sg = if (deTramo.last()) 0.0 else sangria
            val abreTramo = i in forzados
            // A block is never moved off an empty line. A single block wider than the available
            // width stays on one line and overflows, and escribirTexto records that overflow in
            // desbordes.
            if (lineas.last().isNotEmpty() && (abreTramo || ocupado + w > disponible - sg)) {
                lineas.add(mutableListOf()); deTramo.add(abreTramo); ocupado = 0.0
            }
            // Los blancos del principio de una linea se descartan.
            val bloque = if (lineas.last().isEmpty()) b.dropWhile { it.texto.isBlank() && !it.simbolo } else b
            lineas.last().addAll(bloque)
            ocupado += bloque.sumOf { anchoDeTrozo(it) }
        }

        // El texto real de la formula entera va solo en la primera linea.
        bajar(interlineado * 0.25)
        for ((n, linea) in lineas.withIndex()) {
            asegurar(interlineado)
            // Every line is wrapped in its own Span. Only the first carries the whole expression,
            // so copying or searching yields it once.
            abrirTextoReal(if (n == 0) expresion.trim() else "")
            var x = x0 + (if (n == 0 || deTramo[n]) 0.0 else sangria)
            for (t in linea) {
                val talla = if (t.nivel == 0) tam else tam * 0.7
                // At 12 pt a superscript is 8.4 pt raised 4.56 pt, and a subscript is 8.4 pt
                // lowered 2.64 pt. anchoDeTrozo must use the same size so that widths match what
                // is drawn.
                val bajada = when { t.nivel > 0 -> tam * 0.38; t.nivel < 0 -> -tam * 0.22; else -> 0.0 }
                val w = anchoDeTrozo(t)
                if (t.simbolo) escribirSimbolo(t.texto, x, y + bajada, talla)
                else if (t.texto.isNotBlank()) escribirTexto(t.texto, x, y + bajada, t.fuente, talla)
                if (t.barra) {
                    // The bar sits 0.62 of the glyph size above the baseline, which is 7.44 pt at
                    // 12 pt. It is trimmed slightly at each end.
                    val tope = y + bajada + talla * 0.62
                    trazo(x + talla * 0.06, tope, x + w - talla * 0.02, tope, 0.6)
                }
                if (t.sombrero) {
                    // Sombrero: un pico de dos trazos sobre la letra
                    val base = y + bajada + talla * 0.74
                    val pico = x + w / 2 + talla * 0.04
                    trazo(pico - talla * 0.20, base, pico, base + talla * 0.16, 0.55)
                    trazo(pico, base + talla * 0.16, pico + talla * 0.20, base, 0.55)
                }
                x += w
            }
            cerrarTextoReal()
            bajar()
        }
        bajar(interlineado * 0.25)
    }

    /**
     * Escribe un simbolo y su significado en una columna a su derecha. La columna empieza a [columna]
     * puntos del sangrado (96 por omision), o despues del simbolo con algo de aire si este es mas ancho.
     * El significado se parte dentro del margen.
     */
    fun definicion(simbolo: String, significado: String, columna: Double? = null) {
        val trozos = componerFormula(notacionDeFormula(simbolo.trim()))
        val anchoSimbolo = trozos.sumOf { anchoDeTrozo(it) }
        // Sangrado como las formulas
        val x0 = margen + sangria
        // Example: x0 = 108, so the column starts at 204. A symbol 100 pt wide pushes it to 108 +
        // 100 + 12 = 220.
        val columna1 = max(x0 + (columna ?: 96.0), x0 + anchoSimbolo + 12.0)
        // The description runs from the column start to the right margin: 540 - 204 = 336 pt on a
        // portrait page.
        val descripcion = envolver(significado, margen + util - columna1, Fuente.REDONDA, tam)
        // Compacto: tres cuartos del interlineado entre lineas.
        val paso = interlineado * 0.75
        soltarEncabezados(paso * minOf(2, descripcion.size))
        asegurar(paso)

        abrirTextoReal(simbolo.trim())
        var x = x0
        for (t in trozos) {
            val talla = if (t.nivel == 0) tam else tam * 0.7
            val bajada = when { t.nivel > 0 -> tam * 0.38; t.nivel < 0 -> -tam * 0.22; else -> 0.0 }
            val w = anchoDeTrozo(t)
            if (t.simbolo) escribirSimbolo(t.texto, x, y + bajada, talla)
            else if (t.texto.isNotBlank()) escribirTexto(t.texto, x, y + bajada, t.fuente, talla)
            if (t.barra) {
                val tope = y + bajada + talla * 0.62
                trazo(x + talla * 0.06, tope, x + w - talla * 0.02, tope, 0.6)
            }
            if (t.sombrero) {
                // Sombrero: un pico de dos trazos sobre la letra
                val base = y + bajada + talla * 0.74
                val pico = x + w / 2 + talla * 0.04
                trazo(pico - talla * 0.20, base, pico, base + talla * 0.16, 0.55)
                trazo(pico, base + talla * 0.16, pico + talla * 0.20, base, 0.55)
            }
            x += w
        }
        cerrarTextoReal()
        for ((i, l) in descripcion.withIndex()) {
            // The first line shares the symbol's baseline. Each later line drops by paso and may
            // start a new page.
            if (i > 0) { bajar(paso); asegurar(paso) }
            escribirTexto(l, columna1, y, Fuente.REDONDA, tam)
        }
        bajar(paso)
    }

    /**
     * Convierte los subindices y superindices Unicode (x², n₁, ρᵢⱼ...) en la notacion _( ) y ^( ), quita
     * la notacion cientifica y cambia por punto la coma decimal entre dos digitos.
     */
    private fun notacionDeFormula(s: String): String {
        val bajos = mapOf('₀' to '0', '₁' to '1', '₂' to '2', '₃' to '3', '₄' to '4', '₅' to '5',
            '₆' to '6', '₇' to '7', '₈' to '8', '₉' to '9', 'ᵢ' to 'i', 'ⱼ' to 'j', 'ₕ' to 'h', 'ₙ' to 'n',
            '₋' to '-', '₍' to '(', '₎' to ')')
        val altos = mapOf('⁰' to '0', '¹' to '1', '²' to '2', '³' to '3', '⁴' to '4', '⁵' to '5',
            '⁶' to '6', '⁷' to '7', '⁸' to '8', '⁹' to '9', 'ᵀ' to 'T', '⁻' to '-', '⁺' to '+', 'ⁿ' to 'n')
        val sb = StringBuilder()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            val tabla = if (c in bajos) bajos else if (c in altos) altos else null
            if (tabla == null) { sb.append(c); i++; continue }
            var j = i; val grupo = StringBuilder()
            while (j < s.length && (s[j] in bajos || s[j] in altos)) {
                // el grupo termina donde cambia de subindice a superindice o al reves
                if (tabla === bajos && s[j] in altos || tabla === altos && s[j] in bajos) break
                grupo.append(if (tabla === bajos) bajos.getValue(s[j]) else altos.getValue(s[j])); j++
            }
            val dentro = grupo.toString()
            // Only one outer pair is removed, so "₍ᵢ₎" becomes "_(i)" rather than "_((i))".
            val unico = if (dentro.startsWith("(") && dentro.endsWith(")")) dentro.substring(1, dentro.length - 1) else dentro
            sb.append(if (tabla === bajos) "_(" else "^(").append(unico).append(")")
            i = j
        }
        // Una coma entre dos digitos es la coma decimal: "2,5" pasa a "2.5".
        return sinNotacionCientifica(sb.toString()).replace(Regex("(\\d),(\\d)"), "$1.$2")
    }

    // Escribe con todas sus cifras los numeros en notacion cientifica (2.2e4 -> 22000).
    private fun sinNotacionCientifica(s: String): String =
        Regex("(\\d+(?:\\.\\d+)?)[eE]([+-]?\\d+)").replace(s) { m -> BigDecimal(m.value).toPlainString() }

    // Ancho de un trozo tal como se dibuja.
    private fun anchoDeTrozo(t: TrozoDeFormula): Double {
        val talla = if (t.nivel == 0) tam else tam * 0.7
        return if (t.simbolo) {
            var w = 0
            // A Symbol code missing from ANCHO_SYMBOL is measured as 549.
            for (c in t.texto) w += ANCHO_SYMBOL[c] ?: 549
            w * talla / 1000.0
        } else anchoDe(t.texto, t.fuente, talla)
    }

    /** Ancho de una formula tal como la dibuja [formula]. */
    fun anchoDeFormula(expresion: String): Double =
        componerFormula(notacionDeFormula(expresion.trim())).sumOf { anchoDeTrozo(it) }

    // Escribe con la fuente Symbol (F5); solo se escapan parentesis y barras.
    private fun escribirSimbolo(s: String, x: Double, yy: Double, t: Double) {
        sinEstrenar = false
        val cuerpo = s.map { c ->
            when (c) { '(' -> "\\("; ')' -> "\\)"; '\\' -> "\\\\"; else -> c.toString() }
        }.joinToString("")
        // The codes are written raw without escapar. Only the characters that would break the PDF
        // string syntax are escaped.
        actual.append("BT /F5 ${fmt(t)} Tf ${fmt(x)} ${fmt(yy)} Td ($cuerpo) Tj ET\n")
    }

    // Recorre la formula caracter a caracter y la deja en trozos con su fuente y su nivel de subindice.
    // nivel 0 = texto normal; nivel 1 = superindice ^; nivel -1 = subindice _.
    private fun componerFormula(s: String, nivel: Int = 0): List<TrozoDeFormula> {
        val salida = mutableListOf<TrozoDeFormula>()
        var i = 0
        fun blanco() { if (salida.isNotEmpty() && salida.last().texto != " ") salida.add(TrozoDeFormula(" ", nivel = nivel)) }

        // Hay operando a la izquierda si lo ultimo escrito (sin blancos) es de otro nivel, pi, un sumatorio,
        // o acaba en letra, digito, ")" o ".". Si no, un + o - es un signo y no una operacion.
        fun hayOperando(): Boolean = salida.lastOrNull { it.texto.isNotBlank() }?.let { u ->
            if (u.nivel != nivel) return@let true
            // Anything on another level counts as an operand, so in "x^2 - 1" the minus is a
            // subtraction. In "(-b)" or at the very start it is a sign.
            if (u.simbolo) u.texto in setOf("p", "S") else u.texto.last().let { it.isLetterOrDigit() || it == ')' || it == '.' } } ?: false

        while (i < s.length) {
            val c = s[i]
            when {
                // Exponente o subindice: el argumento puede ir entre parentesis o ser una sola palabra o
                // numero.
                c == '^' || c == '_' -> {
                    val (g, f) = grupo(s, i + 1)
                    // Levels are clamped to -1..1, so in x^(a^b) the b is drawn at the same height
                    // and size as the a.
                    salida += componerFormula(g, (if (c == '^') nivel + 1 else nivel - 1).coerceIn(-1, 1))
                    i = f
                }

                // Tres o mas espacios seguidos en el nivel base son un corte de tramo; menos, un blanco.
                c == ' ' -> { var f = i; while (f < s.length && s[f] == ' ') f++
                    if (f - i >= 3 && nivel == 0) salida += TrozoDeFormula("      ", corte = CorteDeFormula.TRAMO)
                    else blanco(); i = f }

                // El producto se dibuja con el signo de multiplicar de Symbol y con espacio a cada lado.
                c == '*' || c == '×' -> {
                    // The Symbol multiplication sign is preceded by a single blank and followed by
                    // exactly one. Any spaces the source had after it are skipped.
                    blanco(); salida += TrozoDeFormula("\u00b4", simbolo = true, nivel = nivel); salida += TrozoDeFormula(" ", nivel = nivel); i++
                    while (i < s.length && s[i] == ' ') i++
                }

                // Suma o resta con operando a la izquierda: espacio a cada lado y, en el nivel base, un
                // posible corte de linea delante del signo.
                (c == '+' || c == '-' || c == '−') && hayOperando() -> {
                    // A pending blank is removed first so the spaced operator never produces a
                    // double space.
                    if (salida.isNotEmpty() && salida.last().texto == " ") salida.removeAt(salida.size - 1)
                    salida += TrozoDeFormula(" ", nivel = nivel,
                        corte = if (nivel == 0) CorteDeFormula.SIGNO else CorteDeFormula.NINGUNO)
                    salida += if (c == '+') TrozoDeFormula("+", nivel = nivel)
                        else TrozoDeFormula("-", simbolo = true, nivel = nivel)
                    salida += TrozoDeFormula(" ", nivel = nivel); i++; while (i < s.length && s[i] == ' ') i++
                }

                // El menos sin operando a su izquierda es un signo: va pegado y con el menos de Symbol.
                (c == '-' || c == '−') -> { salida += TrozoDeFormula("-", simbolo = true, nivel = nivel); i++ }

                c in "=<>" -> {
                    val doble = if (i + 1 < s.length && s[i + 1] == '=') i + 2 else i + 1
                    val op = s.substring(i, doble); i = doble
                    while (i < s.length && s[i] == ' ') i++
                    blanco()
                    // <= y >= se pintan con los signos de Symbol
                    salida += when (op) {
                        "<=" -> TrozoDeFormula("\u00a3", simbolo = true, nivel = nivel)
                        ">=" -> TrozoDeFormula("\u00b3", simbolo = true, nivel = nivel)
                        else -> TrozoDeFormula(op, nivel = nivel)
                    }
                    salida += TrozoDeFormula(" ", nivel = nivel)
                }

                // This is checked before isLetter, so Greek letters are never absorbed into a
                // multi-letter name. The word scan at 548 also stops at them.
                c in SIMBOLOS -> { salida += TrozoDeFormula(SIMBOLOS.getValue(c).toString(), simbolo = true, nivel = nivel); i++ }

                // y con barra (la media de y): una y cursiva con su raya encima
                c == 'ȳ' -> { salida += TrozoDeFormula("y", Fuente.CURSIVA, nivel = nivel, barra = true); i++ }

                c.isLetter() -> {
                    var j = i
                    // La palabra termina antes de la letra que lleva barra o sombrero combinados
                    while (j < s.length && s[j].isLetter() && s[j] !in "ȳ" && s[j] !in SIMBOLOS
                        && !(j > i && j + 1 < s.length && (s[j + 1] == '\u0302' || s[j + 1] == '\u0304'))) j++
                    val palabra = s.substring(i, j)
                    val barrada = j < s.length && s[j] == '\u0304' // raya combinada: x barrado
                    if (barrada) j++
                    // Sombrero combinado (U+0302): y con sombrero
                    val gorro = j < s.length && s[j] == '\u0302'
                    if (gorro) j++
                    when {
                        palabra == "pi" -> salida += TrozoDeFormula("p", simbolo = true, nivel = nivel)
                        palabra.length == 1 -> {
                            salida += TrozoDeFormula(palabra, Fuente.CURSIVA, nivel = nivel, barra = barrada, sombrero = gorro)
                            // Digitos pegados a una variable de una letra (x2, n1) son su subindice,
                            // salvo que les siga otra letra.
                            var k = j
                            // Digits right after a one-letter variable become its subscript: "x2"
                            // gives x with subscript 2. In "x2y" they are left alone and are read
                            // later as a plain number.
                            while (k < s.length && s[k].isDigit()) k++
                            if (k > j && (k >= s.length || !s[k].isLetter())) {
                                salida += TrozoDeFormula(s.substring(j, k), nivel = (nivel - 1).coerceIn(-1, 1))
                                j = k
                            }
                        }
                        // Varias letras seguidas son un nombre y van juntas en redonda, con los digitos
                        // que les sigan.
                        else -> {
                            var k = j
                            // Multi-letter names keep their trailing digits in roman at the same
                            // level. For example, "log10" stays one trozo.
                            while (k < s.length && s[k].isLetterOrDigit()) k++
                            salida += TrozoDeFormula(s.substring(i, k), nivel = nivel)
                            j = k
                        }
                    }
                    i = j
                }

                // Un parentesis es un grupo y va junto, aunque lleve espacios dentro.
                c == '(' -> {
                    val (g, f) = grupo(s, i)
                    // Un numero solo entre parentesis se escribe sin ellos.
                    if (g.trim().matches(Regex("-?[0-9.]+"))) salida += componerFormula(g.trim(), nivel)
                    else { salida += TrozoDeFormula("(", nivel = nivel)
                        salida += componerFormula(g, nivel); salida += TrozoDeFormula(")", nivel = nivel) }
                    i = f
                }

                // Numeros con su punto decimal
                c.isDigit() || c == '.' -> {
                    var j = i
                    while (j < s.length && (s[j].isDigit() || s[j] == '.')) j++
                    salida += TrozoDeFormula(s.substring(i, j), nivel = nivel); i = j
                }

                else -> { salida += TrozoDeFormula(c.toString(), nivel = nivel); i++ }
            }
        }
        return salida
    }

    /**
     * Lee el argumento de un ^, un _ o un parentesis: un parentesis completo (con parentesis anidados) o,
     * si no, un signo opcional seguido de letras, digitos y puntos. Devuelve el contenido sin los
     * parentesis exteriores y la posicion siguiente.
     */
    private fun grupo(s: String, desde: Int): Pair<String, Int> {
        if (desde >= s.length) return "" to desde
        if (s[desde] == '(') {
            var prof = 0; var j = desde
            while (j < s.length) {
                if (s[j] == '(') prof++
                if (s[j] == ')') { prof--; if (prof == 0) break }
                j++
            }
            // If the parentheses are unbalanced, the group runs to the end of the string. Example:
            // grupo("x^(a+b)c", 2) returns ("a+b", 7).
            return s.substring(desde + 1, j.coerceAtMost(s.length)) to (j + 1).coerceAtMost(s.length)
        }
        var j = desde
        // A leading minus is part of an unparenthesised argument, so x^-1 reads "-1" as the
        // exponent.
        if (j < s.length && (s[j] == '-' || s[j] == '−')) j++
        while (j < s.length && (s[j].isLetterOrDigit() || s[j] == '.')) j++
        return s.substring(desde, j) to j
    }

    private class TrozoDeFormula(val texto: String, val fuente: Fuente = Fuente.REDONDA,
        val simbolo: Boolean = false, val nivel: Int = 0,
        val barra: Boolean = false, val corte: CorteDeFormula = CorteDeFormula.NINGUNO,
        // sombrero encima de la letra, aparte de su barra
        val sombrero: Boolean = false)

    /** Donde se puede partir una formula: en ningun sitio, antes de un signo + o - del nivel base, o en
     *  un tramo nuevo (varios espacios seguidos), que obliga a empezar linea. */
    private enum class CorteDeFormula { NINGUNO, SIGNO, TRAMO }

    // -----------------------------------------------------------------------------------------------
    //  Tablas (APA)

    /**
     * Tabla APA: arriba "Tabla N" en negrita y el titulo en cursiva, debajo la nota "Nota. ...".
     *
     *  - TAMANO DE LETRA: baja de 11 a 8 pt hasta que las columnas caben a lo ancho sin partir palabras.
     *  - FILAS LARGAS: una tabla que no cabe en la pagina continua en la siguiente con la etiqueta
     *    "(continuacion)" y los encabezados repetidos; una fila que no cabe ni en una hoja entera se parte.
     *
     * @param columnas  encabezados de cada columna.
     * @param filas     una lista de celdas por fila (los numeros vienen ya formateados).
     * @param nota      texto que se pone abajo tras "Nota. ".
     * @param alineacionDerecha  indices de columna a alinear a la derecha (los numericos).
     * @param cursiva    indices de columna cuyos datos van en cursiva.
     * @param negrita    indices de columna cuyos datos van en negrita.
     * @param textoCentrado  indices de columna centrados en su ancho.
     */
    fun tabla(
        titulo: String,
        columnas: List<String>,
        filas: List<List<String>>,
        nota: String = "",
        alineacionDerecha: Set<Int> = emptySet(),
        cursiva: Set<Int> = emptySet(),
        negrita: Set<Int> = emptySet(),
        textoCentrado: Set<Int> = emptySet(),
    ) {
        if (columnas.isEmpty()) return
        // The number is taken only once there are columns, so an empty table uses up no number.
        // Continuation labels reuse it.
        tablasNumeradas++
        // 1) El tamano de letra con el que el contenido entra a lo ancho.
        val tTab = tamanoQueCabe(columnas, filas)
        val altoRen = 14.0 // interlineado sencillo dentro de la tabla
        val anchos = repartir(columnas, filas, tTab)
        val aire = separacionDeColumnas(tTab)
        // Half the column gap is kept on each side of a cell, on the left or on the right
        // depending on the alignment.
        val sangrarCelda = aire / 2.0

        fun fuenteDe(c: Int, fuente: Fuente) =
            if (fuente == Fuente.REDONDA && c in negrita) Fuente.NEGRITA
            else if (fuente == Fuente.REDONDA && c in cursiva) Fuente.CURSIVA else fuente

        // Cada celda de una fila, partida en lineas que caben en su columna.
        fun trocear(fila: List<String>, fuente: Fuente): List<List<String>> =
            columnas.indices.map { c -> envolver(fila.getOrNull(c) ?: "", anchos[c] - aire, fuenteDe(c, fuente), tTab) }

        fun dibujarFilas(troceada: List<List<String>>, fuente: Fuente, desde: Int = 0,
                         hasta: Int = troceada.maxOf { it.size }) {
            for (i in desde until hasta) {
                y -= altoRen
                var x = margen
                for (c in columnas.indices) {
                    // A cell with fewer lines than the tallest one in its row is left blank on the
                    // missing lines.
                    val texto = troceada[c].getOrNull(i) ?: ""
                    if (texto.isNotEmpty()) {
                        val f = fuenteDe(c, fuente)
                        val px = if (c in alineacionDerecha) x + anchos[c] - anchoDe(texto, f, tTab) - sangrarCelda
                            else if (c in textoCentrado) x + (anchos[c] - anchoDe(texto, f, tTab)) / 2.0
                            else x + sangrarCelda
                        escribirTexto(texto, px, y, f, tTab)
                    }
                    x += anchos[c]
                }
            }
        }

        // El alto de la fila de encabezado es el de su celda mas alta.
        val celdasEnc = trocear(columnas, Fuente.NEGRITA)
        val altoEnc = altoRen * celdasEnc.maxOf { it.size }

        fun dibujarEncabezados() {
            trazo(margen, y, margen + util, y, 1.0)
            dibujarFilas(celdasEnc, Fuente.NEGRITA)
            // There is a 5 pt gap between the header text and the thin rule under it.
            y -= 5.0
            trazo(margen, y, margen + util, y, 0.7)
        }

        fun saltoTabla() {
            nuevaPagina()
            bajar(interlineado * 0.5)
            // The continuation label repeats the same table number.
            escribirTexto("Tabla $tablasNumeradas (continuación)", margen, y, Fuente.NEGRITA, tam)
            bajar()
            bajar(4.0)
            dibujarEncabezados()
        }

        // 2) Rotulo: "Tabla N" en negrita y el titulo debajo en cursiva.
        val celdasTit = envolver(titulo, util, Fuente.CURSIVA, tam)
        // The title block is 12 pt of space, the "Tabla N" line, the title lines and a 4 pt gap.
        // With one title line that is 12 + 48 + 4 = 64 pt, matching the drawing at lines 732 to
        // 736.
        val altoTit = interlineado * 0.5 + interlineado * (1 + celdasTit.size) + 4

        // 3) Filas ya partidas y alto de la tabla completa.
        val filasParti = filas.map { f -> trocear(f, Fuente.REDONDA) }
        val alturas = filasParti.map { pf -> altoRen * pf.maxOf { it.size } }
        val celdasNota = if (nota.isBlank()) emptyList() else
            envolver(nota, util - anchoDe("Nota. ", Fuente.CURSIVA, tTab), Fuente.REDONDA, tTab)
        val altoNota = if (celdasNota.isEmpty()) 0.0 else altoRen * celdasNota.size
        // The 5 and 6 are the gaps above and below the rows, matching lines 701 and 761. The final
        // altoRen is the same spare row used by the page-break tests.
        val altoTabla = altoTit + altoEnc + 5 + alturas.sum() + 6 + altoNota + altoRen

        // Si la tabla entera cabe en una hoja junto con los encabezados aparcados, se reserva entera; si no,
        // basta con el rotulo, el encabezado y las cuatro primeras filas.
        val reserva = if (altoTabla + altoDeEncabezados() <= alto - 2 * margen) altoTabla
            else altoTit + altoEnc + 5 + alturas.take(4).sum() + altoRen
        soltarEncabezados(reserva)
        asegurar(reserva)
        bajar(interlineado * 0.5)
        escribirTexto("Tabla $tablasNumeradas", margen, y, Fuente.NEGRITA, tam)
        bajar()
        for (l in celdasTit) { asegurar(interlineado); escribirTexto(l, margen, y, Fuente.CURSIVA, tam); bajar() }
        bajar(4.0)
        dibujarEncabezados()

        // 4) Filas, con salto de pagina que repite los encabezados.
        for (fila in filasParti) {
            val nl = fila.maxOf { it.size }
            // Una fila que cabe en una hoja se pasa completa a la siguiente si no cabe en esta; una que no
            // cabe ni en una hoja entera se parte.
            val entraEnHoja = nl <= ((alto - 2 * margen - altoTit - altoEnc - 5 - altoRen) / altoRen).toInt().coerceAtLeast(1)
            // One altoRen is kept free above the bottom margin. Every fit test in the table uses
            // the same spare row.
            if (entraEnHoja && y - altoRen * nl < margen + altoRen) {
                saltoTabla()
            }
            var desde = 0
            while (desde < nl) {
                // Example: y = 200 gives (200 - 72 - 14) / 14 = 8.14, so 8 lines can still be
                // drawn on this page.
                val libres = ((y - margen - altoRen) / altoRen).toInt()
                if (libres <= 0) {
                    saltoTabla()
                    // Nothing fits here, so the table opens a continuation page and the same range
                    // is retried.
                    continue
                }
                val hasta = minOf(nl, desde + libres)
                dibujarFilas(fila, Fuente.REDONDA, desde, hasta)
                desde = hasta
                // The rest of a split row continues after the repeated headers on the next page.
                if (desde < nl) saltoTabla()
            }
        }
        y -= 6.0
        trazo(margen, y, margen + util, y, 1.0)
        bajar(interlineado * 0.6)
        if (nota.isNotBlank()) {
            asegurar(altoRen)
            val pre = "Nota. "
            // La etiqueta va en cursiva y el resto en redonda; la primera linea empieza tras la etiqueta.
            escribirTexto(pre, margen, y, Fuente.CURSIVA, tTab)
            val sangriaNota = anchoDe(pre, Fuente.CURSIVA, tTab)
            for (t in envolver(nota, util - sangriaNota, Fuente.REDONDA, tTab).withIndex()) {
                if (t.index > 0) { bajar(altoRen); asegurar(altoRen) }
                escribirTexto(t.value, if (t.index == 0) margen + sangriaNota else margen, y, Fuente.REDONDA, tTab)
            }
            bajar(interlineado * 0.7)
        }
        bajar(interlineado * 0.4)
    }

    // El mayor tamano de letra, de 11 a 8 pt en pasos de medio punto, con el que ninguna columna tiene que
    // partir palabras dentro del area util; si ninguno lo consigue, 8.
    internal fun tamanoQueCabe(columnas: List<String>, filas: List<List<String>>): Double {
        // Sizes are tried as 11, 10.5, 10, 9.5, 9 and 8.5. If none fits, the result is 8.
        var t = 11.0
        while (t > 8.0) {
            if (anchosNecesarios(columnas, filas, t).sum() <= util) return t
            t -= 0.5
        }
        return 8.0
    }

    // Cuanto necesita cada columna para no partir ninguna palabra: la palabra mas ancha de su encabezado o
    // de sus datos, mas el relleno.
    private fun anchosNecesarios(columnas: List<String>, filas: List<List<String>>, tTab: Double,
                                 relleno: Double = separacionDeColumnas(tTab)): DoubleArray {
        return DoubleArray(columnas.size) { i ->
            val cabecera = palabras(columnas[i]).maxOfOrNull { anchoDe(it, Fuente.NEGRITA, tTab) } ?: 0.0
            val dato = filas.mapNotNull { it.getOrNull(i) }
                .flatMap { palabras(it) }.maxOfOrNull { anchoDe(it, Fuente.REDONDA, tTab) } ?: 0.0
            maxOf(cabecera, dato) + relleno
        }
    }

    // El aire entre columnas, proporcional a la letra.
    internal fun separacionDeColumnas(tTab: Double) = tTab * 0.9

    // Reparte el ancho util entre las columnas:
    //  - si caben con su ancho ideal (la celda mas ancha), el sobrante se reparte en proporcion;
    //  - si solo caben con lo necesario para no partir palabras, el sobrante va a las que mas les falta;
    //  - si ni asi caben, se comprimen en proporcion a lo necesario.
    internal fun repartir(columnas: List<String>, filas: List<List<String>>, tTab: Double): DoubleArray {
        val n = columnas.size
        val interno = separacionDeColumnas(tTab)
        val ideal = DoubleArray(n) { i ->
            val dato = filas.mapNotNull { it.getOrNull(i) }.maxOfOrNull { anchoDe(it, Fuente.REDONDA, tTab) } ?: 0.0
            maxOf(anchoDe(columnas[i], Fuente.NEGRITA, tTab), dato) + interno
        }
        val minimo = anchosNecesarios(columnas, filas, tTab, interno)
        val sumaIdeal = ideal.sum()
        return when {
            sumaIdeal <= util -> {
                val sobra = util - sumaIdeal
                // Example: ideal widths summing to 300 on a 468 pt line leave 168 spare. A 100 pt
                // column gets 100 + 56 = 156.
                DoubleArray(n) { ideal[it] + sobra * ideal[it] / sumaIdeal }
            }
            minimo.sum() <= util -> {
                val necesita = DoubleArray(n) { (ideal[it] - minimo[it]).coerceAtLeast(0.0) }
                val totalNecesita = necesita.sum()
                val sobra = util - minimo.sum()
                // If no column needs more than its minimum, the spare width is split evenly.
                DoubleArray(n) { minimo[it] + (if (totalNecesita > 0.0) sobra * necesita[it] / totalNecesita else sobra / n) }
            }
            else -> DoubleArray(n) { minimo[it] * util / minimo.sum() }
        }
    }

    private fun palabras(texto: String): List<String> =
        texto.split(' ', '\t', '\n', '\r', '\u00a0').filter { it.isNotEmpty() }

    // -----------------------------------------------------------------------------------------------
    //  Referencias

    // Referencias en orden alfabetico y con sangria francesa: la primera linea pegada al margen y las de
    // continuacion sangradas.
    fun referencias(entradas: List<String>) {
        if (entradas.isEmpty()) return
        nivel1("Referencias")
        soltarEncabezados(interlineado * 2)
        // A Spanish collator orders accented letters with their base letter and ignores case at the
        // first level, so "Ávila" sorts before "Zapata".
        for (e in entradas.sortedWith(Collator.getInstance(Locale.forLanguageTag("es")))) {
            // This gives a hanging indent: the first line uses the full width and the following
            // lines lose one sangria.
            val lineas = envolverConSangria(e, 0.0, primeraMasCorta = false, restoSangrado = sangria)
            for ((i, l) in lineas.withIndex()) {
                asegurar(interlineado)
                val x = if (i == 0) margen else margen + sangria
                escribirTexto(l, x, y, Fuente.REDONDA, tam)
                bajar()
            }
        }
    }

    // -----------------------------------------------------------------------------------------------
    //  Escritura de bajo nivel

    /** Escribe un texto y anota si se sale del area imprimible. */
    private fun escribirTexto(s: String, x: Double, yy: Double, fuente: Fuente, t: Double) {
        anotarSiSeSale(s, x, yy, fuente, t)
        sinEstrenar = false
        // Each string sits in its own BT/ET pair, so Td always positions it from the page origin.
        actual.append("BT ${fuente.recurso} ${fmt(t)} Tf ${fmt(x)} ${fmt(yy)} Td (${escapar(s)}) Tj ET\n")
    }

    /**
     * Registra si el texto cae fuera del area imprimible por cualquiera de sus cuatro orillas, con un punto
     * de tolerancia. Por la derecha se mide el final del texto. El numero de pagina, que va por encima del
     * margen superior, no cuenta.
     */
    private fun anotarSiSeSale(s: String, x: Double, yy: Double, fuente: Fuente, t: Double) {
        if (s.isBlank()) return
        val tol = 1.0
        val derecha = x + anchoDe(s, fuente, t)
        val pierde = when {
            x < margen - tol -> "se sale por la izquierda"
            derecha > ancho - margen + tol -> "se sale por la derecha ${fmt(derecha - (ancho - margen))} pt"
            yy < margen - tol -> "cae por debajo del margen inferior"
            // Only an integer above the top margin is exempt, so a page number is never reported
            // as an overflow.
            yy > alto - margen + tol && esNumeroDePagina(s, yy) -> return
            yy > alto - margen + tol -> "se sale por arriba"
            else -> return
        }
        // The reported page is the one being filled, numbered the same way as the page label.
        desbordesInternos.add("pagina ${paginas.size + 1}: $pierde -> \"${s.take(70)}\"")
    }

    /** Un numero suelto por encima del margen superior es el numero de pagina. */
    private fun esNumeroDePagina(s: String, yy: Double) = s.toIntOrNull() != null && yy > alto - margen

    private fun trazo(x1: Double, y1: Double, x2: Double, y2: Double, grosor: Double) {
        sinEstrenar = false
        actual.append("${fmt(grosor)} w ${fmt(x1)} ${fmt(y1)} m ${fmt(x2)} ${fmt(y2)} l S\n")
    }

    /**
     * Locale.US forces a dot as the decimal separator. A locale that uses a comma would produce
     * operands that are not valid in the content stream.
     */
    private fun fmt(v: Double): String = String.format(Locale.US, "%.2f", v)

    // Escapa un texto para el PDF: lo pasa a Latin-1 y escapa barras y parentesis.
    private fun escapar(s: String): String {
        val entera = TextoDelPdf.enLatin1(s)
        val sb = StringBuilder(s.length + 8)
        for (c in entera) when (c) {
            '\\' -> sb.append("\\\\"); '(' -> sb.append("\\("); ')' -> sb.append("\\)")
            else -> sb.append(c)
        }
        return sb.toString()
    }

    /**
     * Ancho en puntos de un texto en la fuente y tamano dados, con la tabla de anchos de esa fuente. Los
     * caracteres con acento se miden como su letra base; los que quedan fuera de ASCII cuentan 500.
     */
    internal fun anchoDe(s: String, fuente: Fuente, t: Double): Double {
        val m = when (fuente) { Fuente.REDONDA -> REDONDA; Fuente.NEGRITA -> NEGRITA; Fuente.CURSIVA -> CURSIVA; Fuente.NEGRITA_CURSIVA -> NEGRITA_CURSIVA }
        var w = 0
        // Width is measured on the Latin-1 text before escaping, so escapes add no width.
        for (c in TextoDelPdf.enLatin1(s)) {
            val k = equivalente(c)
            // The index is the character code minus 32: ' ' maps to 0 and '~' to 94, so each table
            // needs exactly 95 entries. For example, 'A' (65) maps to index 33, which is 722 in
            // REDONDA.
            w += if (k in ' '..'~') m[k - ' '] else 500 // 500 = aproximacion para fuera de rango
        }
        // Example: "Tabla" in REDONDA is 611+444+500+278+444 = 2277 thousandths, which at 12 pt is
        // 27.32 pt.
        return w * t / 1000.0
    }

    /** Caracter ASCII con el que se mide un caracter acentuado o tipografico. */
    private fun equivalente(c: Char): Char = when (c) {
        'á','à','ä','â' -> 'a'; 'é','è','ë','ê' -> 'e'; 'í','ì','ï','î' -> 'i'; 'ó','ò','ö','ô' -> 'o'
        'ú','ù','ü','û' -> 'u'; 'ñ' -> 'n'; 'ç' -> 'c'
        'Á','À','Ä','Â' -> 'A'; 'É','È','Ë','Ê' -> 'E'; 'Í','Ì','Ï','Î' -> 'I'; 'Ó','Ò','Ö','Ô' -> 'O'
        'Ú','Ù','Ü','Û' -> 'U'; 'Ñ' -> 'N'; '²' -> '2'; '³' -> '3'; '·' -> '.'
        '–','—' -> '-'; '“','”' -> '"'; '‘','’' -> '\''
        else -> c
    }

    /** Parte un texto en lineas que caben en [anchoUtil]. */
    private fun envolver(s: String, anchoUtil: Double, fuente: Fuente, t: Double): List<String> =
        envolverTexto(s, { anchoUtil }, fuente, t)

    // Caracteres de formula tras los que se puede cortar una palabra larga sin guion.
    private val SEPARADORES_DE_FORMULA = charArrayOf(
        '+', '-', '*', '/', '^', ',', ';', '=', '<', '>', '_', ')', ']', '}', '(', '[', '{'
    )

    /**
     * Parte [palabra] en trozos que quepan cada uno en [anchoUtil]. Cada corte se busca en un separador de
     * formula cercano (hasta un tercio del mayor prefijo que cabe); si no lo hay, se corta donde quepa.
     * Se agrega un guion salvo cuando se corta tras un separador o entre dos cifras. Devuelve los trozos en
     * orden; el ultimo es el resto final.
     */
    internal fun partirPalabra(palabra: String, anchoUtil: Double, fuente: Fuente, t: Double): List<String> {
        val trozos = mutableListOf<String>()
        var resto = palabra
        var vueltas = 0
        // The loop stops after 200 pieces at most, and the last piece keeps whatever is left.
        while (anchoDe(resto, fuente, t) > anchoUtil && vueltas++ < 200) {
            // Mayor prefijo del resto que cabe dejando sitio al guion.
            var corte = 0
            for (i in 1..resto.length) {
                // Each prefix is measured with a trailing hyphen so the hyphen always fits.
                if (anchoDe(resto.substring(0, i) + "-", fuente, t) <= anchoUtil) corte = i else break
            }
            // If not even one character fits, the whole rest becomes one line and overflows.
            if (corte <= 0) break // no cabe ni un caracter: el resto queda en una sola linea
            // A separator is looked for from the full cut back to a third of it. With corte = 30
            // that means positions 30 down to 10.
            val sepCorte = (corte downTo maxOf(1, corte / 3)).firstOrNull { resto[it - 1] in SEPARADORES_DE_FORMULA }
            val corteEfectivo = sepCorte ?: corte
            val tramo = resto.substring(0, corteEfectivo)
            val anterior = resto[corteEfectivo - 1]; val siguiente = resto.getOrNull(corteEfectivo)
            // No hyphen is added after a separator or between two digits, so "12345" splits as
            // "123" and "45".
            val llevaGuion = anterior !in SEPARADORES_DE_FORMULA && !(anterior.isDigit() && siguiente != null && siguiente.isDigit())
            trozos.add(if (llevaGuion) "$tramo-" else tramo)
            resto = resto.substring(corteEfectivo)
        }
        trozos.add(resto)
        return trozos
    }

    /**
     * Parte [s] en lineas segun el ancho de la linea que toca llenar: [ancho] recibe el numero de la linea
     * (0, 1...) y devuelve su ancho util en puntos. Respeta los saltos de linea del texto. Una palabra que
     * no cabe sola en una linea se parte con [partirPalabra].
     */
    private fun envolverTexto(s: String, ancho: (linea: Int) -> Double, fuente: Fuente, t: Double): List<String> {
        val salida = mutableListOf<String>()
        // CRLF and lone CR are turned into LF, so every kind of line break splits the text the
        // same way.
        for (parrafo in s.replace("\r\n", "\n").replace('\r', '\n').split('\n')) {
            var actual = ""
            for (palabra in parrafo.trim().split(Regex("[\\t \\u00a0]+"))) {
                if (palabra.isEmpty()) continue
                val prueba = if (actual.isEmpty()) palabra else "$actual $palabra"
                // The 0.01 pt tolerance keeps a line that fits exactly from being pushed to the
                // next line by rounding.
                if (anchoDe(prueba, fuente, t) <= ancho(salida.size) + 0.01) { actual = prueba; continue }
                if (actual.isNotEmpty()) { salida.add(actual); actual = "" }
                // The word is split using the width of the line it will start on.
                val tramos = partirPalabra(palabra, ancho(salida.size), fuente, t)
                for (i in 0 until tramos.size - 1) salida.add(tramos[i])
                actual = tramos.last()
            }
            // Every source line yields at least one output line, so an empty text gives one empty
            // line and blank lines are kept.
            salida.add(actual)
        }
        return salida
    }

    /** Envuelve en redonda; la primera linea se acorta en [sangriaPrimera] si [primeraMasCorta] y las
     *  demas en [restoSangrado]. */
    private fun envolverConSangria(s: String, sangriaPrimera: Double, primeraMasCorta: Boolean = true,
                                   restoSangrado: Double = 0.0): List<String> =
        envolverTexto(s, { l -> if (l == 0) util - (if (primeraMasCorta) sangriaPrimera else 0.0) else util - restoSangrado }, Fuente.REDONDA, tam)

    // -----------------------------------------------------------------------------------------------
    //  Cierre del PDF

    fun guardar(destino: File) {
        // No debe quedar ningun encabezado aparcado
        soltarEncabezados(0.0)
        // The last page is added only if it holds more than its number.
        cerrarPagina()
        // Objetos: 1 catalogo, 2 arbol de paginas, 3-6 fuentes Times, 7 Symbol y luego, por cada hoja, su
        // contenido y su pagina.
        val objetos = mutableListOf<ByteArray>()
        val nPag = paginas.size
        // Objects 1 to 7 are fixed. Page i gets its content stream at 8 + 2i and its page object
        // at 9 + 2i: page 0 uses 8 and 9, page 1 uses 10 and 11. This matches the order in which
        // the loop below adds them.
        val idContenido = { i: Int -> 8 + 2 * i }
        val idPagina = { i: Int -> 9 + 2 * i }
        objetos.add("<</Type/Catalog/Pages 2 0 R>>".toByteArray(Charsets.ISO_8859_1))
        val hijos = (0 until nPag).joinToString(" ") { "${idPagina(it)} 0 R" }
        objetos.add("<</Type/Pages/Kids[$hijos]/Count $nPag>>".toByteArray(Charsets.ISO_8859_1))
        // This order must follow the Fuente enum: F1 is object 3 (Times-Roman) through F4, which
        // is object 6 (Times-BoldItalic).
        val fuentes = listOf("Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic")
        for (f in fuentes) objetos.add("<</Type/Font/Subtype/Type1/BaseFont/$f/Encoding/WinAnsiEncoding>>".toByteArray(Charsets.ISO_8859_1))
        // Symbol para las letras griegas y los signos de las formulas (F5)
        objetos.add("<</Type/Font/Subtype/Type1/BaseFont/Symbol>>".toByteArray(Charsets.ISO_8859_1))
        for ((i, p) in paginas.withIndex()) {
            // The stream is encoded as ISO-8859-1, so every character in a content stream must be
            // at or below U+00FF. Java replaces anything above that with '?'. The Symbol codes in
            // SIMBOLOS all stay inside that range.
            val contenido = p.contenido.toString().toByteArray(Charsets.ISO_8859_1)
            // Length counts only the content bytes. The newline before endstream is outside it.
            val cObj = "<</Length ${contenido.size}>>stream\n".toByteArray(Charsets.ISO_8859_1) + contenido + "\nendstream".toByteArray(Charsets.ISO_8859_1)
            objetos.add(cObj)
            val pagObj = "<</Type/Page/Parent 2 0 R/MediaBox[0 0 ${fmt(p.ancho)} ${fmt(p.alto)}]/Resources<</Font<</F1 3 0 R/F2 4 0 R/F3 5 0 R/F4 6 0 R/F5 7 0 R>>>>/Contents ${idContenido(i)} 0 R>>".toByteArray(Charsets.ISO_8859_1)
            objetos.add(pagObj)
        }
        // Ensamblar + tabla de referencias cruzadas.
        val out = ByteArrayOutputStream()
        fun escribir(s: String) { out.write(s.toByteArray(Charsets.ISO_8859_1)) }
        escribir("%PDF-1.4\n")
        val offsets = IntArray(objetos.size + 1)
        for ((i, cuerpo) in objetos.withIndex()) {
            // offsets is indexed by object number. Slot 0 is left at zero because object 0 is the
            // free-list head written as the first xref entry.
            offsets[i + 1] = out.size()
            escribir("${i + 1} 0 obj\n"); out.write(cuerpo); escribir("\nendobj\n")
        }
        val xref = out.size()
        escribir("xref\n0 ${objetos.size + 1}\n")
        // Each xref entry is exactly 20 bytes including the space before the newline, as the PDF
        // cross-reference format requires. The same holds for the entries below.
        escribir("0000000000 65535 f \n")
        for (i in 1..objetos.size) escribir(String.format(Locale.US, "%010d 00000 n \n", offsets[i]))
        escribir("trailer\n<</Size ${objetos.size + 1}/Root 1 0 R>>\nstartxref\n$xref\n%%EOF")
        destino.writeBytes(out.toByteArray())
    }
}
