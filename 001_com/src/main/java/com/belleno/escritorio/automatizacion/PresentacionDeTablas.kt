package com.belleno.escritorio.automatizacion

/**
 * Cómo se conoce cada columna en pantalla y cuáles se totalizan o se promedian al pie.
 *
 * Cada orden conoce sus columnas por el nombre con el que viaja en su resultado (`area_ha`,
 * `arboles`…); aquí se traducen a un título legible para quien mira la pantalla.
 *
 * Es una tabla, no código: añadir una columna se resuelve con una línea. Si la columna nueva no
 * entra en [TITULOS], se muestra su nombre con espacios en lugar de guiones bajos y con
 * mayúscula inicial, sin lanzar ninguna excepción.
 *
 * Las columnas de parcela (`p1`, `p2`…) se titulan solas, saltándose esta tabla, porque su
 * número no se puede enumerar.
 */
object PresentacionDeTablas {

    /** Cómo se totaliza una columna numérica en la fila de pie. */
    enum class Resumen { NADA, SUMA, MEDIA }

    /**
     * El título legible de una columna. Si no la conoce, cambia los guiones bajos por espacios y
     * pone en mayúscula la primera letra.
     */
    fun titulo(columna: String): String {
        // The table is checked first, so an entry in TITULOS always wins over the parcel pattern
        // and over the fallback. valorDeCelda sends cell values through this same path, so a
        // "magnitud" cell holding "area_ha" reads "Superficie (ha)", just like the header of that
        // column.
        TITULOS[columna]?.let { return it }
        // Only a "p" followed by one or more ASCII digits matches the whole name, and the digits
        // are kept exactly as written. So "p3" gives "Parcela 3" and "p07" gives "Parcela 07". A
        // bare "p" or "p3a" does not match and goes on to the fallback, which turns them into "P"
        // and "P3a".
        COLUMNA_DE_PARCELA.matchEntire(columna)?.let { return "Parcela ${it.groupValues[1]}" }
        // Una columna que nadie bautizó merece un vistazo legible, no un nombre con guiones bajos.
        val presentable = columna.replace('_', ' ')
        // Only the first character changes, and the rest keeps its case, so "volumen_seco_m3"
        // becomes "Volumen seco m3". A name that starts with an underscore starts with a space
        // after the replace, and nothing gets capitalized: "_x" becomes " x". An empty name comes
        // back empty. uppercase() here does not depend on the device locale.
        return presentable.replaceFirstChar { it.uppercase() }
    }

    /**
     * Las celdas que son *nombres de columna* se traducen con la misma tabla de títulos, para que
     * esas celdas y los encabezados hablen un solo idioma. Las celdas en blanco quedan como están.
     */
    fun valorDeCelda(columna: String, valor: String): String =
        if (columna in COLUMNAS_QUE_NOMBRAN_COLUMNAS && valor.isNotBlank()) titulo(valor) else valor

    /** Cómo se totaliza esta columna en este orden, o [Resumen.NADA] si no se totaliza. */
    fun resumenDe(orden: String, columna: String): Resumen =
        RESUMENES[orden]?.get(columna) ?: Resumen.NADA

    /** Si el orden tiene algo que totalizar. */
    fun tieneResumen(orden: String): Boolean = RESUMENES[orden]?.isNotEmpty() == true

    /**
     * El rótulo de la fila de pie. Una tabla que mezcla totales y medias se rotula
     * "TOTAL / MEDIA".
     */
    fun etiquetaDelPie(orden: String): String {
        // Only which kinds occur matters, so the set drops repeats. For example,
        // "cuadrada.arboles" has three MEDIA columns and one SUMA column and yields {MEDIA, SUMA}.
        // An order missing from RESUMENES gives an empty set and still falls through to "TOTAL",
        // so this label alone does not say whether there is anything to total; tieneResumen
        // answers that.
        val clases = RESUMENES[orden]?.values.orEmpty().toSet()
        return when {
            // The mixed case must be tested before the MEDIA-only branch. Swapping them would
            // label "calculo.parcelas", which has three SUMA columns and one MEDIA column, as just
            // "MEDIA".
            Resumen.SUMA in clases && Resumen.MEDIA in clases -> "TOTAL / MEDIA"
            Resumen.MEDIA in clases -> "MEDIA"
            else -> "TOTAL"
        }
    }

    /** Las columnas que tienen un título en la tabla. */
    internal fun columnasConTitulo(): Set<String> = TITULOS.keys

