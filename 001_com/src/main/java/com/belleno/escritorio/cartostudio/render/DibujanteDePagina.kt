package com.belleno.escritorio.cartostudio.render

import com.belleno.escritorio.cartostudio.composicion.AlineacionH
import com.belleno.escritorio.cartostudio.composicion.AlineacionV
import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.composicion.EstiloDeBarra
import com.belleno.escritorio.cartostudio.composicion.ModoDeNorte
import com.belleno.escritorio.cartostudio.composicion.UnidadDeBarra
import com.belleno.escritorio.cartostudio.composicion.Variables
import com.belleno.escritorio.cartostudio.composicion.recuadro
import com.belleno.escritorio.cartostudio.geo.Escalas
import com.talbetec.data.registrarError
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D

/**
 * Dibuja una [Composicion] completa sobre una [Superficie].
 */
object DibujanteDePagina {

    /**
     * Pinta toda la página, con fondo de papel blanco si [fondo] es cierto.
     *
     * Cada elemento se dibuja por separado: si uno falla, el error se
     * registra y se siguen dibujando los demás.
     */
    fun dibujar(s: Superficie, c: Composicion, op: DibujanteDeMapa.Opciones = DibujanteDeMapa.Opciones(), fondo: Boolean = true) {
        if (fondo) s.rellenar(Rectangle2D.Double(0.0, 0.0, c.pagina.anchoMm, c.pagina.altoMm), Color.WHITE)
        for (e in c.elementos) {
            // Once cancelled, the loop still runs but skips every remaining element.
            if (!e.visible || op.cancelado()) continue
            // The save/restore pair keeps each element's rotation from leaking into the next.
            // Because failures are caught at 42, restaurar always runs.
            s.guardar()
            if (e.rotacion != 0.0) {
                val cx = e.x + e.ancho / 2
                val cy = e.y + e.alto / 2
                // Rotates about the centre of the element's box, with degrees converted to
                // radians.
                s.transformar(AffineTransform.getRotateInstance(Math.toRadians(e.rotacion), cx, cy))
            }
            runCatching { dibujarConCaja(s, c, e, op) }
                .onFailure { t -> registrarError("CartoStudio: no se pudo dibujar ${e.nombre}", t) }
            s.restaurar()
        }
    }

    /**
     * Pinta un elemento con su caja, en este orden: sombra, fondo,
     * contenido, encabezado y borde.
     */
    fun dibujarConCaja(
        s: Superficie,
        c: Composicion,
        e: Elemento,
        op: DibujanteDeMapa.Opciones = DibujanteDeMapa.Opciones(),
    ) {
        // Las líneas se pintan sin caja.
        if (e is Elemento.Linea) {
            // No shadow, background, header or border is applied to lines.
            dibujarElemento(s, c, e, op)
            return
        }

        val r = e.recuadro()
        val caja = Rectangle2D.Double(e.x, e.y, e.ancho, e.alto)
        if (r.sombra) Cajas.sombra(s, caja, r.radioMm)

        // Los mapas pintan su propio fondo y su propio borde.
        val propio = e is Elemento.MarcoDeMapa || e is Elemento.MapaDeUbicacion
        if (!propio) Cajas.fondo(s, caja, r)

        val hEnc = Cajas.altoEncabezado(r)
        // A header only takes space from the content when the box is taller than the header plus 2
        // mm. Otherwise the content uses the whole box and the header is painted over it.
        val contenido = if (hEnc > 0 && e.alto > hEnc + 2) {
            e.enCaja(e.x, e.y + hEnc, e.ancho, e.alto - hEnc)
        } else e

        // Content goes after the background and before the header and border, so those two stay on
        // top.
        dibujarElemento(s, c, contenido, op)

        if (hEnc > 0) Cajas.encabezado(s, caja, r, Variables.resolver(r.encabezado, c, op.contexto))

        if (!propio) r.borde?.let { Cajas.borde(s, caja, it, r.grosorBordeMm, r.estiloBorde, r.radioMm) }
    }

