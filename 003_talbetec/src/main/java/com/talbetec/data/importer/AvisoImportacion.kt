package com.talbetec.data.importer

/** Aviso del análisis de importación, con su severidad. */
data class AvisoImportacion(val severidad: Severidad, val mensaje: String)
