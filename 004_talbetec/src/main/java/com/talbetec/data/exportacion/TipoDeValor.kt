package com.talbetec.data.exportacion

/** Clase de valor con la que el escritor declara cada columna numérica o textual. */
enum class TipoDeValor { TEXTO, ENTERO, DECIMAL }
