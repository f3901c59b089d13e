/*
 * Writes each warning of the calculation as a four-cell row of key, severity, title and detail.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.modulos.carbono.AjustesDeCarbono

internal class FilasAvisos(
  private val c: AjustesDeCarbono.Calculo,
) : (ConstructorDeTabla) -> Unit {
  override fun invoke(tabla: ConstructorDeTabla) {
    for (aviso in c.avisos) {
      tabla.fila(
        Valor.Texto(aviso.clave),
        Valor.Texto(aviso.gravedad.name.lowercase()),
        Valor.Texto(aviso.titulo),
        Valor.Texto(aviso.detalle),
      )
    }
  }
}
