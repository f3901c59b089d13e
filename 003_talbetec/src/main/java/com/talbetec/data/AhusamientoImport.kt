package com.talbetec.data

import com.talbetec.calc.ArbolSeccionado
import com.talbetec.calc.SeccionFuste
import com.talbetec.data.importer.AnalisisImportacion
import com.talbetec.data.importer.FilaImportada
import com.talbetec.data.importer.FlexibleForestImporter
import com.talbetec.data.importer.ForestSchemas
import com.talbetec.data.importer.HojaTabular
import com.talbetec.data.importer.ImportAliases
import com.talbetec.data.importer.ImportField
import com.talbetec.data.importer.ImportText
import com.talbetec.data.importer.ProblemaFila
import com.talbetec.data.importer.TabularSource

import kotlin.math.abs

/**
 * Importador de ahusamiento (diametría escalonada) desde planillas.
 *
 * Las mediciones de ahusamiento miden el diámetro a varios niveles de un tronco. En una planilla
 * eso aparece de dos formas, y aquí se aceptan las dos:
 *
 *  - **Formato largo:** una fila por sección, con las columnas del importador genérico (número de
 *    árbol, especie, altura, altura de tocón, corteza, altura de la sección y diámetro).
 *  - **Formato ancho:** una fila por árbol y una columna por altura. La altura de cada sección se
 *    lee en el encabezado de su columna y el diámetro en la celda.
 *
 * Cuando no hay DAP por árbol se recupera de la sección de 1,30 m. Si esa altura no se midió, el
 * diámetro se **interpola** entre las dos secciones que la rodean, y la importación lo avisa en
 * sus notas.
 */
object AhusamientoImport {

    /** Altura a la que se mide el DAP, y la tolerancia para tomar una sección como la del pecho. */
    private const val ALTURA_PECHO_M = 1.30
    /**
     * A section between 1.15 and 1.45 m is taken as breast height and its diameter is used
     * unchanged.
     */
    private const val TOLERANCIA_PECHO_M = 0.15

    /** Tocón por defecto cuando la planilla no lo trae: 30 cm. */
    private const val TOCON_POR_DEFECTO_M = 0.30

    /** Un encabezado cuyo número supera esto no se toma como altura de sección. */
    private const val ALTURA_MAXIMA_M = 150.0

    /** Para reconocer el formato ancho alcanza con que al menos tres columnas sean alturas. */
    private const val MIN_COLUMNAS_ANCHO = 3

    /** Hasta qué fila se sigue buscando un encabezado de alturas. */
    private const val MAX_FILAS_BUSCANDO_ENCABEZADO = 12

    /** Con menos de dos árboles no se puede inferir qué columna crece y cuál decrece: se necesita
     * al menos un par de perfiles para ver el comportamiento de cada una. */
    private const val MIN_ARBOLES_PARA_INFERIR = 2

    /** Fracción mínima de filas con valor numérico para que una columna sin rotular sea candidata. */
    private const val FRACCION_NUMERICA = 0.8

    /**
     * Analiza el archivo con el importador genérico usando el esquema de ahusamiento.
     */
    fun analizar(bytes: ByteArray, nombreArchivo: String): AnalisisImportacion =
        FlexibleForestImporter.analizar(bytes, nombreArchivo, ForestSchemas.ahusamiento)

    /**
     * Lee el archivo en el formato que tenga, probando primero el ancho: si en las primeras filas
     * aparece una fila con tres o más encabezados que son alturas, se toma esa hoja entera como
     * una fila por árbol. Si no, se lee en formato largo, por sección.
     */
    fun leer(bytes: ByteArray, nombreArchivo: String, conCorteza: Boolean = true): Resultado {
        // A file that cannot be read as sheets does not fail here; it falls through to the
        // long-format analysis.
        val hojas = runCatching { TabularSource.leer(bytes, nombreArchivo) }.getOrDefault(emptyList())
        for (hoja in hojas) {
            val ancho = detectarAncho(hoja) ?: continue
            return construirAncho(hoja, ancho, conCorteza)
        }
        return construir(analizar(bytes, nombreArchivo), conCorteza = conCorteza)
    }

