package com.belleno.escritorio.cartostudio.preparacion

import com.belleno.escritorio.cartostudio.composicion.MedidasGeodesicas
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.datos.OrigenDeCapa
import com.belleno.escritorio.cartostudio.datos.TipoDeCapa
import com.belleno.escritorio.ui.Idiomas
import com.talbetec.data.GeoFeature
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.operation.distance.DistanceOp

/**
 * La preparación de capas para mediciones, en dos pasos:
 *
 *  - [diagnosticar] mide y no toca nada.
 *  - [preparar] ajusta cada capa según su papel y guarda el resultado
 *    como una CAPA NUEVA (`"… (ajustada)"`) de origen PROCESO. La
 *    original queda intacta.
 */
object Preparacion {

    /** Papeles cuyas capas son poligonales. */
    private val POLIGONALES = setOf(
        Papel.LIMITE_INTERIOR, Papel.REGIONAL, Papel.ZONA, Papel.COBERTURA,
    )

    /** Orden en que se ajustan las capas según su papel. */
    private val ORDEN = listOf(
        Papel.LIMITE,
        Papel.LIMITE_INTERIOR,
        Papel.REGIONAL,
        Papel.ZONA,
        Papel.COBERTURA,
        Papel.LINEA_DE_BORDE,
        Papel.LINEAS,
        Papel.PUNTOS,
        Papel.COPIA,
        Papel.SIN_TOCAR,
    )

    // ─────────────────────────── DIAGNÓSTICO ───────────────────────────

    /** Mide las capas (sin ráster) y nada más: ni borra, ni ajusta, ni crea. */
    fun diagnosticar(
        capas: List<CapaCarto>,
        crit: Criterios = Criterios(),
    ): Diagnostico {
        // Raster layers are never measured.
        val m = CapasEnMetros(capas.filter { it.raster == null })
        return Diagnostico(papelesCon(m, crit).map { medir(m, it, crit) })
    }

    /** Deducción automática + sus correcciones ([Criterios.papeles]). */
    fun papelesCon(m: CapasEnMetros, crit: Criterios): List<PapelDeCapa> =
        Papeles.deducir(m, crit.papeles).map { p ->
            val lim = crit.limites[p.capaId]
            // A layer marked as not to be touched ignores any chosen limit, because that branch is
            // checked first.
            when {
                // Capas que pediste no tocar.
                p.capaId in crit.sinTocar -> p.copy(
                    papel = Papel.SIN_TOCAR,
                    motivo = Idiomas.t("Pediste no tocarla."),
                    porElTecnico = true,
                )
                // Un límite elegido por ti en lugar del deducido.
                lim != null && lim != p.capaId -> p.copy(
                    dentroDe = lim,
                    porElTecnico = true,
                )
                else -> p
            }
        }

    private fun medirCon(
        capas: List<CapaCarto>,
        papeles: List<PapelDeCapa>,
        crit: Criterios,
        tolerancias: Map<String, Tolerancia.Deduccion?>,
    ): Diagnostico {
        val m = CapasEnMetros(capas.filter { it.raster == null })
        // Roles whose layer no longer exists among the measured layers are dropped.
        return Diagnostico(
            papeles.filter { p -> m.capas.any { it.id == p.capaId } }
                .map { medir(m, it, crit, tolerancias[it.capaId]) }
        )
    }

    // ─────────────────────────── AYUDANTES ───────────────────────────

    /**
     * Geometría de una capa referenciada: la ya AJUSTADA en esta
     * corrida si existe; si no, la de la capa tal cual. `null` si
     * queda vacía.
     */
    private fun geometriaDe(
        m: CapasEnMetros,
        id: String?,
        ajustadas: Map<String, List<Geometry?>> = emptyMap(),
    ): Geometry? {
        id ?: return null
        // Once a layer is in ajustadas, its answer comes from there even if it is empty. Only the
        // polygonal parts are used. It never falls back to the original geometry, so an adjusted
        // layer that lost its polygons gives null.
        ajustadas[id]?.let { gs ->
            val f = gs.filterNotNull()
            val poli = Metrico.poligonal(
                Metrico.union(f.filter { it.dimension == 2 })
            )
            return poli.takeIf { !it.isEmpty }
        }
        return m.union(id).takeIf { !it.isEmpty }
    }

