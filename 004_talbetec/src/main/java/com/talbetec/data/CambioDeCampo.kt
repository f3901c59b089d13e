package com.talbetec.data

/**
 * Cambio del esquema de una capa, identificado por nombre de campo. "Renombrar" cambia el nombre de
 * [Renombrar.anterior] a [Renombrar.nuevo]; "Agregar" crea el campo con [Agregar.valor] (vacío por
 * defecto); "Quitar" elimina el campo.
 */
sealed class CambioDeCampo {
    /**
     * Without an explicit valor, the new field starts as an empty string.
     */
    data class Agregar(val nombre: String, val valor: String = "") : CambioDeCampo()
    /**
     * Fields are identified by name, so this changes the identifier itself.
     */
    data class Renombrar(val anterior: String, val nuevo: String) : CambioDeCampo()
    data class Quitar(val nombre: String) : CambioDeCampo()

    /** Asigna [valores] al campo [nombre]. */
    data class Asignar(val nombre: String, val valores: Map<String, String>) : CambioDeCampo()
}
