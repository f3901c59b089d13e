package com.talbetec.calc

/**
 * Formas de cubicación (ecuaciones de volumen árbol a árbol).
 */
enum class FormaVolumen(
    /** Nombre corto. */
    val etiqueta: String,
    /** Fórmula, para que la vea el usuario. */
    val expresion: String,
    /** Si va por mínimos cuadrados sobre logaritmos. */
    val enLogaritmos: Boolean = false,
    /** Si necesita el diámetro a 6 m (d₆). */
    val necesitaD6: Boolean = false,
) {
    SPURR(
        etiqueta = "Spurr (variable combinada)",
        expresion = "V = a + b·D²H",
        necesitaD6 = false,
    ),
    /**
     * With no intercept, predicted volume is zero when D²H is zero.
     */
    SPURR_SIN_TERMINO(
        etiqueta = "Spurr sin término independiente",
        expresion = "V = b·D²H",
        necesitaD6 = false,
    ),
    /**
     * This form adds a third coefficient, so each fit has one fewer degree of freedom than SPURR.
     */
    HONDURAS(
        etiqueta = "Variable combinada con término D²",
        expresion = "V = a + b·D²H + c·D²",
        necesitaD6 = false,
    ),
    /**
     * Fitted on logarithms, ln V = ln a + b·ln D + c·ln H. Volume, diameter and height must
     * therefore be positive.
     */
    SCHUMACHER(
        etiqueta = "Schumacher-Hall",
        expresion = "V = a·D^b·H^c",
        enLogaritmos = true,
        necesitaD6 = false,
    ),

    /** Spurr con el cociente de forma medido k. */
    FORMA_MEDIDA(
        etiqueta = "Con cociente de forma medido",
        expresion = "V = a + b·D²H·k",
        necesitaD6 = true,
    ),
    /** Schumacher-Hall ampliado con d₆, por mínimos cuadrados sobre los logaritmos. */
    FINLANDESA(
        etiqueta = "Método finlandés con d₆",
        expresion = "V = a·D^b·H^c·d₆^e",
        enLogaritmos = true,
        necesitaD6 = true,
    ),
    /** Variable combinada con el término c·d₆²H. */
    FINLANDESA_COMBINADA(
        etiqueta = "Variable combinada con d₆",
        expresion = "V = a + b·D²H + c·d₆²H",
        necesitaD6 = true,
    ),
}
