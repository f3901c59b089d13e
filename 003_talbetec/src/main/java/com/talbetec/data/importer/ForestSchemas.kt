package com.talbetec.data.importer

/**
 * Esquemas predefinidos por tipo de inventario. Cada uno describe el conjunto
 * de campos que el importador sabe mapear y sus reglas de validación.
 */
object ForestSchemas {

    /** Tope del DAP en centímetros. */
    const val DAP_MAXIMO_CM = 2000.0

    /** Tope de altura en metros. */
    const val ALTURA_MAXIMA_M = 150.0

    // Topes explícitos de los demás campos métricos.
    private const val EDAD_MAXIMA_ANOS = 2000.0
    /**
     * Upper bound for RADIO_PARCELA in the circular, multispecies circular and pre-sampling
     * schemas. Each of those also marks the radius as positivo, so the bound only limits the top
     * of the range.
     */
    private const val RADIO_MAXIMO_M = 500.0
    /**
     * Only the square-plot schema uses this, as the cap on LADO_PARCELA alongside positivo.
     */
    private const val LADO_MAXIMO_M = 1000.0

    /** Campos que identifican a la especie, se asignan a nivel de grupo. */
    private val GRUPO_ESPECIE = setOf(
        ImportField.ESPECIE, ImportField.NOMBRE_CIENTIFICO,
        ImportField.CODIGO_ESPECIE, ImportField.NOMBRE_COMUN
    )

    // --- Reglas comunes a casi todos los esquemas ---

    /** Reglas de las mediciones por árbol (DAP, altura, volumen, identificadores). */
    private val reglasDeArbol = listOf(
        ReglaCampo(ImportField.DAP, obligatorio = true, mayorQueCero = true,
            maximo = DAP_MAXIMO_CM),
        ReglaCampo(ImportField.NUMERO_ARBOL),
        ReglaCampo(ImportField.ESPECIE),
        ReglaCampo(ImportField.NOMBRE_CIENTIFICO),
        ReglaCampo(ImportField.CODIGO_ESPECIE),
        ReglaCampo(ImportField.NOMBRE_COMUN),
        ReglaCampo(ImportField.ALTURA, minimo = 0.0, maximo = ForestSchemas.ALTURA_MAXIMA_M),
        ReglaCampo(ImportField.CLASE),
        ReglaCampo(ImportField.DEFECTO, minimo = 0.0, maximo = 100.0),
        ReglaCampo(ImportField.OBSERVACION),
        ReglaCampo(ImportField.EDAD, minimo = 0.0, maximo = EDAD_MAXIMA_ANOS),
        ReglaCampo(ImportField.VOLUMEN, minimo = 0.0),
        ReglaCampo(ImportField.ESTADO)
    )

    /** Reglas del posicionamiento espacial (X/Y o latitud/longitud, zona). */
    private val reglasDeUbicacion = listOf(
        ReglaCampo(ImportField.X),
        ReglaCampo(ImportField.Y),
        ReglaCampo(ImportField.LATITUD, minimo = -90.0, maximo = 90.0),
        ReglaCampo(ImportField.LONGITUD, minimo = -180.0, maximo = 180.0),
        ReglaCampo(ImportField.CRS),
        ReglaCampo(ImportField.ZONA_UTM)
    )

    /**
     * Plantilla general: ninguno de los campos de parcela o de ubicación se
     * marca como obligatorio.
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
     * Parcelas cuadradas. Se exige la parcela; el área y el lado deben ser
     * positivos.
     */
    val parcelaCuadrada = ImportSchema(
        nombre = "Parcelas cuadradas",
        reglas = reglasDeArbol + reglasDeUbicacion + listOf(
            ReglaCampo(ImportField.PARCELA, obligatorio = true),
            ReglaCampo(ImportField.SUBPARCELA),
            ReglaCampo(ImportField.AREA_PARCELA, mayorQueCero = true),
            ReglaCampo(ImportField.LADO_PARCELA, mayorQueCero = true, maximo = LADO_MAXIMO_M),
            ReglaCampo(ImportField.ESTRATO),
            ReglaCampo(ImportField.FECHA)
        ),
        gruposObligatorios = listOf(GRUPO_ESPECIE)
    )

    /**
     * Parcelas circulares. Se exige la parcela; el área y el radio deben ser
     * positivos.
     */
    val parcelaCircular = ImportSchema(
        nombre = "Parcelas circulares",
        reglas = reglasDeArbol + reglasDeUbicacion + listOf(
            ReglaCampo(ImportField.PARCELA, obligatorio = true),
            ReglaCampo(ImportField.SUBPARCELA),
            ReglaCampo(ImportField.AREA_PARCELA, mayorQueCero = true),
            ReglaCampo(ImportField.RADIO_PARCELA, mayorQueCero = true, maximo = RADIO_MAXIMO_M),
            ReglaCampo(ImportField.ESTRATO),
            ReglaCampo(ImportField.FECHA)
        ),
        gruposObligatorios = listOf(GRUPO_ESPECIE)
    )

