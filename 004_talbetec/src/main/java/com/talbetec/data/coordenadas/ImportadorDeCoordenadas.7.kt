package com.talbetec.data.coordenadas

import com.talbetec.data.importer.ImportText
import kotlin.math.abs

// This file shows part 7 of the object ImportadorDeCoordenadas. It holds the column
// helpers, the combined coordinate types, and the header, row and reading holders.
// Members declared in other parts and used here:
//   fun numeroDeCoordenada(texto: String): Double?
//   private fun letraSola(encabezados: List<String>, i: Int): Boolean
//   fun vuelveAlInicio(lista: List<PuntoImportado>): Boolean
object ImportadorDeCoordenadas {

    /**
     * Una columna sirve como X/Y si es numérica en al menos la mitad de sus celdas y, cuando su
     * cabecera es una letra sola, o sus valores son grandes o la letra es "x" / "y".
     */
    private fun aceptaXY(columnas: List<Columna>, encabezados: List<String>, i: Int): Boolean =
        columnas[i].tasaNumerica >= 0.5 &&
            (!letraSola(encabezados, i) ||
                abs(columnas[i].mediana ?: 0.0) >= 1000.0 ||
                ColumnasDeCoordenadas.palabras(encabezados[i]).first() in setOf("x", "y"))

    /**
     * A column with no numeric cells counts as 0.0. mediana takes the upper middle value for even
     * counts, so [1, 2, 3, 4] gives 3.
     */
    private fun med(columnas: List<Columna>, i: Int): Double = columnas[i].mediana ?: 0.0

    /** Alguna celda lleva decimales, el símbolo de grado o letras. */
    private fun pareceGrado(columnas: List<Columna>, i: Int): Boolean =
        columnas[i].llenos.any { celda ->
            '.' in celda || ',' in celda || '°' in celda || celda.any { it.isLetter() }
        }

    /** El texto de la celda del rol en la fila, o null si no hay columna o está vacía. */
    private fun celda(roles: Map<RolDeColumna, Int>, f: FilaDeDatos, rol: RolDeColumna): String? =
        roles[rol]
            ?.let { f.celdas.getOrElse(it) { "" }.trim() }
            ?.takeIf { it.isNotEmpty() }

    /**
     * Fewer than four points is never treated as closed, whatever vuelveAlInicio returns. A closed
     * list repeats its first point at the end.
     */
    private fun cerrado(lista: List<PuntoImportado>): Boolean =
        lista.size >= 4 && vuelveAlInicio(lista)

    /**
     * Resume una columna. Sobre estos números se apoya la decisión del tipo de la tabla.
     */
    private class Columna(valores: List<String>) {
        /** Celdas no vacías ni ausentes. */
        val llenos = valores.map { it.trim() }.filter { it.isNotEmpty() && !ImportText.esAusente(it) }
        /** De ellas, las que se leen como número. */
        val numeros = llenos.mapNotNull { ImportadorDeCoordenadas.numeroDeCoordenada(it) }

        /** Qué tanto de la columna es un número. */
        val tasaNumerica = if (llenos.isEmpty()) 0.0 else numeros.size.toDouble() / llenos.size

        /** El valor central. */
        val mediana = numeros.sorted().let { if (it.isEmpty()) null else it[it.size / 2] }

        /** Las celdas que se leen como grados. */
        val grados = llenos.mapNotNull { LectorDeGrados.leer(it) }

        // Share of filled cells that LectorDeGrados reads, so 3 readable cells out of 4 gives
        // 0.75. An empty column gives 0.0 instead of dividing by zero.
        val tasaGrados = if (llenos.isEmpty()) 0.0 else grados.size.toDouble() / llenos.size

        /** Qué tanto trae una zona UTM. */
        val tasaZona = if (llenos.isEmpty()) 0.0
        else llenos.count { SistemaEnTexto.zonaDeCelda(it) != null }.toDouble() / llenos.size.toDouble()

        /** Valores distintos. */
        val distintos = llenos.toSet().size
    }

    /** Coordenadas leídas de una sola celda: X/Y, geográficas o UTM. */
    sealed class Combinada {
        /**
         * A plain pair with no zone or system of its own.
         */
        data class XY(val x: Double, val y: Double) : Combinada()
        data class Geo(
            val lat: Double,
            val lon: Double,
            val conSignoLat: Boolean,
            val conSignoLon: Boolean,
        ) : Combinada()
        /**
         * Unlike XY, the zone travels with the values because it was read from the same cell.
         */
        data class Utm(val zona: SistemaEnTexto.Zona, val x: Double, val y: Double) : Combinada()
    }

    private data class Encabezado(val hoja: Int, val fila: Int, val puntaje: Int)

    /** Una fila de datos con su índice, sus celdas y su bloque. */
    private class FilaDeDatos(val indice: Int, val celdas: List<String>, val bloque: String?)

    private class Lectura(
        val encabezados: List<String>,
        val columnas: Map<RolDeColumna, Int>,
        val geograficas: Boolean,
        val sistema: SistemaDetectado?,
        val necesitaSistema: Boolean,
        val puntos: List<PuntoImportado>,
        val omitidas: List<FilaOmitida>,
        val avisos: List<Mensaje>,
        val gruposPorBloque: Boolean,
        val tituloDeGrupo: String?,
    )
}
