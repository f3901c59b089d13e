package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.EstudiosDeCrecimiento

/**
 * Crea un estudio de crecimiento nuevo, solo con el nombre (`nombre`).
 */
internal object NuevoEstudioCrecimiento : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        // The stored list is loaded only while the in-memory one is empty.
        if (EstudiosDeCrecimiento.lista.isEmpty()) EstudiosDeCrecimiento.cargar()
        val e = EstudiosDeCrecimiento.nuevo(a.texto("nombre"))
        return Valor.registro("estudio" to Valor.Texto(e.nombre))
    }
}
