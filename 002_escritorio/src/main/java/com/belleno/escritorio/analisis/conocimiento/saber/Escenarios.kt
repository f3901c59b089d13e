package com.belleno.escritorio.analisis.conocimiento.saber

import com.belleno.escritorio.analisis.Texto

/**
 * Escenarios mixtos: atajos por vocabulario llano (incluido coloquial) a una
 * idea de campo y a los términos técnicos equivalentes. Cada uno lleva
 * **conjuntos alternativos** de expresiones ([Escenario.claves]), así un
 * término sobrante en la pregunta no desactiva la coincidencia; se elige el
 * escenario cuyo conjunto casado suma más peso (longitud total de sus
 * expresiones).
 */
object Escenarios {

    internal val S = System.lineSeparator()

    /** Salto de línea doble entre párrafos. */
    internal val SS = S + S

    fun todos(): List<Escenario> = lista

    fun buscar(pregunta: String): Escenario? {
        // Spaces on both ends let " $it" match only at a word start, so "pino" also hits "pinos".
        // Keys must be lowercase a-z0-9 to ever match.
        val q = " " + Texto.plano(pregunta).replace(Regex("[^a-z0-9]+"), " ").trim() + " "
        if (q.isBlank()) return null
        var mejor: Escenario? = null
        var mejorPeso = 0
        for (e in lista) {
            for (grupo in e.claves) {
                if (grupo.all { q.contains(" $it") }) {
                    val peso = grupo.sumOf { it.length }
                    // Strict > keeps the earlier group on ties. For example, ["corta","pino"]
                    // weighs 9.
                    if (peso > mejorPeso) {
                        mejorPeso = peso
                        mejor = e
                    }
                }
            }
        }
        return mejor
    }

    private val lista: List<Escenario> by lazy { ListaEscenarios() }

}
