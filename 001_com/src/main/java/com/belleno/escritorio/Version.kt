package com.belleno.escritorio

/** Versión del programa. */
const val VERSION = "0.59.2"
