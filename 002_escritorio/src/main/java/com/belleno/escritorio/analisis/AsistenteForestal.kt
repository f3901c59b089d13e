package com.belleno.escritorio.analisis

import com.belleno.escritorio.analisis.conocimiento.saber.Area
import com.belleno.escritorio.analisis.conocimiento.saber.Concepto
import com.belleno.escritorio.analisis.conocimiento.saber.Escenarios
import com.belleno.escritorio.analisis.conocimiento.saber.Explicador
import com.belleno.escritorio.analisis.conocimiento.saber.Nivel
import com.belleno.escritorio.analisis.conocimiento.saber.Saber

/**
 * Conversación con hilo. Lleva el tema en curso, recuerda los ángulos ya
 * contados y reacciona al nivel pedido.
 *
 * Lo que NO es: generación de texto. Las explicaciones vienen ya escritas del
 * saber, y este componente decide CUÁL usar y en QUÉ nivel, de forma
 * determinista.
 */
class AsistenteForestal {

    // Separadores de párrafo según el sistema.
    private val salto = System.lineSeparator()
    private val doble = salto + salto

    // ── Estado de la conversación ─────────────────────────────────────────

    var nivel = Nivel.NORMAL
        private set
    private var ultimo: Concepto? = null
    // Ángulos ya contados del tema en curso; orientan la sugerencia siguiente.
    private val carasEnsenadas = mutableSetOf<Explicador.Cara>()
    // Candidatos esperando que el usuario escoja uno.
    private var pendiente: List<Concepto> = emptyList()
    // Hilo reciente de temas (los últimos 12).
    private val hilo = mutableListOf<String>()

    fun temaActual(): String? = ultimo?.id
    fun limpiar() {
        nivel = Nivel.NORMAL; ultimo = null; carasEnsenadas.clear()
        pendiente = emptyList(); hilo.clear()
    }

    // ── Presentación ──────────────────────────────────────────────────────

    fun responder(pregunta: String): Respuesta? {
        val q0 = pregunta.trim()
        if (q0.isEmpty()) return null
        // Everything except a-z and 0-9 collapses to single spaces, and one space pads each end.
        // Phrase checks written as " $it" or " $it " then only match from a word start, including
        // the first and last words.
        val q = " " + Texto.plano(q0).replace(Regex("[^a-z0-9]+"), " ").trim() + " "

        // 0. Si hay una aclaración esperando, lo que escriba es probablemente
        //    la respuesta a eso y no una pregunta nueva.
        resolverAclaracion(q)?.let { return it }

        // 1. Pide el menú
        if (esPeticionDeTemas(q)) return Respuesta(temas(), Tipo.TEMAS)

        // 2. Seguimiento del tema en curso. Se mira ANTES de buscar de cero:
        //    si no, "explícalo más fácil" casa con cualquier término del léxico
        //    por palabras sueltas y empieza un tema nuevo sin preguntar.
        seguimiento(q)?.let { return it }

        // 3. Frases que valen por varias cosas: se pregunta en vez de escoger una.
        val ambiguas = Saber.lecturasAmbiguas(q0)
        if (ambiguas.size >= 2) {
            // At most 4 ambiguous readings are offered. A tie in the search offers at most 3.
            pendiente = ambiguas.take(4)
            return Respuesta(pedirAclaracion(pendiente), Tipo.ACLARACION)
        }

        // 3b. Casos del oficio antes que definiciones: describen una situación
        //     para que el usuario se reconozca en ella y pueda pedir más.
        Escenarios.buscar(q0)?.let { e ->
            val vecinos = e.seguir.mapNotNull { Saber.de(it) }
            // A scenario sets the topic directly without going through entregar, so follow-ups
            // apply to its first known neighbour. With no neighbours, ultimo keeps the previous
            // topic, and that id is returned at the end.
            if (vecinos.isNotEmpty()) { ultimo = vecinos.first(); carasEnsenadas.clear()
                recordar(vecinos.first().id) }
            val cola = if (vecinos.isEmpty()) "" else
                doble + "Te puedo explicar cualquiera de estos: " +
                vecinos.take(4).joinToString(", ") { it.termino } + "."
            return Respuesta(e.respuesta + cola, Tipo.SITUACION, ultimo?.id)
        }

        // 4. Concepto nuevo
        val hits = Saber.buscar(q0)
        if (hits.isEmpty()) return null
        if (Saber.hayEmpate(hits)) {
            val cand = hits.take(3).map { it.concepto }
            pendiente = cand
            return Respuesta(pedirAclaracion(cand), Tipo.ACLARACION)
        }
        return entregar(hits.first().concepto, Explicador.Cara.COMPLETA)
    }

