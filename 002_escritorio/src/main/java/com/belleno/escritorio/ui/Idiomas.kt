package com.belleno.escritorio.ui

import com.belleno.escritorio.proyecto.Preferencias
import com.talbetec.ui.CATALOGO_TRADUCCION
import com.talbetec.ui.ENTRADAS_TRADUCCION
import com.talbetec.ui.Idioma
import com.talbetec.ui.Traduccion
import com.talbetec.ui.idiomaResuelto
import com.talbetec.ui.textoDe
import java.awt.Component
import java.awt.Container
import java.awt.GraphicsEnvironment
import java.awt.Window
import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap

/**
 * El idioma del escritorio: elegirlo, traducir con ello y avisar a las
 * ventanas para que se repinten cuando cambia.
 */
object Idiomas {

    /** Idiomas ofrecidos en el selector; el primero es siempre "seguir el sistema". */
    val DISPONIBLES: List<Pair<String, String>> = listOf(
        "auto" to "Automatico (el del sistema)",
        "es" to "Espanol",
        "en" to "English",
        "pt" to "Portugues",
    )

    /** Codigo elegido tal cual, "auto" incluido (es lo que se guarda). */
    var configurado: String = "auto"
        /**
         * Only cargar and usar change it.
         */
        private set

    /** Idioma que se pinta AHORA (la eleccion resuelta contra el sistema). */
    val actual: Idioma get() = idiomaResuelto(configurado)

    /** Que ejecutar al cambiar de idioma, antes de repintar las ventanas abiertas. */
    @Volatile private var rehacer: (() -> Unit)? = null

    /** Textos que NO se supieron traducir mientras se apuntan. */
    private val faltaron = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var apuntando = false

    // -------------------------------------------------------------------
    // Tablas de traduccion
    // -------------------------------------------------------------------

    /** Los textos que ya son traducciones (ingles y portugues): no cuentan como faltantes. */
    private val yaSonTraduccion: Set<String> by lazy {
        val s = HashSet<String>()
        (TRADUCCION_ESCRITORIO + ENTRADAS_TRADUCCION).forEach { (_, traduccion) ->
            s.add(traduccion.en)
            s.add(traduccion.pt)
        }
        s
    }

    /** Las tablas propias del escritorio, indexadas por el texto en espanol exacto. */
    private val propias: Map<String, Traduccion> by lazy {
        TRADUCCION_ESCRITORIO.toMap()
    }

    /**
     * Indices SIN ACENTOS: jamas traducir por una clave que significa otra
     * cosa, asi que una clave sin acentos que cae sobre DOS entradas
     * distintas no vale nada — mejor no traducir que traducir a veces mal.
     */
    private val propiasSinAcentos: Map<String, Traduccion> by lazy {
        unicasSinAcentos(TRADUCCION_ESCRITORIO)
    }
    private val compartidasSinAcentos: Map<String, Traduccion> by lazy {
        unicasSinAcentos(ENTRADAS_TRADUCCION)
    }

    // -------------------------------------------------------------------
    // Eleccion / cambio en caliente
    // -------------------------------------------------------------------

    /** Lee la eleccion guardada (al arrancar, antes de pintar nada). */
    fun cargar() {
        // Only sets the choice; it neither saves nor repaints.
        configurado = Preferencias.idioma()
    }

    /** Cambia el idioma, lo guarda y repinta todas las ventanas. */
    fun usar(codigo: String) {
        val limpio = codigo.trim().lowercase()
        // The code is compared after trim and lowercase, so " ES" matches a stored "es" and
        // neither saves nor repaints.
        if (limpio == configurado) return
        configurado = limpio
        Preferencias.guardarIdioma(limpio)
        repintarLasVentanas()
    }

    /** Fija lo que se ejecuta al cambiar de idioma, antes de repintar. */
    fun alCambiarRehacer(que: (() -> Unit)?) {
        rehacer = que
    }

    /**
     * Ejecuta [rehacer] (sin dejar que un fallo corte el repintado) y
     * revalida y repinta cada ventana abierta.
     */
    private fun repintarLasVentanas() {
        // A failure in rehacer is swallowed so the open windows are still revalidated and
        // repainted.
        runCatching { rehacer?.invoke() }
        // In headless mode there are no windows to repaint, so only rehacer runs.
        if (GraphicsEnvironment.isHeadless()) return
        for (ventana in Window.getWindows()) {
            invalidarTodo(ventana)
            ventana.validate()
            ventana.repaint()
        }
    }

