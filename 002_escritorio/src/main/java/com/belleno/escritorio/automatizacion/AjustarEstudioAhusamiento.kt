/*
 * Applies new settings to the study named in the arguments and returns its updated ficha. Each
 * setting that is absent falls back to the study's current value. The numeric settings are
 * range-checked before InventariosAhusamiento.cambiarAjustes receives them.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosAhusamiento

/**
 * Cambia los ajustes del estudio. Lo que no venga en los argumentos se toma del propio estudio.
 */
internal object AjustarEstudioAhusamiento : (Argumentos) -> Valor {

    override fun invoke(a: Argumentos): Valor {
        val estudio = ContextoAhusamiento.estudio(a)

        // Zero is rejected as well as negatives, and a stored length taken as the fallback passes
        // the same check.
        val largo = a.numeroOpcional("largo_troza_m", estudio.datos.largoTrozaM)!!
        if (largo <= 0.0) throw ErrorDeOrden("largo_troza_m: tiene que ser mayor que cero.")

        val punta = a.numeroOpcional("punta_minima_cm", estudio.datos.diametroMinimoCm)!!
        if (punta < 0.0) throw ErrorDeOrden("punta_minima_cm: no puede ser negativa.")

        val tocon = a.numeroOpcional("altura_tocon_m", estudio.datos.alturaToconM)!!
        if (tocon < 0.0) throw ErrorDeOrden("altura_tocon_m: no puede ser negativa.")

        val conCorteza = if (a.tiene("con_corteza")) a.logico("con_corteza") else estudio.datos.conCorteza

        val nuevo = InventariosAhusamiento.cambiarAjustes(estudio, conCorteza, largo, punta, tocon)
        return fichaAhusamiento(nuevo)
    }
}
