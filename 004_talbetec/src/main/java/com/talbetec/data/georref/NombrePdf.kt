package com.talbetec.data.georref

/** Nombre PDF `/Ancho`. */
class NombrePdf(val nombre: String) : ObjetoPdf() {
    /**
     * nombre is written as stored, after the slash.
     */
    override fun toString(): String = "/$nombre"
}
