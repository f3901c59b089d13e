package com.talbetec.ui

/**
 * Decisiones de los avisos que ve quien abre la app tras actualizar.
 *
 * La decisión se aísla aquí, fuera del Application y de los Activity, para que viva
 * en un único sitio y se pruebe sin abrir ninguna ventana.
 */
object AvisoTrasActualizar {

    /** ¿Es una actualización? Lo es cuando la última actualización es más de un
     *  segundo posterior a la primera instalación. */
    fun esActualizacion(primeraInstalacion: Long, ultimaActualizacion: Long): Boolean =
        ultimaActualizacion - primeraInstalacion > 1_000L

    /**
     * ¿Se le enseña la pantalla de Novedades? Solo cuando está actualizando, la versión
     * actual no está en blanco y no es la que ya se vio.
     */
    fun novedadesDebenMostrarse(
        esActualizacion: Boolean,
        versionActual: String,
        versionYaVista: String?
    ): Boolean {
        if (!esActualizacion) return false
        // A blank version never counts as new, so an empty version name cannot trigger Novedades.
        if (versionActual.isBlank()) return false
        // A null stored version differs from every non-blank one, so the first update with nothing
        // stored shows Novedades.
        return versionActual != versionYaVista
    }

    /** Qué mostrar al abrir. Novedades tiene prioridad sobre el saludo del escritorio. */
    fun cualToca(
        esActualizacion: Boolean,
        saludoYaEnsenado: Boolean,
        versionActual: String,
        versionYaVista: String?
    ): Cual = when {
        // En estas versiones no se muestra ningún aviso.
        versionActual.substringBefore('-') in setOf("2.9.7", "2.9.8", "2.9.16", "2.9.17", "2.9.26", "2.9.27") ->
            Cual.NINGUNO
        // Reached only when the version, with any '-' suffix dropped ("2.9.16-beta" becomes
        // "2.9.16"), is not in the listed set.
        novedadesDebenMostrarse(esActualizacion, versionActual, versionYaVista) -> Cual.NOVEDADES
        // Checked after NOVEDADES, so when both apply only NOVEDADES is returned and nothing marks
        // the greeting as shown.
        debeMostrarse(esActualizacion, saludoYaEnsenado) -> Cual.SALUDO_DEL_ESCRITORIO
        else -> Cual.NINGUNO
    }

    enum class Cual {
        NINGUNO,
        SALUDO_DEL_ESCRITORIO,
        NOVEDADES,
    }

    /**
     * ¿Se puede mostrar el saludo? Solo cuando está actualizando y solo si no se ha
     * enseñado todavía. No depende de la versión: se ve una vez y listo.
     */
    fun debeMostrarse(esActualizacion: Boolean, yaSeEnseno: Boolean): Boolean =
        esActualizacion && !yaSeEnseno
}
