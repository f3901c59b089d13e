/*
 * Runs a local, rule-based chat about a data review that the caller loads, keeping a capped
 * history of question and answer pairs. Each question is trimmed, recorded, accent-stripped and
 * lowercased, then passed through a fixed cascade. First come refusals of edit requests, forestry
 * follow-ups, greetings and topic lists, and engine figures for the open screen. Then come concept
 * or program-help lookups, and finally answers built from the loaded review's warnings. A selected
 * warning index persists between questions so that short follow-ups like "y eso" can refer back to
 * it. `cargar` must run before any warning-specific answer is possible, and `limpiar` resets the
 * state and both helpers.
 */
package com.belleno.escritorio.analisis

import com.talbetec.data.Aviso
import com.talbetec.data.Gravedad
import java.text.Normalizer
import java.util.Locale
import kotlin.collections.ArrayDeque

/** Conversación local sobre una revisión de datos cargada. Las respuestas son deterministas. */
class ConversacionAi(
    private val pantalla: () -> ContextoDeLaPantalla.Estado = { ContextoDeLaPantalla.ahora() },
) {
    // Snapshot of an analysis: a source line, free-text data lines shown verbatim in the summary,
    // and the warnings to discuss.
    data class Revision(
        val fuente: String,
        val datos: List<String>,
        val avisos: List<Aviso>,
    )

    // `persona` is true for the user's text and false for the assistant's.
    data class Mensaje(val persona: Boolean, val texto: String)

    // Oldest-first history, capped at 40 entries by `agregar`.
    private val mensajes = ArrayDeque<Mensaje>()
    private var revision: Revision? = null
    // Zero-based index into the loaded review's warnings, used to answer follow-ups; null when
    // nothing is selected.
    private var seleccionado: Int? = null
    private val guia = GuiaProgramaAi()
    private val forestal = AsistenteForestal()

    fun historial(): List<Mensaje> = mensajes.toList()

    // Records an exchange answered elsewhere, applying the same truncation and cap without running
    // `responder`.
    fun registrarRespuesta(pregunta: String, respuesta: String) {
        agregar(true, pregunta)
        agregar(false, respuesta)
    }

    fun limpiar() {
        revision = null
        seleccionado = null
        mensajes.clear()
        guia.limpiar()
        forestal.limpiar()
    }

    // Clears all previous state first, so selection and history never carry over between reviews.
    // The data list is copied, and warnings are re-sorted by descending `Gravedad` ordinal; the
    // sort is stable, so equal ranks keep their input order. The summary is returned and also
    // stored as an assistant message.
    fun cargar(r: Revision): String {
        limpiar()
        revision = r.copy(
            datos = r.datos.toList(),
            avisos = r.avisos.sortedByDescending { it.gravedad.ordinal },
        )
        return resumen().also { agregar(false, it) }
    }

    // Empty or over-long input is rejected before it is recorded, so those replies never enter the
    // history.
    fun preguntar(pregunta: String): String {
        val entrada = pregunta.trim()
        if (entrada.isEmpty()) return "Escribe una pregunta sobre la revisión."
        if (entrada.length > 2_000) return "La pregunta es demasiado larga. Usa hasta 2.000 caracteres."
        agregar(true, entrada)
        val respuesta = responder(normalizar(entrada), entrada)
        agregar(false, respuesta)
        return respuesta
    }

    // Each text is cut to 14,000 characters, and the oldest messages are dropped beyond 40, which
    // is 20 full question and answer pairs.
    private fun agregar(persona: Boolean, texto: String) {
        mensajes.addLast(Mensaje(persona, texto.take(14_000)))
        while (mensajes.size > 40) mensajes.removeFirst()
    }

    // Decomposes accented letters and removes combining marks, e.g. "¿Qué área?" becomes "¿que
    // area?", and "pestaña" becomes "pestana".
    private fun normalizar(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)

    // `q` is the normalized text used for matching, while `original` keeps the user's wording for
    // helpers that do their own parsing. The order of the checks decides which answer wins.
    private fun responder(q: String, original: String): String {
        // Action verbs are refused unless "como" appears, so "como borro un registro" still
        // reaches the explanations.
        if (q.contains(Regex("\\b(borra|borrar|elimina|eliminar|corrige|corregir|ejecuta|ejecutar|guarda|guardar)\\b")) && "como" !in q) {
            return "No modifico registros ni ejecuto instrucciones. Puedo explicar qué revisar; los cambios los decide y realiza el técnico."
        }
        forestal.responderSeguimiento(original)?.let { r ->
            seleccionado = null
            return r.texto
        }
        // The whole normalized text must match exactly, so "hola que tal" does not get the
        // greeting.
        if (q in listOf("hola", "buenas", "buenos dias", "buenas tardes", "buenas noches")) return saludo()
        if ("puedes hacer" in q || q == "ayuda" || q == "temas" || q == "modulos") return temas()
        // Engine figures come before any review-based answer and clear the selection.
        cifraDelMotor(original)?.let { seleccionado = null; return it }

        // Review-oriented wording flags that a question is about the user's data, which keeps
        // `explicacion` from intercepting it below.
        val pidePrioridad = q.contains(Regex("\\b(aviso|avisos|hallazgo|hallazgos|prioridad|prioridades|resumen|resume|cuantos|cuantas|certificar|certificas)\\b")) ||
            "reviso primero" in q ||
            "mas grave" in q ||
            "mi volumen" in q ||
            "volumen de mi" in q
        // Leading and trailing '¿', '?' and spaces are stripped, so "¿Y eso?" normalizes to "y
        // eso" and counts as a follow-up.
        val seguimiento = q.trim('¿', '?', ' ') in listOf("y ese", "ese", "eso", "y eso", "por que", "como lo reviso", "y ese como lo reviso")
        // Preguntas de concepto o de uso del programa, ajenas a la revisión cargada.
        if (!pidePrioridad && !seguimiento) explicacion(q, original)?.let { seleccionado = null; return it }

        // Without a loaded review, `sinRevision` decides between asking for an analysis and a
        // general answer.
        val revisionActual = revision ?: return sinRevision(q, original, pidePrioridad, seguimiento)
        // Extracts an explicit one-based number, e.g. "explica aviso #3" gives 3. With five
        // warnings, this selects index 2.
        val ordinal = Regex("\\b(?:aviso|hallazgo|problema)\\s*#?\\s*(\\d+)\\b").find(q)?.groupValues?.get(1)?.toIntOrNull()
        if (ordinal != null) {
            if (ordinal !in 1..revisionActual.avisos.size) return "No existe ese aviso. Esta revisión contiene ${revisionActual.avisos.size}. Pide ‘ver avisos’ para consultar la lista."
            seleccionado = ordinal - 1
            return explicar(ordinal - 1)
        }
        // A follow-up with no prior selection falls through to the keyword checks.
        if (seguimiento) seleccionado?.let { return explicar(it) }

        when {
            // Branch order matters: "cuantos avisos hay" hits the summary before the listing
            // branch, because both match.
            q.contains("resumen") || q.contains("resume") || q.contains("cuantos") || q.contains("cuantas") -> return resumen()
            q.contains("primero") || q.contains("prioridad") || q.contains("prioridades") || q.contains("mas grave") -> {
                if (revisionActual.avisos.isEmpty()) return sinAvisos()
                seleccionado = 0
                return "Empieza por el aviso 1, ordenado por la gravedad que asignó el motor.\n\n${explicar(0)}"
            }
            q.contains("aviso") || q.contains("hallazgo") || q.contains("problemas") -> return listar()
            q.contains("correcto") || q.contains("certific") || q.contains("sin errores") ->
                return "No puedo certificar el inventario. ${revisionActual.avisos.size} avisos encontrados no equivalen al número de árboles erróneos: un árbol puede aparecer en varios avisos y las reglas no cubren todos los casos."
            q.contains("volumen") || q.contains("error de muestreo") || q.contains("cuanto vale") -> return "Esta conversación usa la revisión de datos, no una nueva estimación de volumen o precisión. Consulta el resultado del módulo; no voy a deducir una cifra a partir de los avisos."
        }
        // Keeps only words of four or more characters, minus common filler, e.g. "explica la
        // altura" gives {"altura"}.
        val palabras = q.split(Regex("[^a-z0-9]+")).filter { it.length >= 4 && it !in setOf("como", "para", "sobre", "quiero", "tiene", "puedo", "explica", "explicame") }.toSet()
        // Compares those words against the tokens of each warning's normalized title and rule key,
        // collecting every matching index.
        val coincidencias = revisionActual.avisos.indices.filter { i -> val texto = normalizar("${revisionActual.avisos[i].titulo} ${revisionActual.avisos[i].clave}").split(Regex("[^a-z0-9]+")).toSet(); palabras.any { it in texto } }
        if (coincidencias.size == 1) { seleccionado = coincidencias.single(); return explicar(coincidencias.single()) }
        // Several matches are listed as one-based numbers instead of guessing one.
        if (coincidencias.size > 1) return "Hay varios avisos relacionados: ${coincidencias.joinToString { (it + 1).toString() }}. Escribe ‘explica aviso N’ para elegir uno."
        // Retried here even for priority or follow-up questions that skipped it earlier, before
        // admitting ignorance.
        explicacion(q, original)?.let { return it }
        return noLoSe()
    }

    // Any exception from reading the screen or from the engine becomes null, so the cascade
    // continues.
    private fun cifraDelMotor(original: String): String? =
        runCatching { RespuestaDelMotorAi.responderConCifras(original, pantalla()) }.getOrNull()?.texto

    /**
     * ¿Qué significa y cómo se usa esto? Se resuelve por esta cascada:
     *
     * 1. Una orden exacta (`modulo.funcion`): responde la guía del programa.
     * 2. Términos del programa: la ayuda del programa, luego la guía y por último
     *    el asistente forestal.
     * 3. Lo demás: el asistente forestal, luego la ayuda del programa y la guía.
     */
    private fun explicacion(q: String, original: String): String? {
        // If the screen state cannot be read, help is queried with a null scope.
        val estado = runCatching { pantalla() }.getOrNull()
        // 1. Una orden exacta manda.
        if (nombraUnaOrden(q)) guia.responder(q)?.let { return it }
        // 2. El propio programa: flujos, funciones, atajos, interfaz.
        if (pareceDelPrograma(q)) {
            runCatching { AyudaDelPrograma.responder(original, estado?.ambito) }.getOrNull()?.let { return it }
            guia.responder(q)?.let { return it }
            forestal.responder(original)?.let { return it.texto }
            return null
        }
        // 3. Oficio forestal; la documentación del programa después.
        forestal.responder(original)?.let { return it.texto }
        runCatching { AyudaDelPrograma.responder(original, estado?.ambito) }.getOrNull()?.let { return it }
        return guia.responder(q)
    }

    /** Vocabulario de uso del programa o una orden del motor. */
    private fun pareceDelPrograma(q: String): Boolean =
        nombraUnaOrden(q) || DEL_PROGRAMA.any { q.contains(it) }

    /** Una orden del motor: `modulo.funcion`. */
    private fun nombraUnaOrden(q: String): Boolean =
        q.contains(Regex("\\b[a-z_]+\\.[a-z_]+\\b"))

    // Entries are substrings checked against normalized text, so they carry no accents or "ñ".
    // "orden " keeps its trailing space, so "ordenar" does not match.
    private companion object {
        // Señales de que la pregunta es de uso del programa y no del oficio: dónde
        // está un botón, cómo se exporta, importa o abre algo, atajos.
        val DEL_PROGRAMA = listOf(
            "exportar", "exporto", "exportacion", "importar", "importo", "importacion",
            "excel", "xlsx", "pdf", "informe", "abrir", "abro", "archivo",
            "boton", "pestana", "atajo", "ctrl", "copiar", "pegar", "deshacer",
            "consola", "python", "script", "orden ", "comando", "funcion",
            "menu", "ventana", "respaldar", "zip", "instalar", "actualizar",
            "licencia", "premium", "modulo", "pantalla", "captura", "imprimir",
            "grafico", "tabla de resultados", "guardar como",
        )
    }

    private fun sinRevision(q: String, original: String, pidePrioridad: Boolean, seguimiento: Boolean): String {
        // Sin revisión cargada, las preguntas sobre los datos del usuario piden antes
        // un análisis; el resto se responde como concepto o ayuda del programa.
        val pideDatosDelUsuario = q.contains(Regex("\\b(aviso|avisos|hallazgo|hallazgos|prioridad|prioridades|cuantos|cuantas|certificar|certificas)\\b")) ||
            "reviso primero" in q || "mas grave" in q || "mi volumen" in q || "volumen de mi" in q
        // Follow-ups, and questions that name the user's own warnings or counts, are refused
        // outright. "resume" sets `pidePrioridad` but not `pideDatosDelUsuario`, so it first gets
        // a chance as a concept question.
        if (seguimiento || (pidePrioridad && pideDatosDelUsuario))
            return "Primero pulsa Analizar inventario abierto. No tengo una revisión cargada para responder sobre tus datos."
        explicacion(q, original)?.let { return it }
        // Reached only when `pidePrioridad` held but no explanation was found.
        if (pidePrioridad)
            return "Primero pulsa Analizar inventario abierto. No tengo una revisión cargada para responder sobre tus datos."
        return noLoSe()
    }

    private fun saludo(): String =
        "Hola. Puedo hacer tres cosas: consultar las cifras de tu inventario " +
            "abierto -las calcula el motor del programa-, explicarte cómo se usa " +
            "cada módulo, y resolver dudas del oficio: dasometría, muestreo y " +
            "estadística, ecuaciones, silvicultura, aprovechamiento, biomasa y " +
            "carbono, SIG y GNSS.\n\n" +
            "Escribe ‘temas’ para ver de qué sé, o pregúntame directamente. " +
            "Si no lo sé, te lo digo."

    private fun noLoSe(): String =
        "No tengo eso escrito y no me lo voy a inventar.\n\n" +
            "Prueba a nombrar el concepto -por ejemplo, ‘error de muestreo’, ‘área basal’ o " +
            "‘ecuación de volumen’- o el módulo del programa que te interesa. " +
            "Escribe ‘temas’ para ver todas las áreas que sí tengo."

    private fun temas(): String =
        forestal.temas() + "\n\n" + guia.temas()

    private fun ayuda(): String = "Pide ‘temas’ para ver las áreas del oficio y la ayuda del programa, o pregunta cómo importar, exportar o usar una función. Con una revisión cargada: ‘resume el inventario’, ‘qué reviso primero’ o ‘explica aviso 2’. Para datos editados después, vuelve a Analizar."
    private fun sinAvisos() = "No se detectaron avisos con las reglas disponibles. No es una certificación de que todos los datos sean correctos."
    // Returns the usage hint instead when no review is loaded.
    private fun resumen(): String {
        val r = revision ?: return ayuda()
        val graves = r.avisos.count { it.gravedad == Gravedad.GRAVE }
        // Chooses singular or plural wording, e.g. three warnings with one GRAVE give "3 avisos,
        // uno de ellos grave."
        val cuenta = when {
            r.avisos.isEmpty() -> "Sin avisos."
            r.avisos.size == 1 && graves == 0 -> "Un aviso, y no es grave."
            r.avisos.size == 1 -> "Un aviso, y es grave."
            graves == 0 -> "${r.avisos.size} avisos, ninguno grave."
            graves == 1 -> "${r.avisos.size} avisos, uno de ellos grave."
            else -> "${r.avisos.size} avisos, $graves de ellos graves."
        }
        // Embeds either the no-warning notice or the full listing, reminding the user that the
        // snapshot does not follow later edits.
        return "${r.fuente}\n${r.datos.joinToString("\n")}\n\n$cuenta Cada aviso es una cosa que comprobar, no un conteo de árboles afectados.\n\n${if (r.avisos.isEmpty()) sinAvisos() else listar()}\n\nEscribe el número de un aviso para verlo entero. Esta revisión es una copia tomada al pulsar Analizar: no sigue los cambios que hagas después."
    }
    private fun listar(): String {
        val r = revision ?: return ayuda()
        if (r.avisos.isEmpty()) return sinAvisos()
        // Shows at most 30 rows, one-based, with titles cut to 260 characters. With 45 warnings
        // the note says any number up to 45 can be asked for.
        val filas = r.avisos.take(30).mapIndexed { i, aviso -> "  ${i + 1}. [${etiqueta(aviso.gravedad)}] ${aviso.titulo.take(260)}" }
        val resto = if (r.avisos.size > 30) "\n\nSe muestran los primeros 30. Puedes consultar cualquier número hasta ${r.avisos.size}." else ""
        return filas.joinToString("\n") + resto
    }
    private fun etiqueta(g: Gravedad) = if (g == Gravedad.GRAVE) "Grave" else "Revisar"
    // `i` is zero-based, and callers pass indices checked against the current warnings list or
    // taken from it.
    private fun explicar(i: Int): String {
        val a = revision!!.avisos[i]
        return "Aviso ${i + 1} · ${etiqueta(a.gravedad)}\n${a.titulo}\n\n${a.detalle}\n\nSale de la regla ${a.clave}. Comprueba los registros señalados y sus datos originales antes de editar nada; yo no he cambiado ninguno."
    }
}
