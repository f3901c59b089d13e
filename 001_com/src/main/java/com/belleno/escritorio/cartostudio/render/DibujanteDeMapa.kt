/*
 * Renders one map frame of a composition onto a Superficie. It paints the background and optional
 * base map, draws every visible layer from back to front (rasters warped through a node mesh,
 * vectors by geometry type) and the inner grid, then places the deferred labels. After the clip is
 * lifted it adds the outer grid ticks, grid labels and the border. Vector drawing only queues
 * label requests; after all layers they are sorted and handed to one Colocador shared by the whole
 * frame. Parsed label expressions and decoded raster images are kept in process-wide concurrent
 * caches that live across calls.
 */
package com.belleno.escritorio.cartostudio.render

import com.belleno.escritorio.cartostudio.composicion.CapaEnMapa
import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.composicion.EstiloDeCuadricula
import com.belleno.escritorio.cartostudio.composicion.MedidasGeodesicas
import com.belleno.escritorio.cartostudio.composicion.RotulosDeCuadricula
import com.belleno.escritorio.cartostudio.composicion.Variables
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.etiquetas.Colocada
import com.belleno.escritorio.cartostudio.etiquetas.Colocador
import com.belleno.escritorio.cartostudio.etiquetas.ConfiguracionDeEtiquetas
import com.belleno.escritorio.cartostudio.etiquetas.Expresion
import com.belleno.escritorio.cartostudio.etiquetas.FondoDeEtiqueta
import com.belleno.escritorio.cartostudio.etiquetas.GuiaDeEtiqueta
import com.belleno.escritorio.cartostudio.etiquetas.PosicionDeEtiqueta
import com.belleno.escritorio.cartostudio.geo.FormatoDeCoordenada
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.geo.LineaDeCuadricula
import com.belleno.escritorio.cartostudio.geo.LineasDeCuadricula
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.geo.TipoDeCuadricula
import com.belleno.escritorio.cartostudio.simbologia.EstiloDeElemento
import com.talbetec.data.GeoFeature

import java.awt.Color
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.ConcurrentHashMap

import javax.imageio.ImageIO

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryCollection
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.MultiLineString
import org.locationtech.jts.geom.MultiPoint
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.util.AffineTransformation

/**
 * Dibuja un marco de mapa sobre una [Superficie]: capas, cuadrícula y
 * etiquetas. Las coordenadas del mapa pasan a la página con la transformación
 * afín de la vista; el resto del diseño está en mm.
 */
object DibujanteDeMapa {
    // Expresiones de etiqueta ya interpretadas, por su texto.
    private val expresiones = ConcurrentHashMap<String, Expresion>()

    /** Opciones del dibujo: elemento resaltado, contexto de variables y aviso de cancelación. */
    data class Opciones(
        val resaltar: Pair<String, String>? = null,
        val contexto: Variables.Contexto = Variables.Contexto(),
        val cancelado: () -> Boolean = { false },
    )

    /** Dibuja el marco [marco] de la composición [c] sobre [s]. */
    fun dibujar(
        s: Superficie,
        c: Composicion,
        marco: Elemento.MarcoDeMapa,
        op: Opciones = Opciones(),
    ) {
        // The view supplies the map-to-page transform, the visible extent, the map units per mm
        // and the map system that every later step uses.
        val vista = VistaDeMarco(marco)
        // The frame box is in page millimetres. The fill, clip, label placer and border all use
        // this same rectangle.
        val caja = Rectangle2D.Double(marco.x, marco.y, marco.ancho, marco.alto)
        // Paired with restaurar further down. Everything up to that point stays clipped to the
        // frame, so the outer grid marks and the border are drawn after the restore and can extend
        // past the frame.
        s.guardar()

        // Fondo y mapa base, recortados a la caja del marco.
        marco.caja.fondo2?.let {
            // When a second background colour exists the box gets a gradient, otherwise a flat
            // fill. In both cases each colour is scaled by opacidadFondo.
            Cajas.degradado(
                s, caja, caja, marco.fondo.conOpacidad(marco.caja.opacidadFondo),
                it.conOpacidad(marco.caja.opacidadFondo), marco.caja.direccion,
            )
        } ?: s.rellenar(caja, marco.fondo.conOpacidad(marco.caja.opacidadFondo))

        // The clip is applied after the background fill, so the fill itself is never clipped.
        s.recortar(caja)
        // A blank base map name skips this step. Any exception from the base map is swallowed and
        // counts as not drawn. The boolean decides later whether the attribution is shown.
        val conMapaBase = marco.mapaBase.let {
            if (it.isBlank()) false else runCatching {
                s.empezarGrupo("Mapa base")
                // The group is closed in finally, so a failing base map still leaves the group
                // stack balanced.
                try { MapaBase.dibujar(s, marco, vista).first } finally { s.terminarGrupo() }
            }.getOrDefault(false)
        }

        // A single placer serves the whole frame. Labels from every layer, and point symbols
        // registered as obstacles, compete for the same space inside the box.
        val colocadorAlto = Colocador(caja, true)
        val pendientes = mutableListOf<Peticion>()

        // Ventana ampliada 10 mm alrededor de la extensión visible.
        val ventanaAmpliada = Envelope(vista.extension).apply {
            // Features a little outside the view are still drawn, so symbols and lines that cross
            // the frame edge are not cut short. Example: at 50 map units per mm the extent grows
            // by 500 units on each side.
            expandBy(10 * vista.unidadesPorMm)
        }
        // Tolerancia de simplificación en unidades del mapa: según los píxeles
        // en pantalla, fija al imprimir.
        val toleranciaMundo = if (s.esPantalla) {
            // On screen the tolerance is 0.12 px turned into mm. Example: 4 px/mm gives 0.03 mm,
            // multiplied by the map units per mm. coerceAtLeast(1.0) keeps a very low pixel
            // density from producing a huge tolerance. For print the tolerance is a fixed 0.02 mm.
            0.12 / s.pixelesPorMm.coerceAtLeast(1.0) * vista.unidadesPorMm
        } else 0.02 * vista.unidadesPorMm

        // Se dibuja del fondo (el índice más alto) al frente.
        c.capas.asReversed().forEachIndexed { orden, capaEnMapa ->
            if (op.cancelado() || !c.seVe(capaEnMapa) ||
                capaEnMapa.capaId in marco.capasOcultas
            ) return@forEachIndexed
            // orden is the index in the reversed list, so layers nearer the front get a higher
            // value. A layer missing from the library is skipped before any group is opened.
            val capa = Biblioteca.capa(capaEnMapa.capaId) ?: return@forEachIndexed
            s.empezarGrupo(capaEnMapa.nombre())

            // When the layer has raster data it goes down the raster path, otherwise down the
            // vector path. The vector path also queues label requests into pendientes.
            capa.raster?.let {
                dibujarRaster(s, capa, vista, capaEnMapa.opacidad)
            } ?: dibujarVectorial(
                s, capa, capaEnMapa, vista, ventanaAmpliada, toleranciaMundo,
                orden, pendientes, colocadorAlto, op,
            )
            s.terminarGrupo()
        }

        // Cuadrícula por debajo de toda etiqueta.
        if (marco.cuadricula.activa) {
            // The grid is drawn after all layers but before the label pass, so labels sit on top
            // of it.
            s.empezarGrupo("Cuadrícula")
            dibujarCuadriculaDentro(s, marco, vista)
            s.terminarGrupo()
        }
        if (pendientes.isNotEmpty()) {
            s.empezarGrupo("Etiquetas")
            // Requests reach the placer ordered by prioridad, then by weight (area for polygons,
            // length for lines, 0 for points), then by layer order, all descending. On equal terms
            // the front-most layer goes first.
            pendientes.sortedWith(
                compareByDescending<Peticion> { it.config.prioridad }
                    .thenByDescending { it.peso }.thenByDescending { it.orden },
            ).forEach { p ->
                val colocadas = when {
                    // A line request can produce several placed pieces. Polygon and point requests
                    // produce at most one, and listOfNotNull drops a request the placer could not
                    // fit.
                    p.linea != null -> colocadorAlto.linea(p.texto, p.config, p.linea)
                    p.poligono != null -> listOfNotNull(
                        colocadorAlto.poligono(p.texto, p.config, p.poligono),
                    )
                    else -> listOfNotNull(colocadorAlto.punto(p.texto, p.config, p.x, p.y, p.radio))
                }
                // Only labels the placer accepted are drawn, each in the order it was placed.
                colocadas.forEach { dibujarEtiqueta(s, it) }
            }
            s.terminarGrupo()
        }
        // The attribution appears when a base map is configured and either it actually drew or the
        // output is not a screen. For print it is always shown. It is still inside the clip.
        if (marco.mapaBase.isNotBlank() && (conMapaBase || !s.esPantalla)) {
            MapaBase.atribucion(s, marco)
        }
        // This ends the frame clip opened at the start.
        s.restaurar()

        // Marcas y rótulos de la cuadrícula, fuera del recorte del marco.
        if (marco.cuadricula.activa) dibujarCuadriculaFuera(s, marco, vista)
        // Borde del marco.
        if (marco.grosorBordeMm > 0) {
            // The border is drawn last, so it covers the edges of the layers and the grid.
            Cajas.borde(s, caja, marco.colorBorde, marco.grosorBordeMm, marco.caja.estiloBorde, 0.0)
        }
    }

