package com.talbetec.data.importer

/**
 * Orquestador del importador.
 *
 * Pipeline: leer archivo → buscar tablas-candidatas (hoja × encabezado)
 * contra el esquema → elegir la primera, dejando las demás disponibles
 * como alternativas → ColumnMatcher sugiere el mapeo con puntaje de
 * certeza → el usuario valida y corrige → materializar aplica las reglas
 * bloqueantes.
 */
object FlexibleForestImporter {

    // ═══════════════ Análisis ═══════════════

    /** Analiza bytes crudos. */
    fun analizar(
        bytes: ByteArray,
        nombreArchivo: String,
        esquema: ImportSchema,
        contexto: Set<ImportField> = emptySet()
    ): AnalisisImportacion = analizar(TabularSource.leer(bytes, nombreArchivo), nombreArchivo, esquema, contexto)

    /**
     * Analiza hojas ya leídas. [contexto] indica los campos del esquema que
     * la aplicación puede aportar por sí sola cuando el archivo no los trae.
     */
    fun analizar(
        hojas: List<HojaTabular>,
        nombreArchivo: String,
        esquema: ImportSchema,
        contexto: Set<ImportField> = emptySet()
    ): AnalisisImportacion {
        // Throws when there are no sheets or when every cell of every sheet is blank;
        // whitespace-only cells count as empty.
        if (!(hojas.isNotEmpty() && hojas.any { hoja -> hoja.filas.any { fila -> fila.any { it.isNotBlank() } } })) {
            throw ImportException("El archivo no contiene datos.")
        }
        // Los campos aportados por contexto dejan de ser obligatorios para
        // la detección de tablas y para el mapeo.
        val esquemaEfectivo = esquema.conContexto(contexto)

        // Ronda 1: regiones con el esquema tal cual.
        // Ronda 2 (la relajación): si ninguna cuadra, se repite con una copia
        // del esquema cuyas reglas dejan de ser obligatorias.
        val estrictas = TableRegion.regionesDelLibro(hojas, esquemaEfectivo)
        // Round 2 runs only if round 1 found nothing. The relaxed copy keeps the name, the context
        // fields and the row validator, and drops only the obligatorio flags.
        val regiones = estrictas.ifEmpty {
            val relajado = ImportSchema(
                esquemaEfectivo.nombre,
                esquemaEfectivo.reglas.map { it.copy(obligatorio = false) },
                aportadosPorContexto = esquemaEfectivo.aportadosPorContexto,
                validadorFila = esquemaEfectivo.validadorFila
            )
            TableRegion.regionesDelLibro(hojas, relajado)
        }.ifEmpty {
            // Ronda 3: último recurso de TableRegion.
            listOfNotNull(TableRegion.ultimoRecurso(hojas))
        }
        // Reached only when all three rounds came back empty; the message lists the required
        // fields and groups of the effective schema.
        if (regiones.isEmpty()) throw ImportException(mensajeSinTabla(esquemaEfectivo))

        // The first region is the one analyzed. The rest are kept, in the order TableRegion
        // returned them, as alternatives for conRegion.
        return analizarRegion(hojas, regiones.first(), regiones.drop(1), nombreArchivo, esquemaEfectivo)
    }

    /**
     * Re-analiza forzando una región manual elegida por el usuario; si no hay
     * tabla en esa posición, devuelve el análisis sin cambios.
     */
    fun conRegion(analisis: AnalisisImportacion, indiceHoja: Int, filaEncabezado: Int): AnalisisImportacion {
        // If the user's position has no table, the analysis comes back unchanged. The alternatives
        // list is reused as is either way.
        val region = TableRegion.regionManual(analisis.hojasLeidas, indiceHoja, filaEncabezado)
            ?: return analisis
        return analizarRegion(
            analisis.hojasLeidas, region, analisis.regionesAlternativas,
            analisis.nombreArchivo, analisis.esquema
        )
    }

