/*
 * Holds five text header fields, each defaulting to an empty string so a blank draft needs no
 * arguments.
 */
package com.talbetec.data

data class HeaderDraft(
    val nombreSitio: String = "",
    val fecha: String = "",
    val unidadCorte: String = "",
    val tecnico: String = "",
    val rodal: String = ""
)
