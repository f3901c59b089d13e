/*
 * Turns the intervals of a growth calculation into table rows: when invoked with a table builder
 * it walks the intervals in order and appends one fifteen-cell row each, so an empty interval list
 * adds no rows.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.modulos.crecimiento.CalculoDeCrecimiento

/**
 * Vuelca en la tabla un intervalo de remedición por fila.
 */
internal class FilasIntervalosCrecimiento(private val c: CalculoDeCrecimiento.Calculo) : (ConstructorDeTabla) -> Unit {

  override fun invoke(tabla: ConstructorDeTabla) {
    for (it in c.remedicion.intervalos) {
      // Cells follow the header order that TablaIntervalosCrecimiento passes to tabla; changing
      // one without the other misaligns columns.
      tabla.fila(
          Valor.Texto(it.parcela),
          Valor.redondo(it.anio1, 2),
          Valor.redondo(it.anio2, 2),
          Valor.redondo(it.superficieHa, 4),
          Valor.de(it.iniciales),
          Valor.de(it.sobrevivientes),
          Valor.de(it.muertos),
          Valor.de(it.cortados),
          Valor.de(it.ingresos),
          Valor.redondo(it.g1Ha, 4),
          Valor.redondo(it.g2Ha, 4),
          Valor.redondo(it.mortalidadAnualPct, 3),
          Valor.redondo(it.ingresoAnualPct, 3),
          Valor.redondo(it.incrementoMedioCm, 4),
          Valor.de(it.encogieron),
      )
    }
  }
}
