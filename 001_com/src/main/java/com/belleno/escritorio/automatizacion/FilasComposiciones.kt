/*
 * Builds one table row per map composition that Proyectos.seVe shows for its map reference, with
 * cells in the column order that ListaComposiciones declares.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.proyecto.Proyectos

internal object FilasComposiciones : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        for (c in Mapas.listar().filter { Proyectos.seVe(Proyectos.ref("mapa", it.id)) }) {
            // The template cell keeps only the text before the first "|", and the scale comes from
            // marcoPrincipal, which may be absent.
            tabla.fila(
                Valor.Texto(c.id),
                Valor.Texto(c.nombre),
                Valor.Texto(c.plantilla.substringBefore("|")),
                Valor.Entero(c.capas.size),
                Valor.Texto(c.pagina.descripcion),
                Valor.de(c.marcoPrincipal?.escala),
            )
        }
    }
}
