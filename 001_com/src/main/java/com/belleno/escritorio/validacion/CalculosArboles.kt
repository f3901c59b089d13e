/*
 * Each call returns the rows of datos/arboles.csv read through Validacion.tabla.
 */
package com.belleno.escritorio.validacion

/** Lee la tabla datos/arboles.csv. */
class CalculosArboles : () -> List<Map<String, String>> {
    override fun invoke(): List<Map<String, String>> = Validacion.tabla("datos/arboles.csv")
}
