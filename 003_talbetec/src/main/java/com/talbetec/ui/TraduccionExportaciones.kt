/*
 * Pairs each Spanish label used in exported reports (section titles, table headers and statistics
 * labels) with a Traduccion that holds its English and Portuguese text. The data is a List of
 * pairs, not a Map, so nothing here merges or checks keys, and entries keep their written order.
 * Keys are the exact Spanish text, so spellings with and without accents ("Area basal (m2)" and
 * "Área basal (m2)") stand as separate entries. Labels that differ only by a unit suffix, such as
 * "Altura promedio" and "Altura promedio (m)", are also separate entries. The "BelleNo" suffix in
 * the report titles is kept unchanged in every language.
 */
package com.talbetec.ui

/** Textos de las exportaciones. */
val TRADUCCION_EXPORTACIONES: List<Pair<String, Traduccion>> = listOf(

    // ======== Títulos de sección ========
    "REPORTE DE PARCELAS - BelleNo" to t("PLOT REPORT - BelleNo", "RELATÓRIO DE PARCELAS - BelleNo"),
    "REPORTE POR CLASES DIAMÉTRICAS - BelleNo" to t("REPORT BY DIAMETER CLASS - BelleNo", "RELATÓRIO POR CLASSES DIAMÉTRICAS - BelleNo"),
    "INVENTARIO POR FRECUENCIA - BelleNo" to t("FREQUENCY INVENTORY - BelleNo", "INVENTÁRIO POR FREQUÊNCIA - BelleNo"),
    "DETALLE POR PARCELA" to t("DETAIL BY PLOT", "DETALHE POR PARCELA"),
    "DETALLE POR REGISTRO" to t("DETAIL BY RECORD", "DETALHE POR REGISTRO"),
    "TOTALES PARCELA" to t("PLOT TOTALS", "TOTAIS DA PARCELA"),
    "RESULTADOS POR HECTAREA" to t("RESULTS PER HECTARE", "RESULTADOS POR HECTARE"),
    "CLASES DIAMETRICAS (2 cm)" to t("DIAMETER CLASSES (2 cm)", "CLASSES DIAMÉTRICAS (2 cm)"),
    "CLASES DIAMETRICAS (2 cm) - por hectarea" to t("DIAMETER CLASSES (2 cm) - per hectare", "CLASSES DIAMÉTRICAS (2 cm) - por hectare"),
    "Distribucion por clases diametricas" to t("Distribution by diameter class", "Distribuição por classes diamétricas"),

    // ======== Encabezados de tabla ========
    "Tamano parcela (m2)" to t("Plot size (m2)", "Tamanho da parcela (m2)"),
    "Factor expansion" to t("Expansion factor", "Fator de expansão"),
    "Clase (cm)" to t("Class (cm)", "Classe (cm)"),
    "N arboles" to t("N trees", "N árvores"),
    "Num arboles" to t("No. trees", "Nº árvores"),
    "Numero de arboles" to t("Number of trees", "Número de árvores"),
    "Arboles estimados" to t("Estimated trees", "Árvores estimadas"),
    "Arboles con altura" to t("Trees with height", "Árvores com altura"),
    "Arboles con altura medida" to t("Trees with measured height", "Árvores com altura medida"),
    "Arboles con altura estimada" to t("Trees with estimated height", "Árvores com altura estimada"),

    "DAP promedio" to t("Average DBH", "DAP médio"),
    "DAP promedio (cm)" to t("Average DBH (cm)", "DAP médio (cm)"),
    "Altura promedio" to t("Average height", "Altura média"),
    "Altura promedio (m)" to t("Average height (m)", "Altura média (m)"),
    "H prom (m)" to t("Avg H (m)", "H méd (m)"),
    "Area basal (m2)" to t("Basal area (m2)", "Área basal (m2)"),
    "Area basal total" to t("Total basal area", "Área basal total"),
    "Area basal total (m2)" to t("Total basal area (m2)", "Área basal total (m2)"),
    "Vol bruto (m3)" to t("Gross vol (m3)", "Vol bruto (m3)"),
    "Vol neto (m3)" to t("Net vol (m3)", "Vol líquido (m3)"),
    "Volumen bruto (m3)" to t("Gross volume (m3)", "Volume bruto (m3)"),
    "Volumen neto (m3)" to t("Net volume (m3)", "Volume líquido (m3)"),
    "Volumen total (m3)" to t("Total volume (m3)", "Volume total (m3)"),
    "Volumen promedio" to t("Average volume", "Volume médio"),
    "Volumen bruto estimado (m3)" to t("Estimated gross volume (m3)", "Volume bruto estimado (m3)"),
    "Volumen neto estimado (m3)" to t("Estimated net volume (m3)", "Volume líquido estimado (m3)"),
    "Volumen total estimado (m3)" to t("Estimated total volume (m3)", "Volume total estimado (m3)"),

    // ======== Estadística ========
    "Biomasa aerea total" to t("Total aboveground biomass", "Biomassa aérea total"),
    "Biomasa total (t)" to t("Total biomass (t)", "Biomassa total (t)"),
    "Carbono total" to t("Total carbon", "Carbono total"),
    "Carbono total (t CO2eq)" to t("Total carbon (t CO2eq)", "Carbono total (t CO2eq)"),
    "Coeficiente de variacion" to t("Coefficient of variation", "Coeficiente de variação"),
    "Coef. variacion (%)" to t("Coef. of variation (%)", "Coef. de variação (%)"),
    "Desv. estandar" to t("Std. deviation", "Desvio padrão"),
    "Error estandar de la media" to t("Standard error of the mean", "Erro padrão da média"),
    "Error estandar (m)" to t("Standard error (m)", "Erro padrão (m)"),
    "Error muestreo (%)" to t("Sampling error (%)", "Erro de amostragem (%)"),
    "Error objetivo (%)" to t("Target error (%)", "Erro objetivo (%)"),
    "Parcelas medidas" to t("Plots measured", "Parcelas medidas"),
    "Parcelas necesarias" to t("Plots required", "Parcelas necessárias"),
    "Parcelas que caben en el area" to t("Plots that fit in the area", "Parcelas que cabem na área"),
    "No estimable (1 parcela)" to t("Not estimable (1 plot)", "Não estimável (1 parcela)"),
    "Parcelas adicionales" to t("Additional plots", "Parcelas adicionais"),
    "n muestra" to t("n sample", "n amostra"),
    "Regresion de altura" to t("Height regression", "Regressão de altura"),
    "Modelo de altura ajustado" to t("Fitted height model", "Modelo de altura ajustado"),
    "Correlacion r" to t("Correlation r", "Correlação r"),
    "Correlacion (%)" to t("Correlation (%)", "Correlação (%)"),
    "Sxy (m)" to t("Sxy (m)", "Sxy (m)"),
    // Llevadas de la copia de 004: las usa el programa.
    "Árboles con altura estimada" to Traduccion("Trees with estimated height", "Árvores com altura estimada"),
    "Área basal (m2)" to Traduccion("Basal area (m2)", "Área basal (m2)"),
)

/**
 * Passes its two arguments by position to the Traduccion constructor, English first and Portuguese
 * second, so the order of arguments in every entry decides which language each text lands in.
 * Swapping them would put Portuguese where English is expected, with no error, because both are
 * plain Strings. For example, t("Class (cm)", "Classe (cm)") gives the same result as
 * Traduccion("Class (cm)", "Classe (cm)"). That is why the two entries at the end of the list,
 * which call Traduccion directly, come out the same as the others. Being private, it is only
 * reachable from this file.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
