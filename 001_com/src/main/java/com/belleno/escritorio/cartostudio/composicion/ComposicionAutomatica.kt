package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.datos.TipoDeCapa
import com.belleno.escritorio.cartostudio.etiquetas.ConfiguracionDeEtiquetas
import com.belleno.escritorio.cartostudio.geo.Escalas
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.geo.Referencia
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.render.DibujanteDePagina
import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.cartostudio.render.Leyendas
import com.belleno.escritorio.cartostudio.render.Metricas
import com.belleno.escritorio.cartostudio.render.VistaDeMarco
import com.belleno.escritorio.cartostudio.simbologia.ConvencionesForestales
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import com.belleno.escritorio.cartostudio.simbologia.TipoDeRelleno
import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.Idiomas
import com.talbetec.data.registrarError
import java.awt.Color
import java.awt.geom.Rectangle2D
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import org.locationtech.jts.geom.Envelope

// Builds the automatic page layout: the map frame, the title block, the legend,
// the scale bar and the north arrow, depending on the chosen template archetype.
object ComposicionAutomatica {
    private val VERDE_CLARO = Color(0xE6, 0xF5, 0xC0)
    /**
     * The user can edit these keys only when the template leaves them unset.
     */
    private val DE_LA_PLANTILLA = setOf("tipo_de_plan", "sigla_plan")
    /** Palabras que marcan una capa como base u orientación, no como tema. */
    private val DE_BASE =
            listOf(
                    "limite",
                    "lindero",
                    "perimetro",
                    "red hídrica",
                    "hidrica",
                    "quebrada",
                    "rio",
                    "red vial",
                    "camino",
                    "carretera",
                    "protección hídrica"
            )
    fun extensionWgs84(capas: List<CapaCarto>): Envelope {
        val e = Envelope()
        // With no layers the envelope stays null.
        capas.forEach { e.expandToInclude(GeometriasEnCache.extensionWgs84(it)) }
        return e
    }
    /**
     * Arma la composición completa desde un pedido. Con una plantilla que trae diseño se aplica esa
     * maquetación; sin ella se prueban las orientaciones y se elige la mejor.
     */
    fun crear(p: Pedido): Pair<Composicion, Analisis> {
        val capas = p.capas.mapNotNull { Biblioteca.capa(it) }
        val extension = extensionWgs84(capas)
        val sistema = p.sistema?.let { SistemaDeMapa.de(it) }
                        ?: SistemaDeMapa.automaticoPara(extension)
        val extensionEnSistema =
                Envelope().also { x ->
                    capas.forEach { x.expandToInclude(GeometriasEnCache.extensionEn(it, sistema)) }
                }
        // The factor is taken at the latitude of the extent's centre. An empty extent has no
        // centre, so 0.0 is used.
        val mPorU = sistema.metrosPorUnidad(extensionEnSistema.centre()?.y ?: 0.0)
        // An empty extent gives a size of zero.
        val ancho =
                (if (extensionEnSistema.isNull) 0.0 else extensionEnSistema.width) * mPorU
        val alto = (if (extensionEnSistema.isNull) 0.0 else extensionEnSistema.height) * mPorU
        val pl = p.plantilla
        // The request wins over the template, and the template wins over the CARTA default.
        val tamano = p.tamano ?: pl.tamano ?: TamanoDePapel.CARTA
        val useUbicacion = p.ubicacion ?: pl.ubicacion ?: necesitaUbicacion(extension)
        val capasEnMapa =
                ordenDeDibujo(
                        p.capas.mapIndexedNotNull { i, id ->
                            val c = Biblioteca.capa(id) ?: return@mapIndexedNotNull null
                            CapaEnMapa(
                                    capaId = id,
                                    simbologia = p.simbologias[id]
                                                    ?: Simbologia.propuestaPara(c, i, pl.convenciones, pl.temas),
                                    etiquetas = p.etiquetas[id] ?: etiquetasPropuestas(c)
                            )
                        }
                )
        // ----- Con diseño: se respeta la maquetación de la plantilla -----
        pl.diseno?.let { d ->
            val aplicada =
                    aplicarPlantilla(
                            d,
                            capasEnMapa,
                            sistema,
                            extensionEnSistema,
                            p
                    )
            // Without a main frame the analysis reports scale 0.0.
            val marco = aplicada.marcoPrincipal
            return aplicada to
                    Analisis(
                            extension,
                            sistema,
                            ancho,
                            alto,
                            capas.sumOf { it.elementos.size },
                            capas.size,
                            useUbicacion,
                            aplicada.pagina.orientacion,
                            marco?.escala ?: 0.0
                    )
        }
        // ----- Sin diseño: regla libre. Se prueban las orientaciones posibles y gana la de menor
        // escala. -----
        val orientaciones =
                (p.orientacion ?: pl.orientacion)?.let { listOf(it) }
                        ?: listOf(Orientacion.HORIZONTAL, Orientacion.VERTICAL)
        // Each orientation is composed in full and the one whose main frame has the smallest scale
        // wins. A composition without a main frame counts as Double.MAX_VALUE, so it is chosen
        // only when no other has a frame. The list is never empty, so minBy cannot fail.
        val mejor =
                orientaciones
                        .map { o ->
                            componer(
                                    Pagina(tamano, o),
                                    pl,
                                    capasEnMapa,
                                    sistema,
                                    extensionEnSistema,
                                    useUbicacion,
                                    p
                            )
                        }
                        .minBy { it.marcoPrincipal?.escala ?: Double.MAX_VALUE }
        return mejor to
                Analisis(
                        extension,
                        sistema,
                        ancho,
                        alto,
                        capas.sumOf { it.elementos.size },
                        capas.size,
                        useUbicacion,
                        mejor.pagina.orientacion,
                        mejor.marcoPrincipal?.escala ?: 0.0
                )
    }

    /**
     * Ordena las capas por su rango de dibujo; a igual rango se conserva el orden original.
     */
    fun ordenDeDibujo(capas: List<CapaEnMapa>): List<CapaEnMapa> =
            capas.withIndex()
                    .sortedWith(compareBy<IndexedValue<CapaEnMapa>>({ rango(it.value) }, { it.index }))
                    .map { it.value }

    /**
     * Rango de dibujo de una capa según su clase de geometría y el relleno de su simbología. En
     * capas mixtas o vacías la clase se mide sobre los elementos reales.
     */
    internal fun rango(cm: CapaEnMapa): Int {
        // Layers are sorted by ascending rank. A layer missing from the library goes last, after
        // rasters.
        val capa = Biblioteca.capa(cm.capaId) ?: return 9
        if (capa.raster != null) return 8
        val clase =
                when (capa.tipo.clase) {
                    Geometria.Clase.MIXTA, Geometria.Clase.VACIA ->
                            Geometria.claseComun(
                                    capa.elementos.map { Geometria.claseDe(Geometria.deGeoJson(it.geometryJson)) }
                            )
                    else -> capa.tipo.clase
                }
        return when (clase) {
            Geometria.Clase.PUNTO -> 0
            Geometria.Clase.LINEA -> 1
            else -> {
                val ps = cm.simbologia.entradas().map { it.second.poligono }
                when {
                    // With no symbology entries, all() is true, so the layer gets rank 2.
                    ps.all { it.relleno == TipoDeRelleno.SIN_RELLENO } -> 2
                    ps.all { it.relleno.esTrama && !it.fondoBajoLaTrama } -> 3
                    // The checks run in order and the first match wins. Rank 4 takes polygons that
                    // are not solid fill, or solid with opacity below 0.7. Any fully opaque solid
                    // fill falls to rank 5.
                    ps.all {
                        it.relleno != TipoDeRelleno.SOLIDO || it.opacidad < 0.7
                    } -> 4
                    else -> 5
                }
            }
        }
    }

    /** Si el área cabe en menos de un 30 % de la extensión del país, conviene mapa de ubicación. */
    fun necesitaUbicacion(wgs: Envelope): Boolean {
        // With an empty extent or no reference data there is no locator map.
        if (wgs.isNull || !Referencia.disponible) return false
        val pais =
                Referencia.paisEn(wgs.centre().x, wgs.centre().y) ?: return false
        val e = pais.geometria.envelopeInternal
        // Both sides must be under 30 % of the country's box. With a country 10° wide and 8° tall,
        // the area must be under 3° by 2.4°.
        return wgs.width < e.width * 0.30 && wgs.height < e.height * 0.30
    }

    /** Etiquetas propuestas para una capa: según la etiqueta del teléfono, o apagadas. */
    fun etiquetasPropuestas(capa: CapaCarto): ConfiguracionDeEtiquetas {
        val base = ConfiguracionDeEtiquetas()
        // Activas salvo en capas de más de 400 elementos, donde se proponen apagadas.
        val expresion = ConfiguracionDeEtiquetas.expresionDelTelefono(capa.etiquetaDelTelefono)
            ?: return base.copy(activa = false)
        // Exactly 400 elements still gets active labels.
        return base.copy(activa = capa.elementos.size <= Sugerencias.MAXIMO_ROTULOS, expresion = expresion)
    }

    // ── Datos ───────────────────────────────────────────────────────────────

