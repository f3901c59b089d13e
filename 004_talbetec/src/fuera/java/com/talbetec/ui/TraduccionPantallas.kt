/*
 * Holds fixed lookup tables that pair a Spanish on-screen text, used as the key, with a Traduccion
 * built from its English and Portuguese renderings. Every entry has the form key to t(english,
 * portuguese), so the argument order inside t decides which language is which. The tables are
 * plain lists of pairs, not maps: their order is kept and nothing here rejects a repeated key.
 * Keys are matched as exact text, so accented and unaccented spellings of the same label, such as
 * the conifer and broadleaf model labels, need separate entries. Some keys are sentence fragments
 * or carry %d and %s placeholders, and their translations keep the same placeholders in the same
 * order, so one argument list fits every language.
 */
package com.talbetec.ui

/**
 * Passes its two texts straight to the Traduccion constructor, English first and Portuguese
 * second. Because both are plain strings, swapping them in any entry below would compile and
 * quietly swap the two languages for that key. Being private, it is visible only inside this file,
 * where it shortens the entries.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)

/** Traducción de cadenas hardcodeadas en pantallas (agrupada). */
internal val TRADUCCION_PANTALLAS: List<Pair<String, Traduccion>> = listOf(
    // ── AreaMaestraScreen
    "Diseño" to t("Design", "Desenho"),
    "Diseño y metodología" to t("Design and methodology", "Desenho e metodologia"),
    "Resultados técnicos" to t("Technical results", "Resultados técnicos"),
    "Estado del inventario" to t("Inventory status", "Estado do inventário"),
    "Resultados aún no calculados" to t("Results not computed yet", "Resultados ainda não calculados"),
    "2. Tamaño de parcela" to t("2. Plot size", "2. Tamanho da parcela"),
    "4. Sistema de coordenadas" to t("4. Coordinate system", "4. Sistema de coordenadas"),
    "Elige el enfoque de resultados." to t("Choose the results focus.", "Escolha o enfoque dos resultados."),
    "Ingresa área en m² o lado en metros." to t("Enter area in m² or side in metres.", "Introduza a área em m² ou o lado em metros."),
    "Selecciona WGS84 o la zona UTM y hemisferio exactos." to t("Select WGS84 or the exact UTM zone and hemisphere.", "Selecione WGS84 ou a zona UTM e o hemisfério exatos."),

    // ── CircularesScreen — generales
    "Inventario de área fija multiespecie" to t("Multi-species fixed-area inventory", "Inventário de área fixa multiespécie"),
    "Inventario multiespecífico para existencias, composición, diversidad, estructura e IVI." to t("Multi-species inventory for stocking, composition, diversity, structure and IVI.", "Inventário multiespécie para existências, composição, diversidade, estrutura e IVI."),
    "Captura dasométrica multiespecie" to t("Multi-species mensuration capture", "Captura dasométrica multiespécie"),
    "Captura multiespecie por árbol" to t("Multi-species capture, tree by tree", "Captura multiespécie por árvore"),
    "Organización de unidades de muestreo" to t("Sampling-unit organisation", "Organização das unidades de amostragem"),
    "Unidades de muestreo" to t("Sampling units", "Unidades de amostragem"),

    // ── CircularesScreen — tarjetas de configuración
    "Configura una sola geometría circular. Radio, área y factor se derivan de una misma medida exacta para evitar errores de expansión." to t("Set up a single circular geometry. Radius, area and factor are derived from one exact measurement, to avoid expansion errors.", "Configure uma única geometria circular. Raio, área e fator derivam de uma mesma medida exata, para evitar erros de expansão."),
    "Crea cada parcela y registra su centro. Las parcelas sin árboles se conservan como observaciones cero válidas." to t("Create each plot and record its centre. Plots with no trees are kept as valid zero observations.", "Crie cada parcela e registe o seu centro. As parcelas sem árvores conservam-se como observações zero válidas."),
    "Crea las parcelas de área fija. Si configuraste una cuadrícula, cada árbol podrá asignarse a una subparcela exacta." to t("Create the fixed-area plots. If you set up a grid, each tree can be assigned to an exact subplot.", "Crie as parcelas de área fixa. Se configurou uma grelha, cada árvore pode ser atribuída a uma subparcela exata."),
    "Registra cada árbol en su parcela, especie, DAP y variables opcionales. La ecuación seleccionada queda congelada con el registro." to t("Record each tree in its plot, with species, DBH and optional variables. The selected equation is frozen into the record.", "Registe cada árvore na sua parcela, com espécie, DAP e variáveis opcionais. A equação selecionada fica congelada com o registo."),

    // ── CircularesScreen — árbol
    "Selecciona una especie del catálogo central, parcela, DAP y variables opcionales. El volumen explícito prevalece sobre cualquier ecuación." to t("Select a species from the central catalogue, plot, DBH and optional variables. An explicit volume overrides any equation.", "Selecione uma espécie do catálogo central, parcela, DAP e variáveis opcionais. O volume explícito prevalece sobre qualquer equação."),
    "Buscar especie, código o subparcela" to t("Search species, code or subplot", "Procurar espécie, código ou subparcela"),
    "Toca para buscar o recorrer el catálogo completo" to t("Tap to search or browse the whole catalogue", "Toque para procurar ou percorrer o catálogo completo"),
    "Agrega al menos una parcela antes de registrar árboles." to t("Add at least one plot before recording trees.", "Acrescente pelo menos uma parcela antes de registar árvores."),
    "Agrega una parcela antes de registrar árboles." to t("Add a plot before recording trees.", "Acrescente uma parcela antes de registar árvores."),

    // ── CircularesScreen — parcelas
    "Todas las parcelas registradas entran en el área y la estadística." to t("Every recorded plot enters the area and the statistics.", "Todas as parcelas registadas entram na área e na estatística."),
    "Una parcela vacía cuenta como observación cero." to t("An empty plot counts as a zero observation.", "Uma parcela vazia conta como observação zero."),
    "Número de parcela" to t("Plot number", "Número da parcela"),
    "Número de parcela inválido." to t("Invalid plot number.", "Número de parcela inválido."),
    "Centro de la parcela" to t("Plot centre", "Centro da parcela"),
    "Capturar centro con GPS" to t("Capture centre with GPS", "Capturar centro com GPS"),
    "Capturar centro de parcela" to t("Capture plot centre", "Capturar centro da parcela"),
    "Capturar coordenada de parcela" to t("Capture plot coordinate", "Capturar coordenada da parcela"),
    "Coordenada del punto:" to t("Point coordinate:", "Coordenada do ponto:"),
    "Coordenada fuera de rango." to t("Coordinate out of range.", "Coordenada fora do intervalo."),
    "Sistema de coordenadas de las parcelas" to t("Coordinate system of the plots", "Sistema de coordenadas das parcelas"),
    "Selecciona el CRS exacto de las parcelas: WGS84 geográfico o una zona UTM 1–60 con su hemisferio." to t("Select the exact CRS of the plots: geographic WGS84 or a UTM zone 1–60 with its hemisphere.", "Selecione o CRS exato das parcelas: WGS84 geográfico ou uma zona UTM 1–60 com o seu hemisfério."),

    // ── CircularesScreen — leyendas y estados vacíos de arboles/resultados
    "La ocurrencia de cada especie se contará por celda; todos los árboles deben indicar una subparcela válida." to t("Each species' occurrence will be counted per cell; every tree must state a valid subplot.", "A ocorrência de cada espécie será contada por célula; todas as árvores têm de indicar uma subparcela válida."),
    "La ocurrencia de cada especie se contará por parcela completa." to t("Each species' occurrence will be counted per whole plot.", "A ocorrência de cada espécie será contada por parcela completa."),
    "Selecciona una subparcela para calcular frecuencia por celda." to t("Select a subplot to compute frequency per cell.", "Selecione uma subparcela para calcular a frequência por célula."),
    "Se reemplazará la captura circular actual. Expórtala antes si necesitas conservarla." to t("The current circular capture will be replaced. Export it first if you need to keep it.", "A captura circular atual será substituída. Exporte-a antes se precisar de a conservar."),
    "Pulsa Calcular para validar el inventario y generar resumen, precisión, especies, IVI, diversidad y estructura." to t("Press Compute to validate the inventory and produce summary, precision, species, IVI, diversity and structure.", "Prima Calcular para validar o inventário e gerar resumo, precisão, espécies, IVI, diversidade e estrutura."),
    "Pulsa Calcular para validar y procesar el inventario." to t("Press Compute to validate and process the inventory.", "Prima Calcular para validar e processar o inventário."),

    // ── CircularesScreen — pre-muestreo
    "Metodología actual validada: premuestreo, error, parcelas necesarias, estratos y tabla de rodal." to t("Current validated methodology: pre-sampling, error, plots needed, strata and stand table.", "Metodologia atual validada: pré-amostragem, erro, parcelas necessárias, estratos e tabela do talhão."),
    "Area efectiva por estrato (toca para editar)" to t("Effective area per stratum (tap to edit)", "Área efetiva por estrato (toque para editar)"),
    "Ingresar area efectiva por estrato (" to t("Enter effective area per stratum (", "Introduzir área efetiva por estrato ("),
    "Ingresa el area (ha) de todos los estratos detectados." to t("Enter the area (ha) of every stratum detected.", "Introduza a área (ha) de todos os estratos detetados."),
    "Ingresa el area efectiva (ha) de cada estrato en Parametros para calcular el premuestreo." to t("Enter the effective area (ha) of each stratum in Parameters to compute the pre-sampling.", "Introduza a área efetiva (ha) de cada estrato em Parâmetros para calcular a pré-amostragem."),
    "Se detectaron" to t("Detected", "Detetaram-se"), // "Se detectaron N estrato(s)..."
    "Se detecto 1 estrato en las parcelas. Ingresa su area efectiva a intervenir (ha)." to t("One stratum was detected in the plots. Enter its effective area to be treated (ha).", "Detetou-se 1 estrato nas parcelas. Introduza a sua área efetiva a intervir (ha)."),
    "estratos en las parcelas. Ingresa el area efectiva a intervenir (ha) de cada uno." to t("strata in the plots. Enter the effective area to be treated (ha) for each one.", "estratos nas parcelas. Introduza a área efetiva a intervir (ha) de cada um."),
    "Un solo estrato: el error sale directamente de su CV." to t("A single stratum: the error comes straight from its CV.", "Um único estrato: o erro sai diretamente do seu CV."),
    "ha (suma de estratos)" to t("ha (sum of strata)", "ha (soma dos estratos)"),
    "COEFICIENTE DE VARIACION PONDERADO" to t("WEIGHTED COEFFICIENT OF VARIATION", "COEFICIENTE DE VARIAÇÃO PONDERADO"),

    // ── CircularesScreen — etiquetas de resultados métricos
    "Error de muestreo ponderado" to t("Weighted sampling error", "Erro de amostragem ponderado"),
    "Error estándar de la media" to t("Standard error of the mean", "Erro-padrão da média"),
    "Desviación estándar" to t("Standard deviation", "Desvio-padrão"),
    "Intervalo de confianza" to t("Confidence interval", "Intervalo de confiança"),
    "Intensidad de muestreo" to t("Sampling intensity", "Intensidade de amostragem"),
    "Equidad de Pielou" to t("Pielou evenness", "Equitabilidade de Pielou"),
    "Factor del conjunto" to t("Whole-set factor", "Fator do conjunto"),
    "Factor por parcela" to t("Per-plot factor", "Fator por parcela"),
    "Área muestreada" to t("Sampled area", "Área amostrada"),
    "Área basal (m²)" to t("Basal area (m²)", "Área basal (m²)"),
    "Área total (ha, opcional)" to t("Total area (ha, optional)", "Área total (ha, opcional)"),
    "Área total del sitio" to t("Total site area", "Área total do local"),
    "Volumen total del sitio" to t("Total site volume", "Volume total do local"),
    "Resumen por hectárea" to t("Per-hectare summary", "Resumo por hectare"),
    "Árboles evaluados" to t("Trees evaluated", "Árvores avaliadas"),
    "Árboles excluidos (sin altura o volumen calculable)" to t("Trees excluded (no height or no computable volume)", "Árvores excluídas (sem altura ou volume calculável)"),
    "Registros que necesitan revisión" to t("Records that need review", "Registos que precisam de revisão"),

    // ── CircularesScreen — mensajes de error/importación
    "Error al exportar premuestreo" to t("Error exporting the pre-sampling", "Erro ao exportar a pré-amostragem"),
    "No se encontraron parcelas con el formato de boleta" to t("No plots were found in the field-sheet format", "Não se encontraram parcelas com o formato de ficha"),
    "No se pudo interpretar la boleta de parcelas." to t("The plot field sheet could not be interpreted.", "Não foi possível interpretar a ficha de parcelas."),
    "Método de volumen" to t("Volume method", "Método de volume"),
    "Tipo de volumen" to t("Volume type", "Tipo de volume"),

    // ── CircularesScreen — modelos volumétricos / ecuaciones
    "Modelo altura-diámetro" to t("Height-diameter model", "Modelo altura-diâmetro"),
    "Modelo por grupo botánico" to t("Model by botanical group", "Modelo por grupo botânico"),
    "Ecuación del catálogo" to t("Catalogue equation", "Equação do catálogo"),
    "Ecuación regional del catálogo" to t("Regional equation from the catalogue", "Equação regional do catálogo"),
    "Ecuación regional manual" to t("Manual regional equation", "Equação regional manual"),
    "Ecuación de volumen ajustada al rodal" to t("Volume equation fitted to the stand", "Equação de volume ajustada ao talhão"),
    "Ecuación localizada activada" to t("Localised equation turned on", "Equação localizada ativada"),
    "Localizada sobre la ecuación predeterminada" to t("Localised on the default equation", "Localizada sobre a equação predefinida"),
    "Localizada sobre la ecuación regional" to t("Localised on the regional equation", "Localizada sobre a equação regional"),
    "Usar ecuación predeterminada" to t("Use the default equation", "Usar a equação predefinida"),
    "Ver ecuación utilizada" to t("Show the equation used", "Ver a equação utilizada"),
    "Ocultar ecuación utilizada" to t("Hide the equation used", "Ocultar a equação utilizada"),
    "Vuelto a la ecuación base" to t("Back to the base equation", "De volta à equação base"),
    "Modo activo: ecuación predeterminada." to t("Active mode: default equation.", "Modo ativo: equação predefinida."),
    "Modo activo: ecuación regional guardada." to t("Active mode: saved regional equation.", "Modo ativo: equação regional guardada."),
    "Método activo: ecuación localizada al rodal." to t("Active method: stand-localised equation.", "Método ativo: equação localizada ao talhão."),
    "Método activo: ecuación predeterminada." to t("Active method: default equation.", "Método ativo: equação predefinida."),
    "Método activo: ecuación regional." to t("Active method: regional equation.", "Método ativo: equação regional."),
    "Modelo predeterminado de conifera segun catalogo" to t("Default conifer model from the catalogue", "Modelo predefinido de conífera do catálogo"),
    "Modelo predeterminado de conífera según catálogo" to t("Default conifer model from the catalogue", "Modelo predefinido de conífera segundo o catálogo"),
    "Modelo predeterminado de latifoliada segun catalogo" to t("Default broadleaf model from the catalogue", "Modelo predefinido de folhosa do catálogo"),
    "Modelo predeterminado de latifoliada según catálogo" to t("Default broadleaf model from the catalogue", "Modelo predefinido de folhosa segundo o catálogo"),
    "Sin clasificación automática: selecciona una ecuación verificada" to t("No automatic classification: select a verified equation", "Sem classificação automática: selecione uma equação verificada"),
    "Sin modelo automatico: selecciona una ecuacion verificada" to t("No automatic model: select a verified equation", "Sem modelo automático: selecione uma equação verificada"),

    // ── CircularesScreen — selector de ecuación (hoja)
    "Elige ahora la ecuación y se aplicará a los árboles que captures. Sin ecuación, el volumen usa el modelo automático por grupo botánico." to t("Choose the equation now and it will apply to the trees you capture. With no equation, the volume uses the automatic model for the botanical group.", "Escolha agora a equação e será aplicada às árvores que capturar. Sem equação, o volume usa o modelo automático por grupo botânico."),
    "Opcional. Sin ecuación asignada, el volumen se calcula con el modelo automático según el grupo botánico." to t("Optional. With no equation assigned, the volume is computed with the automatic model for the botanical group.", "Opcional. Sem equação atribuída, o volume é calculado com o modelo automático conforme o grupo botânico."),
    "Ecuación personalizada: valida unidades, especie, rango y fuente." to t("Custom equation: check units, species, range and source.", "Equação personalizada: valide unidades, espécie, intervalo e fonte."),

    // ── CircularesScreen — mensajes de equación
    "La ecuación localizada ya no se sostiene con estos datos. Se calculó con la ecuación base." to t("The localised equation no longer holds with this data. It was computed with the base equation.", "A equação localizada já não se sustenta com estes dados. Foi calculada com a equação base."),
    "No se pudo guardar la ecuación." to t("The equation could not be saved.", "Não foi possível guardar a equação."),
    "Escribe un nombre para la fórmula." to t("Write a name for the formula.", "Escreva um nome para a fórmula."),
    "Guarda o selecciona una fórmula personalizada." to t("Save or select a custom formula.", "Guarde ou selecione uma fórmula personalizada."),
    "Versión del catálogo" to t("Catalogue version", "Versão do catálogo"),
    "Por país" to t("By country", "Por país"),
    "SI: D1, DM, D2 en cm; L en m. Imperial: D1IN, DMIN, D2IN y LFT. También A1, AM, A2, Q, DEF y PI." to t("SI: D1, DM, D2 in cm; L in m. Imperial: D1IN, DMIN, D2IN and LFT. Also A1, AM, A2, Q, DEF and PI.", "SI: D1, DM, D2 em cm; L em m. Imperial: D1IN, DMIN, D2IN e LFT. Também A1, AM, A2, Q, DEF e PI."),

    // ── CircularesScreen — variables de volumen
    "AGE — edad del rodal (años)" to t("AGE — stand age (years)", "AGE — idade do talhão (anos)"),
    "DB — diámetro superior o de corte (cm)" to t("DB — upper or merchantable diameter (cm)", "DB — diâmetro superior ou de corte (cm)"),
    "F — clase o factor de forma" to t("F — form class or form factor", "F — classe ou fator de forma"),
    "Diámetro superior (cm)" to t("Upper diameter (cm)", "Diâmetro superior (cm)"),

    // ── CircularesScreen — etiquetas de validación del diálogo de árbol
    "Estado del árbol" to t("Tree condition", "Estado da árvore"),
    "Toca para elegir. La Clase 2 manda cuando hay un defecto que afecta el volumen." to t("Tap to choose. Class 2 wins whenever there is a defect that affects the volume.", "Toque para escolher. A Classe 2 manda quando há um defeito que afeta o volume."),
    "Clase 2 requiere describir el daño, enfermedad o defecto." to t("Class 2 requires describing the damage, disease or defect.", "A Classe 2 exige descrever o dano, doença ou defeito."),
    "Clase 2 requiere estimar el porcentaje de afectación del volumen." to t("Class 2 requires estimating the percentage of volume affected.", "A Classe 2 exige estimar a percentagem de volume afetado."),
    "Clase 2 requiere medir la altura comercial." to t("Class 2 requires measuring the merchantable height.", "A Classe 2 exige medir a altura comercial."),
    "Clase 3 corresponde a DAP entre 10 y 59 cm, salvo condición de Clase 2." to t("Class 3 covers DBH between 10 and 59 cm, unless a Class 2 condition applies.", "A Classe 3 corresponde a DAP entre 10 e 59 cm, salvo condição de Classe 2."),
    "DAP fuera de rango (5-200 cm)." to t("DBH out of range (5-200 cm).", "DAP fora do intervalo (5-200 cm)."),
    "ALT fuera de rango (2-50 m)." to t("HT out of range (2-50 m).", "ALT fora do intervalo (2-50 m)."),

    // ── CircularesScreen — duplicación de árboles
    "Duplicar árbol" to t("Duplicate tree", "Duplicar árvore"),
    "Cantidad para crear" to t("How many to create", "Quantidade a criar"),
    // ── Captura tabular de árboles
    "1 árbol procesado" to t("1 tree processed", "1 árvore processada"),
    "Guarda el encabezado para activar la tabla de captura." to t("Save the header to enable the capture table.", "Guarde o cabeçalho para ativar a tabela de captura."),
    "Sin encabezado" to t("No header", "Sem cabeçalho"),
    "Institución" to t("Institution", "Instituição"),
    "con corteza" to t("over bark", "com casca"),
    "sin corteza" to t("under bark", "sem casca"),
    "automática" to t("automatic", "automática"),
    "este inventario" to t("this inventory", "este inventário"),
    "la ficha activa" to t("the active sheet", "a ficha ativa"),
    "No se vació nada: la ficha ya no es la captura en curso" to t("Nothing was cleared: this sheet is no longer the capture in progress", "Não se esvaziou nada: a ficha já não é a captura em curso"),
    "Incluida en los cálculos" to t("Included in the calculations", "Incluída nos cálculos"),
    "Tabla general del rodal (clases de 2 cm)" to t("General stand table (2 cm classes)", "Tabela geral do talhão (classes de 2 cm)"),
    "REPORTE DE CÁLCULOS VOLUMÉTRICOS · POA — BelleNo" to t("VOLUME CALCULATION REPORT · POA — BelleNo", "RELATÓRIO DE CÁLCULOS VOLUMÉTRICOS · POA — BelleNo"),
    "BelleNo · Resultado de inventario por censo" to t("BelleNo · Full-callipering inventory result", "BelleNo · Resultado de inventário por censo"),
    "Clase\tAltura (m)\tÁrboles\tÁrea basal (m²)\tVol. total (m³)\tVol. neto (m³)" to t("Class\tHeight (m)\tTrees\tBasal area (m²)\tTotal vol. (m³)\tNet vol. (m³)", "Classe\tAltura (m)\tÁrvores\tÁrea basal (m²)\tVol. total (m³)\tVol. líquido (m³)"),
    "Clase\tÁrboles\tVol. total (m³)\tVol. neto (m³)" to t("Class\tTrees\tTotal vol. (m³)\tNet vol. (m³)", "Classe\tÁrvores\tVol. total (m³)\tVol. líquido (m³)"),
    "Rango\tÁrboles\tVol. total (m³)\tVol. neto (m³)" to t("Range\tTrees\tTotal vol. (m³)\tNet vol. (m³)", "Intervalo\tÁrvores\tVol. total (m³)\tVol. líquido (m³)"),
    "Corregir mapeo de columnas" to t("Fix column mapping", "Corrigir mapeamento de colunas"),
    "Ocultar mapeo de columnas" to t("Hide column mapping", "Ocultar mapeamento de colunas"),
    "No pudimos interpretar el archivo." to t("We could not interpret the file.", "Não conseguimos interpretar o ficheiro."),
    "No se pudo abrir el archivo seleccionado." to t("The selected file could not be opened.", "Não foi possível abrir o ficheiro selecionado."),
    "No se pudo leer el archivo." to t("The file could not be read.", "Não foi possível ler o ficheiro."),
    "No se pudo importar." to t("It could not be imported.", "Não foi possível importar."),
    "No se pudo importar el Excel." to t("The spreadsheet could not be imported.", "Não foi possível importar o Excel."),
    "No se pudo exportar el Excel." to t("The spreadsheet could not be exported.", "Não foi possível exportar o Excel."),
    "No se pudo eliminar" to t("It could not be deleted", "Não foi possível eliminar"),
    "No se pudo renombrar" to t("It could not be renamed", "Não foi possível mudar o nome"),
    "Selecciona un proyecto para ver sus archivos" to t("Select a project to see its files", "Selecione um projeto para ver os seus ficheiros"),
    "Abre el mapa a pantalla completa y dibuja puntos, lineas o poligonos." to t("Open the full-screen map and draw points, lines or polygons.", "Abra o mapa em ecrã inteiro e desenhe pontos, linhas ou polígonos."),
    "Empieza dibujando puntos, líneas o polígonos sobre el mapa." to t("Start by drawing points, lines or polygons on the map.", "Comece por desenhar pontos, linhas ou polígonos sobre o mapa."),
    "Toca una capa para editar, calcular area o eliminar." to t("Tap a layer to edit it, compute its area or delete it.", "Toque numa camada para editar, calcular a área ou eliminar."),
    "No se encontraron geometrias" to t("No geometries found", "Não se encontraram geometrias"),
    "Línea nueva" to t("New line", "Linha nova"),
    "Polígono nuevo" to t("New polygon", "Polígono novo"),
    "Perímetro" to t("Perimeter", "Perímetro"),
    "(listo para georreferenciar)" to t("(ready to georeference)", "(pronto para georreferenciar)"),
    "Toca un punto conocido en el mapa e ingresa su coordenada. Marca al menos 3 (ideal 4)." to t("Tap a known point on the map and enter its coordinate. Mark at least 3 (4 is ideal).", "Toque num ponto conhecido do mapa e introduza a sua coordenada. Marque pelo menos 3 (4 é o ideal)."),
    "No se pudo acceder al GPS. Activa la ubicación." to t("The GPS is unavailable. Turn on location.", "Não foi possível aceder ao GPS. Ative a localização."),
    "No se pudo promediar. Busca cielo abierto." to t("Averaging failed. Move to open sky.", "Não foi possível fazer a média. Procure céu aberto."),
    "En vivo:" to t("Live:", "Em direto:"),
    "Cámara con fotos georreferenciadas" to t("Camera with georeferenced photos", "Câmara com fotos georreferenciadas"),
    "Se necesita el permiso de cámara para tomar fotos. Aparecerá el aviso del sistema; toca Permitir." to t("Camera permission is needed to take photos. The system prompt will appear; tap Allow.", "É necessária a permissão de câmara para tirar fotos. Aparecerá o aviso do sistema; toque em Permitir."),
    "y su foto" to t("and its photo", "e a sua foto"),
    "Sin descripción" to t("No description", "Sem descrição"),
    "Análisis personalizado sin texto adicional." to t("Custom analysis with no extra text.", "Análise personalizada sem texto adicional."),
    "Análisis guardado" to t("Analysis saved", "Análise guardada"),
    "Sin guardar" to t("Not saved", "Por guardar"),
    "Posible Pinus oocarpa. Revisa corteza, acículas y forma de copa." to t("Possibly Pinus oocarpa. Check the bark, the needles and the crown shape.", "Possivelmente Pinus oocarpa. Verifique a casca, as acículas e a forma da copa."),
    "Sitio forestal con cobertura dominante de pino y estrato secundario disperso." to t("Forest site with dominant pine cover and a scattered secondary storey.", "Local florestal com cobertura dominante de pinheiro e estrato secundário disperso."),
    "Daño moderado con signos de estrés y posible afectación mecánica." to t("Moderate damage with signs of stress and possible mechanical injury.", "Dano moderado com sinais de stress e possível afetação mecânica."),
    "Estado general aceptable, con recomendación de revisión fitosanitaria." to t("Acceptable overall condition, with a recommendation for a plant-health check.", "Estado geral aceitável, com recomendação de revisão fitossanitária."),
    "PRECISIÓN ESTACIONARIA" to t("STATIONARY ACCURACY", "PRECISÃO ESTACIONÁRIA"),
    "Administra tu plan o activa todas las herramientas profesionales." to t("Manage your plan or turn on every professional tool.", "Faça a gestão do seu plano ou ative todas as ferramentas profissionais."),
    "Inicia sesión para usar Premium" to t("Sign in to use Premium", "Inicie sessão para usar o Premium"),
    "Inicia sesión o crea una cuenta para activar tus %d acciones gratuitas" to t("Sign in or create an account to activate your %d free actions", "Inicie sessão ou crie uma conta para ativar suas %d ações gratuitas"),
    "Inicia sesión o crea una cuenta para activar los 5 usos gratuitos de exportación de fotografías." to t("Sign in or create an account to activate the 5 free photo exports.", "Inicie sessão ou crie uma conta para ativar as 5 exportações de fotografias gratuitas."),
    "Ya utilizaste los 5 usos gratuitos de exportación de fotografías. Activa Premium para continuar." to t("You have used the 5 free photo exports. Turn on Premium to continue.", "Já usou as 5 exportações de fotografias gratuitas. Ative o Premium para continuar."),
    "El plan gratuito incluye %d acciones para exportar, respaldar o importar." to t("The free plan includes %d actions to export, back up or import.", "O plano gratuito inclui %d ações para exportar, fazer backup ou importar."),
    "El plan gratuito permite un proyecto de trabajo. Premium habilita proyectos ilimitados." to t("The free plan allows one working project. Premium enables unlimited projects.", "O plano gratuito permite um projeto de trabalho. O Premium permite projetos ilimitados."),
    "El precio final y la moneda los confirma Google Play antes de cobrar. La suscripción se renueva automáticamente hasta que la canceles." to t("The final price and currency are confirmed by Google Play before charging. The subscription renews automatically until you cancel it.", "O preço final e a moeda são confirmados pelo Google Play antes de cobrar. A subscrição renova-se automaticamente até que a cancele."),
    "Simulación local: ningún botón realiza cargos ni se conecta con Google Play." to t("Local simulation: no button makes a charge or connects to Google Play.", "Simulação local: nenhum botão faz cobranças nem se liga ao Google Play."),
    "Prueba de 14 días" to t("14-day trial", "Teste de 14 dias"),
    "· 14 días de prueba" to t("· 14-day trial", "· 14 dias de teste"),
    "al mes" to t("per month", "por mês"),
    "al año" to t("per year", "por ano"),
    "Mostrar contraseña" to t("Show password", "Mostrar palavra-passe"),
    "Ocultar contraseña" to t("Hide password", "Ocultar palavra-passe"),

    // ── Derivados compuestos (con argumento o línea combinada).
    "• Sin publicidad ni seguimiento. BelleNo no integra anuncios, perfiles de comportamiento ni analítica de terceros." to t("• No advertising or tracking. BelleNo does not include ads, behavioural profiles, or third-party analytics.", "• Sem publicidade nem rastreio. O BelleNo não integra anúncios, perfis de comportamento nem análise de terceiros."),
    "(elegido por ti)" to t("(chosen by you)", "(escolhido por si)"),
    ", o las que hay necesitan altura y el inventario no la tiene" to t(", or the ones available need height and the inventory does not have it", ", ou as que há precisam de altura e o inventário não a tem"),
    "Número de árboles" to t("Number of trees", "Número de árvores"),
    "Área muestreada: %s ha · volumen listo en %d de %d árboles evaluados" to t("Sampled area: %s ha · volume ready for %d of %d trees evaluated", "Área amostrada: %s ha · volume pronto em %d de %d árvores avaliadas"),
    "%d subparcelas por parcela" to t("%d subplots per plot", "%d subparcelas por parcela"),

    // ── ButtsReportComponents — cabeceras y títulos de tablas del reporte Butts.
    "VALORES POR CLASES DE DAP (cm)" to t("VALUES BY DBH CLASS (cm)", "VALORES POR CLASSES DE DAP (cm)"),
    "TABLA GENERAL DEL RODAL (clases 2 cm)" to t("GENERAL STAND TABLE (2 cm classes)", "TABELA GERAL DO TALHÃO (classes de 2 cm)"),

    "Coordenada del punto:\n• Decimal: lat, lon (ej: 14.123, -87.456)\n• UTM: zona+hemis E N (ej: ZN 412345 1567890)" to t("Point coordinate:\n• Decimal: lat, lon (e.g. 14.123, -87.456)\n• UTM: zone+hemis E N (e.g. ZN 412345 1567890)", "Coordenada do ponto:\n• Decimal: lat, lon (ex.: 14.123, -87.456)\n• UTM: zona+hemis E N (ex.: ZN 412345 1567890)"),
    "Se calculan en el teléfono a partir de un modelo digital de elevación global de unos 30 m de paso (Terrain Tiles, datos de SRTM y fuentes nacionales).\n\nSirven para leer el relieve, planificar accesos y estimar pendientes. No sustituyen un levantamiento topográfico ni las curvas oficiales de una carta nacional.\n\nSe dibujan sobre cualquier mapa base, incluido el satélite, y una vez descargada la zona quedan disponibles sin conexión." to t("They are computed on the phone from a global digital elevation model of about 30 m resolution (Terrain Tiles, SRTM data and national sources).\n\nThey are for reading the relief, planning access and estimating slopes. They do not replace a topographic survey or the official contours of a national map sheet.\n\nThey are drawn over any base map, satellite included, and once the area is downloaded they stay available offline.", "São calculadas no telemóvel a partir de um modelo digital de elevação global de cerca de 30 m de passo (Terrain Tiles, dados SRTM e fontes nacionais).\n\nServem para ler o relevo, planear acessos e estimar declives. Não substituem um levantamento topográfico nem as curvas oficiais de uma carta nacional.\n\nSão desenhadas sobre qualquer mapa base, satélite incluído, e uma vez descarregada a área ficam disponíveis sem ligação."),
    "• Sin publicidad ni seguimiento. BelleNo no integra anuncios, perfiles de comportamiento ni analítica de terceros.\n\n• Tus datos son tuyos. BelleNo trabaja localmente por defecto. BelleNo Cloud solo recibe el ZIP completo cuando inicias sesión y pulsas expresamente Respaldar ZIP ahora. No sincroniza entidades ni reemplaza datos locales. Las credenciales de sesión se guardan cifradas en este dispositivo; la contraseña nunca se conserva.\n\n• Ubicación (GPS). BelleNo usa la ubicación solo mientras la app está en uso, para registrar coordenadas de árboles, dibujar capas y grabar tracks. Al usar la cámara con conexión, ArcGIS recibe la coordenada de la foto con seis decimales para devolver únicamente la jerarquía administrativa mundial; BelleNo rechaza resultados ubicados a más de 1 km y guarda localmente el resultado válido para reutilizarlo sin red. No se envía automáticamente a servicios meteorológicos. La consulta de clima en línea requiere consentimiento explícito y, si se habilita, comparte con Open-Meteo únicamente coordenadas aproximadas redondeadas.\n\n• Cámara y fotos. Las fotos georreferenciadas se guardan localmente. Solo salen del dispositivo cuando compartes un archivo o creas manualmente un ZIP de respaldo que las contiene.\n\n• Mapas base y lugares. Las imágenes de mapa se descargan de ArcGIS, OpenStreetMap u OpenTopoMap al visualizar el mapa. La cámara usa ArcGIS Geocoding para resolver nombres de lugares en cualquier país y nunca incorpora al rótulo un comercio o punto de interés cercano.\n\n• Compartir archivos. Cuando compartes un archivo, este sale de la app hacia la aplicación que elijas (WhatsApp, correo, Drive, etc.). A partir de ahí aplican las políticas de esa aplicación.\n\n• Conservación y eliminación. Los datos permanecen hasta que tú los eliminas. La opción Vaciar datos y la desinstalación pueden eliminarlos de forma definitiva.\n\n• Seguridad técnica. La aplicación bloquea tráfico HTTP sin cifrar, desactiva las copias automáticas del sistema, limita componentes exportados y protege las credenciales locales mediante almacenamiento cifrado. Los datos de trabajo permanecen dentro del espacio privado de la app.\n\n• Respaldo. Como los datos viven en tu dispositivo, se recomienda exportar y respaldar tus inventarios periódicamente. Desinstalar la app o borrar sus datos elimina la información local.\n\n• Reportes. Las consultas de privacidad o seguridad deben enviarse por el canal oficial de distribución de BelleNo, sin adjuntar contraseñas, claves ni proyectos completos en el primer reporte.\n\n• Responsabilidad técnica. Los cálculos de volumen son estimaciones basadas en modelos. El técnico responsable debe validar los resultados con las tablas oficiales y normativa aplicable de tu región antes de presentarlos formalmente." to t("• No advertising or tracking. BelleNo does not include ads, behavioral profiles, or third-party analytics.\n\n• Your data belongs to you. BelleNo works locally by default. BelleNo Cloud receives the complete ZIP only when you sign in and explicitly tap Back up ZIP now. It does not synchronize entities or replace local data. Session credentials are stored encrypted on this device; the password is never retained.\n\n• Location (GPS). BelleNo uses location only while the app is in use, to record tree coordinates, draw layers, and record tracks. When you use the camera online, ArcGIS receives the photo coordinate to six decimals solely to return the worldwide administrative hierarchy; BelleNo rejects results located more than 1 km away and stores the valid result locally for offline reuse. No data is sent automatically to weather services. The online weather query requires explicit consent and, when enabled, shares only rounded approximate coordinates with Open-Meteo.\n\n• Camera and photos. Georeferenced photos are stored locally. They leave the device only when you share a file or manually create a backup ZIP that contains them.\n\n• Basemaps and places. Map imagery is downloaded from ArcGIS, OpenStreetMap, or OpenTopoMap when you view the map. The camera uses ArcGIS Geocoding to resolve place names worldwide and never adds a nearby business or point of interest to the label.\n\n• File sharing. When you share a file, it leaves the app for the application you choose (WhatsApp, email, Drive, and so on). That application's policies apply from that point onward.\n\n• Retention and deletion. Data remains until you delete it. Clear data and uninstalling the app can remove it permanently.\n\n• Technical security. The app blocks unencrypted HTTP traffic, disables system automatic backups, limits exported components, and protects local credentials with encrypted storage. Working data remains in the app's private storage.\n\n• Backup. Because data lives on your device, export and back up inventories regularly. Uninstalling the app or clearing its data removes local information.\n\n• Reports. Send privacy or security questions through BelleNo's official distribution channel. Do not attach passwords, keys, or complete projects in the first report.\n\n• Technical responsibility. Volume calculations are model-based estimates. The responsible professional must validate results against the official tables and regulations applicable to the region before formally presenting them.", "• Sem publicidade nem rastreio. O BelleNo não integra anúncios, perfis de comportamento nem análise de terceiros.\n\n• Os seus dados são seus. O BelleNo trabalha localmente por predefinição. O BelleNo Cloud só recebe o ZIP completo quando inicia sessão e toca expressamente em Fazer cópia do ZIP agora. Não sincroniza entidades nem substitui dados locais. As credenciais de sessão são guardadas cifradas neste dispositivo; a palavra-passe nunca é conservada.\n\n• Localização (GPS). O BelleNo usa a localização apenas enquanto a aplicação está em uso, para registar coordenadas de árvores, desenhar camadas e gravar tracks. Ao usar a câmara com ligação, o ArcGIS recebe a coordenada da foto com seis casas decimais unicamente para devolver a hierarquia administrativa mundial; o BelleNo rejeita resultados situados a mais de 1 km e guarda localmente o resultado válido para o reutilizar sem rede. Não se envia automaticamente a serviços meteorológicos. A consulta de meteorologia em linha exige consentimento explícito e, se ativada, partilha com a Open-Meteo apenas coordenadas aproximadas arredondadas.\n\n• Câmara e fotos. As fotos georreferenciadas são guardadas localmente. Só saem do dispositivo quando partilha um ficheiro ou cria manualmente um ZIP de cópia de segurança que as contenha.\n\n• Mapas base e lugares. As imagens de mapa são descarregadas do ArcGIS, do OpenStreetMap ou do OpenTopoMap ao visualizar o mapa. A câmara usa o ArcGIS Geocoding para resolver nomes de lugares em qualquer país e nunca incorpora no rótulo um comércio ou ponto de interesse próximo.\n\n• Partilha de ficheiros. Quando partilha um ficheiro, este sai da aplicação para a aplicação que escolher (WhatsApp, correio, Drive, etc.). A partir daí aplicam-se as políticas dessa aplicação.\n\n• Conservação e eliminação. Os dados permanecem até que os elimine. A opção Esvaziar dados e a desinstalação podem eliminá-los definitivamente.\n\n• Segurança técnica. A aplicação bloqueia tráfego HTTP sem cifrar, desativa as cópias automáticas do sistema, limita componentes exportados e protege as credenciais locais com armazenamento cifrado. Os dados de trabalho permanecem dentro do espaço privado da aplicação.\n\n• Cópia de segurança. Como os dados vivem no seu dispositivo, recomenda-se exportar e fazer cópia dos seus inventários periodicamente. Desinstalar a aplicação ou apagar os seus dados elimina a informação local.\n\n• Relatos. As questões de privacidade ou segurança devem ser enviadas pelo canal oficial de distribuição do BelleNo, sem anexar palavras-passe, chaves nem projetos completos no primeiro relato.\n\n• Responsabilidade técnica. Os cálculos de volume são estimativas baseadas em modelos. O técnico responsável deve validar os resultados com as tabelas oficiais e a regulamentação aplicável à sua região antes de os apresentar formalmente."),
)

