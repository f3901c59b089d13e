package com.belleno.escritorio.cartostudio.preparacion

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.datos.Geoprocesos
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.talbetec.data.GeoFeature
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.CoordinateSequence
import org.locationtech.jts.geom.CoordinateSequenceFilter
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryCollection
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.LinearRing
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.PrecisionModel
import org.locationtech.jts.geom.util.GeometryFixer
import org.locationtech.jts.geom.util.LineStringExtracter
import org.locationtech.jts.geom.util.PolygonExtracter
import org.locationtech.jts.index.strtree.STRtree
import org.locationtech.jts.operation.distance.DistanceOp
import org.locationtech.jts.operation.overlay.snap.GeometrySnapper
import org.locationtech.jts.operation.overlayng.OverlayNG
import org.locationtech.jts.operation.overlayng.OverlayNGRobust
import org.locationtech.jts.operation.overlayng.UnaryUnionNG
import kotlin.math.abs

/**
 * Geometría métrica para preparar cartografía, con JTS: `OverlayNG` con precisión de milímetro.
 *
 * Todo en metros (CRS métrico), así las tolerancias son metros reales.
 *
 * Código de operación de `OverlayNG`: 1=INTERSECCIÓN, 2=UNIÓN, 3=DIFERENCIA.
 */
object Metrico {

    val fabrica = GeometryFactory()

    /** Modelo de precisión de milímetro para el overlay. */
    val MILIMETRO: PrecisionModel = PrecisionModel(1000.0)

    /** Área mínima (m²) para que una pieza cuente. */
    const val RUIDO_M2 = 1e-4
    /** Ancho mínimo (m) para que una pieza cuente. */
    const val ANCHO_DE_RUIDO_M = 0.002
    /** Lado mínimo (m) por defecto de [sinLadosCortos]: 2,5 mm. */
    const val LADO_MINIMO_M = 0.0025

    /** Una pieza "cuenta" si tiene área real Y no es un sliver de ancho sub-milimétrico. */
    fun cuenta(p: Geometry): Boolean =
        p.area > RUIDO_M2 && ancho(p) >= ANCHO_DE_RUIDO_M

    // -------------------------------------------------------------- dominio cartográfico -----

    /** Sistema métrico para estas capas. */
    fun sistemaPara(capas: List<CapaCarto>): SistemaDeMapa = Geoprocesos.sistemaMetrico(capas)

    /** GeoJSON WGS84 → metros. Null si no se puede leer la geometría. */
    fun aMetros(f: GeoFeature, s: SistemaDeMapa): Geometry? =
        Geometria.deGeoJson(f.geometryJson)?.let { s.proyectar(it) }

    /** Métrica → WGS84, sobre una copia. */
    fun aWgs84(g: Geometry, s: SistemaDeMapa): Geometry {
        // Works on a copy, so g keeps its metric coordinates.
        val copia = g.copy()
        copia.apply(object : CoordinateSequenceFilter {
            override fun filter(seq: CoordinateSequence, i: Int) {
                val p = s.desproyectar(seq.getX(i), seq.getY(i))
                seq.setOrdinate(i, 0, p[0]); seq.setOrdinate(i, 1, p[1])
            }
            // Returning false visits every coordinate.
            override fun isDone() = false
            override fun isGeometryChanged() = true
        })
        // Clears the cached envelope after the coordinates changed.
        copia.geometryChanged()
        return copia
    }

    // ---------------------------------------------------------------- lo que NO es ruido ------

    /**
     * Solo las partes 2D con área; la geometría se repara antes si no es válida. Un overlay puede
     * devolver una GEOMETRYCOLLECTION mezclando polígonos con restos lineales.
     */
    @Suppress("UNCHECKED_CAST")
    fun poligonal(g: Geometry?): Geometry {
        if (g == null || g.isEmpty) return fabrica.createMultiPolygon()
        // Invalid input is repaired first so the extracted polygons are valid.
        val limpia = if (g.isValid) g else GeometryFixer.fix(g)
        val polis = (PolygonExtracter.getPolygons(limpia) as List<Polygon>).filter { !it.isEmpty && it.area > 0 }
        return when (polis.size) {
            0 -> fabrica.createMultiPolygon()
            // A single polygon is returned as is, not wrapped in a MultiPolygon.
            1 -> polis[0]
            else -> fabrica.createMultiPolygon(polis.toTypedArray())
        }
    }