    /** Marca cada componente como no valido; el `validate` posterior lo repinta desde su modelo. */
    private fun invalidarTodo(c: Component) {
        c.invalidate()
        if (c is Container) c.components.forEach(::invalidarTodo)
    }

    // -------------------------------------------------------------------
    // Traducir
    // -------------------------------------------------------------------

    /**
     * Traduce un texto de la interfaz conservando los espacios del borde.
     * Lo que no esta traducido sale tal cual. Tolera HTML y texto sin
     * acentos.
     */
    fun t(texto: String): String {
        val idioma = actual
        // Spanish is the key language, so the text is returned unchanged and never recorded as
        // missing.
        if (idioma == Idioma.ES) return texto
        if (texto.isBlank()) return texto

        // Se conservan los espacios del borde para que el recorte no
        // aplaste el padding de un texto de celda o de un boton.
        val inicio = texto.takeWhile { it.isWhitespace() }
        // Blank texts returned earlier, so the leading and trailing whitespace runs cannot overlap
        // here.
        val fin = texto.takeLastWhile { it.isWhitespace() }
        val recortado = texto.trim()

        // Ruta 1: el texto entero — una consulta.
        buscar(recortado, idioma)?.let { return inicio + it + fin }

        // Ruta 2: texto envuelto en <html>, se traduce por el interior
        // de la etiqueta.
        if (recortado.startsWith("<html", ignoreCase = true)) {
            return inicio + conEtiquetas(recortado, idioma) + fin
        }

        // Sin traduccion: se apunta si se esta apuntando y no es ya una traduccion.
        if (apuntando && recortado !in yaSonTraduccion) faltaron += recortado
        return texto
    }

    /** Busca en las tablas: literal y, si no, sin acentos. */
    private fun buscar(recortado: String, idioma: Idioma): String? {
        // 1) Las propias del escritorio, literal.
        propias[recortado]?.let { return it.textoDe(idioma, recortado) }
        // 2) El catalogo compartido, literal.
        CATALOGO_TRADUCCION[recortado]?.let { return it.textoDe(idioma, recortado) }
        // 3) Indices sin acentos — solo si la clave salva la unicidad.
        val plano = plano(recortado)
        propiasSinAcentos[plano]?.let { return it.textoDe(idioma, recortado) }
        compartidasSinAcentos[plano]?.let { return it.textoDe(idioma, recortado) }
        return null
    }

    /**
     * Traduce dentro de un `<html>...</html>`, respetando un `<body>` que
     * envuelva el interior; si no hay envoltura reconocible, por tramos
     * entre etiquetas ([porTrozos]).
     */
    private fun conEtiquetas(texto: String, idioma: Idioma): String {
        val abre = texto.indexOf('>')
        val cierra = texto.lastIndexOf("</html>", ignoreCase = true)
        // With no '>' at all, or with "</html>" not after the first '>', there is no usable
        // wrapper, so the whole text goes through the tag-by-tag walk.
        if (abre < 0 || cierra < abre) return porTrozos(texto, idioma)

        val envoltura = texto.substring(0, abre + 1)
        var interior = texto.substring(abre + 1, cierra)
        var cola = texto.substring(cierra)
        val cuerpo = Regex("^<body[^>]*>", RegexOption.IGNORE_CASE).find(interior)
        return if (cuerpo != null && interior.endsWith("</body>", ignoreCase = true)) {
            cola = "</body>$cola"
            // Strips the body open tag and the trailing "</body>" so only the text is translated.
            // For interior "<body>Hola</body>" the core is "Hola", and "</body>" moves onto the
            // tail, giving "</body></html>".
            interior = interior.substring(cuerpo.value.length, interior.length - "</body>".length)
            envoltura + cuerpo.value + traducirDentro(interior, idioma) + cola
        } else {
            envoltura + traducirDentro(interior, idioma) + cola
        }
    }

