/*
 * Writes one row per uncertainty contribution: its source, relative deviation and share of the
 * variance.
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.data.CarbonoEvaluacion

internal class FilasIncertidumbre(
  private val inc: CarbonoEvaluacion.Incertidumbre?,
) : (ConstructorDeTabla) -> Unit {
  override fun invoke(tabla: ConstructorDeTabla) {
    // A null uncertainty gives an empty list, so the table has no rows.
    for (k in inc?.contribuciones.orEmpty()) {
      tabla.fila(
        Valor.Texto(k.fuente),
        Valor.redondo(k.desviacionRelativaPct, 2),
        Valor.redondo(k.partePct, 2),
      )
    }
  }
}
