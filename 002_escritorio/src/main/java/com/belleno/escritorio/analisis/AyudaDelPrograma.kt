package com.belleno.escritorio.analisis

import com.belleno.escritorio.analisis.conocimiento.BaseDeConocimiento

/**
 * La ayuda del programa: responde con las páginas de [BaseDeConocimiento].
 *
 * Una herramienta que la pregunta nombra manda; si no, la página más parecida a la
 * pregunta y, entre las parecidas, la del módulo que se está mirando.
 */
object AyudaDelPrograma {

    fun responder(pregunta: String, ambito: ContextoDeLaPantalla.Ambito?): String? {
        val q = Texto.plano(pregunta)
        // The longest tool name that the question contains as whole words wins ("R" is not the r of "exporto").
        val herramienta = BaseDeConocimiento.todas()
            .flatMap { p -> p.herramientas.map { p to it } }
            .filter { (_, h) -> Texto.plano(h.nombre).let { it.isNotBlank() && Regex("\\b${Regex.escape(it)}\\b").containsMatchIn(q) } }
            .maxByOrNull { it.second.nombre.length }
        if (herramienta != null) {
            val (p, h) = herramienta
            return buildString {
                append(h.nombre).append(" (").append(p.titulo).appendLine(")")
                append("Para que sirve: ").appendLine(h.paraQue)
                append("Como se usa: ").appendLine(h.comoSeUsa)
                if (h.ojo.isNotBlank()) append("Ojo: ").appendLine(h.ojo)
                if (h.ordenes.isNotEmpty()) append("Desde un guion: ").appendLine(h.ordenes.joinToString(", "))
            }.trim()
        }
        val paginas = BaseDeConocimiento.buscar(pregunta, 3)
        val pagina = paginas.firstOrNull { it.id.equals(ambito?.modulo, ignoreCase = true) } ?: paginas.firstOrNull()
        return pagina?.comoTexto()
    }
}
