package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.analisis.Seleccion
import com.belleno.escritorio.ui.Idiomas

/** Texto de cada acción de combinación con la selección (traducido al mostrarse). */
private val TextoDeModo: (Any?) -> String = { m ->
    Idiomas.t(
        when (m) {
            // Any value other than ANADIR or QUITAR, null included, falls through to «Elegir solo
            // estas».
            Seleccion.Modo.ANADIR -> "Añadir a lo elegido"
            Seleccion.Modo.QUITAR -> "Quitar de lo elegido"
            else -> "Elegir solo estas"
        },
    )
}