    /**
     * El DOMINIO de una capa: su límite menos la capa excluida
     * ([PapelDeCapa.excepto]), si la hay.
     */
    private fun dominioDe(
        m: CapasEnMetros,
        p: PapelDeCapa,
        ajustadas: Map<String, List<Geometry?>> = emptyMap(),
    ): Geometry? {
        // With no dentroDe there is no domain. If the excluded layer is missing or empty, the
        // domain is the whole limit.
        val limite = geometriaDe(m, p.dentroDe, ajustadas) ?: return null
        val fuera = geometriaDe(m, p.excepto, ajustadas) ?: return limite
        return Metrico.poligonal(Metrico.diferencia(limite, fuera))
    }

    private fun haDe(g: Geometry, m: CapasEnMetros): Double =
        if (g.isEmpty) 0.0
        else MedidasGeodesicas.areaHa(Metrico.aWgs84(g, m.sistema))

    // ─────────────────────────── MEDIR ───────────────────────────

    private fun medir(
        m: CapasEnMetros,
        p: PapelDeCapa,
        crit: Criterios,
        /** La tolerancia ya deducida para esta capa en este ciclo. */
        tolUsada: Tolerancia.Deduccion? = null,
    ): Revision {
        val capa = m.capa(p.capaId)
        val geos = m.geometrias(capa.id)
        // Each feature is parsed again from its GeoJSON. Features that do not parse, and
        // geometries that are not polygons, are not counted as invalid.
        val invalidas = capa.elementos.count { f ->
            (Geometria.deGeoJson(f.geometryJson)
                ?.let { it.dimension == 2 && !it.isValid } == true)
        }
        // The diagnosis measures against the limit as it is, with no adjusted geometry. After
        // preparation, the ids point to the replaced layers, so the new limit is used instead.
        val limite = geometriaDe(m, p.dentroDe)

        return when (p.papel) {

            Papel.COBERTURA, Papel.ZONA, Papel.REGIONAL, Papel.LIMITE_INTERIOR -> {
                // Only COBERTURA subtracts the excluded layer. The other polygonal roles are
                // measured against the bare limit.
                val dominio =
                    if (p.papel == Papel.COBERTURA) dominioDe(m, p) else limite
                val u = m.union(capa.id)
                // 1) SE SALE: lo que queda fuera del dominio.
                val fuera = dominio?.let {
                    Metrico.partes(
                        Metrico.poligonal(Metrico.diferencia(u, it))
                    ).filter { g -> Metrico.cuenta(g) }
                } ?: emptyList()
                // 2) HUECOS (solo cobertura): lo del dominio que la capa
                //    no cubre.
                val huecos = (if (p.papel != Papel.COBERTURA) emptyList<Geometry>()
                    else dominio?.let {
                        // With no domain, the gaps are taken from the layer's own interior holes
                        // rather than from the domain.
                        Metrico.partes(
                            Metrico.poligonal(Metrico.diferencia(it, u))
                        )
                    } ?: Ajustes.agujeros(u)).filter { Metrico.cuenta(it) }
                // 3) ENCIMAS entre las geometrías de la capa.
                val encimas = if (p.papel == Papel.REGIONAL ||
                    p.papel == Papel.LIMITE_INTERIOR
                ) emptyList() else encimasDe(geos)
                // Franjas alargadas de hasta 15 m de ancho: sus anchos
                // sirven para deducir la tolerancia.
                val finos = (fuera + huecos + encimas).filter {
                    // Only long, narrow strips count: elongation of at least 20 and width of no
                    // more than 15 m. Wide or compact pieces do not affect the deduced tolerance.
                    Metrico.alargamiento(it) >= 20.0 && Metrico.ancho(it) <= 15.0
                }.map { Metrico.ancho(it) }
                // La tolerancia ya usada, la fijada en los criterios o la
                // deducida; ninguna para REGIONAL.
                val regional = p.papel == Papel.REGIONAL
                // The whole elvis chain belongs to the else branch, so REGIONAL always gets a null
                // tolerance. Otherwise the order is: the tolerance passed in from an earlier pass,
                // then the fixed one from the criteria, then a deduced one.
                val tol = if (regional) null else tolUsada
                    ?: crit.tolerancia?.let {
                        Tolerancia.Deduccion(it, Idiomas.t("La fijaste t\u00fa."))
                    }
                    ?: Tolerancia.deducir(geos, dominio, finos)
                // Los huecos más finos que anchoMax son astillas; el resto,
                // huecos reales.
                val anchoMax = crit.anchoMaximoDeAstilla
                    ?: tol?.anchoDeAstilla ?: Tolerancia.anchoDeAstilla(0.5)
                // Gaps narrower than anchoMax, judged together with the minimum area, are slivers.
                // Everything else is kept as a real gap.
                val (astillas, reales) = huecos.partition { h ->
                    Ajustes.esAstilla(h, anchoMax, crit.areaMinimaM2)
                }
                Revision(capa, p, Medidas(
                    fueraM2 = fuera.sumOf { it.area },
                    piezasFuera = fuera.size,
                    astillas = astillas.size,
                    astillasM2 = astillas.sumOf { it.area },
                    huecosReales = reales.size,
                    huecosRealesM2 = reales.sumOf { it.area },
                    encimas = encimas.size,
                    encimasM2 = encimas.sumOf { it.area },
                    invalidas = invalidas,
                    areaHa = geos.filter { it.dimension == 2 }
                        .sumOf { haDe(it, m) },
                    dominioHa = if (p.papel == Papel.COBERTURA &&
                        dominio != null) haDe(dominio, m) else null,
                ), tol)
            }

            Papel.LINEA_DE_BORDE -> {
                val borde = limite?.boundary
                val d = borde?.let { Tolerancia.distanciasAlBorde(geos, it, 15.0) }
                    ?: emptyList()
                // Los vértices que ya están sobre el lindero no cuentan.
                val cerca = d.filter { it > 0.001 }
                val tol = tolUsada ?: toleranciaDeLinea(cerca, crit)
                // Length outside is the total length minus the length inside the limit. For
                // example, 120 m total with 100 m inside gives 20 m. The result is clamped at zero
                // so a tiny negative remainder never counts.
                val fuera = if (limite == null) 0.0 else geos.sumOf { g ->
                    (g.length - Metrico.lineal(Metrico.interseccion(g, limite)).length)
                        .coerceAtLeast(0.0)
                }
                Revision(capa, p, Medidas(
                    largoFueraM = fuera,
                    verticesCercaDelBorde = cerca.count { it <= tol.metros },
                ), tol)
            }

            Papel.LINEAS -> {
                val hasta = hastaDeLineas(crit)
                val fuera = if (limite == null) 0.0 else geos.sumOf { g ->
                    (g.length - Metrico.lineal(Metrico.interseccion(g, limite)).length)
                        .coerceAtLeast(0.0)
                }
                // Extremos que quedan cerca del lindero sin llegar.
                val extremos = limite?.let {
                    extremosCerca(geos, it.boundary, hasta)
                } ?: 0
                Revision(capa, p, Medidas(
                    // Lo que sale del límite solo cuenta si se pidió
                    // recortar esta capa (Criterios.recortarLineas).
                    largoFueraM = if (capa.id in crit.recortarLineas)
                        fuera else 0.0,
                    extremosCerca = extremos,
                ), Tolerancia.Deduccion(hasta, Idiomas.t(
                    "Los extremos que quedan a esta distancia del lindero se llevan a \u00e9l."
                )))
            }

            Papel.PUNTOS -> {
                val fuera = limite?.let { g ->
                    geos.count { !g.covers(it) }
                } ?: 0
                Revision(capa, p, Medidas(puntosFuera = fuera), null)
            }

            Papel.LIMITE -> Revision(capa, p, Medidas(
                invalidas = invalidas,
                areaHa = haDe(m.union(capa.id), m),
            ), null)

            Papel.COPIA, Papel.SIN_TOCAR -> Revision(capa, p, Medidas(), null)
        }
    }