    /** Si la columna tiene título propio, por la tabla o por ser una columna de parcela. */
    internal fun tieneTituloPropio(columna: String): Boolean =
        columna in TITULOS || COLUMNA_DE_PARCELA.matches(columna)

    /** Las columnas de parcela: una `p` seguida de su número. */
    private val COLUMNA_DE_PARCELA = Regex("""^p(\d+)$""")

    /** Las únicas columnas cuyo valor es el nombre de otra. */
    private val COLUMNAS_QUE_NOMBRAN_COLUMNAS = setOf("magnitud")

    /** Los títulos de las columnas conocidas. */
    private val TITULOS: Map<String, String> = mapOf(
        // —— Identificación y conteos ————————————————————————————————————————————————
        "parcela" to "Parcela",
        "parcelas" to "Parcelas",
        "numero" to "N.º",
        "arboles" to "Árboles",
        "arboles_tipo" to "Árboles tipo",
        "arboles_contados" to "Árboles contados",
        "parcelas_levantadas" to "Parcelas levantadas",
        "trozas" to "Trozas",
        "troza" to "Troza",
        "secciones" to "Secciones medidas",
        "pares_altura_diametro" to "Pares altura-diámetro",
        "tecnico" to "Técnico",
        "nota" to "Nota",
        // —— Superficie y fundo ———————————————————————————————————————————————————
        "area_ha" to "Superficie (ha)",
        "area_m2" to "Superficie (m²)",
        "area_intervenir_ha" to "Superficie a intervenir (ha)",
        "area_muestreada_ha" to "Superficie muestreada (ha)",
        "sup_total_ha" to "Sup. total (ha)",
        "sup_intervenir_ha" to "Sup. a intervenir (ha)",
        "parcela_m2" to "Tamaño de parcela (m²)",
        "area_parcela_m2" to "Tamaño de parcela (m²)",
        "radio_m" to "Radio equivalente (m)",
        "ha_por_parcela" to "Hectáreas por parcela",
        "municipio" to "Municipio",
        "sitio" to "Sitio",
        "rodal" to "Rodal",
        "compartimiento" to "Compartimiento",
        "sector" to "Sector",
        "unidad" to "Unidad",
        "procedencia" to "Procedencia",
        "coordenada" to "Coordenada",
        "parcelas_necesarias" to "Parcelas necesarias (N)",
        "parcelas_diseno" to "Parcelas del diseño (n)",
        "parcelas_continuo" to "Parcelas sin redondear (n*)",
        "intensidad_nominal_pct" to "Intensidad nominal (%)",
        "intensidad_real_pct" to "Intensidad real (%)",
        "ha_reales_por_parcela" to "Superficie efectiva por parcela (ha)",
        "separacion_m" to "Separación teórica (m)",
        "densidad_parcelas_ha" to "Densidad (parcelas/ha)",
        // —— Árbol ———————————————————————————————————————————————————————————————————
        "especie" to "Especie",
        "especies" to "Especies",
        "codigo_especie" to "Código de especie",
        "nombre" to "Nombre científico",
        "indice" to "N.º",
        "notas" to "Observaciones",
        "dap_cm" to "DAP (cm)",
        "diametro_cm" to "Diámetro (cm)",
        "media_dap_cm" to "DAP medio (cm)",
        "clase_cm" to "Clase diamétrica (cm)",
        "clase_inferior_cm" to "Clase, desde (cm)",
        "clase_superior_cm" to "Clase, hasta (cm)",
        "altura_m" to "Altura (m)",
        "edad" to "Edad (años)",
        "edad_anos" to "Edad (años)",
        "edad_promedio_anos" to "Edad promedio (años)",
        "regeneracion" to "Regeneración",
        "altura_mayor_1_3m" to "Plantas de más de 1,30 m",
        "diametro_menor_10cm" to "Plantas de menos de 10 cm",
        // —— Dasometría ———————————————————————————————————————————————————————————————
        "area_basal_m2" to "Área basal (m²)",
        "area_basal_ha_m2" to "Área basal (m²/ha)",
        "densidad_ha" to "Densidad (árboles/ha)",
        "arboles_muestra" to "Árboles en la muestra",
        "arboles_ha" to "Árboles por hectárea",
        "densidad_desviacion" to "Desviación de la densidad (arb/ha)",
        "abundancia_pct" to "Abundancia relativa (%)",
        "frecuencia_pct" to "Frecuencia relativa (%)",
        "dominancia_pct" to "Dominancia relativa (%)",
        "ivi_pct" to "Índice de valor de importancia (%)",
        "shannon" to "Shannon (H')",
        // —— Volumen ———————————————————————————————————————————————————————————————————
        "volumen_m3" to "Volumen (m³)",
        "volumen_ha_m3" to "Volumen (m³/ha)",
        "volumen_parcela_m3" to "Volumen de la parcela (m³)",
        "volumen_arbol_m3" to "Volumen del fuste (m³)",
        "volumen_total_m3" to "Volumen total (m³)",
        "volumen_estrato_m3" to "Volumen del estrato (m³)",
        "volumen_rodal_m3" to "Volumen del rodal (m³)",
        "ima_ha_m3_ano" to "IMA (m³/ha/año)",
        "ima_m3_ha_ano" to "IMA (m³/ha/año)",
        "ima_rodal_m3_ano" to "IMA del rodal (m³/año)",
        "total_rodal" to "Total del rodal",
        "total" to "Total",
        // —— Diseño de muestreo ——————————————————————————————————————————————————————
        "cv_pct" to "Coeficiente de variación (%)",
        "cv_ponderado" to "Coeficiente de variación ponderado",
        "varianza" to "Varianza (S²)",
        "desviacion" to "Desviación estándar",
        "desvio_pct" to "Desvío respecto a la media (%)",
        "error_estandar" to "Error estándar",
        "error_pct" to "Error de muestreo (%)",
        "error_muestreo_pct" to "Error de muestreo (%)",
        "media" to "Media",
        "media_ponderada" to "Media ponderada",
        "suma" to "Suma",
        "t" to "t de Student",
        "grados_libertad" to "Grados de libertad",
        "limite_inferior" to "Límite inferior",
        "limite_superior" to "Límite superior",
        "concepto" to "Concepto",
        "valor" to "Valor",
        "magnitud" to "Magnitud",
        "fuente" to "Fuente",
        "advertencia" to "Advertencia",
        // —— Estratificación —————————————————————————————————————————————————————
        "estrato" to "Estrato",
        "peso" to "Peso del estrato",
        "peso_pct" to "Peso en volumen (%)",
        "peso_volumen_pct" to "Volumen del estrato (%)",
        "altura_tipo_m" to "Alt. tipo (m)",
        // —— Ecuaciones ——————————————————————————————————————————————————————————————
        "ecuacion" to "Ecuación",
        "expresion_teorica" to "Expresión teórica",
        "expresion" to "Expresión ajustada",
        "modelo" to "Modelo",
        "formula" to "Fórmula",
        "estado" to "Estado",
        "forma" to "Forma de la ecuación",
        "a" to "Coeficiente a",
        "b" to "Coeficiente b",
        "factor_forma" to "Factor de forma",
        "r2" to "R²",
        "curva_ajustada" to "Curva ajustada",
        "curva_propia" to "Curva propia del estrato",
        "elegida" to "Elegida a mano",
        "confianza" to "Confianza",
        "sesgo_pct" to "Sesgo (%)",
        "sesgo_medio_m3" to "Sesgo medio (m³)",
        "necesita_d6" to "Necesita el diámetro a 6 m",
        "avisos" to "Avisos",
        "sugerencia" to "Sugerencia",
        // —— Cubicación por rodaja ———————————————————————————————————————————————
        "altura_comercial_m" to "Altura comercial (m)",
        "altura_maxima_medida_m" to "Altura de la rodaja más alta (m)",
        "d6_cm" to "Diámetro a 6 m (cm)",
        "con_corteza" to "Con corteza",
        "rodajas_sospechosas" to "Rodajas por revisar",
        "aprovechamiento_pct" to "Aprovechamiento (%)",
        // —— Cubicación por tramo ————————————————————————————————————————————————
        "desde_m" to "Desde (m)",
        "hasta_m" to "Hasta (m)",
        "diametro_punta_cm" to "Diámetro en punta (cm)",
        "volumen_medido_m3" to "Volumen medido (m³)",
        "volumen_hasta_punta_m3" to "Volumen hasta la punta mínima (m³)",
        // —— Cubicación por sección relativa ————————————————————————————————————
        "desde_relativa" to "Desde (h/H)",
        "hasta_relativa" to "Hasta (h/H)",
        "volumen_acumulado_m3" to "Volumen acumulado (m³)",
        "motivo" to "Motivo",
        "altura_tocon_m" to "Altura del tocón (m)",
        "altura_total_m" to "Altura total (m)",
        // —— Perfil de forma —————————————————————————————————————————————————————
        "arbol" to "Árbol",
        "altura_relativa" to "Altura relativa (h/H)",
        "esperado_cm" to "Diámetro esperado (cm)",
        "error_cm" to "Error (cm)",
        "sesgo_cm" to "Sesgo (cm)",
        // —— Evaluación del ajuste ———————————————————————————————————————————————
        "error_prediccion_m3" to "Error prediciendo árboles no vistos (m³)",
        "error_medio_absoluto_m3" to "Error medio absoluto (m³)",
        // —— Series ——————————————————————————————————————————————————————————————
        "fecha" to "Fecha",
        // —— Estudios ————————————————————————————————————————————————————————————
        "estudio" to "Estudio",
    )

