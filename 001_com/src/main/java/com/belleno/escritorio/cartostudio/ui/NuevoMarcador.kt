package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.ui.Idiomas

import javax.swing.JComponent
import javax.swing.JOptionPane

/** Pide un nombre y guarda la vista actual como marcador, sustituyendo al que ya se llame así. */
private class NuevoMarcador(
    private val ancla: JComponent,
    private val estudio: Estudio,
    private val vista: VistaDeMapa,
) : () -> Unit {
    override fun invoke() {
        // Suggested name is «Vista N», one past the current marker count. Cancel gives null, which
        // becomes empty.
        val nombre = JOptionPane.showInputDialog(
            ancla, Idiomas.t("Nombre del marcador:"), Idiomas.conValores("Vista %s", estudio.composicion.marcadores.size + 1),
        )?.trim().orEmpty()

        if (nombre.isNotBlank()) {
            estudio.cambiar(estudio.composicion.run {
                // Dropping any marker with the same name first keeps names unique. The new one
                // goes last.
                copy(marcadores = marcadores.filter { it.nombre != nombre } + vista.marcadorActual(nombre))
            })
        }
    }
}
