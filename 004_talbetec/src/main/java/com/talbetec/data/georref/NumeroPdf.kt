package com.talbetec.data.georref

/** Número PDF, con sus decimales. */
class NumeroPdf(val valor: Double, val decimales: Int) : ObjetoPdf() {
    /**
     * decimales does not affect this text. Double.toString prints 3 as "3.0".
     */
    override fun toString(): String = valor.toString()
}
