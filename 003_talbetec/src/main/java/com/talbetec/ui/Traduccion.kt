package com.talbetec.ui

/**
 * Traducción EN/PT de una cadena en español usada como clave en la UI.
 */
data class Traduccion(val en: String, val pt: String)
