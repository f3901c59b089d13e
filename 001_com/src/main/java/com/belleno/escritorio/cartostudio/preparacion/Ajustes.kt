package com.belleno.escritorio.cartostudio.preparacion

import com.belleno.escritorio.cartostudio.simbologia.ConvencionesForestales
import kotlin.math.hypot
import kotlin.math.max
import org.locationtech.jts.densify.Densifier
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.operation.distance.DistanceOp
import org.locationtech.jts.operation.linemerge.LineMerger
import org.locationtech.jts.operation.overlayng.UnaryUnionNG
import org.locationtech.jts.operation.polygonize.Polygonizer
import org.locationtech.jts.triangulate.VoronoiDiagramBuilder

/**
 * Ajustes de geometría con JTS: pegar al borde, quitar lo encimado y repartir
 * los huecos entre los elementos vecinos.
 */
object Ajustes {
    /** Por debajo de este ancho, un hueco se reparte por uniones y no por línea media. */
    const val ANCHO_PARA_LINEA_MEDIA_M = 0.5

    /**
     * A piece is a sliver if it is below the minimum area, or if it is both narrow and has an
     * elongation of at least 20.
     */
    fun esAstilla(p: Geometry, anchoMaximo: Double, areaMinima: Double): Boolean =
        p.area < areaMinima || (Metrico.ancho(p) <= anchoMaximo && Metrico.alargamiento(p) >= 20.0)

    /**
     * Each interior ring becomes a polygon of its own; parts that are not polygons are ignored.
     */
    fun agujeros(g: Geometry): List<Geometry> =
        Metrico.partes(g).filterIsInstance<Polygon>().flatMap { p ->
            (0 until p.numInteriorRing).map { Metrico.fabrica.createPolygon(p.getInteriorRingN(it).coordinates) }
        }

