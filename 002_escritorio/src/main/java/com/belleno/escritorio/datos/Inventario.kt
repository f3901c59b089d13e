/*
 * Reads the .dbf tables of a folder through DbfReader and turns them into plain rows for display:
 * a summary per table, the field structure with a sample value from the first record, and the full
 * data as trimmed strings. Each function lists the folder itself and matches names ignoring case,
 * and the object holds no state, so calls can come in any order.
 */
package com.belleno.escritorio.datos

import com.talbetec.data.DbfReader
import java.io.File

/**
 * Lectura de las tablas `.dbf` de una carpeta de inventario forestal mediante [DbfReader].
 */
object Inventario {

    data class FilaTabla(
        val nombre: String,
        val filas: Int,
        val borradas: Int,
        val campos: Int,
        val primerosCampos: String,
        val legible: Boolean,
    )

    /** Resumen de cada `.dbf` de la carpeta del inventario, ordenados por nombre. */
    fun tablasDe(carpeta: File): List<FilaTabla> {
        if (!carpeta.isDirectory) return emptyList()
        /**
         * A file whose read throws or gives null still gets a row with zero counts and legible
         * false, so the result has one entry per .dbf file.
         */
        return carpeta.listFiles { f -> f.isFile && f.extension.equals("dbf", ignoreCase = true) }
            ?.sortedBy { it.name.lowercase() }
            ?.map { f ->
                val t = runCatching { DbfReader.leer(f) }.getOrNull()
                if (t == null) {
                    FilaTabla(f.name, 0, 0, 0, "", false)
                } else {
                    // Only the first six fields are shown as name(type); with eight fields the
                    // text ends in ", ..." after the sixth.
                    val muestra = t.campos.take(6).joinToString(", ") { "${it.nombre}(${it.tipo})" } +
                        if (t.campos.size > 6) ", ..." else ""
                    FilaTabla(f.name, t.filas.size, t.borradas, t.campos.size, muestra, true)
                }
            }
            ?: emptyList()
    }

    data class FilaCampo(
        val nombre: String,
        val tipo: String,
        val longitud: Int,
        val decimales: Int,
        val ejemplo: String,
    )

    /** Estructura de uno de los `.dbf` del inventario. */
    fun camposDe(carpeta: File, nombreTabla: String): List<FilaCampo> {
        /**
         * Accepts the table name with or without the .dbf extension; if several files match, the
         * first one listed is used.
         */
        val archivo = carpeta.listFiles { f ->
            f.isFile && (f.name.equals(nombreTabla, ignoreCase = true) ||
                f.name.equals("$nombreTabla.dbf", ignoreCase = true))
        }?.firstOrNull() ?: return emptyList()
        val tabla = DbfReader.leer(archivo) ?: return emptyList()
        /**
         * A table with no records gives an empty map, so every ejemplo comes out blank.
         */
        val primera = tabla.filas.firstOrNull().orEmpty()
        return tabla.campos.map {
            FilaCampo(it.nombre, it.tipo.toString(), it.longitud, it.decimales, primera[it.nombre].orEmpty().trim())
        }
    }

    data class Datos(
        val columnas: List<String>,
        val filas: List<List<String>>,
    )

    /** Datos completos de uno de los `.dbf`. */
    fun datosDe(carpeta: File, nombreArchivo: String): Datos? {
        val archivo = carpeta.listFiles { f ->
            f.isFile && f.name.equals(nombreArchivo, ignoreCase = true)
        }?.firstOrNull() ?: return null
        val tabla = DbfReader.leer(archivo) ?: return null
        val columnas = tabla.campos.map { it.nombre }
        /**
         * Each record becomes a list in the same order as columnas, with absent values turned to
         * empty and padding trimmed.
         */
        val filas = tabla.filas.map { reg -> columnas.map { col -> reg[col].orEmpty().trim() } }
        return Datos(columnas, filas)
    }

    /** Heurística: ¿esta carpeta contiene los cuatro `.dbf` de un inventario? */
    fun pareceInventario(carpeta: File): Boolean {
        // Names are lowercased so that, for example, ARBOLES.DBF still matches; a folder that
        // cannot be listed gives an empty set and so false.
        val nombres = carpeta.listFiles { f -> f.isFile }?.map { it.name.lowercase() }?.toSet().orEmpty()
        return listOf("ventas.dbf", "unidades.dbf", "especies.dbf", "arboles.dbf").all { it in nombres }
    }
}
