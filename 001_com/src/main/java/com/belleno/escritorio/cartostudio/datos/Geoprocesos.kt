package com.belleno.escritorio.cartostudio.datos

import com.belleno.escritorio.cartostudio.composicion.MedidasGeodesicas
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import com.belleno.escritorio.ui.Idiomas
import com.talbetec.data.GeoFeature
import org.locationtech.jts.geom.CoordinateSequence
import org.locationtech.jts.geom.CoordinateSequenceFilter
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.MultiLineString
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.Polygonal
import org.locationtech.jts.geom.PrecisionModel
import org.locationtech.jts.index.strtree.STRtree
import org.locationtech.jts.operation.distance.DistanceOp
import org.locationtech.jts.operation.overlayng.OverlayNG
import org.locationtech.jts.operation.overlayng.OverlayNGRobust
import org.locationtech.jts.operation.overlayng.UnaryUnionNG
import org.locationtech.jts.operation.union.UnaryUnionOp
import org.locationtech.jts.operation.valid.IsValidOp
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier
import java.util.Locale
import java.util.UUID

/**
 * Geoprocesos sobre capas: recortar, borrar, intersectar, disolver,
 * franja, simplificar, ajustar y arreglar la topología. Cada operación
 * trabaja en metros, en un sistema UTM común a las capas, y devuelve
 * capas nuevas sin tocar las originales.
 */
object Geoprocesos {

    internal val fabrica = GeometryFactory()

    // La precisión del corte: al milímetro en el plano métrico.
    private val MILIMETRO = PrecisionModel(1000.0)

    /** Número con un decimal y separador de miles, para los comprobantes. */
    internal fun redondo(v: Double): String = String.format(Locale.US, "%,.1f", v)

    /** Resultado de un arreglo: la capa nueva y el recuento para el comprobante. */
    data class Resultado(
        val capa: CapaCarto,
        val original: String,     // nombre de la capa de donde sale
        val originalId: String,   // id de la capa de donde sale
        val detalle: String,
    )

    // del mundo gráfico al métrico y de vuelta
    // -------------------------------------------------------------------------

    /** El marco métrico que sirve para todas las capas juntas. */
    fun sistemaMetrico(capas: List<CapaCarto>): SistemaDeMapa {
        // Only geometries that parse count. All layers of one operation share this single UTM
        // system, so their metric coordinates are comparable.
        val todo = Envelope()
        capas.forEach { c ->
            c.elementos.forEach { f ->
                Geometria.deGeoJson(f.geometryJson)?.let { todo.expandToInclude(it.envelopeInternal) }
            }
        }
        // With no readable geometry, a fixed centre is used.
        return if (todo.isNull) SistemaDeMapa.utmPara(-87.0, 14.0)
        else SistemaDeMapa.utmPara(todo.centre().x, todo.centre().y)
    }

    private fun aMetros(g: Geometry, s: SistemaDeMapa): Geometry = s.proyectar(g)

    private fun aWgs84(g: Geometry, s: SistemaDeMapa): Geometry =
        g.copy().also {
            // isDone false visits every coordinate. isGeometryChanged true, together with
            // geometryChanged(), drops the cached envelope so it matches the new coordinates. Only
            // x and y are rewritten.
            it.apply(object : CoordinateSequenceFilter {
                override fun filter(seq: CoordinateSequence, i: Int) {
                    val geo = s.desproyectar(seq.getX(i), seq.getY(i))
                    seq.setOrdinate(i, 0, geo[0])
                    seq.setOrdinate(i, 1, geo[1])
                }

                override fun isDone(): Boolean = false

                override fun isGeometryChanged(): Boolean = true
            })
            it.geometryChanged()
        }

    /** Las geometrías de una capa, ya en el plano métrico. */
    internal fun enMetros(capa: CapaCarto, s: SistemaDeMapa): List<Pair<GeoFeature, Geometry>> =
        capa.elementos.mapNotNull { f ->
            Geometria.deGeoJson(f.geometryJson)
                ?.let { f to aMetros(it, s) }
        }

    /** Geometría válida para operar: los polígonos inválidos se arreglan con buffer(0). */
    internal fun valida(g: Geometry): Geometry =
        if (g.isValid) g
        else if (g is Polygonal) g.buffer(0.0)  // prueba barata para los polígonos
        else g

    // operaciones de conjuntos
    // -------------------------------------------------------------------------

