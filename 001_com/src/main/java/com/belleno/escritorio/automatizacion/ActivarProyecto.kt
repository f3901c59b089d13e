package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.Proyectos

/**
 * Activa el proyecto con ese nombre, creándolo si no existe. Sin nombre,
 * deja la aplicación sin proyecto activo.
 */
internal object ActivarProyecto : (Argumentos) -> Valor {
    override fun invoke(argumentos: Argumentos): Valor {
        // A missing or blank nombre deactivates the current project instead of creating one.
        val nombre = argumentos.textoOpcional("nombre")?.trim().orEmpty()
        if (nombre.isEmpty()) {
            Proyectos.activar(null)
            return Valor.registro("id" to Valor.Nulo, "nombre" to Valor.Texto(""))
        }
        // The name match ignores case, so "Norte" reuses "norte". A project is created only when
        // nothing matches.
        val proyecto = Proyectos.todos().firstOrNull { it.nombre.equals(nombre, ignoreCase = true) }
            ?: Proyectos.crear(nombre)
        Proyectos.activar(proyecto.id)
        return Valor.registro("id" to Valor.Texto(proyecto.id), "nombre" to Valor.Texto(proyecto.nombre))
    }
}
