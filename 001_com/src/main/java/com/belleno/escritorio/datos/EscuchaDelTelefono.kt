package com.belleno.escritorio.datos

/**
 * Cuándo mirar lo que llega del teléfono: la punta del buzón (el id del archivo más reciente) se
 * lee a menudo y es barata; el buzón entero solo cuando la punta cambió o cuando hace rato que no
 * se mira.
 */
object EscuchaDelTelefono {

    /** Entre dos lecturas de la punta con la ventana a la vista: medio minuto. */
    const val ESPERA_A_LA_VISTA_MS = 30_000L

    /** Con la ventana minimizada o cerrada se mira menos: cada cinco minutos. */
    const val ESPERA_ESCONDIDA_MS = 5L * 60_000L

    /** Aunque la punta no cambie, el buzón entero se mira cada quince minutos. */
    const val BUZON_ENTERO_CADA_MS = 15L * 60_000L

    /** Cuánto esperar antes de volver a leer la punta. */
    fun espera(ventanaVisible: Boolean): Long = if (ventanaVisible) ESPERA_A_LA_VISTA_MS else ESPERA_ESCONDIDA_MS

    /**
     * Si toca mirar el buzón entero: la punta cambió respecto de la última conocida, o ya pasó
     * [BUZON_ENTERO_CADA_MS] desde la última vez. Una punta desconocida (null: sin sesión o sin
     * respuesta) no cuenta como cambio.
     */
    fun tocaElBuzonEntero(puntaActual: String?, puntaDeAntes: String?, msDesdeElUltimoBuzonEntero: Long): Boolean {
        val cambio = puntaActual != null && puntaDeAntes != null && puntaActual != puntaDeAntes
        return cambio || msDesdeElUltimoBuzonEntero >= BUZON_ENTERO_CADA_MS
    }
}
