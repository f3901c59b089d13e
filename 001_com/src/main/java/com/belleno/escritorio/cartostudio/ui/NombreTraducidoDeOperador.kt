package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.analisis.Consulta
import com.belleno.escritorio.ui.Idiomas

/** Nombre traducido de un operador, sea o no una Consulta.Operador. */
private val NombreTraducidoDeOperador: (Any?) -> String =
    { Idiomas.t((it as? Consulta.Operador)?.nombre ?: "") }
