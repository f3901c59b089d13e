/*
 * Exposes the species catalogue browser as a module in the utilities group. The browser is created
 * lazily on first use, and its cargar() runs each time the module is shown.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.ui.BuscadorEspecies
import com.belleno.escritorio.ui.Modulo
import javax.swing.JComponent

class ModuloEspecies : Modulo {

    override val id = "especies"
    override val titulo = "Catálogo de especies"
    override val descripcion =
        "El catálogo completo que comparte con la aplicación de campo. " +
        "Disponible también desde cualquier campo de especie."
    override val grupo = Modulo.Grupo.UTILIDADES

    private val buscador by lazy { BuscadorEspecies() }

    override fun componente(): JComponent = buscador

    override fun alMostrar() = buscador.cargar()
}
