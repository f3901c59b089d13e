package com.belleno.escritorio.analisis.conocimiento.saber

/**
 * Arma el texto de una entrada del saber: la explicación completa en el
 * nivel pedido o uno solo de sus ángulos (la cara), y la sugerencia de qué
 * más se puede preguntar sobre el mismo tema.
 *
 * No inventa nada: solo elige y ordena lo que la entrada ya trae escrito.
 */
object Explicador {

    private val salto = System.lineSeparator()
    private val doble = salto + salto

    /** Los ángulos desde los que se puede contar un concepto. */
    enum class Cara { COMPLETA, EJEMPLO, FORMULA, ERRORES, INTERPRETACION, RELACIONADOS, EN_EL_PROGRAMA }

    /** El texto de [c] visto desde [cara], con la profundidad de [nivel]. */
    fun explicar(c: Concepto, nivel: Nivel, cara: Cara): String = when (cara) {
        Cara.COMPLETA -> completa(c, nivel)
        Cara.EJEMPLO -> apartado(c, "Un ejemplo", c.ejemplo, "un ejemplo")
        Cara.FORMULA -> apartado(c, "La fórmula", c.formula +
            if (c.formula.isNotBlank() && c.unidades.isNotBlank()) doble + "Unidades: " + c.unidades else "",
            "una fórmula")
        Cara.ERRORES -> apartado(c, "Dónde se equivoca la gente",
            c.errores.joinToString(salto) { "- $it" }, "errores frecuentes")
        Cara.INTERPRETACION -> apartado(c, "Cómo se interpreta", c.comoSeInterpreta, "una guía de interpretación")
        Cara.RELACIONADOS -> apartado(c, "Temas relacionados",
            Saber.relacionadosDe(c).joinToString(salto) { "- ${it.termino}: ${it.enUnaFrase}" }, "temas relacionados")
        Cara.EN_EL_PROGRAMA -> apartado(c, "En el programa", c.enElPrograma, "una nota sobre el programa")
    }

    /**
     * Una línea que propone el siguiente ángulo aún no contado de [c], o
     * vacío si ya no queda ninguno con contenido. En el nivel básico no se
     * ofrece la fórmula.
     */
    fun sugerencia(c: Concepto, nivel: Nivel, vistas: Set<Cara>): String {
        val pendientes = listOf(
            Cara.EJEMPLO to "pídeme un ejemplo",
            Cara.FORMULA to "pregunta por la fórmula",
            Cara.INTERPRETACION to "pregunta cómo se interpreta",
            Cara.ERRORES to "pregunta por los errores frecuentes",
            Cara.EN_EL_PROGRAMA to "pregunta dónde está en el programa",
            Cara.RELACIONADOS to "pregunta por los temas relacionados",
        ).filter { (cara, _) -> cara !in vistas && tiene(c, cara) && !(cara == Cara.FORMULA && nivel == Nivel.BASICO) }
        if (pendientes.isEmpty()) return ""
        return "Para seguir: " + pendientes.take(2).joinToString(" o ") { it.second } + "."
    }

    private fun tiene(c: Concepto, cara: Cara): Boolean = when (cara) {
        Cara.COMPLETA -> true
        Cara.EJEMPLO -> c.ejemplo.isNotBlank()
        Cara.FORMULA -> c.formula.isNotBlank()
        Cara.ERRORES -> c.errores.isNotEmpty()
        Cara.INTERPRETACION -> c.comoSeInterpreta.isNotBlank()
        Cara.RELACIONADOS -> Saber.relacionadosDe(c).isNotEmpty()
        Cara.EN_EL_PROGRAMA -> c.enElPrograma.isNotBlank()
    }

    /**
     * Básico: la frase y la versión llana. Normal: la frase y la explicación
     * (la llana si no hay otra) con sus unidades. A fondo: además la fórmula
     * y cómo se interpreta.
     */
    private fun completa(c: Concepto, nivel: Nivel): String {
        val partes = mutableListOf(c.termino + ": " + c.enUnaFrase)
        when (nivel) {
            Nivel.BASICO -> partes += c.enCastellanoLlano
            Nivel.NORMAL -> partes += c.aFondo.ifBlank { c.enCastellanoLlano }
            Nivel.A_FONDO -> {
                partes += c.aFondo.ifBlank { c.enCastellanoLlano }
                if (c.formula.isNotBlank()) partes += "Fórmula: " + c.formula
                partes += c.comoSeInterpreta
            }
        }
        if (nivel != Nivel.BASICO && c.unidades.isNotBlank()) partes += "Unidades: " + c.unidades
        return partes.filter { it.isNotBlank() }.joinToString(doble)
    }

    private fun apartado(c: Concepto, rotulo: String, texto: String, falta: String): String =
        if (texto.isBlank()) "La entrada de ${c.termino} no trae $falta."
        else "$rotulo (${c.termino}):" + doble + texto
}
