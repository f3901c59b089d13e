package com.talbetec.calc

/** Los índices a distancia dd por delante y por detrás del índice dado. */
private class Vecinas(private val indice: Int) :
    (Int) -> Sequence<Int> {
  /**
   * dd = 0 yields indice twice. dd > indice gives a negative index.
   */
  override fun invoke(dd: Int): Sequence<Int> =
    sequenceOf(indice + dd, indice - dd)
}