    /** Responde solo como seguimiento del tema en curso, sin buscar un tema
     *  nuevo. Devuelve null si no hay tema abierto o la frase no encaja. */
    fun responderSeguimiento(pregunta: String): Respuesta? {
        val q0 = pregunta.trim()
        // Unlike responder, this needs an open topic, so it never returns the "no tengo un tema
        // abierto" replies.
        if (q0.isEmpty() || ultimo == null) return null
        val q = " " + Texto.plano(q0).replace(Regex("[^a-z0-9]+"), " ").trim() + " "
        return seguimiento(q)
    }

    /** Palabras que delatan una consulta sobre DATOS, no sobre saber: ahí el
     *  que contesta es el motor, nunca quien lleva el hilo. "error de avisos",
     *  por ejemplo, no es la fórmula del error muestral. */
    private val DE_DATOS = listOf(
        "inventario", "inventarios", "parcela", "parcelas", "arbol", "arboles",
        "aviso", "avisos", "rodal", "rodales", "datos", "hallazgo", "hallazgos",
        "especie", "especies"
    )

    private fun cabeComoSeguimiento(q: String): Boolean {
        val palabras = q.trim().split(" ").filter { it.isNotBlank() }
        // Replies of more than 5 words are never taken as follow-ups.
        if (palabras.size > 5) return false
        // This is a whole-word match: "arbolado" does not trip "arbol".
        if (DE_DATOS.any { q.contains(" $it ") }) return false
        // Si el texto entero ya casa bien con un concepto nuevo, es pregunta
        // nueva y no algo que vaya con el tema anterior.
        val mejor = Saber.buscar(q, 1).firstOrNull()?.puntos ?: 0
        // A best score of 40 or more means the text stands on its own as a new question, so it is
        // not read as a follow-up.
        return mejor < 40
    }

    // ── Aclaración ────────────────────────────────────────────────────────

    private fun pedirAclaracion(candidatos: List<Concepto>): String {
        val lista = candidatos.mapIndexed { i, c ->
            "  ${i + 1}. ${c.termino} — ${c.enUnaFrase}"
        }
        return "Eso puede ser más de una cosa y prefiero preguntarte " +
            "antes que adivinar:" + salto + lista.joinToString(salto) +
            doble + "Dime el número o el nombre."
    }

    private fun resolverAclaracion(q: String): Respuesta? {
        if (pendiente.isEmpty()) return null
        val opciones = pendiente
        val t = q.trim()

        // Número: "el 2", "segundo"
        val porOrden = ORDINALES.entries.firstOrNull { t == it.key || t.startsWith(it.key + " ") }?.value
            ?: t.toIntOrNull()
        // A number outside the offered range is not rejected here. It falls through to matching by
        // name.
        if (porOrden != null && porOrden in 1..opciones.size) {
            pendiente = emptyList()
            return entregar(opciones[porOrden - 1], Explicador.Cara.COMPLETA)
        }
        // Nombre (o parte) de alguna de las opciones
        val hit = opciones.mapNotNull { c ->
            val suficiente = c.nombres().map { Texto.plano(it) }
                .filter { it.length >= 4 && q.contains(" $it") }.maxOfOrNull { it.length }
            suficiente?.let { c to it }
        }.maxByOrNull { it.second }?.first

        // The pending choice is dropped even when nothing matched, so the user gets one try. On a
        // miss this returns null and responder goes on to treat the text as a fresh question.
        pendiente = emptyList()
        return hit?.let { entregar(it, Explicador.Cara.COMPLETA) }
    }

    // ── Seguimiento ───────────────────────────────────────────────────────