    /**
     * Draws one vector layer by geometry class and queues its labels. Index i addresses the cached
     * geometries, capa.elementos and the attribute list in parallel.
     */
    private fun dibujarVectorial(
        s: Superficie,
        capa: CapaCarto,
        cm: CapaEnMapa,
        vista: VistaDeMarco,
        ventana: Envelope,
        toleranciaMundo: Double,
        orden: Int,
        pendientes: MutableList<Peticion>,
        colocadorAlto: Colocador,
        op: Opciones,
    ) {
        // The geometries come from the cache already projected into the view's system, so
        // simplification and length are in map units.
        val indice = GeometriasEnCache.de(capa, vista.sistema)
        val atributosPorIndice = GeometriasEnCache.atributos(capa)
        // Transformación del mapa a la página.
        val t = vista.transformacion
        // La misma, como transformación de JTS.
        val jtsAPagina = AffineTransformation(
            t.scaleX, t.shearX, t.translateX, t.shearY, t.scaleY, t.translateY,
        )
        // config is null when labels are off for this layer, which turns off the whole label
        // branch below.
        val config = cm.etiquetas.takeIf { it.activa }
        val expresion = config?.let {
            // Expressions are parsed once per distinct text and shared across layers and calls
            // through the concurrent map.
            expresiones.getOrPut(it.expresion) { Expresion.intentar(it.expresion) }
        }

        // The highlight applies only when its layer id matches this layer. Otherwise resaltado is
        // null and nothing is dimmed.
        val resaltado = op.resaltar?.let { (idCapa, idElemento) ->
            idElemento.takeIf { idCapa == capa.id }
        }
        // Only features whose cached geometry falls in the expanded window are considered.
        val indices = indice.enVentana(ventana)
        val porClase = indices.groupBy { claseDeDibujo(indice.geometrias[it]) }
        // Classes 0, 1 and 2 are drawn in turn, so polygons end up under lines and lines under
        // points whatever the feature order. A missing class is skipped by continue.
        for (clase in 0..2) {
            for (i in porClase[clase] ?: continue) {
                // Cancellation is checked per feature and leaves only this layer. The outer loop
                // checks again before the next layer.
                if (op.cancelado()) return
                val feature = capa.elementos[i]
                val atributos = atributosPorIndice[i]
                // A feature with no style is neither drawn nor labelled.
                var estilo = cm.simbologia.estiloDe(feature, atributos) ?: continue

                // Resaltado: los demás elementos se atenúan y el elegido se rodea.
                var opacidad = cm.opacidad
                // Example: layer opacity 0.8 gives 0.8 × 0.35 = 0.28 for every feature other than
                // the highlighted one.
                if (resaltado != null && feature.id != resaltado) opacidad *= 0.35
                // The style is copied only when the opacity is noticeably below 1. Values of 0.999
                // and above keep the original style.
                if (opacidad < 0.999) estilo = conOpacidad(estilo, opacidad)

                // The simplified geometry is used for drawing and label placement. A null result
                // skips the feature entirely.
                val geometria = indice.simplificada(i, toleranciaMundo) ?: continue
                dibujarGeometria(s, geometria, estilo, t, colocadorAlto, config)
                // Only a polygonal highlighted feature gets the extra 0.9 mm outline, drawn over
                // its fill.
                if (resaltado != null && feature.id == resaltado &&
                    (geometria is Polygon || geometria is MultiPolygon)
                ) s.trazar(formaDe(geometria, t), Trazo(0.9, Color(0xE67E22)))

                // Las etiquetas se colocan en un segundo pase, tras todas las capas.
                if (config != null && expresion != null) {
                    // The expression context receives the unsimplified projected geometry, so x
                    // and y in expressions do not depend on the simplification tolerance.
                    val ctx = ContextoDeElemento(feature, atributos, capa, indice.geometrias[i], vista.sistema)
                    // An evaluation error becomes empty text. Text that is blank after trimming
                    // produces no request.
                    val texto = runCatching { expresion.evaluar(ctx) }
                        .getOrDefault("").trim()
                    if (texto.isNotEmpty()) {
                        // Label requests are built from the simplified geometry in page
                        // coordinates and keep the layer order for sorting.
                        pendientes += peticion(
                            texto, config, orden, geometria, estilo, t, jtsAPagina,
                        )
                    }
                }
            }
        }
    }