    /**
     * Cobertura de una familia: pega al dominio y recorta a él, quita los repetidos,
     * resuelve los encimados por prioridad, reparte los huecos entre los vecinos y
     * devuelve las partes sueltas al vecino que más las toca.
     */
    fun cobertura(
        geos: List<Geometry>,
        dominio: Geometry?,
        tol: Double,
        crit: Criterios,
        etiquetas: List<String> = geos.map { "" },
        /** Si se cierran los huecos o se quedan libres para otras familias. */
        rellenarHuecos: Boolean = true,
        cuenta: Cuenta = Cuenta(),
    ): List<Geometry?> {
        // An explicit width in the criteria takes precedence over the tolerance-derived one.
        val anchoMax = crit.anchoMaximoDeAstilla ?: Tolerancia.anchoDeAstilla(tol)
        val areaMin = crit.areaMinimaM2
        val borde = dominio?.boundary
        // p keeps the order and size of geos. etiquetas is indexed in step with it and must be at
        // least as long.
        val p = geos.map { Metrico.poligonal(it) }.toMutableList()
        // 0) Se pegan los vértices al borde del dominio.
        if (borde != null) {
            p.indices.forEach {
                // Vertices are pulled onto the edge before clipping, so points just inside or
                // outside the domain land on the boundary.
                val (res, c) = Metrico.pegar(p[it], listOf(borde), tol)
                cuenta.verticesPegados += c
                p[it] = Metrico.poligonal(res)
            }
        }
        // Se recorta al dominio y se cuenta lo que queda fuera.
        if (dominio != null) p.indices.forEach {
            val antes = p[it].area
            p[it] = Metrico.poligonal(Metrico.interseccion(p[it], dominio))
            // The difference is clamped so the counter never goes down.
            cuenta.fueraQuitadoM2 += (antes - p[it].area).coerceAtLeast(0.0)
        }
        // Huella de todo lo que hay antes de resolver los encimados.
        val huella = Metrico.union(p.filter { !it.isEmpty })
        // 0b) Un elemento puede venir repetido —una copia encima de otra con la misma
        // etiqueta—; la copia se vacía.
        for (i in p.indices) for (j in i + 1 until p.size) {
            // Only copies with the same label are compared. The later index is emptied and the
            // earlier one is kept.
            if (p[i].isEmpty || p[j].isEmpty || etiquetas[i] != etiquetas[j]) continue
            if (!p[i].envelopeInternal.intersects(p[j].envelopeInternal)) continue
            if (Papeles.parecido(p[i], p[j]) >= 0.99) { p[j] = Metrico.fabrica.createMultiPolygon(); cuenta.duplicadosQuitados++ }
        }
        // 1) Encimados: decide la prioridad de las etiquetas.
        val sacar = Array(p.size) { mutableListOf<Geometry>() }
        // Overlap with no winner is removed from both elements. Its union later becomes the forced
        // gaps.
        val sacado = mutableListOf<Geometry>()
        // Overlaps are only collected here and subtracted after the loop. Every pair is therefore
        // measured on the geometry as it was before resolution, and an area shared by three
        // elements can be queued several times.
        for (i in p.indices) for (j in i + 1 until p.size) {
            if (p[i].isEmpty || p[j].isEmpty) continue
            if (!p[i].envelopeInternal.intersects(p[j].envelopeInternal)) continue
            val solape = Metrico.poligonal(Metrico.interseccion(p[i], p[j]))
            // Pieces of 0.0001 or less are ignored here and in the other area filters.
            for (pieza in Metrico.partes(solape).filter { it.area > 0.0001 }) {
                val g = ganador(etiquetas[i], etiquetas[j], crit.prioridad)
                when {
                    g == 0 -> { sacar[j].add(pieza); cuenta.encimasResueltas++; cuenta.encimasResueltasM2 += pieza.area }
                    g == 1 -> { sacar[i].add(pieza); cuenta.encimasResueltas++; cuenta.encimasResueltasM2 += pieza.area }
                    // Sin ganador: la astilla, o cualquier encimado si se pide, se saca
                    // de los dos y se reparte después como hueco forzado.
                    esAstilla(pieza, anchoMax, areaMin) || crit.resolverEncimasGrandes -> {
                        sacar[i].add(pieza); sacar[j].add(pieza); sacado.add(pieza)
                        cuenta.encimasResueltas++; cuenta.encimasResueltasM2 += pieza.area
                    }
                    else -> { cuenta.encimasGrandes++; cuenta.encimasGrandesM2 += pieza.area }
                }
            }
        }
        p.indices.forEach { i ->
            if (sacar[i].isNotEmpty()) p[i] = Metrico.poligonal(Metrico.diferencia(p[i], Metrico.union(sacar[i])))
        }
        // 2) Huecos: lo forzado se reparte siempre; el resto, según los criterios.
        val forzado = Metrico.union(sacado)
        val ocupado = Metrico.union(p.filter { !it.isEmpty })
        val huecos = if (!rellenarHuecos) {
            // Solo el encimado sin ganador entra aquí; lo libre se le queda a lo demás.
            if (forzado.isEmpty) forzado else Metrico.poligonal(Metrico.diferencia(forzado, ocupado))
        } else if (dominio != null) {
            Metrico.poligonal(Metrico.diferencia(dominio, ocupado))
        } else {
            // Sin dominio, los vacíos salen de la huella y de sus agujeros.
            Metrico.poligonal(Metrico.union(listOf(Metrico.poligonal(Metrico.diferencia(huella, ocupado))) + agujeros(huella)))
        }
        // Gaps go smallest first, and each fill enlarges p. Later, larger gaps then measure
        // contact against the already enlarged neighbours.
        for (h in Metrico.partes(huecos).filter { it.area > 0.0001 }.sortedBy { it.area }) {
            // Un hueco que es sobre todo encimado sin ganador se cierra siempre.
            val esForzado = !forzado.isEmpty && h.envelopeInternal.intersects(forzado.envelopeInternal) &&
                runCatching { Metrico.interseccion(h, forzado).area }.getOrDefault(0.0) >= 0.5 * h.area
            // && binds tighter than ||, so a forced gap is filled even when rellenarHuecos is
            // false.
            val rellenar = esForzado || rellenarHuecos && (
                crit.rellenarTodosLosHuecos ||
                    esAstilla(h, anchoMax, areaMin) ||
                    crit.huecoMaximoM2?.let { h.area <= it } == true
                )
            // When gaps are not being filled, nothing is counted as a real gap.
            if (!rellenar) {
                if (rellenarHuecos) { cuenta.huecosReales++; cuenta.huecosRealesM2 += h.area }
            } else if (repartirEntreVecinos(h, p, cuenta)) {
                if (!esForzado) { cuenta.huecosRellenados++; cuenta.huecosRellenadosM2 += h.area }
            } else if (rellenarHuecos && !esForzado) { cuenta.huecosReales++; cuenta.huecosRealesM2 += h.area }
        }
        // 3) Partes: la mayor se queda; las astillas sueltas se devuelven al vecino que
        // más las toca o se borran si son una miga.
        p.indices.forEach { i ->
            val partes = Metrico.partes(p[i]).sortedByDescending { it.area }
            if (partes.size < 2) return@forEach
            // The largest part always stays, even if it is a sliver.
            val quedan = mutableListOf(partes.first())
            for (part in partes.drop(1)) {
                if (!esAstilla(part, anchoMax, areaMin)) { quedan.add(part); continue }
                val mejor = p.indices.filter { it != i && !p[it].isEmpty }
                    .map { it to Metrico.contacto(part, p[it]) }
                    .maxByOrNull { it.second } ?: (-1 to 0.0)
                // A part touching no one is kept whenever there is a domain; without one, it is
                // dropped only if its area is below areaMin.
                if (mejor.first >= 0 && mejor.second > 0.0) {
                    p[mejor.first] = Metrico.poligonal(Metrico.unir(p[mejor.first], part)); cuenta.partesPasadas++
                } else if (dominio != null || part.area >= areaMin) {
                    // Lo que no toca a nadie solo se borra sin dominio y si es una miga.
                    quedan.add(part)
                } else cuenta.migasQuitadas++
            }
            p[i] = Metrico.poligonal(Metrico.union(quedan))
        }
        // The output matches the input one to one; an empty or tiny result becomes null.
        return p.map { if (it.isEmpty || it.area <= 0.0001) null.also { _ -> cuenta.elementosVacios++ } else it }
    }

