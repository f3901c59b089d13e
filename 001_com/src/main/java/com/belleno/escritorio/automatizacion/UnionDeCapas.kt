/*
 * Merges the layers given in "capas" into one layer through Automatizacion.unir, with an optional
 * name. It stores the result in the Biblioteca and adds a reference to it to the active project.
 * Layers repeated by id count once toward the two-layer minimum.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.preparacion.Automatizacion
import com.belleno.escritorio.proyecto.Proyectos

internal object UnionDeCapas : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val capas = capasDe(a, "capas").distinctBy { it.id }
        if (capas.size < 2) throw ErrorDeOrden("Para unir hacen falta al menos dos capas.")
        val resultado = Automatizacion.unir(capas, a.textoOpcional("nombre"))
        Biblioteca.guardar(resultado)
        // La unión queda registrada en el proyecto activo.
        Proyectos.alActivo(Proyectos.ref("capa", resultado.id))
        return Valor.registro("id" to Valor.Texto(resultado.id),
            "nombre" to Valor.Texto(resultado.nombre), "elementos" to Valor.Entero(resultado.elementos.size))
    }
}
