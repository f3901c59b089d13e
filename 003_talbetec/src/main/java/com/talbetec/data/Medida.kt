/*
 * One displayed measurement, held as icon, label, value and unit strings.
 */
package com.talbetec.data

data class Medida(val icono: String, val etiqueta: String, val valor: String, val unidad: String)
