package com.belleno.escritorio.cartostudio.simbologia

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.etiquetas.Expresion
import java.awt.Color

/**
 * Las CONVENCIONES DE CARTOGRAFÍA FORESTAL aplicadas a la simbología de gabinete
 * del escritorio:
 *
 *  - Tramas convencionales (cruzada a 45° para la protección hídrica y la zona de
 *    protección).
 *  - Colores de estrato reconocidos por el NOMBRE del estrato, no por el color del
 *    archivo.
 *  - Clasificación (categorías) por el campo/nombre lógico de la capa.
 *  - Clases de color para atributos categóricos con paleta de cartografía (no
 *    aleatoria).
 *
 * Es determinista y sin I/O.
 */
object ConvencionesForestales {

    private val NEGRO = Color(0, 0, 0)
    private val ROJO_TRAMA = Color(0xE0, 0x24, 0x24)        // cruzada (hídrica)
    private val AZUL_HIDRICO = Color(0x00, 0xA9, 0xE6)
    private val GRIS_TRONCAL = Color(130, 130, 130)

    /** Paleta de unidades de corta (12 colores). */
    val UNIDADES_DE_CORTA = listOf(
        0xFFFF73, 0xFFAA00, 0xD79E9E, 0x734C00,
        0x38A800, 0x73B2FF, 0xE69800, 0xA87000,
        0xC500FF, 0x4CE600, 0x00A884, 0xFF7F7F,
    ).map { Color(it.toInt()) }

    /** Color por nombre de ESTRATO, en tonos firme/claro para que se vea como pieza
     *  de mapa, no abstracto. */
    private val ESTRATOS: Map<String, Color> = mapOf(
        "p3" to 0x1E4D0B, "p2" to 0x267300, "p2/pr" to 0x4CE600, "p2 pr" to 0x4CE600,
        "p2pr" to 0x4CE600, "p1" to 0x38A800, "p1/pr" to 0x70A800, "p1pr" to 0x70A800,
        "p0" to 0xA8A800, "pr" to 0xD7D79E,
        "matorral" to 0xFFD37F, "guamil" to 0xFFD37F, "pasto" to 0xFFEBBE,
        "pastizal" to 0xFFEBBE, "potrero" to 0xFFEBBE,
        "latifoliado" to 0x006B3F, "lat" to 0x006B3F, "mixto" to 0x5C8944,
        "bosque mixto" to 0x5C8944,
        "agricultura" to 0xFFFF73, "cultivo" to 0xFFFF73, "cafe" to 0x8C5A2B,
        "cafetal" to 0x8C5A2B,
        "área urbana" to 0x9C9C9C, "urbano" to 0x9C9C9C,
        "agua" to 0xBEE8FF, "suelo desnudo" to 0xE1E1E1,
    ).mapValues { Color(it.value) }

    /** Rango de pendiente en OPERACIÓN (campo categórico), tolerante a cómo se escribe:
     *  "0 15%", "0 a 15%", "0 al 15%", "0 y 15", "15%", "pendiente 0 15", "mayor a 30",
     *  con o sin el símbolo %. Extrae ambos extremos; el color va por el mayor. */
    private val RANGO_DE_PENDIENTE = Regex(
        "^(pendientes?\\s+)?(de\\s+)?(>\\s*|mayor(es)?\\s+(a|de|que)\\s+)?(\\d{1,3})(\\s*(a|al|y)?\\s*(\\d{1,3}))?\\s*%?$")

    /** Actividades SILVÍCOLAS CON SIGNIFICADO FORESTAL. Clave = texto contenido en el
     *  valor normalizado; tonos FIRMES para la leyenda. */
    private val ACTIVIDADES: List<Pair<String, Color>> = listOf(
        "reserva de árboles semilleros" to 0x267300, "árboles semilleros" to 0x267300,
        "semilleros" to 0x267300, "corte de liberación" to 0x55FF00, "liberacion" to 0x55FF00,
        "raleo" to 0xA87000, "aclareo" to 0xA87000, "corta final" to 0x734C00,
        "saneamiento" to 0xD7B09E, "reforestacion" to 0x00A884, "plantacion" to 0x00A884,
        "regeneracion" to 0x98E600, "protección intensiva" to 0xFFFF00,
        "protección extensiva" to 0xFF5500, "ronda" to 0xFF0000, "brecha cortafuego" to 0xFF0000,
    ).map { it.first to Color(it.second) }