    /**
     * Agrupa las filas por árbol y arma los árboles con sus secciones (formato largo). Las filas
     * que no pueden importarse —sin DAP, sin altura total o con menos de dos secciones útiles—
     * quedan como problemas y no como árboles rotos.
     *
     * Primero [FlexibleForestImporter.materializar] separa el archivo en filas de datos y problemas
     * de lectura según el mapeo; desde ahí se arman los árboles.
     *
     * Cuando las columnas de sección no traen el nombre rotulado, no se detectan por alias: ahí se
     * infiere cuál crece con la altura y cuál decrece con el diámetro, y se le avisa al usuario.
     */
    fun construir(
        analisis: AnalisisImportacion,
        mapeo: Map<ImportField, Int> = emptyMap(),
        conCorteza: Boolean = true,
    ): Resultado {
        val materia = FlexibleForestImporter.materializar(analisis, mapeo)
        val problemas = materia.problemas.toMutableList()
        val notas = mutableListOf<String>()
        val filas = materia.filas
        if (filas.isEmpty()) return Resultado(materia.analisis, emptyList(), problemas, materia.filasAnalizadas, Formato.LARGO, notas)
        return construirLargo(materia.analisis, filas, conCorteza, problemas, materia.filasAnalizadas, notas)
    }

    /** Arma los árboles del formato largo a partir de las filas ya materializadas. */
    private fun construirLargo(
        analisis: AnalisisImportacion,
        filas: List<FilaImportada>,
        conCorteza: Boolean,
        problemas: MutableList<ProblemaFila>,
        filasAnalizadas: Int,
        notas: MutableList<String>,
    ): Resultado {
        // All rows without a tree number fall into one "SIN-ID" group and are built as a single
        // tree.
        val porArbol = filas.groupBy { it.texto(ImportField.NUMERO_ARBOL).trim().ifBlank { "SIN-ID" } }

        // Si las columnas de sección no tenían encabezado reconocible, hay que mirar los números.
        // Solo vale la pena si el importador no las enlazó por su nombre.
        val enlaceAltura = analisis.tiene(ImportField.ALTURA_SECCION)
        val enlaceDiametro = analisis.tiene(ImportField.DIAMETRO_SECCION)
        // Inference runs when either field lacks a linked column, not only when both do.
        val inferidas = if (enlaceAltura && enlaceDiametro) null
        else inferirPorEstructura(porArbol.values.toList())
        if (inferidas != null) {
            notas += "Las columnas de sección no venían rotuladas. Se reconocieron por su " +
                "comportamiento: «${inferidas.altura}» sube dentro de cada árbol y «${inferidas.diametro}» baja."
        }

        val arboles = mutableListOf<ArbolSeccionado>()
        for ((id, delArbol) in porArbol) {
            fun alturaDe(fila: FilaImportada) = fila.numero(ImportField.ALTURA_SECCION)
                ?: inferidas?.let { ImportText.numero(fila.extras[it.altura].orEmpty()) }
            fun diametroDe(fila: FilaImportada) = fila.numero(ImportField.DIAMETRO_SECCION)
                ?: inferidas?.let { ImportText.numero(fila.extras[it.diametro].orEmpty()) }

            // Se ordenan por altura y se descartan las secciones repetidas a la misma altura (al centímetro).
            val secciones = delArbol.mapNotNull { fila ->
                val h = alturaDe(fila) ?: return@mapNotNull null
                val d = diametroDe(fila) ?: return@mapNotNull null
                // A section at height 0 is kept; only negative heights and non-positive diameters
                // are dropped.
                if (h < 0.0 || d <= 0.0) null else SeccionFuste(h, d, cortezaDe(fila, conCorteza))
            }.sortedBy { it.alturaM }.distinctBy { Math.round(it.alturaM * 100) }
            if (secciones.size < 2) {
                // The problem is reported against the first row of the group.
                problemas += ProblemaFila(delArbol.first().numeroFila, id, "Menos de dos secciones utilizables.")
                continue
            }

            // La altura es obligatoria: la curva normaliza h/H y sin H no hay nada que ajustar.
            val alturaTotal = delArbol.firstNotNullOfOrNull { f ->
                f.numero(ImportField.ALTURA)?.takeIf { it > ALTURA_PECHO_M }
            }
            // Total height must exceed 1.30 m in at least one row of the tree; otherwise the tree
            // ends here.
            if (alturaTotal == null) {
                problemas += ProblemaFila(
                    delArbol.first().numeroFila, id,
                    "Sin altura total del árbol. La curva usa h/H y no puede calcularse sin ella.",
                )
                continue
            }

            // The first positive DAP found in any row of the tree wins; later rows are not
            // compared.
            val dap = delArbol.firstNotNullOfOrNull { f -> f.numero(ImportField.DAP)?.takeIf { it > 0 } }
                ?: dapDesdeSecciones(secciones)
            if (dap == null) {
                problemas += ProblemaFila(
                    delArbol.first().numeroFila, id,
                    "Sin DAP y sin ninguna sección que llegue a 1,30 m para deducirlo.",
                )
                continue
            }

            val especie = delArbol.first().especie()
            val tocon = delArbol.firstNotNullOfOrNull { f ->
                f.numero(ImportField.ALTURA_TOCON)?.takeIf { it >= 0 }
            } ?: TOCON_POR_DEFECTO_M

            arboles += ArbolSeccionado(
                id,
                especie,
                dap,
                alturaTotal,
                tocon,
                // Las secciones por encima de la altura total no entran al ajuste: h/H mayor que 1
                // no significa nada.
                secciones.filter { it.alturaM < alturaTotal },
                delArbol.first().texto(ImportField.CODIGO_ESPECIE).trim(),
            )
        }
        // Aviso cuando ninguna fila del archivo trae DAP: se dedujo de las secciones.
        val sinDapMedido = arboles.count { filas.none { it.tiene(ImportField.DAP) } }
        if (sinDapMedido > 0) {
            notas += "El archivo no trae columna de DAP. Se tomó de la sección de 1,30 m, " +
                "interpolando entre las dos que la rodean cuando no había una exacta."
        }
        return Resultado(analisis, arboles, problemas, filasAnalizadas, Formato.LARGO, notas)
    }

