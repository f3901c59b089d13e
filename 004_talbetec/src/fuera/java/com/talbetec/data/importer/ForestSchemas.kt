package com.talbetec.data.importer

/**
 * Planos de importación de los formatos de campo.
 *
 * Cómo escribir un plano:
 * - `clave` = el [ImportField] de la columna; `obligatorio` = si debe traer dato;
 *   los límites se dan con `min`/`max`.
 * - `alternativas` = grupos de columnas relacionadas entre sí.
 */
object ForestSchemas {

    // ── Dominio de las variables dasométricas ───────────────────────────
    const val DAP_MAXIMO_CM = 2000.0
    /**
     * Upper bound in metres for tree height. It is reused for section height and stump height in
     * ahusamiento, so lowering it tightens all three at once.
     */
    const val ALTURA_MAXIMA_M = 150.0
    /**
     * Upper bound for EDAD in years, applied in both reglasDeArbol and remedicion.
     */
    private const val EDAD_MAXIMA_ANOS = 2000.0
    /**
     * Caps RADIO_PARCELA in the circular, premuestreo and remedicion schemas.
     */
    private const val RADIO_MAXIMO_M = 500.0
    /**
     * Caps LADO_PARCELA. At the 1000 m limit, a square plot would cover 1,000,000 m².
     */
    private const val LADO_MAXIMO_M = 1000.0

    // Columnas que identifican la especie del árbol.
    private val GRUPO_ESPECIE = setOf(
        ImportField.ESPECIE, ImportField.NOMBRE_CIENTIFICO,
        ImportField.CODIGO_ESPECIE, ImportField.NOMBRE_COMUN
    )

    /** Variables de un árbol medido, compartidas por varios planos. */
    private val reglasDeArbol = listOf(
        ReglaCampo(ImportField.DAP, numerico = true, obligatorio = true, max = DAP_MAXIMO_CM),
        ReglaCampo(ImportField.NUMERO_ARBOL),
        ReglaCampo(ImportField.ESPECIE),
        ReglaCampo(ImportField.NOMBRE_CIENTIFICO),
        ReglaCampo(ImportField.CODIGO_ESPECIE),
        ReglaCampo(ImportField.NOMBRE_COMUN),
        ReglaCampo(ImportField.ALTURA, min = 0.0, max = ALTURA_MAXIMA_M),
        ReglaCampo(ImportField.CLASE),
        ReglaCampo(ImportField.DEFECTO, min = 0.0, max = 100.0),
        ReglaCampo(ImportField.OBSERVACION),
        ReglaCampo(ImportField.EDAD, min = 0.0, max = EDAD_MAXIMA_ANOS),
        ReglaCampo(ImportField.VOLUMEN, min = 0.0),
        ReglaCampo(ImportField.ESTADO)
    )

    /** Ubicación cartográfica. */
    private val reglasDeUbicacion = listOf(
        ReglaCampo(ImportField.X),
        ReglaCampo(ImportField.Y),
        ReglaCampo(ImportField.LATITUD, min = -90.0, max = 90.0),
        ReglaCampo(ImportField.LONGITUD, min = -180.0, max = 180.0),
        ReglaCampo(ImportField.CRS),
        ReglaCampo(ImportField.ZONA_UTM)
    )

    /**
     * Sums 13 tree rules, 6 location rules and 3 extra rules, for 22 in all. DAP is the only
     * required field here. PARCELA stays optional, unlike in the plot schemas, and no alternative
     * group is given.
     */
    val inventarioGeneral = ImportSchema(
        nombre = "Inventario general",
        reglas = reglasDeArbol + reglasDeUbicacion + listOf(
            ReglaCampo(ImportField.PARCELA),
            ReglaCampo(ImportField.ESTRATO),
            ReglaCampo(ImportField.FECHA)
        )
    )

    /**
     * Builds its rules without reglasDeArbol, so DAP is neither present nor required. NUMERO_ARBOL
     * is the only mandatory column, followed by PARCELA and the six location rules.
     */
    val posicionesDeArboles = ImportSchema(
        nombre = "Posiciones de los árboles",
        reglas = listOf(
            ReglaCampo(ImportField.NUMERO_ARBOL, obligatorio = true),
            ReglaCampo(ImportField.PARCELA)
        ) + reglasDeUbicacion
    )

    /**
     * Holds 25 rules: the 13 tree rules, the 6 location rules and 6 plot rules. PARCELA becomes
     * mandatory here, and LADO_PARCELA is the plot-size column, capped by LADO_MAXIMO_M.
     */
    val parcelaCuadrada = ImportSchema(
        nombre = "Parcelas cuadradas",
        reglas = reglasDeArbol + reglasDeUbicacion + listOf(
            ReglaCampo(ImportField.PARCELA, obligatorio = true),
            ReglaCampo(ImportField.SUBPARCELA),
            ReglaCampo(ImportField.AREA_PARCELA, numerico = true),
            ReglaCampo(ImportField.LADO_PARCELA, numerico = true, max = LADO_MAXIMO_M),
            ReglaCampo(ImportField.ESTRATO),
            ReglaCampo(ImportField.FECHA)
        ),
        alternativas = listOf(GRUPO_ESPECIE)
    )

