package com.belleno.escritorio.ui

/**
 * Greeting text; it points the user to typing 'temas' and to the Analizar button.
 */
private const val SALUDO = """Hola. Puedo consultar las cifras de tu inventario abierto, explicarte cómo se usa cada módulo del programa y resolver dudas del oficio: dasometría, muestreo y estadística, ecuaciones, silvicultura, aprovechamiento, biomasa y carbono, SIG y GNSS.

Escribe ‘temas’ para ver de qué sé. Para revisar tus datos, pulsa Analizar."""
