package com.talbetec.data

/**
 * Perfil de hardware GNSS del aparato: qué detecta y qué nivel de precisión permite ofrecer.
 *
 * Esta clase es pura (sin dependencias de Android): recibe flags ya resueltos desde la capa que
 * mira el hardware, y sabe calcular el nivel del aparato y los caminos que puede ofrecer al usuario.
 */
data class PerfilDelAparato(
    /** El aparato tiene acelerómetro. */
    val acelerometro: Boolean,
    /** Hay giroscopio; para el nivel solo cuenta si no es virtual. */
    val giroscopio: Boolean,
    /** true si el giroscopio que hay es virtual. */
    val giroscopioVirtual: Boolean,
    /** Magnetómetro. */
    val magnetometro: Boolean,
    /** El aparato da el vector de gravedad. */
    val gravedad: Boolean,
    /** El aparato da el vector de rotación. */
    val vectorDeRotacion: Boolean,
    /** Barómetro. */
    val barometro: Boolean,
    /** Medidas GNSS brutas. */
    val medidasBrutas: Boolean,
    /** Fase de portadora disponible. */
    val faseDePortadora: Boolean,
    /** El aparato emite mensajes de navegación. */
    val mensajesDeNavegacion: Boolean,
    /** Información de antena. */
    val informacionDeAntena: Boolean,
    /** Constelaciones disponibles. */
    val constelaciones: Set<String>,
    /** true si hay al menos una portadora en la segunda frecuencia (banda L5 / E5a). */
    val dobleFrecuencia: Boolean,
    /** Modelo/fabricante del chipset GNSS, informativo. */
    val modeloGnss: String = "",
) {
    /** Nivel que el aparato permite ofrecer, de menor a mayor capacidad de precisión. */
    enum class Nivel { BASICO, INTERMEDIO, AVANZADO, SUPERIOR }

    /**
     * El aparato ofrece mejor precisión cuanto más completa es su cadena de sensores:
     * - SUPERIOR: medidas brutas + doble frecuencia + información de antena + sensores completos.
     * - AVANZADO: acelerómetro + giroscopio físico + magnetómetro.
     * - INTERMEDIO: solo brújula (acelerómetro + magnetómetro).
     * - BASICO: ni brújula.
     */
    val nivel: Nivel
        get() = when {
            // Branches are checked in order and the first match wins, so SUPERIOR also needs
            // everything AVANZADO needs. Without those sensors, raw measurements and dual
            // frequency count for nothing. Carrier phase and barometer never affect the level.
            medidasBrutas && dobleFrecuencia && acelerometro && giroscopio && !giroscopioVirtual && magnetometro && informacionDeAntena -> Nivel.SUPERIOR
            // A virtual gyroscope counts as none, so accelerometer plus magnetometer with a
            // virtual gyroscope gives INTERMEDIO.
            acelerometro && giroscopio && !giroscopioVirtual && magnetometro -> Nivel.AVANZADO
            acelerometro && magnetometro -> Nivel.INTERMEDIO
            else -> Nivel.BASICO
        }

    /** Puede seguir con pasos (acelerómetro + vector de rotación). */
    val puedeSeguirConPasos: Boolean
        get() = acelerometro && vectorDeRotacion

    /** Volcado en texto, una clave=valor por línea. */
    fun comoTexto(): String = buildString {
        appendLine("nivel=$nivel")
        appendLine("acelerometro=$acelerometro")
        appendLine("giroscopio=$giroscopio (virtual=$giroscopioVirtual)")
        appendLine("magnetometro=$magnetometro")
        appendLine("gravedad=$gravedad")
        appendLine("vector_de_rotacion=$vectorDeRotacion")
        appendLine("barometro=$barometro")
        appendLine("medidas_brutas=$medidasBrutas")
        appendLine("fase_de_portadora=$faseDePortadora")
        appendLine("mensajes_de_navegacion=$mensajesDeNavegacion")
        appendLine("informacion_de_antena=$informacionDeAntena")
        // Sorting keeps the dump stable whatever the set's iteration order. An empty set still
        // prints the key with nothing after it.
        appendLine("constelaciones=${constelaciones.sorted().joinToString(" ")}")
        appendLine("doble_frecuencia=$dobleFrecuencia")
        appendLine("seguir_con_pasos=$puedeSeguirConPasos")
        // A blank model leaves out the whole line, so the number of lines can vary.
        if (modeloGnss.isNotBlank()) appendLine("modelo_gnss=$modeloGnss")
    }

    /**
     * The range is in Hz, so passing MHz always gives false. For example, 1.17645e9 (L5/E5a) is
     * true and 1.57542e9 (L1) is false.
     */
    companion object {
        /** Banda L5 / E5a: entre 1160 y 1210 MHz, ambos incluidos. */
        fun esSegundaFrecuencia(portadoraHz: Double): Boolean = portadoraHz in 1.16e9..1.21e9
    }
}