    /**
     * Keep this declaration above parcelaCircularMultiespecie, which reads parcelaCircular.reglas.
     * Object properties initialize in order, so moving it below would make that read run before
     * this value exists.
     */
    val parcelaCircular = ImportSchema(
        nombre = "Parcelas circulares",
        reglas = reglasDeArbol + reglasDeUbicacion + listOf(
            ReglaCampo(ImportField.PARCELA, obligatorio = true),
            ReglaCampo(ImportField.SUBPARCELA),
            ReglaCampo(ImportField.AREA_PARCELA, numerico = true),
            ReglaCampo(ImportField.RADIO_PARCELA, numerico = true, max = RADIO_MAXIMO_M),
            ReglaCampo(ImportField.ESTRATO),
            ReglaCampo(ImportField.FECHA)
        ),
        alternativas = listOf(GRUPO_ESPECIE)
    )

    /** Mismas reglas que la parcela circular. */
    val parcelaCircularMultiespecie = ImportSchema(
        nombre = "Parcelas circulares multiespecie",
        reglas = parcelaCircular.reglas,
        alternativas = listOf(GRUPO_ESPECIE)
    )

    /**
     * Builds its own list instead of reusing reglasDeArbol, so DAP is optional here but has a
     * lower bound of 0. The list carries all three plot-size columns, accepts measurement years
     * from 1800 to 2200, and pairs ANIO_MEDICION with FECHA as its only alternative group.
     */
    val remedicion = ImportSchema(
        nombre = "Parcelas permanentes",
        reglas = listOf(
            ReglaCampo(ImportField.PARCELA, obligatorio = true),
            ReglaCampo(ImportField.NUMERO_ARBOL, obligatorio = true),
            ReglaCampo(ImportField.ANIO_MEDICION, min = 1800.0, max = 2200.0),
            ReglaCampo(ImportField.FECHA),
            ReglaCampo(ImportField.DAP, min = 0.0, max = DAP_MAXIMO_CM),
            ReglaCampo(ImportField.ALTURA, min = 0.0, max = ALTURA_MAXIMA_M),
            ReglaCampo(ImportField.ESTADO),
            ReglaCampo(ImportField.ESPECIE),
            ReglaCampo(ImportField.NOMBRE_CIENTIFICO),
            ReglaCampo(ImportField.CODIGO_ESPECIE),
            ReglaCampo(ImportField.NOMBRE_COMUN),
            ReglaCampo(ImportField.EDAD, min = 0.0, max = EDAD_MAXIMA_ANOS),
            ReglaCampo(ImportField.AREA_PARCELA, numerico = true),
            ReglaCampo(ImportField.RADIO_PARCELA, numerico = true, max = RADIO_MAXIMO_M),
            ReglaCampo(ImportField.LADO_PARCELA, numerico = true, max = LADO_MAXIMO_M),
            ReglaCampo(ImportField.ESTRATO),
            ReglaCampo(ImportField.OBSERVACION)
        ),
        alternativas = listOf(setOf(ImportField.ANIO_MEDICION, ImportField.FECHA))
    )

    /**
     * Matches parcelaCircular except that it has no SUBPARCELA rule and passes no alternativas, so
     * the species columns are not grouped in this schema.
     */
    val premuestreo = ImportSchema(
        nombre = "Parcelas de premuestreo",
        reglas = reglasDeArbol + reglasDeUbicacion + listOf(
            ReglaCampo(ImportField.PARCELA, obligatorio = true),
            ReglaCampo(ImportField.AREA_PARCELA, numerico = true),
            ReglaCampo(ImportField.RADIO_PARCELA, numerico = true, max = RADIO_MAXIMO_M),
            ReglaCampo(ImportField.ESTRATO),
            ReglaCampo(ImportField.FECHA)
        )
    )

    /** Secciones de ahusamiento del fuste. */
    val ahusamiento = ImportSchema(
        nombre = "Ahusamiento del fuste",
        reglas = listOf(
            ReglaCampo(ImportField.NUMERO_ARBOL, obligatorio = true),
            ReglaCampo(ImportField.ESPECIE),
            ReglaCampo(ImportField.NOMBRE_CIENTIFICO),
            ReglaCampo(ImportField.CODIGO_ESPECIE),
            ReglaCampo(ImportField.NOMBRE_COMUN),
            ReglaCampo(ImportField.DAP, numerico = true, max = DAP_MAXIMO_CM),
            ReglaCampo(ImportField.ALTURA, min = 0.0, max = ALTURA_MAXIMA_M),
            ReglaCampo(ImportField.ALTURA_SECCION, min = 0.0, max = ALTURA_MAXIMA_M),
            ReglaCampo(ImportField.DIAMETRO_SECCION, min = 0.0, max = DAP_MAXIMO_CM),
            ReglaCampo(ImportField.ALTURA_TOCON, min = 0.0, max = ALTURA_MAXIMA_M),
            ReglaCampo(ImportField.CORTEZA),
            ReglaCampo(ImportField.PARCELA),
            ReglaCampo(ImportField.FECHA),
            ReglaCampo(ImportField.OBSERVACION)
        )
    )

    /** Los seis formatos. */
    val todos = listOf(
        inventarioGeneral,
        parcelaCuadrada,
        parcelaCircular,
        parcelaCircularMultiespecie,
        premuestreo,
        ahusamiento
    )
}
