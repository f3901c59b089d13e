/*
 * Has the same shape as MostrarResultadoAtlas: each Resultado goes to DialogosDeMapa.resultado
 * with the captured parent and informar callback.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.exportacion.Exportador
import java.awt.Component

internal class MostrarResultadoExportacion(private val padre: Component, private val informar: (String) -> Unit) :
    (Exportador.Resultado) -> Unit {
    override fun invoke(r: Exportador.Resultado) = DialogosDeMapa.resultado(padre, r, informar)
}