    private fun seguimiento(q: String): Respuesta? {
        // Solo frases cortas que no hablen de datos ni casen por sí solas con
        // otro concepto se toman como continuación del tema en curso.
        if (!cabeComoSeguimiento(q)) return null
        val c = ultimo

        // Nivel de exposición
        when {
            // Level requests are checked before the angle requests, so "no entiendo la formula"
            // lowers the level rather than giving the formula. The new level stays for every later
            // answer until limpiar().
            contiene(q, MAS_SIMPLE) -> if (c == null) return Respuesta(sinTema("explicar más simple"), Tipo.SEGUIMIENTO)
                else { nivel = nivel.masSimple(); return entregar(c, Explicador.Cara.COMPLETA, repetido = true) }
            contiene(q, MAS_HONDO) -> if (c == null) return Respuesta(sinTema("profundizar"), Tipo.SEGUIMIENTO)
                else { nivel = nivel.masHondo(); return entregar(c, Explicador.Cara.COMPLETA, repetido = true) }
            contiene(q, RESUMIR) -> {
                if (c == null) return Respuesta(sinTema("resumir"), Tipo.SEGUIMIENTO)
                return Respuesta(c.termino + ": " + c.enUnaFrase +
                    if (c.unidades.isBlank()) "" else (doble + "Unidades: " + c.unidades),
                    Tipo.SEGUIMIENTO, c.id)
            }
        }

        // Ángulos del mismo tema
        when {
            // Only the first matching list applies, in this order. Prefix matching also catches
            // plurals such as "ejemplos" and "formulas".
            contiene(q, PIDE_EJEMPLO) -> return c?.let { entregar(it, Explicador.Cara.EJEMPLO) }
                ?: Respuesta(sinTema("poner un ejemplo"), Tipo.SEGUIMIENTO)
            contiene(q, PIDE_FORMULA) -> return c?.let { entregar(it, Explicador.Cara.FORMULA) }
                ?: Respuesta(sinTema("dar la fórmula"), Tipo.SEGUIMIENTO)
            contiene(q, PIDE_ERRORES) -> return c?.let { entregar(it, Explicador.Cara.ERRORES) }
                ?: Respuesta(sinTema("contar los errores frecuentes"), Tipo.SEGUIMIENTO)
            contiene(q, PIDE_INTERPRETAR) -> return c?.let { entregar(it, Explicador.Cara.INTERPRETACION) }
                ?: Respuesta(sinTema("interpretar un resultado"), Tipo.SEGUIMIENTO)
            contiene(q, PIDE_RELACIONADOS) -> return c?.let { entregar(it, Explicador.Cara.RELACIONADOS) }
                ?: Respuesta(sinTema("enlazar con otros temas"), Tipo.SEGUIMIENTO)
            contiene(q, PIDE_EN_EL_PROGRAMA) -> return c?.let { entregar(it, Explicador.Cara.EN_EL_PROGRAMA) }
                ?: Respuesta(sinTema("decir dónde está en el programa"), Tipo.SEGUIMIENTO)
        }

        // "y eso?", "¿por qué?" → más del mismo tema, que es lo que querría
        if (c != null && q.trim() in VAGAS) {
            return entregar(c, Explicador.Cara.COMPLETA, repetido = true)
        }
        return null
    }

    private fun entregar(c: Concepto, cara: Explicador.Cara, repetido: Boolean = false): Respuesta {
        // Si el concepto nuevo está relacionado con el que se llevaba, se
        // advierte del paso en vez de soltar otro tema como si nada.
        val enlace = if (repetido) "" else enlaceConLoAnterior(c)
        // The link text is built before ultimo is replaced, because enlaceConLoAnterior reads the
        // previous topic. The set of shown angles resets only when the topic changes, so
        // suggestions skip what this topic has already shown.
        if (ultimo?.id != c.id) carasEnsenadas.clear()
        ultimo = c
        carasEnsenadas.add(cara)
        recordar(c.id)

        val cuerpo = Explicador.explicar(c, nivel, cara)
        val sugerencia = Explicador.sugerencia(c, nivel, carasEnsenadas)
        val texto = enlace + cuerpo + (if (sugerencia.isBlank()) "" else doble + sugerencia)
        // The reply is CONCEPTO only for a fresh full explanation. Repeats and single angles count
        // as SEGUIMIENTO.
        return Respuesta(texto,
            if (repetido || cara != Explicador.Cara.COMPLETA) Tipo.SEGUIMIENTO else Tipo.CONCEPTO,
            c.id)
    }

    private fun enlaceConLoAnterior(nuevo: Concepto): String {
        val c = ultimo ?: return ""
        if (c.id == nuevo.id) return ""
        val relacionado = nuevo.id in c.relacionados || c.id in nuevo.relacionados
        if (!relacionado) return ""
        return "Enlaza con ${c.termino}, que veníamos viendo." + doble
    }

    private fun recordar(id: String) {
        // Removing first and then adding moves a repeated id to the end without duplicating it.
        // Past 12 entries, the oldest are dropped.
        hilo.remove(id); hilo.add(id)
        while (hilo.size > 12) hilo.removeAt(0)
    }

