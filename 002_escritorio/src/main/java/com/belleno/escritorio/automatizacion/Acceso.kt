package com.belleno.escritorio.automatizacion

/**
 * Tipos de acceso al sistema: consultar, escribir archivos y modificar los datos capturados.
 */
enum class Acceso {
    CONSULTA,
    ESCRIBE_ARCHIVO,
    MODIFICA_DATOS,
    /**
     * The trailing semicolon lets members follow the constants.
     */
    ;
}
