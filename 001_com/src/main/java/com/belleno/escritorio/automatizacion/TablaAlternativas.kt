package com.belleno.escritorio.automatizacion

/** Los totales por cada método aplicable, con la selección y el contraste. */
object TablaAlternativas : (Argumentos) -> Valor {
  /**
   * The header order must match the cell order written by FilasAlternativas.
   */
  override fun invoke(args: Argumentos): Valor =
    tabla(
      arrayOf(
        "metodo",
        "elegido",
        "co2e_t_ha",
        "co2e_t",
        "diferencia_pct",
        "por_volumen",
        "por_chave",
        "por_ecuacion_propia",
        "nivel",
      ),
      FilasAlternativas(args.calculoDe()),
    )
}
