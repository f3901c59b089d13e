package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Elemento

/** Etiqueta de un marco de mapa. */
private val NombreMarcoDeMapa: (Elemento.MarcoDeMapa) -> String = { it.nombre }