    /** Campos donde SUELEN vivir los valores TEMÁTICOS de una capa (unidad de corta,
     *  estrato, uso, pendiente, actividad…), en orden de preferencia. */
    private val CAMPOS_TEMATICOS = listOf(
        "uc", "unidad", "unidad de corta", "estrato", "uso", "uso actual", "cobertura",
        "pendiente", "rango", "clase", "actividad", "actividades", "ano", "tipo",
        "categoria", "rodal", "descripcion", "nombre")

    /**
     * Separators _ - # . : / ( ) collapse to single spaces, so "p2/pr" becomes "p2 pr" and "UC_3"
     * has the same form as "UC 3".
     */
    fun normal(texto: String): String =
        Expresion.normal(texto).replace(Regex("[_\\-#.:/()]+"), " ").replace(Regex("\\s+"), " ").trim()

    /** Estilo riguroso por NOMBRE de capa; null si no reconoce (deja conservador). */
    fun estiloPorNombre(nombre: String, base: EstiloDeElemento, conClases: Boolean = true): EstiloDeElemento? {
        val n = normal(nombre)
        // Matches only at the start of a word. "rio" matches "rios" but not "territorio"; "vial"
        // matches "vial" but not "desvial".
        fun tiene(vararg p: String) = p.any { Regex("(^|\\s)${Regex.escape(it)}").containsMatchIn(n) }

        // — Protección HÍDRICA: trama CRUZADA a 45° —
        if (tiene("protección hídrica", "p hídrica", "zona de protección", "proteccion"))
            // Fill opacity 0 leaves only the red 45° hatch visible over what lies below.
            return base.copy(poligono = EstiloDePoligono(
                relleno = TipoDeRelleno.CRUZADA, color = Color(255, 255, 255),
                opacidad = 0.0, colorTrama = ROJO_TRAMA, fondoBajoLaTrama = false, grosorTramaMm = 0.12,
                separacionMm = 1.8, anguloTrama = 45.0,
                contorno = EstiloDeLinea(tipo = TipoDeLineaCarto.CONTINUA, color = Color(0x8C, 0x1C, 0x1C), opacidad = 0.2)))

        // — Red hídrica (línea) —
        if (tiene("red hídrica", "hidric", "quebrada", "rio", "drenaje", "cauce", "arroyo"))
            return base.copy(
                linea = EstiloDeLinea(tipo = TipoDeLineaCarto.CONTINUA, color = AZUL_HIDRICO, opacidad = 0.55),
                poligono = EstiloDePoligono(relleno = TipoDeRelleno.SOLIDO, color = Color(190, 232, 255),
                    opacidad = 0.9, contorno = EstiloDeLinea(color = AZUL_HIDRICO, opacidad = 0.3)))

        // — Caminos (tipologías de convención) —
        if (tiene("camino principal", "carretera", "calle principal"))
            return base.copy(linea = EstiloDeLinea(tipo = TipoDeLineaCarto.CAMINO, color = NEGRO,
                opacidad = 0.42, colorSecundario = Color.WHITE))
        if (tiene("camino troncal", "troncal"))
            return base.copy(linea = EstiloDeLinea(tipo = TipoDeLineaCarto.DOBLE, color = GRIS_TRONCAL,
                opacidad = 0.2, colorSecundario = Color(230, 230, 230)))
        if (tiene("camino ramal", "ramal", "arrastre", "saca"))
            return base.copy(linea = EstiloDeLinea(tipo = TipoDeLineaCarto.PUNTEADA, color = NEGRO, opacidad = 0.7))
        if (tiene("sendero", "vereda", "trocha"))
            return base.copy(linea = EstiloDeLinea(tipo = TipoDeLineaCarto.DISCONTINUA, color = Color(107, 62, 30),
                opacidad = 0.3))
        // First matching branch wins. The generic "camino" test comes after the principal, troncal
        // and ramal ones so those typologies are not overridden.
        if (tiene("camino", "red vial", "vial", "vias", "via de acceso"))
            return base.copy(linea = EstiloDeLinea(tipo = TipoDeLineaCarto.DOBLE, color = GRIS_TRONCAL,
                opacidad = 0.2, colorSecundario = Color(230, 230, 230)))

        // — Puntos —
        if (tiene("bacadilla", "patio", "acopio"))
            return base.copy(punto = EstiloDePunto("cuadrado", 2.6, Color.WHITE, NEGRO, 0.2))
        if (tiene("vida silvestre", "semillero", "árbol semillero", "árboles de vida"))
            return base.copy(punto = EstiloDePunto("triangulo", 2.2, Color(0xA8, 0, 0),
                Color(0x40, 0, 0), 0.12))

        // — Pendiente por rango con color de convención (>60%) si viene por nombre —
        if (tiene("pendiente") && (n.contains("60") || n.contains("mayor")))
            // A substring test, so any number containing "60" qualifies, including "pendiente 0
            // 60" as well as "mayor a 60".
            return base.copy(poligono = EstiloDePoligono(relleno = TipoDeRelleno.SOLIDO, color = Color(0xA8, 0, 0),
                opacidad = 1.0, contorno = EstiloDeLinea(color = Color(0x70, 0, 0), opacidad = 0.1)))

        // — Límites (predio / UC): borde oscuro de convención, relleno VACÍO —
        if (tiene("limite", "lindero", "perimetro", "predio", "pmf", "poa", "plan de manejo")) {
            // POA and unit-of-cut boundaries get opacity 0.7 instead of 0.9.
            val poa = tiene("poa", "unidad de corta")
            return base.copy(
                linea = EstiloDeLinea(tipo = TipoDeLineaCarto.CONTINUA, color = NEGRO, opacidad = if (poa) 0.7 else 0.9),
                poligono = EstiloDePoligono(relleno = TipoDeRelleno.SIN_RELLENO,
                    contorno = EstiloDeLinea(tipo = TipoDeLineaCarto.CONTINUA, color = NEGRO, opacidad = if (poa) 0.7 else 0.9)))
        }

        // categoriasReconocidas passes false and applies colorDeClase itself, so the class
        // fallback runs only once per value.
        if (!conClases) return null
        // — Si no es una capa conocida, el VALOR del archivo manda como FONDO con borde propio —
        return colorDeClase(nombre)?.let { rellenoDeClase(base, it, nombre) }
    }

