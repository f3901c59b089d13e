/*
 * Each call restarts the captured Swing Timer, so its countdown begins again.
 */
package com.belleno.escritorio.cartostudio.ui

import javax.swing.Timer

internal class ReiniciarRetardo(private val retardo: Timer) : () -> Unit {
    override fun invoke() = retardo.restart()
}