    fun dibujarElemento(
        s: Superficie,
        c: Composicion,
        e: Elemento,
        op: DibujanteDeMapa.Opciones = DibujanteDeMapa.Opciones(),
    ) {
        when (e) {
            is Elemento.MarcoDeMapa -> DibujanteDeMapa.dibujar(s, c, e, op)
            is Elemento.Texto -> texto(s, c, e, op.contexto)
            is Elemento.Leyenda -> Leyendas.dibujar(s, c, e)
            is Elemento.BarraDeEscala -> barra(s, c, e)
            is Elemento.Norte -> norte(s, c, e)
            is Elemento.Imagen -> imagen(s, e)
            is Elemento.MapaDeUbicacion -> DibujoDeUbicacion.dibujar(s, c, e)
            is Elemento.Rectangulo -> Unit
            is Elemento.Linea -> {
                // El eje lo marca la proporción de la caja: horizontal si
                // es más ancha que alta, vertical si no.
                val l = if (e.ancho >= e.alto) Line2D.Double(e.x, e.y + e.alto / 2, e.x + e.ancho, e.y + e.alto / 2)
                        else Line2D.Double(e.x + e.ancho / 2, e.y, e.x + e.ancho / 2, e.y + e.alto)
                // A flat cap keeps the stroke from extending past the ends of the box.
                s.trazar(l, Trazo(e.grosorMm, e.color, extremo = Trazo.Extremo.PLANO))
            }
        }
    }

    // ------------------------------------------------------------------
    // Texto
    // ------------------------------------------------------------------

    /**
     * Las líneas ya envueltas, con las variables resueltas.
     */
    fun lineasDe(c: Composicion, e: Elemento.Texto, ctx: Variables.Contexto = Variables.Contexto()): List<String> {
        val resuelto = if (e.soloLineasConDatos) Variables.resolverSinVacias(e.texto, c, ctx)
                       else Variables.resolver(e.texto, c, ctx)
        // Uppercasing happens after resolving, so substituted values are uppercased too.
        val txt = if (e.mayusculas) resuelto.uppercase() else resuelto
        // Wraps to the inner width, never less than 1 mm. With ancho 40 and margin 2 the width is
        // 36.
        return Metricas.envolver(txt, e.fuente, (e.ancho - 2 * e.margenMm).coerceAtLeast(1.0))
    }

    fun altoNecesario(c: Composicion, e: Elemento.Texto): Double {
        // Empty text still reserves one line of height.
        val n = lineasDe(c, e).size.coerceAtLeast(1)
        // With margin 2, ascent 3, descent 1, three lines, tamanoMm 4 and spacing 1.2, the height
        // is 4 + 3 + 1 + 2·4.8 = 17.6 mm.
        return 2 * e.margenMm + Metricas.ascenso(e.fuente) + Metricas.descenso(e.fuente) +
            (n - 1) * e.fuente.tamanoMm * e.interlineado
    }

    /**
     * Devuelve una copia del elemento con la letra reducida, en pasos del
     * 5 % y sin bajar de la mitad del tamaño original, hasta que el texto
     * resuelto quepa en el alto del elemento.
     */
    fun conLetraQueCabe(c: Composicion, e: Elemento.Texto, ctx: Variables.Contexto = Variables.Contexto()): Elemento.Texto {
        var actual = e
        // Fourteen 5 % steps take the size to about 0.49 of the original (0.95^14), so the loop
        // always reaches the half-size floor. The size set on the last step is returned at 144
        // without being measured again.
        repeat(14) {
            val n = lineasDe(c, actual, ctx).size.coerceAtLeast(1)
            val alto = 2 * actual.margenMm + Metricas.ascenso(actual.fuente) +
                Metricas.descenso(actual.fuente) + (n - 1) * actual.fuente.tamanoMm * actual.interlineado
            // Compared against the original box height. The 0.01 mm margin absorbs rounding in the
            // summed metrics.
            if (alto <= e.alto + 0.01) return actual
            if (actual.fuente.tamanoPt <= e.fuente.tamanoPt * 0.5) return actual
            // Copies leave the caller's element untouched. The clamp keeps the last step from
            // going below half the original size.
            actual = actual.copy(fuente = actual.fuente.copy(tamanoPt = (actual.fuente.tamanoPt * 0.95).coerceAtLeast(e.fuente.tamanoPt * 0.5)))
        }
        return actual
    }