    /**
     * Variables con que se rinden los textos del mapa: lo que dice la plantilla,
     * los datos del plan si los usa, lo deducido de las capas y del proyecto,
     * y lo que el usuario escribió en el panel.
     */
    fun variablesDe(pl: Plantilla, p: Pedido): LinkedHashMap<String, String> {
        // Order of the steps below sets precedence: each later source overwrites earlier keys,
        // while LinkedHashMap keeps a key where it was first inserted.
        val v = LinkedHashMap<String, String>()
        // Los textos de la plantilla llegan como claves y se traducen aquí.
        pl.valores.forEach { (k, txt) -> v[k] = Idiomas.t(txt) }
        // Datos del plan cuando la plantilla usa convenciones o es un plan de manejo
        if (pl.convenciones || pl.arquetipo == Arquetipo.PLAN_DE_MANEJO) {
            v.putAll(Biblioteca.datosDelPlan())
        }
        // Valores deducidos de las capas elegidas; si fallan, no se agrega nada
        val capasDelPedido = p.capas.mapNotNull { Biblioteca.capa(it) }
        // A failure here is dropped silently, and the remaining sources still apply.
        runCatching { DatosDeducidos.valores(capasDelPedido) }
            .onSuccess { v.putAll(it) }
        // Variables deducidas de esas capas
        v.putAll(Variables.deducidas(capasDelPedido))
        // Datos del proyecto activo, sin las claves internas que empiezan por '__'
        Proyectos.activo()?.datos
            ?.filterNot { it.key.startsWith("__") }
            ?.let { datos -> v.putAll(Variables.conClavesVigentes(datos as Map<String, String>)) }
        // Lo que el usuario editó manda sobre lo anterior, salvo las claves
        // propias de la plantilla cuando esta ya trae su valor.
        Variables.conClavesVigentes(p.variables).forEach { (k, val2) ->
            if (val2.isNotBlank() && (k !in DE_LA_PLANTILLA || k !in pl.valores)) v[k] = val2
        }
        // A non-blank title in the request overrides any "titulo" from every earlier source.
        if (p.titulo.isNotBlank()) v["titulo"] = p.titulo
        // Sin proyecto escrito: el nombre del proyecto activo o, si no hay, el sitio
        if (v["proyecto"].isNullOrBlank()) {
            (Proyectos.activo()?.nombre ?: v["sitio"])?.takeIf { it.isNotBlank() }
                ?.let { v["proyecto"] = it }
        }
        return v
    }

    // ── Composición automática ──────────────────────────────────────────────

    private fun nombreCon(nombre: String, palabras: List<String>): Boolean {
        val n = ConvencionesForestales.normal(nombre)
        // An empty word is skipped, since an empty pattern would match any name. Matching anchors
        // only at word start, so "reforest" also matches "reforestacion".
        return palabras.any { pal ->
            val q = ConvencionesForestales.normal(pal)
            // Como comienzo de palabra (al inicio o tras un espacio)
            q.isNotEmpty() && Regex("(^|\\s)" + Regex.escape(q)).containsMatchIn(n)
        }
    }

    // ── Plantillas modelo ───────────────────────────────────────────────────

    /** Nombre de plantilla predefinida más apropiado para el set de capas. */
    fun plantillaSugerida(capas: List<CapaCarto>): String {
        val tipos = capas.map { it.tipo }
        val nombres = ConvencionesForestales.normal(capas.joinToString(" ") { it.nombre })
        // The first matching branch wins. Trees outrank plots, and a name matching both
        // "pendiente" and "camino" gets "pendientes".
        return when {
            // Censo forestal: hay un inventario de árboles
            TipoDeCapa.ARBOLES in tipos -> "censo_forestal"
            // Parcelas de muestreo: hay diseño de muestreo
            TipoDeCapa.PARCELAS in tipos -> "parcelas_de_muestreo"
            // Capas temáticas con plantilla propia, según palabras en sus nombres
            plantillaSugeridaDice(nombres, "pendiente") -> "pendientes"
            plantillaSugeridaDice(nombres, "incendio", "quema", "cortafuego") -> "incendios"
            plantillaSugeridaDice(nombres, "plantacion", "reforest") -> "reforestacion"
            plantillaSugeridaDice(nombres, "cuenca", "hidric", "quebrada", "arroyo", "rio ") -> "recursos_hidricos"
            plantillaSugeridaDice(nombres, "uso del suelo", "uso actual", "cobertura") -> "uso_del_suelo"
            plantillaSugeridaDice(nombres, "proteccion", "reserva", "protegid") -> "areas_de_proteccion"
            // Estratificación de rodales: capas de rodal/estrato
            plantillaSugeridaDice(nombres, "rodal", "estrato") -> "rodales"
            plantillaSugeridaDice(nombres, "camino", "vial", "carretera") -> "red_vial"
            else -> "inventario_forestal"
        }
    }

    // ── Sitios ──────────────────────────────────────────────────────────────

    /**
     * Agrupa las capas geográficas en sitios por rectángulos: una capa se une
     * a un grupo si su extensión, con [separacionKm] de margen, lo toca; si toca
     * más de uno, los funde. Las capas sin extensión no abren sitio: se agregan
     * al primero. Devuelve los sitios ordenados de mayor a menor.
     */
    fun sitios(capas: List<CapaCarto>, separacionKm: Double = 5.0): List<List<CapaCarto>> {
        // 5 km becomes about 0.045°, using roughly 111 km per degree. Longitude degrees shrink
        // away from the equator, so sites far from it get merged across a wider east-west gap.
        val margen = separacionKm / 111.0  // km → grados, aproximado
        val extensiones = capas.map { it to GeometriasEnCache.extensionWgs84(it) }
        val grupos = mutableListOf<Pair<Envelope, MutableList<CapaCarto>>>()
        // Primero las capas con extensión; si una toca varios grupos, los funde.
        extensiones.filter { !it.second.isNull }.forEach { (capa, ext) ->
            val ampliada = Envelope(ext).apply { expandBy(margen) }
            // Only the new layer's extent is widened. Stored group rectangles stay exact, so the
            // margin is applied once per pair.
            val tocados = grupos.filter { it.first.intersects(ampliada) }
            if (tocados.isEmpty()) {
                // The group keeps the exact extent, not the widened one, so later tests do not
                // accumulate margins.
                grupos.add(Envelope(ext) to mutableListOf(capa))
            } else {
                val destino = tocados.first()
                destino.first.expandToInclude(ext)
                destino.second.add(capa)
                // The other touched groups are folded into the first one. Removing them is fine
                // here because the loop runs over the separate `tocados` list.
                for (otro in tocados.drop(1)) {
                    destino.first.expandToInclude(otro.first)
                    destino.second += otro.second
                    grupos.remove(otro)
                }
            }
        }
        // Barrido posterior: los grupos ampliados pueden haber quedado solapados
        var cambiado = true
        while (cambiado) {
            cambiado = false
            // removeAt shifts the indices, so after each merge the scan breaks out and restarts
            // until a full pass changes nothing.
            outer@ for (i in grupos.indices) for (j in i + 1 until grupos.size) {
                // The margin is applied to a copy; the stored rectangle of group i only grows
                // through expandToInclude.
                if (Envelope(grupos[i].first).apply { expandBy(margen) }.intersects(grupos[j].first)) {
                    grupos[i].first.expandToInclude(grupos[j].first)
                    grupos[i].second += grupos[j].second
                    grupos.removeAt(j)
                    cambiado = true
                    break@outer
                }
            }
        }
        // Las capas sin extensión van al primer sitio; si no hay ningún sitio, forman uno solo
        val comodines = extensiones.filter { it.second.isNull }.map { it.first }
        // Larger sites come first: more layers, then more total elements to break ties.
        val sitios = grupos.map { it.second.toList() }
            .sortedWith(
                compareByDescending<List<CapaCarto>> { it.size }
                    .thenByDescending { it.sumOf { capa -> capa.elementos.size } }
            )
        // With no input layers this returns one empty site, never an empty list.
        return if (sitios.isEmpty()) listOf(comodines) else listOf(sitios.first() + comodines) + sitios.drop(1)
    }

    /** Llama a la serie "el sitio": la capa cuyo nombre dice que define lo que se evalúa.
     *  Si no hay ninguna, toma las dos primeras capas cargadas. */
    fun nombreDeSitio(grupo: List<CapaCarto>): String {
        val principal = grupo.firstOrNull {
            nombreCon(it.nombre, listOf("limite", "lindero", "predio", "perimetro"))
        }
        // Without a matching layer, this joins up to two names, each cut at its last dot and to 24
        // characters, so "rios.shp" gives "rios". The count still uses the whole group.
        val base = principal?.nombre
            ?: grupo.take(2).joinToString(", ") { it.nombre.substringBeforeLast('.').take(24) }
        return Idiomas.conValores("%s (%s capas)", base, grupo.size)
    }

    /** ¿Esta capa es base/orientación? */
    fun esDeBase(capa: CapaCarto): Boolean = nombreCon(capa.nombre, DE_BASE)