    /**
     * El diámetro a 1,30 m deducido de las secciones. Se toma si hay una sección a la altura del
     * pecho (con tolerancia); si no, se interpola entre las dos secciones que la rodean. Si no hay
     * secciones a ambos lados no hay de dónde sacarlo.
     */
    internal fun dapDesdeSecciones(secciones: List<SeccionFuste>): Double? {
        val exacta = secciones.minByOrNull { abs(it.alturaM - ALTURA_PECHO_M) }
        if (exacta != null && abs(exacta.alturaM - ALTURA_PECHO_M) <= TOLERANCIA_PECHO_M) {
            return exacta.diametroCm
        }
        // Relies on the sections being sorted ascending by height: the last one at or below 1.30
        // and the first one at or above it are the neighbours. Both callers sort before calling.
        val abajo = secciones.lastOrNull { it.alturaM <= ALTURA_PECHO_M } ?: return null
        val arriba = secciones.firstOrNull { it.alturaM >= ALTURA_PECHO_M } ?: return null
        val tramo = arriba.alturaM - abajo.alturaM
        // Avoids dividing by zero when both neighbours sit at the same height.
        if (tramo <= 0.0) return abajo.diametroCm
        // Sections at 1.00 m (30 cm) and 2.00 m (26 cm): the nearer one is 0.30 m away, beyond the
        // tolerance, so t = 0.3 and the result is 30 + 0.3 × (26 − 30) = 28.8 cm.
        val t = (ALTURA_PECHO_M - abajo.alturaM) / tramo
        return abajo.diametroCm + t * (arriba.diametroCm - abajo.diametroCm)
    }

