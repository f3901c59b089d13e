/*
 * Puts four standalone tool panels into one tabbed module. The JTabbedPane and its panels are
 * created lazily, once, on the first componente() call, with each tab title passed through
 * Idiomas.t. Every later call returns that same pane, so each panel keeps its state between
 * visits.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import javax.swing.JComponent
import javax.swing.JTabbedPane

/** Las herramientas sueltas: calcular un arbol, traducir unas coordenadas,
    planificar un muestreo, consultar al asistente. */
class ModuloHerramientas : Modulo {

    override val id = "herramientas"
    override val titulo = "Herramientas"
    override val descripcion = "Calculo de un arbol suelto, conversion de coordenadas y la conexion con Claude."
    override val grupo = Modulo.Grupo.UTILIDADES

    private val panel by lazy {
        JTabbedPane().apply {
            addTab(Idiomas.t("Calculadora de arbol"), PanelCalculadora())
            addTab(Idiomas.t("Coordenadas"), PanelCoordenadas())
            addTab(Idiomas.t("Planificador de muestreo"), PanelPlanificador())
            addTab(Idiomas.t("Conexion con Claude"), PanelConexionClaude())
        }
    }

    override fun componente(): JComponent = panel
}
