/*
 * Gives the nombre of a ModoDeNorte as its display text.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.ModoDeNorte

internal val NombreModoNorte: (ModoDeNorte) -> String = { it.nombre }
