package com.talbetec.data.coordenadas

import com.talbetec.data.importer.HojaTabular
import com.talbetec.data.importer.ImportException
import com.talbetec.data.importer.TabularSource

object ImportadorDeCoordenadas {

    // Roles de columna que llevan coordenadas.
    private val COORDENADAS = setOf(
        RolDeColumna.X, RolDeColumna.Y, RolDeColumna.LATITUD,
        RolDeColumna.LONGITUD, RolDeColumna.COMBINADA,
    )

    // === Análisis ==========================================================

    fun analizar(
        bytes: ByteArray,
        nombreArchivo: String,
        contexto: ContextoDeCoordenadas = ContextoDeCoordenadas(),
        opciones: OpcionesDeCoordenadas = OpcionesDeCoordenadas(),
    ): AnalisisDeCoordenadas = analizar(TabularSource.leer(bytes, nombreArchivo), nombreArchivo, contexto, opciones)

    fun analizar(
        hojas: List<HojaTabular>,
        nombreArchivo: String,
        contexto: ContextoDeCoordenadas = ContextoDeCoordenadas(),
        opciones: OpcionesDeCoordenadas = OpcionesDeCoordenadas(),
    ): AnalisisDeCoordenadas {
        // Fails when every cell of every sheet is blank, which also guarantees the first{} below
        // finds a sheet.
        if (hojas.none { h -> h.filas.any { f -> f.any { it.isNotBlank() } } }) {
            throw ImportException("El archivo no contiene datos.")
        }
        val avisos = mutableListOf<Mensaje>()

        // Hoja y fila de encabezado.
        val detectado = buscarEncabezado(hojas, opciones.hoja)
        val hoja = when {
            // An explicit sheet index is clamped into range, not rejected.
            opciones.hoja != null -> opciones.hoja.coerceIn(0, hojas.lastIndex)
            detectado != null -> detectado.hoja
            else -> hojas.indices.first { h -> hojas[h].filas.any { f -> f.any { it.isNotBlank() } } }
        }
        val filaEncabezado = when {
            // -1 means the sheet has no header row.
            opciones.filaEncabezado != null -> opciones.filaEncabezado.coerceIn(-1, hojas[hoja].filas.lastIndex)
            // A detected header is used only if it lies on the chosen sheet.
            detectado != null && detectado.hoja == hoja -> detectado.fila
            else -> -1
        }
        val compatibles = hojasCompatibles(hojas, hoja, filaEncabezado)
        val hojasALeer = if (opciones.todasLasHojas && compatibles.size > 1) compatibles else listOf(hoja)

        val lecturas = hojasALeer.map { h ->
            val fila = when {
                h == hoja -> filaEncabezado
                else -> buscarEncabezado(hojas, h)?.fila ?: filaEncabezado
            }
            leerHoja(hojas[h], fila, contexto, opciones, multiHoja = hojasALeer.size > 1)
        }
        val principal = lecturas.first()
        lecturas.forEach { avisos += it.avisos }
        val puntos = lecturas.flatMap { it.puntos }
        val omitidas = lecturas.flatMap { it.omitidas }

        avisos += avisosDeLejania(puntos, contexto)

        val (sugerida, motivoGeometria) = geometriaSugerida(puntos, principal)
        val geometria = opciones.geometria ?: sugerida
        val nombreCapa = nombreDeCapa(hojas, hoja, nombreArchivo, hojasALeer.size > 1)
        val (elementosImportados, gruposOmitidos) = elementos(puntos, geometria, nombreCapa, principal)
        return AnalisisDeCoordenadas(
            hojas.map { it.nombre },
            hoja,
            compatibles,
            filaEncabezado,
            principal.encabezados,
            principal.columnas,
            principal.geograficas,
            principal.sistema,
            lecturas.any { it.necesitaSistema },
            sugerida,
            geometria,
            puntos,
            omitidas,
            avisos.distinct(),
            motivoGeometria,
            nombreCapa,
            elementosImportados,
            gruposOmitidos,
            opciones,
        )
    }

    // === Detección de encabezado y hojas ==================================

    /**
     * Puntaje de una fila como posible encabezado. 0 = no es un encabezado. Una fila cuyas celdas
     * son mayoritariamente números (una fila de datos) jamás puntúa.
     */
    internal fun puntajeDeEncabezado(fila: List<String>): Int {
        val celdas = fila.filter { it.isNotBlank() }
        if (celdas.isEmpty()) return 0
        // A row with more than half its non-blank cells parsing as coordinates is a data row. For
        // example, 3 of 5 numeric cells gives 6 > 5 and is rejected, while 2 of 4 gives 4 > 4 and
        // is kept.
        if (celdas.count { numeroDeCoordenada(it) != null } * 2 > celdas.size) return 0
        val roles = fila.map { ColumnasDeCoordenadas.candidatos(it).toSet() }
        fun hay(r: RolDeColumna): Boolean = roles.any { it.contains(r) }
        var p = 0
        if (hay(RolDeColumna.X) && hay(RolDeColumna.Y)) p += 10
        if (hay(RolDeColumna.LATITUD) && hay(RolDeColumna.LONGITUD)) p += 10
        // A combined column scores only when neither pair is present, and its 6 stays below a
        // pair's 10.
        if (p == 0 && hay(RolDeColumna.COMBINADA)) p += 6
        if (p == 0) return 0
        // Each extra role present adds 1. For example, X, Y, NOMBRE and ZONA score 10 + 2 = 12.
        p += listOf(
            RolDeColumna.NOMBRE, RolDeColumna.ZONA, RolDeColumna.GRUPO,
            RolDeColumna.ORDEN, RolDeColumna.ELEVACION, RolDeColumna.SISTEMA,
        ).count { hay(it) }
        return p
    }

    private fun buscarEncabezado(hojas: List<HojaTabular>, soloHoja: Int?): Encabezado? {
        val indices = soloHoja?.let { listOf(it.coerceIn(0, hojas.lastIndex)) } ?: hojas.indices.toList()
        var mejor: Encabezado? = null
        for (h in indices) {
            val filas = hojas[h].filas
            // Only the first 60 rows of each sheet are searched for a header.
            for (f in 0 until minOf(filas.size, 60)) {
                val p = puntajeDeEncabezado(filas[f])
                // Strict > means ties keep the earliest sheet and row.
                if (p > 0 && (mejor == null || p > mejor.puntaje)) mejor = Encabezado(h, f, p)
            }
        }
        return mejor
    }

    private fun hojasCompatibles(hojas: List<HojaTabular>, hoja: Int, fila: Int): List<Int> {
        // Without a header there is no signature to compare, so only the chosen sheet qualifies.
        if (fila < 0) return listOf(hoja)
        val propia = hojasCompatiblesFirma(hojas[hoja].filas[fila])
        return hojas.indices.filter { h ->
            if (h == hoja) true
            else {
                val e = buscarEncabezado(hojas, h)
                e != null && hojasCompatiblesFirma(hojas[h].filas[e.fila]) == propia
            }
        }
    }
}
