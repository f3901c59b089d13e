package com.belleno.escritorio.cuenta

import kotlin.math.ceil

/**
 * Decide si se puede usar el programa, y POR QUÉ VÍA.
 *
 * Son cuatro vías, en este orden de preferencia:
 *
 *  1. Premium.
 *  2. Prueba gratuita.
 *  3. CORTESÍA DE CONEXIÓN: no se pudo preguntar al servidor, pero la última vez que
 *     sí contestó fue hace menos de [CORTESIA_SIN_RED_MS].
 *  4. Nada.
 */
object Acceso {

    enum class Via { NINGUNA, PREMIUM, PRUEBA, CORTESIA }

    /** La vía con la que se entra ahora. */
    fun via(): Via = when {
        // Checks run in preference order. A trial only counts with a signed-in session, so it
        // never masks Premium.
        Cuenta.estado.premium -> Via.PREMIUM
        Cuenta.estado.haySesion && PruebaGratuita.activa() -> Via.PRUEBA
        hayCortesia() -> Via.CORTESIA
        else -> Via.NINGUNA
    }

    /** ¿Hay margen de cortesía por falta de conexión? */
    internal fun hayCortesia(): Boolean {
        if (!Cuenta.estado.haySesion) return false
        // Solo si no se pudo preguntar al servidor y el reloj no va atrasado.
        if (!Cuenta.estado.noSePudoPreguntar) return false
        if (Reloj.vaAtrasado()) return false

        val ultimoSi = Cuenta.ultimoSiDelServidor()
        if (ultimoSi <= 0L) return false          // el servidor nunca ha dicho que sí

        // A negative gap, meaning a last yes timestamped in the future, falls outside the range
        // and is refused.
        val atrasoMs = System.currentTimeMillis() - ultimoSi
        // Solo acepta de 0 a 21 días desde el último sí del servidor.
        return atrasoMs in 0..CORTESIA_SIN_RED_MS
    }

    /** Días que quedan del margen de cortesía (redondeados hacia arriba), o 0. */
    fun diasDeCortesia(): Int {
        if (!hayCortesia()) return 0
        val atrasoMs = System.currentTimeMillis() - Cuenta.ultimoSiDelServidor()
        val queda = CORTESIA_SIN_RED_MS - atrasoMs
        // Example: 20.5 days since the last yes leaves 0.5 days, which rounds up to 1. At exactly
        // 21 days it shows 0 even though the courtesy still applies. The clock is read again here,
        // so the result can dip below zero and is clamped.
        return ceil(queda / 86_400_000.0).toInt().coerceAtLeast(0)
    }

    fun hay(): Boolean = via() != Via.NINGUNA

    /** Vuelve a preguntar al servidor por el Premium de la sesión guardada. */
    fun preguntarAlServidor() {
        Cuenta.comprobar()
    }

    /**
     * Una explicación CON NOMBRES, no un "no tienes acceso" escueto.
     *
     * Devuelve la plantilla y sus datos por separado en vez de un texto ya armado.
     */
    data class Aviso(val plantilla: String, val valores: List<Any> = emptyList()) {
        /** El texto tal cual aparece en pantalla. */
        fun texto(): String =
            if (valores.isEmpty()) plantilla else String.format(plantilla, *valores.toTypedArray())

        /** Si no hay nada que decir (con acceso no se muestra nada). */
        val vacio: Boolean
            get() = plantilla.isBlank()
    }

    fun explicacion(): Aviso {
        // An empty template means nothing is shown (see vacio).
        if (hay()) return Aviso("")
        val correo = Cuenta.estado.correo ?: ""
        if (!Cuenta.estado.haySesion) {
            return Aviso(
                "Inicia sesión con tu cuenta de Vallefresno para usar el programa. " +
                "Si todavía no tienes Premium, este equipo puede estrenar %d días de prueba.",
                listOf(7)
            )
        }
        if (Reloj.vaAtrasado()) {
            return Aviso(
                "La cuenta %s no tiene Premium y la prueba de este equipo ya se usó. " +
                "Además el reloj del equipo esta atrasado respecto a la última vez que se abrió " +
                "el programa: ponlo en hora.", listOf(correo))
        }
        return when (PruebaGratuita.estado()) {
            // This returns no message even though access was refused.
            PruebaGratuita.Estado.EN_MARCHA -> Aviso("")   // prueba en marcha: nada que decir
            PruebaGratuita.Estado.SIN_ESTRENAR -> Aviso(
                "La cuenta %s no tiene Premium. Puedes estrenar los %d días de prueba de este equipo.",
                listOf(correo, 7))
            PruebaGratuita.Estado.GASTADA -> Aviso(
                "La cuenta %s no tiene Premium y la prueba de este equipo ya se usó. " +
                "La prueba es una sola por equipo, no por cuenta.", listOf(correo))
        }
    }

    /** Línea corta para el botón de la ventana. */
    fun resumen(): String = resumen(via())

    /** Línea corta para una vía ya calculada. */
    fun resumen(via: Via): String = when (via) {
        Via.PREMIUM -> "Premium"
        Via.PRUEBA -> "Prueba: quedan ${PruebaGratuita.diasQueQuedan()} días"
        Via.CORTESIA -> "Premium sin comprobar: quedan ${diasDeCortesia()} días para conectarse"
        Via.NINGUNA -> "Sin acceso"
    }

    /**
     * Margen de CORTESÍA DE CONEXIÓN (21 días, en milisegundos) para quien no ha podido
     * comprobar su Premium con el servidor. No es un margen infinito: pasado este
     * tiempo hay que conectarse.
     */
    const val CORTESIA_SIN_RED_MS = 21 * 86_400_000L
}
