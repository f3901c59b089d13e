package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.geo.FormatoDeCoordenada
import com.belleno.escritorio.cartostudio.geo.TipoDeCuadricula
import com.belleno.escritorio.cartostudio.render.Familia
import com.talbetec.data.registrarError
import com.talbetec.data.writeTextAtomically

import java.awt.Color
import java.io.File
import java.util.UUID

import org.json.JSONObject

/**
 * Catálogo de plantillas: las de fábrica, agrupadas por categoría, y las
 * propias que el usuario guarda en la carpeta de la biblioteca (PROPIAS).
 */
object Plantillas {

    // ── Paleta ─────────────────────────────────────────────────────────────
    internal val CREMA = Color(251, 247, 236)
    /**
     * RGB components, each in the range 0–255.
     */
    internal val VERDE = Color(46, 94, 58)
    internal val PINO = Color(27, 77, 43)
    internal val VERDE_PLAN = Color(230, 245, 192)
    internal val TIERRA = Color(122, 78, 42)
    internal val PIZARRA = Color(52, 73, 94)
    internal val AGUA = Color(31, 95, 139)
    internal val VINO = Color(109, 31, 43)
    internal val LADRILLO = Color(156, 61, 34)
    internal val OLIVO = Color(85, 107, 47)
    internal val NOCHE = Color(28, 43, 58)
    internal val CAOBA = Color(90, 46, 26)
    internal val GRIS = Color(58, 58, 58)

    // ── Configuraciones reutilizables de cuadrícula ────────────────────────
    internal val UTM = ConfigDeCuadricula(
        tipo = TipoDeCuadricula.UTM, formato = FormatoDeCoordenada.METROS,
    )
    /**
     * Keeps UTM's type and METROS format. Only the style changes to crosses.
     */
    internal val UTM_CRUCES = UTM.copy(
        estilo = EstiloDeCuadricula.CRUCES,
    )
    /**
     * This is built on its own rather than copied from UTM: grey lines, 0.10 thick. Every PLANES
     * template uses it.
     */
    internal val UTM_PLAN = ConfigDeCuadricula(
        tipo = TipoDeCuadricula.UTM, color = Color(140, 140, 140), grosorMm = 0.10,
        formato = FormatoDeCoordenada.METROS,
    )
    internal val GEOGRAFICA = ConfigDeCuadricula(
        tipo = TipoDeCuadricula.GEOGRAFICA,
        formato = FormatoDeCoordenada.GMS,
    )
    // Primer parámetro en false: cuadrícula apagada.
    internal val SIN_CUADRICULA = ConfigDeCuadricula(false)

    // ── Constructor FORESTAL ───────────────────────────────────────────────
    // Todo lo visual (acento, norte, barra, cuadrícula, familia, ubicador)
    // viene como parámetro; el fondo es blanco. [portada]: el mapa que abre
    // el plan, con mapa de ubicación.
    internal fun f(
        id: String, nombre: String, desc: String, titulo: String,
        color: Color = VERDE, arquetipo: Arquetipo = Arquetipo.CAJETIN_DERECHO,
        cuadricula: ConfigDeCuadricula = UTM, norte: EstiloDeNorte = EstiloDeNorte.CARTOGRAFICO,
        nota: String = "", barra: EstiloDeBarra = EstiloDeBarra.PROFESIONAL,
        familia: Familia = Familia.SANS, portada: Boolean? = null,
    ) = Plantilla(
        id, nombre, CategoriaDePlantilla.FORESTAL, desc, arquetipo, titulo, "{{proyecto}}",
        nota, color, Color.WHITE, familia, norte, barra, cuadricula, portada,
    )

