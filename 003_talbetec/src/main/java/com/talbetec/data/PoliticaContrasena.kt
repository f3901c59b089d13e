package com.talbetec.data

/** Política de contraseñas: 12 caracteres, una letra y un dígito como mínimo. */
object PoliticaContrasena {
    /** Longitud mínima exigida por la app. */
    const val LONGITUD_MINIMA = 12

    /** Longitud máxima admitida. */
    const val LONGITUD_MAXIMA = 128

    /**
     * Lista los requisitos que la contraseña NO cumple.
     * Vacía = la contraseña es válida.
     */
    fun faltantes(password: String): List<Requisito> {
        val faltan = mutableListOf<Requisito>()
        // Every failed rule is collected, not just the first; an empty string yields LONGITUD,
        // LETRA and DIGITO.
        if (password.length < LONGITUD_MINIMA) faltan += Requisito.LONGITUD
        // Only ASCII letters count, so 'ñ' or 'á' alone never satisfy LETRA.
        if (password.none { it in 'A'..'Z' || it in 'a'..'z' }) faltan += Requisito.LETRA
        if (password.none { it in '0'..'9' }) faltan += Requisito.DIGITO
        if (password.length > LONGITUD_MAXIMA) faltan += Requisito.DEMASIADO_LARGA
        return faltan
    }

    /** true si la contraseña cumple todos los requisitos. */
    fun cumple(password: String): Boolean = faltantes(password).isEmpty()

    /** Requisitos comprobables. */
    enum class Requisito { LONGITUD, LETRA, DIGITO, DEMASIADO_LARGA }
}
