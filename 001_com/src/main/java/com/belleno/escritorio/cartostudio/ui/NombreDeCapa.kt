package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.CapaCarto

/** El nombre de la capa, o vacío si no es una capa. */
private val NombreDeCapa: (Any?) -> String = { (it as? CapaCarto)?.nombre ?: "" }