    /** El interior de la etiqueta: entero si encaja, o por tramos entre etiquetas. */
    private fun traducirDentro(interior: String, idioma: Idioma): String {
        val recortado = interior.trim()
        // The whole interior is tried as one key before splitting it into pieces between tags.
        buscar(recortado, idioma)?.let { return it }
        return porTrozos(interior, idioma)
    }

    /**
     * Recorre tramos de texto y etiquetas (con la misma prueba con/sin
     * acentos), conservando las etiquetas y los espacios del borde de
     * cada tramo. Se traduce lo exacto; lo que no, se deja tal cual.
     */
    private fun porTrozos(texto: String, idioma: Idioma): String {
        val salida = StringBuilder()
        var resto = texto
        while (resto.isNotEmpty()) {
            val i = resto.indexOf('<')
            if (i < 0) {
                salida.append(trozo(resto, idioma))
                break
            }
            salida.append(trozo(resto.substring(0, i), idioma))
            val j = resto.indexOf('>', i)
            // A '<' with no closing '>' is copied verbatim to the end, and that remainder is never
            // translated.
            if (j < 0) { salida.append(resto.substring(i)); break }
            salida.append(resto, i, j + 1)
            resto = resto.substring(j + 1)
        }
        return salida.toString()
    }

    /** Un tramo suelto de una etiqueta HTML, con su espaciado. */
    private fun trozo(texto: String, idioma: Idioma): String {
        val nucleo = texto.trim()
        if (nucleo.isBlank()) return texto
        val traducido = buscar(nucleo, idioma)
        if (traducido == null) {
            if (apuntando && nucleo !in yaSonTraduccion) faltaron += nucleo
            return texto
        }
        // The leading and trailing whitespace of the piece is kept around the translation.
        return texto.takeWhile { it.isWhitespace() } + traducido + texto.takeLastWhile { it.isWhitespace() }
    }

    // -------------------------------------------------------------------
    // Pruebas y apoyos
    // -------------------------------------------------------------------

    /** Empieza / deja de apuntar los textos que se quedan sin traducir. */
    fun apuntarLoQueFalte(si: Boolean) {
        // The set is cleared first, so loQueFalto only reports what was seen since this call,
        // whether recording is switched on or off.
        faltaron.clear()
        apuntando = si
    }

    /** Los textos que NO se supieron traducir desde [apuntarLoQueFalte]. */
    fun loQueFalto(): List<String> = faltaron.sorted()

    /** [t] de la plantilla y luego String.format con los valores. */
    fun conValores(plantilla: String, vararg valores: Any): String = t(plantilla).format(*valores)

    /** ¿Esta exactamente en las tablas PROPIAS del escritorio? */
    fun declaradaEnElEscritorio(texto: String): Boolean = propias.containsKey(texto.trim())

    /** ¿Se sabe traducir (exacto o sin acentos)? */
    fun hayTraduccion(texto: String): Boolean {
        val recortado = texto.trim()
        // Blank text counts as translatable because t returns it unchanged.
        return recortado.isBlank() ||
            recortado in propias ||
            recortado in CATALOGO_TRADUCCION ||
            plano(recortado) in propiasSinAcentos ||
            plano(recortado) in compartidasSinAcentos
    }

    /** Claves del catalogo compartido que comparten forma sin acentos con otra. */
    fun ambiguas(): List<String> {
        val grupos = ENTRADAS_TRADUCCION.groupBy { plano(it.first) }
        return ENTRADAS_TRADUCCION
            .map { it.first }
            .filter { (grupos[plano(it)]?.size ?: 0) > 1 }
            .sorted()
    }

    /** Claves sin acentos que salvan la unicidad; el resto guarda silencio en vez de adivinar. */
    private fun unicasSinAcentos(entradas: List<Pair<String, Traduccion>>): Map<String, Traduccion> {
        val grupos = entradas.groupBy { plano(it.first) }
        return entradas
            .filter { grupos[plano(it.first)]?.size == 1 }
            .associate { plano(it.first) to it.second }
    }

    /**
     * Clave SIN ACENTOS (y en minusculas): se quitan los diacriticos tras
     * descomponer a forma NFD.
     */
    internal fun plano(texto: String): String =
        Normalizer.normalize(texto, Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .lowercase()
}
