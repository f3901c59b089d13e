package com.talbetec.data

/**
 * Evaluación separada de la calidad de la posición y de la recomendación de
 * captura. Solo informa del estado de la señal y da una recomendación.
 */
data class EvaluacionDeLaPosicion(
    val estado: EstadoDeLaSenal,
    /** 0..100 = calidad de la posición (no precisión). */
    val confianza: Int,
    val consejo: ConsejoDeCaptura
) {
    /** Confianza con palabras. */
    val confianzaEnPalabras: String
        get() = when {
            confianza >= 70 -> "alta"
            confianza >= 40 -> "media"
            else -> "baja"
        }

    companion object {
        /** A partir de cuántos segundos de promedio se da la señal por estable. */
        const val SEGUNDOS_PARA_ESTABLE = 10
        /** Lectura más antigua que esto (en segundos) → buscando, no "estable". */
        const val SIN_LECTURA_ES_BUSCAR_S = 30.0

        /**
         * Evalúa la posición con toda la metadata disponible.
         *  - edadDeLaLecturaS: antigüedad de la última lectura (null = sin lectura reciente).
         *  - precisionCrudaM: precisión de la lectura en metros.
         *  - calidad: constelaciones/Cn0 (puede ser null → pesa neutro).
         *  - fuente: RED nunca basta para recomendar guardar.
         *  - reinicioReciente: si la solución se reinició hace poco, no es consistente.
         *  - conPasos: hay pasos detectados → marcha.
         */
        fun evaluar(
            edadDeLaLecturaS: Double?,
            precisionCrudaM: Double,
            radioM: Double,
            calidad: CalidadGnss?,
            aparato: EstadoDelAparato,
            segundosDePromedio: Int,
            reinicioReciente: Boolean,
            conPasos: Boolean,
            fuente: FuenteDeLectura
        ): EvaluacionDeLaPosicion {
            // Sin lectura reciente = buscando, nunca estable.
            if (edadDeLaLecturaS == null ||
                edadDeLaLecturaS.isInfinite() ||
                edadDeLaLecturaS.isNaN() ||
                edadDeLaLecturaS > SIN_LECTURA_ES_BUSCAR_S ||
                precisionCrudaM.isInfinite() ||
                precisionCrudaM.isNaN()
            ) {
                // This returns before the weighting, so confidence is always 0 here.
                return EvaluacionDeLaPosicion(EstadoDeLaSenal.BUSCANDO, 0, ConsejoDeCaptura.INESTABLE)
            }

            // A null calidad gives a null nivel, which never forces SENAL_BAJA by itself. The
            // satellite and signal factors then weigh a neutral 0.5.
            val nivel = calidad?.nivel
            // Marcha = el aparato detecta que se camina o hay pasos.
            val caminando = aparato == EstadoDelAparato.CAMINA || conPasos

            // --- Estado: la precisión y la fuente mandan; después estabilidad e inmovilidad ---
            val estado: EstadoDeLaSenal
            // Low signal wins over every other branch. A network source, precision worse than 30
            // m, or a BAJA/SIN_SOLUCION level is never raised by averaging, so it can never lead
            // to GUARDAR.
            if (fuente == FuenteDeLectura.RED || precisionCrudaM > 30.0 ||
                nivel == NivelDeSenal.SIN_SOLUCION || nivel == NivelDeSenal.BAJA
            ) {
                estado = EstadoDeLaSenal.SENAL_BAJA
            } else if (reinicioReciente) {
                // Se reinició la solución hace nada: aunque la precisión sea buena,
                // no es consistente todavía.
                estado = EstadoDeLaSenal.INESTABLE
            } else if (caminando) {
                // En marcha: buena si la precisión acompaña; si no, inestable.
                estado = if (precisionCrudaM <= 15.0) {
                    EstadoDeLaSenal.BUENA
                } else {
                    EstadoDeLaSenal.INESTABLE
                }
            } else if (segundosDePromedio in 1..(SEGUNDOS_PARA_ESTABLE - 1)) {
                estado = EstadoDeLaSenal.ESTABILIZANDO
            } else if (segundosDePromedio >= SEGUNDOS_PARA_ESTABLE &&
                radioM <= maxOf(5.0, precisionCrudaM * 0.5)
            ) {
                estado = EstadoDeLaSenal.ESTABLE
            } else if (segundosDePromedio >= SEGUNDOS_PARA_ESTABLE) {
                // Ha promediado pero sigue dispersa.
                estado = EstadoDeLaSenal.ESTABILIZANDO
            } else {
                // Sin promedio todavía: BUENA si la precisión acompaña, si no INESTABLE.
                estado = if (precisionCrudaM <= 15.0) {
                    EstadoDeLaSenal.BUENA
                } else {
                    EstadoDeLaSenal.INESTABLE
                }
            }

            // --- Confianza (0..100): combinación ponderada ---
            // Precisión (peso 0.30): 4 m = 1.0 → 40 m = 0.0.
            val porPrecision = ((40.0 - precisionCrudaM) / 36.0).coerceIn(0.0, 1.0)
            // Satélites usados (0.15): 12+ usados = 1.0 → 3 usados = 0.0.
            val porSatelites = calidad?.let { ((it.usados - 3) / 9.0).coerceIn(0.0, 1.0) } ?: 0.5
            // Calidad de señal (0.15): Cn0 media de los 4 mejores — 36 dB-Hz = 1.0 → 20 dB-Hz = 0.0.
            val porSenal = calidad?.let { ((it.cn0MejoresCuatro - 20.0) / 16.0).coerceIn(0.0, 1.0) } ?: 0.5
            // Inmovilidad (0.10).
            val porQuietud = when (aparato) {
                EstadoDelAparato.QUIETO -> 1.0
                EstadoDelAparato.DESCONOCIDO -> 0.7
                EstadoDelAparato.CAMINA -> 0.5
            }
            // Tiempo de promedio (0.10): 30 s = 1.0; en marcha no garantiza estabilidad.
            val porTiempo = if (caminando) 0.3 else (segundosDePromedio / 30.0).coerceIn(0.0, 1.0)
            // Consistencia (0.10): 1.0, o 0.2 si hubo un reinicio reciente.
            val porConsistencia = if (reinicioReciente) 0.2 else 1.0
            // Riesgo de multitrayecto (0.10): fracción de satélites con sospecha de multitrayecto.
            // Sin mediciones → pesa neutro (1 - 0).
            val fraccionConMultitrayecto = calidad?.medidas?.fraccionConMultitrayecto ?: 0.0
            val porMultitrayecto = 1.0 - fraccionConMultitrayecto.coerceIn(0.0, 1.0)

            // The weights add up to 1.0, so points stay within 0..100 before the caps. For
            // example, 10 m of precision gives porPrecision 30/36 ≈ 0.83, which adds 25 points.
            var puntos = 100.0 * (0.30 * porPrecision + 0.15 * porSatelites + 0.15 * porSenal +
                0.10 * porQuietud + 0.10 * porTiempo + 0.10 * porConsistencia + 0.10 * porMultitrayecto)
            // El estado pone techo a la confianza.
            if (estado == EstadoDeLaSenal.SENAL_BAJA) puntos = minOf(puntos, 35.0)
            // These caps keep the wording below "alta": at most 55 ("media") for INESTABLE and 35
            // ("baja") for SENAL_BAJA.
            if (estado == EstadoDeLaSenal.INESTABLE) puntos = minOf(puntos, 55.0)
            val confianza = Math.round(puntos).toInt().coerceIn(0, 100)

            // --- Recomendación ---
            val consejo = when (estado) {
                EstadoDeLaSenal.ESTABLE -> ConsejoDeCaptura.GUARDAR
                // Only BUENA needs a score of 60 to recommend saving. ESTABLE recommends saving
                // whatever the score.
                EstadoDeLaSenal.BUENA ->
                    if (confianza >= 60) ConsejoDeCaptura.GUARDAR else ConsejoDeCaptura.ESPERAR
                EstadoDeLaSenal.ESTABILIZANDO -> ConsejoDeCaptura.ESPERAR
                EstadoDeLaSenal.BUSCANDO,
                EstadoDeLaSenal.SENAL_BAJA,
                EstadoDeLaSenal.INESTABLE -> ConsejoDeCaptura.INESTABLE
            }

            return EvaluacionDeLaPosicion(estado, confianza, consejo)
        }
    }
}