    private fun sinTema(queria: String): String =
        "No tengo un tema abierto del que $queria. Pregúntame por algo " +
            "concreto -por ejemplo, el error de muestreo o el área basal- " +
            "y seguimos desde ahí."

    // ── Menú ──────────────────────────────────────────────────────────────

    fun temas(): String {
        val areas = Saber.areas()
        return "Sé de estas áreas del oficio, con ${Saber.todos().size} " +
            "conceptos escritos y ${Escenarios.todos().size} situaciones frecuentes:" + salto +
            areas.joinToString(salto) { (a, n) -> "  - ${a.titulo} ($n): ${ejemplosDe(a)}" } +
            doble + "Pregunta por cualquiera de ellos. Puedo explicarlo simple o a fondo, darte la " +
            "fórmula, un ejemplo con números o los errores que comete todo el mundo." +
            doble + "Y si tienes un inventario abierto, pregúntame por sus cifras: esas las calcula " +
            "el motor del programa, no yo."
    }

    /**
     * This drops a trailing parenthetical from the term. A term without " (" is kept whole.
     */
    private fun ejemplosDe(a: Area): String =
        Saber.porArea(a).take(3).joinToString(", ") { it.termino.substringBefore(" (") }

    // ── Léxico propio de la conversación ──────────────────────────────────

    private fun contiene(q: String, frases: List<String>) = frases.any { q.contains(" $it") }

    /**
     * The whole reply must be one of these, so "temas" inside a longer sentence does not open the
     * menu.
     */
    private fun esPeticionDeTemas(q: String) =
        q.trim() in setOf("temas", "menu", "areas", "de que sabes", "que temas hay", "indice")

    private val MAS_SIMPLE = listOf(
        "mas simple", "mas sencillo", "mas facil", "mas claro", "no entiendo",
        "no te entiendo", "en palabras simples", "en cristiano", "para principiantes",
        "explicalo facil", "mas basico", "simplifica", "no lo entiendo"
    )
    private val MAS_HONDO = listOf(
        "a fondo", "mas a fondo", "amplia", "ampliame", "profundiza", "mas detalle",
        "mas detalles", "mas informacion", "explicame mejor", "tecnicamente",
        "en detalle", "dame mas", "cuentame mas", "mas profundo"
    )
    private val RESUMIR = listOf(
        "resume", "resumelo", "resumen de eso", "mas corto", "en una frase",
        "en dos palabras", "acorta", "breve"
    )
    private val PIDE_EJEMPLO = listOf(
        "ejemplo", "un ejemplo", "dame un ejemplo", "con numeros", "un caso",
        "ponme un caso"
    )
    private val PIDE_FORMULA = listOf(
        "formula", "la formula", "como se calcula", "como se saca",
        "la ecuacion de eso", "como lo calculo"
    )
    private val PIDE_ERRORES = listOf(
        "errores", "error frecuente", "donde se equivoca", "que errores",
        "trampas", "cuidado con", "en que se falla", "equivocaciones"
    )
    private val PIDE_INTERPRETAR = listOf(
        "como se interpreta", "como lo interpreto", "como lo leo",
        "que significa el resultado", "que quiere decir el numero", "como se lee"
    )
    private val PIDE_RELACIONADOS = listOf(
        "con que se relaciona", "relacionado", "que tiene que ver",
        "temas relacionados", "que mas hay de eso", "que va con eso"
    )
    private val PIDE_EN_EL_PROGRAMA = listOf(
        "en el programa", "en belleno", "donde esta eso en el programa",
        "donde lo veo", "en que modulo esta"
    )

    /** Frases tan vagas que solo tienen sentido de continuación. */
    private val VAGAS = setOf(
        "y eso", "eso", "y eso que es", "por que", "porque", "y por que",
        "como asi", "no me quedo claro", "otra vez", "repite", "repitelo"
    )

    private val ORDINALES = mapOf(
        "el primero" to 1, "la primera" to 1, "primero" to 1, "primera" to 1, "el 1" to 1,
        "el segundo" to 2, "la segunda" to 2, "segundo" to 2, "segunda" to 2, "el 2" to 2,
        "el tercero" to 3, "la tercera" to 3, "tercero" to 3, "tercera" to 3, "el 3" to 3,
        "el cuarto" to 4, "la cuarta" to 4, "cuarto" to 4, "cuarta" to 4, "el 4" to 4
    )

    data class Respuesta(val texto: String, val tipo: Tipo, val conceptoId: String? = null)

    enum class Tipo { CONCEPTO, SITUACION, SEGUIMIENTO, ACLARACION, TEMAS }
}
