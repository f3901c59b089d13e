package com.belleno.escritorio.modulos.estadistica

/**
 * Función de texto para el español: devuelve la cadena sin cambios.
 */
internal object IdentidadTexto : (String) -> String {
    /**
     * Returns the same string; no trimming or case change.
     */
    override fun invoke(cadena: String): String = cadena
}