    /** Solapes entre los polígonos de una misma capa. */
    private fun encimasDe(geos: List<Geometry>): List<Geometry> {
        val polis = geos.filter { it.dimension == 2 }
        val out = mutableListOf<Geometry>()
        // Every pair is compared, which is quadratic in the number of polygons. The envelope test
        // skips pairs that cannot touch. An area shared by three polygons is reported once per
        // pair.
        for (i in polis.indices) for (j in i + 1 until polis.size) {
            if (!polis[i].envelopeInternal
                    .intersects(polis[j].envelopeInternal)) continue
            out += Metrico.partes(
                Metrico.poligonal(
                    Metrico.interseccion(polis[i], polis[j])
                )
            ).filter { Metrico.cuenta(it) }
        }
        return out
    }

    /** Tolerancia de una LÍNEA DE BORDE: la fijada en los criterios o,
     *  si no, la que sale del percentil 90 de las distancias al lindero. */
    private fun toleranciaDeLinea(
        distancias: List<Double>, crit: Criterios,
    ): Tolerancia.Deduccion {
        crit.tolerancia?.let {
            return Tolerancia.Deduccion(it, Idiomas.t("La fijaste t\u00fa."))
        }
        if (distancias.isEmpty()) {
            return Tolerancia.Deduccion(Tolerancia.SI_YA_COINCIDEN_M, Idiomas.t("Ya va por el lindero."))
        }
        val orden = distancias.sorted()
        // Takes the element at index ((n − 1) · 0.9) rounded down, not an interpolated percentile.
        // With 11 distances that is index 9, the tenth smallest. With 5 distances it is index 3.
        val p90 = orden[((orden.size - 1) * 0.9).toInt()]
        // The tolerance is p90 plus 20 %, kept between 1 cm and 15 m and rounded to centimetres.
        // For example, p90 = 0.42 m gives 0.504, which becomes 0.50 m.
        val tol = ((p90 * 1.2).coerceIn(0.01, 15.0))
            .let { Math.round(it * 100.0) / 100.0 }
        return Tolerancia.Deduccion(tol, Idiomas.conValores(
            "Casi todos sus v\u00e9rtices van a menos de %s m del lindero.",
            m(p90)))
    }

