package com.talbetec.calc

/** Curva HD de la unidad usada por la tabla de rodal general. */
internal class CensoEngineCurvaGeneral(private val u: CensoEngine.Unidad) : (Double) -> Double {
    /**
     * Same computation as CensoEngineCurvaClaseIII; only the calling table differs.
     */
    override fun invoke(d: Double) = CensoEngine.alturaHD(u.modeloH, d, u.coefA, u.coefB, u.coefC)
}
