/*
 * Writes one row per alternative in the calculation, in list order, into a table builder.
 * TablaAlternativas supplies the nine matching headers. An empty list yields a table with no rows.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.modulos.carbono.AjustesDeCarbono

internal class FilasAlternativas(
  private val c: AjustesDeCarbono.Calculo,
) : (ConstructorDeTabla) -> Unit {
  override fun invoke(tabla: ConstructorDeTabla) {
    for (k in c.alternativas) {
      tabla.fila(
        Valor.Texto(k.metodo),
        Valor.de(k.elegido),
        Valor.redondo(k.co2eHa, 4),
        Valor.redondo(k.co2eT, 4),
        Valor.redondo(k.diferenciaPct, 2),
        Valor.de(k.porVolumen),
        Valor.de(k.porChave),
        Valor.de(k.porLocal),
        Valor.Texto(k.nivel),
      )
    }
  }
}
