/*
 * Gives the nombre of a FormatoDeExportacion as its display text.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.FormatoDeExportacion

private val NombreFormatoExportacion: (FormatoDeExportacion) -> String = { it.nombre }