    /**
     * Hasta qué distancia del lindero se llevan los extremos de las
     * LÍNEAS: `extenderLineasM` si se dio; si no, la tolerancia con un
     * mínimo de 1 m.
     */
    private fun hastaDeLineas(crit: Criterios): Double =
        crit.extenderLineasM ?: maxOf(crit.tolerancia ?: 0.0, 1.0)

    private fun extremosCerca(
        geos: List<Geometry>, borde: Geometry, hasta: Double,
    ): Int {
        var n = 0
        for (g in geos) {
            for (l in Metrico.partes(g).filterIsInstance<LineString>()) {
                for (p in listOf(l.startPoint, l.endPoint)) {
                    val d = DistanceOp.distance(borde, p)
                    // Endpoints within 1e-6 m already lie on the boundary and are not counted.
                    if (d > 1e-6 && d <= hasta) n++
                }
            }
        }
        return n
    }

    // ─────────────────────────── LIMPIAR ───────────────────────────

    /**
     * Ajusta cada capa según su papel, crea las capas `"… (ajustada)"`
     * donde hubo cambios y vuelve a medir el resultado.
     *
     * [avisar] recibe el paso en curso.
     */
    fun preparar(
        capas: List<CapaCarto>,
        crit: Criterios = Criterios(),
        avisar: (String) -> Unit = {},
    ): Resultado {
        avisar(Idiomas.t("Reconociendo las capas"))
        val antes = diagnosticar(capas, crit)
        // Uses the same raster filter as diagnosticar, so the revision ids exist in m.
        val m = CapasEnMetros(capas.filter { it.raster == null })
        val ajustadas = LinkedHashMap<String, List<Geometry?>>()
        val resultados = LinkedHashMap<String, ResultadoDeCapa>()

        // En el orden de ORDEN: las capas de las que dependen otras se
        // ajustan antes y entregan su geometría ya ajustada.
        for (r in antes.revisiones.sortedBy { ORDEN.indexOf(it.papel.papel) }) {
            avisar(Idiomas.conValores("Ajustando \u00ab%s\u00bb", r.capa.nombre))
            val p = r.papel
            // A layer with no entries in m.elementos is treated as having no elements.
            val elems = m.elementos[r.capa.id] ?: emptyList()
            val geos = elems.map { it.second }
            val etiquetas = elems.map { (f, _) -> etiquetaDe(f) }
            // La tolerancia del diagnóstico, o la de los criterios, o 0,5 m.
            val tol = r.tolerancia?.metros ?: crit.tolerancia ?: 0.5

            // ORDEN puts the limits first, so dependent layers are cut against the limit as
            // already adjusted in this run.
            val limite = geometriaDe(m, p.dentroDe, ajustadas)
            val cuenta = Cuenta()
            // A null result means nothing is written for this layer. The roles that need a limit
            // return null when it is missing.
            val bruta: List<Geometry?>? = when (p.papel) {
                Papel.COBERTURA -> Ajustes.cobertura(
                    geos, dominioDe(m, p, ajustadas), tol,
                    conAncho(crit, r), etiquetas, cuenta = cuenta)
                Papel.ZONA -> Ajustes.zona(
                    geos, limite, tol,
                    conAncho(crit, r), etiquetas, cuenta)
                Papel.REGIONAL -> limite?.let { Ajustes.recortar(geos, it, cuenta) }
                Papel.LIMITE_INTERIOR -> limite?.let {
                    Ajustes.limiteInterior(geos, it, tol, cuenta) }
                Papel.LINEA_DE_BORDE -> limite?.let {
                    Ajustes.lineaDeBorde(geos, it, tol, cuenta) }
                Papel.LINEAS -> Ajustes.lineas(
                    geos, limite, hastaDeLineas(crit),
                    r.capa.id in crit.recortarLineas, cuenta)
                Papel.PUNTOS -> Ajustes.puntos(
                    geos, limite,
                    r.capa.id in crit.quitarPuntosFuera, cuenta)
                Papel.LIMITE ->
                    if (r.medidas.invalidas > 0) geos.map { Metrico.poligonal(it) }
                    else null // sin geometrías inválidas: tal cual.
                Papel.COPIA, Papel.SIN_TOCAR -> null
            }
            // A las capas poligonales se les quitan los lados cortos.
            val salida = bruta?.let {
                // LIMITE is not in POLIGONALES, so its short sides are kept.
                if (p.papel in POLIGONALES) Metrico.sinLadosCortos(it)
                else it
            }
            // The adjusted geometry is stored even when no new layer is created. Later layers
            // still read it as their limit or domain.
            salida?.let { ajustadas[r.capa.id] = it }
            // Un LIMITE solo crea capa cuando tenía geometrías inválidas.
            val cambio = salida != null && (cuenta.cambio ||
                (p.papel == Papel.LIMITE && r.medidas.invalidas > 0))
            val nueva = if (cambio) {
                // cambio is only true when salida is non-null.
                capaNueva(r.capa, elems, salida!!, m, r, cuenta)
            } else null
            resultados[r.capa.id] = ResultadoDeCapa(
                revision = r,
                nueva = nueva,
                cuenta = cuenta,
                hecho = hecho(r, cuenta, tol, cambio),
            )
        }

        avisar(Idiomas.t("Comprobando el resultado"))
        // Keeps the input order. Each layer that got a new version is replaced by it.
        val sustituidas = capas.map { c -> resultados[c.id]?.nueva ?: c }
        val idNuevo = capas.associate { c ->
            c.id to (resultados[c.id]?.nueva?.id ?: c.id)
        }

        // Ids that are not in the input keep their own value.
        fun nuevo(id: String?): String? = id?.let { idNuevo[it] ?: it }

        // Papeles y tolerancias referidos a las capas ya sustituidas,
        // para medir el resultado.
        val papelesNuevos = antes.revisiones.map { r ->
            val s = nuevo(r.capa.id)!!
            r.papel.copy(
                capaId = s,
                dentroDe = nuevo(r.papel.dentroDe),
                excepto = nuevo(r.papel.excepto),
                copiaDe = nuevo(r.papel.copiaDe),
            )
        }
        // The revision tolerances are reused under the new ids. This way the result is measured
        // with the same tolerance, not one re-deduced from the adjusted geometry.
        val tolerancias = antes.revisiones.associate { r ->
            nuevo(r.capa.id)!! to r.tolerancia
        }
        // The roles from the first pass are reused, not deduced again, so before and after stay
        // comparable layer by layer.
        val despues = medirCon(sustituidas, papelesNuevos, crit, tolerancias)
        val porIdDespues = despues.revisiones.associateBy { it.capa.id }

        return Resultado(
            capas = antes.revisiones.map { r ->
                val res = resultados.getValue(r.capa.id)
                // Null when the layer was not measured again.
                val dd = porIdDespues[idNuevo.getValue(r.capa.id)]
                res.copy(despues = dd?.medidas)
            },
            antes = antes,
        )
    }

