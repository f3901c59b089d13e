package com.belleno.escritorio.ui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Rectangle2D

import javax.swing.JPanel

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow

/**
 * Gráfico cartesiano dibujado con Java2D.
 *
 * ## Lo no obvio
 *
 * - **La escala se redondea a pasos limpios** alrededor de los datos, las
 *   referencias y los valores pedidos con [incluirEnY].
 * - **Los nombres van de frente cuando caben y girados cuando no**.
 * - **Las barras empiezan en cero**: si hay barras, el cero entra siempre
 *   en la escala vertical.
 */
class Grafico(
    private val titulo: String = "",
    private val rotuloX: String = "",
    private val rotuloY: String = "",
) : JPanel() {

    /** Una capa del gráfico. */
    data class Serie(
        val nombre: String,
        val puntos: List<Pair<Double, Double>>,
        val color: Color,
        val forma: Forma,
        val grosor: Float = 2f,
    )

    enum class Forma { PUNTOS, LINEA, LINEA_PUNTEADA, BARRAS, AREA }

    private val series = mutableListOf<Serie>()
    /** Líneas rectas horizontales, con su valor, su nombre y su color. */
    private val referencias = mutableListOf<Triple<Double, String, Color>>()

    /** Valores que la escala debe contener aunque no sean puntos. */
    private var incluirEnY: List<Double> = emptyList()

    /** Nombre de cada marca sobre el eje de abscisas. */
    private var categorias: List<String> = emptyList()

    /** Añade una capa. */
    fun serie(s: Serie): Grafico { series += s; return this }

    /** Traza una recta horizontal con su nombre. */
    fun referencia(y: Double, rotulo: String = "", color: Color = Tema.LINEA): Grafico {
        referencias += Triple(y, rotulo, color); return this
    }

    /** Pone un nombre a cada marca del eje X, en lugar de números. */
    fun categoriasEnX(nombres: List<String>): Grafico {
        categorias = nombres
        return this
    }

    /** Valores que la escala vertical debe contener. */
    fun incluirEnY(vararg valores: Double): Grafico {
        incluirEnY = valores.toList()
        return this
    }

    init {
        background = Tema.PANEL
        border = Tema.tarjetaPlana()
        preferredSize = Dimension(520, 300)
        minimumSize = Dimension(260, 200)
    }

    /**
     * El lugar por donde empieza y acaba el eje X: la primera y la última
     * marca cuando no hay nombres, y media marca de margen a cada lado de
     * las categorías cuando los hay.
     */
    internal fun rangoX(cuantasCategorias: Int, marcas: List<Double>): Pair<Double, Double> {
        // Without categories, marcas must not be empty. With categories, category i sits at i + 1,
        // so 3 categories span 0.5 to 3.5 and each one is centered in its slot.
        if (cuantasCategorias == 0) return marcas.first() to marcas.last()
        return 0.5 to (cuantasCategorias + 0.5)
    }

    /**
     * Los decimales que necesitan estos números, hasta un máximo de seis.
     */
    internal fun decimalesDe(marcas: List<Double>): Int {
        // The smallest d up to 6 for which every value times 10^d is within 1e-6 of an integer.
        // For example, 0.25 and 0.5 give 2, and 2.0 gives 0. The tolerance absorbs binary noise
        // such as 0.1 * 10.
        repeat(7) { d ->
            val paso = 10.0.pow(d)
            if (marcas.all { abs(it * paso - Math.round(it * paso)) < 1e-6 }) return d
        }
        return 6
    }

    /**
     * Layouts that honor the maximum size can stretch the chart horizontally, but not taller than
     * its preferred height.
     */
    override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        // This is a copy, so hints, font and stroke do not leak into the Graphics passed in. Every
        // exit disposes of it.
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)

        val todos = series.flatMap { it.puntos }
        // With no points at all, only a centered message is drawn.
        if (todos.isEmpty()) {
            g2.color = Tema.TINTA_SUAVE
            g2.font = Tema.fuente(12f)
            val t = "Sin datos que dibujar todavia."
            g2.drawString(t, (width - g2.fontMetrics.stringWidth(t)) / 2, height / 2)
            g2.dispose(); return
        }

        val fuenteEje = Tema.fuente(10.5f)
        val fm = g2.getFontMetrics(fuenteEje)
        val xMin = todos.minOf { it.first }; val xMax = todos.maxOf { it.first }

        val hayBarras = series.any { it.forma == Forma.BARRAS }
        // Con barras, el eje de ordenadas contiene siempre el cero.
        val yBrutos = todos.map { it.second } + referencias.map { it.first } +
            incluirEnY + if (hayBarras) listOf(0.0) else emptyList()
        // Primero la escala, y el margen se calcula con los números que
        // se van a escribir de verdad: su decimal justo y lo que mide escribirlo.
        val marcasY = escala(yBrutos.min(), yBrutos.max())
        val marcasX = if (categorias.isEmpty()) escala(xMin, xMax) else emptyList()
        val yLo = marcasY.first(); val yHi = marcasY.last()
        val (xLo, xHi) = rangoX(categorias.size, marcasX)
        val decimalesY = decimalesDe(marcasY)
        val decimalesX = if (marcasX.isEmpty()) 0 else decimalesDe(marcasX)
        // The left margin depends on the widest label at its final precision.
        val anchoRotuloY = marcasY.maxOf { fm.stringWidth(fmt(it, decimalesY)) }
        val izq = anchoRotuloY + if (rotuloY.isBlank()) 14 else 32
        val der = 22
        val arriba = if (titulo.isBlank()) 18 else 46
        val ancho = (width - izq - der).coerceAtLeast(10)
        // Los nombres van de frente si caben en el sitio de cada barra,
        // girados si no; girados necesitan más hueco debajo del eje.
        val anchoNombre = if (categorias.isEmpty()) 0 else categorias.maxOf { fm.stringWidth(it) }
        // Each category gets an equal share of the width, less 8 px of gap.
        val sitioPorBarra = if (categorias.isEmpty()) 0.0
            else ancho.toDouble() / categorias.size - 8   // con su respiro entre barras
        val cabenDeFrente = categorias.isNotEmpty() &&
            categorias.all { fm.stringWidth(it) <= sitioPorBarra }
        val huecoDeNombres = if (categorias.isNotEmpty() && !cabenDeFrente)
            (anchoNombre * 0.71).toInt() else 0   // la proyección a 45 grados
        // The bottom margin holds the tick labels, the X axis title, the legend row and any room
        // for rotated names.
        val abajo = 26 + (if (rotuloX.isBlank()) 8 else 18) +
            (if (hayLeyenda()) 22 else 0) + huecoDeNombres
        val alto = (height - arriba - abajo).coerceAtLeast(10)

        // A degenerate range puts every value at the middle of the plot.
        fun px(x: Double) = izq + (if (xHi > xLo) (x - xLo) / (xHi - xLo) else 0.5) * ancho
        // Screen y grows downward, so larger values are drawn higher by subtracting from the
        // bottom edge.
        fun py(y: Double) = arriba + alto - (if (yHi > yLo) (y - yLo) / (yHi - yLo) else 0.5) * alto

        // Título, si lo hay.
        if (titulo.isNotBlank()) {
            g2.font = Tema.fuente(13.5f, Tema.Peso.MEDIA)
            g2.color = Tema.TINTA
            g2.drawString(titulo, izq, 24)
        }

        // Ejes y rejilla.
        g2.font = fuenteEje
        g2.stroke = BasicStroke(1f)
        marcasY.forEach { v ->
            g2.color = Tema.LINEA_SUAVE
            g2.draw(Line2D.Double(izq.toDouble(), py(v), (izq + ancho).toDouble(), py(v)))
            g2.color = Tema.TINTA_SUAVE
            val t = fmt(v, decimalesY)
            // The +4 lowers the baseline so the text sits roughly centered on its grid line.
            g2.drawString(t, izq - 6 - fm.stringWidth(t), (py(v) + 4).toFloat().toInt())
        }
        // Las marcas sobre X: con nombre cuando hay categorías, con
        // número cuando no. La rejilla vertical solo se traza sin barras.
        if (categorias.isNotEmpty()) {
            categorias.forEachIndexed { i, nombre ->
                val x = px((i + 1).toDouble())
                if (!hayBarras) {
                    g2.color = Tema.LINEA_SUAVE
                    g2.draw(Line2D.Double(x, arriba.toDouble(), x, (arriba + alto).toDouble()))
                }
                g2.color = Tema.TINTA_SUAVE
                if (cabenDeFrente) {
                    g2.drawString(nombre, (x - fm.stringWidth(nombre) / 2.0).toInt(), arriba + alto + 16)
                } else {
                    // This is a separate copy, so the rotation does not affect g2 for the later
                    // names.
                    val g2r = g2.create() as Graphics2D
                    // Girado cuarenta y cinco grados, acabando en la marca.
                    g2r.translate(x, (arriba + alto + 14).toDouble())
                    g2r.rotate(-Math.PI / 4)
                    g2r.color = Tema.TINTA_SUAVE
                    g2r.font = fuenteEje
                    // After the rotation, starting at minus the text width makes the name end at
                    // the tick.
                    g2r.drawString(nombre, -fm.stringWidth(nombre), 0); g2r.dispose()
                }
            }
        } else marcasX.forEach { v ->
            g2.color = Tema.LINEA_SUAVE
            g2.draw(Line2D.Double(px(v), arriba.toDouble(), px(v), (arriba + alto).toDouble()))
            g2.color = Tema.TINTA_SUAVE
            val t = fmt(v, decimalesX)
            g2.drawString(t, (px(v) - fm.stringWidth(t) / 2.0).toInt(), arriba + alto + 16)
        }
        g2.color = Tema.LINEA
        g2.draw(Line2D.Double(izq.toDouble(), arriba.toDouble(), izq.toDouble(), (arriba + alto).toDouble()))
        g2.draw(Line2D.Double(izq.toDouble(), (arriba + alto).toDouble(), (izq + ancho).toDouble(), (arriba + alto).toDouble()))

        // Las líneas guía, trazadas antes que los datos para no taparlos.
        val visibles = referencias.filter { it.first in yLo..yHi }
        visibles.forEach { (v, _, color) ->
            g2.color = color
            g2.stroke = BasicStroke(1.4f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                1f, floatArrayOf(5f, 4f), 0f)
            g2.draw(Line2D.Double(izq.toDouble(), py(v), (izq + ancho).toDouble(), py(v)))
        }

        // Capas, en el orden en que se añadieron.
        series.forEach { s -> pintarSerie(g2, s, ::px, ::py, alto, arriba, yLo, yHi) }
        // Con el valor encima de cada barra, si caben sin montarse.
        series.filter { it.forma == Forma.BARRAS }.forEach { s ->
            rotularBarras(g2, s, ::px, ::py, ancho, arriba)
        }

        // Los rótulos de las referencias, después de los datos para quedar
        // por encima, repartidos para que dos valores cercanos no se apilen.
        pintarRotulosDeReferencia(g2, visibles, ::py, izq, ancho, arriba, alto)

        // Los rótulos de los ejes.
        g2.color = Tema.TINTA_SUAVE
        g2.font = Tema.fuente(10.5f, Tema.Peso.MEDIA)
        if (rotuloX.isNotBlank()) {
            val t = rotuloX; g2.drawString(t, izq + (ancho - g2.fontMetrics.stringWidth(t)) / 2,
                arriba + alto + 32)
        }
        if (rotuloY.isNotBlank()) { // el eje es vertical: el texto se dibuja girado
            // The transform is saved and restored so later drawing is not rotated.
            val vieja = g2.transform
            g2.rotate(-Math.PI / 2, 12.0, arriba + alto / 2.0)
            g2.drawString(rotuloY, (12 - g2.fontMetrics.stringWidth(rotuloY) / 2).toFloat(),
                (arriba + alto / 2.0).toFloat() + 4f)
            g2.transform = vieja
        }

        // Leyenda, si hay más de una capa con nombre.
        if (hayLeyenda()) pintarLeyenda(g2, izq, height - 8)
        g2.dispose()
    }

    /**
     * Coloca el rótulo de cada referencia a su altura, evitando que dos se
     * monten. Cada uno quiere estar junto a su recta; si el de encima ya
     * ocupa el sitio, baja lo justo para no tocarse, y así hasta el final.
     * Cuando el conjunto se sale por abajo, sube entero para caber.
     */
    private fun pintarRotulosDeReferencia(g2: Graphics2D, visibles: List<Triple<Double, String, Color>>,
                                          py: (Double) -> Double, izq: Int, ancho: Int, arriba: Int, alto: Int) {
        val conTexto = visibles.filter { it.second.isNotBlank() }
        if (conTexto.isEmpty()) return
        g2.font = Tema.fuente(10.5f)
        val fm = g2.fontMetrics
        val altoTexto = fm.height
        val separacion = altoTexto + 7.0   // el aire entre rótulos

        // De arriba abajo, para que el reparto empuje al de debajo.
        val ordenados = conTexto.sortedBy { py(it.first) }
        // El reparto, aparte y sin píxeles: así se puede probar a solas.
        val colocados = repartirRotulos(
            ordenados.map { py(it.first) - 4.0 }, separacion,
            topeArriba = arriba + altoTexto * 0.8, topeAbajo = arriba + alto - 2.0,
        )
        ordenados.forEachIndexed { i, (_, rotulo, color) ->
            val y = colocados[i]
            // A la izquierda, junto al eje.
            val x = izq + 6
            // Una pastilla del color del panel para que el rótulo se lea
            // sobre la recta.
            val anchoTexto = fm.stringWidth(rotulo)
            g2.color = Tema.PANEL
            g2.fillRoundRect(x - 5, (y - fm.ascent - 2).toInt(), anchoTexto + 10, altoTexto + 4, 8, 8)
            // Alpha 110 gives a translucent outline in the line's color.
            g2.color = Color(color.red, color.green, color.blue, 110)
            g2.stroke = BasicStroke(1f)
            g2.drawRoundRect(x - 5, (y - fm.ascent - 2).toInt(), anchoTexto + 10, altoTexto + 4, 8, 8)
            g2.color = color
            g2.drawString(rotulo, x, y.toInt())
        }
    }

    /**
     * La altura de cada rótulo: su sitio natural, pero empujado hacia abajo
     * para no pisar al de encima, y todo subido de una vez si sobrepasa el
     * fondo. Pura aritmética, sin nada que pintar.
     */
    internal fun repartirRotulos(deseadas: List<Double>, separacion: Double,
                                 topeArriba: Double, topeAbajo: Double): List<Double> {
        if (deseadas.isEmpty()) return emptyList()
        var ultima = Double.NEGATIVE_INFINITY
        val bajados = deseadas.map { deseada ->
            val y = maxOf(deseada, ultima + separacion); ultima = y; y
        }
        // If the last label passes the bottom, the whole column moves up by the overflow. This
        // keeps the gaps.
        val exceso = (bajados.last() - topeAbajo).coerceAtLeast(0.0)
        val subidos = bajados.map { it - exceso }
        if (subidos.first() >= topeArriba) return subidos
        var y = topeArriba
        // If the shift pushes the first label above the top, the labels stack from topeArriba.
        // With too many labels they can then pass the bottom.
        return subidos.map { y.also { y += separacion } }   // no caben: en fila desde el tope de arriba
    }

    private fun pintarSerie(g2: Graphics2D, s: Serie, px: (Double) -> Double,
                            py: (Double) -> Double, alto: Int, arriba: Int, yLo: Double, yHi: Double) {
        if (s.puntos.isEmpty()) return
        // Points are sorted by x so lines and areas do not zigzag when added out of order.
        val orden = s.puntos.sortedBy { it.first }
        when (s.forma) {
            Forma.PUNTOS -> {
                g2.color = s.color
                // The radius is at least 2 px, so thin series still show their points.
                val r = s.grosor.toDouble().coerceAtLeast(2.0)
                orden.forEach { (x, y) -> g2.fill(Ellipse2D.Double(px(x) - r, py(y) - r, r * 2, r * 2)) }
                // Aro claro alrededor para que se lea sobre las líneas.
                g2.color = Tema.PANEL
                g2.stroke = BasicStroke(1f)
                orden.forEach { (x, y) -> g2.draw(Ellipse2D.Double(px(x) - r, py(y) - r, r * 2, r * 2)) }
            }
            Forma.LINEA, Forma.LINEA_PUNTEADA -> {
                val camino = java.awt.geom.GeneralPath()
                orden.forEachIndexed { i, (x, y) ->
                    if (i == 0) camino.moveTo(px(x), py(y)) else camino.lineTo(px(x), py(y))
                }
                g2.color = s.color
                g2.stroke = if (s.forma == Forma.LINEA)
                    BasicStroke(s.grosor, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                else BasicStroke(s.grosor, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                    1f, floatArrayOf(6f, 5f), 0f)
                g2.draw(camino)
            }
            Forma.AREA -> {
                val camino = java.awt.geom.GeneralPath()
                // The area closes on zero, clamped into the visible range so the fill never leaves
                // the plot.
                val base = py(yLo.coerceAtLeast(0.0).coerceAtMost(yHi))
                camino.moveTo(px(orden.first().first), base)
                orden.forEach { (x, y) -> camino.lineTo(px(x), py(y)) }
                camino.lineTo(px(orden.last().first), base); camino.closePath()
                // Alpha 60 keeps gridlines and lower layers visible through the fill.
                g2.color = Color(s.color.red, s.color.green, s.color.blue, 60)
                g2.fill(camino)
                g2.color = s.color
                g2.stroke = BasicStroke(s.grosor, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                g2.draw(camino)
            }
            Forma.BARRAS -> {
                val n = orden.size
                // The bar width comes from the gap between the first two sorted points, which
                // assumes they are evenly spaced. A single bar uses 40 px.
                val paso = if (n > 1) abs(px(orden[1].first) - px(orden[0].first)) else 40.0
                // For example, a gap of 100 px gives 62 px bars. The width is kept between 4 and
                // 68.
                val anchoBarra = (paso * 0.62).coerceIn(4.0, 68.0)
                // La línea del cero: las barras salen de ella hacia arriba o abajo.
                val cero = py(0.0.coerceIn(yLo, yHi))
                // Radio de las esquinas superiores redondeadas.
                val radio = (anchoBarra / 3.0).coerceAtMost(6.0)
                orden.forEach { (x, y) ->
                    val top = py(y)
                    // A minimum height of 1 px keeps zero values visible.
                    val alturaBarra = abs(top - cero).coerceAtLeast(1.0)
                    val arribaBarra = min(top, cero)
                    val izquierda = px(x) - anchoBarra / 2
                    g2.color = if (y < 0) Tema.ERROR else s.color
                    // Rectángulo recto cuando es casi plana o negativa.
                    if (alturaBarra <= radio * 2 || y < 0) {
                        g2.fill(Rectangle2D.Double(izquierda, arribaBarra, anchoBarra, alturaBarra))
                    } else {
                        val forma = java.awt.geom.GeneralPath().apply {
                            moveTo(izquierda, arribaBarra + alturaBarra)
                            lineTo(izquierda, arribaBarra + radio)
                            quadTo(izquierda, arribaBarra, izquierda + radio, arribaBarra)
                            lineTo(izquierda + anchoBarra - radio, arribaBarra)
                            quadTo(izquierda + anchoBarra, arribaBarra, izquierda + anchoBarra, arribaBarra + radio)
                            lineTo(izquierda + anchoBarra, arribaBarra + alturaBarra)
                            closePath()
                        }
                        g2.fill(forma)
                    }
                }
            }
        }
    }

    /**
     * Escribe el valor de cada barra, y solo cuando todos caben sin
     * montarse en el paso entre barras.
     */
    private fun rotularBarras(g2: Graphics2D, s: Serie, px: (Double) -> Double,
                              py: (Double) -> Double, ancho: Int, arriba: Int) {
        if (s.puntos.isEmpty()) return
        val orden = s.puntos.sortedBy { it.first }
        g2.font = Tema.fuente(10f, Tema.Peso.MEDIA)
        val fm = g2.fontMetrics
        val textos = rotulosDeBarras(orden.map { it.second })
        val paso = if (orden.size > 1) abs(px(orden[1].first) - px(orden[0].first))
            else ancho.toDouble()
        // If any label is wider than the step minus 6 px, no bar gets a label. A single bar has
        // the whole width.
        if (textos.any { fm.stringWidth(it) + 6 > paso }) return  // montarlos seria peor
        orden.forEachIndexed { i, (x, y) ->
            val texto = textos[i]
            val cx = (px(x) - fm.stringWidth(texto) / 2.0).toInt()
            val arribaBarra = min(py(y), py(0.0))              // el borde superior de la barra
            // The label goes above the bar only if its ascent stays below the top margin.
            val cabeEncima = arribaBarra - 5 - fm.ascent >= arriba
            if (cabeEncima) {                                  // hay sitio: encima de la barra
                g2.color = Tema.TINTA
                g2.drawString(texto, cx, (arribaBarra - 5).toInt())
            } else {                                           // no cabe encima: dentro de la barra, en claro
                g2.color = Tema.PANEL
                // Inside the bar the text is in the panel color so it contrasts with the fill.
                g2.drawString(texto, cx, (arribaBarra + fm.ascent + 4).toInt())
            }
        }
    }

    /**
     * Los textos que lleva cada barra, con los decimales que hagan falta,
     * hasta un máximo de dos.
     */
    internal fun rotulosDeBarras(valores: List<Double>): List<String> {
        // Bar labels share one precision capped at 2. For example, 1.5 and 2.25 print "1.50" and
        // "2.25".
        val decimales = decimalesDe(valores).coerceAtMost(2)
        return valores.map { fmt(it, decimales) }
    }

    /**
     * A legend appears only with two or more named series. Unnamed series never show in it.
     */
    private fun hayLeyenda() = series.count { it.nombre.isNotBlank() } > 1

    private fun pintarLeyenda(g2: Graphics2D, izq: Int, y: Int) {
        g2.font = Tema.fuente(10.5f)
        var x = izq
        series.filter { it.nombre.isNotBlank() }.forEach { s ->
            g2.color = s.color
            // El mismo dibujo de la capa, a escala pequeña.
            when (s.forma) {
                Forma.PUNTOS -> g2.fill(Ellipse2D.Double(x.toDouble(), y - 8.0, 7.0, 7.0))
                else -> { g2.stroke = BasicStroke(2.5f)
                    g2.draw(Line2D.Double(x.toDouble(), y - 4.5, x + 14.0, y - 4.5)) }
            }
            val ancho = if (s.forma == Forma.PUNTOS) 11 else 18
            g2.color = Tema.TINTA_SUAVE
            g2.drawString(s.nombre, x + ancho, y - 1)
            // Each entry advances by its swatch, its text and an 18 px gap.
            x += ancho + g2.fontMetrics.stringWidth(s.nombre) + 18
        }
    }

    // ---- utilidades ----

    /**
     * Marcas de eje en pasos redondos (1, 2, 2,5, 5 o 10 por potencia de
     * diez) que abarcan los datos.
     */
    private fun escala(minimo: Double, maximo: Double): List<Double> {
        // A non-finite bound yields a fixed 0 to 1 scale, so the axis always has two marks to
        // draw.
        if (!minimo.isFinite() || !maximo.isFinite()) return listOf(0.0, 1.0)
        var lo = minimo; var hi = maximo
        // A zero-width range is widened by 10% of the value on each side, or by 1 around zero. For
        // example, all values at 50 give a range of 45 to 55.
        if (hi - lo < 1e-9) { val m = if (abs(hi) > 1e-9) abs(hi) * 0.1 else 1.0; lo -= m; hi += m }
        val objetivo = 5
        // The step aims at about five intervals. For example, 0 to 37 gives a raw step of 7.4, a
        // magnitude of 1 and a normalized value of 7.4, so the step is 10 and the marks are 0, 10,
        // 20, 30 and 40.
        val bruto = (hi - lo) / objetivo
        val magnitud = 10.0.pow(kotlin.math.floor(log10(bruto)))
        val normal = bruto / magnitud
        val paso = magnitud * when {
            normal <= 1 -> 1.0; normal <= 2 -> 2.0; normal <= 2.5 -> 2.5; normal <= 5 -> 5.0; else -> 10.0
        }
        val desde = kotlin.math.floor(lo / paso) * paso
        val hasta = kotlin.math.ceil(hi / paso) * paso
        val salida = mutableListOf<Double>()
        var i = 0
        // The tolerance of a millionth of a step keeps the last mark despite floating-point drift.
        // The 60-mark cap bounds the loop.
        while (true) { val v = desde + i * paso; if (v > hasta + paso * 1e-6 || i >= 60) break; salida += v; i++ }
        // With fewer than two marks the raw bounds are used, because callers read first() and
        // last().
        return if (salida.size >= 2) salida else listOf(lo, hi)
    }

    private fun fmt(v: Double, decimales: Int): String {
        // Values under half the last shown digit print as zero, so with 1 decimal, -0.04 prints
        // "0.0" and not "-0.0".
        val limpio = if (abs(v) < 10.0.pow(-decimales) / 2) 0.0 else v
        // String.format uses the default locale, so the decimal separator follows it.
        return "%.${decimales}f".format(limpio)
    }

    /**
     * These are getters, so each read returns Tema's current value.
     */
    companion object {
        /** Colores habituales de las capas. */
        val MEDIDO get() = Tema.RESINA
        val AJUSTADO get() = Tema.CORTEZA_PLACA
        val BUENO get() = Tema.CORRECTO
        val REVISAR get() = Tema.AVISO
        val MALO get() = Tema.ERROR
    }
}