    private fun texto(s: Superficie, c: Composicion, e0: Elemento.Texto, ctx: Variables.Contexto) {
        // The fitted font is used for wrapping, metrics and painting alike.
        val e = if (e0.ajustarLetra) conLetraQueCabe(c, e0, ctx) else e0
        val lineas = lineasDe(c, e, ctx)
        val paso = e.fuente.tamanoMm * e.interlineado
        val ascenso = Metricas.ascenso(e.fuente)
        val altoTexto = ascenso + Metricas.descenso(e.fuente) + (lineas.size - 1) * paso

        val y0 = when (e.alineacionVertical) {
            AlineacionV.ARRIBA -> e.y + e.margenMm
            // Centred text ignores the margin.
            AlineacionV.MEDIO -> e.y + (e.alto - altoTexto) / 2
            AlineacionV.ABAJO -> e.y + e.alto - e.margenMm - altoTexto
        }

        for ((i, linea) in lineas.withIndex()) {
            val ancho = Metricas.ancho(linea, e.fuente)
            val x = when (e.alineacion) {
                AlineacionH.IZQUIERDA -> e.x + e.margenMm
                AlineacionH.CENTRO -> e.x + (e.ancho - ancho) / 2
                AlineacionH.DERECHA -> e.x + e.ancho - e.margenMm - ancho
            }
            // The halo is painted before the text so the glyphs sit on top. Its width is 16 % of
            // the size, at least 0.25 mm; at 3 mm it is 0.48 mm.
            e.halo?.let { halo ->
                s.halo(linea, x, y0 + ascenso + i * paso, e.fuente, halo, (e.fuente.tamanoMm * 0.16).coerceAtLeast(0.25))
            }
            s.texto(linea, x, y0 + ascenso + i * paso, e.fuente, e.color)
        }
    }

    // ------------------------------------------------------------------
    // Barra de escala
    // ------------------------------------------------------------------

    /**
     * Datos calculados de una barra: el valor de cada tramo, su unidad,
     * el número de segmentos y los milímetros de papel de cada tramo.
     */
    data class CalculoDeBarra(
        val tramo: Double,
        val unidad: UnidadDeBarra,
        val segmentos: Int,
        val mmPorTramo: Double,
    )

    /**
     * Decide el tramo de la barra: `bonitoHaciaAbajo(anchoEnUnidades / n)`,
     * salvo que el elemento fije uno. Devuelve null si no hay marco.
     */
    fun calcularBarra(c: Composicion, e: Elemento.BarraDeEscala): CalculoDeBarra? {
        /**
         * Without its frame the scale bar draws nothing.
         */
        val marco = c.marco(e.marcoId) ?: return null
        val vista = VistaDeMarco(marco)
        /**
         * Paper millimetres per ground metre. At scale 25000 this is 0.04 mm, so 40 mm of paper
         * covers 1000 m.
         */
        val mmPorUnidadPapel = 1000.0 / marco.escala
        /**
         * The bar is sized from 80 % of the element width, leaving room for the end labels.
         */
        val anchoPapel = e.ancho * 0.8
        /**
         * The segment count is always between 1 and 10.
         */
        val n = e.segmentos.coerceIn(1, 10)

        val anchoTerrenoMetros = anchoPapel / mmPorUnidadPapel
        val unidad = if (e.unidad == UnidadDeBarra.AUTOMATICA) {
            // Switches to kilometres from 2000 m of ground on the bar.
            if (anchoTerrenoMetros >= 2000) UnidadDeBarra.KILOMETROS else UnidadDeBarra.METROS
        } else e.unidad

        /**
         * A positive fixed tramo wins. Otherwise the ground length per segment is converted to the
         * chosen unit before rounding.
         */
        val tramo = if (e.tramo > 0) e.tramo else Escalas.bonitoHaciaAbajo(anchoTerrenoMetros / n / unidad.metros)

        /**
         * Paper length of one segment: tramo in metres times paper mm per metre.
         */
        return CalculoDeBarra(tramo, unidad, n, (tramo * unidad.metros) * mmPorUnidadPapel).also {
            vista.sistema
        }
    }