    // ── Constructor genérico: cualquier categoría, todo configurable ───────
    // [forzarADatos]: simbología por los datos de las capas (convenciones) y
    // datos del plan; [conPortada]: con mapa de ubicación; [presentacion]: el
    // mapa base; [estiloLeyenda]: el estilo de [CajasRapidas] de los cuadros.
    internal fun g(
        id: String, nombre: String, categoria: CategoriaDePlantilla, descripcion: String,
        arquetipo: Arquetipo, titulo: String, acento: Color,
        norte: EstiloDeNorte = EstiloDeNorte.CARTOGRAFICO,
        barra: EstiloDeBarra = EstiloDeBarra.PROFESIONAL,
        cuadriculaPorDefecto: ConfigDeCuadricula = UTM, fuente: Familia = Familia.SANS,
        acentoDeFondo: Color = Color.WHITE, conPortada: Boolean? = null,
        formatoPorDefecto: TamanoDePapel? = null, orientacionPorDefecto: Orientacion? = null,
        notas: String = "", forzarADatos: Boolean = false,
        temas: List<String> = emptyList(), presentacion: String = "", estiloLeyenda: String = "",
    ) = Plantilla(
        id, nombre, categoria, descripcion, arquetipo, titulo, "{{proyecto}}", notas, acento, acentoDeFondo,
        fuente, norte, barra, cuadriculaPorDefecto, conPortada, formatoPorDefecto, orientacionPorDefecto,
        convenciones = forzarADatos,
        temas = temas,
        mapaBase = presentacion,
        cuadros = estiloLeyenda,
    )

    // ── Constructor PLANES: hoja carta vertical, acento pino, cuadrícula
    // UTM fina, convenciones visibles y el tipo de plan como etiqueta.
    // [leyenda]: título de la leyenda temática; [camposLeyenda]: los campos que
    // se prueban primero para las clases; [overlays]: palabras que el nombre de
    // una capa debe tener para entrar al mapa; [presentacion]: el mapa base.
    internal fun plan(
        id: String, nombre: String, desc: String, titulo: String,
        tipoMapa: String, leyenda: String = "", camposLeyenda: List<String> = emptyList(),
        overlays: List<String> = emptyList(),
        ubicador: Boolean = false, norte: EstiloDeNorte = EstiloDeNorte.ROSA_4,
        presentacion: String = "",
    ) = Plantilla(
        id, nombre, CategoriaDePlantilla.PLANES, desc,
        Arquetipo.PLAN_DE_MANEJO, titulo, "{{proyecto}}", "", PINO, Color.WHITE,
        Familia.SANS, norte, EstiloDeBarra.BLANCO_NEGRO, UTM_PLAN, ubicador,
        TamanoDePapel.CARTA, Orientacion.VERTICAL,
        convenciones = true,
        temas = camposLeyenda,
        tituloTema = leyenda,
        fondoTitulo = VERDE_PLAN,
        insignias = true,
        valores = mapOf("tipo_de_plan" to tipoMapa),
        requiere = overlays,
        mapaBase = presentacion,
    )

    // ── ID vigente ──────────────────────────────────────────────────────────
    // IDs anteriores → ID vigente.
    private val IDS_ANTERIORES = mapOf(
        "pmf_ubicacion_general" to "manejo_ubicacion_general",
        "pmf_ubicacion_cartografica" to "manejo_ubicacion_cartografica",
        "pmf_uso_actual" to "manejo_uso_actual",
        "pmf_uso_con_proteccion" to "manejo_uso_con_proteccion",
        "pmf_pendientes" to "manejo_pendientes",
        "pmf_rodales" to "manejo_rodales",
        "pmf_proteccion" to "manejo_proteccion",
        "pmf_red_hidrica" to "manejo_red_hidrica",
        "pmf_red_vial" to "manejo_caminos",
        "pmf_parcelas" to "manejo_parcelas",
        "pmf_actividades" to "manejo_actividades",
        "pmf_unidades_de_corta" to "manejo_areas_de_corta",
        "poa_ubicacion" to "anual_ubicacion",
        "poa_unidades_de_corta" to "anual_areas_de_corta",
        "poa_actividades" to "anual_actividades",
        "poa_actividades_proteccion" to "anual_proteccion",
        "poa_censo" to "anual_arboles",
        "poa_vida_silvestre" to "anual_semilleros",
        "poa_bacadillas" to "anual_patios",
        "poa_red_vial" to "anual_caminos",
        "poa_pendientes" to "anual_pendientes",
        "plan_operativo" to "plan_anual",
    )