    // Estrato por tipo: polígonos de fondo, líneas encima, puntos arriba.
    private fun claseDeDibujo(g: Geometry?) = when (g) {
        is Polygon, is MultiPolygon -> 0
        is LineString, is MultiLineString -> 1
        is GeometryCollection ->
            if ((0 until g.numGeometries).any { g.getGeometryN(it) is Polygon }) 0 else 2
        else -> 2
    }

    /** Opacidad efectiva: atenúa punto, línea, relleno y contorno. */
    private fun conOpacidad(e: EstiloDeElemento, f: Double) = e.copy(
        punto = e.punto.copy(opacidad = e.punto.opacidad * f),
        linea = e.linea.copy(opacidad = e.linea.opacidad * f),
        poligono = e.poligono.copy(
            opacidad = e.poligono.opacidad * f,
            contorno = e.poligono.contorno.copy(opacidad = e.poligono.contorno.opacidad * f),
        ),
    )

    /**
     * Dibuja una geometría con su estilo; las colecciones se recorren elemento
     * a elemento.
     */
    private fun dibujarGeometria(
        s: Superficie, g: Geometry, estilo: EstiloDeElemento,
        t: AffineTransform, colocadorAlto: Colocador, config: ConfiguracionDeEtiquetas?,
    ) {
        // Polygons and lines are drawn as page paths through the style. Geometry types not listed
        // here draw nothing.
        when (g) {
            is Polygon, is MultiPolygon -> estilo.poligono.dibujar(s, formaDe(g, t))
            is LineString, is MultiLineString -> estilo.linea.dibujar(s, formaDe(g, t))
            is Point -> {
                val p = DoubleArray(2)
                // A point goes through the full affine, so rotated or sheared views are handled
                // too.
                t.transform(doubleArrayOf(g.x, g.y), 0, p, 0, 1)
                estilo.punto.dibujar(s, p[0], p[1])
                if (config?.evitarSimbolos == true) {
                    // With evitarSimbolos on, the symbol becomes a placer obstacle whose radius is
                    // half the symbol size in mm. This happens before any label is placed.
                    colocadorAlto.obstaculo(p[0], p[1], estilo.punto.tamanoMm / 2)
                }
            }
            is MultiPoint, is GeometryCollection -> {
                for (k in 0 until g.numGeometries) {
                    // Collections recurse with the same style, so nested collections and
                    // multipoints are drawn part by part.
                    dibujarGeometria(s, g.getGeometryN(k), estilo, t, colocadorAlto, config)
                }
            }
        }
    }

    /**
     * Builds one page path for any polygonal or linear geometry. The even-odd rule makes interior
     * rings cut holes in the exterior ring.
     */
    fun formaDe(g: Geometry, t: AffineTransform): Path2D.Double {
        val p = Path2D.Double(Path2D.WIND_EVEN_ODD)
        // Only the scale and translation parts are extracted here. They are used only on the
        // no-shear path below.
        val (sx, sy, tx, ty) = arrayOf(t.scaleX, t.scaleY, t.translateX, t.translateY)
        // Sin sesgo ni rotación se transforma con operaciones escalares.
        val simple = t.shearX == 0.0 && t.shearY == 0.0

        // Each ring or line starts a new subpath with moveTo, so separate parts never join.
        fun anillo(ls: LineString, cerrar: Boolean) {
            val cs = ls.coordinateSequence
            // A sequence with fewer than two coordinates adds nothing.
            if (cs.size() < 2) return
            val punto = DoubleArray(2)
            for (k in 0 until cs.size()) {
                if (simple) {
                    // On the fast path each coordinate is x·sx+tx and y·sy+ty, with no temporary
                    // array per vertex.
                    punto[0] = sx * cs.getX(k) + tx
                    punto[1] = sy * cs.getY(k) + ty
                } else {
                    t.transform(doubleArrayOf(cs.getX(k), cs.getY(k)), 0, punto, 0, 1)
                }
                if (k == 0) p.moveTo(punto[0], punto[1]) else p.lineTo(punto[0], punto[1])
            }
            // Only polygon rings are closed. Open lines stay open.
            if (cerrar) p.closePath()
        }
        // MultiPolygon and MultiLineString are GeometryCollection subclasses in JTS, so they reach
        // the collection branch. Points add nothing to the path.
        fun agregar(x: Geometry) {
            when (x) {
                is Polygon -> {
                    anillo(x.exteriorRing, true)
                    for (k in 0 until x.numInteriorRing) anillo(x.getInteriorRingN(k), true)
                }
                is LineString -> anillo(x, false)
                is GeometryCollection -> for (k in 0 until x.numGeometries) agregar(x.getGeometryN(k))
            }
        }
        agregar(g)
        return p
    }

    /** Geometría → petición de etiqueta, en coordenadas de la página. */
    private fun peticion(
        texto: String, config: ConfiguracionDeEtiquetas, orden: Int,
        g: Geometry, estilo: EstiloDeElemento,
        t: AffineTransform, jtsAPagina: AffineTransformation,
    ): Peticion = when (g) {
        is Point, is MultiPoint -> {
            // Points and multipoints are labelled at their centroid, with half the symbol size as
            // the clearance radius and a weight of 0.
            val c = g.centroid
            val p = DoubleArray(2)
            t.transform(doubleArrayOf(c.x, c.y), 0, p, 0, 1)
            Peticion(texto, config, orden, 0.0, p[0], p[1], estilo.punto.tamanoMm / 2)
        }
        is LineString, is MultiLineString -> {
            val lineas = if (g is LineString) listOf(g)
                else List(g.numGeometries) { g.getGeometryN(it) as LineString }
            val mayor = lineas.maxBy { it.length }
            // The longest part's vertices are converted to page coordinates to form the path a
            // label can follow.
            val path = mayor.coordinates.map { c ->
                val p = DoubleArray(2)
                t.transform(doubleArrayOf(c.x, c.y), 0, p, 0, 1)
                p[0] to p[1]
            }
            // Estas posiciones colocan la etiqueta a lo largo de la polilínea;
            // las demás, en su punto medio.
            val seLee = config.posicion == PosicionDeEtiqueta.ENCIMA ||
                config.posicion == PosicionDeEtiqueta.DEBAJO ||
                config.posicion == PosicionDeEtiqueta.CENTRO ||
                config.posicion == PosicionDeEtiqueta.SEGUIR_LINEA ||
                config.posicion == PosicionDeEtiqueta.PARALELA ||
                config.posicion == PosicionDeEtiqueta.AUTOMATICA
            // The weight is the line's length in map units. The placer receives the whole page
            // polyline.
            if (seLee) Peticion(texto, config, orden, mayor.length, linea = path)
            else {
                // For the other positions the label anchors on the middle vertex by index, not by
                // length. Example: 5 vertices give index 2, and 4 vertices also give index 2. The
                // line thickness serves as the clearance radius.
                val m = path[path.size / 2]
                Peticion(texto, config, orden, mayor.length, m.first, m.second,
                    estilo.linea.grosorMm)
            }
        }
        else -> {
            // Polygons and other geometries are moved to the page with the JTS copy of the affine.
            // Their weight is therefore the area in square page millimetres.
            val p = jtsAPagina.transform(g)
            if (config.posicion == PosicionDeEtiqueta.DENTRO ||
                config.posicion == PosicionDeEtiqueta.AUTOMATICA ||
                config.posicion == PosicionDeEtiqueta.CENTRO
            ) Peticion(texto, config, orden, p.area, poligono = p)
            else {
                // Las demás posiciones parten del punto interior del polígono.
                val c = p.interiorPoint
                // These positions place the label as a point at the interior point of the polygon,
                // which lies inside the polygon, with a fixed 0.5 mm radius.
                Peticion(texto, config, orden, p.area, c.x, c.y, 0.5)
            }
        }
    }