    // OverlayNG al milímetro; si falla, OverlayNGRobust.
    internal fun op(a: Geometry, b: Geometry, codigo: Int): Geometry =
        runCatching {
            // Code 1 is OverlayNG's intersection, 2 union and 3 difference. Coordinates snap to
            // 1/1000 m, e.g. 512.34567 becomes 512.346.
            OverlayNG.overlay(valida(a), valida(b), codigo, MILIMETRO)
        }.getOrElse {
            // The retry drops the fixed millimetre precision.
            OverlayNGRobust.overlay(valida(a), valida(b), codigo)
        }

    /** Unión al milímetro; si falla, la unión clásica de JTS. */
    internal fun union(geos: List<Geometry>): Geometry {
        if (geos.isEmpty()) return fabrica.createGeometryCollection()
        val todo = fabrica.buildGeometry(geos.map { valida(it) })
        return runCatching {
            UnaryUnionNG.union(todo, MILIMETRO)
        }.getOrElse {
            UnaryUnionOp.union(geos.map { g -> valida(g) }) ?: fabrica.createGeometryCollection()
        }
    }

    /** Se queda con los pedazos de una dimensión del resultado. */
    internal fun deDimension(g: Geometry, dimension: Int): Geometry? {
        // Returns null when nothing of the requested dimension remains.
        if (g.isEmpty) return null
        val partes = (0 until g.numGeometries).map { g.getGeometryN(it) }
            .filter { it.dimension == dimension && !it.isEmpty }
        if (partes.isEmpty()) return null
        return when (dimension) {
            // Multi parts are split, so the result is built from plain polygons or lines.
            2 -> fabrica.buildGeometry(partes.flatMap { p ->
                (0 until p.numGeometries).map { p.getGeometryN(it) } })
            1 -> fabrica.buildGeometry(partes.flatMap { p ->
                (0 until p.numGeometries).map { p.getGeometryN(it) } })
            else -> fabrica.buildGeometry(partes)
        }
    }

    /** El tipo de elemento de la paleta que le toca a una geometría. */
    private fun tipoDeFeature(g: Geometry): String = when (g.dimension) {
        1 -> "linea"
        2 -> "poligono"
        else -> "punto"
    }

    /**
     * El feature con su geometría nueva volviendo al mapa, datos casi
     * intactos: se recalculan el tipo, el área y la longitud.
     */
    internal fun conGeometria(
        f: GeoFeature, metros: Geometry, s: SistemaDeMapa,
        capaId: String, nombreCapa: String, nuevoId: Boolean = false
    ): GeoFeature {
        val wgs = aWgs84(metros, s)
        // A drawn type is kept unless the operation changed the geometry's dimension, for example
        // a polygon clipped down to a line.
        val esPrimitiva = f.tipo in setOf("punto", "linea", "poligono")  // los tipos dibujados se conservan
        // Area in hectares and length in km come from MedidasGeodesicas on the WGS84 geometry, not
        // from the metric plane. A non-polygon result loses areaHa. A non-line result keeps the
        // feature's old longitudKm.
        return f.copy(
            id = if (nuevoId) UUID.randomUUID().toString() else f.id,
            tipo = if (esPrimitiva || wgs.dimension != (Geometria.deGeoJson(f.geometryJson)?.dimension ?: wgs.dimension)) tipoDeFeature(wgs) else f.tipo,
            geometryJson = Geometria.aGeoJson(wgs),
            areaHa = if (wgs.dimension == 2) MedidasGeodesicas.areaHa(wgs) else null,
            longitudKm = if (wgs.dimension == 1) MedidasGeodesicas.perimetroM(wgs) / 1000.0 else f.longitudKm,
            layerId = capaId, layerName = nombreCapa,
        )
    }

    /**
     * La capa resultado: copia de la original con elementos nuevos.
     * El nombre sale libre con el sufijo y los metadatos apuntan el
     * proceso y la capa original.
     */
    private fun nuevaCapa(
        original: CapaCarto, sufijo: String,
        elementos: (capaId: String, nombreCapa: String) -> List<GeoFeature>,
        proceso: String
    ): CapaCarto {
        val id = UUID.randomUUID().toString()
        val nombre = Biblioteca.nombreLibre("${original.nombre} ($sufijo)")
        // The layer id and name exist before the elements are built, so every feature carries
        // them. The caller's lambda runs here, once, so counters it updates are final when
        // nuevaCapa returns.
        val salida = elementos(id, nombre)
        // El tipo de la capa nueva sale de lo que realmente quedó;
        // si quedó mixta, se mantiene el de la original.
        val tipo = if (salida.isEmpty()) original.tipo
        else TipoDeCapa.deducir(salida).let { if (it == TipoDeCapa.MIXTA) original.tipo else it }
        return CapaCarto(
            id = id, nombre = nombre, descripcion = proceso,
            tipo = tipo, origen = OrigenDeCapa.PROCESO,
            claveDeOrigen = "proceso|$id", elementos = salida,
            crsDeOrigen = original.crsDeOrigen,
            crsDescripcion = original.crsDescripcion,
            metadatos = mapOf(
                Idiomas.t("Proceso") to proceso,
                Idiomas.t("Capa original") to original.nombre,
            ),
            // la etiqueta del teléfono sigue a la capa nueva
            etiquetaDelTelefono = original.etiquetaDelTelefono,
            estiloDeEtiquetaDelTelefono = original.estiloDeEtiquetaDelTelefono,
        )
    }