/** Rótulos con tilde. */
internal val TRADUCCION_ROTULOS_CON_TILDE: List<Pair<String, Traduccion>> = listOf(
    "1. Geometría" to t("1. Geometry", "1. Geometria"),
    "2. Identificación y referencia espacial" to t("2. Identification and spatial reference", "2. Identificação e referência espacial"),
    "CRS (UTM automático o EPSG)" to t("CRS (automatic UTM or EPSG)", "SRC (UTM automático ou EPSG)"),
    "Centro aún no capturado" to t("Centre not captured yet", "Centro ainda não capturado"),
    "Composición e IVI" to t("Composition and IVI", "Composição e IVI"),
    "DAP inválido." to t("Invalid DBH.", "DAP inválido."),
    "Elegir ecuación regional o propia" to t("Choose a regional or custom equation", "Escolher equação regional ou própria"),
    "Estadística entre parcelas" to t("Between-plot statistics", "Estatística entre parcelas"),
    "Estructura diamétrica" to t("Diameter structure", "Estrutura diamétrica"),
    "Guardar configuración" to t("Save settings", "Guardar configuração"),
    "Área (m²)" to t("Area (m²)", "Área (m²)"),
    "Navegación" to t("Navigation", "Navegação"),
    "Toca + Vértice" to t("Tap + Vertex", "Toque em + Vértice"),
)