    private fun analizarRegion(
        hojas: List<HojaTabular>,
        region: RegionTabla,
        alternativas: List<RegionTabla>,
        nombreArchivo: String,
        esquemaEfectivo: ImportSchema
    ): AnalisisImportacion {
        val avisos = mutableListOf<AvisoImportacion>()

        // Detección automática de columnas + aviso de certeza.
        val hoja = hojas[region.indiceHoja]
        val encabezadosNorm = region.encabezados.map { ImportText.normalizar(it) }
        val sugerencias = ColumnMatcher.asignar(encabezadosNorm, esquemaEfectivo.campos)

        val enlaces = LinkedHashMap<ImportField, EnlaceCampo>()
        sugerencias.forEach { (campo, sugerencia) ->
            if (sugerencia.confianza >= 80) {
                // A column index past the header list gets an empty header here, while conMapeo
                // labels it "Columna n".
                val encabezado = region.encabezados.getOrElse(sugerencia.columna) { "" }
                enlaces[campo] = EnlaceCampo(
                    campo = campo,
                    columna = sugerencia.columna,
                    encabezado = encabezado,
                    confianza = sugerencia.confianza,
                    ambiguo = ColumnMatcher.esAmbiguo(encabezadosNorm, campo),
                    conversion = ImportText.conversionDeclarada(campo, encabezado)
                )
            }
        }

        // Avisos de certeza
        enlaces.values.filter { it.ambiguo }.forEach { enlace ->
            avisos += AvisoImportacion(
                Severidad.ADVERTENCIA,
                "Hay más de una columna que puede ser ${enlace.campo.etiqueta}; se usó \"${enlace.encabezado}\". Puedes cambiarla antes de importar."
            )
        }
        enlaces.values.mapNotNull { enlace -> enlace.conversion?.let { enlace to it } }.forEach { (enlace, conversion) ->
            avisos += AvisoImportacion(
                Severidad.ADVERTENCIA,
                "La columna \"${enlace.encabezado}\" se convirtió: ${conversion.descripcion}."
            )
        }

        // Campos obligatorios sin columna (o sin su alternativa de grupo) → BLOQUEO.
        esquemaEfectivo.obligatorios.filter { it !in enlaces }.forEach { campo ->
            avisos += AvisoImportacion(
                Severidad.ERROR,
                "No pudimos identificar la columna de ${campo.etiqueta}. Indícala abajo en «Corregir mapeo de columnas»."
            )
        }
        // A group is satisfied when any one of its fields has a column.
        esquemaEfectivo.gruposObligatorios
            .filterNot { grupo -> grupo.any { it in enlaces } }
            .forEach { grupo ->
                avisos += AvisoImportacion(
                    Severidad.ERROR,
                    "No pudimos identificar la columna de ${esquemaEfectivo.etiquetaDeGrupo(grupo)}. " +
                        "Indícala abajo en «Corregir mapeo de columnas»."
                )
            }

        // -1: la región no tiene fila de encabezados.
        if (region.filaEncabezado == -1) {
            avisos += AvisoImportacion(
                Severidad.ADVERTENCIA,
                "El archivo no parece tener una fila de encabezados; las columnas se numeraron por su posición y puedes asignarlas a mano."
            )
        }
        // Context-supplied fields still appear here when unmapped; only avisosDeAusencia skips
        // them.
        val opcionalesAusentes = esquemaEfectivo.opcionales.filter { it !in enlaces }
        avisosDeAusencia(esquemaEfectivo, enlaces.keys, avisos)

        val usadas = enlaces.values.map { it.columna }.toSet()
        val noReconocidas = region.encabezados.filterIndexed { i, encabezado ->
            i !in usadas && encabezado.isNotBlank()
        }

        // With filaEncabezado -1 the data starts at row 0. With header 2 and end 10, rows 3..9 are
        // read, shown as numbers 4..10.
        val rangoDatos = (region.filaEncabezado + 1) until region.filaFinExclusiva
        // Indices past the sheet's rows become empty rows.
        val filas = rangoDatos.map { hoja.filas.getOrElse(it) { emptyList() } }
        val numerosFila = rangoDatos.map { it + 1 } // 1-based como en Excel
        // The DBF label is used only for a positive record number at that index; otherwise "Fila
        // n" is 1-based.
        val etiquetas = rangoDatos.map { fila ->
            hoja.registrosDbf?.getOrNull(fila)?.takeIf { it > 0 }?.let { "Registro DBF $it" }
                ?: "Fila ${fila + 1}"
        }
        // This counts nonblank cells in any column, mapped or not, so it can exceed materializar's
        // analizadas.
        val filasConDatos = filas.count { fila -> fila.any { it.isNotBlank() } }

        return AnalisisImportacion(
            nombreArchivo = nombreArchivo,
            esquema = esquemaEfectivo,
            hojas = hojas.map { it.nombre },
            region = region,
            regionesAlternativas = alternativas,
            enlaces = enlaces,
            opcionalesAusentes = opcionalesAusentes,
            columnasNoReconocidas = noReconocidas,
            avisos = avisos,
            filasConDatos = filasConDatos,
            filasCrudas = filas,
            etiquetasFila = etiquetas,
            numerosFila = numerosFila,
            hojasLeidas = hojas
        )
    }

