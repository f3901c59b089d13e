/*
 * Maps a SistemaDeMapa to its descripcion, for use as display text.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa

private val DescripcionSistemaMapa: (SistemaDeMapa) -> String = { it.descripcion }
