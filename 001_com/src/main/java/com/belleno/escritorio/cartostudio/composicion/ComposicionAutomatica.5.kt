package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.render.DibujanteDePagina
import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.cartostudio.render.Leyendas
import com.belleno.escritorio.cartostudio.render.VistaDeMarco
import com.belleno.escritorio.ui.Idiomas
import java.awt.Color
import java.awt.geom.Rectangle2D

object ComposicionAutomatica {

    /** Activa "ajustar letra" en los textos que no lo tienen y no caben
     *  en su caja. */
    fun conTextosQueCaben(c: Composicion): Composicion {
        val nuevos = c.elementos.map { e ->
            if (e is Elemento.Texto && !e.ajustarLetra &&
                DibujanteDePagina.altoNecesario(c, e) > e.alto + 0.01
            ) {
                e.copy(ajustarLetra = true)
            } else e
        }
        return c.copy(elementos = nuevos)
    }

    /** Aplica el estilo de recuadro de la plantilla a leyendas, norte,
     *  barra de escala y mapa de ubicación ya colocados; sobre fondos
     *  oscuros pone el color en blanco. */
    fun conCuadros(c: Composicion, pl: Plantilla): Composicion {
        // If the template names no known box style, the composition is returned unchanged.
        val caja = CajasRapidas.TODAS.firstOrNull { it.nombre == pl.cuadros } ?: return c
        val nuevos = c.elementos.map { e ->
            if (e is Elemento.Leyenda || e is Elemento.Norte ||
                e is Elemento.BarraDeEscala || e is Elemento.MapaDeUbicacion
            ) {
                val aplicado = conRecuadro(e, caja.aplicar(recuadro(e), e.nombre))
                // Darkness is judged on the background after the template style is applied, not
                // before.
                val oscuro = CajasRapidas.esOscuro(recuadro(aplicado).fondo)
                when (aplicado) {
                    is Elemento.Leyenda ->
                        if (oscuro) aplicado.copy(color = Color.WHITE) else aplicado
                    is Elemento.Norte ->
                        if (oscuro) aplicado.copy(color = Color.WHITE, colorFondo = Color(38, 50, 56)) else aplicado
                    is Elemento.BarraDeEscala ->
                        if (oscuro) aplicado.copy(color = Color.WHITE) else aplicado
                    else -> aplicado
                }
            } else e
        }
        return c.copy(elementos = nuevos)
    }

    /** Leyenda compacta para colocar flotando sobre un mapa. */
    private fun leyendaFlotante(marco: Elemento.MarcoDeMapa, pl: Plantilla, k: Double): Elemento.Leyenda {
        // Position and height are placeholders. The caller measures this legend and then sets its
        // final box.
        return Elemento.Leyenda(
            x = 0.0, y = 0.0, ancho = 55.0 * k, alto = 10.0,
            marcoId = marco.id, titulo = Idiomas.t("Leyenda"),
            fuenteTitulo = FuenteMapa(familia = pl.familia, tamano = 8.5 * k, negrita = true),
            fuenteEntrada = FuenteMapa(familia = Familia.SANS, tamano = 7.0 * k, negrita = true),
            fuenteGrupo = FuenteMapa(familia = Familia.SANS, tamano = 6.5 * k),
            muestra = 5.5 * k, espacio = 3.2 * k, interlineado = 1.2 * k,
            padding = 2.2 * k,
            fondo = Color(255, 255, 255, 235),
            acento = pl.acento,
        )
    }

