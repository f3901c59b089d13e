/*
 * Turns a free-text order into a Plan by matching keywords and regular expressions against a
 * normalized copy of the order, and then rebuilds an existing Composicion from that plan. Each
 * aspect interpretar detects sets one Plan field and adds one prose line to entendido, so the user
 * can read what was understood before applying. camposDe supplies the field names that interpretar
 * needs to resolve the label and colour fields. aplicar then merges the plan over the current
 * composition, rebuilds the page through ComposicionAutomatica.crear, and copies back the id,
 * groups, atlas, creation time, each layer's earlier settings and the export settings. Both
 * camposDe and aplicar read layers from Biblioteca at the moment they are called.
 */
package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.etiquetas.ConfiguracionDeEtiquetas
import com.belleno.escritorio.cartostudio.etiquetas.Expresion
import com.belleno.escritorio.cartostudio.geo.Escalas
import com.belleno.escritorio.cartostudio.geo.FormatoDeCoordenada
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.geo.TipoDeCuadricula
import com.belleno.escritorio.cartostudio.simbologia.Clasificacion
import com.belleno.escritorio.cartostudio.simbologia.EstiloDeElemento
import com.belleno.escritorio.cartostudio.simbologia.MetodoDeClases
import com.belleno.escritorio.cartostudio.simbologia.Rampas
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import com.belleno.escritorio.ui.Idiomas
import org.locationtech.jts.geom.Envelope

/**
 * # Diseño inteligente
 *
 * Convierte una orden escrita en un [Plan]: qué tamaño de papel, qué plantilla, qué cuadrícula,
 * qué campo rotular, qué color asignar, cómo exportar. Después [aplicar] lleva ese plan
 * sobre una composición **ya existente**; lo que la orden no menciona se conserva.
 *
 * @see ComposicionAutomatica
 */
object DisenoInteligente {

    /** El plan detectado en la orden. Cada aspecto queda sin valor salvo que la orden lo pida. */
    data class Plan(
        val tamano: TamanoDePapel? = null,
        val orientacion: Orientacion? = null,
        val plantilla: String? = null,
        val titulo: String? = null,
        val autor: String? = null,
        val escala: Double? = null,
        /** Código del sistema de referencia (EPSG o ESRI). */
        val sistema: String? = null,
        val cuadricula: TipoDeCuadricula? = null,
        /** `true` cuando la orden pide explícitamente quitar la cuadrícula. */
        val sinCuadricula: Boolean = false,
        /** Intervalo entre líneas: metros, o grados si se dio en grados, minutos o segundos. */
        val intervalo: Double? = null,
        val formatoCoordenadas: FormatoDeCoordenada? = null,
        /** `true` = mapa de ubicación visible; `false` = explícitamente sin él. */
        val ubicacion: Boolean? = null,
        val sinLeyenda: Boolean = false,
        val norte: EstiloDeNorte? = null,
        val barra: EstiloDeBarra? = null,
        /** Campo por el cual se rotularán las etiquetas. */
        val rotularPor: String? = null,
        /** Campo por el cual se colorearán los elementos. */
        val colorearPor: String? = null,
        val exportarComo: FormatoDeExportacion? = null,
        val dpi: Int? = null,
        /** Qué entendió el programa, en prosa — para que el usuario lo lea antes de aplicar. */
        val entendido: List<String> = emptyList()
    ) {
        /**
         * For a plan built by interpretar this is true exactly when nothing was recognised,
         * because every detected aspect adds a line to entendido; a Plan built by hand can carry
         * values and still report vacio.
         */
        val vacio get() = entendido.isEmpty()
    }

