package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Interruptor

import javax.swing.ButtonGroup

/** Marca el botón de la herramienta activa. */
private class ActualizarHerramienta(
    private val botones: Map<Herramienta, Interruptor>,
    private val studio: ModuloCartoStudio,
    private val grupo: ButtonGroup,
) : (Estudio.Cambio) -> Unit {
    override fun invoke(c: Estudio.Cambio) {
        // Every other kind of change is ignored.
        if (c != Estudio.Cambio.HERRAMIENTA) return
        // A tool with no button leaves the selection as it was.
        botones[studio.estudio.herramienta]?.isSelected = true
        // Si la herramienta nueva inserta un elemento, se pide dibujar
        // su recuadro en la hoja.
        if (studio.estudio.herramienta.insertaElemento) {
            grupo.clearSelection()   // que no quede ningún botón hundido
            // The tool name is translated before going into the prompt.
            studio.informar(Idiomas.conValores(
                "Dibuja en la hoja el recuadro de: %s. Esc para cancelar.",
                Idiomas.t(studio.estudio.herramienta.nombre)))
        }
    }
}