    // los arreglos
    // -------------------------------------------------------------------------

    private fun esLinea(g: Geometry) = g is LineString || g is MultiLineString
    private fun esPoligono(g: Geometry) = g is Polygon || g is MultiPolygon

    /** La unión de todo lo que sirve de recorte o de borrador. */
    private fun areaDe(capa: CapaCarto, s: SistemaDeMapa): Geometry {
        val areas = enMetros(capa, s).map { it.second }.filter { it.dimension == 2 }
        require(areas.isNotEmpty()) {
            Idiomas.conValores("«%s» no tiene polígonos que sirvan de límite.", capa.nombre).toString()
        }
        return union(areas)
    }

    // RECORTAR: lo de la capa que cae adentro del área, piezas partidas.
    fun recortar(capa: CapaCarto, limite: CapaCarto): Resultado {
        val s = sistemaMetrico(listOf(capa, limite))
        val area = areaDe(limite, s)
        var cortados = 0
        var fuera = 0
        val nueva = nuevaCapa(capa, Idiomas.t("recortada"), { cid, cn ->
            enMetros(capa, s).mapNotNull { (f, m) ->
                when {
                    !m.intersects(area) -> { fuera++; null }
                    // A fully covered feature is kept as is, with its id. A cut feature whose
                    // pieces are all of lower dimension is dropped but still counted as cut.
                    area.covers(m) -> conGeometria(f, m, s, cid, cn)
                    else -> {
                        cortados++
                        deDimension(op(m, area, 1), m.dimension)?.let { conGeometria(f, it, s, cid, cn) }
                    }
                }
            }
        }, Idiomas.conValores("Recortada con «%s»", limite.nombre))
        return Resultado(nueva, capa.nombre, capa.id,
            Idiomas.conValores("%s elemento(s) recortados en el borde y %s que quedaban fuera, quitados.", cortados, fuera))
    }

    // BORRAR: lo de la capa menos el área, como máscara.
    fun borrar(capa: CapaCarto, borrador: CapaCarto): Resultado {
        val s = sistemaMetrico(listOf(capa, borrador))
        val area = areaDe(borrador, s)
        var quitados = 0
        var recortados = 0
        var areaQuitada = 0.0
        val nueva = nuevaCapa(capa, Idiomas.conValores("sin «%s»", borrador.nombre), { cid, cn ->
            enMetros(capa, s).mapNotNull { (f, m) ->
                if (!m.intersects(area)) return@mapNotNull conGeometria(f, m, s, cid, cn)
                val resto = deDimension(op(m, area, 3), m.dimension)
                if (resto == null) {
                    // For lines m.area is zero, so only polygons add to the removed area.
                    quitados++
                    areaQuitada += m.area
                    null
                } else {
                    recortados++
                    areaQuitada += m.area - resto.area
                    conGeometria(f, resto, s, cid, cn)
                }
            }
        }, Idiomas.conValores("Sin el espacio de «%s»", borrador.nombre))
        // m² / 10000 = ha, e.g. 25,000 m² → "2.5".
        return Resultado(nueva, capa.nombre, capa.id,
            Idiomas.conValores(
                "%s elemento(s) recortados y %s quitados enteros; %s ha menos.", recortados, quitados, redondo(areaQuitada / 10000)))
    }

    /** Tamaño de la pieza: largo, área o número de puntos según la dimensión. */
    internal fun medida(g: Geometry): Double = when (g.dimension) {
        2 -> g.area
        1 -> g.length
        else -> g.numPoints.toDouble()
    }