    // ── Raster ────────────────────────────────────────────────────────────

    private val imagenes = ConcurrentHashMap<String, Pair<Long, BufferedImage>>()

    /**
     * Loads a raster image, reusing the cached copy while the file's modification time is
     * unchanged.
     */
    private fun imagenDe(archivo: File): BufferedImage? {
        // A missing file, or a path that is not a regular file, yields no image.
        if (!archivo.isFile) return null
        val clave = archivo.absolutePath
        val cacheada = imagenes[clave]
        // Invalidación por fecha de modificación del archivo.
        if (cacheada != null && cacheada.first == archivo.lastModified()) return cacheada.second
        // A read exception, or an unreadable format for which ImageIO returns null, gives null.
        // Nothing is cached in that case, so the next call tries again.
        val nueva = runCatching { ImageIO.read(archivo) }.getOrNull() ?: return null
        // The cache key is the absolute path and the stored time is the one seen at load, so a
        // later change to the file triggers a reload.
        imagenes[clave] = archivo.lastModified() to nueva
        return nueva
    }

    // El raster se georreferencia con una malla de nudos. Si una sola afín
    // ajusta toda la malla, la imagen se pinta de una vez; si no, se recorta y
    // se pinta celda por celda, con una afín entre los nudos de cada celda.
    private fun dibujarRaster(
        s: Superficie, capa: CapaCarto, vista: VistaDeMarco, opacidad: Double,
    ) {
        val r = capa.raster ?: return
        // Raster files are resolved against the library's raster folder.
        val img = imagenDe(File(Biblioteca.carpetaRaster, r.archivo)) ?: return
        val n = r.columnasMalla
        val m = r.filasMalla
        // A mesh needs at least 2×2 nodes to define any cell. Smaller meshes draw nothing.
        if (n < 2 || m < 2) return
        // pagina[row][column] holds each node projected into the view system and then converted to
        // the page. nudo receives the column first.
        val pagina = Array(m) { i ->
            Array(n) { j ->
                val (lon, lat) = r.nudo(j, i)
                val p = vista.sistema.proyectar(lon, lat)
                vista.aPagina(p[0], p[1])
            }
        }
        // du and dv are the pixels between neighbouring nodes. Example: a 1000 px wide image with
        // 5 columns gives 250 px per step.
        val du = img.width / (n - 1.0)
        val dv = img.height / (m - 1.0)
        // Peor distancia en la página entre la afín global y los nudos reales.
        val global = afinRaster(pagina, du, dv, 0, 0, n - 1, m - 1)
        var peor = 0.0
        val q = DoubleArray(2)
        // Each node's pixel position (i·du, j·dv) is mapped with the global affine and measured
        // against the node's real page position, keeping the worst distance in mm.
        for (j in 0 until m) for (i in 0 until n) {
            global.transform(doubleArrayOf(i * du, j * dv), 0, q, 0, 1)
            peor = maxOf(peor, hypot(q[0] - pagina[j][i].x, q[1] - pagina[j][i].y))
        }
        // If every node lands within 0.05 mm, one affine is good enough and the image is drawn in
        // a single call.
        if (peor < 0.05) {
            s.imagen(img, global, opacidad, true)
            return
        }
        // Otherwise each cell is clipped to its four-node quadrilateral and the whole image is
        // drawn through that cell's own affine. Save and restore stop the clips from accumulating.
        for (j in 0 until m - 1) for (i in 0 until n - 1) {
            val celda = Path2D.Double().apply {
                moveTo(pagina[j][i].x, pagina[j][i].y)
                lineTo(pagina[j][i + 1].x, pagina[j][i + 1].y)
                lineTo(pagina[j + 1][i + 1].x, pagina[j + 1][i + 1].y)
                lineTo(pagina[j + 1][i].x, pagina[j + 1][i].y)
                closePath()
            }
            s.guardar()
            s.recortar(celda)
            s.imagen(img, afinRaster(pagina, du, dv, i, j, i + 1, j + 1), opacidad, true)
            s.restaurar()
        }
    }

    /**
     * Afín de los píxeles de la celda (i0,j0)-(i1,j1) a la página, a partir de
     * los nudos (i0,j0), (i1,j0) y (i0,j1).
     */
    private fun afinRaster(
        pagina: Array<Array<Point2D.Double>>, du: Double, dv: Double,
        i0: Int, j0: Int, i1: Int, j1: Int,
    ): AffineTransform {
        // The affine's columns are the page steps per pixel along u and v. Example: p00 at x 10
        // and p10 at x 30 over su = 250 px give 0.08 mm per pixel.
        val p00 = pagina[j0][i0]
        val p10 = pagina[j0][i1]
        val p01 = pagina[j1][i0]
        val su = (i1 - i0) * du
        val sv = (j1 - j0) * dv
        // translate shifts pixel (i0·du, j0·dv) onto p00, so the cell's own pixels, not the image
        // origin, land on its first node.
        return AffineTransform(
            (p10.x - p00.x) / su, (p10.y - p00.y) / su,
            (p01.x - p00.x) / sv, (p01.y - p00.y) / sv,
            p00.x, p00.y,
        ).apply { translate(-i0 * du, -j0 * dv) }
    }