    /**
     * Como [cobertura] pero sin rellenar huecos; además quita las partes de menos
     * de 0,5 m².
     */
    fun zona(
        geos: List<Geometry>,
        limite: Geometry?,
        tol: Double,
        crit: Criterios,
        etiquetas: List<String> = geos.map { "" },
        cuenta: Cuenta = Cuenta(),
    ): List<Geometry?> {
        // The limit acts as the domain, so snapping and clipping still apply, but only forced gaps
        // get filled.
        val r = cobertura(geos, limite, tol, crit, etiquetas, rellenarHuecos = false, cuenta)
        return r.map { g ->
            if (g == null) null else {
                // For example, an element with parts of 3.0 and 0.2 m² keeps only the 3.0. If
                // every part is dropped, the element becomes null.
                val u = Metrico.union(Metrico.partes(g).filter {
                    (it.area >= 0.5).also { ok -> if (!ok) cuenta.migasQuitadas++ }
                })
                Metrico.poligonal(u).takeIf { !it.isEmpty }
            }
        }
    }

    /** Recorta cada elemento al límite; los que quedan vacíos pasan a null. */
    fun recortar(geos: List<Geometry>, limite: Geometry, cuenta: Cuenta = Cuenta()): List<Geometry?> =
        geos.map { g ->
            val r = Metrico.poligonal(Metrico.interseccion(g, limite))
            cuenta.fueraQuitadoM2 += (g.area - r.area).coerceAtLeast(0.0)
            r.takeIf { !it.isEmpty && it.area > 0.0001 }.also { ok ->
                if (ok == null) cuenta.elementosVacios++
            }
        }

