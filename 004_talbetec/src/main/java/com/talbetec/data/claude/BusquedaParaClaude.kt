package com.talbetec.data.claude

import com.talbetec.data.GeoFeature
import com.talbetec.data.InventoryHeader
import com.talbetec.data.InventoryTree
import com.talbetec.data.featureDraftPoints

/**
 * Busca en el proyecto abierto por NÚMERO SUELTO (`#14`) o por texto
 * (`roble`, un nombre, una descripción) y devuelve una tabla con lo encontrado
 * y su referencia corta.
 */
object BusquedaParaClaude {

    /** Todo lo que [buscar] necesita para responder. */
    data class Donde(
        val proyectos: List<Pair<String, String>> = emptyList(),        // id, nombre
        val inventarios: List<Pair<InventoryHeader, Int>> = emptyList(),// n.º de árboles
        val arboles: List<Pair<InventoryTree, String>> = emptyList(),   // árbol + inventario
        val elementos: List<GeoFeature> = emptyList(),                  // puntos del mapa
    )

    /** @throws ArgumentoInvalido si la búsqueda es demasiado corta. */
    fun buscar(texto: String, donde: Donde, maximo: Int = 40): String {
        val q = TablaCompacta.normal(texto)
        /**
         * Length is counted after normalizing, so the limit applies to what is actually searched.
         */
        if (q.length < 2) throw ArgumentoInvalido("Escribe al menos 2 letras para buscar")

        // Cada hallazgo es una fila de la tabla final.
        val filas = mutableListOf<List<String>>()

        donde.proyectos.filter { (id, nombre) -> casa(q, nombre, Referencias.corta(id)) }.forEach { (id, nombre) ->
            filas += listOf("proyecto", nombre, Referencias.corta(id), "")
        }

        donde.inventarios.filter { (h, _) ->
            casa(q, h.nombrePropio, h.nombreSitio, h.rodal, h.unidadCorte, Referencias.corta(h.id))
        }.forEach { (h, n) ->
            filas += listOf(
                "inventario", h.nombrePropio.ifBlank { h.nombreSitio }.ifBlank { "(sin nombre)" },
                Referencias.corta(h.id), "$n árboles · ${h.fecha}",
            )
        }

        // Número suelto: `#14`, `14`. Se cruza con el número del árbol; el texto, con especie y observación.
        val numero = q.removePrefix("#").toIntOrNull()
        /**
         * A tree matches by species or note text, or when the bare number equals its number. "#14"
         * and "14" both give 14.
         */
        val grupos = donde.arboles.filter { (a, _) ->
            casa(q, a.especie, a.observacion) || (numero != null && a.numero == numero)
        }.groupBy { (a, inv) -> inv to a.especie }
        /**
         * Each inventory and species pair becomes one row, however many trees match.
         */
        grupos.forEach { (clave, lista) ->
            val (inv, especie) = clave
            val numeros = lista.map { it.first.numero }.sorted()
            // Up to 12 numbers are listed in full. Beyond that only the first 10 are shown, plus
            // the total: 15 trees give "#1,…,#10… (15)".
            val muestra = if (numeros.size <= 12) numeros.joinToString(",") { "#$it" }
                else numeros.take(10).joinToString(",") { "#$it" } + "… (${numeros.size})"
            filas += listOf("árboles", "$especie en $inv", "", muestra)
        }

        donde.elementos.filter { f ->
            // Nombre, descripción, grupo, identificador, valor de CUALQUIER campo.
            casa(q, f.nombre, f.descripcion, f.groupingName, Referencias.corta(f.id)) ||
                CapasParaClaude.campos(f).values.any { casa(q, it) }
        }.forEach { f ->
            val p = featureDraftPoints(f.geometryJson).firstOrNull()
            // Only the first point of the geometry is used, with 6 decimals. It is left empty when
            // there are no points.
            val ubicacion = if (p != null) "${TablaCompacta.numero(p.lat, 6)},${TablaCompacta.numero(p.lon, 6)}" else ""
            filas += listOf("mapa · ${f.groupingName}", f.nombre.ifBlank { f.tipo }, Referencias.corta(f.id), ubicacion)
        }

        if (filas.isEmpty()) return "Nada coincide con «$texto» en el proyecto abierto."
        val mostradas = filas.take(maximo)
        /**
         * The count covers every match, but only the first maximo rows are shown. Rows come in the
         * order projects, inventories, trees, map.
         */
        return "«$texto»: ${filas.size} resultado(s)" + (if (filas.size > maximo) ", se muestran $maximo" else "") + "\n" +
            TablaCompacta.tabla(listOf("tipo", "nombre", "ref", "detalle"), mostradas)
    }

    /** Cualquiera de los [valores] contiene [q], normalizados. */
    private fun casa(q: String, vararg valores: String?): Boolean =
        valores.any { it != null && TablaCompacta.normal(it).contains(q) }
}
