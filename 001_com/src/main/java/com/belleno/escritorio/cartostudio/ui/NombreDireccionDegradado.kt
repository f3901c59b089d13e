/*
 * Gives the nombre of a DireccionDeDegradado as its display text.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.DireccionDeDegradado

internal val NombreDireccionDegradado: (DireccionDeDegradado) -> String = { it.nombre }
