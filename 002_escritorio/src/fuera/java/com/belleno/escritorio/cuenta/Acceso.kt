package com.belleno.escritorio.cuenta

/**
 * Calculo de si el equipo actual puede arrancar la sesion. Recoge los
 * caminos posibles (sesion Premium vigente, sesion + prueba en marcha,
 * o ninguno) y expone un resumen textual. Todo va por
 * [Cuenta.estado] y [PruebaGratuita].
 */
object Acceso {

    enum class Via { NINGUNA, PREMIUM, PRUEBA }

    /** Por donde entra este equipo ahora mismo. */
    fun via(): Via = when {
        // Premium is checked first, so a Premium account reports PREMIUM even while this device
        // also has a trial running.
        Cuenta.estado.premium -> Via.PREMIUM
        Cuenta.estado.haySesion && PruebaGratuita.activa() -> Via.PRUEBA
        else -> Via.NINGUNA
    }

    /** true si el equipo puede usar el programa. Atajo de [via]. */
    fun hay(): Boolean = via() != Via.NINGUNA

    /** Explicacion concreta de por que NO hay acceso y que mas necesita. */
    data class Aviso(val plantilla: String, val valores: List<Any> = emptyList()) {
        fun texto(): String =
            if (valores.isEmpty()) plantilla else plantilla.format(*valores.toTypedArray())
        val vacio: Boolean get() = plantilla.isBlank()
    }

    fun explicacion(): Aviso {
        // An empty template means access exists; callers can test vacio instead of comparing text.
        if (hay()) return Aviso("")
        val correo = Cuenta.estado.correo.orEmpty()
        return when {
            !Cuenta.estado.haySesion -> Aviso(
                "Inicia sesion con tu cuenta de Nortevia para usar el programa. " +
                "Si todavia no tienes Premium, este equipo puede estrenar %d dias de prueba.",
                listOf(7),
            )
            // Once a session exists and access is missing, the clock warning wins over every trial
            // state.
            Reloj.vaAtrasado() -> Aviso(
                "La cuenta %s no tiene Premium y la prueba de este equipo ya se uso. " +
                "Ademas el reloj del equipo esta atrasado respecto a la ultima vez que se abrio " +
                "el programa: ponlo en hora.",
                listOf(correo),
            )
            else -> when (PruebaGratuita.estado()) {
                PruebaGratuita.Estado.SIN_ESTRENAR -> Aviso(
                    "La cuenta %s no tiene Premium. Puedes estrenar los %d dias de prueba de este equipo.",
                    listOf(correo, 7),
                )
                PruebaGratuita.Estado.GASTADA -> Aviso(
                    "La cuenta %s no tiene Premium y la prueba de este equipo ya se uso. " +
                    "La prueba es una sola por equipo, no por cuenta.",
                    listOf(correo),
                )
                // Yields the same empty notice as the access-granted case.
                PruebaGratuita.Estado.EN_MARCHA -> Aviso("")
            }
        }
    }

    /** Resumen corto. Una sola linea legible. */
    fun resumen(): String = when (via()) {
        Via.PREMIUM -> "Premium"
        // For example, "Prueba: quedan 3 dias".
        Via.PRUEBA -> "Prueba: quedan ${PruebaGratuita.diasQueQuedan()} dias"
        Via.NINGUNA -> "Sin acceso"
    }
}
