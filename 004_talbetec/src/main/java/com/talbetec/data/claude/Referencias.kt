package com.talbetec.data.claude

import java.util.Locale

/**
 * Referencias cortas a objetos: los ocho primeros caracteres del id sin
 * guiones, y la resolución de un texto escrito a uno de los candidatos.
 *
 * Ninguna ambigüedad se resuelve adivinando: si un texto casa con más de un
 * candidato, se pide una referencia más larga o más precisa.
 */
object Referencias {

    /**
     * Example: "a1b2c3d4-e5f6-..." gives "a1b2c3d4". Eight characters is above the six-character
     * minimum for a prefix, so a short reference shown to the user always resolves back.
     */
    fun corta(id: String): String = id.replace("-", "").take(8)

    /**
     * Encuentra UN candidato por id completo, por prefijo del id o por
     * nombre. Falla enseñando qué hay cerca. Ninguna ambigüedad se resuelve
     * por las bravas: mejor pedir la referencia más larga que pegarle al
     * equivocado.
     */
    fun <T> resolver(
        texto: String,
        candidatos: List<T>,
        id: (T) -> String,
        nombre: (T) -> String,
        que: String
    ): T = buscar(texto, candidatos, id, nombre, que, obligatorio = true)!!

    /**
     * Como `resolver`, pero `null` si el texto no casa con nada. Un texto
     * vacío o ambiguo sigue fallando.
     */
    fun <T> intentar(
        texto: String,
        candidatos: List<T>,
        id: (T) -> String,
        nombre: (T) -> String,
        que: String
    ): T? = buscar(texto, candidatos, id, nombre, que, obligatorio = false)

    private fun <T> buscar(
        texto: String,
        candidatos: List<T>,
        id: (T) -> String,
        nombre: (T) -> String,
        que: String,
        obligatorio: Boolean
    ): T? {
        // Brackets are stripped so a reference copied as "[a1b2c3d4]" from the lists printed below
        // is accepted as is.
        val limpio = texto.trim().removePrefix("[").removeSuffix("]")
        // This throws even from intentar, so an empty text never becomes null.
        if (limpio.isEmpty()) throw ArgumentoInvalido("Falta $que")

        // id completo.
        candidatos.firstOrNull { id(it) == limpio }?.let { return it }

        // prefijo del id, de al menos seis caracteres hexadecimales: ÚNICO,
        // o no vale. Si no parece hexadecimal, se trata como nombre.
        val porId = limpio.replace("-", "").lowercase()
        // Texts shorter than six characters or with non-hex characters skip prefix matching. A
        // valid prefix with no match also falls through to the name search.
        if (porId.length >= 6 && porId.all { it in '0'..'9' || it in 'a'..'f' }) {
            val porPrefijo = candidatos.filter {
                id(it).replace("-", "").lowercase().startsWith(porId)
            }
            when {
                porPrefijo.size == 1 -> return porPrefijo[0]
                // An ambiguous prefix throws rather than falling through to the name search, so it
                // never picks one of several.
                porPrefijo.size > 1 -> throw ArgumentoInvalido(
                    "La referencia $limpio sirve para ${porPrefijo.size} ${que}s; " +
                        "da más caracteres"
                )
            }
        }

        // nombre normalizado; si varios se llaman igual, se pide la referencia.
        val norm = TablaCompacta.normal(limpio)
        val porNombre = candidatos.filter { TablaCompacta.normal(nombre(it)) == norm }
        when {
            porNombre.size == 1 -> return porNombre[0]
            porNombre.size > 1 -> throw ArgumentoInvalido(
                "Hay ${porNombre.size} ${que}s con el nombre '$limpio'; usa su referencia: " +
                    porNombre.joinToString { corta(id(it)) }
            )
        }

        // This is reached only when neither id, prefix nor name matched. Ambiguity has already
        // thrown.
        if (!obligatorio) return null

        val parecidos = candidatos.filter { TablaCompacta.normal(nombre(it)).contains(norm) }
        // Names containing the text are offered first, up to eight. Otherwise the first fifteen
        // candidates are listed.
        val pista = if (parecidos.isEmpty()) {
            val hay = candidatos.take(15).joinToString { "${nombre(it)} [${corta(id(it))}]" }
                .ifBlank { "ninguno" }
            " Hay: $hay"
        } else {
            " ¿Quisiste decir: ${parecidos.take(8).joinToString { "${nombre(it)} [${corta(id(it))}]" }}?"
        }
        throw ArgumentoInvalido("No encuentro $que '$limpio'.$pista")
    }
}
