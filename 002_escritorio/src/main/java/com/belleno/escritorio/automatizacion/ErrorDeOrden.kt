package com.belleno.escritorio.automatizacion

/**
 * Error cuyo mensaje se muestra tal cual a quien llamó la orden.
 */
class ErrorDeOrden(mensaje: String) : RuntimeException(mensaje)
