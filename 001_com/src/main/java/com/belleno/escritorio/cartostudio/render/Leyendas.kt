package com.belleno.escritorio.cartostudio.render

import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.datos.TipoDeCapa
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.simbologia.EstiloDeElemento
import com.belleno.escritorio.cartostudio.simbologia.PlacaDePunto
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import com.belleno.escritorio.ui.Idiomas
import com.talbetec.data.GeoFeature
import java.awt.Color
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Leyendas de pie de mapa, automáticas y editables: filas, reparto en
 * columnas y dibujo.
 */
object Leyendas {

    /** Fila de la leyenda: el encabezado (capa) y los elementos (símbolos). */
    enum class TipoDeFila { CAPA, SIMBOLO }

    data class Fila(
        val tipo: TipoDeFila,
        val texto: String,
        val estilo: EstiloDeElemento? = null,
        val clase: Geometria.Clase = Geometria.Clase.POLIGONO,
        val raster: Boolean = false,
    )

    /**
     * Filas de la leyenda, respetando el orden de las capas y los ajustes del
     * usuario (capas ocultas, nombres de capa). Una capa por elementos cuenta
     * con sus elementos debajo; una capa por símbolo, una sola fila.
     */
    fun filas(c: Composicion, e: Elemento.Leyenda): List<Fila> {
        val marco = c.marco(e.marcoId)
        /**
         * A layer is left out if it is hidden in this legend or in the frame the legend is linked
         * to.
         */
        val visibles = c.capas
            .filter { c.seVe(it) && it.enLeyenda && it.capaId !in e.capasOcultas &&
                (marco == null || it.capaId !in marco.capasOcultas) }
            .let { capas ->
                if (e.orden.isEmpty()) capas
                else capas.sortedBy { cm ->
                    val i = e.orden.indexOf(cm.capaId)
                    // Layers missing from the user order sort last. `sortedBy` is stable, so among
                    // themselves they keep the composition order.
                    if (i < 0) Int.MAX_VALUE else i
                }
            }
        val out = mutableListOf<Fila>()
        for (cm in visibles) {
            // A layer the library no longer holds gives no rows.
            val capa = Biblioteca.capa(cm.capaId) ?: continue
            if (capa.raster != null || capa.tipo == TipoDeCapa.RASTER) {
                out += Fila(TipoDeFila.SIMBOLO, cm.nombre(), raster = true)
                continue
            }
            // Clase MIXTA o VACIA: se toma la clase común de las geometrías
            // de la capa; si mezclan clases de verdad, se muestra como polígono.
            val clase = when (capa.tipo.clase) {
                Geometria.Clase.MIXTA, Geometria.Clase.VACIA -> {
                    // The class is worked out from the layer's cached WGS84 geometries.
                    val clases = GeometriasEnCache.enWgs84(capa)
                        .map(Geometria::claseDe)
                    val comun = Geometria.claseComun(clases)
                    if (comun == Geometria.Clase.MIXTA) Geometria.Clase.POLIGONO else comun
                }
                else -> capa.tipo.clase
            }
            // Una única entrada sin rótulo: una sola fila con el nombre de la
            // capa y ese estilo. Si no, una fila por entrada.
            val simbolo = cm.simbologia
            val entradas = if (simbolo is Simbologia.ComoEnElTelefono) {
                entradasDelTelefono(simbolo, capa)
            } else simbolo.entradas()
            if (entradas.size == 1 && entradas.first().first.isBlank()) {
                out += Fila(TipoDeFila.SIMBOLO, cm.nombre(), entradas.first().second, clase)
            } else {
                if (e.nombresDeCapa) out += Fila(TipoDeFila.CAPA, cm.nombre())
                for ((rotulo, estilo) in entradas) {
                    out += Fila(TipoDeFila.SIMBOLO, rotulo, estilo, clase)
                }
            }
        }
        return out
    }

    private object CamposDeCapa {
        fun campos(f: GeoFeature): Map<String, String> = CapaCarto.camposDe(f)
    }