    // ── Etiquetas ─────────────────────────────────────────────────────────

    /** Dibuja una etiqueta colocada: sombra, halo y texto. */
    fun dibujarEtiqueta(s: Superficie, c: Colocada) {
        // The text ink combines the style colour with the label's opacity.
        val e = c.estilo
        val tinta = e.color.conOpacidad(e.opacidad)
        when (c) {
            is Colocada.Recta -> {
                // The rest of the label is drawn in a local frame with its origin at the label
                // corner, rotated by the label angle, in mm.
                s.guardar()
                s.transformar(AffineTransform.getTranslateInstance(c.x, c.y))
                if (c.angulo != 0.0) s.transformar(AffineTransform.getRotateInstance(c.angulo))
                // Con relleno, el texto empieza adentro del margen.
                val m = if (e.fondo == FondoDeEtiqueta.NINGUNO) 0.0 else e.margenMm
                // The leader is drawn first, so the background and text cover it.
                c.ancla?.let { (ax, ay) -> dibujarGuia(s, c, ax, ay) }
                dibujarFondo(s, c)
                val asc = Metricas.ascenso(e.fuente)
                val paso = Metricas.altoDeLinea(e.fuente)
                c.lineas.forEachIndexed { i, linea ->
                    val w = Metricas.ancho(linea, e.fuente)
                    // Multi-line labels and circle backgrounds centre each line horizontally. A
                    // single line otherwise starts at the margin.
                    val x = when {
                        c.lineas.size > 1 || e.fondo == FondoDeEtiqueta.CIRCULO -> (c.ancho - w) / 2
                        else -> m
                    }
                    // Baseline = margin + ascent + line index × line step. For a circle, half the
                    // spare height is added. Example: alto 10, m 1, asc 3, descent 1, one line →
                    // (10−2−3−1)/2 = 2, so y = 6.
                    val y = m + asc + i * paso + if (e.fondo == FondoDeEtiqueta.CIRCULO) {
                        (c.alto - 2 * m - asc - (c.lineas.size - 1) * paso - Metricas.descenso(e.fuente)) / 2
                    } else 0.0
                    // Sombra: copia corrida sin contorno.
                    if (e.sombra) s.texto(linea, x + 0.28, y + 0.28, e.fuente,
                        Color(0, 0, 0, (110 * e.opacidad).toInt()))
                    // The layering is shadow (offset 0.28 mm, alpha 110 × opacity), then halo,
                    // then text, so the ink is always on top.
                    if (e.halo) s.halo(linea, x, y, e.fuente,
                        e.colorHalo.conOpacidad(e.opacidad), e.grosorHaloMm)
                    s.texto(linea, x, y, e.fuente, tinta)
                }
                s.restaurar()
            }
            is Colocada.Curva -> c.glifos.forEach { g ->
                s.guardar()
                // Each glyph of a curved label gets its own translate and rotate and is drawn at
                // the origin, with the same shadow, halo and text layering.
                s.transformar(AffineTransform.getTranslateInstance(g.x, g.y))
                s.transformar(AffineTransform.getRotateInstance(g.angulo))
                if (e.sombra) s.texto(g.texto, 0.28, 0.28, e.fuente,
                    Color(0, 0, 0, (110 * e.opacidad).toInt()))
                if (e.halo) s.halo(g.texto, 0.0, 0.0, e.fuente,
                    e.colorHalo.conOpacidad(e.opacidad), e.grosorHaloMm)
                s.texto(g.texto, 0.0, 0.0, e.fuente, tinta)
                s.restaurar()
            }
        }
    }

    /** Fondo de una etiqueta recta, debajo del texto. */
    private fun dibujarFondo(s: Superficie, c: Colocada.Recta) {
        val e = c.estilo
        if (e.fondo == FondoDeEtiqueta.NINGUNO) return
        // The fill opacity is the background opacity times the label opacity. Example: 0.5 × 0.8
        // gives 0.4.
        val relleno = e.colorFondo.conOpacidad(e.opacidadFondo * e.opacidad)
        val borde = e.bordeFondo?.let { it.conOpacidad(e.opacidad) }
        val forma = when (e.fondo) {
            FondoDeEtiqueta.RECTANGULO ->
                Rectangle2D.Double(0.0, 0.0, c.ancho, c.alto) as Shape
            FondoDeEtiqueta.REDONDEADO ->
                RoundRectangle2D.Double(0.0, 0.0, c.ancho, c.alto, c.alto * 0.6, c.alto * 0.6)
            FondoDeEtiqueta.CIRCULO -> {
                // Diámetro igual al lado mayor de la caja, centrado en ella.
                val d = maxOf(c.ancho, c.alto)
                // Example: a 20 × 6 box gives d = 20, so the circle starts at (0, −7) and extends
                // past the box top and bottom.
                Ellipse2D.Double((c.ancho - d) / 2, (c.alto - d) / 2, d, d)
            }
            FondoDeEtiqueta.BANDERA -> Path2D.Double().apply {
                // The flag's right edge runs out to ancho + muesca at the top and bottom and back
                // to ancho at mid-height. Example: alto 4 gives a 1.4 mm notch.
                val muesca = c.alto * 0.35
                moveTo(0.0, 0.0); lineTo(c.ancho + muesca, 0.0)
                lineTo(c.ancho, c.alto / 2)
                lineTo(c.ancho + muesca, c.alto); lineTo(0.0, c.alto); closePath()
            }
            FondoDeEtiqueta.GLOBO -> Path2D.Double().apply {
                // The balloon is a rounded rectangle with arcs of half the height, stored as a
                // general path.
                append(RoundRectangle2D.Double(0.0, 0.0, c.ancho, c.alto,
                    c.alto * 0.5, c.alto * 0.5), false)
            }
            FondoDeEtiqueta.NINGUNO -> return
        }
        s.rellenar(forma, relleno)
        // The border is stroked only when a border colour exists and its width is positive, with
        // round joins.
        if (borde != null && e.grosorBordeFondoMm > 0)
            s.trazar(forma, Trazo(e.grosorBordeFondoMm, borde, union = Trazo.Union.REDONDA))
    }

