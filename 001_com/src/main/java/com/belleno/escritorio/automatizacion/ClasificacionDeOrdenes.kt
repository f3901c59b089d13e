package com.belleno.escritorio.automatizacion

/**
 * Qué órdenes dejan entrar a Claude cuando la conexión es "solo mirar".
 *
 * Se deriva del catálogo, no se escribe a mano: la regla mira el nombre de
 * la orden y si ella misma dice que modifica datos.
 */
object ClasificacionDeOrdenes {

    /** Lo que escribe a papel, a un archivo o al mundo de fuera del programa. */
    private val VERBOS_QUE_ESCRIBEN = setOf(
        "excel", "pdf", "csv", "respaldo", "pantalla",
        "exportar", "exportar_capa", "vista_previa"
    )

    /** Órdenes que, por su nombre completo, salen del programa. */
    private val NOMBRES_QUE_SALEN_DEL_PROGRAMA = setOf("archivo.abrir")

    fun de(nombre: String, modifica: Boolean): Acceso = when {
        // The verb is checked before modifica, so an "excel" order counts as a file write even
        // when it says it modifies nothing. A name with no dot gives "" and never matches.
        nombre.substringAfter('.', "") in VERBOS_QUE_ESCRIBEN -> Acceso.ESCRIBE_ARCHIVO
        nombre in NOMBRES_QUE_SALEN_DEL_PROGRAMA -> Acceso.ESCRIBE_ARCHIVO
        modifica -> Acceso.MODIFICA_DATOS
        else -> Acceso.CONSULTA
    }

    /** Las órdenes que deja la conexión "solo mirar". */
    fun deConsulta(): List<String> {
        // Installs first, so the list is not empty if this runs before startup.
        Catalogo.instalar()
        return Catalogo.todas()
            .filter { it.acceso == Acceso.CONSULTA }
            .map { it.nombre }
    }
}