    /** Solo las partes 1D con longitud. */
    @Suppress("UNCHECKED_CAST")
    fun lineal(g: Geometry?): Geometry {
        if (g == null || g.isEmpty) return fabrica.createMultiLineString()
        val lins = (LineStringExtracter.getLines(g) as List<LineString>).filter { !it.isEmpty && it.length > 0 }
        return when (lins.size) {
            0 -> fabrica.createMultiLineString()
            1 -> lins[0]
            else -> fabrica.createMultiLineString(lins.toTypedArray())
        }
    }

    /** Descompone una colección en sus piezas no vacías. */
    fun partes(g: Geometry): List<Geometry> =
        (0 until g.numGeometries).map { g.getGeometryN(it) }.filter { !it.isEmpty }

    // --------------------------------------------------------------- operaciones booleanas ----

    /**
     * Una sola operación booleana, normalizando antes a homogénea.
     * - Primero [OverlayNG] estricta con precisión de milímetro.
     * - Si falla, [OverlayNGRobust]; si también falla, [OverlayNG] estricta sin modelo de precisión.
     */
    fun op(a: Geometry, b: Geometry, codigo: Int): Geometry {
        // Mixed collections are reduced first so the overlay gets single-dimension input.
        val x = homogenea(a); val y = homogenea(b)
        return runCatching {
            // Strict mode returns a result of one dimension and drops parts that collapse to lower
            // dimensions.
            OverlayNG(x, y, MILIMETRO, codigo).apply { setStrictMode(true) }.result
        }.getOrElse {
            runCatching { OverlayNGRobust.overlay(x, y, codigo) }.getOrElse {
                // Last attempt uses floating precision, with no rounding to millimetres.
                OverlayNG(x, y, codigo).apply { setStrictMode(true) }.result
            }
        }
    }

    /** Una GeometryCollection mezclada se reduce a sus partes de la dimensión mayor. */
    fun homogenea(g: Geometry): Geometry =
        if (g.javaClass != GeometryCollection::class.java) g
        else when (g.dimension) {
            // A collection's dimension is the highest among its parts.
            2 -> poligonal(g)
            1 -> lineal(g)
            else -> g
        }

    fun interseccion(a: Geometry, b: Geometry): Geometry = op(a, b, OverlayNG.INTERSECTION)

    fun diferencia(a: Geometry, b: Geometry): Geometry = op(a, b, OverlayNG.DIFFERENCE)

    fun unir(a: Geometry, b: Geometry): Geometry = op(a, b, OverlayNG.UNION)

    /**
     * Disolución de muchas geometrías con `UnaryUnionNG` (milímetro); si falla, la unión
     * clásica de JTS.
     */
    fun union(geos: List<Geometry>): Geometry {
        val validas = geos.filter { !it.isEmpty }
        if (validas.isEmpty()) return fabrica.createMultiPolygon()
        // A single polygonal input is still unioned so its self-overlaps dissolve at millimetre
        // precision.
        if (validas.size == 1) return poligonalSiLoEs(validas[0])
        val todo = fabrica.buildGeometry(validas)
        return runCatching { UnaryUnionNG.union(todo, MILIMETRO) }
            .getOrElse { todo.union() }
    }

    private fun poligonalSiLoEs(g: Geometry): Geometry =
        if (g.dimension == 2) runCatching { UnaryUnionNG.union(g, MILIMETRO) }.getOrElse { g }
        else g

    // ---------------------------------------------------------------- métricas de forma -------

    /** Ancho efectivo ≈ 2·área/perímetro; cero si no hay perímetro. */
    fun ancho(g: Geometry): Double =
        if (g.length <= 0.0) 0.0 else 2.0 * g.area / g.length

    /**
     * Alargamiento: perímetro² / área. Un cuadrado da 16 y un círculo 4π ≈ 12,566.
     * Sin área da Double.MAX_VALUE.
     */
    fun alargamiento(g: Geometry): Double =
        if (g.area <= 0.0) Double.MAX_VALUE else g.length * g.length / g.area

    /**
     * Longitud del borde de [pieza] que cae sobre [poligono], medida como LÍNEA (no área).
     * Cero si el cálculo falla.
     */
    fun contacto(pieza: Geometry, poligono: Geometry): Double {
        // Quick-accept: si los envelopes ni se tocan, el contacto es cero.
        if (!pieza.envelopeInternal.intersects(poligono.envelopeInternal)) return 0.0
        return runCatching {
            // The boundary is a line, so the result keeps its parts inside or on poligono; lineal
            // drops isolated touch points, which have no length.
            lineal(interseccion(pieza.boundary, poligono)).length
        }.getOrDefault(0.0)
    }

