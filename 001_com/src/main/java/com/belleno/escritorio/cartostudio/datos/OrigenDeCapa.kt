package com.belleno.escritorio.cartostudio.datos

/** De dónde vino la capa. */
enum class OrigenDeCapa(val clave: String, val nombre: String) {
    TELEFONO("telefono", "BelleNo App"),
    NUBE("nube", "Respaldo en la nube"),
    ARCHIVO("archivo", "Archivo"),
    INVENTARIO("inventario", "Inventario del escritorio"),
    REFERENCIA("referencia", "Cartografía de referencia"),
    PROCESO("proceso", "Resultado de un geoproceso");

    /** Viene del campo (teléfono o su respaldo en la nube). */
    val vieneDelTelefono: Boolean get() = this == TELEFONO || this == NUBE

    /**
     * A null or unknown key yields ARCHIVO instead of failing. Keys must stay unique, as the first
     * match wins.
     */
    companion object {
        /** Origen con esa clave; si no hay ninguno, [ARCHIVO]. */
        fun deClave(clave: String?) = entries.firstOrNull { it.clave == clave } ?: ARCHIVO
    }
}