    /** Palabras clave de cada plantilla, en español, inglés y portugués. */
    private val PLANTILLAS = listOf(
        // Orden importa: los compuestos antes que las palabras sueltas.
        listOf("plan de manejo", "management plan", "plano de manejo") to "plan_de_manejo",
        listOf("plan anual", "aprovechamiento anual", "corta anual", "plan operativo", " poa ",
            "operativo anual") to "plan_anual",
        listOf("parcelas de muestreo", "muestreo", "sampling plots", "amostragem") to "parcelas_de_muestreo",
        listOf("censo") to "censo_forestal",
        listOf("aprovechamiento", "harvest", "corta") to "aprovechamiento",
        listOf("red vial", "caminos", "road network") to "red_vial",
        listOf("regeneracion") to "regeneracion",
        listOf("rodales", "rodal", "stands") to "rodales",
        listOf("áreas de protección", "zona de protección", "proteccion") to "areas_de_proteccion",
        listOf("microcuenca", "cuenca", "watershed") to "cuencas",
        listOf("cobertura vegetal") to "cobertura_vegetal",
        listOf("cobertura", "land cover") to "cobertura",
        listOf("pendiente", "slope") to "pendientes",
        listOf("levantamiento", "topografic", "topographic", "plano topográfico") to "levantamiento",
        listOf("poligonal") to "poligonal",
        listOf("lindero", "boundary survey") to "linderos",
        listOf("gnss", " gps ", "puntos de control") to "puntos_gnss",
        listOf("curvas de nivel", "contour") to "curvas",
        listOf("uso del suelo", "uso de suelo", "land use") to "uso_del_suelo",
        listOf("áreas protegidas", "área protegida", "protected área") to "areas_protegidas",
        listOf("hidric", "rios", "recursos hídricos", "water resources") to "recursos_hidricos",
        listOf("evaluación ambiental", "impacto ambiental", "ambiental") to "evaluacion_ambiental",
        listOf("monitoreo", "monitoring") to "monitoreo",
        listOf("tematico", "thematic") to "tematico",
        listOf("administrativo") to "administrativo",
        listOf("de campo", "field map", "para campo") to "campo",
        listOf("satelital", "ortofoto", "satellite", "imagery") to "satelital",
        listOf("de referencia") to "referencia",
        listOf("parcelas") to "parcelas_topo",
        listOf("inventario", "forestal", "forest") to "inventario_forestal",
        listOf("proyecto") to "proyecto"
    )

    /** Normaliza el texto y reduce los espacios seguidos a uno. */
    private fun normalizar(s: String): String =
        Expresion.normal(s).replace(Regex("\\s+"), " ")

