package com.belleno.escritorio.automatizacion

/** Contribución de cada fuente a la varianza del intervalo. */
object TablaIncertidumbre : (Argumentos) -> Valor {
  /**
   * No uncertainty result means no rows, since FilasIncertidumbre skips a null.
   */
  override fun invoke(args: Argumentos): Valor =
    tabla(
      arrayOf("fuente", "desviacion_relativa_pct", "parte_de_la_varianza_pct"),
      FilasIncertidumbre(args.calculoDe().evaluacion.incertidumbre),
    )
}
