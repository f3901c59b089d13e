package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.ui.Idiomas

/** Pasa un texto por el traductor. */
private val TraducirTexto: (String) -> String = { Idiomas.t(it) }