    /** Si el envolvente de [a], ampliado en [tol], toca el de [b]. */
    private fun vecinoA(a: Geometry, b: Geometry, tol: Double): Boolean {
        // The envelope is copied because expandBy changes it in place, and envelopeInternal is the
        // geometry's own cached envelope.
        val ea = Envelope(a.envelopeInternal)
        ea.expandBy(tol)
        return ea.intersects(b.envelopeInternal)
    }

    /**
     * Da el hueco al vecino que domina el contacto o, si varios lo comparten, lo
     * reparte entre ellos. Devuelve false si no toca a ningún vecino.
     */
    private fun repartirEntreVecinos(h: Geometry, p: MutableList<Geometry>, cuenta: Cuenta): Boolean {
        val contactos = p.indices.filter { !p[it].isEmpty && vecinoA(p[it], h, 0.01) }
            .map { it to Metrico.contacto(h, p[it]) }
            .filter { it.second > 0.0 }
        if (contactos.isEmpty()) return false
        val total = contactos.sumOf { it.second }
        val mejor = contactos.maxBy { it.second }.first
        val largo = contactos.maxBy { it.second }.second
        // For example, contacts of 8, 1 and 1 give a total of 10; since 8 ≥ 7.5, the whole gap
        // goes to the first. With 6, 3 and 1 the gap is split, and all three bid because each has
        // at least 0.5.
        val dominante = largo >= 0.75 * total || contactos.size == 1
        // Solo reparten los vecinos con al menos un 5 % del contacto total.
        val pujan = contactos.filter { it.second >= 0.05 * total }.map { it.first }.associateWith { p[it] }
        // Hueco estrecho: por uniones; si no, por línea media y, si no sale, por uniones.
        fun repartir() = if (Metrico.ancho(h) < ANCHO_PARA_LINEA_MEDIA_M) porUniones(h, pujan)
            else porLineaMedia(h, pujan).ifEmpty { porUniones(h, pujan) }
        // If splitting yields nothing, control falls through to handing the whole gap to the best
        // neighbour. Once any contact exists, the result is always true.
        if (!dominante) {
            val partes = repartir()
            if (partes.isNotEmpty()) {
                for ((k, parte) in partes) p[k] = Metrico.poligonal(Metrico.unir(p[k], parte))
                // This counter also goes up when the split was done by unions.
                cuenta.repartidosPorLineaMedia++
                return true
            }
        }
        p[mejor] = Metrico.poligonal(Metrico.unir(p[mejor], h))
        return true
    }

