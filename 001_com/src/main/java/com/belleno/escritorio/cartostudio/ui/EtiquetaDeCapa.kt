package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.CapaCarto

/** El nombre de la capa entre comillas angulares (sin traducir). */
private val EtiquetaDeCapa: (CapaCarto) -> CharSequence = { "«" + it.nombre + "»" }