    /**
     * Si no fijaste [Criterios.anchoMaximoDeAstilla], usa el ancho de
     * astilla deducido para la capa.
     */
    private fun conAncho(crit: Criterios, r: Revision): Criterios =
        if (crit.anchoMaximoDeAstilla != null) crit
        else crit.copy(anchoMaximoDeAstilla = r.tolerancia?.anchoDeAstilla)

    /** La etiqueta de una entidad: nombre, capa y atributos, separados
     *  por `" | "`. */
    private fun etiquetaDe(f: GeoFeature): String = buildString {
        append(f.nombre).append(" | ").append(f.layerName)
        CapaCarto.camposDe(f).values.forEach { append(" | ").append(it) }
    }

    private fun capaNueva(
        original: CapaCarto,
        elems: List<Pair<GeoFeature, Geometry>>,
        salida: List<Geometry?>,
        m: CapasEnMetros,
        r: Revision,
        cuenta: Cuenta,
    ): CapaCarto {
        val idNueva = UUID.randomUUID().toString()
        val nombre = Biblioteca.nombreLibre(
            original.nombre + " (" + Idiomas.t("ajustada") + ")")
        // salida is aligned by index with elems. A null entry, or a missing index, drops that
        // feature from the new layer.
        val nuevos = elems.mapIndexedNotNull { i, (f, _) ->
            val g = salida.getOrNull(i) ?: return@mapIndexedNotNull null
            // The geometry goes back to WGS84 before it is written as GeoJSON and measured
            // geodesically. Polygons get a new area and lines a new length. Points keep their
            // stored values.
            val wgs = Metrico.aWgs84(g, m.sistema)
            f.copy(
                geometryJson = Geometria.aGeoJson(wgs),
                areaHa = if (wgs.dimension == 2)
                    MedidasGeodesicas.areaHa(wgs) else f.areaHa,
                longitudKm = if (wgs.dimension == 1)
                    MedidasGeodesicas.perimetroM(wgs) / 1000.0
                else f.longitudKm,
                layerId = idNueva,
                layerName = nombre,
            )
        }
        val proceso = Idiomas.t("Preparaci\u00f3n autom\u00e1tica")
        return CapaCarto(
            id = idNueva,
            nombre = nombre,
            descripcion = proceso + ": " +
                Idiomas.t(r.papel.papel.nombre).lowercase(Locale.ROOT),
            tipo = if (nuevos.isEmpty()) original.tipo
                // Si la deducción da MIXTA, se conserva el tipo original.
                else TipoDeCapa.deducir(nuevos).let {
                    // A MIXTA result is never stored. The original type stays.
                    if (it == TipoDeCapa.MIXTA) original.tipo else it
                },
            origen = OrigenDeCapa.PROCESO,
            claveDeOrigen = "proceso|$idNueva",
            elementos = nuevos,
            crsDeOrigen = original.crsDeOrigen,
            crsDescripcion = original.crsDescripcion,
            metadatos = mapOf(
                Idiomas.t("Proceso") to proceso,
                Idiomas.t("Capa original") to original.nombre,
                Idiomas.t("Papel") to Idiomas.t(r.papel.papel.nombre),
                Idiomas.t("Tolerancia") to (r.tolerancia
                    ?.let { Preparacion.m(it.metros) + " m" } ?: "\u2014"),
            ),
            etiquetaDelTelefono = original.etiquetaDelTelefono,
            estiloDeEtiquetaDelTelefono = original.estiloDeEtiquetaDelTelefono,
        )
    }