    /**
     * Busca entre las columnas no rotuladas un par altura/diámetro por su forma: la que sube
     * dentro de cada árbol es la altura y la que baja, el diámetro. Exige al menos dos árboles
     * con tres o más filas para no sacar conclusiones de un solo perfil.
     */
    private fun inferirPorEstructura(porArbol: List<List<FilaImportada>>): Inferidas? {
        val columnas = porArbol.flatten().flatMap { it.extras.keys }.distinct()
        val candidatas = columnas.filter { columna ->
            val valores = porArbol.flatten().mapNotNull { ImportText.numero(it.extras[columna].orEmpty()) }
            // The fraction is taken over all rows of all trees, not per tree. With 20 rows, a
            // column needs at least 16 numeric cells.
            valores.size >= porArbol.flatten().size * FRACCION_NUMERICA
        }
        if (candidatas.size < 2) return null
        // Trees with fewer than three rows get no vote, but their rows still count toward the 80%
        // threshold.
        val conVarias = porArbol.filter { it.size >= 3 }
        if (conVarias.size < MIN_ARBOLES_PARA_INFERIR) return null

        val sube = HashMap<String, Int>()
        val baja = HashMap<String, Int>()
        for (columna in candidatas) {
            for (arbol in conVarias) {
                val v = arbol.map { ImportText.numero(it.extras[columna].orEmpty()) }
                // One blank or non-numeric cell drops this tree from the vote for this column
                // only. It does not count against the column.
                if (v.any { it == null }) continue
                val n = v.filterNotNull()
                // The profile follows row order within the tree, not sorted height. A constant
                // column counts as neither rising nor falling, because the last value must differ
                // strictly from the first.
                if (creciente(n)) sube[columna] = (sube[columna] ?: 0) + 1
                if (decreciente(n)) baja[columna] = (baja[columna] ?: 0) + 1
            }
        }
        // Tiene que verse al menos en la mayoría de los árboles evaluados, no en uno solo.
        val mayoria = conVarias.size / 2 + 1
        val altura = sube.filterValues { it >= mayoria }.maxByOrNull { it.value }?.key ?: return null
        // The diameter must come from a different column than the height, so one column never
        // fills both roles.
        val diametro = baja.filterKeys { it != altura }.filterValues { it >= mayoria }
            .maxByOrNull { it.value }?.key ?: return null
        return Inferidas(altura, diametro)
    }

    /**
     * Non-decreasing with a strict difference between the ends: [1, 1, 2] rises and [1, 1, 1] does
     * not.
     */
    private fun creciente(v: List<Double>): Boolean =
        v.zipWithNext().all { (a, b) -> b >= a } && v.last() > v.first()

    private fun decreciente(v: List<Double>): Boolean =
        v.zipWithNext().all { (a, b) -> b <= a } && v.last() < v.first()

    // ---- Formato ancho: una columna por altura ---------------------------------------------

