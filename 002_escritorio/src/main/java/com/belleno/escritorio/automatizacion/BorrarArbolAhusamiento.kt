/*
 * Deletes the tree named by the arbol argument from the study chosen by the arguments. It reports
 * the tree's id, its section count and how many trees remain.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.automatizacion.Valor.Companion.de
import com.belleno.escritorio.automatizacion.Valor.Companion.registro
import com.belleno.escritorio.proyecto.InventariosAhusamiento

/**
 * Borra un árbol del estudio con todas sus secciones.
 * objeto: { borrado, secciones, quedan }
 */
@SuppressWarnings("unused")
internal object BorrarArbolAhusamiento : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val e = ContextoAhusamiento.estudio(a)
        val arbol = ContextoAhusamiento.arbol(e, a.texto("arbol"))
        val despues = InventariosAhusamiento.borrarArbol(e, arbol.id)

        return registro(
            "borrado" to Valor.Texto(arbol.id),
            "secciones" to de(arbol.secciones.size),
            "quedan" to de(despues.arboles.size))
    }
}
