package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.Proyectos

/** La lista de proyectos y cuál está activo. */
internal object ListaProyectos : (Argumentos) -> Valor {
    override fun invoke(it: Argumentos): Valor {
        // This is null when no project is active, and then no row is marked abierto.
        val activo = Proyectos.activo()?.id
        return tabla("id", "nombre", "abierto", "elementos", filas = FilasProyectos(activo))
    }
}