    // ── Fábrica ────────────────────────────────────────────────────────────
    private const val GENERAL = "Plan de manejo forestal"
    /**
     * GENERAL and ANUAL are passed to plan() as the plan type. They end up under the
     * "tipo_de_plan" label, so they work as data as well as text.
     */
    private const val ANUAL = "Plan anual de aprovechamiento"

    /**
     * Built on first access. Every target ID in IDS_ANTERIORES must appear here, or translated IDs
     * end in the fallback of de(). The designs of [PlantillasDeFabrica] come first; where an ID
     * repeats, theirs is kept (it carries the legend and the words a layer needs).
     */
    val DE_FABRICA: List<Plantilla> by lazy {
        (PlantillasDeFabrica() + listOf(
            plan("manejo_ubicacion_general", "Ubicación general", "Ubicación general del predio.", "Mapa de ubicación general", GENERAL, ubicador = true),
            plan("manejo_ubicacion_cartografica", "Ubicación cartográfica", "Ubicación del predio en la cartografía oficial.", "Mapa de ubicación cartográfica", GENERAL, ubicador = true),
            plan("manejo_uso_actual", "Uso actual", "Uso actual del suelo del predio.", "Mapa de uso actual del suelo", GENERAL),
            plan("manejo_uso_con_proteccion", "Uso con protección", "Uso del suelo con las áreas de protección.", "Mapa de uso del suelo y protección", GENERAL),
            plan("manejo_pendientes", "Pendientes", "Rangos de pendiente del predio.", "Mapa de pendientes", GENERAL),
            plan("manejo_rodales", "Rodales", "División del predio en rodales.", "Mapa de rodales", GENERAL),
            plan("manejo_proteccion", "Protección", "Áreas de protección del predio.", "Mapa de áreas de protección", GENERAL),
            plan("manejo_red_hidrica", "Red hídrica", "Cauces y cuerpos de agua del predio.", "Mapa de red hídrica", GENERAL),
            plan("manejo_caminos", "Caminos", "Red de caminos del predio.", "Mapa de caminos", GENERAL),
            plan("manejo_parcelas", "Parcelas", "Parcelas de muestreo del inventario.", "Mapa de parcelas de muestreo", GENERAL),
            plan("manejo_actividades", "Actividades", "Actividades del plan de manejo.", "Mapa de actividades", GENERAL),
            plan("manejo_areas_de_corta", "Áreas de corta", "Áreas de corta del plan de manejo.", "Mapa de áreas de corta", GENERAL),
            plan("anual_ubicacion", "Ubicación", "Ubicación del área del plan anual.", "Mapa de ubicación", ANUAL, ubicador = true),
            plan("anual_areas_de_corta", "Áreas de corta", "Áreas de corta del año.", "Mapa de áreas de corta", ANUAL),
            plan("anual_actividades", "Actividades", "Actividades del plan anual.", "Mapa de actividades", ANUAL),
            plan("anual_proteccion", "Protección", "Actividades de protección del año.", "Mapa de protección", ANUAL),
            plan("anual_arboles", "Árboles", "Árboles del área de corta del año.", "Mapa de árboles", ANUAL),
            plan("anual_semilleros", "Semilleros", "Árboles semilleros del área del año.", "Mapa de semilleros", ANUAL),
            plan("anual_patios", "Patios", "Patios de acopio del área del año.", "Mapa de patios", ANUAL),
            plan("anual_caminos", "Caminos", "Caminos del área del año.", "Mapa de caminos", ANUAL),
            plan("anual_pendientes", "Pendientes", "Rangos de pendiente del área del año.", "Mapa de pendientes", ANUAL),
            plan("plan_anual", "Plan anual", "Mapa general del plan anual.", "Mapa del plan anual", ANUAL, ubicador = true),
        )).distinctBy { it.id }
    }

