package com.talbetec.data.importer

/**
 * Campos que el importador sabe reconocer.
 *
 * Un plano ([ImportSchema]) dice "aquí se espera un [ImportField.DAP]" y los sinónimos
 * viven como dato aparte en [ImportAliases].
 */
enum class ImportField(val etiqueta: String, val numerico: Boolean = false) {
    NUMERO_ARBOL("Número de árbol"),
    PARCELA("Parcela"),
    SUBPARCELA("Subparcela"),
    ESPECIE("Especie"),
    CODIGO_ESPECIE("Código de especie"),
    NOMBRE_CIENTIFICO("Nombre científico"),
    NOMBRE_COMUN("Nombre común"),
    /**
     * In centimetres, matching DAP_MAXIMO_CM.
     */
    DAP("DAP (cm)", numerico = true),
    ALTURA("Altura (m)", numerico = true),
    CLASE("Clase"),
    /**
     * A percentage, so the schemas bound it to 0–100.
     */
    DEFECTO("Defecto (%)", numerico = true),
    OBSERVACION("Observación"),
    EDAD("Edad (años)", numerico = true),
    VOLUMEN("Volumen (m³)", numerico = true),
    ESTADO("Estado del árbol"),
    ESTRATO("Estrato"),
    AREA_PARCELA("Área de parcela (m²)", numerico = true),
    RADIO_PARCELA("Radio de parcela (m)", numerico = true),
    LADO_PARCELA("Lado de parcela (m)", numerico = true),
    /**
     * X and Y get no min/max in any schema, unlike LATITUD and LONGITUD.
     */
    X("X / Este", numerico = true),
    Y("Y / Norte", numerico = true),
    LATITUD("Latitud", numerico = true),
    LONGITUD("Longitud", numerico = true),
    CRS("Sistema de coordenadas"),
    ZONA_UTM("Zona UTM"),
    /**
     * Not numeric. In remedicion it shares an alternativas group with ANIO_MEDICION.
     */
    FECHA("Fecha"),

    // ── Parcelas permanentes ──
    ANIO_MEDICION("Año de medición", numerico = true),

    // ── Secciones del ahusamiento y del tocón ──
    ALTURA_SECCION("Altura de la sección (m)", numerico = true),
    /**
     * In centimetres like DAP, so DAP_MAXIMO_CM bounds it.
     */
    DIAMETRO_SECCION("Diámetro de la sección (cm)", numerico = true),
    ALTURA_TOCON("Altura del tocón (m)", numerico = true),
    CORTEZA("Con o sin corteza");

    /** Sinónimos que reconoce el importador, tomados de [ImportAliases]. */
    val alias: Set<String> get() = ImportAliases.de(this)
}
