package com.talbetec.data

import java.text.Normalizer
import java.util.Locale

/**
 * Identidad de una especie: género y epíteto específico (p. ej. Pinus,
 * oocarpa). Sirve para detectar que dos nombres distintos son la MISMA especie
 * con distinto formato.
 */
object IdentidadEspecie {

    data class Identidad(val genero: String, val epiteto: String) {
        /** Sin género ni epíteto. */
        val vacia: Boolean get() = genero.isEmpty() && epiteto.isEmpty()
    }

    private fun sinAcentos(valor: String): String {
        return java.text.Normalizer.normalize(valor.trim(), java.text.Normalizer.Form.NFD).replace("\\p{Mn}+".toRegex(), "").uppercase()
    }

    /** Nombre científico "GÉNERO especie [ssp./var.]" → Identidad, o null. */
    private fun deNombreCientifico(texto: String): Identidad? {
        // Splitting on a single space is enough because the caller has already collapsed
        // whitespace.
        val palabras = texto.split(" ").filter { it.isNotBlank() }
        if (palabras.size < 2) return null
        val genero = palabras[0].trimEnd('.')
        // Non-letters are dropped from the epithet, so "oocarpa," becomes "OOCARPA".
        val epiteto = palabras[1].trimEnd('.').filter { it.isLetter() }
        if (epiteto.isEmpty()) return null
        // "P" o "P." es apócope de género, no un género real: no es identidad completa.
        return if (genero.length <= 2) Identidad("", epiteto) else Identidad(genero, epiteto)
    }

    /** Identidad a partir de código (PINO, PINUMA…) o nombre completo. */
    fun de(especie: String): Identidad {
        // Accents are stripped and text is upper-cased before whitespace is collapsed, so "pinus
        // patula" and "PINUS PATULA" give the same key.
        val clave = sinAcentos(especie).replace("\\s+".toRegex(), " ").trim()
        if (clave.isEmpty()) return Identidad("", "")

        // 0. Nombre científico escrito a mano: "Pinus oocarpa", "P. tecunumanii",
        //    "pinus patula". Lleva el epíteto exacto. Solo se toma si trae
        //    epíteto: una palabra suelta no es un binomio.
        deNombreCientifico(clave)?.let { return it }
        // "LATI_" and "CONI_" are removed before "LAT_" and "CON_", so "CONI_POO" becomes "POO"
        // rather than leaving "I_POO".
        val sinPrefijo = PREFIJOS.fold(clave) { acc, p -> acc.removePrefix(p) }

        // 1. Códigos fusionados (POO, PTE 3 letras…) o genéricos.
        CODIGOS[sinPrefijo]?.let { return it }

        // 2. Códigos de campo nuevos (PINUOO_M1, PINUMA…): prefijo más largo.
        PREFIJOS_PIM.entries
            .filter { sinPrefijo.startsWith(it.key) }
            .maxByOrNull { it.key.length }
            ?.let { return it.value }

        // 3. Código desconocido pero con nombre comercial en el catálogo: si es
        //    un binomio completo ("Pinus oocarpa") da el epíteto exacto.
        val delCatalogo = CommercialSpeciesCatalog.nombreDe(sinPrefijo)
            .substringBefore(" (")
            .trim()
        // When the catalog returns the code itself, it has no name to parse. The name is
        // normalised because it may carry accents or lowercase.
        if (delCatalogo.isNotEmpty() && !delCatalogo.equals(sinPrefijo, ignoreCase = true)) {
            deNombreCientifico(sinAcentos(delCatalogo))?.let { return it }
        }

        // 4. Sin mapeo: no se puede razonar sobre identidad.
        return Identidad(sinPrefijo, "")
    }

    /**
     * ¿Son la misma especie?
     *  - alguna identidad vacía: coinciden solo si ambas son iguales;
     *  - ambos traen epíteto: debe coincidir, y también el género si ambos lo traen;
     *  - si no: ambos deben traer género y coincidir en él.
     */
    fun sonLaMisma(a: String, b: String): Boolean {
        val ia = de(a)
        val ib = de(b)
        return when {
            // Two empty identities match each other, and an empty one matches nothing else.
            ia.vacia || ib.vacia -> ia == ib
            // "P. tecunumanii" has no genus, so it matches "PTE" on the epithet alone.
            ia.epiteto.isNotEmpty() && ib.epiteto.isNotEmpty() ->
                ia.epiteto == ib.epiteto &&
                    (if (ia.genero.isNotEmpty() && ib.genero.isNotEmpty()) ia.genero == ib.genero else true)
            ia.genero.isEmpty() -> false
            ib.genero.isEmpty() -> false
            else -> ia.genero == ib.genero
        }
    }

    /**
     * Agrupa especies por identidad real, PRESERVANDO el orden de aparición: la
     * primera de cada grupo es la representante.
     */
    fun agrupar(especies: List<String>): List<List<String>> {
        val grupos = mutableListOf<MutableList<String>>()
        for (especie in especies) {
            // Each species is compared only with a group's first member. A genus-only
            // representative such as "PINO" therefore absorbs every Pinus, and the result depends
            // on input order.
            val grupo = grupos.firstOrNull { sonLaMisma(it.first(), especie) }
            if (grupo == null) grupos.add(mutableListOf(especie)) else grupo.add(especie)
        }
        return grupos
    }


    private val PREFIJOS = listOf("LATI_", "CONI_", "LAT_", "CON_")

    // Identidad de los códigos genéricos/fusionados.
    private val CODIGOS = mapOf(
        "POO" to Identidad("PINUS", "OOCARPA"),
        "PCA" to Identidad("PINUS", "CARIBAEA"),
        "PMA" to Identidad("PINUS", "MAXIMINOI"),
        "PTE" to Identidad("PINUS", "TECUNUMANII"),
        "PINO" to Identidad("PINUS", ""),
        "PINUS" to Identidad("PINUS", "")
    )

    // Prefijos de código de campo nuevos (PINUOO_M1...). P. maximinoi se registra
    // como PINUMA (no colisiona con PINUCA, que sí es P. caribaea).
    private val PREFIJOS_PIM = mapOf(
        "PINUOO" to Identidad("PINUS", "OOCARPA"),
        "PINUCA" to Identidad("PINUS", "CARIBAEA"),
        "PINUMA" to Identidad("PINUS", "MAXIMINOI"),
        "PINUTE" to Identidad("PINUS", "TECUNUMANII")
    )
}