    private fun barra(s: Superficie, c: Composicion, e: Elemento.BarraDeEscala) {
        val calc = calcularBarra(c, e) ?: return

        val f = e.fuente
        val asc = Metricas.ascenso(f)
        val trazoFino = Trazo(0.18, e.color, extremo = Trazo.Extremo.CUADRADO, union = Trazo.Union.INGLETE)

        val n = calc.segmentos
        val mmPorTramo = calc.mmPorTramo
        // En el estilo profesional se reserva un tramo entero a la
        // izquierda del cero para las subdivisiones.
        val subdividir = e.estilo == EstiloDeBarra.PROFESIONAL && e.subdivisiones > 1
        val orejaA0 = if (subdividir) mmPorTramo else 0.0
        val anchoTotal = orejaA0 + mmPorTramo * n
        // The zero point sits after the left subdivision block, and the block plus segments is
        // centred. With ancho 50, mmPorTramo 10, n 3 and subdivisions, anchoTotal is 40, so x0 = x
        // + 5 + 10.
        val x0 = e.x + (e.ancho - anchoTotal) / 2 + orejaA0
        // Labels are drawn with their baseline 0.8 mm above the bar, so the bar starts one ascent
        // plus 1.2 mm below the top of the element.
        val yBarra = e.y + asc + 1.2
        val h = e.altoBarraMm

        val blanco = Color.WHITE

        when (e.estilo) {
            EstiloDeBarra.SIMPLE -> {
                s.rellenar(Rectangle2D.Double(x0, yBarra, mmPorTramo * n, h), e.color)
                barraEtiqueta(f, s, e, 0.0, x0, yBarra - 0.8)
                barraEtiqueta(f, s, e, calc.tramo * n, x0 + mmPorTramo * n, yBarra - 0.8)
            }

            EstiloDeBarra.SEGMENTADA, EstiloDeBarra.PROFESIONAL -> {
                for (i in 0 until n) {
                    val r = Rectangle2D.Double(x0 + i * mmPorTramo, yBarra, mmPorTramo, h)
                    // Even segments are filled, so the one starting at zero is always solid.
                    s.rellenar(r, if (i % 2 == 0) e.color else blanco)
                    s.trazar(r, trazoFino)
                }
                // El color de las subdivisiones alterna empezando por la
                // más cercana al cero, que va rellena.
                if (subdividir) {
                    val sub = orejaA0 / e.subdivisiones
                    for (i in 0 until e.subdivisiones) {
                        val r = Rectangle2D.Double(x0 - orejaA0 + i * sub, yBarra, sub, h)
                        val relleno = (e.subdivisiones - 1 - i) % 2 == 0
                        s.rellenar(r, if (relleno) e.color else blanco)
                        s.trazar(r, trazoFino)
                    }
                    // The left end of the block is labelled with one tramo, the distance from
                    // there to zero.
                    barraEtiqueta(f, s, e, calc.tramo, x0 - orejaA0, yBarra - 0.8)
                }
                // Labels are placed at n + 1 ticks, from 0 to n·tramo.
                for (i in 0..n) {
                    barraEtiqueta(f, s, e, calc.tramo * i, x0 + i * mmPorTramo, yBarra - 0.8)
                }
            }

            EstiloDeBarra.BLANCO_NEGRO -> {
                for (i in 0 until n) {
                    val arriba = Rectangle2D.Double(x0 + i * mmPorTramo, yBarra, mmPorTramo, h / 2)
                    val abajo = Rectangle2D.Double(x0 + i * mmPorTramo, yBarra + h / 2, mmPorTramo, h / 2)
                    s.rellenar(arriba, if (i % 2 == 0) e.color else blanco)
                    s.rellenar(abajo, if (i % 2 == 0) blanco else e.color)
                }
                s.trazar(Rectangle2D.Double(x0, yBarra, mmPorTramo * n, h), trazoFino)
                for (i in 0..n) barraEtiqueta(f, s, e, calc.tramo * i, x0 + i * mmPorTramo, yBarra - 0.8)
            }

            EstiloDeBarra.LINEA -> {
                val base = Path2D.Double()
                base.moveTo(x0, yBarra + h)
                base.lineTo(x0 + mmPorTramo * n, yBarra + h)
                for (i in 0..n) {
                    base.moveTo(x0 + i * mmPorTramo, yBarra + h)
                    // End ticks span the full height. Inner ticks rise from the base to 40 % of
                    // the height.
                    base.lineTo(x0 + i * mmPorTramo, yBarra + if (i != 0 && i != n) h * 0.4 else 0.0)
                }
                s.trazar(base, trazoFino.copy(grosorMm = 0.22))
                for (i in 0..n) barraEtiqueta(f, s, e, calc.tramo * i, x0 + i * mmPorTramo, yBarra - 0.8)
            }

            EstiloDeBarra.DOBLE_LINEA -> {
                val marco2 = Path2D.Double()
                marco2.moveTo(x0, yBarra)
                marco2.lineTo(x0 + mmPorTramo * n, yBarra)
                marco2.moveTo(x0, yBarra + h)
                marco2.lineTo(x0 + mmPorTramo * n, yBarra + h)
                for (i in 0..n) {
                    marco2.moveTo(x0 + i * mmPorTramo, yBarra)
                    marco2.lineTo(x0 + i * mmPorTramo, yBarra + h)
                }
                s.trazar(marco2, trazoFino)
                for (i in 0 until n) {
                    // Odd segments get no fill and show whatever lies beneath.
                    if (i % 2 == 0) s.rellenar(Rectangle2D.Double(x0 + i * mmPorTramo, yBarra, mmPorTramo, h), e.color)
                }
                for (i in 0..n) barraEtiqueta(f, s, e, calc.tramo * i, x0 + i * mmPorTramo, yBarra - 0.8)
            }

            EstiloDeBarra.MINIMALISTA -> {
                // Solo un corchete con el total en una única etiqueta
                // centrada, que ya lleva la unidad.
                val p = Path2D.Double()
                p.moveTo(x0, yBarra)
                p.lineTo(x0, yBarra + h)
                p.lineTo(x0 + mmPorTramo * n, yBarra + h)
                p.lineTo(x0 + mmPorTramo * n, yBarra)
                s.trazar(p, trazoFino.copy(grosorMm = 0.25))
                val txt = "0 – ${Escalas.numero(calc.tramo * n)} ${calc.unidad.simbolo}"
                val w = Metricas.ancho(txt, f)
                s.texto(txt, x0 + mmPorTramo * n / 2 - w / 2, yBarra - 0.8, f, e.color)
                // Returns early so the trailing unit symbol is not added a second time.
                return
            }
        }

        // La unidad va a la derecha del último número.
        val simbolo = calc.unidad.simbolo
        // The symbol starts 1.2 mm past the right half of the last centred label, at the level of
        // the bar's bottom edge.
        s.texto(simbolo, x0 + mmPorTramo * n + 1.2 + Metricas.ancho(Escalas.numero(calc.tramo * n), f) / 2, yBarra + h, f, e.color)
    }

