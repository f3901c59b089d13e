package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosAhusamiento

/** Crea un estudio nuevo y devuelve su ficha. */
internal object NuevoEstudioAhusamiento : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        // "nombre" is required. A missing "nota" is stored as an empty string.
        val estudio = InventariosAhusamiento.nuevo(a.texto("nombre"), a.textoOpcional("nota").orEmpty())
        return fichaAhusamiento(estudio)
    }
}
