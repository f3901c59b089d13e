package com.talbetec.data.importer

import kotlin.math.max

object TableRegion {

    private val nombresConDatos = setOf(
        "inventario", "inventarios", "arboles", "arbolado", "datos", "campo",
        "registro", "registros", "parcela", "parcelas", "muestreo", "censo",
        "premuestreo", "trees", "tree", "inventory", "data", "field", "plot",
        "plots", "sample", "records",
    )

    private val nombresSinDatos = setOf(
        "resumen", "resultados", "graficos", "grafico", "portada", "instrucciones",
        "leyenda", "summary", "results", "charts", "chart", "cover", "instructions",
        "legend", "readme",
    )

    /** Fila de encabezado sintética cuando no se reconoce ninguna. */
    const val SIN_ENCABEZADO = -1

    /** Detecta todas las regiones candidatas de una hoja, de mejor a peor. */
    fun regiones(hoja: HojaTabular, indiceHoja: Int, esquema: ImportSchema): List<RegionTabla> {
        val filas = hoja.filas
        if (filas.isEmpty()) return emptyList()

        // Cada fila reconocida como encabezado abre una región.
        val encabezados = filas.indices.filter { fila -> esEncabezado(filas[fila], esquema) }
        if (encabezados.isEmpty()) return emptyList()

        // Each region's data ends at the next header row or the sheet end.
        return encabezados.mapIndexed { i, fila ->
            val finRango = encabezados.getOrNull(i + 1) ?: filas.size
            // El preámbulo de una región es todo lo que hay entre el encabezado
            // de la región anterior y el suyo.
            val inicioPreambulo = if (i == 0) 0 else encabezados[i - 1]
            RegionTabla(
                hoja.nombre,
                indiceHoja,
                fila,
                trimFinalVacias(filas, fila + 1, finRango),
                filas[fila].map { ImportText.limpiar(it) },
                preambulo(filas, inicioPreambulo, fila),
                puntaje(filas, fila, finRango, esquema, hoja.nombre),
            )
        }.sortedByDescending { it.puntaje }
    }

    /** Detecta regiones en todas las hojas de un libro, mejores primero. */
    fun regionesDelLibro(
        hojas: List<HojaTabular>,
        esquema: ImportSchema,
    ): List<RegionTabla> = hojas.flatMapIndexed { indice, hoja ->
        regiones(hoja, indice, esquema)
    }.sortedByDescending { it.puntaje }

    /**
     * Último recurso: la hoja más parecida a una tabla de datos, sin exigir
     * encabezados reconocibles. Devuelve null solo si no hay ninguna hoja con
     * contenido.
     */
    fun ultimoRecurso(hojas: List<HojaTabular>): RegionTabla? {
        val candidatas = hojas.withIndex()
            .filter { hoja -> hoja.value.filas.any { fila -> fila.any { it.isNotBlank() } } }
            .maxByOrNull { puntajeHoja(it.value) }
            ?: return null
        val (indiceHoja, hoja) = candidatas.index to candidatas.value
        val filaEncabezado = hoja.filas.indices.firstOrNull { i ->
            val celdas = hoja.filas[i].filter { it.isNotBlank() }
            // Fallback header is the first row with at least two filled cells where numbers are at
            // most half; with 1 numeric out of 3, 2 <= 3 passes.
            celdas.size >= 2 && celdas.count { ImportText.numero(it) != null } * 2 <= celdas.size
        } ?: SIN_ENCABEZADO
        val ancho = anchoMaximo(hoja)
        return RegionTabla(
            hoja.nombre,
            indiceHoja,
            filaEncabezado,
            trimFinalVacias(hoja.filas, filaEncabezado + 1, hoja.filas.size),
            encabezadosDe(hoja, filaEncabezado, ancho),
            preambulo(hoja.filas, 0, max(0, filaEncabezado)),
            0,
        )
    }

    /**
     * Región elegida a mano por el usuario. El rango de datos empieza justo
     * debajo del encabezado elegido; si [filaEncabezado] es [SIN_ENCABEZADO],
     * las columnas se numeran automáticamente y el rango empieza en la
     * primera fila.
     */
    fun regionManual(
        hojas: List<HojaTabular>,
        indiceHoja: Int,
        filaEncabezado: Int,
    ): RegionTabla? {
        val hoja = hojas.getOrNull(indiceHoja) ?: return null
        // Values below SIN_ENCABEZADO clamp to it; on an empty sheet lastIndex is -1, so the
        // result is always SIN_ENCABEZADO.
        val fila = filaEncabezado.coerceIn(SIN_ENCABEZADO, hoja.filas.lastIndex)
        val ancho = anchoMaximo(hoja)
        return RegionTabla(
            hoja.nombre,
            indiceHoja,
            fila,
            trimFinalVacias(hoja.filas, fila + 1, hoja.filas.size),
            encabezadosDe(hoja, fila, ancho),
            preambulo(hoja.filas, 0, max(0, fila)),
            0,
        )
    }

    private fun anchoMaximo(hoja: HojaTabular): Int =
        hoja.filas.maxOfOrNull { it.size } ?: 0

    private fun puntajeHoja(hoja: HojaTabular): Int {
        val filasUtiles = hoja.filas.count { fila -> fila.any { it.isNotBlank() } }
        val ancho = anchoMaximo(hoja)
        // The 500 penalty outweighs typical content; a "resumen" sheet with 40 filled rows and
        // width 6 scores 400 + 6 - 500 = -94.
        val penalNombre = if (nombresSinDatos.any { ImportText.normalizar(hoja.nombre).contains(it) }) 500 else 0
        return filasUtiles * 10 + ancho - penalNombre
    }

