/*
 * Puts four standalone tool panels into one tabbed module in the utilities group. The same tabbed
 * pane is returned every time the module's component is requested.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import javax.swing.JComponent
import javax.swing.JTabbedPane

/**
 * Agrupa las herramientas sueltas en pestañas: calculadora de un árbol,
 * coordenadas, planificador de muestreo y conexión con Claude.
 */
class ModuloHerramientas : Modulo {

    override val id = "herramientas"
    override val titulo = "Herramientas"
    override val descripcion = "Cálculo de un árbol suelto, conversión de coordenadas y la conexión con Claude."
    override val grupo = Modulo.Grupo.UTILIDADES

    /**
     * Built lazily, so the four panels are created only on the first call to componente(). The tab
     * titles are passed through Idiomas.t at that moment.
     */
    private val panel by lazy {
        JTabbedPane().apply {
            addTab(Idiomas.t("Calculadora de árbol"), PanelCalculadora())
            addTab(Idiomas.t("Coordenadas"), PanelCoordenadas())
            addTab(Idiomas.t("Planificador de muestreo"), PanelPlanificador())
            addTab(Idiomas.t("Conexión con Claude"), PanelConexionClaude())
        }
    }

    override fun componente(): JComponent = panel
}
