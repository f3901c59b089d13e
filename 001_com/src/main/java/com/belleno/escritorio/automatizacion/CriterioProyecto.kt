/*
 * Reads, and optionally updates, the active project's criterion and automatic flag. It then
 * returns the project name with both values read back after any save.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.preparacion.AutomatizacionDelProyecto
import com.belleno.escritorio.proyecto.Proyectos

/** Consulta y, si se indica, guarda el criterio de automatización del proyecto activo. */
class CriterioProyecto : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val id = Proyectos.activo()?.id
        val nuevoCriterio = a.textoOpcional("criterio")
        // A save happens if either argument is present, and the missing one keeps its stored
        // value. For example, passing only "automatico" rewrites the current criterion unchanged.
        if (nuevoCriterio != null || a.textoOpcional("automatico") != null) {
            AutomatizacionDelProyecto.guardarCriterio(
                id,
                nuevoCriterio ?: AutomatizacionDelProyecto.criterio(id),
                a.logico("automatico", AutomatizacionDelProyecto.automatico(id)),
            )
        }
        val proyecto = Proyectos.activo()
        return Valor.registro(
            "proyecto" to Valor.de(proyecto?.nombre),
            "criterio" to Valor.Texto(AutomatizacionDelProyecto.criterio(id)),
            "automatico" to Valor.Booleano(AutomatizacionDelProyecto.automatico(id)),
        )
    }
}