    private fun encabezadosDe(hoja: HojaTabular, filaEncabezado: Int, ancho: Int): List<String> =
        if (filaEncabezado == SIN_ENCABEZADO) {
            List(ancho) { "Columna ${it + 1}" }
        } else {
            hoja.filas[filaEncabezado].map { ImportText.limpiar(it) }
        }

    private fun esEncabezado(fila: List<String>, esquema: ImportSchema): Boolean {
        val celdasRellenas = fila.filter { it.isNotBlank() }
        if (celdasRellenas.isEmpty()) return false
        // Una fila mayoritariamente numérica es de datos, no encabezado
        if (celdasRellenas.count { ImportText.numero(it) != null } * 2 > celdasRellenas.size) {
            return false
        }
        val normalizada = fila.map { ImportText.normalizar(it) }
        val asignacion = ColumnMatcher.asignar(normalizada, esquema.campos)
        val obligatorios = esquema.obligatorios
        val grupos = esquema.gruposObligatorios

        fun reconocido(campo: ImportField): Boolean =
            asignacion[campo]?.let { it.confianza >= 80 } ?: false

        // Con obligatorios declarados: todos reconocidos y cada grupo cumplido.
        // Sin ellos: al menos dos encabezados reconocidos.
        if (obligatorios.isEmpty() && grupos.isEmpty()) {
            return asignacion.values.count { it.confianza >= 80 } >= 2
        }
        return obligatorios.all { reconocido(it) } && grupos.all { grupo ->
            grupo.any { reconocido(it) }
        }
    }

    private fun puntaje(
        filas: List<List<String>>,
        filaEncabezado: Int,
        finRango: Int,
        esquema: ImportSchema,
        nombreHoja: String,
    ): Int {
        val normalizada = filas[filaEncabezado].map { ImportText.normalizar(it) }
        val asignacion = ColumnMatcher.asignar(normalizada, esquema.campos)
        // Fields from required groups also earn the required weight of 40.
        val obligatorios = esquema.obligatorios.toSet() + esquema.gruposObligatorios.flatten()
        var puntaje = 0
        // Example: two confident required fields, one confident optional field, 30 data rows and a
        // data-like name give 80 + 10 + 30 + 25 = 145.
        asignacion.forEach { (campo, candidata) ->
            puntaje += when {
                candidata.confianza < 80 -> 0
                campo in obligatorios -> 40
                else -> 10
            }
        }
        // Profundidad de datos, acotada a 50 filas
        val filasConDatos = (filaEncabezado + 1 until finRango)
            .count { f -> filas[f].any { it.isNotBlank() } }
        puntaje += minOf(filasConDatos, 50)
        val nombre = ImportText.normalizar(nombreHoja)
        // A name matching both sets gains 25 and loses 25, netting zero.
        if (nombresConDatos.any { nombre.contains(it) }) puntaje += 25
        if (nombresSinDatos.any { nombre.contains(it) }) puntaje -= 25
        return puntaje
    }

    private fun trimFinalVacias(filas: List<List<String>>, inicio: Int, limite: Int): Int {
        var fin = limite
        // Returns an exclusive end never below inicio; an all-blank range yields inicio.
        while (fin > inicio && filas[fin - 1].all { it.isBlank() }) fin--
        return fin
    }

    /** Filas clave-valor en las filas previas al encabezado (campaña, parcela…). */
    private fun preambulo(
        filas: List<List<String>>,
        inicio: Int,
        filaEncabezadoExclusivo: Int,
    ): Map<String, String> {
        val resultado = mutableMapOf<String, String>()
        for (i in inicio until filaEncabezadoExclusivo) {
            val celdas = filas[i].filter { it.isNotBlank() }
            when {
                // Only rows with exactly two filled cells count; a repeated key overwrites the
                // earlier value.
                celdas.size == 2 -> resultado[ImportText.normalizar(celdas[0])] = celdas[1].trim()
                // "Clave: valor" en una sola celda
                celdas.size == 1 && ':' in celdas[0] -> {
                    // Splits at the first colon, so "Hora: 10:30" keeps "10:30" as the value.
                    val clave = ImportText.normalizar(celdas[0].substringBefore(':'))
                    val valor = celdas[0].substringAfter(':').trim()
                    if (clave.isNotBlank() && valor.isNotBlank()) resultado[clave] = valor
                }
            }
        }
        return resultado
    }

    /** Valor del preámbulo reconocido como un campo lógico, si existe. */
    fun delPreambulo(preambulo: Map<String, String>, campo: ImportField): String? =
        preambulo.entries.firstOrNull { (clave, _) ->
            ColumnMatcher.confianza(clave, campo) >= 80
        }?.value

    /**
     * Hojas cuyo nombre normalizado indica una parcela (p. ej. "parcela1"):
     * índice de hoja → número de parcela.
     */
    fun hojasQueParecenParcelas(hojas: List<HojaTabular>): Map<Int, Int> =
        hojas.flatMapIndexed { indice, hoja ->
            val nombre = ImportText.normalizar(hoja.nombre)
            // Anchored on the normalized name: "parcela007" gives 7, while "parcela1a" or five
            // digits do not match.
            val numero = Regex("^(?:parcela|plot|par|unidad|um|sitio)0*(\\d{1,4})$")
                .find(nombre)?.groupValues?.get(1)
                ?.toIntOrNull()
                ?: return@flatMapIndexed emptyList()
            // Sheet indices are unique keys, but several sheets may map to the same plot number.
            listOf(indice to numero)
        }.toMap()
}
