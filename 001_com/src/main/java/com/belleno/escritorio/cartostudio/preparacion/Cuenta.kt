package com.belleno.escritorio.cartostudio.preparacion

/** Qué se cambió en una capa. */
data class Cuenta(
    var verticesPegados: Int = 0,
    var fueraQuitadoM2: Double = 0.0,
    var encimasResueltas: Int = 0,
    var encimasResueltasM2: Double = 0.0,
    var huecosRellenados: Int = 0,
    var huecosRellenadosM2: Double = 0.0,
    /** Huecos/solapes repartidos entre vecinos por la línea media. */
    var repartidosPorLineaMedia: Int = 0,
    var partesPasadas: Int = 0,
    var duplicadosQuitados: Int = 0,
    /** Problemas reales que no se tocan a ciegas. */
    var huecosReales: Int = 0,
    var huecosRealesM2: Double = 0.0,
    var encimasGrandes: Int = 0,
    var encimasGrandesM2: Double = 0.0,
    var migasQuitadas: Int = 0,
    var elementosVacios: Int = 0,
    var extremosLlevados: Int = 0,
    var largoRecortadoM: Double = 0.0,
    var puntosFuera: Int = 0,
    var puntosQuitados: Int = 0
) {
    /** ¿Se cambió algo de verdad? */
    val cambio get() = verticesPegados > 0 || fueraQuitadoM2 > 1e-4 ||
        encimasResueltas > 0 || huecosRellenados > 0 || partesPasadas > 0 ||
        duplicadosQuitados > 0 || migasQuitadas > 0 || elementosVacios > 0 ||
        extremosLlevados > 0 || largoRecortadoM > 1e-3 || puntosQuitados > 0
}