    /** Un estilo sin relleno es el de un límite. */
    fun esLimite(e: EstiloDeElemento): Boolean = e.poligono.relleno == TipoDeRelleno.SIN_RELLENO

    /**
     * Categorías INTELIGENTES para cualquier capa con UN atributo temático plausible
     * (unidad de corta, estrato, uso, actividad…): toma el primer campo que califique
     * (los preferidos primero) y le da a CADA clase su color de convención. Devuelve
     * null si no hay reconocimiento de valores suficiente.
     */
    fun categoriasReconocidas(capa: CapaCarto, base: EstiloDeElemento,
                              preferidos: List<String> = emptyList()): Simbologia.Categorias? {
        // Fewer than 2 elements cannot yield 2 classes.
        if (capa.elementos.size < 2) return null
        // Orden de prueba: primero los campos que coinciden con los preferidos, luego el resto.
        val campos = CapaCarto.camposDeLaCapa(capa.elementos)
        // Preferred fields go first, by exact or prefix match. The full list follows, and
        // distinct() drops the repeats while keeping the preferred order.
        val ordenados = preferidos.flatMap { p -> campos.filter { normal(it) == normal(p) || normal(it).startsWith(normal(p)) } } + campos
        for (campo in ordenados.distinct()) {
            val valores = capa.elementos.map { (CapaCarto.camposDe(it)[campo] ?: "").trim() }
                .filter { it.isNotBlank() }.distinct()
            // Fields with a single value or more than 12 distinct values are skipped.
            if (valores.size !in 2..12) continue
            // Un campo NUMÉRICO (densidad, área, azimut…) no es temático.
            if (valores.all { it.replace(',', '.').toDoubleOrNull() != null }) continue
            val estilos = valores.associateWith { v ->
                estiloPorNombre(v, base, conClases = false) ?: colorDeClase(v)?.let { rellenoDeClase(base, it, v) }
            }
            // Needs at least 2 recognised values and at least 4 of every 5. With 10 values, 8 must
            // be recognised. With 3 values, all 3 must be, since 2·5 = 10 < 12.
            val reconocidos = estilos.values.count { it != null }
            // Válido si al menos 4 de cada 5 valores se reconocen y las clases no
            // comparten todas el mismo estilo.
            if (reconocidos >= 2 && reconocidos * 5 >= valores.size * 4) {
                val relleno = estilos.values.filterNotNull()
                // Styles are compared by their JSON form, so a field whose recognised values all
                // map to one identical style is rejected.
                val distintos = relleno.map { it.aJson().toString() }.distinct().size
                if (distintos >= 2) {
                    val cat = Clasificacion.categorias(capa, campo, base)
                    // Classes are matched back by trimmed value. A class with no recognised style
                    // keeps the style given by Clasificacion.
                    val clases = cat.clases.map { c -> estilos[c.valor.trim()]?.let { c.copy(estilo = it) } ?: c }
                    return cat.copy(clases = clases)
                }
            }
        }
        return null
    }

