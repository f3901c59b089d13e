/*
 * Wraps vista.verTodo as a private, no-argument function object.
 */
package com.belleno.escritorio.cartostudio.ui

private class VerTodoAccion(private val vista: VistaDeMapa) : () -> Unit {
    override fun invoke() = vista.verTodo()
}