    /** La guía de la etiqueta: línea hasta el ancla, terminada en flecha o punto. */
    private fun dibujarGuia(s: Superficie, c: Colocada.Recta, ax: Double, ay: Double) {
        val e = c.estilo
        // The anchor is expressed relative to the label corner by subtracting the label position.
        val lx = ax - c.x
        val ly = ay - c.y
        // El extremo vive en el borde del relleno.
        val bx = lx.coerceIn(0.0, c.ancho)
        val by = ly.coerceIn(0.0, c.alto)
        // An anchor inside the box, or within 0.4 mm of it, gets no leader.
        if (hypot(lx - bx, ly - by) < 0.4) return
        // The leader uses the background border colour when there is one, otherwise the text
        // colour.
        val tinta = (e.bordeFondo ?: e.color).conOpacidad(e.opacidad)
        // Without a background the halo colour is laid under the leader as a wider 0.5 mm stroke.
        if (e.halo && e.fondo == FondoDeEtiqueta.NINGUNO) {
            s.trazar(Line2D.Double(bx, by, lx, ly),
                Trazo(0.5, e.colorHalo.conOpacidad(e.opacidad)))
        }
        s.trazar(Line2D.Double(bx, by, lx, ly), Trazo(0.2, tinta))
        // The arrowhead is a filled triangle with its tip at the anchor and two 1.4 mm sides at
        // ±0.4 rad from the reversed leader direction.
        if (e.guia == GuiaDeEtiqueta.FLECHA) {
            val ang = atan2(ly - by, lx - bx)
            val largo = 1.4
            val punta = Path2D.Double().apply {
                moveTo(lx, ly)
                lineTo(lx - largo * cos(ang - 0.4), ly - largo * sin(ang - 0.4))
                lineTo(lx - largo * cos(ang + 0.4), ly - largo * sin(ang + 0.4))
                closePath()
            }
            // Any other guide style ends in a 0.7 mm dot centred on the anchor.
            s.rellenar(punta, tinta)
        } else s.rellenar(Ellipse2D.Double(lx - 0.35, ly - 0.35, 0.7, 0.7), tinta)
    }

    // ── Cuadrícula ────────────────────────────────────────────────────────

    /** El sistema con que se dibuja la cuadrícula del marco. */
    fun sistemaDeCuadricula(marco: Elemento.MarcoDeMapa, vista: VistaDeMarco): SistemaDeMapa =
        when (marco.cuadricula.tipo) {
            // These grid types use the view's own system, so their lines need no reprojection.
            TipoDeCuadricula.DEL_MAPA, TipoDeCuadricula.METRICA, TipoDeCuadricula.PERSONALIZADA -> vista.sistema
            // UTM reuses the view system when it already has a zone. Otherwise the zone is picked
            // from the view centre in WGS84.
            TipoDeCuadricula.UTM -> if (vista.sistema.zonaUtm != null) vista.sistema else {
                val (lon, lat) = vista.centroWgs84
                SistemaDeMapa.utmPara(lon, lat)
            }
            TipoDeCuadricula.GEOGRAFICA -> SistemaDeMapa.WGS84
        }

    /** Las líneas de la cuadrícula del marco, con el sistema en que se calculan. */
    fun lineas(
        marco: Elemento.MarcoDeMapa,
        vista: VistaDeMarco = VistaDeMarco(marco),
    ): Pair<SistemaDeMapa, List<LineaDeCuadricula>> {
        // Returns the grid system together with the computed lines. Both drawing passes call this
        // on their own.
        val g = sistemaDeCuadricula(marco, vista)
        // En el sistema de la cuadrícula, la extensión visible es la envolvente
        // de las cuatro esquinas reproyectadas.
        val extG = if (g == vista.sistema) vista.extension else {
            Envelope().also { e ->
                val ext = vista.extension
                for ((x, y) in listOf(
                    ext.minX to ext.minY, ext.maxX to ext.minY,
                    ext.minX to ext.maxY, ext.maxX to ext.maxY,
                )) {
                    val ll = vista.sistema.desproyectar(x, y)
                    val p = g.proyectar(ll[0], ll[1])
                    e.expandToInclude(p[0], p[1])
                }
            }
        }
        // A positive interval is used as given. Zero or a negative value falls back to an
        // automatic interval for the extent.
        val intervalo = marco.cuadricula.intervalo.takeIf { it > 0 }
            ?: LineasDeCuadricula.intervaloAutomatico(extG, g.esGeografico)
        // Only the custom grid uses a configured origin. All other types start at (0, 0).
        val origen = if (marco.cuadricula.tipo == TipoDeCuadricula.PERSONALIZADA) {
            marco.cuadricula.origenX to marco.cuadricula.origenY
        } else 0.0 to 0.0
        // Each line carries points in the view system, which are drawn through aPagina, and a
        // value in the grid system, which the crosses reproject.
        return g to LineasDeCuadricula.calcular(vista.sistema, g, vista.extension,
            intervalo, origen.first, origen.second)
    }

    /** La cuadrícula dentro del marco: líneas completas o cruces en las intersecciones. */
    private fun dibujarCuadriculaDentro(s: Superficie, marco: Elemento.MarcoDeMapa, vista: VistaDeMarco) {
        val cfg = marco.cuadricula
        val (g, lineas) = lineas(marco, vista)
        val color = cfg.color.conOpacidad(cfg.opacidad)
        // The stroke is dashed 1.6/0.9 mm when rayada is set, with flat caps so the lines stop
        // exactly at their ends.
        val trazo = Trazo(
            cfg.grosorMm, color,
            if (cfg.rayada) doubleArrayOf(1.6, 0.9) else null,
            extremo = Trazo.Extremo.PLANO,
        )
        when (cfg.estilo) {
            EstiloDeCuadricula.LINEAS -> {
                // Each grid line becomes one page polyline through its points.
                lineas.forEach { l ->
                    val p = Path2D.Double()
                    l.puntos.forEachIndexed { k, xy ->
                        val q = vista.aPagina(xy[0], xy[1])
                        if (k == 0) p.moveTo(q.x, q.y) else p.lineTo(q.x, q.y)
                    }
                    s.trazar(p, trazo)
                }
            }
            EstiloDeCuadricula.CRUCES -> {
                // Crosses sit at every pairing of a vertical value with a horizontal value.
                val xs = lineas.filter { it.vertical }.map { it.valor }
                val ys = lineas.filter { !it.vertical }.map { it.valor }
                // Arms are 1.6 mm, so each cross spans 3.2 mm.
                val brazo = 1.6
                val p = Path2D.Double()
                xs.forEach { gx ->
                    ys.forEach { gy ->
                        val enMapa = if (g == vista.sistema) doubleArrayOf(gx, gy) else {
                            val ll = g.desproyectar(gx, gy)
                            vista.sistema.proyectar(ll[0], ll[1])
                        }
                        val q = vista.aPagina(enMapa[0], enMapa[1])
                        p.moveTo(q.x - brazo, q.y)
                        p.lineTo(q.x + brazo, q.y)
                        p.moveTo(q.x, q.y - brazo)
                        p.lineTo(q.x, q.y + brazo)
                    }
                }
                // Crosses are drawn at least 0.15 mm thick and at least 0.8 opaque. Example: a
                // configured opacity of 0.3 is raised to 0.8.
                s.trazar(p, trazo.copy(maxOf(cfg.grosorMm, 0.15),
                    cfg.color.conOpacidad(maxOf(cfg.opacidad, 0.8))))
            }
            else -> {}
        }
    }