    /**
     * Entradas de una simbología como en el teléfono: los elementos de la capa
     * se agrupan por el estilo con que se dibujan, y cada grupo da una entrada
     * rotulada con los nombres de sus elementos.
     */
    private fun entradasDelTelefono(
        s: Simbologia.ComoEnElTelefono,
        capa: CapaCarto,
    ): List<Pair<String, EstiloDeElemento>> {
        // An empty layer yields one unlabelled entry with the base style, which `filas` turns into
        // a single row named after the layer.
        if (capa.elementos.isEmpty()) return listOf("" to s.base)
        val grupos = linkedMapOf<String, MutableList<Pair<GeoFeature, EstiloDeElemento>>>()
        for (f in capa.elementos) {
            val e = s.estiloDe(f, CamposDeCapa.campos(f))
            // Features are grouped by the JSON text of their style. The linked map keeps the
            // groups in the order their styles first appear.
            grupos.getOrPut(e.aJson().toString()) { mutableListOf() }.add(f to e)
        }
        // Un solo estilo, o más de ocho: una fila sin rótulo con el estilo
        // del primer grupo. Si no, una fila por estilo.
        if (grupos.size == 1 || grupos.size > 8) {
            return listOf("" to grupos.values.first().first().second)
        }
        return grupos.values.map { miembros ->
            val nombres = miembros.map { it.first.nombre.trim() }.filter { it.isNotEmpty() }.distinct()
            val rotulo = when {
                // If no feature in the group has a name, the layer name is used as the label.
                nombres.isEmpty() -> capa.nombre
                // Up to three names are listed. With five, the label reads "a, b" plus the count
                // 3.
                nombres.size <= 3 -> nombres.joinToString(", ")
                else -> Idiomas.conValores("%s y %s más",
                    nombres.take(2).joinToString(", "), nombres.size - 2)
            }
            rotulo to miembros.first().second
        }
    }

    private data class Colocacion(val fila: Fila, val x: Double, val y: Double,
                                  val lineas: List<String>, val alto: Double)

    private fun colocar(c: Composicion, e: Elemento.Leyenda)
            : Pair<List<Colocacion>, Pair<Double, Double>> {
        val filas = filas(c, e)
        val m = e.margenMm
        val altoTitulo = if (e.titulo.isBlank()) 0.0
        else Metricas.ascenso(e.fuenteTitulo) + Metricas.descenso(e.fuenteTitulo) + e.espaciadoMm * 1.6
        val columnas = e.columnas.coerceIn(1, 6)
        /**
         * Columns are separated by 3 mm. With width 100, margin 4 and 2 columns, each column is
         * (100 - 8 - 3) / 2 = 44.5 mm.
         */
        val anchoColumna = (e.ancho - 2 * m - (columnas - 1) * 3.0) / columnas
        /**
         * Item text sits 1.8 mm right of the symbol and never wraps narrower than 8 mm.
         */
        val anchoTexto = (anchoColumna - e.anchoSimboloMm - 1.8).coerceAtLeast(8.0)
        val medidas = filas.map { f ->
            val fuente = if (f.tipo == TipoDeFila.CAPA) e.fuenteCapa else e.fuenteElemento
            // Layer headers have no symbol, so they wrap across the full column width.
            val ancho = if (f.tipo == TipoDeFila.CAPA) anchoColumna else anchoTexto
            val lineas = Metricas.envolver(f.texto, fuente, ancho)
            val altoTexto = Metricas.ascenso(fuente) + Metricas.descenso(fuente) +
                (lineas.size - 1) * Metricas.altoDeLinea(fuente)
            // El alto de una fila de capa es el del texto; una fila de
            // elementos crece si el símbolo es más alto que el texto.
            val alto = if (f.tipo == TipoDeFila.CAPA) altoTexto else maxOf(altoTexto, e.altoSimboloMm)
            Triple(f, lineas, alto)
        }
        // Las filas se reparten por columnas con altura similar, y una fila
        // de capa no queda sola al pie de una columna con sus elementos
        // saltando a la siguiente.
        val altoTotal = medidas.sumOf { it.third + e.espaciadoMm }
        /**
         * Target height per column. For example, 60 mm of rows and spacing over 3 columns gives 20
         * mm each.
         */
        val porColumna = altoTotal / columnas
        val salida = mutableListOf<Colocacion>()
        var col = 0
        var y = 0.0
        var altoMax = 0.0
        medidas.forEachIndexed { k, (f, lineas, alto) ->
            // Se salta de columna si la fila no cabe, o si es de capa y no
            // cabe junto con la fila que la sigue.
            val siguienteEsDeLaCapa = f.tipo == TipoDeFila.CAPA && k + 1 < medidas.size
            // Only the last column absorbs overflow. `y > 0` means the first row of a column is
            // always placed there, even when it is taller than the column target. The 0.01 mm
            // margin keeps rounding from forcing a jump.
            if (col < columnas - 1 && y > 0 &&
                (y + alto > porColumna + 0.01
                    || (siguienteEsDeLaCapa &&
                        y + alto + medidas[k + 1].third > porColumna + 0.01))) {
                col++; y = 0.0
            }
            salida += Colocacion(f, m + col * (anchoColumna + 3.0), m + altoTitulo + y, lineas, alto)
            y += alto + e.espaciadoMm
            altoMax = maxOf(altoMax, y)
        }
        /**
         * `altoMax` includes the spacing after the last row, so it is taken off before adding both
         * margins.
         */
        val altoNecesario = m + altoTitulo + altoMax - e.espaciadoMm + m
        /**
         * An empty legend reports a 30 mm width.
         */
        val anchoUsado = if (medidas.isEmpty()) 30.0 else {
            val maxTexto = medidas.maxOf { (f, lineas, _) ->
                val fuente = if (f.tipo == TipoDeFila.CAPA) e.fuenteCapa else e.fuenteElemento
                val refTexto = if (f.tipo == TipoDeFila.CAPA) 0.0 else e.anchoSimboloMm + 1.8
                refTexto + lineas.maxOf { Metricas.ancho(it, fuente) }
            }
            // Each column is as wide as the widest row, or as a share of the title width,
            // whichever is larger.
            2 * m + columnas * maxOf(maxTexto, Metricas.ancho(e.titulo, e.fuenteTitulo) / columnas) +
                (columnas - 1) * 3.0
        }
        return salida to (anchoUsado to altoNecesario)
    }