    // ═══════════════ Materialización ═══════════════

    /**
     * Aplica el mapeo (final o con [mapeoManual] sobrescrito) a las filas ya
     * leídas: nunca relee el archivo.
     */
    fun materializar(
        analisis: AnalisisImportacion,
        mapeoManual: Map<ImportField, Int?> = emptyMap()
    ): ResultadoImportacion {
        // An empty manual map materializes the analysis exactly as stored.
        val final = if (mapeoManual.isEmpty()) analisis else conMapeo(analisis, mapeoManual)
        val esquema = final.esquema
        val enlaces = final.enlaces
        val usadas = enlaces.values.map { it.columna }.toSet()
        val filas = mutableListOf<FilaImportada>()
        val problemas = mutableListOf<ProblemaFila>()
        var analizadas = 0

        // etiquetasFila and numerosFila are indexed like filasCrudas; the fallbacks cover shorter
        // lists.
        final.filasCrudas.forEachIndexed { indice, crudas ->
            val etiqueta = final.etiquetasFila.getOrElse(indice) { "Fila ${indice + 1}" }
            val numeroFila = final.numerosFila.getOrElse(indice) { indice + 1 }
            // Fila totalmente vacía bajo el mapeo efectivo: no se analiza
            // (ni se cuenta como problema).
            val tieneCeldas = enlaces.values.any { !ImportText.esAusente(celda(crudas, it.columna)) }
            // A row counts only if a mapped cell has data. Rows with data only in unmapped columns
            // are skipped and left out of analizadas.
            if (!tieneCeldas) return@forEachIndexed
            analizadas++
            val atributos = LinkedHashMap<ImportField, String>()
            val numericos = LinkedHashMap<ImportField, Double>()
            val razones = mutableListOf<String>()

            esquema.reglas.forEach { regla ->
                val enlace = enlaces[regla.campo]
                val bruto = enlace?.let { celda(crudas, it.columna) } ?: ""
                // An absent cell falls back to the rule's default; with no default, or a blank
                // one, the field is treated as missing.
                val valor = if (ImportText.esAusente(bruto)) regla.valorPorDefecto ?: "" else bruto
                if (valor.isBlank()) {
                    // A blank optional field is simply left out of atributos, with no reason
                    // added.
                    if (regla.obligatorio) razones += "falta ${regla.etiqueta}"
                    return@forEach
                }
                if (!regla.campo.numerico) {
                    atributos[regla.campo] = ImportText.limpiar(valor)
                    return@forEach
                }
                val base = if (regla.campo == ImportField.AREA_PARCELA) {
                    ImportText.area(valor)
                } else {
                    ImportText.numero(valor)
                }
                // Unparseable, NaN and infinite values are rejected before the conversion factor
                // is applied.
                if (base == null || base.isInfinite() || base.isNaN()) {
                    razones += "${regla.etiqueta} \"${ImportText.limpiar(valor)}\" no es un número"
                    return@forEach
                }
                // The factor comes from a conversion declared by the header, e.g. 25 with factor
                // 0.01 is validated and stored as 0.25; with no conversion the value is unchanged.
                val factor = enlace?.conversion?.factor ?: 1.0
                val convertido = base * factor
                // Las reglas bloqueantes (validaciones) se evalúan sobre el
                // valor convertido.
                if (regla.mayorQueCero && convertido <= 0.0) {
                    razones += "${regla.etiqueta} \"${ImportText.limpiar(valor)}\" debe ser mayor que cero"
                    return@forEach
                }
                // Bounds are inclusive: a value equal to minimo or maximo passes.
                val fuera = (regla.minimo != null && convertido < regla.minimo) ||
                    (regla.maximo != null && convertido > regla.maximo)
                if (fuera) {
                    razones += "${regla.etiqueta} \"${ImportText.limpiar(valor)}\" ${rango(regla)}"
                    return@forEach
                }
                // The integer check uses the converted value, e.g. 1.5 with factor 2.0 gives 3.0
                // and passes.
                if (regla.debeSerEntero && convertido % 1.0 != 0.0) {
                    razones += "${regla.etiqueta} \"${ImportText.limpiar(valor)}\" debe ser un número entero"
                    return@forEach
                }
                // atributos keeps the cleaned original text, while numericos holds the converted
                // number.
                atributos[regla.campo] = ImportText.limpiar(valor)
                numericos[regla.campo] = convertido
            }

            // Columnas sin mapear que traían datos: se preservan intactas.
            val extras = final.region.encabezados.mapIndexedNotNull { columna, encabezado ->
                if (columna in usadas || encabezado.isBlank()) return@mapIndexedNotNull null
                // celda trims, so extras hold trimmed text keyed by header. With repeated header
                // names, toMap keeps the last column's value.
                val valor = celda(crudas, columna)
                if (valor.isBlank()) null else encabezado to valor
            }.toMap()

            val fila = FilaImportada(numeroFila, etiqueta, atributos, numericos, extras)
            // Condiciones extra del esquema por fila: grupos obligatorios y
            // validador propio, que solo añaden razones.
            esquema.gruposObligatorios.forEach { grupo ->
                if (grupo.none { atributos[it]?.isNotBlank() == true }) {
                    razones += "falta ${esquema.etiquetaDeGrupo(grupo)}"
                }
            }
            // The row validator runs even when the row already has reasons; its reasons are
            // appended.
            razones += esquema.validadorFila(fila)
            if (razones.isEmpty()) filas += fila
            else problemas += ProblemaFila(numeroFila, etiqueta, razones.joinToString("; "))
        }
        // analizadas equals accepted rows plus problem rows; skipped empty rows are not counted.
        return ResultadoImportacion(final, filas, problemas, analizadas)
    }