    /**
     * Parcelas circulares multiespecie. Mismas reglas que la circular.
     */
    val parcelaCircularMultiespecie = ImportSchema(
        nombre = "Parcelas circulares multiespecie",
        reglas = parcelaCircular.reglas,
        gruposObligatorios = listOf(GRUPO_ESPECIE)
    )

    /**
     * Parcelas de premuestreo: se exige la parcela; el área y el radio deben ser
     * positivos.
     */
    val premuestreo = ImportSchema(
        nombre = "Parcelas de premuestreo",
        reglas = reglasDeArbol + reglasDeUbicacion + listOf(
            ReglaCampo(ImportField.PARCELA, obligatorio = true),
            ReglaCampo(ImportField.AREA_PARCELA, mayorQueCero = true),
            ReglaCampo(ImportField.RADIO_PARCELA, mayorQueCero = true, maximo = RADIO_MAXIMO_M),
            ReglaCampo(ImportField.ESTRATO),
            ReglaCampo(ImportField.FECHA)
        )
    )

    /**
     * Ahusamiento del fuste: la medición se toma a lo largo del tronco, con la
     * altura y el diámetro de cada sección.
     *
     * [ImportField.NUMERO_ARBOL] identifica el árbol y es el único campo
     * obligatorio.
     */
    val ahusamiento = ImportSchema(
        nombre = "Ahusamiento del fuste",
        reglas = listOf(
            ReglaCampo(ImportField.NUMERO_ARBOL, obligatorio = true),
            ReglaCampo(ImportField.ESPECIE),
            ReglaCampo(ImportField.NOMBRE_CIENTIFICO),
            ReglaCampo(ImportField.CODIGO_ESPECIE),
            ReglaCampo(ImportField.NOMBRE_COMUN),
            ReglaCampo(ImportField.DAP, mayorQueCero = true, maximo = DAP_MAXIMO_CM),
            ReglaCampo(ImportField.ALTURA, minimo = 0.0, maximo = ALTURA_MAXIMA_M),
            ReglaCampo(ImportField.ALTURA_SECCION, minimo = 0.0, maximo = ALTURA_MAXIMA_M),
            ReglaCampo(ImportField.DIAMETRO_SECCION, minimo = 0.0, maximo = 2000.0),
            ReglaCampo(ImportField.ALTURA_TOCON, minimo = 0.0, maximo = ALTURA_MAXIMA_M),
            ReglaCampo(ImportField.CORTEZA),
            ReglaCampo(ImportField.PARCELA),
            ReglaCampo(ImportField.FECHA),
            ReglaCampo(ImportField.OBSERVACION)
        )
    )

    /** Posiciones de los árboles: una fila por árbol, con su número, su unidad y su coordenada. */
    val posicionesDeArboles = ImportSchema(
        nombre = "Posiciones de los árboles",
        reglas = listOf(
            ReglaCampo(ImportField.NUMERO_ARBOL, obligatorio = true),
            ReglaCampo(ImportField.PARCELA)
        ) + reglasDeUbicacion
    )

    /**
     * Parcelas permanentes (remediciones). A diferencia de las reglas del árbol, el DAP es
     * opcional y acotado por abajo en 0. Hace falta el año de medición o la fecha; los años fuera
     * de 1800–2200 quedan fuera de rango.
     */
    val remedicion = ImportSchema(
        nombre = "Parcelas permanentes",
        reglas = listOf(
            ReglaCampo(ImportField.PARCELA, obligatorio = true),
            ReglaCampo(ImportField.NUMERO_ARBOL, obligatorio = true),
            ReglaCampo(ImportField.ANIO_MEDICION, minimo = 1800.0, maximo = 2200.0),
            ReglaCampo(ImportField.FECHA),
            ReglaCampo(ImportField.DAP, minimo = 0.0, maximo = DAP_MAXIMO_CM),
            ReglaCampo(ImportField.ALTURA, minimo = 0.0, maximo = ALTURA_MAXIMA_M),
            ReglaCampo(ImportField.ESTADO),
            ReglaCampo(ImportField.ESPECIE),
            ReglaCampo(ImportField.NOMBRE_CIENTIFICO),
            ReglaCampo(ImportField.CODIGO_ESPECIE),
            ReglaCampo(ImportField.NOMBRE_COMUN),
            ReglaCampo(ImportField.EDAD, minimo = 0.0, maximo = EDAD_MAXIMA_ANOS),
            ReglaCampo(ImportField.AREA_PARCELA),
            ReglaCampo(ImportField.RADIO_PARCELA, maximo = RADIO_MAXIMO_M),
            ReglaCampo(ImportField.LADO_PARCELA, maximo = LADO_MAXIMO_M),
            ReglaCampo(ImportField.ESTRATO),
            ReglaCampo(ImportField.OBSERVACION)
        ),
        gruposObligatorios = listOf(setOf(ImportField.ANIO_MEDICION, ImportField.FECHA))
    )

    val todos = listOf(
        inventarioGeneral, parcelaCuadrada, parcelaCircular, parcelaCircularMultiespecie,
        premuestreo, ahusamiento, posicionesDeArboles, remedicion
    )
}
