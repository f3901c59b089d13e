package com.talbetec.calc

/**
 * Un árbol cuenta solo si está vivo y su DAP alcanza el DAP mínimo del inventario.
 */
private class IncluidoPorDap(private val d: Remedicion.Datos) :
    (Remedicion.Medicion?) -> Boolean {
  /**
   * A missing DAP counts as 0, so it passes only when the minimum is ≤ 0.
   */
  override fun invoke(m: Remedicion.Medicion?): Boolean =
    m != null &&
        m.estado == Remedicion.Estado.VIVO &&
        (m.dapCm ?: 0.0) >= d.dapMinimoCm
}
