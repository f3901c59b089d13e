package com.talbetec.calc

/** El límite inferior de la clase siguiente: el actual más la amplitud de clase. */
private class ClaseSiguiente(private val d: Remedicion.Datos) : (Double) -> Double? {
  /**
   * Example: lower limit 20 with width 10 gives 30. The result is never null.
   */
  override fun invoke(inferior: Double): Double? =
    inferior + d.amplitudClaseCm
}