    /**
     * Aplica correcciones manuales: un campo puede reasignarse a cualquier
     * columna (incluida una ya usada en otro campo, que la pierde) o a
     * ninguna (null → queda sin mapear y volverá a bloquear si es obligatorio).
     */
    fun conMapeo(analisis: AnalisisImportacion, mapeoManual: Map<ImportField, Int?>): AnalisisImportacion {
        // Works on a copy so the incoming analysis keeps its links. A reassigned field keeps its
        // map position, and new fields go last.
        val enlaces = LinkedHashMap(analisis.enlaces)
        mapeoManual.forEach { (campo, columna) ->
            if (columna == null) {
                enlaces.remove(campo)
            } else {
                val encabezado = analisis.region.encabezados.getOrElse(columna) { "Columna ${columna + 1}" }
                // Una columna queda asignada a lo sumo a UN campo: al elegirla
                // aquí, se retira de cualquier otro.
                enlaces.entries.removeAll { it.key != campo && it.value.columna == columna }
                enlaces[campo] = EnlaceCampo(
                    campo = campo,
                    columna = columna,
                    encabezado = encabezado,
                    confianza = 100,
                    ambiguo = false,
                    conversion = ImportText.conversionDeclarada(campo, encabezado),
                    manual = true
                )
            }
        }
        val usadas = enlaces.values.map { it.columna }.toSet()
        val opcionalesAusentes = analisis.esquema.opcionales.filter { it !in enlaces }
        val noReconocidas = analisis.region.encabezados.filterIndexed { i, encabezado ->
            i !in usadas && encabezado.isNotBlank()
        }
        // Recalcula los bloqueos para que dejen de mostrarse las columnas ya
        // resueltas (y aparezcan si se quitó la correspondencia).
        val avisos = analisis.avisos.filter { it.severidad != Severidad.ERROR } +
            analisis.esquema.obligatorios.filter { it !in enlaces }.map {
                // Only ERROR notices are rebuilt. Earlier warnings, including ambiguity and
                // conversion ones, are kept as they were.
                AvisoImportacion(
                    Severidad.ERROR,
                    "Falta indicar qué columna contiene ${it.etiqueta}."
                )
            } +
            analisis.esquema.gruposObligatorios
                .filterNot { grupo -> grupo.any { it in enlaces } }
                .map { grupo ->
                    AvisoImportacion(
                        Severidad.ERROR,
                        "Falta indicar qué columna contiene ${analisis.esquema.etiquetaDeGrupo(grupo)}."
                    )
                }
        return analisis.copy(enlaces = enlaces, opcionalesAusentes = opcionalesAusentes, columnasNoReconocidas = noReconocidas, avisos = avisos)
    }

