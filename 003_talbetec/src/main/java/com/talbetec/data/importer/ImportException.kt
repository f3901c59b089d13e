package com.talbetec.data.importer

/**
 * Error de importación con un mensaje legible para el usuario.
 */
class ImportException(mensaje: String) : IllegalArgumentException(mensaje)
