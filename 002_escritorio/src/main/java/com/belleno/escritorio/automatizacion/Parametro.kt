package com.belleno.escritorio.automatizacion

/**
 * Un parámetro declarado de una habilidad: nombre, tipo, ayuda, si es
 * obligatorio y su valor por defecto.
 */
internal class Parametro(
    val nombre: String,
    val tipo: Tipo,
    val ayuda: String,
    val obligatorio: Boolean = true,
    val porDefecto: Valor? = null,
    /** Otros nombres con que se puede pasar este dato
     *  (`diametro_cm` por `dap_cm`). */
    val alias: List<String> = emptyList(),
) {
    /** Cómo se ve este defecto como literal de Python, el texto que va
     *  en `default=`. */
    fun porDefectoTexto(): String = when (val d = porDefecto) {
        // An absent default and an explicit Nulo both print as Python None. Kinds not listed
        // below, such as lists or records, also fall back to None.
        null, Valor.Nulo -> "None"
        is Valor.Texto -> "\"${d.v}\""
        is Valor.Numero -> d.v.toString()
        is Valor.Entero -> d.v.toString()
        is Valor.Booleano -> if (d.v) "True" else "False"
        else -> "None"
    }

    /** Tipos de parámetro soportados, con su etiqueta para mostrar. */
    enum class Tipo(val etiqueta: String) {
        TEXTO("texto"),
        NUMERO("numero"),
        ENTERO("entero"),
        LOGICO("si/no"),
        LISTA("lista"),
        REGISTRO("registro"),
    }
}