    /**
     * Interpreta la orden. `campos` son los campos entre los que se buscan `rotularPor` y
     * `colorearPor` (ver [camposDe]).
     */
    fun interpretar(instruccion: String, campos: Collection<String> = emptyList()): Plan {
        // The trimmed original keeps its case for the title and author patterns below, while every
        // other check runs on the normalized copy t.
        val original = instruccion.trim()
        // The leading and trailing spaces let keys such as " poa ", " legal " or " tif " match at
        // the very start or end of the order, acting as crude word boundaries.
        val t = " ${normalizar(original)} "
        val out = mutableListOf<String>()

        // A plain substring test: true when any of the given keys occurs anywhere in t.
        fun tiene(vararg p: String) = p.any { it in t }

        // === Papel ===
        val papel =
            when {
                // Inside this when the first true branch wins, so an order that names both a0 and
                // a4 gets A0; the \b boundaries stop a size code from matching inside a longer
                // token.
                Regex("\\ba0\\b").containsMatchIn(t) -> TamanoDePapel.A0
                Regex("\\ba1\\b").containsMatchIn(t) -> TamanoDePapel.A1
                Regex("\\ba2\\b").containsMatchIn(t) -> TamanoDePapel.A2
                Regex("\\ba3\\b").containsMatchIn(t) -> TamanoDePapel.A3
                Regex("\\ba4\\b").containsMatchIn(t) -> TamanoDePapel.A4
                // Checked before CARTA on purpose: "doble carta" also contains " carta", so
                // reversing the order would read a tabloid request as letter size.
                tiene("doble carta", "tabloide", "tabloid", "11x17", "11 x 17")
                    -> TamanoDePapel.TABLOIDE
                // The leading space keeps "oficio" from matching when it is only the end of a
                // longer word.
                tiene(" oficio", "8.5x13", "8,5x13") -> TamanoDePapel.OFICIO
                tiene(" legal ") -> TamanoDePapel.LEGAL
                tiene(" carta", " letter", "8.5x11", "8,5x11") -> TamanoDePapel.CARTA
                else -> null
            }
        // The paper name goes through Idiomas.t so the summary line is in the interface language.
        papel?.let { out += Idiomas.conValores("Papel: %s", Idiomas.t(it.nombre)) }

        val orientacion =
            when {
                // If the order says both horizontal and vertical, horizontal wins because it is
                // tested first.
                tiene("horizontal", "apaisad", "landscape", "paisagem", "paisaje") -> Orientacion.HORIZONTAL
                tiene("vertical", "retrato", "portrait") -> Orientacion.VERTICAL
                else -> null
            }
        orientacion?.let {
            out += Idiomas.conValores("Orientación: %s", Idiomas.t(it.nombre).lowercase())
        }

        // === Plantilla ===
        val plantilla = PLANTILLAS.firstOrNull { (claves, _) -> claves.any { it in t } }?.second
        // The first PLANTILLAS entry whose keys appear in t wins, so compound phrases listed
        // earlier take priority; for example "censo forestal" hits "censo" and becomes
        // censo_forestal before "forestal" could select inventario_forestal.
        plantilla?.let { out += Idiomas.conValores("Plantilla: %s", Idiomas.t(Plantillas.de(it).nombre)) }

        // === Título ===
        // La orden puede traerlo entre comillas o precedido de "titulado", "llamado", "título:".
        val titulo = Regex("""(?i)(?:titulad[oa]|t[ií]tulo|llamad[oa]|titled|title|intitulad[oa])\s*[:=]?\s*["“«']([^"”»']+)["”»']""")
            .find(original)?.groupValues?.get(1)
            ?: Regex("""(?i)(?:t[ií]tulo|title)\s*:\s*([^.\n]+)""")
                .find(original)?.groupValues?.get(1)?.trim()
        // The quoted form after a keyword such as "titulado" is tried first; if it fails, the
        // fallback takes everything after "título:" up to a period or line break and trims it.
        titulo?.let { out += Idiomas.conValores("Título: «%s»", it) }

        // === Autor ===
        val autor = Regex("""(?i)(?:elaborad[oa] por|autor|hecho por|(?<!(?:label|colou?r|classify|categorize)[^.,\n]{0,60})by|author|elaborado)\s*[:=]?\s*["“«']?([^"”»'.,\n]+)""")
            .find(original)?.groupValues?.get(1)?.trim()
            ?.takeIf { it.length in 3..80 && !it.lowercase().startsWith("el mapa") }
        // The lookbehind rejects a "by" that comes within 60 characters after label, colour,
        // classify or categorize, so "label by nombre" is not taken as an author; the captured
        // text is kept only if it is 3 to 80 characters long and does not start with "el mapa".
        autor?.let { out += Idiomas.conValores("Autor: %s", it) }

        // === Escala ===
        val escala = Regex("""1\s*[:/]\s*([0-9][0-9.,\s]*[0-9])""").find(t)?.groupValues?.get(1)
            ?.let { Escalas.leer("1:$it") }
        // The capture must begin and end with a digit, so "escala 1: 25 000" yields "25 000",
        // which is parsed again as "1:25 000"; a single-digit denominator such as "1:5" does not
        // match.
        escala?.let { out += Idiomas.conValores("Escala: %s", Escalas.texto(it)) }

        // === Sistema de proyección ===
        val sistema = when {
            // Explicit names are tested before the UTM zone pattern, so "web mercator" or "3857"
            // never reach the zone parsing.
            tiene(" gtm") -> "ESRI:103598"
            tiene("web mercator", "pseudo mercator", "3857") -> "EPSG:3857"
            else -> Regex("""(?:zona|zone|utm)\s*(\d{1,2})\s*(?:([ns])(?:ur|ul|outh|orte|orth)?)?\b""").find(t)?.let { m ->
                val z = m.groupValues[1].toInt()
                // A zone number outside 1..60 makes the let return null, so no system is set.
                if (z !in 1..60) return@let null
                // Only an "s" right after the zone number, optionally followed by a suffix such as
                // "ur", selects the south series: "zona 17 sur" gives 32700 + 17 = EPSG:32717,
                // while "utm 18 norte" or a bare "utm 18" gives EPSG:32618.
                val sur = m.groupValues[2] == "s"
                "EPSG:${(if (sur) 32700 else 32600) + z}"
            }
        }
        // The summary shows the system's description rather than its raw code.
        sistema?.let { out += Idiomas.conValores("Sistema: %s", SistemaDeMapa.de(it).descripcion) }

        // === Cuadrícula ===
        val sinCuadricula = tiene("sin cuadricula", "sin reticula", "without grid", "no grid", "sem grade")
        // An explicit request to remove the grid suppresses type detection; otherwise the specific
        // UTM phrases are tested before geographic and metric, and the generic words "cuadricula"
        // or "grid" fall through to DEL_MAPA, so "cuadricula utm" yields UTM.
        val cuadricula = if (sinCuadricula) null else when {
            tiene("cuadricula utm", "reticula utm", "utm grid", "grade utm",
                "cuadricula en utm", "coordenadas utm") -> TipoDeCuadricula.UTM
            tiene("geografica", "grados", "latitud", "graticul", "geographic", "geografica", "geografic")
                -> TipoDeCuadricula.GEOGRAFICA
            tiene("cuadricula metrica", "metric grid") -> TipoDeCuadricula.METRICA
            tiene("cuadricula", "reticula", "grid", "grade") -> TipoDeCuadricula.DEL_MAPA
            else -> null
        }
        // Removing the grid gets its own summary line, since cuadricula stays null in that case.
        if (sinCuadricula) out += Idiomas.t("Sin cuadrícula")
        cuadricula?.let { out += Idiomas.t(it.nombre) }

        // === Intervalo ===
        val intervalo = Regex(
            """(?:cada|every|a cada|intervalo de|interval of)\s*([0-9]+(?:[.,][0-9]+)?)\s*(km|kilometros?|m\b|metros?|meters?|minutos?|min\b|'|segundos?|seg\b|"|grados?|°)"""
        ).find(t)?.let { m ->
            val v = m.groupValues[1].replace(',', '.').toDouble()
            // The number is converted by unit: km to metres, minutes and seconds to degrees;
            // metres and degrees stay as given. For example, "cada 2 km" gives 2000.0, and "cada
            // 30 segundos" gives 30 / 3600 ≈ 0.00833. A decimal comma is turned into a point
            // first.
            when {
                m.groupValues[2].startsWith("km") || m.groupValues[2].startsWith("kilometro") -> v * 1_000.0
                m.groupValues[2].startsWith("min") || m.groupValues[2] == "'" -> v / 60.0
                m.groupValues[2].startsWith("seg") || m.groupValues[2] == "\"" -> v / 3_600.0
                else -> v
            }.also {
                // The summary repeats the number and unit as the user wrote them, not the
                // converted value.
                out += Idiomas.conValores(
                    "Intervalo de la cuadrícula: %s",
                    "${m.groupValues[1]} ${m.groupValues[2]}"
                )
            }
        }

        // === Formato de coordenadas ===
        val formato = when {
            // GMS phrases are tested before the decimal ones, so an order that mentions both ends
            // up with GMS.
            tiene("minutos y segundos", "gms", "dms", "sexagesimal") -> FormatoDeCoordenada.GMS
            tiene("grados decimales", "decimal degrees", "decimales") -> FormatoDeCoordenada.DECIMAL
            else -> null
        }
        formato?.let {
            out += Idiomas.conValores("Coordenadas en %s", Idiomas.t(it.nombre).lowercase())
        }

        // === Ubicación ===
        val ubicacion = when {
            // The negative phrases must be tested first, because "sin mapa de ubicacion" also
            // contains the positive key "mapa de ubicacion".
            tiene("sin mapa de ubicacion", "sin ubicacion", "without location", "sem localizacao") -> false
            tiene("con mapa de ubicacion", "mapa de ubicacion", "con ubicacion", "location map",
                "inset", "mapa de localizacao") -> true
            else -> null
        }
        ubicacion?.let {
            out += Idiomas.t(if (it) "Con mapa de ubicación" else "Sin mapa de ubicación")
        }

        // === Leyenda ===
        val sinLeyenda = tiene("sin leyenda", "without legend", "sem legenda")
        // There is no positive counterpart: the legend is only ever removed, never added.
        if (sinLeyenda) out += Idiomas.t("Sin leyenda")

        // === Norte ===
        val norte = when {
            // None of these keys overlap, so the order only matters when an order names several
            // rose styles; the first one listed wins.
            tiene("rosa nautica", "rosa de los vientos", "compass rose", "rosa dos ventos")
                -> EstiloDeNorte.ROSA_NAUTICA
            tiene("rosa de 16") -> EstiloDeNorte.ROSA_16
            tiene("rosa de 8") -> EstiloDeNorte.ROSA_8
            tiene("rosa de 4") -> EstiloDeNorte.ROSA_4
            tiene("norte tecnico", "convergencia", "norte de cuadricula") -> EstiloDeNorte.TECNICO
            tiene("norte minimalista", "norte simple") -> EstiloDeNorte.SIMPLE
            else -> null
        }
        norte?.let { out += Idiomas.conValores("Norte: %s", Idiomas.t(it.nombre)) }

        // === Barra de escala ===
        val barra = when {
            // Like the other style choices, this stays null unless a key phrase appears, and
            // aplicar then keeps the template's bar.
            tiene("barra minimalista", "escala minimalista") -> EstiloDeBarra.MINIMALISTA
            tiene("blanco y negro") -> EstiloDeBarra.BLANCO_NEGRO
            tiene("barra segmentada", "escala segmentada") -> EstiloDeBarra.SEGMENTADA
            else -> null
        }
        barra?.let { out += Idiomas.conValores("Barra de escala: %s", Idiomas.t(it.nombre)) }

        // === Rotular por ===
        val rotularPor = campoDicho(t, campos, listOf(
            "rotul[ao]r?", "etiquet[ao]r?", "etiquetas", "label(?:ed)?(?: by)?", "rotulos"))
        // The field comes from campoDicho and has already been checked against the supplied field
        // names.
        rotularPor?.let { out += Idiomas.conValores("Etiquetas con el campo «%s»", it) }

        // === Colorear por ===
        val colorearPor = campoDicho(t, campos, listOf(
            "colore[ao]r?", "clasific[ao]r?", "color(?:ear)?(?: por)?", "classif(?:y|icar)",
            "categoriz[ao]r?", "simbolizar"))
        // The colour verbs are different from the label verbs, so one order can set both fields,
        // possibly to different fields.
        colorearPor?.let { out += Idiomas.conValores("Colores por el campo «%s»", it) }

        // === Exportación ===
        val exportacion = when {
            // Specific formats come before generic ones: geopdf and georeferenced PDF before "
            // pdf", which also occurs inside " pdf georreferenciado", and geotiff before " tiff".
            tiene("geopdf") -> FormatoDeExportacion.GEOPDF
            tiene("pdf georreferenciado", "georeferenced pdf", "pdf georreferenciad")
                -> FormatoDeExportacion.PDF_GEORREFERENCIADO
            tiene("geotiff") -> FormatoDeExportacion.GEOTIFF
            tiene(" tiff", " tif ") -> FormatoDeExportacion.TIFF
            tiene(" png") -> FormatoDeExportacion.PNG
            tiene(" jpg", " jpeg") -> FormatoDeExportacion.JPG
            tiene(" svg") -> FormatoDeExportacion.SVG
            tiene(" pdf") -> FormatoDeExportacion.PDF
            else -> null
        }
        exportacion?.let { out += Idiomas.conValores("Exportar como %s", Idiomas.t(it.nombre)) }

        // === Resolución ===
        val dpi = Regex("""([0-9]{2,4})\s*(?:dpi|ppp|ppi)""").find(t)?.groupValues?.get(1)
            ?.toIntOrNull()?.takeIf { it in 72..1200 }
        // Two to four digits before dpi, ppp or ppi are accepted only within 72..1200, so "300
        // dpi" gives 300 and "50 dpi" is ignored.
        dpi?.let { out += Idiomas.conValores("Resolución: %s ppp", it) }

        // Every field the order did not mention keeps its default, null or false, which aplicar
        // reads as "keep what is there".
        return Plan(
            tamano = papel, orientacion = orientacion,
            plantilla = plantilla, titulo = titulo, autor = autor,
            escala = escala, sistema = sistema,
            cuadricula = cuadricula, sinCuadricula = sinCuadricula,
            intervalo = intervalo, formatoCoordenadas = formato,
            ubicacion = ubicacion, sinLeyenda = sinLeyenda,
            norte = norte, barra = barra,
            rotularPor = rotularPor, colorearPor = colorearPor,
            exportarComo = exportacion, dpi = dpi,
            entendido = out)
    }

