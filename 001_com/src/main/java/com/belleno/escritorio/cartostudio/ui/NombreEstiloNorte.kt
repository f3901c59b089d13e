/*
 * Gives the nombre of an EstiloDeNorte as its display text.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.EstiloDeNorte

internal val NombreEstiloNorte: (EstiloDeNorte) -> String = { it.nombre }