    // ------------------------------------------------------------------
    // Norte
    // ------------------------------------------------------------------

    /**
     * Devuelve el giro que se aplica a la rosa y la convergencia de
     * meridianos en el centro del marco. Con norte verdadero el giro es
     * la convergencia cambiada de signo; sin marco, ambos valen 0.
     */
    fun giroDelNorte(c: Composicion, e: Elemento.Norte): Pair<Double, Double> {
        val marco = c.marco(e.marcoId) ?: return 0.0 to 0.0
        val vista = VistaDeMarco(marco)
        val c1 = vista.centroWgs84
        val conv = vista.sistema.convergencia(c1[0], c1[1])
        // First value is the rotation, second the convergence.
        return (if (e.modo == ModoDeNorte.VERDADERO) -conv else 0.0) to conv
    }

    private fun norte(s: Superficie, c: Composicion, e: Elemento.Norte) {
        val (giro, conv) = giroDelNorte(c, e)
        // La rosa es cuadrada: se encaja en el lado menor de la caja.
        val lado = minOf(e.ancho, e.alto)
        val cx = e.x + e.ancho / 2
        val cy = e.y + e.alto / 2
        Rosas.dibujar(s, e.estilo, cx, cy, lado, giro, e.color, e.colorClaro, e.fuente, conv)
    }

    // ------------------------------------------------------------------
    // Imagen
    // ------------------------------------------------------------------

    /**
     * Caché de imágenes por ruta absoluta, junto con la fecha de
     * modificación del archivo: si el archivo cambia, se vuelve a leer.
     */
    private val imagenes = java.util.concurrent.ConcurrentHashMap<String, Pair<Long, Any>>()

