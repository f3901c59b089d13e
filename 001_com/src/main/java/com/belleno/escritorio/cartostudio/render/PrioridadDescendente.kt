package com.belleno.escritorio.cartostudio.render

/** Prioridad descendente (más prioritario, primero). Eje primario del orden. */
internal class PrioridadDescendente : Comparator<DibujanteDeMapa.Peticion> {
    /**
     * Arguments are swapped so that a higher prioridad sorts first.
     */
    override fun compare(a: DibujanteDeMapa.Peticion, b: DibujanteDeMapa.Peticion) = b.config.prioridad.compareTo(a.config.prioridad)
}
