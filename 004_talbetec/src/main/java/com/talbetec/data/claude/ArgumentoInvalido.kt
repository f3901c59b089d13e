package com.talbetec.data.claude

/** Herramienta invocada con argumentos malos. */
class ArgumentoInvalido(mensaje: String) : IllegalArgumentException(mensaje)