    /**
     * Borra los lados menores que [minimo] (m): los vértices unidos por lados cortos se funden en
     * su baricentro, común a todas las geometrías, y después se quitan los estrangulamientos.
     * Conserva el orden y los nulos de [geos]; una geometría que se queda sin área pasa a null.
     */
    fun sinLadosCortos(geos: List<Geometry?>, minimo: Double = LADO_MINIMO_M): List<Geometry?> {
        // Unión-búsqueda de los vértices unidos por lados más cortos que [minimo].
        val padre = HashMap<Coordinate, Coordinate>()
        fun raiz(c: Coordinate): Coordinate {
            var r = c
            while (true) {
                // A coordinate with no entry counts as its own root.
                val p = padre[r] ?: return r
                if (p == r) return r
                r = p
            }
        }
        fun juntar(a: Coordinate, b: Coordinate) {
            val ra = raiz(a); val rb = raiz(b)
            // Roots are linked without ranks or path compression, so raiz walks the whole chain.
            if (ra != rb) padre[ra] = rb
        }
        var hayCortos = false
        for (g in geos.filterNotNull()) for (r in anillos(g)) {
            val c = r.coordinates
            for (i in 0 until c.size - 1) {
                // Fresh 2D copies are used as keys, so the map never holds the ring's own
                // coordinate objects.
                val a = Coordinate(c[i].x, c[i].y)
                val b = Coordinate(c[i + 1].x, c[i + 1].y)
                padre.putIfAbsent(a, a)
                padre.putIfAbsent(b, b)
                if (a != b && a.distance(b) < minimo) { juntar(a, b); hayCortos = true }
            }
        }
        // With no short sides, nothing is rebuilt and each geometry only goes through the
        // self-snap.
        if (!hayCortos) return geos.map { it?.let { g -> sinEstrangulamientos(g, minimo) } }

        val destino = HashMap<Coordinate, Coordinate>()
        for (grupo in padre.keys.groupBy { raiz(it) }.values) {
            // Vertices with no short side get no entry here, so anillo keeps them where they are.
            if (grupo.size < 2) continue
            // Cada grupo se funde en su baricentro.
            val orden = grupo.sortedWith(compareBy({ it.x }, { it.y }))
            // The group is sorted before summing, so the barycenter does not depend on HashMap
            // order; (0,0) and (0.002,0) become (0.001,0).
            val m = Coordinate(orden.sumOf { it.x } / orden.size, orden.sumOf { it.y } / orden.size)
            for (k in orden) destino[k] = m
        }
        // Se rehacen los anillos con los vértices fundidos; los que quedan degenerados se descartan.
        val limpios = geos.map { g ->
            if (g == null) null
            else {
                val polis = partes(g).filterIsInstance<Polygon>().mapNotNull { p ->
                    val ext = anillo(destino, p.exteriorRing) ?: return@mapNotNull null
                    val huecos = (0 until p.numInteriorRing).mapNotNull { i ->
                        anillo(destino, p.getInteriorRingN(i))
                    }
                    fabrica.createPolygon(
                        fabrica.createLinearRing(ext),
                        huecos.map { fabrica.createLinearRing(it) }.toTypedArray(),
                    )
                }
                // Merged vertices can make a polygon self-intersect, so poligonal repairs it; with
                // no polygons left the result is empty and maps to null.
                val salida = poligonal(fabrica.buildGeometry(polis))
                if (salida.isEmpty) null else salida
            }
        }
        return limpios.map { it?.let { g -> sinEstrangulamientos(g, minimo) } }
    }

    /**
     * Snap de la geometría contra sí misma con tolerancia [minimo]. El resultado se acepta solo si
     * el área casi no cambia; si no, o si el snap falla, queda el original.
     */
    private fun sinEstrangulamientos(g: Geometry, minimo: Double): Geometry {
        val ajustada = runCatching { GeometrySnapper.snapToSelf(g, minimo, true) }.getOrNull() ?: return g
        val limpia = poligonal(ajustada)
        return if (!limpia.isEmpty &&
            abs(limpia.area - g.area) <= maxOf(0.05, g.area * 1e-7)
        ) limpia else g
    }

    private fun anillos(g: Geometry): List<LinearRing> =
        partes(g).filterIsInstance<Polygon>().flatMap { p ->
            listOf(p.exteriorRing) + (0 until p.numInteriorRing).map { p.getInteriorRingN(it) }
        }

