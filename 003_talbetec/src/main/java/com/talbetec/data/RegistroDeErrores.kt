package com.talbetec.data

import java.io.File
import java.time.LocalDateTime

/** Carpeta donde [registrarError] deja `errores.log`; el programa la fija al arrancar. */
var carpetaDeErrores: File? = null

/**
 * Deja constancia de un fallo que no detiene al programa: en la salida de errores y, si hay
 * carpeta, al final de `errores.log`.
 */
fun registrarError(mensaje: String, error: Throwable? = null) {
    val linea = "${LocalDateTime.now()}  $mensaje" + (error?.let { ": ${it::class.java.simpleName}: ${it.message}" } ?: "")
    System.err.println(linea)
    val carpeta = carpetaDeErrores ?: return
    runCatching {
        carpeta.mkdirs()
        File(carpeta, "errores.log").appendText(linea + "\n" + (error?.stackTraceToString() ?: ""))
    }
}