    /** Puntos donde las líneas de la cuadrícula cortan el borde del marco, sin repetidos. */
    private fun cortes(
        marco: Elemento.MarcoDeMapa, vista: VistaDeMarco, lineas: List<LineaDeCuadricula>,
    ): List<Corte> {
        // Each grid line's page polyline is tested segment by segment against the frame edges.
        val r = Rectangle2D.Double(marco.x, marco.y, marco.ancho, marco.alto)
        val salida = mutableListOf<Corte>()
        lineas.forEach { l ->
            val pts = l.puntos.map { vista.aPagina(it[0], it[1]) }
            pts.zipWithNext().forEach { (a, b) ->
                // Corte del tramo a-b con el lado de coordenada fija `fijo`.
                fun cruza(lado: Char, fijo: Double, horizontalBorde: Boolean) {
                    if (horizontalBorde) {
                        // The segment must straddle the border's y value and not be horizontal.
                        // Example: a = (10, 5), b = (14, 25) and fijo 15 give t = 0.5 and x = 12.
                        if ((a.y - fijo) * (b.y - fijo) > 0.0 || a.y == b.y) return
                        val t = (fijo - a.y) / (b.y - a.y)
                        val x = a.x + (b.x - a.x) * t
                        // A crossing counts only within the frame's span, with 1e-6 mm of slack.
                        if (x >= r.minX - 1e-6 && x <= r.maxX + 1e-6) {
                            salida += Corte(lado, x, fijo, l)
                        }
                    } else {
                        if ((a.x - fijo) * (b.x - fijo) > 0.0 || a.x == b.x) return
                        val t = (fijo - a.x) / (b.x - a.x)
                        val y = a.y + (b.y - a.y) * t
                        if (y >= r.minY - 1e-6 && y <= r.maxY + 1e-6) {
                            salida += Corte(lado, fijo, y, l)
                        }
                    }
                }
                // Vertical lines are cut only against the top (N) and bottom (S) edges, horizontal
                // lines only against the west (O) and east (E) edges.
                if (l.vertical) {
                    cruza('N', r.minY, true)
                    cruza('S', r.maxY, true)
                } else {
                    cruza('O', r.minX, false)
                    cruza('E', r.maxX, false)
                }
            }
        }
        // Duplicates are removed by side and position rounded to 0.01 mm, so a cut that falls on a
        // vertex shared by two segments counts once.
        return salida.distinctBy { Triple(it.lado, Math.round(it.x * 100), Math.round(it.y * 100)) }
    }

