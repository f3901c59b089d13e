/*
 * Pairs each Spanish interface text of the growth and yield module with its English and Portuguese
 * versions, in a top-level read-only list of Spanish-key-to-Traduccion pairs. Each key is the
 * whole Spanish text, including its punctuation and any final period, and each value is built by
 * the private helper t, which takes the English text first and the Portuguese text second. Several
 * keys are sentence fragments, such as "mediciones de" or "Probabilidades para un periodo de",
 * which stop mid-phrase and only read as a sentence together with other text. The code builds a
 * list of pairs rather than a map, so the entries keep the order in which they are written and
 * repeated keys are not merged.
 */
package com.belleno.escritorio.ui

import com.talbetec.ui.Traduccion

/** Textos del módulo de crecimiento y rendimiento. */
val TRADUCCION_CRECIMIENTO = listOf(
    "Crecimiento y rendimiento" to t(
        "Growth and yield", "Crescimento e produção"),
    "Parcelas permanentes, índice de sitio y tablas de rendimiento con raleos, para proyectar el bosque en el tiempo." to t(
        "Permanent plots, site index and yield tables with thinnings, to project the forest over time.",
        "Parcelas permanentes, índice de sítio e tabelas de produção com desbastes, para projetar a floresta no tempo."),
    "Estudio:" to t("Study:", "Estudo:"),
    "Nuevo estudio" to t("New study", "Novo estudo"),
    "Crea un estudio de parcelas permanentes" to t(
        "Creates a permanent plot study", "Cria um estudo de parcelas permanentes"),
    "Importar mediciones" to t("Import measurements", "Importar medições"),
    "Lee un archivo con una fila por árbol y medición: Excel, CSV, texto o DBF" to t(
        "Reads a file with one row per tree and measurement: Excel, CSV, text or DBF",
        "Lê um arquivo com uma linha por árvore e medição: Excel, CSV, texto ou DBF"),
    "Datos del estudio" to t("Study data", "Dados do estudo"),
    "Diámetro mínimo, clases, edad base, ecuación de volumen y año de plantación de cada parcela" to t(
        "Minimum diameter, classes, base age, volume equation and planting year of each plot",
        "Diâmetro mínimo, classes, idade base, equação de volume e ano de plantio de cada parcela"),
    "Raleos" to t("Thinnings", "Desbastes"),
    "Los raleos de la simulación: edad, fracción del área basal y tipo" to t(
        "The thinnings of the simulation: age, fraction of basal area and type",
        "Os desbastes da simulação: idade, fração da área basal e tipo"),
    "Recalcula el estudio con los datos de hoy" to t(
        "Recalculates the study with today's data", "Recalcula o estudo com os dados de hoje"),
    "Crea un estudio e importa las mediciones de sus parcelas permanentes: una fila por árbol y medición, con la parcela, el número de árbol, el año y el diámetro." to t(
        "Create a study and import the measurements of its permanent plots: one row per tree and measurement, with the plot, the tree number, the year and the diameter.",
        "Crie um estudo e importe as medições das suas parcelas permanentes: uma linha por árvore e medição, com a parcela, o número da árvore, o ano e o diâmetro."),
    "Estudio calculado" to t("Study calculated", "Estudo calculado"),
    "Estudio de crecimiento" to t("Growth study", "Estudo de crescimento"),
    "Nombre del estudio" to t("Name of the study", "Nome do estudo"),
    "Crea o elige antes un estudio." to t(
        "Create or choose a study first.", "Crie ou escolha antes um estudo."),
    "Calcula primero el estudio y después descarga el informe." to t(
        "Calculate the study first and then download the report.",
        "Calcule primeiro o estudo e depois baixe o relatório."),
    "Calcula primero el estudio y después descarga las tablas." to t(
        "Calculate the study first and then download the tables.",
        "Calcule primeiro o estudo e depois baixe as tabelas."),
    "Todavía no se puede leer ninguna medición con este mapeo." to t(
        "No measurement can be read with this mapping yet.",
        "Ainda não se pode ler nenhuma medição com este mapeamento."),
    "mediciones de" to t("measurements from", "medições de"),
    "mediciones en" to t("measurements into", "medições em"),
    "Se añadirán al estudio" to t(
        "They will be added to the study", "Serão adicionadas ao estudo"),
    "la medición de un árbol en un año que ya estaba se sustituye." to t(
        "a measurement of a tree in a year that was already there is replaced.",
        "a medição de uma árvore num ano que já estava é substituída."),
    "El archivo no trae la superficie de" to t(
        "The file does not have the area of", "O arquivo não traz a área de"),
    "parcelas." to t("plots.", "parcelas."),
    "Superficie de cada una, en metros cuadrados:" to t(
        "Area of each one, in square meters:", "Área de cada uma, em metros quadrados:"),
    "Superficie de las parcelas" to t("Plot area", "Área das parcelas"),
    "Superficie (m²)" to t("Area (m²)", "Área (m²)"),
    "Año de plantación" to t("Planting year", "Ano de plantio"),
    "El año de plantación de cada parcela es lo que permite calcular el índice de sitio y el rendimiento por edad." to t(
        "The planting year of each plot is what makes it possible to calculate the site index and the yield by age.",
        "O ano de plantio de cada parcela é o que permite calcular o índice de sítio e a produção por idade."),
    "Falta la superficie de la parcela" to t(
        "The area of the plot is missing:", "Falta a área da parcela"),
    "El año de plantación de la parcela" to t(
        "The planting year of plot", "O ano de plantio da parcela"),
    "no es un año válido." to t("is not a valid year.", "não é um ano válido."),
    "Edad (años)" to t("Age (years)", "Idade (anos)"),
    "Área basal que se quita (%)" to t(
        "Basal area removed (%)", "Área basal removida (%)"),
    "Tipo" to t("Type", "Tipo"),
    "Añadir raleo" to t("Add thinning", "Adicionar desbaste"),
    "Quitar el elegido" to t("Remove the selected one", "Remover o escolhido"),
    "Por lo bajo" to t("From below", "Por baixo"),
    "Sistemático" to t("Systematic", "Sistemático"),
    "Por lo alto" to t("From above", "Por cima"),
    "Todavía no tiene mediciones." to t(
        "It has no measurements yet.", "Ainda não tem medições."),
    "Importa un archivo con una fila por árbol y medición: parcela, número de árbol, año (o fecha), diámetro, y si los tienes, altura, estado (vivo, muerto o cortado), especie, edad y superficie de la parcela." to t(
        "Import a file with one row per tree and measurement: plot, tree number, year (or date), diameter, and if you have them, height, status (alive, dead or cut), species, age and plot area.",
        "Importe um arquivo com uma linha por árvore e medição: parcela, número da árvore, ano (ou data), diâmetro e, se tiver, altura, estado (viva, morta ou cortada), espécie, idade e área da parcela."),
    "mediciones" to t("measurements", "medições"),
    "Crecimiento, mortalidad e ingreso" to t(
        "Growth, mortality and ingrowth", "Crescimento, mortalidade e ingresso"),
    "Entre cada par de mediciones de cada parcela." to t(
        "Between each pair of measurements of each plot.",
        "Entre cada par de medições de cada parcela."),
    "Hace falta medir al menos una parcela dos veces, con su superficie, para calcular el crecimiento." to t(
        "At least one plot must be measured twice, with its area, to calculate growth.",
        "É preciso medir pelo menos uma parcela duas vezes, com a sua área, para calcular o crescimento."),
    "Intervalos medidos" to t("Measured intervals", "Intervalos medidos"),
    "Años entre mediciones" to t(
        "Years between measurements", "Anos entre medições"),
    "Incremento diamétrico" to t("Diameter increment", "Incremento diamétrico"),
    "Mortalidad anual" to t("Annual mortality", "Mortalidade anual"),
    "Ingreso anual" to t("Annual ingrowth", "Ingresso anual"),
    "Crecimiento neto en área basal" to t(
        "Net basal area growth", "Crescimento líquido em área basal"),
    "Crecimiento bruto en área basal" to t(
        "Gross basal area growth", "Crescimento bruto em área basal"),
    "Crecimiento neto en volumen" to t(
        "Net volume growth", "Crescimento líquido em volume"),
    "Crecimiento bruto en volumen" to t(
        "Gross volume growth", "Crescimento bruto em volume"),
    "Alturas estimadas por la curva" to t(
        "Heights estimated by the curve", "Alturas estimadas pela curva"),
    "Curva altura-diámetro" to t(
        "Height-diameter curve", "Curva altura-diâmetro"),
    "Tasas anuales de mortalidad y de ingreso" to t(
        "Annual mortality and ingrowth rates",
        "Taxas anuais de mortalidade e de ingresso"),
    "Componentes del crecimiento" to t(
        "Components of growth", "Componentes do crescimento"),
    "Incremento diamétrico por clase" to t(
        "Diameter increment by class", "Incremento diamétrico por classe"),
    "Matriz de transición entre clases diamétricas" to t(
        "Transition matrix between diameter classes",
        "Matriz de transição entre classes diamétricas"),
    "Probabilidades para un periodo de" to t(
        "Probabilities for a period of", "Probabilidades para um período de"),
    "años (Buongiorno y Michie, 1980)." to t(
        "years (Buongiorno and Michie, 1980).",
        "anos (Buongiorno e Michie, 1980)."),
    "Proyección de la tabla de rodal" to t(
        "Stand table projection", "Projeção da tabela de povoamento"),
    "Ingreso a la primera clase:" to t(
        "Ingrowth into the first class:", "Ingresso na primeira classe:"),
    "árboles por hectárea y periodo." to t(
        "trees per hectare and period.", "árvores por hectare e período."),
    "Área basal proyectada" to t(
        "Projected basal area", "Área basal projetada"),
    "Índice de sitio" to t("Site index", "Índice de sítio"),
    "Para calcular el índice de sitio, escribe el año de plantación de cada parcela en Datos del estudio, o importa la edad del rodal en cada medición." to t(
        "To calculate the site index, write the planting year of each plot in Study data, or import the stand age at each measurement.",
        "Para calcular o índice de sítio, escreva o ano de plantio de cada parcela em Dados do estudo, ou importe a idade do povoamento em cada medição."),
    "Modelo elegido" to t("Chosen model", "Modelo escolhido"),
    "Edad base" to t("Base age", "Idade base"),
    "Error (RMSE)" to t("Error (RMSE)", "Erro (RMSE)"),
    "Parámetros:" to t("Parameters:", "Parâmetros:"),
    "en diferencias" to t("difference equation", "em diferenças"),
    "curva guía" to t("guide curve", "curva guia"),
    "Familia de curvas de índice de sitio" to t(
        "Site index curve family", "Família de curvas de índice de sítio"),
    "Medido" to t("Measured", "Medido"),
    "Clase" to t("Class", "Classe"),
    "Rendimiento en volumen" to t("Volume yield", "Produção em volume"),
    "Proyección del área basal" to t(
        "Basal area projection", "Projeção da área basal"),
    "V en m³/ha, E en años, S el índice de sitio en m y G en m²/ha. R² =" to t(
        "V in m³/ha, E in years, S the site index in m and G in m²/ha. R² =",
        "V em m³/ha, E em anos, S o índice de sítio em m e G em m²/ha. R² ="),
    "corrección del logaritmo" to t(
        "logarithm correction", "correção do logaritmo"),
    "Ajustada con" to t("Fitted with", "Ajustada com"),
    "pares de remedición; R² =" to t(
        "remeasurement pairs; R² =", "pares de remedição; R² ="),
    "Sin remediciones con edad, el área basal se toma de su media para cada edad y sitio, sin proyectarla desde un rodal concreto." to t(
        "Without remeasurements with age, basal area is taken from its mean for each age and site, without projecting it from a given stand.",
        "Sem remedições com idade, a área basal é tomada da sua média para cada idade e sítio, sem projetá-la a partir de um povoamento concreto."),
    "más allá de lo simulado" to t(
        "beyond the simulated range", "além do simulado"),
    "Incremento medio y corriente, clase" to t(
        "Mean and current increment, class", "Incremento médio e corrente, classe"),
    "Simulación con raleos" to t(
        "Simulation with thinnings", "Simulação com desbastes"),
    "Rodal de índice de sitio" to t(
        "Stand with site index", "Povoamento de índice de sítio"),
    "sin raleos programados." to t(
        "with no thinnings scheduled.", "sem desbastes programados."),
    "Turno técnico" to t("Technical rotation", "Rotação técnica"),
    "IMA máximo" to t("Maximum MAI", "IMA máximo"),
    "Volumen extraído en raleos" to t(
        "Volume removed in thinnings", "Volume extraído em desbastes"),
    "IDR máximo de referencia" to t(
        "Reference maximum SDI", "IDR máximo de referência"),
    "Índice de densidad del rodal" to t(
        "Stand density index", "Índice de densidade do povoamento"),
    "raleo" to t("thinning", "desbaste"),
    "autoaclareo" to t("self-thinning", "autodesbaste"),
    "años" to t("years", "anos")
)

/**
 * Shortens each entry of the list above to t(english, portuguese). The Traduccion constructor
 * receives the arguments in that same order, so swapping them in any entry would show Portuguese
 * text where English belongs, and English text where Portuguese belongs. Because t is private,
 * only this file's code can call it.
 */
private fun t(en: String, pt: String) = Traduccion(en, pt)
