/*
 * Data holder for one step: a title, text and formula strings.
 */
package com.talbetec.calc

data class PasoDelCalculo(
    val titulo: String,
    val texto: String,
    val formulas: List<String>,
)