    /** Marcas de borde y rótulos de la cuadrícula, fuera del marco. */
    private fun dibujarCuadriculaFuera(s: Superficie, marco: Elemento.MarcoDeMapa, vista: VistaDeMarco) {
        val cfg = marco.cuadricula
        val (g, lineas) = lineas(marco, vista)
        val cortes = cortes(marco, vista, lineas)
        val tinta = Color(38, 34, 30)
        // Outer ticks are 1.4 mm long and share one fixed ink colour.
        val marca = 1.4
        // A geographic grid never shows metres, so METROS becomes GMS. A projected grid always
        // shows metres.
        val formato = if (g.esGeografico) {
            if (cfg.formato == FormatoDeCoordenada.METROS) FormatoDeCoordenada.GMS else cfg.formato
        } else FormatoDeCoordenada.METROS
        // A hemisphere or axis letter is allowed only for grids other than METRICA and
        // PERSONALIZADA.
        val conLetra = cfg.conLetra && cfg.tipo != TipoDeCuadricula.METRICA &&
            cfg.tipo != TipoDeCuadricula.PERSONALIZADA
        // Only these two settings label the cuts. Any other setting draws ticks only.
        val lados = when (cfg.rotulos) {
            RotulosDeCuadricula.TODOS_LOS_BORDES -> setOf('N', 'S', 'E', 'O')
            RotulosDeCuadricula.ABAJO_E_IZQUIERDA -> setOf('S', 'O')
            else -> emptySet()
        }
        val f = cfg.fuente
        val asc = Metricas.ascenso(f)
        // Tramos ya rotulados por lado, para no solapar rótulos.
        val ocupado = mutableMapOf<Char, MutableList<ClosedFloatingPointRange<Double>>>()
        // Every cut gets an outward tick, even when its label is later skipped.
        cortes.forEach { c ->
            val tick = when (c.lado) {
                'N' -> Line2D.Double(c.x, c.y, c.x, c.y - marca)
                'S' -> Line2D.Double(c.x, c.y, c.x, c.y + marca)
                'O' -> Line2D.Double(c.x, c.y, c.x - marca, c.y)
                else -> Line2D.Double(c.x, c.y, c.x + marca, c.y)
            }
            s.trazar(tick, Trazo(0.15, tinta, extremo = Trazo.Extremo.PLANO))
            // The MARCAS style adds a matching inward tick, giving a 2.8 mm mark straddling the
            // border.
            if (cfg.estilo == EstiloDeCuadricula.MARCAS) {
                val dentro = when (c.lado) {
                    'N' -> Line2D.Double(c.x, c.y, c.x, c.y + marca)
                    'S' -> Line2D.Double(c.x, c.y, c.x, c.y - marca)
                    'O' -> Line2D.Double(c.x, c.y, c.x + marca, c.y)
                    else -> Line2D.Double(c.x, c.y, c.x - marca, c.y)
                }
                s.trazar(dentro, Trazo(0.15, tinta, extremo = Trazo.Extremo.PLANO))
            }
            if (c.lado in lados) {
                val texto = LineasDeCuadricula.rotulo(c.linea.valor, c.linea.vertical, formato, conLetra)
                val w = Metricas.ancho(texto, f)
                // Rotated text applies only to west and east labels, and only when rotulosGirados
                // is set.
                val giro = cfg.rotulosGirados && (c.lado == 'O' || c.lado == 'E')
                val centro = if (c.lado == 'N' || c.lado == 'S') c.x else c.y
                // The occupied span runs along the side, padded by 0.6 mm. Example: width 10
                // centred at 50 gives 44.4..55.6.
                val rango = (centro - w / 2 - 0.6)..(centro + w / 2 + 0.6)
                val lista = ocupado.getOrPut(c.lado) { mutableListOf() }
                // Upright side labels stack vertically, so their span runs from the ascent above
                // the cut to 0.5 mm below it.
                if (!giro && (c.lado == 'O' || c.lado == 'E')) {
                    val alto = (c.y - asc)..(c.y + 0.5)
                    // A label overlapping any label already placed on the same side is skipped.
                    // The first cut in list order keeps the spot.
                    if (lista.any { it.start <= alto.endInclusive && alto.start <= it.endInclusive }) {
                        return@forEach
                    }
                    lista += alto
                } else {
                    if (lista.any { it.start <= rango.endInclusive && rango.start <= it.endInclusive }) {
                        return@forEach
                    }
                    lista += rango
                }
                // Top labels sit 0.6 mm beyond the tick on their baseline. Bottom labels add the
                // ascent, so the top of the text clears the tick.
                when (c.lado) {
                    'N' -> s.texto(texto, c.x - w / 2, c.y - marca - 0.6, f, tinta)
                    'S' -> s.texto(texto, c.x - w / 2, c.y + marca + 0.6 + asc, f, tinta)
                    'O' -> if (giro) {
                        s.guardar()
                        // Rotating by −90° makes west labels read upward, centred on the cut.
                        s.transformar(AffineTransform.getTranslateInstance(c.x - marca - 0.6, c.y))
                        s.transformar(AffineTransform.getRotateInstance(-PI / 2))
                        s.texto(texto, -w / 2, 0.0, f, tinta)
                        s.restaurar()
                    } else s.texto(texto, c.x - marca - 0.8 - w, c.y + asc / 2, f, tinta)
                    else -> if (giro) {
                        s.guardar()
                        // The east origin also moves by the ascent, so the rotated text lies fully
                        // outside the tick.
                        s.transformar(AffineTransform.getTranslateInstance(c.x + marca + 0.6 + asc, c.y))
                        s.transformar(AffineTransform.getRotateInstance(-PI / 2))
                        s.texto(texto, -w / 2, 0.0, f, tinta)
                        s.restaurar()
                    } else s.texto(texto, c.x + marca + 0.8, c.y + asc / 2, f, tinta)
                }
            }
        }
        // In ESQUINAS mode each frame corner shows the x and y grid values of that corner, stacked
        // just outside the frame.
        if (cfg.rotulos == RotulosDeCuadricula.ESQUINAS) {
            val esquinas = listOf(
                Triple(marco.x, marco.y, "NO"),
                Triple(marco.x + marco.ancho, marco.y, "NE"),
                Triple(marco.x, marco.y + marco.alto, "SO"),
                Triple(marco.x + marco.ancho, marco.y + marco.alto, "SE"),
            )
            esquinas.forEach { (px, py, cual) ->
                val w = vista.aMundo(px, py)
                // The page corner is turned into map coordinates and, when the systems differ,
                // reprojected into the grid system.
                val enG = if (g == vista.sistema) w else {
                    vista.sistema.desproyectar(w[0], w[1]).let { g.proyectar(it[0], it[1]) }
                }
                val tx = LineasDeCuadricula.rotulo(enG[0], true, formato, conLetra,
                    if (g.esGeografico) 0 else 0)
                val ty = LineasDeCuadricula.rotulo(enG[1], false, formato, conLetra)
                val arriba = cual.startsWith("N")
                val izquierda = cual.endsWith("O")
                // Above the frame the x label sits one line higher than the y label. Below it the
                // x label comes first and the y label sits one ascent plus 0.4 mm lower.
                val y1 = if (arriba) py - 1.0 - asc - 0.4 else py + 1.0 + asc
                val y2 = if (arriba) py - 1.0 else py + 1.0 + 2 * asc + 0.4
                val wx = Metricas.ancho(tx, f)
                val wy = Metricas.ancho(ty, f)
                // Left corners are left-aligned at the corner, right corners right-aligned so the
                // text ends at the corner.
                s.texto(tx, if (izquierda) px else px - wx, y1, f, tinta)
                s.texto(ty, if (izquierda) px else px - wy, y2, f, tinta)
            }
        }
    }

    /**
     * True when two values differ by less than 1e-9.
     */
    private fun cerca(a: Double, b: Double) = abs(a - b) < 1e-9

    /** Contexto con que se evalúa la expresión de etiqueta de un elemento. */
    private class ContextoDeElemento(
        val f: GeoFeature,
        val atributos: Map<String, String>,
        val capa: CapaCarto,
        val proyectada: Geometry?,
        val sistema: SistemaDeMapa,
    ) : Expresion.Contexto {
        // Atributos con los nombres normalizados.
        private val normalizados by lazy {
            // Keys are normalised once, on first use. When two keys normalise to the same name,
            // associate keeps the last one.
            atributos.entries.associate { Expresion.normal(it.key) to it.value }
        }

        /**
         * nombre is looked up exactly as given. It is not normalised here.
         */
        override fun campo(nombre: String): String? = normalizados[nombre]

        /**
         * Fixed names map to the feature or layer fields. Any other name yields null.
         */
        override fun especial(nombre: String): String? = when (nombre) {
            "descripcion" -> f.descripcion
            "nombre" -> f.nombre
            "id" -> f.id
            "capa" -> capa.nombre
            "tipo" -> f.tipo
            else -> null
        }

        /**
         * The feature's GeoJSON is parsed again on every call. Invalid geometry gives null for
         * every function.
         */
        override fun geometrica(funcion: String): Double? {
            val wgs = Geometria.deGeoJson(f.geometryJson) ?: return null
            // Areas and lengths are geodesic on the parsed geometry, and m² is hectares × 10000. x
            // and y come from the projected centroid in map units, lat and lon from the parsed
            // geometry's centroid.
            return when (funcion) {
                "area_ha" -> MedidasGeodesicas.areaHa(wgs)
                "area_m2" -> MedidasGeodesicas.areaHa(wgs) * 10000.0
                "longitud_m", "perimetro_m" -> MedidasGeodesicas.perimetroM(wgs)
                "x" -> proyectada?.centroid?.x
                "y" -> proyectada?.centroid?.y
                "lat" -> wgs.centroid.y
                "lon" -> wgs.centroid.x
                else -> null
            }
        }
    }

    /** Corte de una línea de la cuadrícula con un lado del marco. */
    private data class Corte(
        val lado: Char,
        val x: Double,
        val y: Double,
        val linea: LineaDeCuadricula,
    )

    /** Una etiqueta por colocar en el segundo pase. */
    internal class Peticion(
        val texto: String,
        val config: ConfiguracionDeEtiquetas,
        val orden: Int,
        val peso: Double,
        val x: Double = 0.0,
        val y: Double = 0.0,
        val radio: Double = 0.0,
        val linea: List<Pair<Double, Double>>? = null,
        val poligono: Geometry? = null,
    )
}