    /** Capas de la plantilla dentro de un grupo de capas. */
    fun capasParaLaPlantilla(pl: Plantilla, capas: List<CapaCarto>): List<String> {
        if (pl.requiere.isEmpty()) {
            val base = capas.filter { esDeBase(it) }
            // Sin capas base claras, el mapa se compone con todo.
            return (if (base.isNotEmpty()) base else capas).map { it.id }
        }
        // Theme layers keep their order in capas. Base layers already matched as theme are skipped
        // when appended, so no id repeats.
        val tema = capas.filter { nombreCon(it.nombre, pl.requiere) }
        if (tema.isEmpty()) return emptyList()   // ¿no hay nada de este tema? No hay mapa.
        // Las capas base se añaden tras las del tema.
        return (tema + capas.filter { esDeBase(it) && it !in tema }).map { it.id }
    }

    /**
     * Genera la serie: una composición por plantilla que tenga capas para contar. Cada una
     * lleva el título de su plantilla y las variables dadas. Las que fallan se registran
     * y se omiten.
     */
    fun serie(
        capas: List<CapaCarto>,
        plantillas: List<Plantilla>,
        variables: Map<String, String> = emptyMap()
    ): List<Composicion> = plantillas.mapNotNull { pl ->
        val ids = capasParaLaPlantilla(pl, capas)
        if (ids.isEmpty()) {
            null
        } else {
            // Any exception here is logged and becomes null, which mapNotNull drops, so one
            // failing plantilla doesn't stop the rest of the series.
            runCatching {
                crear(Pedido(ids, pl, variables = variables, titulo = Idiomas.t(pl.nombre))).first
            }.onFailure {
                registrarError("CartoStudio: no se pudo componer ${pl.id} de la serie", it)
            }.getOrNull()
        }
    }

