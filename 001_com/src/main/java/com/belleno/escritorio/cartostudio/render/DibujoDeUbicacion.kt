package com.belleno.escritorio.cartostudio.render

import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.composicion.IndicadorDeUbicacion
import com.belleno.escritorio.cartostudio.composicion.NivelDeUbicacion
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.etiquetas.Colocador
import com.belleno.escritorio.cartostudio.etiquetas.ConfiguracionDeEtiquetas
import com.belleno.escritorio.cartostudio.etiquetas.EstiloDeEtiqueta
import com.belleno.escritorio.cartostudio.etiquetas.PosicionDeEtiqueta
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.geo.Referencia
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.ui.Idiomas
import com.talbetec.ui.Idioma

import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.max
import kotlin.math.min

import org.locationtech.jts.algorithm.construct.MaximumInscribedCircle
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.geom.Polygon

/**
 * Mapa de ubicación: encuadre automático (un país, una división o la
 * geometría de una capa bajo el marco), fondo de agua, países y
 * divisiones de referencia en proyección UTM local, y un indicador de
 * dónde cae el mapa que se está armando.
 */
object DibujoDeUbicacion {

    /** Qué se terminó encuadrando. */
    data class Encuadre(
        val foco: Geometry?,
        val nombreFoco: String,
        /** Hasta dónde conviene mirar alrededor (unidades WGS84). */
        val extension: Envelope,
        /** La caja del marco en coordenadas geográficas. */
        val area: Envelope,
    )

    /** Calcula el encuadre para qué está en pantalla y qué se propuso ver. */
    fun encuadre(c: Composicion, e: Elemento.MapaDeUbicacion): Encuadre? {
        val marco = c.marco(e.marcoId) ?: return null
        val area = VistaDeMarco(marco).extensionWgs84()
        /**
         * With no frame or an empty frame extent there is no framing; dibujar then paints only the
         * water and the border.
         */
        if (area.isNull) return null
        val centro = area.centre()
        var foco: Geometry? = null
        var nombre = ""
        val ext = Envelope()
        when (e.nivel) {
            NivelDeUbicacion.PAIS, NivelDeUbicacion.REGION ->
                Referencia.paisEn(centro.x, centro.y)?.let {
                    foco = it.geometria
                    nombre = it.nombre
                }
            NivelDeUbicacion.DEPARTAMENTO -> {
                (Referencia.divisionEn(centro.x, centro.y)
                    ?: Referencia.paisEn(centro.x, centro.y))?.let {
                    foco = it.geometria
                    nombre = it.nombre
                }
            }
            NivelDeUbicacion.CAPA_PROPIA -> {
                Biblioteca.capa(e.capaReferencia)?.let { capa ->
                    val punto = Geometria.fabrica.createPoint(
                        Coordinate(centro.x, centro.y),
                    )
                    val geos = GeometriasEnCache.enWgs84(capa)
                    val i = geos.indexOfFirst {
                        // Empty entries are skipped, and a geometry whose covers test throws
                        // counts as not covering. The index must line up with capa.elementos,
                        // since the name is read at the same position.
                        it != null && runCatching { it.covers(punto) }.getOrNull() == true
                    }
                    if (i >= 0) {
                        foco = geos[i]
                        // A blank name falls back to the first field value, and to an empty string
                        // when there are no fields.
                        nombre = capa.elementos[i].nombre.ifBlank {
                            CapaCarto.camposDe(capa.elementos[i]).values.firstOrNull() ?: ""
                        }
                    }
                    // The layer's full extent is included even when no element lies under the
                    // frame centre.
                    ext.expandToInclude(GeometriasEnCache.extensionWgs84(capa))
                }
            }
        }
        foco?.let { ext.expandToInclude(it.envelopeInternal) }
        if (ext.isNull) {
            // Sin referencia bajo el marco: se alcanza a ver el entorno.
            ext.expandToInclude(area)
            // The fallback view is the frame plus eight times its larger side on every side.
            // Example: a 0.1 by 0.05 frame grows by 0.85 on each side.
            ext.expandBy(max(area.width, area.height) * 8 + 0.05)
        }
        /**
         * The frame itself is always kept in view, even when the focus lies elsewhere.
         */
        ext.expandToInclude(area)
        // El contexto alrededor del contorno, en proporción fija al tamaño.
        val factor = (if (e.nivel == NivelDeUbicacion.REGION) 1.6 else 0.12) * e.contexto
        ext.expandBy(ext.width * factor, ext.height * factor)
        return Encuadre(foco, nombre, ext, area)
    }

