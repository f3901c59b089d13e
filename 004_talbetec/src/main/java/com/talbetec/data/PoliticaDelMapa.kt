package com.talbetec.data

/**
 * Qué herramientas profesionales quedan abiertas según Premium y la prueba
 * gratuita.
 */
object PoliticaDelMapa {

    /** Días de prueba para quien no es Premium. */
    const val DIAS_DE_PRUEBA = 7

    /** Estado de la prueba, fijado por su inicio: no es una ventana deslizante. */
    sealed class Prueba {
        object SinEmpezar : Prueba()
        data class EnCurso(val diasRestantes: Int, val terminaMs: Long) : Prueba()
        object Terminada : Prueba()
    }

    fun prueba(inicioMs: Long?, ahoraMs: Long): Prueba {
        // Not started is not Terminada, so professional tools stay open.
        if (inicioMs == null || inicioMs <= 0L) return Prueba.SinEmpezar
        // Un reloj hacia atrás da la prueba por terminada.
        if (ahoraMs < inicioMs) return Prueba.Terminada
        // The end is 7 days × 86,400,000 ms = 604,800,000 ms after the start.
        val fin = inicioMs + DIAS_DE_PRUEBA * 24L * 60 * 60 * 1000
        // At exactly the end instant, the trial is already over.
        if (ahoraMs >= fin) return Prueba.Terminada
        // Redondeado hacia arriba para no anunciar "quedan 0 días" a quien aún
        // tiene su último día.
        val restantes = kotlin.math.ceil(
            (fin - ahoraMs).toDouble() /
                (24L * 60 * 60 * 1000)
        ).toInt()

        // With 1 ms left, ceil gives 1; with 6.5 days left, it gives 7.
        return Prueba.EnCurso(restantes.coerceIn(1, DIAS_DE_PRUEBA), fin)
    }

    /**
     * Without Premium, only Terminada closes access.
     */
    fun profesionalAbierto(esPremium: Boolean, prueba: Prueba): Boolean =
        esPremium || prueba !is Prueba.Terminada

    /**
     * Receptor externo: abierto en las mismas condiciones que lo profesional.
     */
    fun receptorExterno(esPremium: Boolean, prueba: Prueba): Boolean =
        profesionalAbierto(esPremium, prueba)

    /**
     * Herramientas profesionales: mismo ciclo que [profesionalAbierto].
     */
    fun herramientaProfesional(esPremium: Boolean, prueba: Prueba): Boolean =
        profesionalAbierto(esPremium, prueba)
    private const val DIA_MS = 24L * 60 * 60 * 1000
}
