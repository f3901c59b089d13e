/*
 * Gives the nombre of a FormatoDeCoordenada as its display text.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.geo.FormatoDeCoordenada

internal val NombreFormatoCoordenada: (FormatoDeCoordenada) -> String = { it.nombre }