    // INTERSECTAR: lo de ambas capas que se solapa. Cada encaje de un
    // elemento con un polígono de la otra capa sale como elemento aparte.
    fun intersectar(capa: CapaCarto, otra: CapaCarto): Resultado {
        val s = sistemaMetrico(listOf(capa, otra))
        val limites = enMetros(otra, s).filter { it.second.dimension == 2 }
        require(limites.isNotEmpty()) {
            Idiomas.conValores("«%s» no tiene polígonos que sirvan de límite.", otra.nombre).toString()
        }
        val indice = STRtree().apply { limites.forEach { insert(it.second.envelopeInternal, it) } }
        val nueva = nuevaCapa(capa, Idiomas.conValores("con «%s»", otra.nombre), { cid, cn ->
            enMetros(capa, s).flatMap { (f, m) ->
                indice.query(m.envelopeInternal).mapNotNull { par ->
                    val lim = (par as Pair<*, *>).second as Geometry
                    // The index matches by bounding box only, so an empty overlay is possible and
                    // is skipped. One feature can yield several pieces, hence the new ids.
                    deDimension(op(m, lim, 1), m.dimension)?.let { conGeometria(f, it, s, cid, cn, nuevoId = true) }
                }
            }
        }, Idiomas.conValores("Intersección con «%s»", otra.nombre))
        return Resultado(nueva, capa.nombre, capa.id,
            Idiomas.conValores("%s pieza(s) en común.", nueva.elementos.size))
    }

    // DISOLVER: unir todo lo que comparte valor en un campo.
    fun disolver(capa: CapaCarto, campo: String?): Resultado {
        val s = sistemaMetrico(listOf(capa))
        // A null or blank field puts every feature in a single group.
        val grupos = enMetros(capa, s).groupBy { (f, _) ->
            if (campo.isNullOrBlank()) ""
            else Simbologia.valorDe(f, CapaCarto.camposDe(f), campo)
        }
        val nueva = nuevaCapa(capa, Idiomas.t("disuelta"), { cid, cn ->
            grupos.mapNotNull { (_, lista) ->
                val u = union(lista.map { p -> p.second })
                deDimension(u, u.dimension)?.let {
                    // The merged feature takes its attributes from the first feature of its group.
                    // For a mixed group, u.dimension is the highest dimension, so lower-dimension
                    // parts are dropped.
                    conGeometria(lista.first().first, it, s, cid, cn, nuevoId = true)
                }
            }
        }, if (campo.isNullOrBlank()) Idiomas.t("Todo en uno") else Idiomas.conValores("Disuelta por «%s»", campo))
        return Resultado(nueva, capa.nombre, capa.id,
            Idiomas.conValores("%s elemento(s) en %s.", capa.elementos.size, nueva.elementos.size))
    }

    // FRANJA (buffer): zona alrededor de cada elemento. Unida, sale
    // una sola zona para toda la capa.
    fun franja(capa: CapaCarto, metros: Double, unir: Boolean = true): Resultado {
        require(metros > 0) { Idiomas.t("La distancia tiene que ser mayor que cero.").toString() }
        val s = sistemaMetrico(listOf(capa))
        val base = enMetros(capa, s)
        // redondo(25.0) is "25.0", which becomes "25". 1500 becomes "1,500".
        val nueva = nuevaCapa(capa, Idiomas.conValores("franja de %s m", redondo(metros).removeSuffix(".0")), { cid, cn ->
            if (unir) {
                // The merged zone uses the attributes of the first feature. With no features, the
                // union is empty and the list stays empty, so first() is never reached.
                val u = union(base.map { it.second.buffer(metros) })
                deDimension(u, 2)?.let {
                    listOf(conGeometria(base.first().first, it, s, cid, cn, nuevoId = true))
                } ?: emptyList()
            } else {
                base.mapNotNull { (f, m) ->
                    deDimension(m.buffer(metros), 2)?.let { conGeometria(f, it, s, cid, cn) }
                }
            }
        }, Idiomas.conValores("Franja de %s m alrededor de «%s»", redondo(metros).removeSuffix(".0"), capa.nombre))
        val area = nueva.elementos.sumOf { it.areaHa ?: 0.0 }
        return Resultado(nueva, capa.nombre, capa.id,
            Idiomas.conValores("%s ha de franja.", redondo(area)))
    }

    // SIMPLIFICAR: Douglas-Peucker en el plano métrico.
    fun simplificar(capa: CapaCarto, toleranciaM: Double): Resultado {
        val s = sistemaMetrico(listOf(capa))
        var antes = 0
        var despues = 0
        val nueva = nuevaCapa(capa, Idiomas.t("simplificada"), { cid, cn ->
            enMetros(capa, s).map { (f, m) ->
                antes += m.numPoints
                // Douglas-Peucker can make polygon rings cross themselves, so the result is
                // repaired. The vertex count after the repair is the one reported.
                val simple = DouglasPeuckerSimplifier.simplify(m, toleranciaM).let { valida(it) }
                despues += simple.numPoints
                conGeometria(f, simple, s, cid, cn)
            }
        }, Idiomas.conValores("Simplificada a %s m", toleranciaM))
        return Resultado(nueva, capa.nombre, capa.id,
            Idiomas.conValores("De %s vértices a %s.", antes, despues))
    }

