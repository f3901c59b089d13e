package com.belleno.escritorio.automatizacion

/**
 * El texto de la tabla, ya pensado para verse — no el que usa el programa por dentro.
 *
 * Los nombres de columna llegan en `snake_case` (`altura_tocon_m`, `error_cm`…); aquí se
 * les ponen palabras que se entiendan. Los valores no se tocan, salvo en las columnas cuyo
 * valor es a su vez un nombre de columna.
 *
 * Nada aquí sabe de tablas ni de celdas: recibe texto, devuelve texto.
 */
object PresentacionDeTablas {

    /**
     * Cómo se resume una columna al pie, o si no se resume.
     *
     * SUMA: se suma la columna.
     * MEDIA: se promedia la columna.
     * NADA: la columna no se resume.
     */
    enum class Resumen { NADA, SUMA, MEDIA }

    /**
     * Los títulos de las columnas conocidas. Las que no están aquí se derivan del nombre
     * en [titulo].
     */
    private val TITULOS = mapOf(
        "abundancia_pct" to "Abundancia relativa (%)",
        "advertencia" to "Advertencia",
        "altura_m" to "Altura (m)",
        "altura_mayor_1_3m" to "Plantas de más de 1,30 m",
        "arboles" to "Árboles",
        "arboles_contados" to "Árboles contados",
        "arboles_ha" to "Árboles por hectárea",
        "arboles_muestra" to "Árboles en la muestra",
        "arboles_tipo" to "Árboles tipo",
        "area_basal_m2" to "Área basal (m²)",
        "area_ha" to "Superficie (ha)",
        "area_basal_ha_m2" to "Área basal (m²/ha)",
        "area_intervenir_ha" to "Superficie a intervenir (ha)",
        "area_m2" to "Superficie (m²)",
        "area_muestreada_ha" to "Superficie muestreada (ha)",
        "clase_inferior_cm" to "Clase, desde (cm)",
        "clase_superior_cm" to "Clase, hasta (cm)",
        "clase_cm" to "Clase diamétrica (cm)",
        "coordenada" to "Coordenada",
        "cv_pct" to "Coeficiente de variación (%)",
        "cv_ponderado" to "Coeficiente de variación ponderado",
        "confianza" to "Confianza",
        "dap_cm" to "DAP (cm)",
        "densidad_desviacion" to "Desviación de la densidad (arb/ha)",
        "densidad_ha" to "Densidad (árboles/ha)",
        "desviacion" to "Desviación estándar",
        "desvio_pct" to "Desvío respecto a la media (%)",
        "diametro_menor_10cm" to "Plantas de menos de 10 cm",
        "dominancia_pct" to "Dominancia relativa (%)",
        "ecuacion" to "Ecuación",
        "edad" to "Edad (años)",
        "elegida" to "Elegida a mano",
        "error_estandar" to "Error estándar",
        "error_pct" to "Error de muestreo (%)",
        "estado" to "Estado",
        "suma" to "Suma",
        "modelo" to "Modelo",
        "pares_altura_diametro" to "Pares altura-diámetro",
        "curva_propia" to "Curva propia del estrato",
        "a" to "Coeficiente a",
        "b" to "Coeficiente b",
        "sector" to "Sector",
        "compartimiento" to "Compartimiento",
        "rodal" to "Rodal",
        "sup_total_ha" to "Sup. total (ha)",
        "sup_intervenir_ha" to "Sup. a intervenir (ha)",
        "altura_tipo_m" to "Alt. tipo (m)",
        "edad_anos" to "Edad (años)",
        "edad_promedio_anos" to "Edad promedio (años)",
        "volumen_rodal_m3" to "Volumen del rodal (m³)",
        "volumen_estrato_m3" to "Volumen del estrato (m³)",
        "ima_ha_m3_ano" to "IMA (m³/ha/año)",
        "ima_rodal_m3_ano" to "IMA del rodal (m³/año)",
        "ima_m3_ha_ano" to "IMA (m³/ha/año)",
        "media_dap_cm" to "DAP medio (cm)",
        "varianza" to "Varianza (S²)",
        "peso_volumen_pct" to "Volumen del estrato (%)",
        "error_muestreo_pct" to "Error de muestreo (%)",
        "parcelas_necesarias" to "Parcelas necesarias (N)",
        "unidad" to "Unidad",
        "especie" to "Especie",
        "especies" to "Especies",
        "estrato" to "Estrato",
        "fecha" to "Fecha",
        "frecuencia_pct" to "Frecuencia relativa (%)",
        "formula" to "Fórmula",
        "fuente" to "Fuente",
        "grados_libertad" to "Grados de libertad",
        "indice" to "N.º",
        "ivi_pct" to "Índice de valor de importancia (%)",
        "limite_inferior" to "Límite inferior",
        "limite_superior" to "Límite superior",
        "magnitud" to "Magnitud",
        "media" to "Media",
        "media_ponderada" to "Media ponderada",
        "municipio" to "Municipio",
        "nombre" to "Nombre científico",
        "notas" to "Observaciones",
        "numero" to "N.º",
        "parcela" to "Parcela",
        "parcelas" to "Parcelas",
        "parcela_m2" to "Tamaño de parcela (m²)",
        "peso" to "Peso del estrato",
        "peso_pct" to "Peso en volumen (%)",
        "procedencia" to "Procedencia",
        "radio_m" to "Radio equivalente (m)",
        "shannon" to "Shannon (H')",
        "regeneracion" to "Regeneración",
        "sitio" to "Sitio",
        "tecnico" to "Técnico",
        "t" to "t de Student",
        "total_rodal" to "Total del rodal",
        "total" to "Total",
        "volumen_ha_m3" to "Volumen (m³/ha)",
        "volumen_parcela_m3" to "Volumen de la parcela (m³)",
        "volumen_total_m3" to "Volumen total (m³)",
        "altura_comercial_m" to "Altura comercial (m)",
        "altura_maxima_medida_m" to "Altura de la rodaja más alta (m)",
        "altura_relativa" to "Altura relativa (h/H)",
        "altura_tocon_m" to "Altura del tocón (m)",
        "altura_total_m" to "Altura total (m)",
        "aprovechamiento_pct" to "Aprovechamiento (%)",
        "arbol" to "Árbol",
        "avisos" to "Avisos",
        "codigo_especie" to "Código de especie",
        "con_corteza" to "Con corteza",
        "curva_ajustada" to "Curva ajustada",
        "d6_cm" to "Diámetro a 6 m (cm)",
        "desde_m" to "Desde (m)",
        "desde_relativa" to "Desde (h/H)",
        "diametro_cm" to "Diámetro (cm)",
        "diametro_punta_cm" to "Diámetro en punta (cm)",
        "error_cm" to "Error (cm)",
        "error_medio_absoluto_m3" to "Error medio absoluto (m³)",
        "error_prediccion_m3" to "Error prediciendo árboles no vistos (m³)",
        "esperado_cm" to "Diámetro esperado (cm)",
        "estudio" to "Estudio",
        "expresion" to "Expresión ajustada",
        "expresion_teorica" to "Expresión teórica",
        "factor_forma" to "Factor de forma",
        "forma" to "Forma de la ecuación",
        "hasta_m" to "Hasta (m)",
        "hasta_relativa" to "Hasta (h/H)",
        "motivo" to "Motivo",
        "necesita_d6" to "Necesita el diámetro a 6 m",
        "nota" to "Nota",
        "r2" to "R²",
        "rodajas_sospechosas" to "Rodajas por revisar",
        "secciones" to "Secciones medidas",
        "sesgo_cm" to "Sesgo (cm)",
        "sesgo_medio_m3" to "Sesgo medio (m³)",
        "sesgo_pct" to "Sesgo (%)",
        "sugerencia" to "Sugerencia",
        "troza" to "Troza",
        "trozas" to "Trozas",
        "volumen_acumulado_m3" to "Volumen acumulado (m³)",
        "volumen_arbol_m3" to "Volumen del fuste (m³)",
        "volumen_hasta_punta_m3" to "Volumen hasta la punta mínima (m³)",
        "volumen_m3" to "Volumen (m³)",
        "volumen_medido_m3" to "Volumen medido (m³)",
    )

