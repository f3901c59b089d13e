/*
 * Builds a new library layer from chosen elements of an existing one: the chosen indices are
 * resolved to elements, the elements are copied under a fresh layer id, and the source layer's
 * label settings and CRS fields are kept.
 */
package com.belleno.escritorio.cartostudio.analisis

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.OrigenDeCapa
import com.belleno.escritorio.cartostudio.datos.TipoDeCapa
import com.belleno.escritorio.ui.Idiomas
import java.util.UUID

/**
 * Convierte una selección dentro de una capa en una capa nueva de la biblioteca.
 * Cada elemento copiado recibe un id nuevo y queda enlazado a la capa nueva.
 */
object CapaDeSeleccion {
    fun crear(capa: CapaCarto, indices: Collection<Int>, nombre: String? = null): CapaCarto {
        // Sorting keeps the source order, and out-of-range indices are dropped; for example, [5,
        // 1, 99] on ten elements gives elements 1 and 5.
        val elegidos = indices.sorted().mapNotNull { capa.elementos.getOrNull(it) }
        // Throws IllegalArgumentException if no index matched.
        require(elegidos.isNotEmpty()) { "No hay elementos elegidos en la capa" }
        // The same id is used for claveDeOrigen and for every copy's layerId.
        val id = UUID.randomUUID().toString()
        // A null or blank name falls back to the source name plus a translated suffix.
        val nombreFinal = Biblioteca.nombreLibre(
            nombre?.takeIf { it.isNotBlank() } ?: "${capa.nombre} (${Idiomas.t("selección")})",
        )
        return CapaCarto(
            id = id,
            nombre = nombreFinal,
            descripcion = Idiomas.conValores(
                "%s elemento(s) elegidos de «%s».",
                elegidos.size,
                capa.nombre,
            ),
            tipo = if (capa.tipo == TipoDeCapa.MIXTA) TipoDeCapa.deducir(elegidos) else capa.tipo,
            origen = OrigenDeCapa.PROCESO,
            claveDeOrigen = "proceso|$id",
            etiquetaDelTelefono = capa.etiquetaDelTelefono,
            estiloDeEtiquetaDelTelefono = capa.estiloDeEtiquetaDelTelefono,
            crsDeOrigen = capa.crsDeOrigen,
            crsDescripcion = capa.crsDescripcion,
            metadatos = mapOf(
                Idiomas.t("Proceso") to Idiomas.t("Selección"),
                Idiomas.t("Capa original") to capa.nombre,
            ),
            elementos = elegidos.map {
                // Fresh ids keep the copies distinct from the originals.
                it.copy(
                    id = UUID.randomUUID().toString(),
                    layerId = id,
                    layerName = nombreFinal,
                )
            },
        )
    }
}
