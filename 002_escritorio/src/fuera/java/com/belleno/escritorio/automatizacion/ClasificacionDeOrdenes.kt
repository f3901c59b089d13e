/*
 * Derives a command's Acceso from its name and modifica flag. The file-writing verbs and
 * archivo.abrir take precedence over modifica.
 */
package com.belleno.escritorio.automatizacion

object ClasificacionDeOrdenes {

    private val VERBOS_QUE_ESCRIBEN = setOf("excel", "pdf", "csv", "respaldo", "pantalla")
    private val NOMBRES_QUE_SALEN_DEL_PROGRAMA = setOf("archivo.abrir")

    fun de(nombre: String, modifica: Boolean): Acceso {
        // A name without a dot yields an empty verb, which matches no writing verb.
        val verbo = nombre.substringAfter('.', missingDelimiterValue = "")
        return when {
            verbo in VERBOS_QUE_ESCRIBEN || nombre in NOMBRES_QUE_SALEN_DEL_PROGRAMA ->
                Acceso.ESCRIBE_ARCHIVO
            modifica -> Acceso.MODIFICA_DATOS
            else -> Acceso.CONSULTA
        }
    }

    fun deConsulta(): List<String> {
        // Installs first so that the catalog is never read empty.
        Catalogo.instalar()
        return Catalogo.todas().filter { it.acceso == Acceso.CONSULTA }.map { it.nombre }
    }
}
