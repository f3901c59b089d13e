package com.talbetec.data

/**
 * Consejo de guardado relativo al estado actual del indicador; la decisión
 * sigue siendo del usuario.
 */
enum class ConsejoDeCaptura(val texto: String) {
    GUARDAR("Puedes guardar"),
    ESPERAR("Espera unos segundos: la posición se está estabilizando"),
    /**
     * Saving stays allowed here; the text only flags low reliability.
     */
    INESTABLE("Señal inestable: puedes guardar igual, pero la coordenada es poco fiable")
}