    /**
     * Aplica el plan a una composición existente. Cada parte que el plan no menciona se conserva.
     */
    fun aplicar(
        plan: Plan,
        actual: Composicion,
        capas: List<String> = actual.capas.map { it.capaId }
    ): Composicion {
        // --- 1. La página y todo lo que depende de ella, vía el generador automático ---
        // Se usa la plantilla vigente cuando el comando no trae una.
        val plantillaActual = actual.plantilla.substringBefore("|").takeIf { it.isNotBlank() }
        // The text before the first "|" of the current template id serves as the fallback; a blank
        // value becomes null before it is passed to Plantillas.de.
        var q = Plantillas.de(plan.plantilla ?: plantillaActual)
        // The north and bar styles chosen in the order replace the ones the resolved template
        // brings.
        plan.norte?.let { q = q.copy(norte = it) }
        plan.barra?.let { q = q.copy(barra = it) }

        // Later grid steps override earlier ones: a type turns the grid on and picks a default
        // format, and an explicit coordinate format replaces that default. For example,
        // "cuadricula geografica en grados decimales" first sets GMS, then DECIMAL.
        var cuadr = q.cuadricula
        if (plan.sinCuadricula) cuadr = cuadr.copy(activa = false)
        plan.cuadricula?.let {
            cuadr = cuadr.copy(
                activa = true, tipo = it,
                // La geográfica usa GMS; las demás, metros.
                formato = if (it == TipoDeCuadricula.GEOGRAFICA) FormatoDeCoordenada.GMS
                          else FormatoDeCoordenada.METROS)
        }
        // An interval turns the grid on even after the removal at 319, because this step runs
        // later.
        plan.intervalo?.let { cuadr = cuadr.copy(activa = true, intervalo = it) }
        plan.formatoCoordenadas?.let { cuadr = cuadr.copy(formato = it) }
        val base = q.copy(cuadricula = cuadr)

        // Variables are copied so that adding the author does not change the current composition's
        // map.
        val variables = actual.variables.toMutableMap()
        plan.autor?.let { variables["autor"] = it }

        // Simbología y etiquetas parten de lo que ya tiene cada capa de la composición.
        val simbologias = actual.capas.associate { it.capaId to it.simbologia }.toMutableMap()
        // Layers with no earlier label or symbology settings simply have no key here; the loop
        // below fills them in only when a field applies.
        val rotulos = actual.capas.associate { it.capaId to it.etiquetas }.toMutableMap()

        // Solo se aplican los campos que existen en cada capa.
        for (id in capas) {
            // Ids that Biblioteca no longer knows are skipped, but they are still passed to the
            // generator in capas.
            val capa = Biblioteca.capa(id) ?: continue
            val campos = CapaCarto.camposDeLaCapa(capa.elementos)

            // The label field is applied only if that exact name exists in this layer; the layer's
            // existing label settings are kept and only switched on with the new expression.
            plan.rotularPor?.takeIf { it in campos }?.let { campo ->
                rotulos[capa.id] = (rotulos[capa.id] ?: ConfiguracionDeEtiquetas())
                    .copy(activa = true, expresion = Expresion.deCampo(campo))
            }

            plan.colorearPor?.takeIf { it in campos }?.let { campo ->
                val configuracion = (simbologias[capa.id] ?: Simbologia.propuestaPara(capa))
                // The first entry of the existing or proposed symbology supplies the base style;
                // entradas() must not be empty, since first() throws on an empty list.
                val base = configuracion.entradas().first().second as EstiloDeElemento
                // Counts the elements whose value for the field parses as a number; null or text
                // values do not count.
                val numericos = capa.elementos.count {
                    Simbologia.numero(CapaCarto.camposDe(it)[campo]) != null
                }
                val nueva =
                    if (numericos >= capa.elementos.size * 0.8) {
                        // The graduated path needs at least 80% numeric values; with 10 elements,
                        // 8 numeric values qualify and 7 do not.
                        val valores = capa.elementos.map { CapaCarto.camposDe(it)[campo] }
                        // More than 7 distinct values (null counts as one) gives 5 natural-breaks
                        // classes on the green ramp. For example, 12 distinct values are
                        // graduated, while 4 become categories.
                        if (valores.distinct().size > 7)
                            Clasificacion.graduada(capa, campo, 5, MetodoDeClases.CORTES_NATURALES,
                                Rampas.VERDES, base)
                        else Clasificacion.categorias(capa, campo, base)
                    } else {
                        // Mostly non-numeric fields always become one category per value.
                        Clasificacion.categorias(capa, campo, base)
                    }
                // This replaces any symbology the layer had, but only for layers that contain the
                // field.
                simbologias[capa.id] = nueva
            }
        }

        // --- 2. El molde resuelto arma la página ---
        // Lo que el plan no trae cae al estado vigente cuando la composición ya tiene elementos.
        val tamano = plan.tamano
            ?: actual.pagina.tamano.takeIf { actual.elementos.isNotEmpty() }
        // Size and orientation fall back to the current page only when the composition already has
        // elements; orientation also falls back only if no new size was asked for, so a new paper
        // size leaves orientation open for the generator.
        val orientacion = plan.orientacion
            ?: actual.pagina.orientacion.takeIf { actual.elementos.isNotEmpty() && plan.tamano == null }
        // Sin título en la orden se conserva el actual.
        val titulo = plan.titulo ?: actual.variables["titulo"] ?: ""
        // Location map and scale have no fallback: null is passed on to the generator.
        val ubicacion = plan.ubicacion
        // The system falls back to the main frame's system, again only when the page already has
        // elements.
        val sistema = plan.sistema
            ?: actual.marcoPrincipal?.sistema?.takeIf { actual.elementos.isNotEmpty() }
        val escala = plan.escala
        val nombre = actual.nombre

        // The second value returned by crear is ignored. The logo is the file of the first image
        // marked esLogo, or an empty string when there is none.
        val (nueva, _) =
            ComposicionAutomatica.crear(ComposicionAutomatica.Pedido(
                capas = capas, plantilla = base, tamano = tamano, orientacion = orientacion,
                titulo = titulo, variables = variables, ubicacion = ubicacion, sistema = sistema,
                escala = escala, logo = actual.elementos
                    .filterIsInstance<Elemento.Imagen>().firstOrNull { it.esLogo }?.archivo ?: "",
                nombre = nombre, simbologias = simbologias,
                etiquetas = rotulos))

        // --- 3. Se conserva el resto de la composición previa ---
        // Id, grupos, atlas y fecha de creación vienen de la composición actual.
        var salida = nueva.copy(
            id = actual.id,
            grupos = actual.grupos,
            atlas = actual.atlas,
            creadaMs = actual.creadaMs)

        // Cada capa conserva su configuración previa y solo toma la nueva simbología y etiquetas.
        salida = salida.copy(capas = salida.capas.map { nueva ->
            actual.capaEnMapa(nueva.capaId)?.copy(
                simbologia = nueva.simbologia,
                etiquetas = nueva.etiquetas) ?: nueva
        })

        // The legend is removed after generation, so whatever legend the template placed is
        // dropped.
        if (plan.sinLeyenda) {
            salida = salida.copy(elementos = salida.elementos.filterNot { it is Elemento.Leyenda })
        }

        // --- 4. La exportación ---
        var exportacion = actual.exportacion
        // Export settings start from the current composition's; only the format and the resolution
        // the order gave are replaced.
        plan.exportarComo?.let { exportacion = exportacion.copy(formato = it) }
        plan.dpi?.let { exportacion = exportacion.copy(dpi = it) }

        // The merged composition is returned as a new value, and actual is not modified.
        return salida.copy(exportacion = exportacion)
    }

