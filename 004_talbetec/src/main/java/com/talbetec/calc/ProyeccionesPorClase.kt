/*
 * For a value e, projects each class centre from edadBase to e with the fitted model, then returns
 * e paired with those projections.
 */
package com.talbetec.calc

class ProyeccionesPorClase(
    private val clasesConConteo: List<IndiceDeSitio.Clase>,
    private val mejor: IndiceDeSitio.Ajustado,
    private val edadBase: Double
) : (Double) -> Pair<Double, List<Double>> {
    override fun invoke(e: Double): Pair<Double, List<Double>> {
        // There is one result per class, in list order, and null becomes NaN so positions stay
        // aligned with the classes.
        val proyecciones: List<Double> = clasesConConteo.map { c ->
            mejor.proyectar(edadBase, c.centro, e) ?: Double.NaN
        }
        return e to proyecciones
    }
}
