/*
 * A no-argument function object that returns false on every call.
 */
package com.belleno.escritorio.cartostudio.render

private object OpcionFalsa : () -> Boolean { override fun invoke() = false }
