package com.belleno.escritorio.ui

import javax.swing.JComponent

/**
 * doc propósito: contrato que cada herramienta implementa para aparecer en la interfaz y
 * crear su panel propio.
 */
interface Modulo {
    /** doc propósito: identificador interno. */
    val id: String

    /** doc propósito: título visible. */
    val titulo: String

    /** doc propósito: descripción corta. */
    val descripcion: String

    /** doc propósito: grupo al que pertenece (Proyecto / Analisis / Control / Utilidades). */
    val grupo: Grupo

    /** doc propósito: construye el panel de la herramienta. */
    fun componente(): JComponent

    /** doc propósito: hook opcional al mostrar el panel. */
    fun alMostrar() {}

    /** Usa toda la ventana: sin cabecera y con la barra plegada en su franja. */
    val pantallaAmplia: Boolean get() = false

    /**
     * etiqueta is the visible group name. The constant names are only internal keys.
     */
    enum class Grupo(val etiqueta: String) {
        PROYECTO("Proyecto"),
        ANALISIS("Analisis"),
        CONTROL("Control"),
        UTILIDADES("Utilidades"),
    }
}
