package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.cartostudio.render.aHex
import com.belleno.escritorio.cartostudio.render.colorDeHex
import java.awt.Color
import org.json.JSONArray
import org.json.JSONObject

/**
 * Plantilla de mapa: el arquetipo de la hoja y todo lo visual (título, pie, colores, tipografía,
 * norte, barra de escala, cuadrícula, ubicador) con que [ComposicionAutomatica] arma un mapa.
 * Las propias guardan además el [diseno] de la hoja de la que salieron.
 */
data class Plantilla(
    val id: String,
    val nombre: String,
    val categoria: CategoriaDePlantilla = CategoriaDePlantilla.GENERAL,
    val descripcion: String = "",
    val arquetipo: Arquetipo = Arquetipo.CAJETIN_DERECHO,
    /** Título del mapa; admite variables (`{{titulo}}`). */
    val titulo: String = "",
    val subtitulo: String = "{{proyecto}}",
    /** Notas al pie del cajetín. */
    val notas: String = "",
    /** Color de acento: bordes del cajetín, rayas y títulos. */
    val acento: Color = Color(46, 94, 58),
    val fondoCajetin: Color = Color.WHITE,
    val familia: Familia = Familia.SANS,
    val norte: EstiloDeNorte = EstiloDeNorte.CARTOGRAFICO,
    val barra: EstiloDeBarra = EstiloDeBarra.PROFESIONAL,
    val cuadricula: ConfigDeCuadricula = ConfigDeCuadricula(),
    /** Con mapa de ubicación; null = según la extensión. */
    val ubicacion: Boolean? = null,
    /** Papel propio; null = el del pedido. */
    val tamano: TamanoDePapel? = null,
    val orientacion: Orientacion? = null,
    /** Simbología de convenciones forestales. */
    val convenciones: Boolean = false,
    /** Temas de simbología que la plantilla propone. */
    val temas: List<String> = emptyList(),
    val mapaBase: String = "",
    /** Nombre del estilo de [CajasRapidas] para los cuadros; vacío = el del arquetipo. */
    val cuadros: String = "",
    /** Título de la leyenda temática; vacío = el nombre de la capa. */
    val tituloTema: String = "",
    val fondoTitulo: Color? = null,
    /** Con insignias del plan junto al título. */
    val insignias: Boolean = false,
    /** Variables fijas de la plantilla (nombre → texto). */
    val valores: Map<String, String> = emptyMap(),
    /** Palabras que el nombre de una capa debe tener para entrar al mapa; vacío = todas. */
    val requiere: List<String> = emptyList(),
    /** La hoja de la que salió una plantilla propia; null = se arma por arquetipo. */
    val diseno: Composicion? = null,
) {
    /**
     * La forma con que [PlantillasDeFabrica] escribe sus diseños: [tituloPorContexto] es el
     * título, [proyectoMascara] el subtítulo, [responsableFijo] la nota al pie del cajetín,
     * [acentoPorDefecto] y [fondoPorDefecto] el acento y el fondo del cajetín, [fuente] la
     * familia de letra e [incluirMapaLocalizacion] el mapa de ubicación.
     */
    constructor(
        id: String, nombre: String, categoria: CategoriaDePlantilla, descripcion: String, arquetipo: Arquetipo,
        tituloPorContexto: String, proyectoMascara: String, responsableFijo: String,
        acentoPorDefecto: Color, fondoPorDefecto: Color, fuente: Familia,
        estiloNorte: EstiloDeNorte, estiloBarra: EstiloDeBarra, cuadriculaPorDefecto: ConfigDeCuadricula,
        incluirMapaLocalizacion: Boolean? = null,
    ) : this(
        id, nombre, categoria, descripcion, arquetipo,
        titulo = tituloPorContexto, subtitulo = proyectoMascara, notas = responsableFijo,
        acento = acentoPorDefecto, fondoCajetin = fondoPorDefecto, familia = fuente,
        norte = estiloNorte, barra = estiloBarra, cuadricula = cuadriculaPorDefecto,
        ubicacion = incluirMapaLocalizacion,
    )

    val esPropia: Boolean get() = categoria == CategoriaDePlantilla.PROPIAS

    fun aJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("nombre", nombre)
        .put("categoria", categoria.clave)
        .put("descripcion", descripcion)
        .put("arquetipo", arquetipo.clave)
        .put("titulo", titulo)
        .put("subtitulo", subtitulo)
        .put("notas", notas)
        .put("acento", acento.aHex())
        .put("fondoCajetin", fondoCajetin.aHex())
        .put("familia", familia.clave)
        .put("norte", norte.clave)
        .put("barra", barra.clave)
        .put("cuadricula", cuadricula.aJson())
        .put("convenciones", convenciones)
        .put("temas", JSONArray(temas))
        .put("mapaBase", mapaBase)
        .put("cuadros", cuadros)
        .put("tituloTema", tituloTema)
        .put("insignias", insignias)
        .put("valores", JSONObject(valores))
        .put("requiere", JSONArray(requiere))
        .also { o ->
            ubicacion?.let { o.put("ubicacion", it) }
            tamano?.let { o.put("tamano", it.clave) }
            orientacion?.let { o.put("orientacion", it.clave) }
            fondoTitulo?.let { o.put("fondoTitulo", it.aHex()) }
            diseno?.let { o.put("diseno", it.aJson()) }
        }

    companion object {
        /** Lee una plantilla guardada; las claves que falten toman los valores por defecto. */
        fun deJson(o: JSONObject): Plantilla {
            val d = Plantilla(id = o.getString("id"), nombre = o.optString("nombre"))
            fun textos(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }
            return d.copy(
                categoria = CategoriaDePlantilla.deClave(o.optString("categoria", d.categoria.clave)),
                descripcion = o.optString("descripcion"),
                arquetipo = Arquetipo.deClave(o.optString("arquetipo", d.arquetipo.clave)),
                titulo = o.optString("titulo"),
                subtitulo = o.optString("subtitulo", d.subtitulo),
                notas = o.optString("notas"),
                acento = colorDeHex(o.optString("acento")) ?: d.acento,
                fondoCajetin = colorDeHex(o.optString("fondoCajetin")) ?: d.fondoCajetin,
                familia = Familia.deClave(o.optString("familia", d.familia.clave)),
                norte = EstiloDeNorte.deClave(o.optString("norte", d.norte.clave)),
                barra = EstiloDeBarra.deClave(o.optString("barra", d.barra.clave)),
                cuadricula = o.optJSONObject("cuadricula")?.let { ConfigDeCuadricula.deJson(it) } ?: d.cuadricula,
                ubicacion = if (o.has("ubicacion")) o.optBoolean("ubicacion") else null,
                tamano = if (o.has("tamano")) TamanoDePapel.deClave(o.optString("tamano")) else null,
                orientacion = if (o.has("orientacion")) Orientacion.deClave(o.optString("orientacion")) else null,
                convenciones = o.optBoolean("convenciones"),
                temas = textos(o.optJSONArray("temas")),
                mapaBase = o.optString("mapaBase"),
                cuadros = o.optString("cuadros"),
                tituloTema = o.optString("tituloTema"),
                fondoTitulo = colorDeHex(o.optString("fondoTitulo")),
                insignias = o.optBoolean("insignias"),
                valores = o.optJSONObject("valores")?.let { v -> v.keySet().associateWith { v.optString(it) } }.orEmpty(),
                requiere = textos(o.optJSONArray("requiere")),
                diseno = o.optJSONObject("diseno")?.let { Composicion.deJson(it) },
            )
        }
    }
}
