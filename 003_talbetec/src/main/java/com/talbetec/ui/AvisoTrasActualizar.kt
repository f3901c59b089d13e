package com.talbetec.ui

/**
 * Decide cuándo se muestra el aviso "cambios en esta versión" tras actualizar.
 *
 * Solo se muestra si:
 *  - la app se ACTUALIZÓ (no es la primera instalación), Y
 *  - no se ha mostrado todavía.
 *
 * Los criterios son PUROS (entradas → booleano).
 */
object AvisoTrasActualizar {

    /**
     * Una app es "actualización" si la última actualización es posterior a la
     * primera instalación. En una instalación nueva ambos timestamps coinciden
     * (o el segundo no supera al primero). Margen de 1 s.
     */
    fun esActualizacion(
        primeraInstalacion: Long,
        ultimaActualizacion: Long,
    ): Boolean = ultimaActualizacion - primeraInstalacion > 1_000L

    /**
     * Mostrar el aviso solo cuando es una actualización real y aún no se
     * enseñó.
     */
    fun debeMostrarse(
        esActualizacion: Boolean,
        yaSeEnseno: Boolean,
    ): Boolean = esActualizacion && !yaSeEnseno
}
