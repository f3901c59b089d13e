/*
 * Turns a pasted taper table into a list of ArbolSeccionado, and refuses the whole table rather
 * than guess at sections. leer first checks that quotes are balanced. It then runs
 * FlexibleForestImporter.analizar with the taper schema and requires explicit, unambiguous
 * columns. It rejects any content outside the header region or in columns with no mapped field,
 * and attaches unit conversions to the links before materializar builds the rows. Rows are then
 * grouped by tree number and checked tree by tree. Every failure goes through fallo, so the caller
 * either gets all trees or an ArgumentoInvalido.
 */
package com.talbetec.data.claude

import com.talbetec.calc.ArbolSeccionado
import com.talbetec.calc.SeccionFuste
import com.talbetec.data.importer.AnalisisImportacion
import com.talbetec.data.importer.EnlaceCampo
import com.talbetec.data.importer.FilaImportada
import com.talbetec.data.importer.FlexibleForestImporter
import com.talbetec.data.importer.ForestSchemas
import com.talbetec.data.importer.ImportAliases
import com.talbetec.data.importer.ImportField
import com.talbetec.data.importer.ImportText

/** Validación exacta para que Claude no reciba secciones reconstruidas por adivinación. */
object TablaDeAhusamientoParaClaude {
    /**
     * Per-tree attributes that may repeat on every section row; unicoTexto and unicoNumero require
     * them to agree across a tree's rows.
     */
    private val metadatos = listOf(
        ImportField.ESPECIE, ImportField.NOMBRE_CIENTIFICO, ImportField.NOMBRE_COMUN,
        ImportField.CODIGO_ESPECIE, ImportField.DAP, ImportField.ALTURA, ImportField.ALTURA_TOCON
    )
    /**
     * Every field whose column may hold content; a non-blank cell in a column mapped to any other
     * field, or to none, aborts the read.
     */
    private val admitidos = metadatos.toSet() + setOf(
        ImportField.NUMERO_ARBOL, ImportField.ALTURA_SECCION, ImportField.DIAMETRO_SECCION,
        ImportField.CORTEZA
    )

