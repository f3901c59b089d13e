package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.ui.Idiomas

/** Presentación de un campo o expresión; "@nombre" es el nombre del elemento. */
private val TextoDeCampo: (Any?) -> String = {
    if (it == "@nombre") Idiomas.t("(nombre del elemento)") else it?.toString() ?: ""
}