    // AJUSTAR: traer los vértices cercanos a pegarse con los vecinos.
    fun ajustar(
        capa: CapaCarto, referencias: List<CapaCarto>, toleranciaM: Double,
        entreSi: Boolean = true,
    ): Resultado {
        require(toleranciaM > 0) { Idiomas.t("La tolerancia tiene que ser mayor que cero.").toString() }
        val s = sistemaMetrico(listOf(capa) + referencias)

        val propios = enMetros(capa, s)

        // las geometrías de las otras capas
        val externos = referencias
            .filter { it.id != capa.id }
            .flatMap { r -> enMetros(r, s).map { it.second } }

        var movidos = 0
        val ajustados = mutableListOf<Pair<GeoFeature, Geometry>>()
        // Features are snapped one after another. Earlier ones are compared in their already
        // snapped form, later ones in their original form, and a feature is never compared with
        // itself.
        propios.forEachIndexed { i, (f, g) ->
            // entre sí: también contra los ya ajustados y los que faltan de la propia capa
            val vecinos = if (entreSi) ajustados.map { it.second } + propios.drop(i + 1).map { it.second }
                          else emptyList()
            val contra = externos + vecinos
            val (nueva, n) = ajustarA(g, contra, toleranciaM)
            movidos += n
            ajustados.add(f to valida(nueva))
        }

        val etiqueta = Idiomas.t("ajustada")
        val detalle = Idiomas.conValores("Ajustada a %s m", toleranciaM)
        val nueva = nuevaCapa(capa, etiqueta, { cid, cn ->
            ajustados.map { (f, g) -> conGeometria(f, g, s, cid, cn) }
        }, detalle)
        return Resultado(nueva, capa.nombre, capa.id,
            Idiomas.conValores("%s vértice(s) movidos a menos de %s m.", movidos, toleranciaM))
    }

    /** Aprieta una geometría contra el resto. Devuelve (geometría, movidos). */
    private fun ajustarA(g: Geometry, contra: List<Geometry>, tol: Double): Pair<Geometry, Int> {
        if (contra.isEmpty()) return g to 0
        if (g.dimension == 0 && contra.isEmpty()) return g to 0
        // Neighbours whose box, widened by the tolerance, misses this geometry's box are left out
        // before any distance is measured.
        val cerca = contra.filter { Envelope(it.envelopeInternal).apply { expandBy(tol) }.intersects(g.envelopeInternal) }
        if (cerca.isEmpty()) return g to 0
        // Los polígonos aportan su borde; el resto, la geometría tal cual.
        val objetivos = cerca
            .map { if (it.dimension == 2) it.boundary else it }
        val vertices = cerca.flatMap { c -> c.coordinates.toList() }
        val indice = STRtree().apply {
            objetivos.forEach { insert(it.envelopeInternal, it) }
        }
        var movidos = 0
        val copia = g.copy()
        // Cada vértice va al vértice vecino más cercano dentro de la
        // tolerancia; si no hay, al punto más cercano de un borde.
        copia.apply(object : CoordinateSequenceFilter {
            override fun filter(seq: CoordinateSequence, i: Int) {
                val c = seq.getCoordinate(i)
                // A nearby vertex is preferred over an edge, so shared corners end up at identical
                // coordinates. Candidate vertices include those of polygon neighbours, not only
                // their boundaries.
                val vertice = vertices.filter { it.distance(c) <= tol }.minByOrNull { it.distance(c) }
                val destino = vertice ?: run {
                    val punto = fabrica.createPoint(c)
                    indice.query(Envelope(c).apply { expandBy(tol) })
                        .map { DistanceOp.nearestPoints(it as Geometry, punto)[0] }
                        .filter { it.distance(c) <= tol }
                        .minByOrNull { it.distance(c) }
                } ?: return
                // A vertex already in place is neither rewritten nor counted as moved.
                if (destino.equals2D(c)) return
                seq.setOrdinate(i, 0, destino.x)
                seq.setOrdinate(i, 1, destino.y)
                movidos++
            }

            override fun isDone(): Boolean = false

            override fun isGeometryChanged(): Boolean = true
        })
        copia.geometryChanged()
        return copia to movidos
    }

    // quitar las superposiciones: manda la capa que va antes
    // -------------------------------------------------------------------------

