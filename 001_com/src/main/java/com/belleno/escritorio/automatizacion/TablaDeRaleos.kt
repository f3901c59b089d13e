/*
 * Exposes the simulation with raleos as a table whose thirteen headers line up with the thirteen
 * values FilasDeSimulacion writes for each step.
 */
package com.belleno.escritorio.automatizacion

/** Simulación con raleos del sistema de rendimiento, un paso por fila. */
internal object TablaDeRaleos : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        // Raises ErrorDeOrden when the calculation has no conRaleos simulation.
        val sim = calculo(a).conRaleos
            ?: throw ErrorDeOrden("No hay sistema de rendimiento para simular.")
        val ss = arrayOf(
            "edad", "arboles_ha", "g_m2_ha", "dq_cm", "v_m3_ha", "extraido_m3_ha",
            "produccion_total_m3_ha", "ima", "ica", "idr", "densidad_relativa", "raleo", "autoaclareo",
        )
        return tabla(ss, FilasDeSimulacion(sim))
    }
}
