package com.belleno.escritorio.cartostudio.analisis

/**
 * Lo que un campo de atributo contiene.
 */
enum class TipoDeCampo {
  /**
   * Reordering constants changes ordinal() and compareTo results.
   */
  NUMERO,
  CATEGORIA,
  IDENTIFICADOR,
  TEXTO,
  VACIO,
}