    /** Mínimo {ancho, alto} mm para que la leyenda quepa entera sin encoger. */
    fun tamanoNecesario(c: Composicion, e: Elemento.Leyenda)
            : Pair<Double, Double> {
        val tam = colocar(c, e).second
        val anchoTitulo = Metricas.ancho(e.titulo, e.fuenteTitulo) + 2 * e.margenMm
        // The title spans the whole legend, so its width plus both margins is also a lower bound.
        return maxOf(tam.first, anchoTitulo) to tam.second
    }

    /**
     * Fonts, symbols and spacing scale by the same factor, but the margin never drops below 1 mm.
     */
    private fun escalada(e: Elemento.Leyenda, f: Double) = e.copy(
        fuenteTitulo = e.fuenteTitulo.copy(tamanoPt = e.fuenteTitulo.tamanoPt * f),
        fuenteCapa = e.fuenteCapa.copy(tamanoPt = e.fuenteCapa.tamanoPt * f),
        fuenteElemento = e.fuenteElemento.copy(tamanoPt = e.fuenteElemento.tamanoPt * f),
        anchoSimboloMm = e.anchoSimboloMm * f,
        altoSimboloMm = e.altoSimboloMm * f,
        espaciadoMm = e.espaciadoMm * f,
        margenMm = (e.margenMm * f).coerceAtLeast(1.0),
    )

    /**
     * Versión de [e] que cabe en su caja: intacta si ya cabe; si no, toda la
     * leyenda se escala junta (texto, símbolos, aire), hasta la mitad como
     * mucho, con el primer factor que entra o, si ninguno, el último.
     */
    fun ajustada(c: Composicion, e: Elemento.Leyenda)
            : Elemento.Leyenda {
        // Only the height is checked against the box, with a 0.3 mm tolerance. Width never
        // triggers scaling.
        if (colocar(c, e).second.second <= e.alto + 0.3) return e
        var mejor = e
        // Factors are tried from largest to smallest. If even 0.50 does not fit, the 0.50 version
        // is returned anyway.
        for (f in doubleArrayOf(0.93, 0.86, 0.80, 0.74, 0.68, 0.62, 0.56, 0.50)) {
            mejor = escalada(e, f)
            if (colocar(c, mejor).second.second <= e.alto + 0.3) return mejor
        }
        return mejor
    }