    /**
     * Parte la pieza con cortes perpendiculares en los extremos de cada contacto
     * con un vecino y da cada trozo al vecino que más toca o, si no toca a
     * ninguno, al más cercano.
     */
    fun porUniones(pieza: Geometry, vecinos: Map<Int, Geometry>): Map<Int, Geometry> {
        // With fewer than two neighbours the result is empty, so the caller falls back.
        if (vecinos.size < 2) return emptyMap()
        val ancho = Metrico.ancho(pieza).coerceAtLeast(0.001)
        // Each cut reaches 3× the width plus 0.025 to each side, so it crosses the whole piece.
        // For a width of 0.2 that is 0.625 per side and a cut 1.25 long.
        val medio = ancho * 3.0 + 0.025
        val cortes = mutableListOf<Geometry>()
        for (g in vecinos.values) {
            val contacto = Metrico.lineal(Metrico.interseccion(pieza.boundary, g))
            if (contacto.isEmpty) continue
            val m = LineMerger()
            m.add(contacto)
            m.mergedLineStrings.filterIsInstance<LineString>().forEach { l ->
                val cs = l.coordinates; if (cs.size < 2) return@forEach
                listOf(cs[0] to cs[1], cs[cs.size - 1] to cs[cs.size - 2]).forEach { (ini, sig) ->
                    val dx = sig.x - ini.x; val dy = sig.y - ini.y
                    val largo = hypot(dx, dy); if (largo <= 0.0) return@forEach
                    // (-dy, dx) is the normal to the end segment, scaled to the half length.
                    val nx = -dy / largo * medio; val ny = dx / largo * medio
                    cortes.add(Metrico.fabrica.createLineString(arrayOf(
                        Coordinate(ini.x - nx, ini.y - ny), Coordinate(ini.x + nx, ini.y + ny))))
                }
            }
        }
        if (cortes.isEmpty()) return emptyMap()
        // El contorno y los cortes se nodan y se poligonizan; quedan los trozos dentro de la pieza.
        val trozos = runCatching {
            // Unioning with millimetre precision nodes the cuts against the contour, which the
            // polygonizer needs in order to close the pieces.
            val mezcla = UnaryUnionNG.union(
                Metrico.fabrica.buildGeometry(listOf(pieza.boundary) + cortes), Metrico.MILIMETRO)
            (Polygonizer().also { it.add(mezcla) }.polygons as Collection<Geometry>)
                .filter { pieza.covers(it.interiorPoint) }
        }.getOrNull() ?: return emptyMap()
        if (trozos.isEmpty()) return emptyMap()
        val porVecino = HashMap<Int, MutableList<Geometry>>()
        for (t in trozos) {
            // A piece goes to the neighbour with the largest positive contact; with no contact at
            // all, it goes to the neighbour nearest its interior point.
            val k = vecinos.entries.maxByOrNull { Metrico.contacto(t, it.value) }?.takeIf {
                Metrico.contacto(t, it.value) > 0.0
            }?.key ?: vecinos.entries.minBy {
                DistanceOp.distance(it.value, t.interiorPoint)
            }.key
            porVecino.getOrPut(k) { mutableListOf() }.add(t)
        }
        val salida = porVecino.mapValues { (_, ts) ->
            Metrico.poligonal(Metrico.interseccion(pieza, Metrico.union(ts)))
        }.toMutableMap()
        // Leftover area goes to the neighbour with the most contact, even when that contact is
        // zero.
        val resto = Metrico.poligonal(Metrico.diferencia(pieza, Metrico.union(salida.values.toList())))
        for (r in Metrico.partes(resto).filter { it.area > 0.0001 }) {
            val k = vecinos.entries.maxBy { Metrico.contacto(r, it.value) }.key
            salida[k] = Metrico.poligonal(Metrico.unir(salida[k] ?: Metrico.fabrica.createMultiPolygon(), r))
        }
        return salida
    }

