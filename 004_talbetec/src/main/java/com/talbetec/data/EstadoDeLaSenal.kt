package com.talbetec.data

/** Estado visible de la señal GNSS. */
enum class EstadoDeLaSenal(val texto: String) {
    /**
     * Declaration order sets ordinal and compareTo.
     */
    BUSCANDO("Buscando señal"),
    SENAL_BAJA("Señal GNSS baja"),
    INESTABLE("Posición inestable"),
    ESTABILIZANDO("Estabilizando posición"),
    BUENA("Buena señal"),
    ESTABLE("Posición estable"),
}
