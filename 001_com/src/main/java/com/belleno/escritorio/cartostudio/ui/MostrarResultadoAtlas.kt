/*
 * Turns each Exportador.Resultado into a call to DialogosDeMapa.resultado, using the captured
 * parent component and informar callback.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.exportacion.Exportador
import java.awt.Component

internal class MostrarResultadoAtlas(private val padre: Component, private val informar: (String) -> Unit) :
    (Exportador.Resultado) -> Unit {
    override fun invoke(r: Exportador.Resultado) = DialogosDeMapa.resultado(padre, r, informar)
}
