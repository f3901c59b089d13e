package com.belleno.escritorio.automatizacion

import com.talbetec.data.importer.ProblemaFila

/** Descripción de un problema detectado al leer el archivo. */
internal fun ProblemaFila.texto(): CharSequence = toString()