    /**
     * Convierte los valores de [campo] con [conversion] (la unidad que propone el contenido).
     * Un campo sin columna queda como estaba.
     */
    fun conConversion(analisis: AnalisisImportacion, campo: ImportField, conversion: ImportText.Conversion): AnalisisImportacion {
        val enlace = analisis.enlaces[campo] ?: return analisis
        return analisis.copy(enlaces = analisis.enlaces + (campo to enlace.copy(conversion = conversion)))
    }

    /** Sin avisos de error, se importa. */
    fun listoParaImportar(analisis: AnalisisImportacion): Boolean =
        analisis.avisos.none { it.severidad == Severidad.ERROR }

    // ═══════════════ Internos ═══════════════

    private fun avisosDeAusencia(
        esquema: ImportSchema,
        presentes: Set<ImportField>,
        avisos: MutableList<AvisoImportacion>
    ) {
        // Los campos que la app aporta por contexto no son una carencia del archivo.
        fun ausente(campo: ImportField) = campo !in presentes && campo !in esquema.aportadosPorContexto

        if (ImportField.ALTURA in esquema.campos && ausente(ImportField.ALTURA)) {
            avisos += AvisoImportacion(
                Severidad.ADVERTENCIA,
                "No se encontró altura. Los árboles se importarán sin altura medida y el motor la estimará."
            )
        }
        val coords = listOf(ImportField.X, ImportField.Y, ImportField.LATITUD, ImportField.LONGITUD)
            .filter { it in esquema.campos }
        // Warns only when every coordinate field the schema declares is missing; a schema with
        // none of them gets no warning.
        if (coords.isNotEmpty() && coords.all { ausente(it) }) {
            avisos += AvisoImportacion(
                Severidad.ADVERTENCIA,
                "No se encontraron coordenadas. Esto no impide importar el inventario."
            )
        }
        if (ImportField.NUMERO_ARBOL in esquema.campos && ausente(ImportField.NUMERO_ARBOL)) {
            avisos += AvisoImportacion(
                Severidad.ADVERTENCIA,
                "No se encontró número de árbol; se numerarán automáticamente."
            )
        }
    }

    /**
     * Order matters: both bounds first. A lone minimo of 0 or less reads as "no puede ser
     * negativo".
     */
    private fun rango(regla: ReglaCampo): String = when {
        regla.minimo != null && regla.maximo != null ->
            "debe estar entre ${limpio(regla.minimo)} y ${limpio(regla.maximo)}"
        regla.minimo != null && regla.minimo > 0 ->
            "debe ser mayor que ${limpio(regla.minimo)}"
        regla.minimo != null -> "no puede ser negativo"
        regla.maximo != null -> "no puede superar ${limpio(regla.maximo)}"
        else -> "está fuera de rango"
    }

    /**
     * Whole values print without decimals: 5.0 gives "5", 2.5 stays "2.5".
     */
    private fun limpio(valor: Double): String =
        if (valor % 1.0 == 0.0) valor.toLong().toString() else valor.toString()

    private fun mensajeSinTabla(esquema: ImportSchema): String {
        val faltantes = esquema.obligatorios.map { it.etiqueta } +
            esquema.gruposObligatorios.map { esquema.etiquetaDeGrupo(it) }
        if (faltantes.isEmpty()) {
            return "No encontramos una tabla de datos en el archivo. Revisa que tenga una fila de encabezados."
        }
        return "No pudimos identificar una columna de ${faltantes.joinToString(" ni de ")}. " +
            "Revisa que el archivo tenga esa columna con cualquiera de sus nombres habituales (por ejemplo DAP, DBH o Diámetro)."
    }

    /**
     * A missing column or a negative index yields an empty string; the cell text is trimmed.
     */
    private fun celda(fila: List<String>, columna: Int): String =
        fila.getOrNull(columna)?.trim().orEmpty()
}