    /** Plantillas propias: `*.dfplantilla` en la carpeta de la biblioteca. */
    fun propias(): List<Plantilla> {
        val carpeta = Biblioteca.carpetaPlantillas
        // listFiles returns null when the folder is missing or unreadable, which gives an empty
        // list. A file that cannot be parsed is logged and skipped, so one bad file does not hide
        // the rest.
        return carpeta.listFiles { f ->
            f.isFile && f.name.endsWith(".dfplantilla")
        }.orEmpty()
            .mapNotNull { archivo ->
                runCatching { Plantilla.deJson(JSONObject(archivo.readText())) }
                    .onFailure { registrarError("CartoStudio: plantilla ilegible ${archivo.name}", it) }
                    .getOrNull()
            }
            // Orden alfabético sin distinguir mayúsculas.
            .sortedBy { it.nombre.lowercase() }
    }

    /**
     * Reads the template folder from disk on every call, and de() and porCategoria() call this
     * each time. Factory templates always come first, followed by custom ones in alphabetical
     * order.
     */
    fun todas(): List<Plantilla> = DE_FABRICA + propias()

    /** ID vigente de una plantilla: los IDs anteriores se traducen; los
     *  demás pasan intactos. */
    fun idVigente(id: String?): String? = id?.let { IDS_ANTERIORES[it] ?: it }

    fun de(id: String?): Plantilla {
        // Old IDs are translated before the lookup, e.g. "pmf_red_vial" becomes "manejo_caminos",
        // so saved compositions that still hold an old ID keep resolving.
        val vigente = idVigente(id)
        // Never fails: a null or unknown ID falls back to the first factory template
        // ("manejo_ubicacion_general"), so the order of DE_FABRICA decides the default. Factory
        // templates are searched before custom ones, so a custom file reusing a factory ID is
        // never returned.
        return todas().firstOrNull { it.id == vigente } ?: DE_FABRICA.first()
    }

    /**
     * Groups keep the order in which each category first appears in todas(), and each group keeps
     * that same order inside it.
     */
    fun porCategoria(): Map<CategoriaDePlantilla, List<Plantilla>> =
        todas().groupBy { it.categoria }

    /**
     * Guarda [c] como plantilla propia: una copia de la composición con ID
     * nuevo queda en un `.dfplantilla` que figura bajo la categoría PROPIAS.
     */
    fun guardarComo(c: Composicion, nombre: String, descripcion: String = ""): Plantilla {
        // The ID is "propia_" plus the first 8 characters of a random UUID, e.g.
        // "propia_3f2a9c1b", and it doubles as the file name. A blank name becomes "Mi plantilla".
        // The archetype key is the text after "arq:" in c.plantilla, e.g. "arq:x" gives "x".
        val base = Plantilla(
            id = "propia_${UUID.randomUUID().toString().take(8)}",
            nombre = nombre.trim().ifBlank { "Mi plantilla" },
            categoria = CategoriaDePlantilla.PROPIAS,
            descripcion = descripcion.ifBlank {
                "Diseño guardado desde «${c.nombre}» (${c.pagina.descripcion})."
            },
            arquetipo = Arquetipo.deClave(c.plantilla.substringAfter("arq:", "")),
            tamano = c.pagina.tamano,
            orientacion = c.pagina.orientacion,
            diseno = c.copy(
                id = java.util.UUID.randomUUID().toString(),
                elementos = emptyList(),
            ),
        )
        // The folder may not exist yet. It is created before the write.
        Biblioteca.carpetaPlantillas.mkdirs()
        // The JSON is written with an indent of one space per level.
        File(Biblioteca.carpetaPlantillas, "${base.id}.dfplantilla")
            .writeTextAtomically(base.aJson().toString(1))
        return base
    }

    fun borrarPropia(id: String) {
        // The boolean result is ignored, so a missing file, or a factory ID with no file, does
        // nothing.
        File(Biblioteca.carpetaPlantillas, "$id.dfplantilla").delete()
    }
}