    /** Los totales que merecen pie de verdad, por orden y columna; lo que no está aquí queda en blanco. */
    private val RESUMENES = mapOf(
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
        "calculo.tabla_rodal" to mapOf(
            "arboles_muestra" to Resumen.SUMA,
            "arboles_ha" to Resumen.SUMA,
            "area_basal_ha_m2" to Resumen.SUMA,
            "volumen_ha_m3" to Resumen.SUMA,
        ),
        "cuadrada.parcelas" to mapOf(
            "arboles" to Resumen.SUMA,
            "area_basal_m2" to Resumen.SUMA,
        ),
        "cuadrada.resultado_parcelas" to mapOf(
            "arboles" to Resumen.SUMA,
            "densidad_ha" to Resumen.MEDIA,
            "area_basal_ha_m2" to Resumen.MEDIA,
            "volumen_ha_m3" to Resumen.MEDIA,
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

    /** Las columnas `p<n>`, que se titulan «Parcela n». */
    private val COLUMNA_DE_PARCELA = Regex("""^p(\d+)$""")
    /** Las columnas donde el valor ES un nombre de otra columna, y por eso también se traduce. */
    private val COLUMNAS_QUE_NOMBRAN_COLUMNAS = setOf("magnitud")

    /** El título de la columna; cualquier nombre tiene uno, también el que no conocemos. */
    fun titulo(columna: String): String {
        // Known names are looked up first, so an entry in the map always wins over the `p<n>`
        // pattern and over the derived title. Titles are not unique ("edad" and "edad_anos" both
        // give "Edad (años)"; "indice" and "numero" both give "N.º"), so a title cannot be turned
        // back into its column.
        TITULOS[columna]?.let { return it }
        // Only a whole `p` followed by digits matches: "p12" gives "Parcela 12", while "p1a" or
        // "parcela" do not match. The digits are kept as written, so "p007" gives "Parcela 007".
        COLUMNA_DE_PARCELA.matchEntire(columna)?.let { return "Parcela ${it.groupValues[1]}" }
        // This is the fallback for any other name, so titulo never fails. Underscores become
        // spaces and only the first character is capitalised, so "sesgo_total_cm" gives "Sesgo
        // total cm". Units are left in lower case and without parentheses, unlike the titles in
        // the map.
        return columna.replace('_', ' ').replaceFirstChar { it.uppercase() }
    }

    /**
     * El valor como se muestra. Casi siempre es él tal cual; traduce solo donde la columna es la
     * que guarda los nombres, y deja los datos donde estén.
     */
    fun valorDeCelda(columna: String, valor: String): String =
        if (columna in COLUMNAS_QUE_NOMBRAN_COLUMNAS && valor.isNotBlank()) titulo(valor) else valor

    /** Qué hacer con esta columna al pie; por defecto, nada. */
    fun resumenDe(orden: String, columna: String): Resumen = RESUMENES[orden]?.get(columna) ?: Resumen.NADA

    /**
     * This is false both for an order that is not in the map and for one with an empty map. Every
     * entry in the map is SUMA or MEDIA, so any entry means the footer has something to show.
     */
    fun tieneResumen(orden: String): Boolean = RESUMENES[orden]?.isNotEmpty() == true

    /**
     * La etiqueta del pie, según los resúmenes que tiene la orden. Cuando hay de los dos,
     * se nombran los dos.
     */
    fun etiquetaDelPie(orden: String): String {
        // For an order that is not in the map, the set is empty and the label falls through to
        // "TOTAL". A caller that must not show a footer for such an order has to check
        // tieneResumen first.
        val hay = RESUMENES[orden]?.values?.toSet().orEmpty()
        return when {
            // "calculo.parcelas" mixes sums of area, trees and volume with a mean of volume per
            // hectare, so it gets "TOTAL / MEDIA". The mixed case must be tested before the
            // MEDIA-only case, or it would be labelled just "MEDIA".
            Resumen.SUMA in hay && Resumen.MEDIA in hay -> "TOTAL / MEDIA"
            // "arbol_tipo.listar" only averages, so its footer reads "MEDIA" and not "TOTAL".
            Resumen.MEDIA in hay -> "MEDIA"
            else -> "TOTAL"
        }
    }

    /**
     * This returns the key set of TITULOS, which includes only the explicitly titled names.
     * Columns titled through the `p<n>` pattern or the fallback are not in it.
     */
    internal fun columnasConTitulo(): Set<String> = TITULOS.keys

    /**
     * This must repeat the first two checks in titulo and stay in step with them. It is true
     * exactly when the title does not come from the underscore fallback, so "p3" counts as titled
     * even though it is not a key of TITULOS.
     */
    internal fun tieneTituloPropio(columna: String): Boolean =
        columna in TITULOS || COLUMNA_DE_PARCELA.matches(columna)
}