    /**
     * Campos disponibles en las cartos escogidas, para `interpretar`. Leídos de la
     * [Biblioteca] en el momento.
     */
    fun camposDe(capas: List<String>): List<String> =
        capas.mapNotNull { Biblioteca.capa(it) }
            .flatMap { CapaCarto.camposDeLaCapa(it.elementos) }.distinct()

    /** La extensión de cada carto, en WGS84. */
    private fun extension(capas: List<String>): List<Envelope> =
        capas.mapNotNull { Biblioteca.capa(it) }.map { GeometriasEnCache.extensionWgs84(it) }

    /**
     * Busca "... por/con ... CAMPO" y confirma que exista. Tolera escritura parcial: "por
     * tip" en una carto con `tipo_vereda` la entiende.
     */
    private fun campoDicho(t: String, campos: Collection<String>, verbos: List<String>): String? {
        // The longer connectors come first in the alternation, so "colorear por el campo tipo"
        // consumes "por el campo " and captures "tipo" rather than "el"; the connector is
        // optional, so "rotular nombre" also works.
        val patron = Regex(
            "(?:${verbos.joinToString("|")})\\s+" +
            "(?:con\\s+el\\s+campo\\s+|por\\s+el\\s+campo\\s+|con\\s+la\\s+|con\\s+el\\s+|por\\s+la\\s+|" +
            "por\\s+el\\s+|por\\s+|con\\s+|by\\s+|pela\\s+|pelo\\s+|com\\s+o\\s+)?([a-z0-9_]+)")
        // Without a verb followed by a field-like token, there is no field.
        val dicho = patron.find(t)?.groupValues?.get(1) ?: return null
        // An exact match between the normalized field name and the captured word wins; the
        // original spelling of the field is returned.
        campos.firstOrNull { normalizar(it) == dicho }?.let { return it }
        // Otherwise the first field whose normalized name starts with the word is taken, or whose
        // name is a prefix of the word and is at least 3 characters long, since && binds tighter
        // than ||. For example, "por tip" with tipo_vereda returns tipo_vereda.
        return campos.firstOrNull {
            val n = normalizar(it); n.startsWith(dicho) || dicho.startsWith(n) && n.length >= 3
        }
    }
}
