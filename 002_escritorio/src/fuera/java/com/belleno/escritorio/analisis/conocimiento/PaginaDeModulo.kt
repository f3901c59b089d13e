package com.belleno.escritorio.analisis.conocimiento

/**
 * Una pagina del manual: un modulo del kit.
 *
 * Se escribe EXPLICANDO: que resuelve, cuando se usa y cuando no, como se
 * trabaja, sus herramientas, lo que no hace y las trampas comunes.
 */
data class PaginaDeModulo(
    val id: String,
    val titulo: String,
    /** Que resuelve este conjunto de herramientas, de un vistazo. */
    val objetivo: String,
    /** Cuando se usa este modulo y no otro parecido. */
    val cuandoUsarlo: String,
    /** Los pasos habituales de un trabajo con este modulo, en orden. */
    val flujo: List<String>,
    /** Como se usa cada una: para que, como, y que cuidar. */
    val herramientas: List<Herramienta>,
    /** Lo que NO hace. */
    val loQueNoHace: String,
    /** Donde se confunde la gente. */
    val trampas: List<String>,
    /** Palabras con las que el usuario nombra esto, para encontrarlo por sinonimo. */
    val palabras: List<String> = emptyList()
) {
    /** Las ordenes de todas las herramientas, sin repetir. */
    fun ordenesCitadas(): List<String> =
        herramientas.flatMap { it.ordenes }.distinct()

    /** El manual completo, legible. */
    fun comoTexto(): String = buildString {
        appendLine("$titulo (modulo $id)")
        appendLine()
        appendLine("Para que sirve: $objetivo")
        appendLine()
        appendLine("Cuando se usa este y no otro: $cuandoUsarlo")
        // Empty optional sections are dropped along with their heading, while objetivo,
        // cuandoUsarlo and loQueNoHace print even when empty.
        if (flujo.isNotEmpty()) {
            appendLine()
            appendLine("Como se trabaja, en orden:")
            // Numbering starts at 1 for readers, so a three-step flow prints "1.", "2.", "3.".
            flujo.forEachIndexed { i, paso -> appendLine("  ${i + 1}. $paso") }
        }
        if (herramientas.isNotEmpty()) {
            appendLine()
            appendLine("Herramientas del modulo:")
            for (h in herramientas) {
                appendLine("  - ${h.nombre}: ${h.paraQue}")
                appendLine("    Como se usa: ${h.comoSeUsa}")
                // A whitespace-only note counts as blank and prints no "Ojo" line.
                if (h.ojo.isNotBlank()) appendLine("    Ojo: ${h.ojo}")
                if (h.ordenes.isNotEmpty())
                    // Each tool lists its own commands as given, repeats included; only
                    // ordenesCitadas removes duplicates.
                    appendLine("    Desde un guion: " + h.ordenes.joinToString(", "))
            }
        }
        // The final trim strips the newline left by the last appendLine.
        appendLine()
        appendLine("Lo que NO hace: $loQueNoHace")
        if (trampas.isNotEmpty()) {
            appendLine()
            appendLine("Donde se equivoca la gente:")
            for (t in trampas) appendLine("  - $t")
        }
    }.trim()
}
