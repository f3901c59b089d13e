package com.talbetec.calc

/** Un número a texto. */
private val NumeroComoTexto: (Double) -> CharSequence =
    { Remedicion.numero(it) }
