package com.talbetec.data

/** Tipo de dato de un campo. */
enum class TipoDeCampo(val clave: String, val nombre: String) {
    /**
     * Keys are matched exactly, with no trimming or case folding, unlike TipoDeLinea.
     */
    TEXTO("texto", "Texto"),
    ENTERO("entero", "Entero"),
    DECIMAL("decimal", "Decimal"),
    FECHA("fecha", "Fecha"),
    LISTA("lista", "Lista"),
    SI_NO("si_no", "S\u00ed / No");

    companion object {
        /** Una clave desconocida o nula cae en texto. */
        fun deClave(clave: String?): TipoDeCampo =
            entries.firstOrNull { it.clave == clave } ?: TEXTO
    }
}
