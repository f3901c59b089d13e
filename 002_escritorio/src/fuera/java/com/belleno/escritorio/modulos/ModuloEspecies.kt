/*
 * Exposes the species search panel as a module. The BuscadorEspecies is created lazily on first
 * use and that same instance is always returned, while alMostrar calls its cargar method.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.ui.BuscadorEspecies
import com.belleno.escritorio.ui.Modulo
import javax.swing.JComponent

class ModuloEspecies : Modulo {

    override val id = "especies"
    override val titulo = "Catalogo de especies"
    override val descripcion = "El catalogo completo que comparte con la aplicacion de campo. Disponible tambien desde cualquier campo de especie."
    override val grupo = Modulo.Grupo.UTILIDADES

    private val buscador by lazy { BuscadorEspecies() }

    override fun componente(): JComponent = buscador

    override fun alMostrar() {
        buscador.cargar()
    }
}