    /** Devuelve (índice 0..3, esquina) de la esquina del marco con menos
     *  centroides de datos encima y sin tocar las zonas ocupadas
     *  (esquinas: 0 SO, 1 SE, 2 NO, 3 NE). */
    private fun esquinaLibre(
        c: Composicion, marco: Elemento.MarcoDeMapa,
        ancho: Double, alto: Double, pad: Double,
        ocupadas: List<Rectangle2D> = emptyList(),
    ): Pair<Int, Pair<Double, Double>> {
        val vista = VistaDeMarco(marco)

        val esquinas = listOf(
            (marco.x + pad) to (marco.y + marco.alto - alto - pad),
            (marco.x + marco.ancho - ancho - pad) to (marco.y + marco.alto - alto - pad),
            (marco.x + pad) to (marco.y + pad),
            (marco.x + marco.ancho - ancho - pad) to (marco.y + pad),
        )

        // centroides de todas las entidades de datos de las capas, en página
        val puntos = c.capas.flatMap { cm ->
            val carto = Biblioteca.capa(cm.capaId) ?: return@flatMap emptyList()
            // Layers missing from Biblioteca, null geometries and geometries without a centroid
            // add no points.
            GeometriasEnCache.de(carto, vista.sistema).geometrias.mapNotNull { g ->
                g ?: return@mapNotNull null
                val ctr = g.centroid ?: return@mapNotNull null
                vista.aPagina(ctr.x, ctr.y)
            }
        }

        fun cuenta(p: Pair<Double, Double>): Int {
            val (x, y) = p
            // A corner overlapping an occupied zone gets Int.MAX_VALUE so that any free corner
            // beats it. If all four are occupied, corner 0 (SW) is kept.
            if (ocupadas.any { it.intersects(x, y, ancho, alto) }) return Int.MAX_VALUE
            // Ranges are inclusive, so centroids on the box edge count as covered.
            return puntos.count { it.x in x..(x + ancho) && it.y in y..(y + alto) }
        }

        var mejor = 0
        var mejorCuenta = cuenta(esquinas[0])
        for (i in 1 until esquinas.size) {
            val k = cuenta(esquinas[i])
            // Strict < keeps the lower index on ties, so SW wins over SE, NW and NE when counts
            // are equal.
            if (k < mejorCuenta) { mejorCuenta = k; mejor = i }
        }
        return mejor to esquinas[mejor]
    }

    private fun colocarSobreElMapa(
        c: Composicion, marco: Elemento.MarcoDeMapa, pl: Plantilla, k: Double,
    ): Composicion {
        val pad = 3.0 * k
        // leyenda flotante: esquina con menos datos debajo
        val ley = leyendaFlotante(marco, pl, k)
        val (lw, lh) = Leyendas.tamanoNecesario(c, ley)
        // The width is at least 40·k but never over 40% of the frame, and the cap wins. With k =
        // 1, lw = 30 and a frame 80 wide, 30 rises to 40 and is then cut to 32.
        val anchoL = minOf(maxOf(lw, 40.0 * k), marco.ancho * 0.40)
        val altoL = minOf(lh, marco.alto * 0.60)
        val (usada, esquina) = esquinaLibre(c, marco, anchoL, altoL, pad)
        val lx = esquina.first
        val ly = esquina.second

        // norte arriba y barra de escala abajo, en esquinas que no use la leyenda
        val lado = 14.0 * k
        // The north arrow always sits at the top, in the NE corner, and moves to NW only when the
        // legend took NE (3).
        val norteX = if (usada == 3) marco.x + pad else marco.x + marco.ancho - lado - pad
        val norteY = marco.y + pad
        val barraAncho = 60.0 * k
        // The scale bar always sits at the bottom, on the left, and moves to bottom right only
        // when the legend took SW (0).
        val barraX = if (usada == 0) marco.x + marco.ancho - barraAncho - pad else marco.x + pad
        val barraY = marco.y + marco.alto - 12.0 * k - pad

        val nuevos = listOf(
            ley.copy(x = lx, y = ly, ancho = anchoL, alto = altoL),
            Elemento.Norte(
                x = norteX, y = norteY, ancho = lado, alto = lado,
                marcoId = marco.id, estilo = pl.norte,
            ),
            // fondo blanco tras la barra
            Elemento.Rectangulo(
                nombre = Idiomas.t("Fondo de la escala"),
                x = barraX - 1 * k, y = barraY - 1 * k,
                ancho = barraAncho + 2 * k, alto = 12.0 * k,
                fillColor = Color(255, 255, 255, 225), strokeColor = null,
            ),
            Elemento.BarraDeEscala(
                x = barraX, y = barraY, ancho = barraAncho, alto = 10.0 * k,
                marcoId = marco.id, estilo = pl.barra,
                fuente = FuenteMapa(familia = Familia.SANS, tamano = 6.0 * k),
            ),
        )
        return c.copy(elementos = c.elementos + nuevos)
    }

}
