/*
 * Applies a criterion to the active project's automation and reports the outcome as a record. When
 * "guardar_criterio" is true, the criterion and the "automatico" flag are stored before applying.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.preparacion.AutomatizacionDelProyecto
import com.belleno.escritorio.proyecto.Proyectos

/** Aplica y, opcionalmente, guarda el criterio del proyecto en la misma automatización. */
class AplicarCriterioProyecto : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val id = Proyectos.activo()?.id
        // A missing "criterio" is applied as an empty string.
        val criterio = a.textoOpcional("criterio").orEmpty()
        // Both flags default to false, so by default nothing is stored and only the apply step
        // runs.
        if (a.logico("guardar_criterio", false)) {
            AutomatizacionDelProyecto.guardarCriterio(id, criterio, a.logico("automatico", false))
        }
        val resultado = AutomatizacionDelProyecto.aplicar(id, criterio)
        return Valor.registro(
            "capas_arregladas" to Valor.textos(resultado.guardado.capas.map { it.nombre }),
            "mapas_actualizados" to Valor.Entero(resultado.mapasActualizados),
            "dudas" to Valor.textos(resultado.resultado.interpretacion.dudas),
            "informe" to Valor.textos(resultado.resultado.lineas),
        )
    }
}
