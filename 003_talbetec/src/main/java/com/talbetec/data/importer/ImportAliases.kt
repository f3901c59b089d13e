package com.talbetec.data.importer

/**
 * Diccionario de alias de columna para el autodetect del importador.
 *
 * Cubre las convenciones habituales de los archivos de inventario forestal del país
 * (por ejemplo `parcela`, `n° árbol`, `d-130`, `diametro`, `altura`, `especie`, `x`,
 * `y`, `este`, `norte`, `defecto`, `observacion`) y sus equivalentes en inglés y
 * abreviaturas comunes de formularios o exportaciones.
 *
 * Los alias se normalizan con [ImportText.normalizar], igual que el encabezado, para
 * que "N° Árbol" / "d-130" / "DAP (cm)" coincidan con su alias.
 */
object ImportAliases {

    /**
     * Campos que SOLO se auto-asignan con igualdad EXACTA del encabezado normalizado
     * (jamás por "contiene"): evita que una columna tipo `observacion_defecto` o
     * `tipo_defecto` termine mapeada al porcentaje de defecto.
     */
    val soloExacto: Set<ImportField> = setOf(ImportField.DEFECTO)

    /**
     * Prioridad de resolución de ESPECIE: si aparece la primera, sus columnas
     * auto-asignables se mapean y las siguientes quedan sin mapear — así "Nombre
     * especie" + "Código especie" no fallan por duplicados.
     */
    val prioridadEspecie: List<ImportField> = listOf(
        ImportField.ESPECIE,
        ImportField.NOMBRE_CIENTIFICO,
        ImportField.CODIGO_ESPECIE,
        ImportField.NOMBRE_COMUN,
    )

    /** Alias por campo, ya normalizados estructuralmente igual que el encabezado. */
    private val normalizado: Map<ImportField, Set<String>> by lazy {
        // Lazy initialization is required here because `diccionario` is declared further down in
        // the object. Property initializers run in declaration order, so an eager initializer
        // would read `diccionario` before it is assigned and fail when the object is first loaded.
        // With `by lazy`, the map is built on first access, after the whole object has been
        // initialized. Building the sets also merges raw aliases of one field that normalize to
        // the same string. Duplicates across fields are kept, though. For example, "sp" is listed
        // under both SUBPARCELA and ESPECIE, so its normalized form returns both fields from
        // `camposConAlias`, and the caller has to break the tie. The same evaluation order applies
        // to `soloExacto` and `prioridadEspecie` as well.
        diccionario.mapValues { (_, alias) -> alias.map(ImportText::normalizar).toSet() }
    }

    /**
     * Alias DÉBILES por campo: letras sueltas comunes y ambiguas ("a", "d", "c", "e",
     * "p", "it"…), ya normalizadas estructuralmente.
     */
    private val debilesNormalizados: Map<ImportField, Set<String>> by lazy {
        // This is lazy for the same reason as `normalizado`: `debiles` is declared after this
        // property, so an eager initializer would read it before it is assigned. Weak aliases live
        // in their own map and never enter `normalizado`. Because of that, `camposConAlias` never
        // returns a field for a header like "d", "a" or "it", and those headers are reachable only
        // through `debilesDe`. An alias belongs in `debiles` only if it should not be treated as a
        // strong match. Adding it to `diccionario` instead would make it count in
        // `camposConAlias`.
        debiles.mapValues { (_, alias) -> alias.map(ImportText::normalizar).toSet() }
    }

    /** Alias normalizados de [campo] (vacío si no tiene). */
    fun de(campo: ImportField): Set<String> = normalizado[campo] ?: emptySet()

    /** Alias débiles normalizados de [campo] (vacío si no tiene). */
    fun debilesDe(campo: ImportField): Set<String> = debilesNormalizados[campo] ?: emptySet()

    /** Campos cuyo alias normalizado es exactamente [encabezadoNormalizado] (vacío si ninguno). */
    fun camposConAlias(encabezadoNormalizado: String): List<ImportField> =
        normalizado.entries.filter { it.value.contains(encabezadoNormalizado) }.map { it.key }

