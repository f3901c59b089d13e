/*
 * Keeps a fixed list of module pages and offers three lookups over it: by module id, by tool name,
 * and by how many words a free-text question shares with each page. Names and questions pass
 * through Texto.plano before any comparison. The page list is built once, on the first lookup.
 */
package com.belleno.escritorio.analisis.conocimiento

import com.belleno.escritorio.analisis.Texto

/** Las 15 páginas de módulo como datos. No contiene lógica de "respuesta": solo
 *  las lista y busca en ellas. */
object BaseDeConocimiento {

    /**
     * List order matters: when several pages match a tool name, the earliest page wins.
     */
    private val paginas: List<PaginaDeModulo> by lazy {
        listOf(
            paginaDeInicio(),
            paginaDePremuestreo(),
            paginaDeCuadradas(),
            paginaDeCirculares(),
            paginaDeCenso(),
            paginaDeAhusamiento(),
            paginaDeProductos(),
            paginaDeCarbono(),
            paginaDeAuditoria(),
            paginaDeExplorador(),
            paginaDeEspecies(),
            paginaDeHerramientas(),
            paginaDeConsola(),
            paginaDeAjustes(),
            paginaDeAcercaDe()
        )
    }

    fun todas(): List<PaginaDeModulo> = paginas

    /**
     * A null id matches no page, so the result is null.
     */
    fun de(idDelModulo: String?): PaginaDeModulo? =
        paginas.firstOrNull { it.id.equals(idDelModulo?.trim(), ignoreCase = true) }

    /** Búsqueda de herramienta por nombre, exacto primero y contenido después. */
    fun herramienta(nombre: String): Pair<PaginaDeModulo, Herramienta>? {
        val buscado = Texto.plano(nombre)
        if (buscado.isBlank()) return null

        // exacto
        for (p in paginas) {
            val h = p.herramientas.firstOrNull { Texto.plano(it.nombre) == buscado }
            if (h != null) return p to h
        }
        // contenido: el nombre de la herramienta contiene lo buscado
        for (p in paginas) {
            // Runs only after no exact match exists anywhere. The first tool, in page order, whose
            // normalized name contains the query is returned.
            val h = p.herramientas.firstOrNull { Texto.plano(it.nombre).contains(buscado) }
            if (h != null) return p to h
        }
        return null
    }

    /** Las páginas más parecidas a una pregunta, por palabras. */
    fun buscar(pregunta: String, cuantas: Int = 2): List<PaginaDeModulo> {
        // Words shorter than four characters and stop words are dropped, and repeated words count
        // once.
        val terminos = Texto.plano(pregunta)
            .split(Regex("[^a-z0-9]+"))
            .filter { it.length >= 4 && it !in VACIAS }
            .toSet()
        if (terminos.isEmpty()) return emptyList()

        return paginas
            .map { p -> p to puntuar(p, terminos) }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<PaginaDeModulo, Int>> { it.second }.thenBy { it.first.id })
            .take(cuantas)
            .map { it.first }
    }

    private fun puntuar(p: PaginaDeModulo, terminos: Set<String>): Int {
        val titulo = Texto.plano(p.titulo + " " + p.id + " " + p.palabras.joinToString(" "))
        val cuerpo = Texto.plano(p.comoTexto())
        var suma = 0
        for (t in terminos) {
            // A term found in the title part adds 5 and a term found only in the body adds 1. For
            // terms {carbono, suelo}, with carbono in the title and suelo only in the body, the
            // score is 6.
            if (titulo.contains(t)) suma += 5 else if (cuerpo.contains(t)) suma += 1
        }
        return suma
    }

    private val VACIAS = setOf(
        "como", "para", "puedo", "quiero", "hacer", "donde", "cual", "cuando",
        "sirve", "funciona", "tengo", "necesito", "dime", "explica", "explicame",
        "programa", "belleno", "modulo", "modulos", "herramienta",
        "herramientas", "objetivo"
    )
}
