package com.talbetec.calc

/**
 * The applied expression and error default to the main model's. copy() carries their current
 * values over, so changing expresionFinal alone leaves them unchanged.
 */
data class AjusteVolumen(
    val forma: FormaVolumen,
    val coeficientes: List<Double>,
    val rmse: Double,
    val mae: Double,            // error absoluto medio
    val sesgo: Double,          // sesgo medio
    val sesgoPct: Double,       // sesgo en porcentaje
    val r2: Double,
    val n: Int,
    val sesgoPorClase: List<Triple<Int, Int, Double>>,
    val expresionFinal: String,
    val valido: Boolean,
    val nota: String? = null,    // aviso opcional
    // La expresión y el error que se aplican; por defecto, los del modelo principal.
    val expresionAplicable: String = expresionFinal,
    val rmseAplicable: Double = rmse,
    // Modelo del D6, si lo hay.
    val modeloD6: String? = null,
    // Factor logarítmico aplicado, si lo hay.
    val factorLogAplicado: Double? = null
)
