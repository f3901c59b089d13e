package com.talbetec.data

/**
 * Where the species catalog keeps its recents and usage counts between runs: text values by key.
 */
interface AlmacenDeCatalogo {
    /** The stored value of [clave], or null when nothing was saved under it. */
    fun leer(clave: String): String?

    /** Saves every pair at once. */
    fun guardar(valores: Map<String, String>)
}
