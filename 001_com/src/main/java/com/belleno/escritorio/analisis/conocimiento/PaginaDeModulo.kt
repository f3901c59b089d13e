package com.belleno.escritorio.analisis.conocimiento

/**
 * Una página de ayuda por módulo, con el mismo cuerpo en todas: para qué sirve,
 * cuándo se usa, cómo se trabaja, las herramientas (con su ojo crítico), lo que
 * no hace y las trampas en que cae quien lo usa mal.
 */

data class PaginaDeModulo(
    val id: String,
    val titulo: String,
    val objetivo: String,
    val cuandoUsarlo: String,
    val flujo: List<String>,
    val herramientas: List<Herramienta>,
    val loQueNoHace: String,
    val trampas: List<String>,
    /** Palabras clave extra de la página. */
    val palabras: List<String> = emptyList(),
) {
    /** Las órdenes que citan las herramientas, sin repetir. */
    fun ordenesCitadas(): List<String> = herramientas.flatMap { it.ordenes }.distinct()

    /** La página entera como texto plano. */
    fun comoTexto(): String = buildString {
        append(titulo); append(" (módulo ").append(id).appendLine(")")
        appendLine()
        append("Para que sirve: ").appendLine(objetivo)
        appendLine()
        append("Cuándo se usa este y no otro: ").appendLine(cuandoUsarlo)
        // Each optional section writes its own leading blank line only when it has entries, so an
        // empty list never leaves a stray heading or a double gap.
        if (flujo.isNotEmpty()) {
            appendLine()
            appendLine("Cómo se trabaja, en orden:")
            // Steps are numbered from 1, so the third entry prints as "  3. …".
            flujo.forEachIndexed { i, paso -> appendLine("  ${i + 1}. $paso") }
        }
        if (herramientas.isNotEmpty()) {
            appendLine()
            appendLine("Herramientas del módulo:")
            herramientas.forEach { h ->
                appendLine("  - ${h.nombre}: ${h.paraQue}")
                appendLine("    Como se usa: ${h.comoSeUsa}")
                // A blank ojo drops the whole line, label included.
                if (h.ojo.isNotBlank()) appendLine("    Ojo: ${h.ojo}")
                if (h.ordenes.isNotEmpty())
                    appendLine("    Desde un guion: ${h.ordenes.joinToString(", ")}")
            }
        }
        // This section is never skipped: it prints even when loQueNoHace is empty.
        appendLine()
        append("Lo que NO hace: ").appendLine(loQueNoHace)
        if (trampas.isNotEmpty()) {
            appendLine()
            appendLine("Dónde se equivoca la gente:")
            trampas.forEach { appendLine("  - $it") }
        }
    }.trim()
}
