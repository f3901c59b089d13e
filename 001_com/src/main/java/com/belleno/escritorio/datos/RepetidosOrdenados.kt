/*
 * Orders Envio values by their enviadoMs timestamp.
 */
package com.belleno.escritorio.datos

/** Más reciente primero. */
internal class RepetidosOrdenados : Comparator<RecepcionDelTelefono.Envio> {
  /**
   * Swapping a and b gives descending order; equal times compare as zero.
   */
  override fun compare(a: RecepcionDelTelefono.Envio, b: RecepcionDelTelefono.Envio): Int = b.enviadoMs.compareTo(a.enviadoMs)
}
