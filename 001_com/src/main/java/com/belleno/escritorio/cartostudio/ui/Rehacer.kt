/*
 * Wraps a lambda as a named function object that just calls it.
 */
package com.belleno.escritorio.cartostudio.ui

internal class Rehacer(private val rehacer: () -> Unit) : () -> Unit {
    override fun invoke() = rehacer()
}