    /** Qué dice el panel de una capa después de arreglada. */
    private fun hecho(
        r: Revision, c: Cuenta, tol: Double, cambio: Boolean,
    ): List<String> = buildList {
        if (!cambio) {
            // Only shown when nothing changed. Untouched roles get their own wording.
            add(if (r.papel.papel == Papel.COPIA || r.papel.papel == Papel.SIN_TOCAR)
                Idiomas.t("No se toca.")
            else Idiomas.t("Est\u00e1 bien: no hizo falta cambiar nada."))
        }
        if (c.verticesPegados > 0) {
            add(Idiomas.conValores(
                "%s v\u00e9rtice(s) pegados al lindero o a sus vecinos (tolerancia %s m).",
                c.verticesPegados, m(tol)))
        }
        // Areas up to 0.01 m² and lengths up to 1 mm are too small to report.
        if (c.fueraQuitadoM2 > 0.01) {
            add(Idiomas.conValores("%s m\u00b2 que sal\u00edan del l\u00edmite, quitados.",
                m(c.fueraQuitadoM2)))
        }
        if (c.duplicadosQuitados > 0) {
            add(Idiomas.conValores("%s pol\u00edgono(s) repetidos, quitados.",
                c.duplicadosQuitados))
        }
        if (c.encimasResueltas > 0) {
            add(Idiomas.conValores("%s encima(s) resueltas (%s m\u00b2).",
                c.encimasResueltas, m(c.encimasResueltasM2)))
        }
        if (c.huecosRellenados > 0) {
            add(Idiomas.conValores("%s hueco(s) fino(s) rellenados con el vecino (%s m\u00b2).",
                c.huecosRellenados, m(c.huecosRellenadosM2)))
        }
        if (c.repartidosPorLineaMedia > 0) {
            add(Idiomas.conValores("%s trozo(s) repartidos entre los vecinos que los tocan.",
                c.repartidosPorLineaMedia))
        }
        if (c.partesPasadas > 0) {
            add(Idiomas.conValores("%s parte(s) sueltas pasadas al vecino que las toca.",
                c.partesPasadas))
        }
        if (c.migasQuitadas > 0) {
            add(Idiomas.conValores("%s miga(s) de menos de medio metro cuadrado, quitadas.",
                c.migasQuitadas))
        }
        if (c.extremosLlevados > 0) {
            add(Idiomas.conValores("%s extremo(s) de l\u00ednea llevados al lindero.",
                c.extremosLlevados))
        }
        if (c.largoRecortadoM > 0.001) {
            add(Idiomas.conValores("%s m de l\u00ednea fuera del l\u00edmite, recortados.",
                m(c.largoRecortadoM)))
        }
        // When points were removed, only that message appears. The message about points left
        // outside is not added as well.
        if (c.puntosQuitados > 0) {
            add(Idiomas.conValores("%s punto(s) fuera del l\u00edmite, quitados.",
                c.puntosQuitados))
        } else if (c.puntosFuera > 0) {
            add(Idiomas.conValores(
                "%s punto(s) caen fuera del l\u00edmite: se dejan (escribe \u00abquita los puntos fuera\u00bb para quitarlos).",
                c.puntosFuera))
        }
        if (c.elementosVacios > 0) {
            add(Idiomas.conValores("%s elemento(s) se quedaron sin \u00e1rea y se quitaron.",
                c.elementosVacios))
        }
        if (c.huecosReales > 0) {
            add(Idiomas.conValores(
                "Quedan %s hueco(s) de verdad (%s ha): no se rellenan sin que lo pidas.",
                c.huecosReales, ha(c.huecosRealesM2 / 10000.0)))
        }
        if (c.encimasGrandes > 0) {
            add(Idiomas.conValores(
                "Quedan %s encima(s) grandes (%s m\u00b2): di cu\u00e1l manda en tu criterio.",
                c.encimasGrandes, m(c.encimasGrandesM2)))
        }
    }