/**
 * Plot-deletion warnings. The two keys differ in how many placeholders they take. The first takes
 * %d for the plot number, then %s for the recorded count text. The second takes %d only. Each
 * translation keeps the same placeholders in the same order as its key, so the argument list that
 * fits the Spanish text fits the English and Portuguese too. Adding or reordering a placeholder in
 * one language but not the others breaks that match.
 */
internal val TRADUCCION_CIRCULARES_AVISOS: List<Pair<String, Traduccion>> = listOf(
    // Aviso con parcela y contador (registrados): dos %
    "Se eliminará la parcela %d y sus %s registrados. Esta acción no se puede deshacer." to t("Plot %d and its %s recorded will be deleted. This cannot be undone.", "A parcela %d e as suas %s registadas serão eliminadas. Esta ação não se pode desfazer."),
    // Aviso sin contador: un %
    "Se eliminará la parcela %d. Esta acción no se puede deshacer." to t("Plot %d will be deleted. This cannot be undone.", "A parcela %d será eliminada. Esta ação não se pode desfazer."),
)

/** Avisos de la bolsa de acciones gratuitas. */
internal val TRADUCCION_ACCIONES_GRATUITAS: List<Pair<String, Traduccion>> = listOf(
    "Acciones gratuitas" to t("Free actions", "Ações gratuitas"),
    "Te quedan %d de %d." to t("%d of %d left.", "Restam-lhe %d de %d."),
    "Te quedan %d acciones gratuitas. Con Premium no hay límite." to t("You have %d free actions left. With Premium there is no limit.", "Restam-lhe %d ações gratuitas. Com o Premium não há limite."),
    "Se descuenta una por cada exportación, respaldo o importación. Consultar y capturar no gasta nada." to t("One is used for each export, backup or import. Browsing and capturing cost nothing.", "Desconta-se uma por cada exportação, cópia de segurança ou importação. Consultar e capturar não gasta nada."),
    "Se acabaron tus acciones gratuitas. Activa Premium para seguir exportando y respaldando sin límite; lo que ya capturaste sigue en el teléfono." to t("Your free actions are used up. Turn on Premium to keep exporting and backing up without limits; what you already captured stays on the phone.", "As suas ações gratuitas acabaram. Ative o Premium para continuar a exportar e a fazer cópias sem limite; o que já capturou continua no telemóvel."),
    "Inicia sesión o crea una cuenta para activar tus %d acciones gratuitas." to t("Sign in or create an account to activate your %d free actions.", "Inicie sessão ou crie uma conta para ativar as suas %d ações gratuitas."),
    "Inicia sesión o crea una cuenta para activar tus acciones gratuitas." to t("Sign in or create an account to activate your free actions.", "Inicie sessão ou crie uma conta para ativar as suas ações gratuitas."),
)

/** Aviso para un teléfono que ya gastó sus acciones gratuitas: la bolsa es por dispositivo, no por cuenta. */
internal val TRADUCCION_BOLSA_POR_DISPOSITIVO: List<Pair<String, Traduccion>> = listOf(
    "Este teléfono ya usó sus acciones gratuitas. Son de una vez por dispositivo, no por cuenta, así que crear otra cuenta no las repone. Activa Premium para seguir exportando y respaldando sin límite; lo que ya capturaste sigue aquí." to t(
        "This phone has already used its free actions. They are one-time per device, not per account, so creating another account does not restore them. Turn on Premium to keep exporting and backing up without limits; what you already captured stays here.",
        "Este telemóvel já usou as suas ações gratuitas. São de uma só vez por dispositivo, não por conta, por isso criar outra conta não as repõe. Ative o Premium para continuar a exportar e a fazer cópias sem limite; o que já capturou continua aqui."
    ),
)
