package com.belleno.escritorio.analisis.conocimiento.saber

/**
 * Un concepto del saber, con su explicación en los tres niveles y sus
 * errores típicos.
 *
 * @property termino nombre con el que el usuario lo buscaría.
 * @property enUnaFrase definición breve.
 * @property enCastellanoLlano la misma idea sin tecnicismos (nivel básico).
 * @property aFondo explicación completa y precisa (nivel a fondo).
 * @property formula expresión matemática, si la hay.
 * @property unidades de la variable resultante.
 * @property comoSeInterpreta cómo leer el resultado.
 * @property ejemplo cálculo o caso numérico breve.
 * @property errores frases tipo "esto se interpreta mal porque…".
 * @property relacionados términos próximos para seguir explorando.
 * @property enElPrograma dónde aparece este concepto dentro del programa, si viene al caso.
 */
data class Concepto(
    val id: String,
    val termino: String,
    val area: Area,
    val sinonimos: List<String> = emptyList(),
    val enUnaFrase: String,
    val enCastellanoLlano: String = "",
    val aFondo: String = "",
    val formula: String = "",
    val unidades: String = "",
    val comoSeInterpreta: String = "",
    val ejemplo: String = "",
    val errores: List<String> = emptyList(),
    val relacionados: List<String> = emptyList(),
    val enElPrograma: String = "",
) {
    /** Todos los nombres por los que puede encontrarse. */
    fun nombres(): List<String> = listOf(termino) + sinonimos

    /** Texto completo para la búsqueda. */
    fun cuerpo(): String = buildString {
        // Each field is followed by one space even when it is empty, so neighbouring texts never
        // fuse into one word. Blank fields only add extra spaces. termino and sinonimos are left
        // out because nombres() covers them, and relacionados is never searched.
        append(enUnaFrase); append(' ')
        append(enCastellanoLlano); append(' ')
        append(aFondo); append(' ')
        append(formula); append(' ')
        append(unidades); append(' ')
        append(comoSeInterpreta); append(' ')
        append(ejemplo); append(' ')
        append(enElPrograma); append(' ')
        // errores goes last, joined by spaces, so an empty list adds nothing after the final
        // separator.
        append(errores.joinToString(" "))
    }
}