    /**
     * Recorta cada capa contra lo que ya ocupan las capas anteriores de
     * la lista: entre dos polígonos que se pisan, se queda el primero.
     */
    fun quitarSuperposiciones(
        capas: List<CapaCarto>, areaMinimaM2: Double = 1.0,
    ): List<Resultado> {
        val s = sistemaMetrico(capas)
        // The occupied area accumulates across layers and across features of the same layer. An
        // earlier feature in the same layer therefore also wins over a later one.
        var ocupado: Geometry = fabrica.createPolygon()
        return capas.map { capa ->
            var recortados = 0
            var quitados = 0
            var areaQuitada = 0.0
            val nueva = nuevaCapa(capa, Idiomas.t("sin superposiciones"), { cid, cn ->
                enMetros(capa, s).mapNotNull { (f, g) ->
                    if (g.dimension != 2) return@mapNotNull conGeometria(f, g, s, cid, cn)
                    val sana = valida(g)
                    // When the bounding boxes don't meet, the feature cannot overlap and the
                    // overlay is skipped.
                    val resto = if (ocupado.isEmpty || !sana.envelopeInternal.intersects(ocupado.envelopeInternal)) sana
                                else op(sana, ocupado, 3)
                    // This is the area lost to earlier polygons, measured before slivers are
                    // dropped.
                    val pisada = sana.area - resto.area
                    val limpio = deDimension(resto, 2)?.let { sinAstillas(it, areaMinimaM2) }
                    if (limpio == null) {
                        quitados++
                        areaQuitada += pisada
                        return@mapNotNull null
                    }
                    if (pisada > 0.0) {
                        recortados++
                        areaQuitada += pisada
                    }
                    // Only the kept, cleaned shape is added to the occupied area. Dropped slivers
                    // stay free for later features.
                    ocupado = op(ocupado, limpio, 2)
                    conGeometria(f, limpio, s, cid, cn)
                }
            }, Idiomas.t("Sin superposiciones"))
            Resultado(nueva, capa.nombre, capa.id,
                Idiomas.conValores(
            "%s recortado(s), %s quitado(s); %s m\u00b2 superpuestos.",
                    recortados, quitados, redondo(areaQuitada)))
                }
    }

    /**
     * Quita de un polígono múltiple las partes de menos de `minimo` m²;
     * si no queda ninguna, lo deja como estaba.
     */
    internal fun sinAstillas(g: Geometry, minimo: Double): Geometry {
        // Only multi-part polygons are thinned. A single small polygon is never removed here.
        if (g.dimension != 2 || g.numGeometries < 2) return g
        val partes = (0 until g.numGeometries).map { g.getGeometryN(it) }
            .filter { it.area >= minimo }
        // If every part is below the minimum, nothing is removed. Example: parts of 0.4, 0.6 and
        // 250 m² with a 1 m² minimum leave only the 250 m² part.
        return if (partes.isEmpty()) g
               else fabrica.buildGeometry(partes)
    }

    // rellenar huecos: cada uno va al polígono que más lo toca
    // -------------------------------------------------------------------------

