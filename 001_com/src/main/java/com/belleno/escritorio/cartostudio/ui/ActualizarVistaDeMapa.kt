package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.geo.Escalas
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Interruptor

import javax.swing.JComboBox

import kotlin.jvm.internal.Ref

/**
 * Pone la escala, la rejilla, el minimapa y el alcance de atrás/adelante
 * según la vista de mapa.
 */
private class ActualizarVistaDeMapa(
    private val alCambiarPaleta: () -> Unit,
    private val poniendo: Ref.BooleanRef,
    private val escala: JComboBox<String>,
    private val studio: ModuloCartoStudio,
    private val rejilla: Interruptor,
    private val mini: Interruptor,
    private val atras: Boton,
    private val adelante: Boton,
) : () -> Unit {
    override fun invoke() {
        // The palette callback runs before any control is synced.
        alCambiarPaleta()
        // Se muestra solo; no es una orden nueva del usuario.
        poniendo.element = true
        escala.setSelectedItem(Escalas.texto(studio.vistaMapa.escala))
        // Cleared right after, so later scale choices count as user orders.
        poniendo.element = false
        rejilla.isSelected = studio.vistaMapa.cuadricula
        mini.isSelected = studio.vistaMapa.minimapa
        // Each is enabled only when the view has history that way.
        atras.isEnabled = studio.vistaMapa.hayAtras
        adelante.isEnabled = studio.vistaMapa.hayAdelante
    }
}
