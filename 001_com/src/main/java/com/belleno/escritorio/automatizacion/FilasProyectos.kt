/*
 * Adds one row per project to a table and marks which project is the active one.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.Proyectos

internal class FilasProyectos(private val activo: String?) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        for (proyecto in Proyectos.todos()) {
            // The abierto cell is true only when the id equals activo, so a null activo marks no
            // row.
            tabla.fila(
                Valor.Texto(proyecto.id),
                Valor.Texto(proyecto.nombre),
                Valor.Booleano(proyecto.id == activo),
                Valor.Entero(proyecto.miembros.size),
            )
        }
    }
}