    /**
     * La imagen del archivo, sea mapa de bits o dibujo SVG, pasando por la
     * caché. Null si el archivo no existe o no se puede leer.
     */
    fun cargarImagen(ruta: String): Any? {
        val archivo = java.io.File(ruta)
        // Missing files and directories give null and are never cached.
        if (!archivo.isFile) return null

        val clave = archivo.absolutePath
        val hecha = imagenes[clave]
        // A cached entry is used only while the file's modification time is unchanged.
        if (hecha != null && hecha.first == archivo.lastModified()) return hecha.second

        // The extension check ignores case.
        val imagen = if (archivo.extension.equals("svg", true)) {
            // Read failures, and ImageIO.read returning null for an unknown format, give null.
            // Nothing is cached, so the read is retried on every draw.
            runCatching { com.belleno.escritorio.cartostudio.simbologia.Svg.leer(archivo.readText()) }.getOrNull()
        } else {
            runCatching { javax.imageio.ImageIO.read(archivo) }.getOrNull()
        } ?: return null

        imagenes[clave] = archivo.lastModified() to imagen
        return imagen
    }

    private fun imagen(s: Superficie, e: Elemento.Imagen) {
        val contenido = cargarImagen(e.archivo)
        val destino = Rectangle2D.Double(e.x, e.y, e.ancho, e.alto)

        if (contenido == null) {
            // Sin imagen, solo en pantalla se marca el hueco con un aspa.
            if (s.esPantalla) {
                s.trazar(destino, Trazo(0.2, Color(153, 153, 153), raya = doubleArrayOf(1.0, 1.0)))
                s.trazar(Line2D.Double(e.x, e.y, e.x + e.ancho, e.y + e.alto), Trazo(0.15, Color(153, 153, 153)))
                s.trazar(Line2D.Double(e.x + e.ancho, e.y, e.x, e.y + e.alto), Trazo(0.15, Color(153, 153, 153)))
            }
            return
        }

        // Any other content type draws nothing.
        val (aw, ah) = when (contenido) {
            is java.awt.image.BufferedImage -> contenido.width.toDouble() to contenido.height.toDouble()
            is com.belleno.escritorio.cartostudio.simbologia.Svg.Dibujo -> contenido.ancho to contenido.alto
            else -> return
        }

        // Si se mantiene la proporción, la imagen se ajusta dentro de la
        // caja y se centra.
        var dw = e.ancho
        var dh = e.alto
        if (e.mantenerProporcion && aw > 0 && ah > 0) {
            // With a 40×30 box and an 800×400 image, k = min(0.05, 0.075) = 0.05, giving 40×20
            // centred 5 mm down.
            val k = minOf(e.ancho / aw, e.alto / ah)
            dw = aw * k
            dh = ah * k
        }
        val ox = e.x + (e.ancho - dw) / 2
        val oy = e.y + (e.alto - dh) / 2

        when (contenido) {
            is java.awt.image.BufferedImage ->
                s.imagen(contenido, java.awt.geom.AffineTransform.getTranslateInstance(ox, oy).also {
                    // Pixels are scaled first, then moved to the offset.
                    it.scale(dw / aw, dh / ah)
                }, e.opacidad)

            is com.belleno.escritorio.cartostudio.simbologia.Svg.Dibujo -> {
                // El SVG se escala desde sus propias unidades al tamaño
                // de destino.
                s.guardar()
                s.transformar(java.awt.geom.AffineTransform.getTranslateInstance(ox, oy))
                // Applied after the translation, so SVG units are scaled before being moved to the
                // offset.
                s.transformar(java.awt.geom.AffineTransform.getScaleInstance(dw / aw, dh / ah))
                contenido.dibujar(s, e.opacidad)
                s.restaurar()
            }
        }
    }

    private fun barraEtiqueta(f: FuenteMapa, s: Superficie, e: Elemento.BarraDeEscala, v: Double, x: Double, y: Double) {
        val txt = Escalas.numero(v)
        val w = Metricas.ancho(txt, f)
        // The label is centred on x.
        s.texto(txt, x - w / 2, y, f, e.color)
    }
}
