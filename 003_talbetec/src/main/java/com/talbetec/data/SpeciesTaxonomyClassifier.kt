package com.talbetec.data

import java.util.Locale

/**
 * Botanical group of a species from the catalog: the code prefix first (PINU and CONI_ are
 * conifers, LATI_ broadleaves), then the family of the catalog entry, then the genus written at the
 * start of the name. What none of them settles is UNKNOWN.
 */
object SpeciesTaxonomyClassifier {

    /** Familias de coníferas. */
    private val FAMILIAS_CONIFERAS = setOf(
        "pinaceae", "cupressaceae", "podocarpaceae", "araucariaceae", "taxaceae", "sciadopityaceae"
    )

    fun classify(codeOrName: String, name: String = ""): ForestSpeciesGroup {
        val code = codeOrName.trim().uppercase(Locale.ROOT)
        if (code.isBlank() && name.isBlank()) return ForestSpeciesGroup.UNKNOWN
        when {
            code.startsWith("PINU") || code.startsWith("CONI_") -> return ForestSpeciesGroup.CONIFER
            code.startsWith("LATI_") -> return ForestSpeciesGroup.BROADLEAF
        }
        CommercialSpeciesCatalog.detailOf(code)?.family?.let(::porFamilia)?.let { return it }
        // The genus is the first word of the name, or of the code when it is a name.
        val generos = listOf(name, codeOrName)
            .mapNotNull { texto -> texto.trim().split(Regex("\\s+")).firstOrNull()?.takeIf { it.length > 2 } }
            .map { it.lowercase(Locale.ROOT) }
        val familia = CommercialSpeciesCatalog.todosLosDetalles()
            .firstOrNull { it.genus.lowercase(Locale.ROOT) in generos && it.family.isNotBlank() }
            ?.family
        return familia?.let(::porFamilia)
            ?: if ("pinus" in generos) ForestSpeciesGroup.CONIFER else ForestSpeciesGroup.UNKNOWN
    }

    private fun porFamilia(familia: String): ForestSpeciesGroup? = when {
        familia.isBlank() -> null
        familia.trim().lowercase(Locale.ROOT) in FAMILIAS_CONIFERAS -> ForestSpeciesGroup.CONIFER
        else -> ForestSpeciesGroup.BROADLEAF
    }
}
