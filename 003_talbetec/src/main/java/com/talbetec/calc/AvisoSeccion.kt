package com.talbetec.calc

/** Aviso de coherencia del fuste de un árbol. */
data class AvisoSeccion(val arbolId: String, val texto: String)
