package com.talbetec.data.importer

/**
 * Campos reconocibles de una importación.
 *
 * [etiqueta] es el nombre legible del campo.
 * [numerico] indica que el valor se interpreta como número y no como texto.
 */
enum class ImportField(val etiqueta: String, val numerico: Boolean = false) {
    // Identificación del árbol y del rodal.
    NUMERO_ARBOL("Número de árbol"),
    /**
     * Required in the square, circular and pre-sampling schemas; optional in the general and stem
     * taper ones.
     */
    PARCELA("Parcela"),
    SUBPARCELA("Subparcela"),

    // Taxonómicos.
    ESPECIE("Especie"),
    CODIGO_ESPECIE("Código de especie"),
    NOMBRE_CIENTIFICO("Nombre científico"),
    NOMBRE_COMUN("Nombre común"),

    // Mediciones.
    DAP("DAP (cm)", numerico = true),
    ALTURA("Altura (m)", numerico = true),
    CLASE("Clase"),
    /**
     * Validated as a percentage between 0 and 100.
     */
    DEFECTO("Defecto (%)", numerico = true),
    OBSERVACION("Observación"),
    EDAD("Edad (años)", numerico = true),
    VOLUMEN("Volumen (m³)", numerico = true),
    ESTADO("Estado del árbol"),

    // Diseño de parcela.
    ESTRATO("Estrato"),
    AREA_PARCELA("Área de parcela (m²)", numerico = true),
    RADIO_PARCELA("Radio de parcela (m)", numerico = true),
    LADO_PARCELA("Lado de parcela (m)", numerico = true),

    // Ubicación.
    X("X / Este", numerico = true),
    Y("Y / Norte", numerico = true),
    LATITUD("Latitud", numerico = true),
    LONGITUD("Longitud", numerico = true),
    /**
     * CRS and ZONA_UTM have numerico false, so their values are read as text rather than numbers.
     */
    CRS("Sistema de coordenadas"),
    ZONA_UTM("Zona UTM"),

    // Tiempo.
    FECHA("Fecha"),

    // --- Parcelas permanentes ---
    ANIO_MEDICION("Año de medición", numerico = true),

    // --- Ahusamiento del fuste ---
    // Medición del diámetro a lo largo del fuste.
    ALTURA_SECCION("Altura de la sección (m)", numerico = true),
    /**
     * Capped at 2000, the same value as DAP_MAXIMO_CM.
     */
    DIAMETRO_SECCION("Diámetro de la sección (cm)", numerico = true),
    ALTURA_TOCON("Altura del tocón (m)", numerico = true),
    CORTEZA("Con o sin corteza");

    /**
     * Alias reconocidos para mapear los encabezados de una tabla hacia este campo.
     */
    val alias: Set<String> get() = ImportAliases.de(this)
}