    fun dibujar(s: Superficie, c: Composicion, e0: Elemento.Leyenda) {
        // La leyenda se maqueta y se dibuja en la versión ajustada a su caja.
        val e = ajustada(c, e0)
        val caja = Rectangle2D.Double(e.x, e.y, e.ancho, e.alto)
        s.guardar()
        // The clip cuts anything that still overflows the box after scaling. `restaurar` below
        // undoes it.
        s.recortar(caja)
        if (e.titulo.isNotBlank()) {
            s.texto(e.titulo, e.x + e.margenMm,
                e.y + e.margenMm + Metricas.ascenso(e.fuenteTitulo), e.fuenteTitulo, e.color)
        }
        // Rows are laid out again with the adjusted element, so positions match its scaled sizes.
        for (p in colocar(c, e).first) {
            val x = e.x + p.x
            val y = e.y + p.y
            if (p.fila.tipo == TipoDeFila.CAPA) {
                p.lineas.forEachIndexed { k, l ->
                    s.texto(l, x, y + Metricas.ascenso(e.fuenteCapa) +
                        k * Metricas.altoDeLinea(e.fuenteCapa), e.fuenteCapa, e.color)
                }
            } else {
                // The symbol is centred vertically in the row, which may be taller than the
                // symbol.
                val area = Rectangle2D.Double(x, y + (p.alto - e.altoSimboloMm) / 2,
                    e.anchoSimboloMm, e.altoSimboloMm)
                muestra(s, p.fila, area)
                val f = e.fuenteElemento
                val altoTexto = Metricas.ascenso(f) + Metricas.descenso(f) +
                    (p.lineas.size - 1) * Metricas.altoDeLinea(f)
                // The text block is centred in the row, and its first baseline sits one ascent
                // below the block top.
                val y0 = y + (p.alto - altoTexto) / 2 + Metricas.ascenso(f)
                p.lineas.forEachIndexed { k, l ->
                    s.texto(l, x + e.anchoSimboloMm + 1.8, y0 + k * Metricas.altoDeLinea(f), f, e.color)
                }
            }
        }
        s.restaurar()
    }

    /** Muestra de un símbolo dentro del área `[r]`: el estilo real del mapa. */
    fun muestra(s: Superficie, f: Fila, r: Rectangle2D) {
        val estilo = f.estilo
        if (f.raster || estilo == null) {
            // Un raster, o una fila sin estilo, no tiene un color que leer:
            // tres franjas sin inventar un estilo vectorial.
            val w = r.width / 3
            // Each stripe is 0.02 mm wider than a third, overlapping the next so no gap shows
            // between them.
            listOf(Color(143, 181, 106), Color(201, 184, 134), Color(107, 142, 78))
                .forEachIndexed { k, c ->
                    s.rellenar(Rectangle2D.Double(r.x + k * w, r.y, w + 0.02, r.height), c)
                }
            s.trazar(r, Trazo(0.12, Color(0x55, 0x55, 0x55)))
            return
        }
        when (f.clase) {
            Geometria.Clase.PUNTO -> {
                val p = estilo.punto
                // El símbolo no se agranda: se muestra a su tamaño y solo se
                // achica si no cabe en el cajón.
                val tam = if (p.placa == PlacaDePunto.MARCADOR)
                        // A marker is capped at 90% of the row height, other plates at 115%.
                        minOf(p.tamanoMm, minOf(r.height * 0.9, r.width))
                    else
                        minOf(p.tamanoMm, minOf(r.height * 1.15, r.width))
                // Se desplaza como en el mapa, donde la placa cuelga de la punta.
                p.copy(tamanoMm = tam)
                    .dibujar(s, r.centerX, r.centerY + p.desplazamientoVisual(tam))
            }
            Geometria.Clase.LINEA -> {
                val l = Path2D.Double().apply {
                    moveTo(r.minX, r.centerY); lineTo(r.maxX, r.centerY)
                }
                // The line marker is resized to 60% of the sample width so it stays visible on the
                // short line.
                estilo.linea.copy(marcador = estilo.linea.marcador?.copy(tamanoMm = r.width * 0.6))
                    .dibujar(s, l)
            }
            else -> estilo.poligono.dibujar(s, Rectangle2D.Double(r.x, r.y, r.width, r.height))
        }
    }

    private fun cerca(a: Double, b: Double): Boolean =
        abs(a - b) < 1e-9 || ceil(a) == ceil(b)

}