    /**
     * Mira las primeras filas de la hoja en busca de una que tenga al menos tres encabezados que
     * sean alturas crecientes (`0,30`, `0,50`, `0,70`, `1,30`, …). Esa es la fila de encabezado
     * del formato ancho: cada altura tiene su columna y cada fila de abajo es un árbol.
     */
    private fun detectarAncho(hoja: HojaTabular): Ancho? {
        for ((indice, fila) in hoja.filas.withIndex()) {
            // Rows 0 to 12 are inspected, thirteen in all. A header further down is never found,
            // and the long format is used.
            if (indice > MAX_FILAS_BUSCANDO_ENCABEZADO) return null
            if (fila.all { it.isBlank() }) continue
            val alturas = fila.mapIndexedNotNull { columna, texto ->
                alturaDeEncabezado(texto)?.let { columna to it }
            }
            if (alturas.size < MIN_COLUMNAS_ANCHO) continue
            // La lista de alturas debe ser estrictamente creciente: una planilla que repita 1,30
            // no es una fila de alturas, es otra cosa
            if (alturas.zipWithNext().any { (a, b) -> b.second <= a.second }) continue

            // Los demás campos se buscan solo entre las columnas que no son alturas y no están vacías.
            val otras = fila.indices.filterNot { c -> alturas.any { it.first == c } }.filter { fila[it].isNotBlank() }
            // A row made only of heights has nowhere to take the tree id from, so it is not
            // treated as a header.
            if (otras.isEmpty()) continue

            return Ancho(
                filaEncabezado = indice,
                alturas = alturas,
                columnaId = buscarColumna(otras, fila, ImportField.NUMERO_ARBOL) ?: otras.first(),
                columnaEspecie = buscarColumna(otras, fila, ImportField.ESPECIE) ?: buscarColumna(otras, fila, ImportField.NOMBRE_CIENTIFICO),
                columnaCodigo = buscarColumna(otras, fila, ImportField.CODIGO_ESPECIE),
                columnaDap = buscarColumna(otras, fila, ImportField.DAP),
                columnaAlturaTotal = buscarColumna(otras, fila, ImportField.ALTURA),
                columnaTocon = buscarColumna(otras, fila, ImportField.ALTURA_TOCON),
                columnaCorteza = buscarColumna(otras, fila, ImportField.CORTEZA),
            )
        }
        return null
    }

    /**
     * Construye los árboles desde el formato ancho: una fila por árbol, cada celda numérica de las
     * columnas de altura es una sección. Se aplica la misma validación que en el formato largo
     * (altura total obligatoria, DAP con respaldo en la sección de pecho, mínimo de dos secciones).
     */
    private fun construirAncho(hoja: HojaTabular, ancho: Ancho, conCorteza: Boolean): Resultado {
        val problemas = mutableListOf<ProblemaFila>()
        val arboles = mutableListOf<ArbolSeccionado>()
        var analizadas = 0
        val notas = mutableListOf(
            "El archivo trae una columna por altura de medición (${ancho.alturas.size} alturas). " +
                "Cada fila se leyó como un árbol completo.",
        )

        for ((indice, fila) in hoja.filas.withIndex()) {
            if (indice <= ancho.filaEncabezado) continue
            if (fila.all { it.isBlank() }) continue
            analizadas++

            val id = ancho.columnaId.celda(fila).ifBlank { "A${indice}" }
            // One bark value per row applies to every section of that tree.
            val corteza = ancho.columnaCorteza?.let { cortezaDeTexto(it.celda(fila), conCorteza) } ?: conCorteza

            val seccionesSinOrdenar = ancho.alturas.mapNotNull { (columna, altura) ->
                val d = ImportText.numero(fila.getOrNull(columna).orEmpty()) ?: return@mapNotNull null
                if (d <= 0.0) null else SeccionFuste(altura, d, corteza)
            }
            // Sorting keeps the ascending order that dapDesdeSecciones relies on.
            val secciones = seccionesSinOrdenar.sortedBy { it.alturaM }

            if (secciones.size < 2) {
                // La fila tenía datos pero no alcanzan: se anota como problema en lugar de ignorarla.
                problemas += ProblemaFila(
                    indice + 1, id, "Menos de dos secciones utilizables.",
                )
                continue
            }

            val alturaTotal = ImportText.numero(ancho.columnaAlturaTotal.celda(fila))
                ?.takeIf { it > ALTURA_PECHO_M }
            if (alturaTotal == null) {
                problemas += ProblemaFila(
                    indice + 1, id,
                    "Sin altura total del árbol. La curva usa h/H y no puede calcularse sin ella.",
                )
                continue
            }

            val dap = ImportText.numero(ancho.columnaDap.celda(fila))
                ?.takeIf { it > 0.0 }
                ?: dapDesdeSecciones(secciones)
            if (dap == null) {
                problemas += ProblemaFila(
                    indice + 1, id,
                    "Sin DAP y sin sección a 1,30 m para deducirlo.",
                )
                continue
            }

            arboles += ArbolSeccionado(
                id,
                ancho.columnaEspecie.celda(fila),
                dap,
                alturaTotal,
                ImportText.numero(ancho.columnaTocon.celda(fila)) ?: TOCON_POR_DEFECTO_M,
                // Las secciones por encima de la altura total no entran.
                secciones.filter { it.alturaM < alturaTotal },
                ancho.columnaCodigo.celda(fila),
            )
        }

        if (ancho.columnaDap == null) {
            notas += "El archivo no trae columna de DAP. Se tomó de la sección de 1,30 m, " +
                "interpolando entre las dos que la rodean cuando no había una exacta."
        }
        // The wide path has no analysis, so analisis is null.
        return Resultado(null, arboles, problemas, analizadas, Formato.ANCHO, notas)
    }

