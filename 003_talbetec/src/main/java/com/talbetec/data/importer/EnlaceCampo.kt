package com.talbetec.data.importer

/**
 * Un enlace propuesto (o decidido por el usuario) entre UN campo y UNA columna del
 * Excel, con su confianza, si hay otra columna que también serviría, y cómo se va a convertir
 * el valor.
 */
data class EnlaceCampo(
    val campo: ImportField,
    val columna: Int,
    val encabezado: String,
    val confianza: Int,
    /** Hay otra columna igual de plausible: el usuario debería mirarlo. */
    val ambiguo: Boolean = false,
    val conversion: ImportText.Conversion? = null,
    /** Lo cambió a mano el usuario. */
    val manual: Boolean = false,
)
