package com.belleno.escritorio.automatizacion

import kotlin.text.substringAfter
import kotlin.text.substringBefore

/**
 * Un paso curado y con nombre.
 *
 * @param nombre  identificador con punto, p. ej. "texto.insertar".
 * @param resumen una línea que describe la orden.
 * @param parametros firma ordenada y tipada.
 * @param devuelve descripción del valor de vuelta ("" si no devuelve nada).
 * @param modifica true si cambia el documento (entra en la historia); false
 *   si solo lee.
 * @param ejemplo un ejemplo de una línea.
 * @param alias    sinónimos del nombre.
 * @param ejecutar la acción.
 */
class Orden(
    val nombre: String,
    val resumen: String,
    val parametros: List<Parametro> = emptyList(),
    val devuelve: String = "",
    val modifica: Boolean = false,
    val ejemplo: String = "",
    val alias: List<String> = emptyList(),
    val ejecutar: (Argumentos) -> Valor,
) {
    /**
     * Acceso declarado. Sale de [ClasificacionDeOrdenes], según el nombre y
     * si la orden modifica.
     */
    val acceso: Acceso = ClasificacionDeOrdenes.de(nombre, modifica)

    /** Espacio de nombres al que pertenece: "texto.insertar" -> "texto". */
    val area: String get() = nombre.substringBefore('.')
    /** Verbo dentro del área: "texto.insertar" -> "insertar". */
    val verbo: String get() = nombre.substringAfter('.')

    /** Firma legible: nombre(obligatorio, opcional=porDefecto). */
    fun firma(): String {
        val args = parametros.joinToString(", ", "(", ")") {
            // Required parameters show only the name. Optional ones add their default as
            // porDefectoTexto renders it, e.g. a required texto and an optional fin give
            // texto.insertar(texto, fin=...).
            if (it.obligatorio) it.nombre else "${it.nombre}=${it.porDefectoTexto()}"
        }
        // An order with no parameters still ends in "()".
        return "$nombre$args"
    }
}