    // ─────────────────────────── TEXTO ───────────────────────────

    private fun m(v: Double): String = when {
        // Locale.US fixes the separators. 1234.5 gives "1,235", 12.34 gives "12.3", and 0.456
        // gives "0.46".
        v >= 100.0 -> String.format(Locale.US, "%,.0f", v)
        v >= 1.0 -> String.format(Locale.US, "%,.1f", v)
        else -> String.format(Locale.US, "%.2f", v)
    }

    private fun ha(v: Double): String = String.format(Locale.US, "%,.2f", v)

    /**
     * Lo que una capa tiene por arreglar, en sus unidades: área en
     * m²/ha para polígonos, largo en m para líneas y cuántos para
     * puntos.
     */
    data class Medidas(
        val fueraM2: Double = 0.0,          // sale del límite (polígono)
        val piezasFuera: Int = 0,
        /** Huecos finos, más estrechos que el ancho de astilla. */
        val astillas: Int = 0,
        val astillasM2: Double = 0.0,
        /** Huecos que no son astillas. */
        val huecosReales: Int = 0,
        val huecosRealesM2: Double = 0.0,
        val encimas: Int = 0,
        val encimasM2: Double = 0.0,
        val invalidas: Int = 0,
        val largoFueraM: Double = 0.0,      // línea: sale del límite
        val extremosCerca: Int = 0,         // línea: se queda cerca sin llegar
        val verticesCercaDelBorde: Int = 0, // borde: casi, sin tocar
        val puntosFuera: Int = 0,
        val areaHa: Double = 0.0,
        /** Área del dominio que llena una cobertura. */
        val dominioHa: Double? = null,
    ) {
        // Real gaps, line length outside, endpoints handled elsewhere and points outside are
        // reported, but they never make a layer unclean. Only the conditions listed here do.
        val hayQueArreglar: Boolean
            get() = fueraM2 > 0.01 || astillas > 0 || encimas > 0
                || invalidas > 0 || extremosCerca > 0 || verticesCercaDelBorde > 0

        /** Las quejas de la capa, una frase cada una. */
        fun lineas(papel: Papel): List<String> = buildList {
            if (invalidas > 0) add(Idiomas.conValores(
                "%s geometr\u00eda(s) inv\u00e1lidas.", invalidas))
            // Lo que SALE, en la unidad de la capa.
            if (fueraM2 > 0.01) {
                if (papel == Papel.LINEAS || papel == Papel.LINEA_DE_BORDE) {
                    add(Idiomas.conValores("%s m fuera del l\u00edmite.", m(fueraM2)))
                } else {
                    add(Idiomas.conValores("%s m\u00b2 fuera del l\u00edmite (%s trozo(s)).",
                        m(fueraM2), piezasFuera))
                }
            }
            if (largoFueraM > 0.01) {
                add(Idiomas.conValores("%s m de l\u00ednea fuera del l\u00edmite.",
                    m(largoFueraM)))
            }
            if (encimas > 0) {
                add(Idiomas.conValores("%s encima(s) entre sus pol\u00edgonos (%s m\u00b2).",
                    encimas, m(encimasM2)))
            }
            if (astillas > 0) {
                add(Idiomas.conValores("%s astilla(s) sin cubrir (%s m\u00b2).",
                    astillas, m(astillasM2)))
            }
            if (huecosReales > 0) {
                add(Idiomas.conValores("%s hueco(s) de verdad sin cubrir (%s ha).",
                    huecosReales, ha(huecosRealesM2 / 10000.0)))
            }
            if (extremosCerca > 0) {
                add(Idiomas.conValores(
                    "%s extremo(s) de l\u00ednea se quedan cerca del lindero sin llegar.",
                    extremosCerca))
            }
            if (verticesCercaDelBorde > 0) {
                add(Idiomas.conValores(
                    "%s v\u00e9rtice(s) cerca del lindero sin estar encima.",
                    verticesCercaDelBorde))
            }
            if (puntosFuera > 0) add(Idiomas.conValores(
                "%s punto(s) fuera del l\u00edmite.", puntosFuera))
            if (dominioHa != null && papel == Papel.COBERTURA) {
                // Solo se avisa desde 0,005 ha de diferencia.
                val d = areaHa - dominioHa
                // 0.005 ha is 50 m². Smaller differences between the summed area and the domain
                // area are not reported.
                if (abs(d) >= 0.005) {
                    add(Idiomas.conValores(
                        "Suma %s ha y el \u00e1rea que llena mide %s ha (diferencia %s ha).",
                        ha(areaHa), ha(dominioHa), ha(d)))
                }
            }
        }
    }

