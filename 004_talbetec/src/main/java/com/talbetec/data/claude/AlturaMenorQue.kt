/*
 * Predicate that is true when a value is strictly below the fixed height.
 */
package com.talbetec.data.claude

private class AlturaMenorQue(private val altura: Double) : (Double) -> Boolean {
    override fun invoke(valor: Double): Boolean = valor < altura
}
