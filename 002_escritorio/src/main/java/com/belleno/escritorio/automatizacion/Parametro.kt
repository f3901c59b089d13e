package com.belleno.escritorio.automatizacion

/**
 * Un parámetro declarado de una habilidad: nombre, tipo, ayuda, si es
 * obligatorio y su valor por defecto.
 */
class Parametro(
    val nombre: String,
    val tipo: Tipo,
    ayuda: String = "",
    obligatorio: Boolean = true,
    porDefecto: Valor? = null,
    /** Otros nombres con que se puede pasar este dato
     *  (`diametro_cm` por `dap_cm`). */
    val alias: List<String> = emptyList(),
    // Los otros nombres con que las áreas declaran la ayuda, si es obligatorio y el defecto.
    descripcion: String = ayuda,
    requerido: Boolean = obligatorio,
    defecto: Valor? = porDefecto,
    predeterminado: Valor? = defecto,
    por_defecto: Valor? = predeterminado,
) {
    val ayuda: String = descripcion
    val obligatorio: Boolean = requerido
    val porDefecto: Valor? = por_defecto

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
