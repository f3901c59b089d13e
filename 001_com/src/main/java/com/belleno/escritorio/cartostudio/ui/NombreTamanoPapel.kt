/*
 * Gives the nombre of a TamanoDePapel as its display text.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.TamanoDePapel

private val NombreTamanoPapel: (TamanoDePapel) -> String = { it.nombre }