    /**
     * Rellena cada hueco uniéndolo al polígono que más lo toca. Con
     * `areaMaximaM2` mayor que cero, solo los huecos de hasta esa área.
     */
    fun rellenarHuecos(
        capas: List<CapaCarto>,
        areaMaximaM2: Double,
        limite: CapaCarto? = null,
    ): List<Resultado> {
        val s = sistemaMetrico(capas + listOfNotNull(limite))
        val geos = capas.associate { c ->
            c.id to enMetros(c, s).map { (f, g) -> f to valida(g) }.toMutableList()
        }

        val areaLimite = limite?.let { areaDe(it, s) }
        val todos = geos.values.flatten().map { it.second }.filter { it.dimension == 2 }
        // An areaMaximaM2 of zero or less fills gaps of any size.
        val candidatos = huecos(todos, limite = areaLimite)
            .filter { areaMaximaM2 <= 0 || it.area <= areaMaximaM2 }
        val rellenados = capas.associate { it.id to 0 }.toMutableMap()
        var area = 0.0
        // Each gap is widened by 5 cm before measuring contact. A polygon that only touches the
        // gap along an edge shares a line with it, and a line has zero area. Overlapping the
        // widened gap turns that shared edge into a thin strip of measurable area, so the longest
        // shared edge wins.
        candidatos.forEach { hueco ->
            val toque = hueco.buffer(0.05)

            var mejor: Triple<String, Int, Double>? = null  // capa, índice, contacto en m²
            geos.forEach { (capaId, lista) ->
                lista.forEachIndexed { i, (_, g) ->
                    if (g.dimension != 2) return@forEachIndexed

                    if (!g.envelopeInternal.intersects(toque.envelopeInternal)) return@forEachIndexed
                    val contacto = runCatching { op(toque, g, 1).area }.getOrDefault(0.0)
                    // The polygon with the largest contact area gets the gap. Because the test is
                    // strictly greater, a tie goes to the first layer and feature visited. Contact
                    // of 1e-9 m² or less counts as no contact.
                    if (contacto > (mejor?.third ?: 1e-9)) mejor = Triple(capaId, i, contacto)
                }
            }
            // A gap that no polygon touches stays unfilled and adds nothing to the reported area.
            val m = mejor ?: return@forEach   // nadie toca: este hueco se queda
            val (capaIdElegida, i, _) = m
            val lista = geos.getValue(capaIdElegida)

            val (f, g) = lista[i]
            // Replacing the entry in the mutable list means later gaps measure contact against the
            // already enlarged polygon. The gaps themselves were computed once, before any
            // filling.
            lista[i] = f to op(g, hueco, 2)
            rellenados[capaIdElegida] = rellenados.getValue(capaIdElegida) + 1

            // This total covers every layer, so each layer's Resultado reports the same figure.
            area += hueco.area
        }
        return capas.map { capa ->
            val nueva = nuevaCapa(capa, Idiomas.t("sin huecos"), { cid, cn ->
                geos.getValue(capa.id).map { (f, g) ->
                    conGeometria(f, g, s, cid, cn)
                }
            }, Idiomas.t("Sin huecos"))
            Resultado(nueva, capa.nombre, capa.id,
                Idiomas.conValores("%s hueco(s) rellenados (%s m\u00b2 en total entre todas las capas).",
            rellenados.getValue(capa.id), redondo(area)))
        }
    }

    /**
     * Limpia cada pieza por separado: arregla las geometrías inválidas y
     * quita las astillas de menos de `areaMinimaM2`, sin acercarla a sus
     * vecinas.
     */
    fun limpiar(capa: CapaCarto, areaMinimaM2: Double = 1.0): Resultado {
        val s = sistemaMetrico(listOf(capa))
        var arregladas = 0
        var quitadas = 0
        val nueva = nuevaCapa(capa, Idiomas.t("limpia"), { cid, cn ->
            enMetros(capa, s).mapNotNull { (f, g) ->
                if (g.dimension != 2) return@mapNotNull conGeometria(f, g, s, cid, cn)
                // Invalid geometries are counted before repair. A repair that leaves nothing drops
                // the feature.
                if (!g.isValid) arregladas++
                val sana = valida(g)
                val depurada = sinAstillas(sana, areaMinimaM2)
                if (depurada.numGeometries != sana.numGeometries) {
                    quitadas += sana.numGeometries - depurada.numGeometries
                }
                if (depurada.isEmpty) return@mapNotNull null
                conGeometria(f, depurada, s, cid, cn)
            }
        }, Idiomas.t("Limpia"))
        return Resultado(nueva, capa.nombre, capa.id,
            Idiomas.conValores("%s geometría(s) arregladas y %s astilla(s) quitadas.", arregladas, quitadas))
    }

    // revisar: leer el caos sin tocar nada
    // -------------------------------------------------------------------------

    /**
     * Los huecos entre los polígonos: lo que queda del límite fuera de la
     * unión si hay límite, o los anillos interiores de la unión si no.
     */
    private fun huecos(todos: List<Geometry>, limite: Geometry?): List<Geometry> {
        if (todos.isEmpty()) return emptyList()
        val u = union(todos)
        val internos = (if (limite != null) {
            deDimension(op(limite, u, 3), 2)
        } else {
            // sin límite, todo lo que ellos encierran es hueco
            val ext = (0 until u.numGeometries).map { u.getGeometryN(it) }
                .filterIsInstance<Polygon>()
            // Any interior ring of the union counts as a gap, including a hole inside a single
            // polygon.
            val rings = ext.flatMap { poli ->
                (0 until poli.numInteriorRing).map {
                    fabrica.createPolygon(poli.getInteriorRingN(it).coordinates)
                }
            }
            rings.takeIf { it.isNotEmpty() }?.let { fabrica.buildGeometry(it) }
        }) ?: return emptyList()

        // Pieces of 1e-4 m² (1 cm²) or less are dropped.
        return (0 until internos.numGeometries).map { internos.getGeometryN(it) }
            .filter { it.area > 1e-4 }   // fuera las costuras diminutas
    }