    /** Color de convención para UN valor: unidad de corta, estrato, pendiente o actividad. */
    fun colorDeClase(valor: String): Color? {
        val n = normal(valor)
        // Values longer than 48 characters are treated as free text and get no colour.
        if (n.isBlank() || n.length > 48) return null
        // Unidad de corta "UC 3" / "UC3" / "unidad de corta 3"
        Regex("^(uc|unidad de corta|u c)\\s*(\\d+)$").find(n)?.let { m ->
            val i = m.groupValues[2].toIntOrNull() ?: return@let
            // Double modulo keeps the index in range and wraps every 12: UC 1 → index 0, UC 13 →
            // index 0 again, UC 0 → ((−1 % 12) + 12) % 12 = 11, the last colour.
            return UNIDADES_DE_CORTA[((i - 1) % UNIDADES_DE_CORTA.size + UNIDADES_DE_CORTA.size) % UNIDADES_DE_CORTA.size]
        }
        // Estrato (coincidencia exacta sin espacios o tal cual)
        ESTRATOS[n.replace(" ", "")]?.let { return it }
        ESTRATOS[n]?.let { return it }
        // Rango de pendiente reconocible (0-15% …)
        pendiente(n)?.let { return it }
        // Actividad silvícola con significado forestal
        ACTIVIDADES.firstOrNull { n.contains(it.first) }?.let { return it.second }
        return null
    }

    private fun rellenoDeClase(base: EstiloDeElemento, c: Color, nombre: String): EstiloDeElemento {
        val n = normal(nombre)
        // Zona de PROTECCIÓN HÍDRICA por VALOR: trama CRUZADA de convención, no relleno sólido.
        if (n.contains("hidrica"))
            // This literal hits the first branch of estiloPorNombre, so it returns before the
            // class fallback and cannot recurse back here.
            return estiloPorNombre("proteccion hidrica", base) ?: base
        return base.copy(
            punto = base.punto.copy(color = c),
            linea = base.linea.copy(color = c),
            poligono = EstiloDePoligono(relleno = TipoDeRelleno.SOLIDO, color = c, opacidad = 1.0,
                contorno = EstiloDeLinea(color = Color(0x4D, 0x4D, 0x4D), opacidad = 0.12)))
    }

    /** Pendiente por RANGO % → color de convención, por el extremo superior. Acepta
     *  "0 15%", "0 a 15%", "0 al 15%", "15%", "0 30", con o sin símbolo %, con o sin
     *  "pendiente". Toda variante del mismo rango, MISMO color. */
    private fun pendiente(n: String): Color? {
        val m = RANGO_DE_PENDIENTE.find(n.trim()) ?: return null
        // Group 6 is the first number and group 9 is the optional second one. Group 3 is set by
        // ">" or "mayor a/de/que".
        val a = m.groups[6]?.value?.toIntOrNull() ?: return null
        val b = m.groups[9]?.value?.toIntOrNull()
        val mayorIgual = m.groups[3] != null
        // Bounds above 100 or reversed ranges ("30 15") are rejected.
        if (a > 100 || (b != null && (b > 100 || b < a))) return null
        // Sin grupo "a-b" y sin señal de pendiente (ni %, ni 'pend'), un número suelto
        // NO es un rango (evita pegarle color a cualquier cosa). Con %/pend → rango de uno.
        if (b == null && !mayorIgual && !n.contains("%") && !n.contains("pend")) return null
        // "mayor a 30" → top 100 → alert red. "0 a 15%" → 15. "20 30" → 30. "15%" → 15.
        val top = if (mayorIgual) 100 else (b ?: a)
        // Escala por extremo superior; más de 60 en rojo de alerta.
        return when {
            // Bounds are inclusive: 15 falls in the first band, 16 to 30 in the second, and over
            // 60 turns red.
            top <= 15 -> Color(0xFF, 0xFF, 0xBE)
            top <= 30 -> Color(0x55, 0xFF, 0x00)
            top <= 45 -> Color(0xA8, 0xA8, 0x00)
            top <= 60 -> Color(0xFF, 0xAA, 0x00)
            else -> Color(0xA8, 0x00, 0x00)
        }
    }

