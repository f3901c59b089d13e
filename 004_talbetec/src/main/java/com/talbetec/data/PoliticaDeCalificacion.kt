package com.talbetec.data

/**
 * Cuándo parece oportuno pedir una valoración de la App.
 *
 * [DIAS_DE_USO_DISTINTOS] no equivale a [DIAS_DESDE_EL_PRIMER_USO] aunque
 * ahora parezca lo mismo: se cuenta el día, no la puesta en marcha.
 *
 * Tras "Ahora no" se calla [DIAS_TRAS_AHORA_NO] días y como mucho
 * [VECES_AHORA_NO_MAXIMAS] veces.
 *
 * Todo lo que entra por parámetro, incluido el instante del que se parte.
 */
object PoliticaDeCalificacion {

    /** Lo que contestó el usuario al diálogo. */
    enum class Respuesta { CALIFICAR, AHORA_NO }

    data class Estado(
        val primerUsoMs: Long,

        /** Días distintos en que se ha usado la App. */
        val diasDeUso: Int,

        val logros: Int,

        val ultimaRespuesta: Respuesta?,

        /** 0 mientras no haya ninguna. */
        val ultimaRespuestaMs: Long,

        val vecesAhoraNo: Int,

        val ahoraMs: Long,

        /**
         * Cuándo se instaló, si se conoce. 0 cuando se desconoce.
         */
        val instaladaDesdeMs: Long = 0L,

        /** Cuánto ha guardado el usuario. */
        val trabajoGuardado: Int = 0
    )

    /**
     * Días que han de haber pasado desde el primer uso (o desde la instalación,
     * si se conoce y es anterior) para que se pregunte.
     */
    const val DIAS_DESDE_EL_PRIMER_USO = 3

    /** Días distintos de uso que bastan para preguntar. */
    const val DIAS_DE_USO_DISTINTOS = 4

    /** Logros que bastan aunque no se llegue a [DIAS_DE_USO_DISTINTOS]. */
    const val LOGROS_SUFICIENTES = 5

    /**
     * Cuánto debe haber guardado, como alternativa a contar los días de uso.
     */
    const val TRABAJO_SUFICIENTE = 20

    /** Días de silencio tras haber calificado. */
    const val DIAS_TRAS_CALIFICAR = 180

    /** Días de silencio tras un "Ahora no". */
    const val DIAS_TRAS_AHORA_NO = 21

    /** Cuántos "Ahora no" se admiten antes de dejar de preguntar. */
    const val VECES_AHORA_NO_MAXIMAS = 3

    /**
     * Si el reloj no cuadra, se calla: más vale un día sin oportunidad que un
     * diálogo puntual fuera de sitio.
     */
    fun invitar(e: Estado): Boolean {
        // A first use of zero or less counts as never used, so no invitation is possible until one
        // is recorded.
        if (e.primerUsoMs <= 0L) return false

        val primerUsoMs = e.primerUsoMs
        val instaladaDesdeMs = e.instaladaDesdeMs

        // The install time is used only when it is known (>0) and earlier than first use. With
        // install at day 0 and first use at day 2, the count starts at day 0.
        val desde = if (instaladaDesdeMs in 1L until primerUsoMs) instaladaDesdeMs else primerUsoMs
        // If the current time is before the start, this returns null and the invitation is
        // refused.
        val diasDesdeElPrimer = diasEntre(desde, e.ahoraMs) ?: return false

        if (diasDesdeElPrimer < DIAS_DESDE_EL_PRIMER_USO) return false

        // Basta con una de las tres señales de uso.
        val intensidad = listOf(
            e.diasDeUso >= DIAS_DE_USO_DISTINTOS,
            e.logros >= LOGROS_SUFICIENTES,
            e.trabajoGuardado >= TRABAJO_SUFICIENTE
        )
        if (!intensidad.any { it }) return false

        return when (e.ultimaRespuesta) {
            null -> true

            // If the last answer lies in the future, the days fall back to 0, so the 180-day
            // silence still holds.
            Respuesta.CALIFICAR ->
                (diasEntre(e.ultimaRespuestaMs, e.ahoraMs) ?: 0) >= DIAS_TRAS_CALIFICAR

            // From the third "Ahora no" on, the user is never asked again, however many days pass.
            Respuesta.AHORA_NO ->
                e.vecesAhoraNo < VECES_AHORA_NO_MAXIMAS &&
                    (diasEntre(e.ultimaRespuestaMs, e.ahoraMs) ?: 0) >= DIAS_TRAS_AHORA_NO
        }
    }

    private const val DIA_MS = 86_400_000L

    /** null cuando el reloj va hacia atrás. */
    private fun diasEntre(desdeMs: Long, hastaMs: Long): Long? {
        if (hastaMs < desdeMs) return null
        // Integer division drops the remainder: 2.9 days count as 2.
        return (hastaMs - desdeMs) / DIA_MS
    }
}
