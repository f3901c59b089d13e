package com.talbetec.calc

/** El margen absorbe el redondeo de coma flotante en las últimas clases. */
private class DentroDelLimite(private val ultima: Double) : (Double) -> Boolean {
  /**
   * Repeated additions can land just above ultima. The 1e-9 slack still accepts them.
   */
  override fun invoke(valor: Double): Boolean =
    valor <= ultima + 1e-9
}
