package com.belleno.escritorio.cartostudio.analisis

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.etiquetas.Expresion
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.simbologia.Simbologia

/**
 * Consulta por atributos: una lista de [condiciones] sobre los campos de los elementos de una
 * capa, que se cumplen [todas] a la vez o basta con alguna.
 */
data class Consulta(
    val condiciones: List<Condicion>,
    val todas: Boolean = true,
) {
    /** Una condición: el valor del [campo] comparado con [valor] por el [operador]. */
    data class Condicion(val campo: String, val operador: Operador, val valor: String = "")

    /** Cómo se compara el campo; los de orden comparan como número si los dos lados lo son. */
    enum class Operador(val nombre: String, val necesitaValor: Boolean = true) {
        IGUAL("es igual a"),
        DISTINTO("es distinto de"),
        MAYOR("es mayor que"),
        MAYOR_O_IGUAL("es mayor o igual que"),
        MENOR("es menor que"),
        MENOR_O_IGUAL("es menor o igual que"),
        CONTIENE("contiene"),
        EMPIEZA("empieza por"),
        VACIO("está vacío", necesitaValor = false),
        NO_VACIO("no está vacío", necesitaValor = false);

        override fun toString(): String = nombre

        /** Si el texto [dato] de un elemento cumple el operador frente a [valor]. */
        fun cumple(dato: String, valor: String): Boolean {
            val a = Simbologia.numero(dato)
            val b = Simbologia.numero(valor)
            // Números si los dos lo son; si no, texto sin mayúsculas ni tildes.
            val orden = if (a != null && b != null) a.compareTo(b)
                else Expresion.normal(dato).compareTo(Expresion.normal(valor))
            return when (this) {
                IGUAL -> orden == 0
                DISTINTO -> orden != 0
                MAYOR -> orden > 0
                MAYOR_O_IGUAL -> orden >= 0
                MENOR -> orden < 0
                MENOR_O_IGUAL -> orden <= 0
                CONTIENE -> Expresion.normal(dato).contains(Expresion.normal(valor))
                EMPIEZA -> Expresion.normal(dato).startsWith(Expresion.normal(valor))
                VACIO -> dato.isBlank()
                NO_VACIO -> dato.isNotBlank()
            }
        }
    }

    /** Índices de los elementos de [capa] que cumplen la consulta; sin condiciones, ninguno. */
    fun indicesEn(capa: CapaCarto): Set<Int> {
        if (condiciones.isEmpty()) return emptySet()
        val filas = GeometriasEnCache.atributos(capa)
        return filas.indices.filter { i ->
            val fila = filas[i]
            val cumple = { c: Condicion -> c.operador.cumple(fila[c.campo].orEmpty(), c.valor) }
            if (todas) condiciones.all(cumple) else condiciones.any(cumple)
        }.toSet()
    }

    /** La consulta en palabras, con el nombre de cada operador que da [nombreDe]. */
    fun comoTexto(nombreDe: (Operador) -> String): String =
        condiciones.joinToString(if (todas) " y " else " o ") { c ->
            if (c.operador.necesitaValor) "«${c.campo}» ${nombreDe(c.operador)} «${c.valor}»"
            else "«${c.campo}» ${nombreDe(c.operador)}"
        }
}