    private fun anillo(destino: HashMap<Coordinate, Coordinate>, r: LinearRing): Array<Coordinate>? {
        val salida = ArrayList<Coordinate>()
        for (c in r.coordinates) {
            val n = destino[Coordinate(c.x, c.y)] ?: Coordinate(c.x, c.y)
            // After merging, consecutive equal vertices are collapsed, so a short side becomes a
            // single vertex instead of a zero-length edge.
            if (salida.isEmpty() || salida.last() != n) salida.add(n)
        }
        // Se cierra el anillo; con menos de 4 coordenadas no vale.
        if (salida.first() != salida.last()) salida.add(salida.first())
        // A closed ring needs at least 4 coordinates (a triangle plus its closing point); a null
        // exterior drops the whole polygon, a null hole drops just that hole.
        return if (salida.size < 4) null else salida.toTypedArray()
    }

    // -------------------------------------------------------------------- pegado ------------

    /**
     * Pega los vértices de [g] al vértice más cercano de [contra] a menos de [tol] (m) o, si no hay
     * ninguno, al punto más cercano de sus bordes; después hace snap de la geometría a esos bordes.
     * Devuelve la geometría y cuántos vértices movió.
     */
    @Suppress("UNCHECKED_CAST")
    fun pegar(g: Geometry, contra: List<Geometry>, tol: Double): Pair<Geometry, Int> {
        // With nothing to snap to or a non-positive tolerance, the same instance is returned with
        // 0 moves.
        if (contra.isEmpty() || tol <= 0.0) return g to 0
        // The envelope is grown by tol so geometries just outside g still take part.
        val zona = Envelope(g.envelopeInternal).also { it.expandBy(tol) }
        val cerca = contra.filter { it.envelopeInternal.intersects(zona) }
        if (cerca.isEmpty()) return g to 0

        // Los polígonos se comparan por su borde.
        val bordes: List<Geometry> = cerca.map { if (it.dimension == 2) it.boundary else it }

        // Índice de vértices de los bordes.
        val vertices = STRtree()
        for (b in bordes) for (c in b.coordinates) {
            vertices.insert(Envelope(c), c)
        }

        // Índice de aristas de los bordes, cada una por su envelope.
        val segmentos = STRtree()
        // lineal drops point geometries, so points in contra add vertices but no edges.
        for (b in bordes) for (l in partes(lineal(b))) {
            val seq = l.coordinates
            for (i in 0 until seq.size - 1) {
                val arista = fabrica.createLineString(arrayOf(seq[i], seq[i + 1]))
                segmentos.insert(arista.envelopeInternal, arista)
            }
        }

        var movidos = 0
        // Vertices move on a copy; g stays unchanged.
        val copia = g.copy()
        copia.apply(object : CoordinateSequenceFilter {
            override fun filter(seq: CoordinateSequence, i: Int) {
                val p = Coordinate(seq.getX(i), seq.getY(i))
                // The query box's corners lie farther than tol, so each candidate is checked again
                // against tol.
                val env = Envelope(p).also { it.expandBy(tol) }
                // Primero el vértice más cercano; si no hay ninguno a menos de [tol], el punto
                // más cercano de una arista.
                val v: Coordinate? =
                    (vertices.query(env) as List<Coordinate>)
                        .minByOrNull { it.distance(p) }
                        ?.takeIf { it.distance(p) <= tol }
                // A vertex within tol always wins over an edge point, even if the edge point is
                // closer.
                val diana: Coordinate? = v ?: run {
                    val punto = fabrica.createPoint(p)
                    (segmentos.query(env) as List<Geometry>)
                        .map { DistanceOp.nearestPoints(it, punto)[0] }
                        .minByOrNull { it.distance(p) }
                        ?.takeIf { it.distance(p) <= tol }
                }
                // Solo se mueve cuando cambia algo.
                if (diana != null && diana.distance(p) > 1e-9) {
                    seq.setOrdinate(i, 0, diana.x)
                    seq.setOrdinate(i, 1, diana.y)
                    // A ring's closing point is its own sequence entry, so moving the first vertex
                    // of a ring counts twice.
                    movidos++
                }
            }
            override fun isDone() = false
            override fun isGeometryChanged() = true
        })
        copia.geometryChanged()
        val referencia = fabrica.buildGeometry(bordes)
        // This second pass only snaps to the border vertices; movidos does not count what it
        // moves.
        val conVertices = runCatching { GeometrySnapper(copia).snapTo(referencia, tol) }
            .getOrElse { copia }   // si el snap falla, queda lo pegado vértice a vértice
        return conVertices to movidos
    }
}