    /** Qué columnas se totalizan y cómo, por cada orden que tiene números que sumar. */
    private val RESUMENES: Map<String, Map<String, Resumen>> = mapOf(
        "calculo.parcelas" to mapOf(
            "area_m2" to Resumen.SUMA,
            "arboles" to Resumen.SUMA,
            "volumen_parcela_m3" to Resumen.SUMA,
            "volumen_ha_m3" to Resumen.MEDIA,
        ),
        "calculo.estratos" to mapOf(
            "parcelas" to Resumen.SUMA,
            "area_muestreada_ha" to Resumen.SUMA,
            "area_intervenir_ha" to Resumen.SUMA,
            "volumen_total_m3" to Resumen.SUMA,
            "peso_pct" to Resumen.SUMA,
        ),
        "cuadrada.parcelas" to mapOf(
            "arboles" to Resumen.SUMA,
            "area_basal_m2" to Resumen.SUMA,
        ),
        // La tabla del rodal: todas sus columnas numéricas se suman.
        "calculo.tabla_rodal" to mapOf(
            "arboles_muestra" to Resumen.SUMA,
            "arboles_ha" to Resumen.SUMA,
            "area_basal_ha_m2" to Resumen.SUMA,
            "volumen_ha_m3" to Resumen.SUMA,
        ),
        // Los árboles se suman; las magnitudes por hectárea se promedian.
        "cuadrada.resultado_parcelas" to mapOf(
            "arboles" to Resumen.SUMA,
            "area_basal_ha_m2" to Resumen.MEDIA,
            "volumen_ha_m3" to Resumen.MEDIA,
            "densidad_ha" to Resumen.MEDIA,
        ),
        "cuadrada.clases" to mapOf(
            "arboles" to Resumen.SUMA,
            "densidad_ha" to Resumen.SUMA,
            "area_basal_ha_m2" to Resumen.SUMA,
            "volumen_ha_m3" to Resumen.SUMA,
        ),
        "cuadrada.especies" to mapOf(
            "arboles" to Resumen.SUMA,
            "densidad_ha" to Resumen.SUMA,
            "abundancia_pct" to Resumen.SUMA,
            "frecuencia_pct" to Resumen.SUMA,
            "dominancia_pct" to Resumen.SUMA,
            "ivi_pct" to Resumen.SUMA,
            "area_basal_ha_m2" to Resumen.SUMA,
            "volumen_ha_m3" to Resumen.SUMA,
        ),
        "cuadrada.estratos" to mapOf(
            "parcelas" to Resumen.SUMA,
            "area_ha" to Resumen.SUMA,
            "peso" to Resumen.SUMA,
            "arboles" to Resumen.SUMA,
        ),
        "cuadrada.arboles" to mapOf(
            "dap_cm" to Resumen.MEDIA,
            "altura_m" to Resumen.MEDIA,
            "edad" to Resumen.MEDIA,
            // La suma del área basal de los árboles es el área basal de la parcela.
            "area_basal_m2" to Resumen.SUMA,
        ),
        "conteo.listar" to mapOf(
            "arboles" to Resumen.SUMA,
        ),
        "arbol_tipo.listar" to mapOf(
            "dap_cm" to Resumen.MEDIA,
            "altura_m" to Resumen.MEDIA,
            "edad" to Resumen.MEDIA,
        ),
        "regeneracion.listar" to mapOf(
            "altura_mayor_1_3m" to Resumen.SUMA,
            "diametro_menor_10cm" to Resumen.SUMA,
            "total" to Resumen.SUMA,
        ),
        "parcela.listar" to mapOf(
            "area_m2" to Resumen.SUMA,
            "arboles_contados" to Resumen.SUMA,
            "arboles_tipo" to Resumen.SUMA,
            "regeneracion" to Resumen.SUMA,
        ),
    )
}
