package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.informes.Redaccion

/** Escribe un coeficiente de modelo para la tabla. */
internal fun coeficiente(v: Double): CharSequence = Redaccion.coeficiente(v, 6)