    /**
     * cortezaPorDefecto applies when a row's bark cell is blank, and toconPorDefecto applies when
     * no row of a tree gives a stump height.
     */
    fun leer(
        texto: String,
        nombre: String,
        cortezaPorDefecto: Boolean,
        toconPorDefecto: Double
    ): List<ArbolSeccionado> {
        // A doubled quote inside a quoted cell is an escaped quote and is skipped as a pair, so
        // "a""b" opens once, skips the pair and closes, leaving the text balanced.
        var dentroDeComillas = false
        var i = 0
        while (i < texto.length) {
            if (texto[i] == '"') {
                if (dentroDeComillas && i + 1 < texto.length && texto[i + 1] == '"') i++ else dentroDeComillas = !dentroDeComillas
            }
            i++
        }
        if (dentroDeComillas) fallo("Hay una celda entre comillas sin cerrar")
        // The importer's IllegalArgumentException is rethrown through fallo so callers see one
        // exception type with the common prefix.
        val analisis = try {
            FlexibleForestImporter.analizar(texto.toByteArray(Charsets.UTF_8), nombre, ForestSchemas.ahusamiento)
        } catch (e: IllegalArgumentException) {
            fallo(e.message ?: "No se pudo interpretar la tabla")
        }
        listOf(ImportField.NUMERO_ARBOL, ImportField.ALTURA_SECCION, ImportField.DIAMETRO_SECCION)
            .forEach { campo ->
                val enlace = analisis.enlace(campo)
                    ?: fallo("Falta una columna explícita de ${campo.etiqueta}; no se infieren secciones")
                if (enlace.ambiguo) {
                    fallo("Hay más de una columna posible de ${campo.etiqueta}; deja solo la columna correcta")
                }
            }
        // Ambiguity is rejected for every mapped field, not only the three required ones checked
        // above.
        analisis.enlaces.values.firstOrNull { it.ambiguo }?.let {
            fallo("Hay más de una columna posible de ${it.campo.etiqueta}; deja solo la columna correcta")
        }
        // The header row is exempt; any non-blank row above it or at or after filaFinExclusiva
        // means a second table or stray notes.
        analisis.filasDeLaHoja.forEachIndexed { fila, valores ->
            if (fila != analisis.region.filaEncabezado &&
                (fila < analisis.region.filaEncabezado || fila >= analisis.region.filaFinExclusiva)
            ) {
                if (valores.any { it.isNotBlank() }) fallo("Fila ${fila + 1}: hay contenido fuera de la tabla; envía una sola tabla con encabezado")
            }
        }
        // A column with no link looks up null, whose campo is not in admitidos, so its content
        // fails too.
        val enlacesPorColumna = analisis.enlaces.values.associateBy { it.columna }
        analisis.filasCrudas.forEachIndexed { indice, valores ->
            if (valores.all { it.isBlank() }) return@forEachIndexed
            valores.forEachIndexed { columna, celda ->
                if (celda.isNotBlank() && enlacesPorColumna[columna]?.campo !in admitidos) {
                    val encabezado = analisis.region.encabezados.getOrNull(columna) ?: "${columna + 1}"
                    fallo("Fila ${analisis.numerosFila[indice]}: la columna '$encabezado' no tiene destino en ahusamiento; no se descartó su contenido")
                }
            }
        }
        // The bark column's own header decides later whether true/false values mean with or
        // without bark.
        val codigo = analisis.enlace(ImportField.CORTEZA)?.encabezado.orEmpty()
        val enlaces = analisis.enlaces.mapValues { (campo, enlace) ->
            if (campo in setOf(ImportField.ALTURA_SECCION, ImportField.DIAMETRO_SECCION, ImportField.ALTURA_TOCON)) enlace.copy(conversion = conversion(campo, enlace.encabezado)) else enlace
        }
        // materializar runs on a copy, so analisis keeps the unconverted links.
        val importacion = FlexibleForestImporter.materializar(analisis.copy(enlaces = enlaces))
        if (importacion.problemas.isNotEmpty()) fallo(importacion.problemas.take(10).joinToString("; "))
        // Each non-blank raw row must come back as exactly one imported row; a smaller count means
        // the importer dropped something silently.
        val esperadas = analisis.filasCrudas.count { fila -> fila.any { it.isNotBlank() } }
        if (importacion.filas.size != esperadas) fallo("La tabla contiene filas no interpretadas; revisa sus encabezados y datos")
        // Grouping is by the tree number's text, so one tree's rows need not be contiguous.
        val grupos = importacion.filas.groupBy { it.texto(ImportField.NUMERO_ARBOL) }
        if (importacion.filas.isEmpty()) fallo("La tabla no contiene rodajas")
        if (grupos.size > 200) fallo("Divide la tabla en lotes de hasta 200 árboles")
        return grupos.map { (numero, filas) ->
            if (numero.isBlank() || numero.length > 120) fallo("El ID del árbol debe tener entre 1 y 120 caracteres")
            if (filas.size > 1000) fallo("$numero: máximo 1000 secciones por árbol")
            val atributos = metadatos.filterNot { it.numerico }
                .associateWith { unicoTexto(numero, filas, it) }
            // Species comes from the first field in ImportAliases.prioridadEspecie that has a
            // non-blank value.
            val especie = ImportAliases.prioridadEspecie.firstNotNullOfOrNull {
                atributos[it]?.takeIf(String::isNotBlank)
            } ?: fallo("$numero: falta especie")
            val dap = unicoNumero(numero, filas, ImportField.DAP)
                ?: fallo("$numero: falta DAP explícito")
            val altura = unicoNumero(numero, filas, ImportField.ALTURA)
                ?: fallo("$numero: falta altura total explícita")
            val tocon = unicoNumero(numero, filas, ImportField.ALTURA_TOCON) ?: toconPorDefecto
            if (dap !in 0.01..500.0 || altura !in 0.01..150.0) fallo("$numero: DAP o altura total fuera de rango")
            // For example, a total height of 12 and a stump of 12 fails, because the stump must
            // lie strictly below the top.
            if (!tocon.isFinite() || tocon < 0.0 || tocon >= altura) fallo("$numero: el tocón debe ser menor que la altura total")
            val rodajas = filas.map { fila ->
                val h = fila.numero(ImportField.ALTURA_SECCION)
                    ?: fallo("Fila ${fila.numeroFila}: falta altura de sección")
                val d = fila.numero(ImportField.DIAMETRO_SECCION)
                    ?: fallo("Fila ${fila.numeroFila}: falta diámetro de sección")
                // A section may sit exactly at ground level or at the total height; diameters are
                // bounded at 500 like DAP.
                if (!h.isFinite() || h < 0.0 || h > altura || !d.isFinite() || d < 0.0 || d > 500.0) {
                    fallo("Fila ${fila.numeroFila}: rodaja fuera de altura o diámetro válido")
                }
                SeccionFuste(h, d, corteza(fila, codigo, cortezaPorDefecto))
            }
            // The key is the height together with the bark flag, so one height may appear once
            // with bark and once without.
            if (rodajas.groupBy { it.alturaM to it.conCorteza }.any { it.value.size > 1 }) {
                fallo("$numero: dos rodajas a la misma altura y tipo de corteza")
            }
            ArbolSeccionado(numero, especie, dap, altura, tocon, rodajas, atributos[ImportField.CODIGO_ESPECIE].orEmpty())
        }
    }

