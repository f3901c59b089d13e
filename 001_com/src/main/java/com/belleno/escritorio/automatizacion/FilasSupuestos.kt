/*
 * Lists the assumptions behind a carbon evaluation as rows of name, value, uncertainty percent and
 * unit. The values come from the parameters, their uncertainties and the evaluation. Rows follow a
 * fixed order, and the own-equation row appears only when a local equation is declared. Cells with
 * no value hold Valor.Nulo.
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.data.CarbonoEvaluacion

internal class FilasSupuestos(
  private val p: CarbonoEvaluacion.Parametros,
  private val u: CarbonoEvaluacion.Incertidumbres,
  private val ev: CarbonoEvaluacion.Evaluacion,
) : (ConstructorDeTabla) -> Unit {
  override fun invoke(tabla: ConstructorDeTabla) {
    // Wraps the name and unit as text, so each call passes only the two numeric cells.
    fun fila(supuesto: String, valor: Valor, se: Valor, unidad: String) =
      tabla.fila(Valor.Texto(supuesto), valor, se, Valor.Texto(unidad))
    fila("metodo_biomasa", Valor.Nulo, Valor.Nulo, p.metodoBiomasa.etiqueta)
    fila("metodo_raices", Valor.Nulo, Valor.redondo(u.raicesPct, 2), p.metodoRaices.etiqueta)
    fila(
      "densidad_conifera",
      Valor.redondo(p.densidadConifera, 4),
      Valor.redondo(u.densidadGrupoPct, 2),
      "t/m³",
    )
    fila(
      "densidad_latifoliada",
      Valor.redondo(p.densidadLatifoliada, 4),
      Valor.redondo(u.densidadGrupoPct, 2),
      "t/m³",
    )
    // Per-species density has no single value here, only an uncertainty.
    fila("densidad_propia", Valor.Nulo, Valor.redondo(u.densidadPropiaPct, 2), "por especie")
    fila(
      "expansion",
      Valor.redondo(p.factorDeExpansion, 4),
      Valor.redondo(u.factorExpansionPct, 2),
      "del fuste al árbol aéreo",
    )
    fila(
      "fraccion_carbono",
      Valor.redondo(p.fraccionDeCarbono, 4),
      Valor.redondo(u.fraccionCarbonoPct, 2),
      "t C por t seca",
    )
    fila(
      "raiz_vastago",
      Valor.redondo(p.razonRaizVastago, 4),
      Valor.Nulo,
      p.razonRaizVastago?.let { "t raíz por t aérea" } ?: "sin razón declarada",
    )
    fila("sigma_chave", Valor.redondo(u.sigmaChave, 4), Valor.Nulo, "logarítmica, Chave et al. (2014)")
    fila(
      "carbono_a_co2",
      Valor.redondo(44.0 / 12.0, 6),
      Valor.Nulo,
      "44/12",
    )
    fila("confianza", Valor.redondo(u.confianza, 3), Valor.Nulo, "del intervalo")
    // The Monte Carlo seed is shown only in the unit text.
    fila("iteraciones", Valor.de(u.iteraciones), Valor.Nulo, "Monte Carlo, semilla ${u.semilla}")
    p.ecuacionLocal?.let { e ->
      fila("ecuacion_propia", Valor.Nulo, Valor.redondo(e.sigmaLog, 4), "${e.nombre}: B = ${e.expresion}")
    }
    // The last row carries the evaluation level in its unit cell.
    fila("nivel", Valor.Nulo, Valor.Nulo, ev.nivel())
  }
}