    data class ResultadoDeCapa(
        val revision: Revision,
        /** La capa NUEVA guardada; `null` si no hubo cambios. */
        val nueva: CapaCarto?,
        val cuenta: Cuenta,
        /** Una frase por arreglo. */
        val hecho: List<String>,
        /** Las medidas de la capa después del ajuste. */
        val despues: Medidas? = null,
    )

    data class Resultado(
        val capas: List<ResultadoDeCapa>,
        /** Lo que había ANTES de arreglar. */
        val antes: Diagnostico,
    ) {
        /** Las capas nuevas a agregar a la biblioteca. */
        val nuevas: List<CapaCarto> get() = capas.mapNotNull { it.nueva }

        /** Capa original → id de su versión ajustada. */
        val sustituciones: Map<String, String> get() =
            capas.filter { it.nueva != null }
                .associate { it.revision.capa.id to it.nueva!!.id }

        /**
         * Las líneas del informe: por cada capa, su cabecera, lo hecho
         * y lo que queda.
         */
        fun lineas(): List<String> = capas.flatMap { r ->
            buildList {
                add("\u00ab${r.revision.capa.nombre}\u00bb \u2014 " +
                    Idiomas.t(r.revision.papel.papel.nombre))
                r.hecho.forEach { add("   \u2022 $it") }
                r.despues?.lineas(r.revision.papel.papel)
                    ?.takeIf { it.isNotEmpty() }?.let { queda ->
                        add("   " + Idiomas.t("Queda:"))
                        queda.forEach { add("     - $it") }
                    }
            }
        }
    }

    // ═══════════════════════════ TIPOS ═══════════════════════════

    /** El diagnóstico: qué mide cada capa, sin tocar nada. */
    data class Diagnostico(val revisiones: List<Revision>) {
        /**
         * A diagnosis with no revisions counts as clean.
         */
        val limpio: Boolean get() = revisiones.all { it.limpia }
        fun de(id: String): Revision? =
            revisiones.find { it.capa.id == id }
    }

    data class Revision(
        val capa: CapaCarto,
        val papel: PapelDeCapa,
        val medidas: Medidas,
        /** La tolerancia deducida o fijada; `null` en los papeles que
         *  no la usan. */
        val tolerancia: Tolerancia.Deduccion?,
    ) { val limpia: Boolean get() = !medidas.hayQueArreglar }
}
