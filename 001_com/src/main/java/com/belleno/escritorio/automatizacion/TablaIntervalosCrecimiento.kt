/*
 * Answers the interval table order by computing the growth calculation and letting
 * FilasIntervalosCrecimiento fill one row per interval under these fifteen headers.
 */
package com.belleno.escritorio.automatizacion

/**
 * Un intervalo de remedición por fila.
 */
internal object TablaIntervalosCrecimiento : (Argumentos) -> Valor {

  override fun invoke(args: Argumentos): Valor {
    val c = calculo(args)
    return tabla(
        "parcela", "anio1", "anio2", "superficie_ha", "vivos_al_empezar", "sobrevivientes", "muertos", "cortados", "ingresos", "g1_ha", "g2_ha", "mortalidad_anual_pct", "ingreso_anual_pct", "incremento_cm", "encogieron",
        filas = FilasIntervalosCrecimiento(c),
    )
  }

}
