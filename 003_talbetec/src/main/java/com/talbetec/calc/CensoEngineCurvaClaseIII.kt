package com.talbetec.calc

/** Curva HD de la unidad usada por la tabla de rodal de Clase III. */
internal class CensoEngineCurvaClaseIII(private val u: CensoEngine.Unidad) : (Double) -> Double {
    /**
     * Reads the unit's model and coefficients on each call, not once.
     */
    override fun invoke(d: Double) = CensoEngine.alturaHD(u.modeloH, d, u.coefA, u.coefB, u.coefC)
}
