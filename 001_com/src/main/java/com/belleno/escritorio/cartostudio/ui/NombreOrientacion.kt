/*
 * Gives the nombre of an Orientacion as its display text.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Orientacion

private val NombreOrientacion: (Orientacion) -> String = { it.nombre }