    /**
     * Campo TEMÁTICO que conviene pintar por categorías, o null. Detecta solo un campo
     * con pocos valores distintos (2..30) y de preferencia el que el usuario prefirió;
     * cae a un campo-nombre cuando los nombres traen el tema ("Bosque Latifoliado").
     * Se rinde sola: no fuerza categorías cuando no hay atributo claro.
     */
    fun campoTematico(capa: CapaCarto, preferidos: List<String> = emptyList()): String? {
        if (capa.elementos.size < 2) return null
        val campos = CapaCarto.camposDeLaCapa(capa.elementos)
        // Preferred names are normalised and tried before the built-in list. Duplicates keep their
        // first position.
        val candidatos = (preferidos.map { normal(it) } + CAMPOS_TEMATICOS).distinct()
        for (clave in candidatos) {
            // An exact field-name match is tried before a prefix match.
            val campo = campos.firstOrNull { normal(it) == clave }
                ?: campos.firstOrNull { normal(it).startsWith(clave) } ?: continue
            val valores = capa.elementos.map { (CapaCarto.camposDe(it)[campo] ?: "").trim() }
                .filter { it.isNotBlank() }.distinct()
            // Unlike categoriasReconocidas, this accepts up to 30 values and numeric fields.
            if (valores.size in 2..30) return campo            // temática, con varios valores distintos
        }
        // Sin campo: si los NOMBRES traen el tema ("Bosque Latifoliado") y no son
        // todos iguales, se clasifica por nombre.
        val nombres = capa.elementos.map { it.nombre.trim() }.filter { it.isNotBlank() }.distinct()
        // At least half of the distinct names must have a convention colour. "@nombre" is returned
        // in place of a field name.
        if (nombres.size in 2..30 && nombres.count { colorDeClase(it) != null } * 2 >= nombres.size) return "@nombre"
        return null
    }

    /**
     * Categorías automáticas por campo temático, con el COLOR DE CONVENCIÓN de cada
     * clase (unidad de corta, estrato, pendiente por rango, actividad). Sin reconocer
     * el tema, los polígonos toman la paleta categórica y el resto conserva su estilo.
     */
    fun simbologiaTematica(capa: CapaCarto, base: EstiloDeElemento,
                           preferidos: List<String> = emptyList()): Simbologia.Categorias? {
        val campo = campoTematico(capa, preferidos) ?: return null
        // Decides whether classes without a convention colour get palette fills or keep their own
        // style.
        val esPoligono = Geometria.claseComun(capa.elementos.map {
            Geometria.claseDe(Geometria.deGeoJson(it.geometryJson))
        }) == Geometria.Clase.POLIGONO
        val cat = Clasificacion.categorias(capa, campo, base)
        var libre = 0
        val campoNorm = normal(campo)
        val esUc = campoNorm == "uc" || campoNorm == "num uc" || campoNorm.startsWith("unidad")
        // For a unit-of-cut field, a numeric value "3" in field "UC" is shown as "UC 3". Its
        // colour is looked up as "uc 3", giving UNIDADES_DE_CORTA[2].
        val clases = cat.clases.map { c0 ->
            // Las UC vienen como número ("3"): la leyenda muestra el nombre del campo
            // seguido del número.
            val c = if (esUc && c0.valor.trim().toIntOrNull() != null) c0.copy(valor = "${campo.trim()} ${c0.valor.trim()}") else c0
            // El color de unidad de corta se busca como "uc n".
            val colorUc = colorDeClase(if (esUc && c0.valor.trim().toIntOrNull() != null) "uc ${c0.valor.trim()}" else c.valor)
            val estilo = when {
                // Color de convención de la clase.
                colorUc != null -> rellenoDeClase(base, colorUc, c.valor)
                // Sin convención: polígonos con la paleta categórica;
                // puntos/líneas conservan su estilo.
                esPoligono -> rellenoDeClase(base, Paletas.CATEGORICA[libre++ % Paletas.CATEGORICA.size], c.valor)
                else -> c.estilo
            }
            c.copy(estilo = estilo)
        }
        return cat.copy(clases = clases)
    }
}
