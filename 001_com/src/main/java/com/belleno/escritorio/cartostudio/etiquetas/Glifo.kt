package com.belleno.escritorio.cartostudio.etiquetas

/**
 * Un fragmento de texto de una etiqueta ya colocado en su punto y con su ángulo.
 */
data class Glifo(val texto: String, val x: Double, val y: Double, val angulo: Double)