    /** La altura que dice un encabezado de columna (`0,30`, `D_1,30`, `h2`, `1,30m`), o null si no lo es. */
    internal fun alturaDeEncabezado(encabezado: String): Double? {
        val limpio = encabezado.trim().lowercase()
        // Each prefix is removed at most once and in this order. So "D_1,30" becomes "1,30", and
        // "1,30 m" loses the "m" and then the space.
        val numero = ImportText.numero(
            limpio.removePrefix("d").removePrefix("h").removePrefix("_").removePrefix("-")
                .removeSuffix("m").removeSuffix(" ").trim(),
        ) ?: return null
        // There is no lower bound apart from parsing, so a header "0" counts as a height.
        if (numero > ALTURA_MAXIMA_M) return null
        return numero
    }

    /** El estado de corteza de una fila; si la celda está vacía o no se reconoce, vale [porDefecto]. */
    internal fun cortezaDe(fila: FilaImportada, porDefecto: Boolean): Boolean =
        cortezaDeTexto(fila.texto(ImportField.CORTEZA), porDefecto)

    internal fun cortezaDeTexto(valor: String, porDefecto: Boolean): Boolean {
        val v = valor.trim().lowercase()
        if (v.isBlank()) return porDefecto
        val sinCorteza = listOf("sin", "s/c", "sc", "under", "descortez", "no")
        val conCorteza = listOf("con", "c/c", "cc", "over", "with", "si", "sí")
        return when {
            // Matching is by substring and the no-bark list is checked first, so text holding
            // tokens from both lists reads as without bark. "descortezado" matches both "sc" and
            // "descortez".
            sinCorteza.any { v.startsWith(it) || v.contains(it) } -> false
            conCorteza.any { v.startsWith(it) || v.contains(it) } -> true
            else -> porDefecto
        }
    }

    /**
     * Busca la columna cuyo encabezado corresponda a un campo, **sin pasar por las columnas de
     * altura**: una columna que se llama `D_30cm` o `d 0.30` no es el DAP.
     */
    private fun buscarColumna(
        otras: List<Int>,
        fila: List<String>,
        campo: ImportField,
    ): Int? = otras.firstOrNull { indice ->
        TabularHeaderMatcher.matches(ImportText.normalizar(fila[indice]), ImportAliases.de(campo))
    }

    /**
     * A missing column and a row shorter than the index both give an empty string.
     */
    private fun Int?.celda(fila: List<String>): String = this?.let { fila.getOrNull(it)?.trim() }.orEmpty()

    private data class Ancho(
        val filaEncabezado: Int,
        val alturas: List<Pair<Int, Double>>,
        val columnaId: Int?,
        val columnaEspecie: Int?,
        val columnaCodigo: Int?,
        val columnaDap: Int?,
        val columnaAlturaTotal: Int?,
        val columnaTocon: Int?,
        val columnaCorteza: Int?,
    )

    enum class Formato { LARGO, ANCHO }

    data class Resultado(
        val analisis: AnalisisImportacion?,
        val arboles: List<ArbolSeccionado>,
        val problemas: List<ProblemaFila>,
        val filasAnalizadas: Int,
        val formato: Formato,
        val notas: List<String>,
    ) {
        /**
         * Counts only the sections kept below total height.
         */
        val secciones: Int get() = arboles.sumOf { it.secciones.size }
    }

    private data class Inferidas(val altura: String, val diametro: String)
}
