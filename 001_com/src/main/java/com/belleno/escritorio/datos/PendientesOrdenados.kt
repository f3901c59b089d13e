/*
 * Orders Envio values by their enviadoMs timestamp.
 */
package com.belleno.escritorio.datos

/** Más reciente primero. */
internal class PendientesOrdenados : Comparator<RecepcionDelTelefono.Envio> {
  /**
   * Comparing b with a reverses ascending order; equal times return zero.
   */
  override fun compare(a: RecepcionDelTelefono.Envio, b: RecepcionDelTelefono.Envio): Int = b.enviadoMs.compareTo(a.enviadoMs)
}