    private fun componer(
        pagina: Pagina, pl: Plantilla, capas: List<CapaEnMapa>,
        sistema: SistemaDeMapa, extension: Envelope, conUbicacion: Boolean, p: Pedido,
    ): Composicion {
        val variables = variablesDe(pl, p)
        // Nombre: el del pedido; si falta, su título o el nombre de la plantilla.
        val nombre = p.nombre.ifBlank { p.titulo.ifBlank { pl.nombre } }
        val parejaPlRe = "${pl.id}|arq:${pl.arquetipo.clave}"
        val base = Composicion(nombre = nombre, pagina = pagina, capas = capas, variables = variables, plantilla = parejaPlRe)
        val w = pagina.anchoMm
        val h = pagina.altoMm
        val corto = min(w, h)
        // The outer margin is 3% of the short side of the sheet, clamped to 6–22 mm. A letter
        // sheet (215.9 mm short side) gets about 6.5 mm. An 841 mm short side would give 25.2 mm,
        // which is capped at 22.
        val m = (corto * 0.03).coerceIn(6.0, 22.0) // margen exterior (mm)

        // La cuadrícula del pedido prevalece sobre la de la plantilla; si lleva rótulos,
        // el marco se recorta para dejarles borde.
        val cuadricula = p.cuadricula ?: pl.cuadricula
        // The coordinate font is 5.5 pt at a 215.9 mm short side and grows linearly with the
        // sheet, clamped to 5–12 pt. It is computed before borde because the label border depends
        // on its ascent.
        val fuenteCoord = FuenteMapa(Familia.SANS, (corto / 215.9 * 5.5).coerceIn(5.0, 12.0))
        // The label border is 2.4 mm, plus the coordinate font ascent, plus 1.2 mm. It is
        // subtracted on both sides of the frame in every archetype. When the grid is off or has no
        // labels it is 0, and the frame touches its layout box.
        val borde = if (cuadricula.activa && cuadricula.rotulos != RotulosDeCuadricula.NINGUNO) {
            2.4 + Metricas.ascenso(fuenteCoord) + 1.2
        } else 0.0
        // A short side of 210 mm gives 0.97, which is raised to 1. A short side of 841 mm gives
        // about 3.9. Every size, gap and stroke below is multiplied by k, so layouts keep their
        // proportions as the sheet grows.
        val k = (corto / 215.9).coerceIn(1.0, 4.0) // escala de tipografía: 1× a media carta, 4× a un póster

        val fuenteTitulo = FuenteMapa(pl.familia, 15.0 * k, negrita = true)
        val fuenteSub = FuenteMapa(pl.familia, 9.5 * k)
        val fuenteInfo = FuenteMapa(Familia.SANS, 6.5 * k)
        val elementos = mutableListOf<Elemento>()

        // A new id is generated on each call. The north arrow, scale bars, legends and location
        // maps are all linked to the frame through this same value.
        val marcoId = UUID.randomUUID().toString()
        val escalaBase = sistema.codigo
        // La cuadrícula conserva su configuración, con la fuente de coordenadas a la escala de la hoja.
        val cuadricula0 = cuadricula.copy(fuente = fuenteCoord)
        // The 10×10 geometry at the origin is only a placeholder. Every archetype branch replaces
        // it through copy, which keeps marcoId, so the elements that reference the frame still
        // point to it.
        val marcoBase = Elemento.MarcoDeMapa(
            id = marcoId, x = 0.0, y = 0.0, ancho = 10.0, alto = 10.0,
            sistema = escalaBase, grosorBordeMm = 0.35 * k, cuadricula = cuadricula0,
            mapaBase = p.mapaBase ?: pl.mapaBase,
        )
        // A title from the request is emitted as the {{titulo}} placeholder and resolved later
        // from the variables. Otherwise the template title is translated, falling back to the
        // placeholder when it is blank.
        val titulo = if (p.titulo.isNotBlank()) "{{titulo}}" else Idiomas.t(pl.titulo.ifBlank { "{{titulo}}" })
        // The author line is dropped when the "autor" variable is missing or blank. The other
        // lines always appear, and template notes are appended as a final line when present.
        val infoTexto = listOf("Sistema de coordenadas:" to "{{sistema_coordenadas}}",
            "Datum:" to "{{datum}}", "Fuente:" to "{{fuente}}", "Elaboró:" to "{{autor}}", "Fecha:" to "{{fecha}}")
            .filter { (_, cuerpo) -> !cuerpo.contains("{{autor}}") || (variables["autor"] ?: "").isNotBlank() }
            .joinToString("\n") { (etiqueta, cuerpo) -> "${Idiomas.t(etiqueta)} $cuerpo" } +
            if (pl.notas.isNotBlank()) "\n${Idiomas.t(pl.notas)}" else ""

        // La composición define la geometría del marco; el encuadre lo fija la vista del área.
        var marco = marcoBase
        when (pl.arquetipo) {

            // ===================== Cajetín lateral (o sin cajetín) =====================
            Arquetipo.CAJETIN_DERECHO, Arquetipo.CAJETIN_IZQUIERDO, Arquetipo.MINIMALISTA -> {
                val minimal = pl.arquetipo == Arquetipo.MINIMALISTA
                val izquierda = pl.arquetipo == Arquetipo.CAJETIN_IZQUIERDO
                // The side panel is 25% of the width, clamped to 52k–120k. Letter portrait (215.9
                // mm wide, k = 1) gives 54 mm. Letter landscape (279.4 mm) gives about 70 mm.
                val panel = if (minimal) 0.0 else (w * 0.25).coerceIn(52.0 * k, 120.0 * k)
                val g = if (minimal) 0.0 else 3.0 * k
                // A left panel pushes the frame right by the panel plus its gap. In both cases the
                // frame width loses the panel, the gap and borde on each side.
                val mx = if (izquierda) m + panel + g + borde else m + borde
                marco = marcoBase.copy(
                    x = mx, y = m + borde, ancho = w - 2 * m - panel - g - 2 * borde,
                    alto = h - 2 * m - 2 * borde,
                )
                elementos += Elemento.Rectangulo(
                    nombre = Idiomas.t("Marco de la hoja"), x = m * 0.5, y = m * 0.5, ancho = w - m, alto = h - m,
                    colorBorde = pl.acento, grosorBordeMm = 0.6 * k,
                )
                if (!minimal) {
                    val px = if (izquierda) m else w - m - panel
                    var y = m
                    val pad = 3.0 * k
                    val anchoUtil = panel - 2 * pad
                    elementos += Elemento.Rectangulo(
                        nombre = Idiomas.t("Cajetín"), x = px, y = y, ancho = panel, alto = h - 2 * m,
                        colorBorde = pl.acento, grosorBordeMm = 0.35 * k, relleno = pl.fondoCajetin,
                    )
                    val tit = Elemento.Texto(
                        nombre = Idiomas.t("Título"), x = px, y = y, ancho = panel, alto = 10.0, texto = titulo,
                        tipo = TipoDeTexto.TITULO, fuente = fuenteTitulo, color = Color.WHITE,
                        fondo = pl.acento, alineacion = AlineacionH.CENTRO, alineacionVertical = AlineacionV.MEDIO,
                        margenMm = pad,
                    )
                    // The 10 mm height is only a seed for measuring. The real height comes from
                    // the renderer, with pad added below.
                    val altoTit = DibujanteDePagina.altoNecesario(base, tit) + pad
                    elementos += tit.copy(alto = altoTit)
                    y += altoTit + pad * 0.6
                    val sub = Elemento.Texto(
                        nombre = Idiomas.t("Subtítulo"), x = px + pad, y = y, ancho = anchoUtil, alto = 8.0,
                        texto = pl.subtitulo, tipo = TipoDeTexto.SUBTITULO, fuente = fuenteSub,
                        alineacion = AlineacionH.CENTRO, margenMm = 0.5,
                    )
                    val altoSub = DibujanteDePagina.altoNecesario(base, sub)
                    elementos += sub.copy(alto = altoSub)
                    y += altoSub + pad
                    elementos += Elemento.Linea(
                        nombre = Idiomas.t("Separador"), x = px + pad, y = y, ancho = anchoUtil, alto = 0.5,
                        color = pl.acento, grosorMm = 0.3 * k,
                    )
                    y += pad
                    // El bloque de la base crece hacia arriba: el norte y la escala se anclan al texto.
                    val info = Elemento.Texto(
                        nombre = Idiomas.t("Información"), x = px + pad, y = 0.0, ancho = anchoUtil, alto = 10.0,
                        texto = infoTexto, tipo = TipoDeTexto.FUENTE, fuente = fuenteInfo,
                        margenMm = 0.5, interlineado = 1.25,
                    )
                    val altoInfo = DibujanteDePagina.altoNecesario(base, info)
                    // The information block is anchored to the bottom margin and grows upward by
                    // its measured height. The north arrow, scale and location map are then placed
                    // above it.
                    val yInfo = h - m - pad - altoInfo
                    elementos += info.copy(y = yInfo, alto = altoInfo)
                    val norteTam = min(anchoUtil * 0.3, 22.0 * k)
                    // This puts the bottom of the north arrow pad + 7k above the top of the
                    // information block.
                    val yNorte = yInfo - pad - norteTam - 7.0 * k
                    elementos += Elemento.Norte(x = px + pad, y = yNorte, ancho = norteTam, alto = norteTam, marcoId = marcoId, estilo = pl.norte, fuente = FuenteMapa(Familia.SANS, 9.0 * k, negrita = true))
                    // La escala va a la derecha del norte.
                    val xEscala = px + pad + norteTam + pad
                    elementos += Elemento.BarraDeEscala(
                        x = xEscala, y = yNorte + norteTam * 0.1,
                        ancho = px + panel - pad - xEscala, alto = 9.0 * k,
                        marcoId = marcoId, estilo = pl.barra, segmentos = 3, altoBarraMm = 1.6 * k,
                        fuente = FuenteMapa(Familia.SANS, 6.0 * k),
                    )
                    elementos += Elemento.Texto(
                        nombre = Idiomas.t("Escala numérica"), x = xEscala, y = yNorte + norteTam * 0.1 + 9.5 * k,
                        ancho = px + panel - pad - xEscala, alto = 6.0 * k, texto = Idiomas.t("Escala") + " {{escala}}",
                        tipo = TipoDeTexto.ESCALA, fuente = FuenteMapa(Familia.SANS, 8.0 * k, negrita = true),
                        alineacion = AlineacionH.CENTRO, margenMm = 0.3,
                    )
                    // La ubicación (opcional) ocupa la parte baja del espacio libre; la leyenda se
                    // ajusta entre el título y la ubicación.
                    val yAncla = yNorte - pad
                    var yLeyendaAncla = yAncla
                    if (conUbicacion) {
                        // The location map is square. Its side is the smaller of the usable width
                        // and 45% of the free height between the separator and the anchor. It is
                        // added only when that side exceeds 30 mm; otherwise the legend keeps all
                        // the free space.
                        val lado = min(anchoUtil, (yAncla - y) * 0.45)
                        if (lado > 30.0) {
                            // The 4k reserved above the map holds its caption. The legend anchor
                            // then moves up past both.
                            yLeyendaAncla = yAncla - lado - 4.0 * k
                            elementos += Elemento.Texto(
                                nombre = Idiomas.t("Título de ubicación"), x = px + pad, y = yLeyendaAncla,
                                ancho = anchoUtil, alto = 4.0 * k, texto = Idiomas.t("Ubicación del área"),
                                fuente = FuenteMapa(pl.familia, 7.5 * k, negrita = true), margenMm = 0.2,
                            )
                            elementos += Elemento.MapaDeUbicacion(
                                x = px + pad, y = yLeyendaAncla + 4.0 * k, ancho = anchoUtil, alto = lado,
                                marcoId = marcoId, fuente = FuenteMapa(Familia.SANS, 5.5 * k), grosorBordeMm = 0.25 * k,
                            )
                            yLeyendaAncla -= pad
                        }
                    }
                    // The legend height is its measured one-column height capped by the free space
                    // above yLeyendaAncla. The element itself is given at least 12 mm.
                    val altoLey = min(componerAltoDeLeyenda(base, marcoBase, pl, k, marcoId, anchoUtil), yLeyendaAncla - y)
                    elementos += componerLeyenda(
                        pl, k, marcoId, x = px + pad * 0.3, y = y, ancho = anchoUtil + pad * 0.7,
                        alto = max(altoLey, 12.0),
                    )
                } else {
                    // Título, norte y escala van dentro del marco del mapa.
                    val caja = 70.0 * k
                    val tx = marco.x + 3 * k
                    val ty = marco.y + 3 * k
                    val t = Elemento.Texto(
                        nombre = Idiomas.t("Título"), x = tx, y = ty, ancho = caja, alto = 10.0, texto = "$titulo\n${pl.subtitulo}",
                        tipo = TipoDeTexto.TITULO, fuente = FuenteMapa(pl.familia, 11.0 * k, negrita = true),
                        fondo = Color(255, 255, 255, 225), borde = pl.acento, margenMm = 2.0 * k,
                    )
                    elementos += t.copy(alto = DibujanteDePagina.altoNecesario(base, t))
                    val norteTam = 16.0 * k
                    elementos += Elemento.Norte(x = marco.x + marco.ancho - norteTam - 4 * k, y = marco.y + 4 * k, ancho = norteTam, alto = norteTam, marcoId = marcoId, estilo = pl.norte)
                    // La escala va sobre un recuadro blanco semitransparente.
                    elementos += Elemento.Rectangulo(nombre = Idiomas.t("Fondo de la escala"), x = marco.x + 3 * k, y = marco.y + marco.alto - 15 * k, ancho = 72 * k, alto = 12 * k, relleno = Color(255, 255, 255, 225), colorBorde = null)
                    elementos += Elemento.BarraDeEscala(
                        x = marco.x + 4 * k, y = marco.y + marco.alto - 14 * k, ancho = 70 * k, alto = 10 * k,
                        marcoId = marcoId, estilo = pl.barra, fuente = FuenteMapa(Familia.SANS, 6.0 * k),
                    )
                }
            }

            // ===================== Cajetín inferior o cabecera =====================
            Arquetipo.CAJETIN_INFERIOR, Arquetipo.CABECERA -> {
                val cabecera = pl.arquetipo == Arquetipo.CABECERA
                // The bottom band is 20% of the height, clamped to 38k–75k. With a header it is
                // 17%, clamped to 32k–62k. Letter portrait at k = 1 gives 55.9 mm.
                val banda = if (cabecera) (h * 0.17).coerceIn(32.0 * k, 62.0 * k) else (h * 0.20).coerceIn(38.0 * k, 75.0 * k)
                var arriba = m
                elementos += Elemento.Rectangulo(
                    nombre = Idiomas.t("Marco de la hoja"), x = m * 0.5, y = m * 0.5, ancho = w - m, alto = h - m,
                    colorBorde = pl.acento, grosorBordeMm = 0.6 * k,
                )
                if (cabecera) {
                    val altoCab = (h * 0.085).coerceIn(16.0 * k, 34.0 * k)
                    val padC = 4.0 * k
                    val anchoT = (w - 2 * m) * 0.64
                    elementos += Elemento.Rectangulo(
                        nombre = Idiomas.t("Cabecera"), x = m, y = m, ancho = w - 2 * m, alto = altoCab,
                        relleno = pl.acento, colorBorde = null,
                    )
                    elementos += Elemento.Texto(
                        nombre = Idiomas.t("Título"), x = m + padC, y = m, ancho = anchoT - padC, alto = altoCab,
                        texto = titulo, tipo = TipoDeTexto.TITULO, fuente = fuenteTitulo, color = Color.WHITE,
                        alineacionVertical = AlineacionV.MEDIO, margenMm = 0.5,
                    )
                    elementos += Elemento.Texto(
                        nombre = Idiomas.t("Subtítulo"), x = m + anchoT, y = m, ancho = w - 2 * m - anchoT - padC,
                        alto = altoCab, texto = pl.subtitulo, tipo = TipoDeTexto.SUBTITULO,
                        fuente = fuenteSub, color = Color(255, 255, 255, 235),
                        alineacion = AlineacionH.DERECHA, alineacionVertical = AlineacionV.MEDIO, margenMm = 0.5,
                    )
                    // Below the header the frame starts after a 3k gap. Without a header, arriba
                    // stays at the top margin.
                    arriba = m + altoCab + 3.0 * k
                }
                // The frame height subtracts the band, a 3k gap, borde twice, and arriba, which
                // already includes the top margin.
                marco = marcoBase.copy(x = m + borde, y = arriba + borde, ancho = w - 2 * m - 2 * borde, alto = h - m - banda - 3 * k - 2 * borde - arriba)
                val yb = h - m - banda
                val pad = 2.5 * k
                elementos += Elemento.Rectangulo(
                    nombre = Idiomas.t("Franja"), x = m, y = yb, ancho = w - 2 * m, alto = banda,
                    colorBorde = pl.acento, grosorBordeMm = 0.35 * k, relleno = pl.fondoCajetin,
                )
                val ancho = w - 2 * m
                // Column shares with a location map are 36/28/16/20%; without one they are
                // 44/34/0/22%. A header moves the title out of the band, so 20% of the first
                // column goes to the legend. With a location map that gives 28.8% and 35.2%.
                val c1 = ancho * (if (conUbicacion) 0.36 else 0.44) * (if (cabecera) 0.8 else 1.0) // título / información
                val c2 = ancho * (if (conUbicacion) 0.28 else 0.34) + // leyenda
                    ancho * (if (conUbicacion) 0.36 else 0.44) * (if (cabecera) 0.2 else 0.0)
                val c3 = if (conUbicacion) ancho * 0.16 else 0.0 // mapa de ubicación
                // The north-and-scale column takes the remainder, so the four widths always add up
                // to the band width.
                val c4 = ancho - c1 - c2 - c3 // norte y escala
                var x = m
                if (cabecera) {
                    elementos += Elemento.Texto(
                        nombre = Idiomas.t("Información"), x = x + pad, y = yb + pad, ancho = c1 - 2 * pad, alto = banda - 2 * pad,
                        texto = infoTexto, tipo = TipoDeTexto.FUENTE, fuente = fuenteInfo,
                        margenMm = 0.5, interlineado = 1.25,
                    )
                } else {
                    val tit = Elemento.Texto(
                        nombre = Idiomas.t("Título"), x = x + pad, y = yb + pad, ancho = c1 - 2 * pad, alto = 10.0,
                        texto = titulo, tipo = TipoDeTexto.TITULO,
                        fuente = fuenteTitulo.copy(tamanoPt = fuenteTitulo.tamanoPt * 0.9), color = pl.acento,
                        margenMm = 0.5,
                    )
                    val altoTit = DibujanteDePagina.altoNecesario(base, tit)
                    elementos += tit.copy(alto = altoTit)
                    val sub = Elemento.Texto(
                        nombre = Idiomas.t("Subtítulo"), x = x + pad, y = yb + pad + altoTit, ancho = c1 - 2 * pad, alto = 8.0,
                        texto = pl.subtitulo, tipo = TipoDeTexto.SUBTITULO, fuente = fuenteSub, margenMm = 0.5,
                    )
                    val altoSub = DibujanteDePagina.altoNecesario(base, sub)
                    elementos += sub.copy(alto = altoSub)
                    val yi = yb + pad + altoTit + altoSub + pad
                    elementos += Elemento.Texto(
                        nombre = Idiomas.t("Información"), x = x + pad, y = yi, ancho = c1 - 2 * pad, alto = yb + banda - pad - yi,
                        texto = infoTexto, tipo = TipoDeTexto.FUENTE, fuente = fuenteInfo, margenMm = 0.5,
                    )
                }
                x += c1
                elementos += Elemento.Linea(nombre = Idiomas.t("Separador"), x = x, y = yb + pad, ancho = 0.5, alto = banda - 2 * pad, color = pl.acento, grosorMm = 0.25 * k)
                elementos += componerLeyenda(
                    pl, k, marcoId, x = x + pad * 0.4, y = yb + pad * 0.4,
                    ancho = c2 - pad * 0.8, alto = banda - pad * 0.8,
                    columnas = if (componerAltoDeLeyenda(base, marcoBase, pl, k, marcoId, c2 - pad) > banda - pad) 2 else 1,
                )
                x += c2
                if (conUbicacion) {
                    elementos += Elemento.Linea(nombre = Idiomas.t("Separador"), x = x, y = yb + pad, ancho = 0.5, alto = banda - 2 * pad, color = pl.acento, grosorMm = 0.25 * k)
                    elementos += Elemento.MapaDeUbicacion(
                        x = x + pad, y = yb + pad, ancho = c3 - 2 * pad, alto = banda - 2 * pad,
                        marcoId = marcoId, fuente = FuenteMapa(Familia.SANS, 5.0 * k), grosorBordeMm = 0.25 * k,
                    )
                    x += c3
                }
                elementos += Elemento.Linea(nombre = Idiomas.t("Separador"), x = x, y = yb + pad, ancho = 0.5, alto = banda - 2 * pad, color = pl.acento, grosorMm = 0.25 * k)
                // The north arrow is the smaller of half the band and 40% of its column. It is
                // centered horizontally, with the scale bar and numeric scale stacked beneath it.
                val norteTam = min(banda * 0.5, c4 * 0.4)
                elementos += Elemento.Norte(x = x + (c4 - norteTam) / 2, y = yb + pad, ancho = norteTam, alto = norteTam, marcoId = marcoId, estilo = pl.norte, fuente = FuenteMapa(Familia.SANS, 8.0 * k, negrita = true))
                elementos += Elemento.BarraDeEscala(
                    x = x + pad, y = yb + pad + norteTam + 1.5 * k, ancho = c4 - 2 * pad, alto = 9.0 * k,
                    marcoId = marcoId, estilo = pl.barra, segmentos = 3, fuente = FuenteMapa(Familia.SANS, 5.8 * k),
                )
                elementos += Elemento.Texto(
                    nombre = Idiomas.t("Escala numérica"), x = x + pad, y = yb + pad + norteTam + 11.0 * k, ancho = c4 - 2 * pad,
                    alto = 5.0 * k, texto = Idiomas.t("Escala") + " {{escala}}", tipo = TipoDeTexto.ESCALA,
                    fuente = FuenteMapa(Familia.SANS, 7.5 * k, negrita = true),
                    alineacion = AlineacionH.CENTRO, margenMm = 0.2,
                )
            }

            // ===================== Título arriba o marco doble =====================
            Arquetipo.TITULO_ARRIBA, Arquetipo.MARCO_DOBLE -> {
                val doble = pl.arquetipo == Arquetipo.MARCO_DOBLE
                // The double border is drawn at 0.6·m, so the content is inset 3.5k further to
                // keep it inside that border.
                val mi = if (doble) m + 3.5 * k else m
                if (doble) {
                    elementos += Elemento.Rectangulo(
                        nombre = Idiomas.t("Marco de la hoja"), x = m * 0.6, y = m * 0.6, ancho = w - 1.2 * m,
                        alto = h - 1.2 * m, colorBorde = pl.acento, grosorBordeMm = 0.9 * k, estiloBorde = EstiloDeBorde.DOBLE,
                    )
                }
                val tit = Elemento.Texto(
                    nombre = Idiomas.t("Título"), x = mi, y = mi, ancho = w - 2 * mi, alto = 10.0, texto = titulo,
                    tipo = TipoDeTexto.TITULO, fuente = fuenteTitulo.copy(tamanoPt = fuenteTitulo.tamanoPt * 1.1),
                    color = pl.acento, alineacion = AlineacionH.CENTRO, margenMm = 0.5,
                )
                val altoTit = DibujanteDePagina.altoNecesario(base, tit)
                elementos += tit.copy(alto = altoTit)
                val sub = Elemento.Texto(
                    nombre = Idiomas.t("Subtítulo"), x = mi, y = mi + altoTit, ancho = w - 2 * mi, alto = 8.0,
                    texto = pl.subtitulo, tipo = TipoDeTexto.SUBTITULO, fuente = fuenteSub.copy(cursiva = doble),
                    alineacion = AlineacionH.CENTRO, margenMm = 0.5,
                )
                val altoSub = DibujanteDePagina.altoNecesario(base, sub)
                elementos += sub.copy(alto = altoSub)
                // bajoTitulo marks the bottom edge of the title block. In MARCO_DOBLE it is pushed
                // down 2k more to clear the centered 50k separator.
                var bajoTitulo = mi + altoTit + altoSub
                if (doble) {
                    elementos += Elemento.Linea(nombre = Idiomas.t("Separador"), x = w / 2 - 25.0 * k, y = bajoTitulo + 0.8 * k, ancho = 50.0 * k, alto = 0.5, color = pl.acento, grosorMm = 0.35 * k)
                    bajoTitulo += 2.0 * k
                }
                // El bloque inferior (información) crece hacia arriba desde el margen inferior.
                val info = Elemento.Texto(
                    nombre = Idiomas.t("Información"), x = mi, y = 0.0, ancho = w - 2 * mi, alto = 6.0,
                    texto = "{{sistema_coordenadas}} · " + Idiomas.t("Escala") + " {{escala}} · " +
                        Idiomas.t("Fuente:") + " {{fuente}} · {{fecha}}",
                    tipo = TipoDeTexto.FUENTE, fuente = fuenteInfo, alineacion = AlineacionH.CENTRO, margenMm = 0.5,
                )
                val altoInfo = DibujanteDePagina.altoNecesario(base, info)
                // The one-line information strip is anchored to the bottom inner margin by its
                // measured height.
                elementos += info.copy(y = h - mi - altoInfo, alto = altoInfo)
                // El marco llena el espacio que queda entre el título y la información.
                val sup = bajoTitulo + 2 * k + borde
                marco = marcoBase.copy(
                    x = mi + borde, y = sup, ancho = w - 2 * mi - 2 * borde,
                    alto = h - mi - altoInfo - 2 * k - borde - sup,
                )
            }

            // ===================== Plan de manejo: recuadro de título + franja inferior =====================
            Arquetipo.PLAN_DE_MANEJO -> {
                val pad = 2.2 * k
                val oscuro = Color(38, 38, 38)
                // --- 1. Marco fino alrededor de toda la hoja ---
                elementos += Elemento.Rectangulo(
                    nombre = Idiomas.t("Marco de la hoja"), x = m * 0.5, y = m * 0.5, ancho = w - m, alto = h - m,
                    colorBorde = Color(128, 128, 128), grosorBordeMm = 0.3 * k,
                )
                val fuenteT = FuenteMapa(pl.familia, 11.5 * k, negrita = true)
                // The title box height is measured from a fixed three-line sample at the title
                // font. The box therefore has the same height whatever the actual title, plan type
                // and site text, which also fill three lines.
                val muestra = Elemento.Texto(x = 0.0, y = 0.0, ancho = w, alto = 10.0, texto = "A\nB\nC", fuente = fuenteT, margenMm = pad, interlineado = 1.25)
                val altoTit = DibujanteDePagina.altoNecesario(base, muestra)
                // 2. Recuadro conjunto (título + insignias): relleno verde claro si la plantilla
                // no da otro, borde de raya y punto
                elementos += Elemento.Rectangulo(
                    nombre = Idiomas.t("Recuadro del título"), x = m, y = m, ancho = w - 2 * m, alto = altoTit,
                    colorBorde = oscuro, grosorBordeMm = 0.35 * k, relleno = pl.fondoTitulo ?: VERDE_CLARO,
                    estiloBorde = EstiloDeBorde.RAYA_PUNTO,
                )
                // Badges appear only when the template enables them and the "sigla_plan" variable
                // resolves to non-blank text. Each badge takes 13k on each side, and the title
                // narrows by twice that width.
                val anchoIns = if (pl.insignias && (Variables.valor("sigla_plan", base)?.isNotBlank() == true)) 13.0 * k else 0.0
                // Título en mayúsculas y subrayado; debajo, tipo de plan y sitio.
                elementos += Elemento.Texto(
                    nombre = Idiomas.t("Título"), x = m + anchoIns, y = m, ancho = w - 2 * m - 2 * anchoIns, alto = altoTit,
                    texto = "$titulo\n{{tipo_de_plan}}\n" + Idiomas.t("Sitio:") + " {{sitio}}", tipo = TipoDeTexto.TITULO, fuente = fuenteT,
                    color = oscuro, alineacion = AlineacionH.CENTRO, alineacionVertical = AlineacionV.MEDIO,
                    margenMm = 0.8, interlineado = 1.25, mayusculas = true,
                )
                // 3. Insignias verticales a ambos lados; se omiten sin sigla del plan
                if (anchoIns > 0.0) {
                    // The left badge is rotated −90° and the right one +90°, so each reads along
                    // the sheet edge nearest to it.
                    val centrosX = listOf(m + anchoIns / 2 to -90.0, w - m - anchoIns / 2 to 90.0)
                    for ((cx, rot) in centrosX) {
                        val cy = m + altoTit / 2
                        // Texto de ancho = altoTit y grosor = anchoIns, rotado para leerse bien:
                        // la banda reserva anchoIns y el texto rotado se centra en ella.
                        elementos += Elemento.Texto(
                            nombre = Idiomas.t("Siglas del plan"), x = cx - altoTit / 2, y = cy - anchoIns / 2, ancho = altoTit, alto = anchoIns, rotacion = rot,
                            texto = "{{sigla_plan}}", fuente = FuenteMapa(Familia.SANS, 13.0 * k, negrita = true),
                            color = pl.acento, alineacion = AlineacionH.CENTRO, alineacionVertical = AlineacionV.MEDIO, margenMm = 0.3,
                        )
                    }
                }
                // 4. Franja inferior: leyenda | escala+norte | recuadro de información
                val banda = (h * 0.215).coerceIn(44.0 * k, 78.0 * k)
                val yb = h - m - banda
                elementos += Elemento.Rectangulo(
                    nombre = Idiomas.t("Franja"), x = m, y = yb, ancho = w - 2 * m, alto = banda,
                    colorBorde = pl.acento, grosorBordeMm = 0.35 * k, relleno = pl.fondoCajetin, estiloBorde = EstiloDeBorde.DISCONTINUO,
                )
                val ancho = w - 2 * m
                // The bottom band is split 36% legend, 25% north and scale, and the rest (39%) for
                // the data box.
                val c1 = ancho * 0.36 // leyenda
                val c2 = ancho * 0.25 // escala + norte
                val c3 = ancho - c1 - c2 // recuadro de información
                // Leyenda sobre fondo gris; dos columnas si no cabe en una
                val anchoL = c1 - 2 * pad
                val altoL = banda - 2 * pad
                elementos += Elemento.Rectangulo(
                    nombre = Idiomas.t("Fondo de la leyenda"), x = m + pad, y = yb + pad, ancho = anchoL, alto = altoL,
                    colorBorde = Color(0x9A, 0x9A, 0x9A), grosorBordeMm = 0.25 * k, relleno = Color(0xEE, 0xEE, 0xEE),
                )
                elementos += componerLeyenda(
                    pl, k, marcoId, x = m + pad, y = yb + pad, ancho = anchoL, alto = altoL,
                    columnas = if (componerAltoDeLeyenda(base, marcoBase, pl, k, marcoId, anchoL) > altoL) 2 else 1,
                )
                // Escala + norte
                val x2 = m + c1
                // The north arrow is the smaller of 42% of the band and 55% of its column. The
                // scale caption and numeric scale follow at fixed 4.2k and 5k steps.
                val norteTam = min(banda * 0.42, c2 * 0.55)
                elementos += Elemento.Norte(x = x2 + (c2 - norteTam) / 2, y = yb + pad, ancho = norteTam, alto = norteTam, marcoId = marcoId, estilo = pl.norte, fuente = FuenteMapa(Familia.SANS, 7.5 * k, negrita = true))
                var yEsc = yb + pad + norteTam + 0.8 * k
                elementos += Elemento.Texto(nombre = Idiomas.t("Rótulo de la escala"), x = x2 + pad, y = yEsc, ancho = c2 - 2 * pad, alto = 4.2 * k, texto = Idiomas.t("Escala"), fuente = FuenteMapa(pl.familia, 7.5 * k, negrita = true), alineacion = AlineacionH.CENTRO, margenMm = 0.2)
                yEsc += 4.2 * k
                elementos += Elemento.Texto(nombre = Idiomas.t("Escala numérica"), x = x2 + pad, y = yEsc, ancho = c2 - 2 * pad, alto = 4.8 * k, texto = "{{escala}}", tipo = TipoDeTexto.ESCALA, fuente = FuenteMapa(pl.familia, 8.5 * k, negrita = true, cursiva = true), alineacion = AlineacionH.CENTRO, margenMm = 0.2)
                yEsc += 5.0 * k
                elementos += Elemento.BarraDeEscala(
                    x = x2 + pad, y = yEsc, ancho = c2 - 2 * pad, alto = max(yb + banda - pad - yEsc, 7.0 * k),
                    marcoId = marcoId, estilo = pl.barra, segmentos = 4, fuente = FuenteMapa(Familia.SANS, 5.5 * k), altoBarraMm = 1.4 * k,
                )
                // Recuadro de datos
                val x3 = m + c1 + c2
                elementos += Elemento.Rectangulo(nombre = Idiomas.t("Recuadro de datos"), x = x3 + pad, y = yb + pad, ancho = c3 - 2 * pad, alto = banda - 2 * pad, colorBorde = oscuro, grosorBordeMm = 0.3 * k, relleno = Color.WHITE)
                // Entries with a null label are emitted as bare lines, continuing the entry above
                // them without a label.
                val infoPlan = listOf(
                    "Información espacial en datum" to "{{datum}}",
                    null to "{{sistema_coordenadas}}",
                    "Propietario:" to "{{propietario}}",
                    "Área de manejo:" to "{{area_manejo}}",
                    "Área de corta anual:" to "{{area_anual}}",
                    "Registro:" to "{{registro}}",
                    "Hoja cartográfica:" to "{{hoja_cartografica}}",
                    "Mapa elaborado por:" to "{{autor}}",
                    null to "{{registro_profesional}}",
                    "Fecha:" to "{{fecha}}",
                ).joinToString("\n") { (etiqueta, cuerpo) ->
                    if (etiqueta == null) cuerpo else "${Idiomas.t(etiqueta)} $cuerpo"
                } + (if (pl.notas.isNotBlank()) "\n${Idiomas.t(pl.notas)}" else "")
                elementos += Elemento.Texto(
                    nombre = Idiomas.t("Información"), x = x3 + pad * 1.6, y = yb + pad * 1.6, ancho = c3 - 3.2 * pad,
                    alto = banda - 3.2 * pad, texto = infoPlan, tipo = TipoDeTexto.FUENTE,
                    fuente = FuenteMapa(Familia.SANS, 6.3 * k), margenMm = 0.4, interlineado = 1.22, mayusculas = true,
                )
                // El marco ocupa lo que queda entre el recuadro del título y la franja
                val sup = m + altoTit + 2.5 * k + borde
                marco = marcoBase.copy(x = m + borde, y = sup, ancho = w - 2 * m - 2 * borde, alto = yb - 2.5 * k - borde - sup)
            }
        }

        // El marco se encuadra sobre la extensión; el plan de manejo deja menos margen alrededor.
        val margenEncuadre = if (pl.arquetipo == Arquetipo.PLAN_DE_MANEJO) 0.035 else 0.06
        // Framing runs only after the branch has fixed the frame geometry. The management plan
        // uses a 3.5% margin instead of 6%, and it is the only archetype framed with fine rounding.
        marco = VistaDeMarco.encuadrar(marco, extension, margenEncuadre, fina = pl.arquetipo == Arquetipo.PLAN_DE_MANEJO)
        // La escala pedida, si la hay, se impone al encuadre.
        p.escala?.let { marco = marco.copy(escala = it) }

        // The frame comes first in the element list, ahead of every element built by the branch.
        var resultado = base.copy(elementos = listOf(marco) + elementos)
        if (pl.arquetipo == Arquetipo.TITULO_ARRIBA || pl.arquetipo == Arquetipo.MARCO_DOBLE) {
            // These overlays need the final framed geometry, which is why they are added only
            // after encuadrar.
            resultado = colocarSobreElMapa(resultado, marco, pl, k)
        }
        if (pl.arquetipo == Arquetipo.PLAN_DE_MANEJO) {
            // La leyenda temática y, si se pide, la ubicación flotan sobre el mapa.
            resultado = conLeyendaTematica(resultado, marco, pl, k)
            if (conUbicacion) resultado = conUbicacionFlotante(resultado, marco, k)
        }
        if (pl.arquetipo == Arquetipo.MINIMALISTA) {
            // Sin cajetín, la leyenda flota sobre el mapa, en la esquina inferior derecha.
            val ley = leyendaFlotante(marco, pl, k)
            val (lw, lh) = Leyendas.tamanoNecesario(resultado, ley)
            // The floating legend is at least 40k wide but no wider than 40% of the frame. Its
            // height is capped at 60% of the frame. It sits 3k in from the frame's lower right
            // corner.
            val anchoL = min(max(lw, 40.0 * k), marco.ancho * 0.4)
            val altoL = min(lh, marco.alto * 0.6)
            resultado = resultado.copy(elementos = resultado.elementos + ley.copy(
                x = marco.x + marco.ancho - anchoL - 3 * k,
                y = marco.y + marco.alto - altoL - 3 * k,
                ancho = anchoL, alto = altoL,
            ))
        }
        // El logo, si lo hay, y los cuadros de la plantilla se añaden al final.
        val logo = p.logo?.takeIf { it.isNotBlank() }
        if (logo != null) resultado = conLogo(resultado, logo, pl, k)
        // Template boxes are added after the logo, so they come later in the element list.
        resultado = conCuadros(resultado, pl)
        // Por último, los textos se ajustan para que quepan.
        return conTextosQueCaben(resultado)
    }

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
                val aplicado = e.conRecuadro(caja.aplicar(e.recuadro(), e.nombre))
                // Darkness is judged on the background after the template style is applied, not
                // before.
                val oscuro = CajasRapidas.esOscuro(aplicado.recuadro().fondo)
                when (aplicado) {
                    is Elemento.Leyenda ->
                        if (oscuro) aplicado.copy(color = Color.WHITE) else aplicado
                    is Elemento.Norte ->
                        if (oscuro) aplicado.copy(color = Color.WHITE, colorClaro = Color(38, 50, 56)) else aplicado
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
            fuenteTitulo = FuenteMapa(familia = pl.familia, tamanoPt = 8.5 * k, negrita = true),
            fuenteCapa = FuenteMapa(familia = Familia.SANS, tamanoPt = 7.0 * k, negrita = true),
            fuenteElemento = FuenteMapa(familia = Familia.SANS, tamanoPt = 6.5 * k),
            anchoSimboloMm = 5.5 * k, espaciadoMm = 3.2 * k,
            margenMm = 2.2 * k,
            fondo = Color(255, 255, 255, 235),
            colorBorde = pl.acento,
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
                relleno = Color(255, 255, 255, 225), colorBorde = null,
            ),
            Elemento.BarraDeEscala(
                x = barraX, y = barraY, ancho = barraAncho, alto = 10.0 * k,
                marcoId = marco.id, estilo = pl.barra,
                fuente = FuenteMapa(familia = Familia.SANS, tamanoPt = 6.0 * k),
            ),
        )
        return c.copy(elementos = c.elementos + nuevos)
    }

    /** Capas con categorías o graduada de más de un grupo (las que tienen sentido en leyenda). */
    fun capasTematicas(c: Composicion): Set<String> = c.capas
        .filter { (it.simbologia is Simbologia.Categorias || it.simbologia is Simbologia.Graduada) &&
            it.simbologia.entradas().size > 1 }
        .map { it.capaId }.toSet()

    /**
     * Añade una leyenda dedicada al tema en una esquina libre del marco.
     * La leyenda del tema oculta las capas que no son del tema, y la leyenda global
     * del marco pasa a ocultar las del tema. Si ninguna capa queda fuera del tema,
     * la composición no cambia.
     */
    private fun conLeyendaTematica(c: Composicion, marco: Elemento.MarcoDeMapa, pl: Plantilla, k: Double): Composicion {
        // Una capa de base solo cuenta como tema si la plantilla la requiere por nombre.
        val tematicas = capasTematicas(c).filter { id ->
            val capa = Biblioteca.capa(id) ?: return@filter false
            !esDeBase(capa) || (pl.requiere.isNotEmpty() && nombreCon(capa.nombre, pl.requiere))
        }.toSet()
        val resto = c.capas.map { it.capaId }.filter { it !in tematicas }.toSet()
        // Both sets must be non-empty. Otherwise one of the two legends would list nothing, or
        // would repeat the other.
        if (tematicas.isEmpty() || resto.isEmpty()) return c
        // This cannot fail, because the theme set is non-empty and comes from these same layers.
        // The title is taken from the first of them in the composition's order.
        val primera = c.capas.first { it.capaId in tematicas }
        val titulo = (if (pl.tituloTema.isNotBlank()) Idiomas.t(pl.tituloTema) else primera.nombre())
            .uppercase(Locale.ROOT)
        val ley = leyendaFlotante(marco, pl, k).copy(
            nombre = Idiomas.t("Leyenda del tema"),
            titulo = titulo,
            capasOcultas = resto,
            fondo = Color.WHITE, colorBorde = Color(38, 38, 38), grosorBordeMm = 0.3 * k,
            nombresDeCapa = tematicas.size > 1,
        )
        val (lw, lh) = Leyendas.tamanoNecesario(c, ley)
        // Width is at least 36·k but at most 42% of the frame, and the cap wins. For example, with
        // k = 1 and a 60-wide frame, the width is 25.2.
        val ancho = minOf(maxOf(lw, 36.0 * k), marco.ancho * 0.42)
        // Height is capped at 60% of the frame height, even if the content needs more.
        val alto = minOf(lh, marco.alto * 0.6)
        val (_, esquina) = esquinaLibre(c, marco, ancho, alto, 3.0 * k)
        val elementos = c.elementos.map { e ->
            if (e is Elemento.Leyenda && e.marcoId == marco.id && e.capasOcultas.isEmpty()) {
                // La leyenda global deja fuera las capas del tema y vuelve a una columna si así cabe.
                val sola = e.copy(capasOcultas = tematicas)
                // Switch back to one column only when the one-column height still fits the
                // legend's current height, so the global legend never grows.
                if (sola.columnas > 1 && Leyendas.tamanoNecesario(c, sola.copy(columnas = 1)).second <= sola.alto)
                    sola.copy(columnas = 1) else sola
            } else e
        }
        return c.copy(
            elementos = elementos + ley.copy(x = esquina.first, y = esquina.second, ancho = ancho, alto = alto),
        )
    }

    private fun conUbicacionFlotante(c: Composicion, marco: Elemento.MarcoDeMapa, k: Double): Composicion {
        // The side is 30% of the shorter frame side. For example, an 80×120 frame gives 24, which
        // is under 25, so no box is added.
        val tam = minOf(marco.ancho, marco.alto) * 0.30
        if (tam < 25.0) return c
        // Evitar las esquinas ya tomadas por leyendas.
        val ocupadas = c.elementos.filterIsInstance<Elemento.Leyenda>()
            .filter { it.rect.intersects(marco.rect) }.map { it.rect }
        val (_, pos) = esquinaLibre(c, marco, tam, tam, 3.0 * k, ocupadas)
        val cuadro = Elemento.MapaDeUbicacion(
            x = pos.first, y = pos.second, ancho = tam, alto = tam,
            marcoId = marco.id,
            grosorBordeMm = 0.3 * k,
            fuente = FuenteMapa(Familia.SANS, 5.0 * k),
        )
        return c.copy(elementos = c.elementos + cuadro)
    }

    private fun conLogo(c: Composicion, logo: String, pl: Plantilla, k: Double): Composicion {
        val fuente = c.elementos.filterIsInstance<Elemento.Texto>()
            .firstOrNull { it.tipo == TipoDeTexto.FUENTE } ?: return c
        // The logo's bottom edge sits 1·k above the top of the source text.
        val lado = 16.0 * k
        // Alineado a la derecha del texto de fuente, justo encima de él.
        val img = Elemento.Imagen(
            archivo = logo, nombre = Idiomas.t("Logo"),
            x = fuente.x + fuente.ancho - lado, y = fuente.y - lado - 1.0 * k,
            ancho = lado, alto = lado,
            mantenerProporcion = true,
        )
        pl.acento
        return c.copy(elementos = c.elementos + img)
    }

    // ---------- Aplicar una plantilla a una composición ya hecha ----------

    /**
     * Vuelca las capas, el sistema y las variables del pedido sobre la maqueta `diseno`,
     * reencuadrando su marco principal.
     */
    fun aplicarPlantilla(
        diseno: Composicion,
        capas: List<CapaEnMapa>,
        sistema: SistemaDeMapa,
        extension: Envelope,
        p: Pedido,
    ): Composicion {
        val marco = diseno.marcoPrincipal
        val hechos = diseno.elementos.map { e ->
            if (e is Elemento.MarcoDeMapa && e.id == marco?.id) {
                // The request's system overrides the given one. Hidden layers are cleared because
                // the layer list is replaced.
                var m = e.copy(sistema = p.sistema ?: sistema.codigo, capasOcultas = emptySet())
                val ext = if (m.sistema == sistema.codigo) extension else {
                    // En otro sistema, la extensión se rehace uniendo la de cada capa en ese sistema.
                    Envelope().also { totales ->
                        capas.forEach { cm ->
                            Biblioteca.capa(cm.capaId)?.let { capa ->
                                totales.expandToInclude(
                                    GeometriasEnCache.extensionEn(capa, SistemaDeMapa.de(m.sistema)),
                                )
                            }
                        }
                    }
                }
                m = VistaDeMarco.encuadrar(m, ext)
                // Applied after framing, so the requested scale takes precedence.
                p.escala?.let { m = m.copy(escala = it) }
                m
            } else e
        }
        val vars = diseno.variables.toMutableMap()
        // Precedence is design variables, then request variables, then a non-blank title.
        vars.putAll(p.variables)
        if (p.titulo.isNotBlank()) vars["titulo"] = p.titulo
        return diseno.copy(
            id = UUID.randomUUID().toString(),
            nombre = p.nombre.ifBlank { p.titulo.ifBlank { diseno.nombre } },
            elementos = hechos, capas = capas, variables = vars,
            creadaMs = System.currentTimeMillis(), modificadaMs = System.currentTimeMillis(),
        )
    }

    /**
     * Analysis result: the WGS84 extent, its width and height in metres, the layer and element
     * counts, and the chosen sheet orientation and scale, all summarised by lines().
     */
    data class Analisis(
        val extensionWgs84: Envelope,
        val sistema: SistemaDeMapa,
        val anchoM: Double,
        val altoM: Double,
        val elementos: Int,
        val capas: Int,
        val conUbicacion: Boolean,
        val orientacion: Orientacion,
        val escala: Double,
    ) {
        /** Resumen del análisis, una línea por dato. */
        fun lineas(): List<String> = buildList {
            // Width and height are formatted through Escalas.numero, while the layer and element
            // counts are passed as plain integers.
            add(Idiomas.conValores("Área: %s × %s m (%s capa(s), %s elemento(s))", Escalas.numero(anchoM), Escalas.numero(altoM), capas, elementos))
            add(Idiomas.conValores("Sistema: %s", sistema.descripcion))
            // The orientation name is translated before it is lowercased, so the lookup uses the
            // unchanged key and the word fits mid-sentence.
            add(Idiomas.conValores("Hoja %s, escala %s", Idiomas.t(orientacion.nombre).lowercase(), Escalas.texto(escala)))
            // Added only when the layout carries a location map; otherwise the summary has exactly
            // three lines.
            if (conUbicacion) add(Idiomas.t("Con mapa de ubicación"))
        }
    }

    // --- Re-plantillado ---

    /**
     * Reaplica [plantilla] a una composición existente: la regenera con el diseño de la plantilla,
     * conservando las capas, el título y las variables, el sistema del marco principal, el logo, el
     * nombre, la simbología y las etiquetas por capa, los grupos, la exportación, el atlas y la fecha
     * de creación. Sin [tamano] se usa el de la plantilla o, si no tiene, el de la página actual; sin
     * [orientacion], el de la plantilla.
     */
    fun reaplicar(c: Composicion, plantilla: Plantilla, tamano: TamanoDePapel? = null, orientacion: Orientacion? = null): Composicion {
        // Se regenera el diseño desde la plantilla con los datos de la composición actual.
        val reconstruida = crear(
            Pedido(
                capas = c.capas.map { it.capaId },
                plantilla = plantilla,
                tamano = tamano ?: plantilla.tamano ?: c.pagina.tamano,
                orientacion = orientacion ?: plantilla.orientacion,
                titulo = c.variables["titulo"] ?: "",
                variables = c.variables,
                sistema = c.marcoPrincipal?.sistema,
                logo = c.elementos.filterIsInstance<Elemento.Imagen>().firstOrNull { it.esLogo }?.archivo ?: "",
                nombre = c.nombre,
                simbologias = c.capas.associate { it.capaId to it.simbologia },
                etiquetas = c.capas.associate { it.capaId to it.etiquetas },
            ),
        ).first
        // Cada capa que ya existía conserva su configuración, con la simbología y las etiquetas de
        // la regenerada; las demás quedan como salieron.
        return reconstruida.copy(
            id = c.id,                           // la misma composición, otra plantilla
            capas = reconstruida.capas.map { nuevo ->
                c.capaEnMapa(nuevo.capaId)?.let { it.copy(simbologia = nuevo.simbologia, etiquetas = nuevo.etiquetas) } ?: nuevo
            },
            grupos = c.grupos,
            exportacion = c.exportacion,
            atlas = c.atlas,
            // La fecha de creación es de la composición, no del reacomodo.
            creadaMs = c.creadaMs,
        )
    }

    /**
     * True when any of p occurs as a substring of nombres. The match is case-sensitive, and with
     * no p given it returns false.
     */
    private fun plantillaSugeridaDice(nombres: String, vararg p: String): Boolean = p.any(nombres::contains)

    /** Leyenda vinculada al marco [marcoId], con fuentes y medidas escaladas por [k]. */
    private fun componerLeyenda(
        pl: Plantilla,
        k: Double,
        marcoId: String,
        x: Double,
        y: Double,
        ancho: Double,
        alto: Double,
        columnas: Int = 1,
    ): Elemento.Leyenda = Elemento.Leyenda(
        x = x,
        y = y,
        ancho = ancho,
        alto = alto,
        marcoId = marcoId,
        titulo = Idiomas.t("Leyenda"),
        fuenteTitulo = FuenteMapa(pl.familia, 9.0 * k, true),
        fuenteCapa = FuenteMapa(Familia.SANS, 7.5 * k, true),
        fuenteElemento = FuenteMapa(Familia.SANS, 7.0 * k),
        columnas = columnas,
        anchoSimboloMm = 6.0 * k,
        altoSimboloMm = 3.6 * k,
        espaciadoMm = 1.4 * k,
        marco = false,
        fondo = null,
        margenMm = 2.5 * k,
    )

    /** Alto que necesita la leyenda con el ancho dado, medido sobre [base] con solo el marco [marcoBase]. */
    private fun componerAltoDeLeyenda(
        base: Composicion,
        marcoBase: Elemento.MarcoDeMapa,
        pl: Plantilla,
        k: Double,
        marcoId: String,
        ancho: Double,
        columnas: Int = 1,
    ): Double = Leyendas.tamanoNecesario(
        base.copy(elementos = listOf(marcoBase)),
        componerLeyenda(pl, k, marcoId, 0.0, 0.0, ancho, 10.0, columnas),
    ).second

    /**
     * Page size in millimetres, read from c.pagina on every access instead of being copied when
     * the Hoja is built.
     */
    private class Hoja(val c: Composicion) {
        val w get() = c.pagina.anchoMm
        val h get() = c.pagina.altoMm
    }

    /**
     * Todo lo necesario para componer.
     */
    data class Pedido(
        val capas: List<String>,
        val plantilla: Plantilla = Plantillas.DE_FABRICA.first(),
        val tamano: TamanoDePapel? = null,
        val orientacion: Orientacion? = null,
        val titulo: String = "",
        val variables: Map<String, String> = emptyMap(),
        val ubicacion: Boolean? = null,
        val sistema: String? = null,
        val escala: Double? = null,
        val cuadricula: ConfigDeCuadricula? = null,
        val logo: String = "",
        val nombre: String = "",
        val simbologias: Map<String, Simbologia> = emptyMap(),
        val etiquetas: Map<String, ConfiguracionDeEtiquetas> = emptyMap(),
        val mapaBase: String? = null,
    )
}