    /**
     * Reparte la pieza por la línea media entre los bordes de los vecinos: se
     * muestrean los bordes cercanos y cada celda de Voronoi va al vecino de su sitio.
     */
    fun porLineaMedia(pieza: Geometry, vecinos: Map<Int, Geometry>): Map<Int, Geometry> {
        if (vecinos.size < 2) return emptyMap()
        // For a width of 1.0, the step is 0.25 and the reach is max(3, 1) = 3. The step is always
        // kept between 0.05 and 5.
        val ancho = Metrico.ancho(pieza).coerceAtLeast(0.01)
        val paso = (ancho / 4.0).coerceIn(0.05, 5.0)
        // Solo cuentan los bordes de los vecinos a menos de este alcance de la pieza.
        val alcance = max(ancho * 3.0, 1.0)
        // A buffer with 2 segments per quadrant is enough, since it only selects nearby edges.
        val cerca = pieza.buffer(alcance, 2)
        val bordes = vecinos.mapValues { (_, g) ->
            runCatching { Metrico.lineal(Metrico.interseccion(g.boundary, cerca)) }
                .getOrElse { Metrico.fabrica.createMultiLineString() }
        }
        if (bordes.values.count { !it.isEmpty } < 2) return emptyMap()
        // Con demasiadas muestras no se intenta.
        if (bordes.values.sumOf { it.length } / paso > 20000.0) return emptyMap()
        val sitios = HashMap<Coordinate, Int>()
        bordes.forEach { (k, b) ->
            if (b.isEmpty) return@forEach
            // putIfAbsent gives a shared vertex to the first neighbour iterated. Keys are plain
            // x/y coordinates so the lookup built the same way below finds them.
            for (c in Densifier.densify(b, paso).coordinates) sitios.putIfAbsent(Coordinate(c.x, c.y), k)
        }
        // Sites must come from at least two neighbours, or no split is possible.
        if (sitios.values.toSet().size < 2) return emptyMap()
        val vb = VoronoiDiagramBuilder()
        vb.setSites(sitios.keys)
        val envelope = Envelope(cerca.envelopeInternal)
        // The clip box is widened again by the reach so the cells cover the whole piece.
        envelope.expandBy(alcance)
        vb.setClipEnvelope(envelope)
        val celdas = runCatching { vb.getDiagram(Metrico.fabrica) }.getOrNull() ?: return emptyMap()
        val porVecino = HashMap<Int, MutableList<Geometry>>()
        for (i in 0 until celdas.numGeometries) {
            val celda = celdas.getGeometryN(i)
            // Each cell carries its site coordinate as userData; cells without one are skipped.
            val sitio = celda.userData as? Coordinate ?: continue
            val k = sitios[Coordinate(sitio.x, sitio.y)] ?: continue
            if (!celda.envelopeInternal.intersects(pieza.envelopeInternal)) continue
            porVecino.getOrPut(k) { mutableListOf() }.add(celda)
        }
        val salida = LinkedHashMap<Int, Geometry>()
        var repartido: Geometry = Metrico.fabrica.createMultiPolygon()
        for ((k, cs) in porVecino) {
            val parte = Metrico.poligonal(Metrico.interseccion(pieza, Metrico.union(cs)))
            // Area already handed out is subtracted, so the outputs never overlap; the first
            // neighbour iterated keeps a shared area.
            val propio = if (repartido.isEmpty) parte else Metrico.poligonal(Metrico.diferencia(parte, repartido))
            if (propio.isEmpty) continue
            salida[k] = propio
            repartido = Metrico.unir(repartido, propio)
        }
        // Lo que no cae en ninguna celda va al vecino más cercano.
        val resto = Metrico.poligonal(Metrico.diferencia(pieza, repartido))
        for (r in Metrico.partes(resto).filter { it.area > 0.0001 }) {
            // Anything not covered by a cell goes to the neighbour nearest its interior point.
            val k = vecinos.entries.minBy { DistanceOp.distance(it.value, r.interiorPoint) }.key
            salida[k] = Metrico.poligonal(Metrico.unir(salida[k] ?: Metrico.fabrica.createMultiPolygon(), r))
        }
        return salida
    }

    /**
     * Quién gana un encimado entre dos etiquetas: [a] (0), [b] (1) o ninguno (-1).
     * Cada etiqueta toma el rango de la primera entrada de la prioridad que contiene.
     */
    fun ganador(a: String, b: String, prioridad: List<String>): Int {
        // With no priority there is never a winner, and every overlap falls to the sliver rules.
        if (prioridad.isEmpty()) return -1
        fun rango(s: String): Int {
            val n = normal(s)
            // Matching is by substring on the normalised text. Blank entries are skipped, and the
            // first entry contained sets the rank. Two labels that match nothing share MAX_VALUE
            // and so have no winner.
            return prioridad.indexOfFirst { val t = normal(it); t.isNotBlank() && n.contains(t) }
                .let { if (it < 0) Int.MAX_VALUE else it }
        }
        val ra = rango(a); val rb = rango(b)
        return when {
            ra == rb -> -1
            ra < rb -> 0
            else -> 1
        }
    }

