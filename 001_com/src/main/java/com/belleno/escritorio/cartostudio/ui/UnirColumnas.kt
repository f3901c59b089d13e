package com.belleno.escritorio.cartostudio.ui

/** Une columnas de texto con tabulador. */
private val UnirColumnas: (Array<String>) -> CharSequence = { it.joinToString("\t") }
