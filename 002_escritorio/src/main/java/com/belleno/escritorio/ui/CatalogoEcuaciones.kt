/*
 * Loads the regional equation catalog from a bundled JSON resource on first use and answers
 * lookups from memory. Every query goes through todas(), which calls cargar(), so callers need no
 * explicit initialization.
 */
package com.belleno.escritorio.ui

import com.talbetec.data.RegionalEquation
import com.talbetec.data.registrarError

/**
 * Catálogo regional de ecuaciones, leído una sola vez del recurso
 * `/regional_equations.json`.
 */
object CatalogoEcuaciones {

    private var cargado = false
    private var lista: List<RegionalEquation> = emptyList()
    var version: String = ""
        private set

    @Synchronized
    fun cargar() {
        if (cargado) return
        // Set before loading, so a failed read or parse is logged once and never retried; the
        // catalog then stays empty and version stays blank.
        cargado = true
        runCatching {
            val texto = CatalogoEcuaciones::class.java.getResourceAsStream(
                "/regional_equations.json",
            )?.bufferedReader()?.use { it.readText() }
                ?: error("falta el catalogo de ecuaciones en el paquete")
            val (v, ecuaciones) = RegionalEquation.catalogoDesdeJson(texto)
            version = v
            lista = ecuaciones
        }.onFailure { registrarError("No se pudo cargar el catalogo de ecuaciones", it) }
    }

    fun todas(): List<RegionalEquation> {
        cargar()
        return lista
    }

    /** Países con ecuaciones, en orden alfabético. */
    fun paises(): List<String> =
        todas().map { it.country }.filter { it.isNotBlank() }.distinct().sorted()

    /**
     * Returns the first match when ids repeat, and null when nothing matches.
     */
    fun porId(id: String): RegionalEquation? = todas().firstOrNull { it.id == id }

    fun buscar(texto: String, pais: String? = null): List<RegionalEquation> {
        // Trimmed and lowercased once, so "  Pinus " becomes "pinus"; a blank query keeps every
        // equation of the chosen country, and a null country keeps all countries.
        val q = texto.trim().lowercase()
        return todas().asSequence()
            .filter { pais == null || it.country.equals(pais, ignoreCase = true) }
            .filter { e ->
                q.isEmpty() ||
                    e.displayName.lowercase().contains(q) ||
                    e.scientificName.lowercase().contains(q) ||
                    e.commonNames.any { it.lowercase().contains(q) } ||
                    e.region.lowercase().contains(q) ||
                    e.institution.lowercase().contains(q)
            }
            .sortedWith(compareBy({ it.country }, { it.scientificName }))
            .toList()
    }
}