    /** Cada geometría se proyecta una sola vez por sistema. */
    private val proyectadas = ConcurrentHashMap<String, MutableMap<Geometry, Geometry>>()

    /**
     * The cache is kept per system code and holds each geometry weakly, so an entry goes away once
     * its geometry is no longer referenced; an exactly equal copy reuses the same projection.
     */
    private fun proyectar(g: Geometry, s: SistemaDeMapa): Geometry {
        val porSistema = proyectadas.getOrPut(s.codigo) {
            Collections.synchronizedMap(WeakHashMap<Geometry, Geometry>())
        }
        return synchronized(porSistema) { porSistema.getOrPut(g) { s.proyectar(g) } }
    }

    /** Dibuja el mapa de ubicación dentro de su caja. */
    fun dibujar(s: Superficie, c: Composicion, e: Elemento.MapaDeUbicacion) {
        val caja = Rectangle2D.Double(e.x, e.y, e.ancho, e.alto)
        val enc = encuadre(c, e)
        // Saving the state before the clip lets restaurar lift it again, so the border is drawn
        // after that without being clipped.
        s.guardar()
        // El fondo de la caja es agua.
        s.rellenar(caja, e.colorAgua)
        s.recortar(caja)
        if (enc != null) {
            val centro = enc.extension.centre()
            val sistema = SistemaDeMapa.utmPara(centro.x, centro.y)
            // Para encajar la extensión en la caja se toma el alcance real
            // proyectado de sus esquinas y bordes.
            val extProy = Envelope()
            // Besides the corners, the midpoints of the bottom and top edges are projected,
            // because a projected parallel can bulge past its end points.
            listOf(
                enc.extension.minX to enc.extension.minY,
                enc.extension.maxX to enc.extension.minY,
                enc.extension.minX to enc.extension.maxY,
                enc.extension.maxX to enc.extension.maxY,
                centro.x to enc.extension.minY,
                centro.x to enc.extension.maxY,
            ).forEach { (lon, lat) ->
                sistema.proyectar(lon, lat).let { extProy.expandToInclude(it[0], it[1]) }
            }
            // One scale for both axes keeps proportions; the looser axis leaves a margin. Example:
            // a 60×40 box over a 120×40 extent gives k = min(0.5, 1.0) = 0.5.
            val k = min(e.ancho / extProy.width, e.alto / extProy.height)
            val t = AffineTransform()
            t.translate(e.x + e.ancho / 2, e.y + e.alto / 2)
            // The y scale is negated because projected northing grows upward while the page's y
            // grows downward.
            t.scale(k, -k)
            t.translate(-extProy.centre().x, -extProy.centre().y)

            // Lo que está alrededor del encuadre, con margen.
            val ventana = Envelope(enc.extension).also {
                it.expandBy(enc.extension.width * 0.3, enc.extension.height * 0.3)
            }
            val paises = Referencia.paisesEn(ventana)
            val focoEsPais = e.nivel == NivelDeUbicacion.PAIS || e.nivel == NivelDeUbicacion.REGION
            paises.forEach { p ->
                val forma = DibujanteDeMapa.formaDe(proyectar(p.geometria, sistema), t)
                // Identity, not equality: only the exact instance picked as the focus counts as
                // the focus, not an equal shape.
                val esFoco = focoEsPais && p.geometria === enc.foco
                s.rellenar(forma, if (esFoco) e.colorTierra else
                    if (!focoEsPais && enc.foco != null && p.geometria.intersects(enc.foco!!.centroid))
                        e.colorTierra else e.colorVecinos)
            }
            // Divisions are drawn only at PAIS and DEPARTAMENTO levels.
            if (e.nivel != NivelDeUbicacion.REGION &&
                e.nivel != NivelDeUbicacion.CAPA_PROPIA) {
                Referencia.divisionesEn(ventana).forEach { d ->
                    val forma = DibujanteDeMapa.formaDe(proyectar(d.geometria, sistema), t)
                    if (e.nivel == NivelDeUbicacion.DEPARTAMENTO && d.geometria === enc.foco)
                        s.rellenar(forma, Color(255, 255, 255, 150))  // el departamento, aclarado
                    s.trazar(forma, Trazo(0.08, e.colorLimites.conOpacidad(0.7),
                        doubleArrayOf(0.6, 0.35)))
                }
            }
            if (e.nivel == NivelDeUbicacion.CAPA_PROPIA) {
                // La capa del usuario, con la geometría del foco aclarada.
                Biblioteca.capa(e.capaReferencia)?.let { capa ->
                    GeometriasEnCache.enWgs84(capa).forEach { g ->
                        if (g != null) {
                            val forma = DibujanteDeMapa.formaDe(proyectar(g, sistema), t)
                            if (g === enc.foco) s.rellenar(forma, Color(255, 255, 255, 170))
                            s.trazar(forma, Trazo(0.10, e.colorLimites))
                        }
                    }
                }
            }
            // Los contornos de los países, encima de lo anterior.
            paises.forEach { p ->
                s.trazar(DibujanteDeMapa.formaDe(proyectar(p.geometria, sistema), t),
                    Trazo(0.16, e.colorLimites, null, 0.0, Trazo.Extremo.REDONDO, Trazo.Union.REDONDA))
            }

            // El indicador: la caja del marco en el mapa. Si apenas llega a
            // ser un punto, se dibuja el punto (un contorno de un punto no
            // se ve).
            val esquinas = listOf(
                enc.area.minX to enc.area.minY, enc.area.maxX to enc.area.minY,
                enc.area.maxX to enc.area.maxY, enc.area.minX to enc.area.maxY,
            ).map { (lon, lat) ->
                val p = sistema.proyectar(lon, lat)
                DoubleArray(2).also { t.transform(p, 0, it, 0, 1) }
            }
            val rect = Path2D.Double().apply {
                moveTo(esquinas[0][0], esquinas[0][1])
                esquinas.drop(1).forEach { lineTo(it[0], it[1]) }
                closePath()
            }
            val b = rect.bounds2D
            // Both sides must be under 1.6 units, so a long thin frame still draws as a rectangle.
            val muyChico = b.width < 1.6 && b.height < 1.6
            if (e.indicador == IndicadorDeUbicacion.PUNTO || muyChico) {
                val r = 1.1
                s.rellenar(Ellipse2D.Double(b.centerX - r, b.centerY - r, r * 2, r * 2),
                    e.colorIndicador)
                s.trazar(Ellipse2D.Double(b.centerX - r, b.centerY - r, r * 2, r * 2),
                    Trazo(0.2, Color.WHITE))
            } else {
                if (e.indicador == IndicadorDeUbicacion.RELLENO)
                    s.rellenar(rect, e.colorIndicador.conOpacidad(0.45))
                s.trazar(rect, Trazo(0.45, e.colorIndicador, null, 0.0, Trazo.Extremo.REDONDO,
                    Trazo.Union.INGLETE))
            }

            if (e.rotulos) {
                // The frame is registered as an obstacle before any label is placed, so no label
                // covers it.
                val colocador = Colocador(caja)
                val cfg = ConfiguracionDeEtiquetas(true, "",
                    EstiloDeEtiqueta(e.fuente, Color(0x3A, 0x33, 0x2B),
                        halo = true, grosorHaloMm = 0.35),
                    posicion = PosicionDeEtiqueta.CENTRO)
                // La caja del marco es un obstáculo: las etiquetas no la tapan.
                colocador.obstaculo(b.centerX, b.centerY,
                    max(b.width, b.height) / 2 + 0.5)
                // Primero el nombre grande (lo esencial), luego el resto de
                // los países.
                enc.foco?.let { f ->
                    rotular(s, colocador,
                        cfg.copy(estilo = cfg.estilo.copy(fuente = e.fuente.copy(
                            tamanoPt = e.fuente.tamanoPt * 1.1, negrita = true)),
                            posicion = PosicionDeEtiqueta.AUTOMATICA),
                        nombreVisible(enc.nombreFoco, e.nivel), f, sistema, t, primeroEnElCentro = true)
                }
                if (focoEsPais || e.nivel == NivelDeUbicacion.DEPARTAMENTO) {
                    // At most the 12 largest remaining countries are labelled, ranked by area in
                    // degrees.
                    paises.filter { it.geometria !== enc.foco }
                        .sortedByDescending { it.geometria.area }.take(12)
                        .forEach { p ->
                            rotular(s, colocador,
                                cfg.copy(estilo = cfg.estilo.copy(
                                    fuente = e.fuente.copy(cursiva = true))),
                                nombreVisible(p.nombre, NivelDeUbicacion.PAIS), p.geometria, sistema, t)
                        }
                }
            }
        }
        s.restaurar()
        if (e.grosorBordeMm > 0.0)
            Cajas.borde(s, caja, e.colorBorde, e.grosorBordeMm, e.caja.estiloBorde, 0.0)
    }

