package com.belleno.escritorio

/**
 * Versión del programa.
 */
const val VERSION = "0.44.0"