    /**
     * Species code is compared exactly and other text fields ignore case, so "Pinus" and "pinus"
     * agree and "Pinus" is returned; with no values it returns an empty string.
     */
    private fun unicoTexto(id: String, filas: List<FilaImportada>, campo: ImportField): String {
        val valores = filas.map { it.texto(campo) }.filter(String::isNotBlank)
        if (valores.map { if (campo == ImportField.CODIGO_ESPECIE) it else it.lowercase() }.distinct().size > 1) {
            fallo("$id: ${campo.etiqueta} contradictorio entre filas")
        }
        return valores.firstOrNull().orEmpty()
    }

    /**
     * Returns null when no row has the value, and fails when rows give two different numbers.
     */
    private fun unicoNumero(id: String, filas: List<FilaImportada>, campo: ImportField): Double? {
        val valores = filas.mapNotNull { it.numero(campo) }.distinct()
        if (valores.size > 1) fallo("$id: ${campo.etiqueta} contradictorio entre filas")
        return valores.singleOrNull()
    }

    /**
     * Known words map directly to a bark flag; plain booleans are read relative to the column
     * header.
     */
    private fun corteza(fila: FilaImportada, codigo: String, porDefecto: Boolean): Boolean {
        val bruto = fila.texto(ImportField.CORTEZA)
        if (bruto.isBlank()) return porDefecto
        val texto = ImportText.normalizar(bruto)
        // When the header normalizes to "sincorteza" or "underbark", the booleans invert, so "1"
        // in that column means without bark.
        val codigoSinCorteza = ImportText.normalizar(codigo) in setOf("sincorteza", "underbark")
        return when (texto) {
            "withbark", "over", "overbark", "con", "concorteza", "cc" -> true
            "underbark", "under", "sin", "sincorteza", "sc", "descortezada", "descortezado" -> false
            // Los valores booleanos se invierten si la columna se llama "sin corteza"
            "true", "si", "1", "verdadero" -> !codigoSinCorteza
            "false", "no", "0", "falso" -> codigoSinCorteza
            else -> fallo("Fila ${fila.numeroFila}: corteza '$bruto' no reconocida; usa con/sin, true/false o 1/0")
        }
    }

    /**
     * The unit is taken from a trailing "(unit)" or from a suffix after an underscore, space or
     * hyphen. An unknown unit fails only in the parenthesized form; a header like "Altura seccion"
     * just yields no conversion. "Diametro (mm)" gives 0.001 m times 100, a factor of 0.1 to
     * centimetres, and a height header in m gives factor 1.0 and so returns null.
     */
    private fun conversion(campo: ImportField, encabezado: String): ImportText.Conversion? {
        val unidad = Regex("(?:\\(([A-Za-z]+)\\)|[_\\s-]([A-Za-z]+))\\s*$")
            .find(encabezado)?.groupValues?.let { it[1].ifBlank { it[2] }.lowercase() }
            ?: return null
        if (unidad !in setOf("m", "cm", "mm", "ft", "feet", "foot", "pie", "pies", "in", "inch", "inches", "pulg", "pulgada", "pulgadas")) {
            if (Regex("\\(([A-Za-z]+)\\)\\s*$").containsMatchIn(encabezado)) {
                fallo("Unidad '$unidad' no admitida en '$encabezado'; usa m, cm, mm, ft o in")
            }
            return null
        }
        // All remaining accepted units are the inch spellings, at 0.0254 m.
        val metros = when (unidad) {
            "m" -> 1.0; "cm" -> .01; "mm" -> .001; "ft", "feet", "foot", "pie", "pies" -> .3048
            else -> .0254
        }
        // Diameters are converted to centimetres and heights to metres.
        val factor = if (campo == ImportField.DIAMETRO_SECCION) metros * 100.0 else metros
        if (factor == 1.0) return null
        return ImportText.Conversion(factor, "$unidad → ${if (campo == ImportField.DIAMETRO_SECCION) "cm" else "m"}")
    }

    /**
     * The Nothing return type lets fallo end elvis chains and when branches.
     */
    private fun fallo(motivo: String): Nothing =
        throw ArgumentoInvalido("Revisa la tabla; no se guardó nada: $motivo")
}