    /** Nombres de países en español, salvo con la app en inglés. */
    private fun nombreVisible(nombre: String, nivel: NivelDeUbicacion): String =
        if (nivel != NivelDeUbicacion.PAIS && nivel != NivelDeUbicacion.REGION) nombre
        else if (Idiomas.actual == Idioma.EN) nombre
        else Referencia.nombreEnEspanol(nombre)

    /** Nombre dentro del polígono, donde el polígono lo admite. */
    private fun rotular(s: Superficie, colocador: Colocador,
        cfg: ConfiguracionDeEtiquetas, texto: String, g: Geometry,
        sistema: SistemaDeMapa, t: AffineTransform,
        primeroEnElCentro: Boolean = false,
    ) {
        // Blank names are skipped, and so are geometries that are not polygons.
        if (texto.isBlank()) return
        // Lo más amplio del polígono: islas chicas no se llevan la etiqueta.
        val parte = when (g) {
            is Polygon -> g
            is MultiPolygon -> (0 until g.numGeometries)
                .map { g.getGeometryN(it) as Polygon }.maxByOrNull { it.area }
            else -> return
        } ?: return
        // The tolerance is in the geometry's degrees. If the inscribed-circle search throws, the
        // interior point is used instead.
        val centro = runCatching {
            MaximumInscribedCircle.getCenter(parte, 0.02).coordinate
        }.getOrNull() ?: parte.interiorPoint.coordinate
        val p = sistema.proyectar(centro.x, centro.y)
        val q = DoubleArray(2).also { t.transform(p, 0, it, 0, 1) }
        // The label is tried centred first, and only when that fails is the configured position
        // used.
        val colocada = if (primeroEnElCentro)
            colocador.punto(texto, cfg.copy(posicion = PosicionDeEtiqueta.CENTRO),
                q[0], q[1], 0.0)
        else null
        (colocada ?: colocador.punto(texto, cfg, q[0], q[1], 0.0))
            ?.let { DibujanteDeMapa.dibujarEtiqueta(s, it) }
    }
}
