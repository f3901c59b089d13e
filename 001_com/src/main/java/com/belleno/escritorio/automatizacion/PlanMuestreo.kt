package com.belleno.escritorio.automatizacion

import com.talbetec.data.CarbonoEvaluacion

/**
 * Precisión actual del inventario y cuánto muestreo adicional pide la meta.
 * Sin un inventario por parcelas con dos parcelas o más la función responde
 * con error.
 *
 * Argumentos:
 * - `meta_pct` porcentaje máximo de error (predeterminado 10)
 * - `confianza_meta` nivel de confianza, en 0 a 1 o en porcentaje (predeterminado 0.9)
 */
object PlanMuestreo : (Argumentos) -> Valor {
  override fun invoke(args: Argumentos): Valor {
    val c = args.calculoDe()
    // `!!` throws if numeroOpcional yields null even with a default.
    val meta = args.numeroOpcional("meta_pct", 10.0)!!
    val confianza = args.numeroOpcional("confianza_meta", 0.9)!!
    // Values above 1 are read as percentages, so 90 becomes 0.9. Exactly 1 stays a fraction.
    val conf = if (confianza > 1.0) confianza / 100.0 else confianza
    // A null plan is turned into an error for the caller instead of an empty record.
    val plan =
      CarbonoEvaluacion.planDeMuestreo(c.evaluacion, meta, conf)
        ?: throw ErrorDeOrden(
          "El plan de muestreo se calcula para inventarios por parcelas con dos parcelas o más."
        )
    return Valor.registro(
      "parcelas" to Valor.de(plan.parcelas),
      "meta_pct" to Valor.redondo(plan.metaPct, 2),
      "confianza" to Valor.redondo(plan.confianza, 3),
      "error_actual_pct" to Valor.redondo(plan.errorActualPct, 2),
      "coeficiente_variacion_pct" to Valor.redondo(plan.coeficienteVariacionPct, 2),
      "necesarias" to Valor.de(plan.necesarias),
      "faltan" to Valor.de(plan.faltan),
      "cumple" to Valor.de(plan.cumple),
      "por_estrato" to
        Valor.Texto(
          plan.porEstrato.joinToString("; ") { "${it.estrato}: ${it.tiene} de ${it.necesita}" }
        ),
    )
  }
}