    /** Normaliza un texto como las convenciones forestales. */
    private fun normal(s: String) = ConvencionesForestales.normal(s)

    /** Pega cada elemento al borde del límite y lo recorta a él. */
    fun limiteInterior(geos: List<Geometry>, limite: Geometry, tol: Double, cuenta: Cuenta = Cuenta()): List<Geometry?> =
        geos.map { g ->
            val (res, c) = Metrico.pegar(g, listOf(limite.boundary), tol)
            cuenta.verticesPegados += c
            val ant = Metrico.poligonal(res)
            val r = Metrico.poligonal(Metrico.interseccion(ant, limite))
            cuenta.fueraQuitadoM2 += (ant.area - r.area).coerceAtLeast(0.0)
            // Unlike recortar, tiny areas are not turned into null here.
            r.takeIf { !it.isEmpty }.also { if (it == null) cuenta.elementosVacios++ }
        }

    /** Solo se pegan los vértices al borde del límite, sin tocar lo demás. */
    fun lineaDeBorde(geos: List<Geometry>, limite: Geometry, tol: Double, cuenta: Cuenta = Cuenta()): List<Geometry> =
        geos.map { g ->
            val (res, c) = Metrico.pegar(g, listOf(limite.boundary), tol)
            cuenta.verticesPegados += c
            res
        }

    /**
     * Lleva al borde del límite los extremos de las líneas que estén a menos de
     * [hasta]; con [recortar], quita lo que cae fuera.
     */
    fun lineas(
        geos: List<Geometry>,
        limite: Geometry?,
        hasta: Double,
        recortar: Boolean,
        cuenta: Cuenta = Cuenta(),
    ): List<Geometry?> {
        // Without a limit, the input is returned as it is, with no nulls.
        if (limite == null) return geos
        val borde = limite.boundary
        return geos.map { g ->
            val pegada = llevarExtremos(g, borde, hasta, cuenta)
            val res = if (recortar) Metrico.lineal(Metrico.interseccion(pegada, limite))
                .also { cuenta.largoRecortadoM += (pegada.length - it.length).coerceAtLeast(0.0) } else pegada
            res.takeIf { !it.isEmpty }.also { if (it == null) cuenta.elementosVacios++ }
        }
    }

    private fun llevarExtremos(g: Geometry, borde: Geometry, hasta: Double, cuenta: Cuenta): Geometry {
        if (hasta <= 0.0) return g
        // The endpoints are moved in place, so the work is done on a copy and the caller's
        // geometry is left as it was.
        val copia = g.copy()
        for (l in Metrico.partes(copia).filterIsInstance<LineString>()) {
            val seq = l.coordinateSequence
            // distinct() keeps a one-point line from being handled twice.
            for (i in listOf(0, seq.size() - 1).distinct()) {
                val p = Metrico.fabrica.createPoint(Coordinate(seq.getX(i), seq.getY(i)))
                val d = DistanceOp.distance(borde, p)
                // Endpoints already on the edge, within 1e-6, are left alone.
                if (d > 1e-6 && d <= hasta) {
                    val destino = DistanceOp.nearestPoints(borde, p)[0]
                    seq.setOrdinate(i, 0, destino.x); seq.setOrdinate(i, 1, destino.y); cuenta.extremosLlevados++
                }
            }
        }
        // The coordinates were edited directly in the sequence, so the geometry must be told it
        // changed or its cached envelope stays stale.
        copia.geometryChanged()
        return copia
    }

    /** Avisa de los puntos que caen fuera; se quitan solo si se pide. */
    fun puntos(geos: List<Geometry>, limite: Geometry?, quitar: Boolean, cuenta: Cuenta = Cuenta()): List<Geometry?> {
        if (limite == null) return geos
        return geos.map { g ->
            val fuera = !limite.covers(g)
            if (fuera) cuenta.puntosFuera++
            if (fuera && quitar) { cuenta.puntosQuitados++; null } else g
        }
    }
}