    /** Alias de columna conocidos por campo (se normalizan por igual en tiempo de uso). */
    internal val diccionario: Map<ImportField, Set<String>> = mapOf(
        ImportField.NUMERO_ARBOL to setOf(
            "n", "no", "n°", "nº", "num", "nro", "numero", "numeroarbol", "numerodearbol",
            "arbol", "arb", "nroarbol", "nroarb", "numarb", "numarbol", "idarbol", "idarb",
            "identificadorarbol", "consecutivo", "correlativo",
            "tree", "treeno", "treenumber", "treeid", "treeidentifier", "stem", "stemno", "id",
        ),
        ImportField.PARCELA to setOf(
            "parcela", "parcelas", "nparcela", "noparcela", "numparcela", "numeroparcela",
            "numerodeparcela", "idparcela", "parcelaid", "par", "sitio", "unidad",
            "unidaddemuestreo", "unidadmuestreo", "um", "punto", "puntodemuestreo",
            "plot", "plotid", "plotno", "plotnumber", "samplingunit", "sampleplot", "stand",
        ),
        ImportField.SUBPARCELA to setOf(
            "subparcela", "subparcelas", "subparcelaid", "idsubparcela", "sp", "subunidad",
            "subplot", "subplotid", "subplotno", "subplotnumber", "quadrat",
        ),
        ImportField.ESPECIE to setOf(
            "especie", "especies", "nombreespecie", "nombredeespecie", "nombredelaespecie",
            "nombreesp", "nomespec", "especieco", "esp", "species", "speciesname", "spp", "sp",
        ),
        ImportField.CODIGO_ESPECIE to setOf(
            "codigoespecie", "codigodeespecie", "codespecie", "codesp", "codigoesp", "clave",
            "claveespecie", "especiecodigo", "speciescode", "codespecies", "sppcode", "spcode",
        ),
        ImportField.NOMBRE_CIENTIFICO to setOf(
            "nombrecientifico", "cientifico", "nombrelatino", "binomial",
            "scientificname", "latinname", "botanicalname",
        ),
        ImportField.NOMBRE_COMUN to setOf(
            "nombrecomun", "comun", "nombrevulgar", "nombrelocal", "nombrevernaculo",
            "commonname", "localname", "vernacularname",
        ),
        ImportField.DAP to setOf(
            "dap", "dapcm", "dapcc", "dapmm", "dap130", "diametro", "diametrocm", "diametromm",
            "diametronormal",
            "diametroalaalturadelpecho", "diametroalturapecho", "diam", "diamcm",
            "dbh", "dbhcm", "dbhmm",
            "diameter", "diametercm", "diameterbreastheight", "dcm",
            "d130", "d13",
        ),
        ImportField.ALTURA to setOf(
            "altura", "alturam", "alturamts", "alturatotal", "alturatotalm",
            "alturaarbol", "alt", "altm", "alttotal", "hm", "ht", "h",
            "height", "heightm", "totalheight", "treeheight", "heightmeters",
        ),
        ImportField.CLASE to setOf(
            "clase", "clasearbol", "clasedelarbol", "clasificacion", "calidad", "categoria",
            "clasediametrica", "clasedap", "cal", "qual",
            "class", "treeclass", "quality", "grade", "diameterclass",
        ),
        ImportField.DEFECTO to setOf(
            "defecto", "defectopct", "defectoporcentaje", "defectos",
            "porcentajedefecto",
            "descuento", "descuentopct", "descuentoporcentaje", "merma",
            "defect", "defectpct", "defectpercent", "damage", "damagepct", "cull", "cullpct",
        ),
        ImportField.OBSERVACION to setOf(
            "observacion", "observacio", "observaciones", "obs", "nota", "notas", "comentario",
            "comentarios", "descripcion", "detalle",
            "notes", "note", "comments", "comment", "remarks", "observation", "observations",
        ),
        ImportField.EDAD to setOf(
            "edad", "edadanos", "edadano", "anos", "edadarbol",
            "age", "ageyears", "years", "treeage",
        ),
        ImportField.VOLUMEN to setOf(
            "volumen", "volumenm3", "volumentotal", "vol", "volm3", "volumencomercial",
            "volume", "volumem3", "totalvolume",
        ),
        ImportField.ESTADO to setOf(
            "estado", "estadoarbol", "estadodelarbol", "estadosanitario", "condicion", "sanidad",
            "status", "treestatus", "condition", "health", "healthstatus",
        ),
        ImportField.ESTRATO to setOf(
            "estrato", "estratos", "rodal", "estratoparcela", "tipodebosque", "tipobosque",
            "stratum", "strata", "foresttype", "plotstratum",
        ),
        ImportField.AREA_PARCELA to setOf(
            "area", "aream2", "areaparcela", "areaparcelam2", "areadeparcela", "areadeparcelam2",
            "superficie", "superficiem2", "superficieparcela",
            "tamanoparcela", "tamanoparcelam2",
            "plotarea", "plotaream2", "areasqm", "surface",
        ),
        ImportField.RADIO_PARCELA to setOf(
            "radio", "radiom", "radioparcela", "radiodeparcela", "radiometros",
            "radius", "radiusm", "plotradius", "r",
        ),
        ImportField.LADO_PARCELA to setOf(
            "lado", "ladom", "ladoparcela", "ladodeparcela", "longitudlado", "longitudellado",
            "side", "sidem", "sidelength", "plotside",
        ),
        ImportField.X to setOf(
            "x", "xcrs", "xutm", "este", "esteutm", "coordenadax", "coordx", "utmx",
            "easting", "eastingm", "xcoord", "xcoordinate",
        ),
        ImportField.Y to setOf(
            "y", "ycrs", "yutm", "norte", "norteutm", "coordenaday", "coordy", "utmy",
            "northing", "northingm", "ycoord", "ycoordinate",
        ),
        ImportField.LATITUD to setOf(
            "lat", "latitud", "latitude", "latgrados", "latitudedecimal", "latdd",
        ),
        ImportField.LONGITUD to setOf(
            "lon", "lng", "long", "longitud", "longitude", "longrados", "longitudedecimal",
            "londd",
        ),
        ImportField.CRS to setOf(
            "crs", "srs", "datum", "sistemadereferencia", "sistemadecoordenadas", "proyeccion",
            "epsg", "coordinatesystem", "projection", "referencesystem",
        ),
        ImportField.ZONA_UTM to setOf(
            "zona", "zonautm", "husos", "huso", "zone", "utmzone", "gridzone",
        ),
        ImportField.FECHA to setOf(
            "fecha", "fechalevantamiento", "fechademedicion", "fechamedicion", "date",
            "surveydate", "measurementdate",
        ),
        ImportField.ANIO_MEDICION to setOf(
            "anio", "ano", "aniomedicion", "anodemedicion", "aniodemedicion", "year", "measurementyear",
        ),
        ImportField.ALTURA_SECCION to setOf(
            // Perfil troncal: altura de la sección.
            "alturaseccion", "alturadeseccion", "alturadelaseccion", "alturaseccionm",
            "alturarodaja", "alturatramo", "alturamedicion", "alturademedicion",
            "alturarelativaseccion", "hseccion", "hrodaja", "hi", "hsec",
            "sectionheight", "heightsection", "hsection", "measurementheight",
            "diskheight", "heightalongstem", "stemheight",
        ),
        ImportField.DIAMETRO_SECCION to setOf(
            // Perfil troncal: diámetro en esa sección.
            "diametroseccion", "diametrodeseccion", "diametrodelaseccion", "diametroseccioncm",
            "diametrorodaja", "diametrotramo", "diametrofuste", "diametroalaaltura",
            "dseccion", "drodaja", "dsec", "dfuste", "dseccioncm",
            "sectiondiameter", "diametersection", "dsection", "diskdiameter",
            "stemdiameter", "upperdiameter", "diameteratheight",
        ),
        ImportField.ALTURA_TOCON to setOf(
            // Perfil troncal: altura del tocón.
            "tocon", "alturatocon", "alturadeltocon", "alturatoconm", "toconm",
            "stump", "stumpheight", "stumph",
        ),
        ImportField.CORTEZA to setOf(
            // Perfil troncal: con/sin corteza de cada sección.
            "corteza", "concorteza", "sincorteza", "tipocorteza", "clasecorteza",
            "bark", "overbark", "underbark", "barkclass", "withbark",
        ),
    )

    /** Alias DÉBILES por campo, ya normalizados en [debilesDe]. */
    internal val debiles: Map<ImportField, Set<String>> = mapOf(
        ImportField.DAP to setOf("d", "di", "dm"),
        ImportField.ALTURA to setOf("a", "al", "hgt"),
        ImportField.NUMERO_ARBOL to setOf("nr", "it", "item"),
        ImportField.PARCELA to setOf("p", "pl"),
        ImportField.ESPECIE to setOf("e", "es"),
        ImportField.CLASE to setOf("c", "cl"),
        ImportField.RADIO_PARCELA to setOf("rad"),
    )
}