    // -------------------------------------------------------------------------
    // ARREGLAR TODO EL CAOS: ajustar, quitar superposiciones, rellenar huecos y limpiar
    // -------------------------------------------------------------------------

    /** Qué se encontró en el caos, antes de tocar un vértice. */
    data class Diagnostico(
        val superposiciones: Int,
        val areaSuperpuestaM2: Double,
        val huecos: Int,
        val areaDeHuecosM2: Double,
        val invalidas: Int,
        val astillas: Int,
    ) {
        val limpio get() = superposiciones == 0 && huecos == 0 && invalidas == 0 && astillas == 0

        fun lineas(): List<String> = listOf(
            Idiomas.conValores("Superposiciones: %s (%s m²)", superposiciones, redondo(areaSuperpuestaM2)),
            Idiomas.conValores("Huecos entre polígonos: %s (%s m²)", huecos, redondo(areaDeHuecosM2)),
            Idiomas.conValores("Geometrías inválidas: %s", invalidas),
            Idiomas.conValores("Astillas de menos de 1 m²: %s", astillas),
        )
    }

    /** El caos contado, en el plano métrico. */
    fun revisar(capas: List<CapaCarto>, limite: CapaCarto? = null): Diagnostico {
        val s = sistemaMetrico(capas + listOfNotNull(limite))
        val todos = capas.flatMap { enMetros(it, s) }.map { p -> p.second }
            .filter { it.dimension == 2 }
        // Invalid geometries are counted before repair. Overlaps, gaps and slivers are measured on
        // the repaired ones.
        val invalidas = todos.count { !IsValidOp(it).isValid }
        val reparadas = todos.map { valida(it) }
        val indice = STRtree().apply { reparadas.forEachIndexed { i, g -> insert(g.envelopeInternal, i) } }
        var superp = 0
        var areaSuperp = 0.0
        // Each pair is measured once: j > i skips the polygon itself and pairs already done.
        // Overlaps of 0.01 m² or less are ignored.
        reparadas.forEachIndexed { i, g ->
            indice.query(g.envelopeInternal).map { it as Int }.filter { it > i }.forEach { j ->
                val pisado = runCatching { op(g, reparadas[j], 1).area }.getOrDefault(0.0)

                if (pisado > 0.01) { superp++; areaSuperp += pisado }
            }
        }
        val h = huecos(reparadas, limite?.let { areaDe(it, s) })
        // Unlike sinAstillas, this counts parts under 1 m² in single polygons too.
        val astillas = reparadas.sumOf { g ->
            (0 until g.numGeometries).count { g.getGeometryN(it).area < 1.0 }
        }
        return Diagnostico(superp, areaSuperp, h.size, h.sumOf { it.area }, invalidas, astillas)
    }

    /**
     * Arregla la topología de las capas elegidas: ajusta cada una contra
     * las demás y el límite, quita las superposiciones, rellena los huecos
     * y limpia; el comprobante es el diagnóstico final.
     */
    fun arreglarTopologia(
        capas: List<CapaCarto>,
        toleranciaM: Double,
        huecoMaximoM2: Double,
        limite: CapaCarto? = null,
    ): List<Resultado> {
        val ajustadas = capas.map { c ->
            ajustar(c, referencias = capas.filter { it.id != c.id } + listOfNotNull(limite), toleranciaM).capa
        }
        val sinSuperposiciones = quitarSuperposiciones(ajustadas).map { it.capa }
        val conHuecos = rellenarHuecos(
            sinSuperposiciones,
            areaMaximaM2 = huecoMaximoM2, limite = limite).map { it.capa }
        // The diagnosis is taken after gaps are filled but before limpiar. The same text goes to
        // every layer.
        val diagnostico = revisar(conHuecos, limite)
        // Pairing by position relies on each step returning one layer per input, in the same
        // order.
        return capas.zip(conHuecos).map { (original, principal) ->
            val limpia = limpiar(principal).capa
            // The name replaces the suffixes added by the intermediate steps. The features.
            // layerName follows it, while the id stays that of the cleaned layer.
            val nueva = limpia.copy(
                nombre = Biblioteca.nombreLibre("${original.nombre} (${Idiomas.t("topología arreglada")})"),
                descripcion = Idiomas.t("Topología arreglada"),
                metadatos = limpia.metadatos + (Idiomas.t("Proceso") to Idiomas.t("Topología arreglada")),
            ).let { capa ->
                capa.copy(elementos = capa.elementos.map { it.copy(layerName = capa.nombre) })
            }
            Resultado(nueva, original.nombre, original.id, diagnostico.lineas().joinToString("; "))
        }
    }
}
