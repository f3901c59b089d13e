package com.belleno.escritorio.automatizacion

/** Qué densidad, expansión y fracción de carbono se emplearon, y su incertidumbre. */
object TablaSupuestos : (Argumentos) -> Valor {
  override fun invoke(args: Argumentos): Valor {
    val ev = args.calculoDe().evaluacion
    val p = ev.parametros
    val u = p.incertidumbres
    // The value and uncertainty cells may be null per row, as FilasSupuestos decides.
    return tabla(
      arrayOf("supuesto", "valor", "incertidumbre_pct", "unidad"),
      FilasSupuestos(p, u, ev),
    )
  }
}
