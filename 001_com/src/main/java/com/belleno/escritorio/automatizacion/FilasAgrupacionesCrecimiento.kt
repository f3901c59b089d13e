package com.belleno.escritorio.automatizacion

import com.talbetec.calc.Remedicion

/**
 * Vuelca en la tabla los incrementos de la remedición agrupados primero por
 * clase diamétrica y después por especie.
 */
internal class FilasAgrupacionesCrecimiento(private val r: Remedicion.Resultado) : (ConstructorDeTabla) -> Unit {

  override fun invoke(tabla: ConstructorDeTabla) {
    // Class groups always come before species groups. The tag fills the "agrupacion" column.
    val todos = r.porClase.map { "clase" to it } + r.porEspecie.map { "especie" to it }
    for ((tipo, g) in todos) {
      // These eight values follow the header order in TablaAgrupacionesCrecimiento.
      tabla.fila(
          Valor.Texto(tipo),
          Valor.Texto(g.grupo),
          Valor.redondo(g.desdeCm, 1),
          Valor.redondo(g.hastaCm, 1),
          Valor.de(g.arboles),
          Valor.redondo(g.mediaCm, 4),
          Valor.redondo(g.desviacionCm, 4),
          Valor.redondo(g.errorEstandarCm, 4),
      )
    }
  }
}
