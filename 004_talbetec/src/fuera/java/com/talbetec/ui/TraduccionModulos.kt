/*
 * Builds a single top-level list that pairs Spanish interface text with its English and Portuguese
 * versions, one `Traduccion` per entry, for the module screens. The first element of each pair is
 * the Spanish string. The second is built by `t`, which takes the English text first and the
 * Portuguese text second. Long keys and values are joined with `+` before `to` pairs them, because
 * Kotlin gives additive operators higher precedence than infix calls. Entries holding `%d`, `%s`,
 * `%.2f`, `%,.0f` or `%%` keep the same specifiers in the same order in all three languages. For
 * example, "Ver %d más · quedan %d" becomes "Show %d more · %d left", so one argument list formats
 * every language. The container is a `List` rather than a `Map`, so nothing merges or rejects a
 * repeated Spanish key when the list is built.
 */
package com.talbetec.ui

/**
 * Textos de los módulos y las pantallas dinámicas.
 */
val TRADUCCION_MODULOS: List<Pair<String, Traduccion>> = listOf(
    // ─── Ecuaciones de volumen ───────────────────────────────────────────────────────
    "Ecuación de volumen" to t("Volume equation", "Equação de volume"),
    "Ecuación de volumen utilizada" to t("Volume equation used", "Equação de volume utilizada"),
    "Ecuación automática" to t("Automatic equation", "Equação automática"),
    "Ecuación propia" to t("Custom equation", "Equação própria"),
    "Volver a ecuación automática" to t("Back to automatic equation", "Voltar à equação automática"),
    "Usar automática" to t("Use automatic", "Usar automática"),
    "Aplicar a:" to t("Apply to:", "Aplicar a:"),
    "Todas las especies" to t("All species", "Todas as espécies"),
    "Se aplicará a los árboles que captures." to
        t("It will apply to the trees you capture.", "Será aplicada às árvores que você coletar."),
    "Autor, año, publicación" to t("Author, year, publication", "Autor, ano, publicação"),
    "Datos que pide la ecuación" to t("Data required by the equation", "Dados exigidos pela equação"),
    "Diámetro: D, DAP o DBH. Altura: H, HT o ALTURA. Funciones: LN, LOG, EXP y SQRT." to
        t("Diameter: D, DAP, or DBH. Height: H, HT, or ALTURA. Functions: LN, LOG, EXP, and SQRT.",
            "Diâmetro: D, DAP ou DBH. Altura: H, HT ou ALTURA. Funções: LN, LOG, EXP e SQRT."),
    "El volumen depende de estos valores tanto como del DAP; compruébalos." to
        t("Volume depends on these values as much as on DBH; check them.",
            "O volume depende desses valores tanto quanto do DAP; verifique-os."),
    "0.000054978 × DAP² × H" to t("0.000054978 × DBH² × H", "0,000054978 × DAP² × H"),
    "Modelo predeterminado por grupo botánico" to
        t("Default model by botanical group", "Modelo padrão por grupo botânico"),
    "Modelo general por especie de BelleNo" to
        t("BelleNo general species model", "Modelo geral por espécie do BelleNo"),
    "Se calculan con el modelo que BelleNo asigna según el grupo botánico. " +
        "Puedes asignar una ecuación regional o propia en cada especie de la parcela." to
        t(
            "They are calculated with the model BelleNo assigns by botanical group. " +
                "You can assign a regional or custom equation to each species in the plot.",
            "São calculados com o modelo que o BelleNo atribui conforme o grupo botânico. " +
                "Você pode atribuir uma equação regional ou própria a cada espécie da parcela.",
        ),
    "Se calcularon con el modelo que BelleNo asigna según la clasificación taxonómica. " +
        "Puedes asignarles una ecuación regional o propia." to
        t(
            "They were calculated with the model BelleNo assigns by taxonomic classification. " +
                "You can assign them a regional or custom equation.",
            "Foram calculados com o modelo que o BelleNo atribui conforme a classificação taxonômica. " +
                "Você pode atribuir-lhes uma equação regional ou própria.",
        ),
    "Ecuaciones regionales" to t("Regional equations", "Equações regionais"),
    "Ecuación regional" to t("Regional equation", "Equação regional"),
    "Ecuación predeterminada" to t("Default equation", "Equação padrão"),
    "Nombre de la ecuación" to t("Equation name", "Nome da equação"),
    "Ingresar ecuación de volumen regional" to
        t("Enter regional volume equation", "Inserir equação de volume regional"),
    "Buscar en el catálogo de ecuaciones regionales" to
        t("Search the regional equation catalog", "Buscar no catálogo de equações regionais"),
    "Variables permitidas: D (cm), H (m), PI, LN, LOG, EXP y SQRT." to
        t("Allowed variables: D (cm), H (m), PI, LN, LOG, EXP, and SQRT.",
            "Variáveis permitidas: D (cm), H (m), PI, LN, LOG, EXP e SQRT."),
    "Permitido: D, H, PI, LN, LOG, EXP, SQRT y + − * / ^ ( )." to
        t("Allowed: D, H, PI, LN, LOG, EXP, SQRT and + − * / ^ ( ).",
            "Permitido: D, H, PI, LN, LOG, EXP, SQRT e + − * / ^ ( )."),
    "Guardar ecuación" to t("Save equation", "Salvar equação"),
    "Seleccionar ecuación de volumen" to
        t("Select volume equation", "Selecionar equação de volume"),
    "Seleccionar ecuación regional" to t("Select regional equation", "Selecionar equação regional"),
    "Cambiar ecuación regional" to t("Change regional equation", "Alterar equação regional"),
    "Elige la ecuación con la que se calculará el inventario." to
        t("Choose the equation used to calculate the inventory.",
            "Escolha a equação com a qual o inventário será calculado."),
    "Seguir usando ecuación predeterminada" to
        t("Keep using default equation", "Continuar usando a equação padrão"),
    "Usar ecuación regional" to t("Use regional equation", "Usar equação regional"),
    "Usar ecuación" to t("Use equation", "Usar equação"),
    "Crea una ecuación reutilizable. D es DAP en cm y H es altura en m. BelleNo la valida antes de guardarla." to
        t(
            "Create a reusable equation. D is DBH in cm and H is height in m. BelleNo validates it before saving.",
            "Crie uma equação reutilizável. D é o DAP em cm e H é a altura em m. O BelleNo a valida antes de salvá-la.",
        ),
    "Fórmula de volumen (m³)" to t("Volume formula (m³)", "Fórmula de volume (m³)"),
    "Validar, guardar y usar" to t("Validate, save, and use", "Validar, salvar e usar"),
    "Mis ecuaciones guardadas" to t("My saved equations", "Minhas equações salvas"),
    "El catálogo no trae una ecuación calibrada para" to
        t("The catalog has no calibrated equation for", "O catálogo não traz uma equação calibrada para"),
    "Selecciona un país para ver únicamente sus ecuaciones regionales verificadas. " +
        "La lista incluye países sin ecuaciones para que su ausencia quede explícita." to
        t(
            "Select a country to see only its verified regional equations. " +
                "The list includes countries without equations so that their absence is explicit.",
            "Selecione um país para ver apenas suas equações regionais verificadas. " +
                "A lista inclui países sem equações para que sua ausência fique explícita.",
        ),
    "País (opcional)" to t("Country (optional)", "País (opcional)"),
    "especie, país, región o institución" to
        t("species, country, region, or institution", "espécie, país, região ou instituição"),
    "Sin sugerencias para esta especie." to
        t("No suggestions for this species.", "Sem sugestões para esta espécie."),
    "Nada que mostrar aquí." to t("Nothing to show here.", "Nada a mostrar aqui."),
    "No aplicable:" to t("Not applicable:", "Não aplicável:"),
    "Datos adicionales declarados" to t("Declared additional data", "Dados adicionais declarados"),
    "No se puede aplicar" to t("Cannot be applied", "Não pode ser aplicada"),
    "Antes de usarla" to t("Before using it", "Antes de usá-la"),
    "Procedencia y derechos" to t("Provenance and rights", "Procedência e direitos"),
    "Regional: no evaluable con las variables disponibles." to
        t("Regional: cannot be evaluated with the available variables.",
            "Regional: não avaliável com as variáveis disponíveis."),
    "Son volúmenes de definiciones distintas si una es comercial y la otra total: " +
        "la diferencia no significa que una esté mal." to
        t(
            "These are volumes with different definitions if one is merchantable and the other total: " +
                "the difference does not mean one of them is wrong.",
            "São volumes de definições distintas se uma é comercial e a outra total: " +
                "a diferença não significa que uma esteja errada.",
        ),
    "Ecuación ajustada al rodal" to t("Stand-fitted equation", "Equação ajustada ao talhão"),
    "Actualizar ecuación" to t("Update equation", "Atualizar equação"),
    "Utilizar ecuación localizada" to t("Use localized equation", "Utilizar equação localizada"),
    "Volver a la ecuación regional/predeterminada" to
        t("Back to the regional/default equation", "Voltar à equação regional/padrão"),
    "Validación cruzada en curso…" to
        t("Cross-validation in progress…", "Validação cruzada em andamento…"),
    "Copiar desarrollo completo" to t("Copy full derivation", "Copiar desenvolvimento completo"),
    "Altura combinada Ĥens(D):" to t("Combined height Ĥens(D):", "Altura combinada Ĥens(D):"),
    "BelleNo estudia en conjunto los siete modelos hipsométricos ajustados con las alturas " +
        "reales de este inventario, los combina según su capacidad de predicción, y sustituye " +
        "esa altura combinada dentro de la ecuación de volumen que ya tienes seleccionada." to
        t(
            "BelleNo jointly studies the seven hypsometric models fitted with the actual heights " +
                "of this inventory, combines them according to their predictive ability, and substitutes " +
                "that combined height into the volume equation you already have selected.",
            "O BelleNo estuda em conjunto os sete modelos hipsométricos ajustados com as alturas " +
                "reais deste inventário, combina-os conforme sua capacidade de previsão e substitui " +
                "essa altura combinada dentro da equação de volume que você já tem selecionada.",
        ),
    "No es una ecuación de volumen nueva: no se cubicó ningún fuste. Los coeficientes de la " +
        "ecuación base quedan intactos; lo que se adapta a este rodal es la altura que se le " +
        "entrega." to
        t(
            "This is not a new volume equation: no stem was scaled. The coefficients of the base " +
                "equation remain intact; what is adapted to this stand is the height fed into it.",
            "Não é uma equação de volume nova: nenhum fuste foi cubado. Os coeficientes da " +
                "equação base permanecem intactos; o que se adapta a este talhão é a altura que " +
                "lhe é fornecida.",
        ),
    "Ojo con una consecuencia: el factor de forma implícito SÍ cambia. En una ecuación como " +
        "V = A + B·D²·H + C·D², la forma implícita vale V/(g·H) y depende de H, así que al " +
        "sustituir la altura cambia con ella. Lo que no se toca son los coeficientes; el factor " +
        "de forma resultante es otro, y ese es justamente el efecto de localizar." to
        t(
            "Beware of one consequence: the implicit form factor DOES change. In an equation such " +
                "as V = A + B·D²·H + C·D², the implicit form equals V/(g·H) and depends on H, so " +
                "substituting the height changes it as well. What is left untouched are the " +
                "coefficients; the resulting form factor is a different one, and that is precisely " +
                "the effect of localizing.",
            "Atenção a uma consequência: o fator de forma implícito MUDA sim. Em uma equação como " +
                "V = A + B·D²·H + C·D², a forma implícita vale V/(g·H) e depende de H, portanto ao " +
                "substituir a altura ela muda junto. O que não se altera são os coeficientes; o fator " +
                "de forma resultante é outro, e esse é justamente o efeito de localizar.",
        ),
    "La ecuación regional activa calcula el volumen solo a partir del diámetro. La " +
        "localización funciona sustituyendo la altura por la curva del rodal, así que aquí no " +
        "habría nada que sustituir: el resultado sería idéntico." to
        t(
            "The active regional equation calculates volume from diameter alone. Localization works " +
                "by substituting height with the stand curve, so here there would be nothing to " +
                "substitute: the result would be identical.",
            "A equação regional ativa calcula o volume apenas a partir do diâmetro. A localização " +
                "funciona substituindo a altura pela curva do talhão, portanto aqui não haveria nada " +
                "a substituir: o resultado seria idêntico.",
        ),
    "Para usarla, elige una ecuación que incluya H, o vuelve a la predeterminada." to
        t(
            "To use it, choose an equation that includes H, or go back to the default one.",
            "Para usá-la, escolha uma equação que inclua H ou volte à padrão.",
        ),
    "La estrella marca el modelo de mayor correlación, que es el que la app ya señalaba. Esa " +
        "correlación se mide sobre variables transformadas distintas según el modelo, así que " +
        "no compara lo mismo en todos los casos; por eso el peso del ensamble se decide con el " +
        "error de predicción y no con ella." to
        t(
            "The star marks the model with the highest correlation, which is the one the app " +
                "already pointed out. That correlation is measured on differently transformed " +
                "variables depending on the model, so it does not compare the same thing in every " +
                "case; that is why the ensemble weight is decided by prediction error and not by it.",
            "A estrela marca o modelo de maior correlação, que é o que o aplicativo já indicava. " +
                "Essa correlação é medida sobre variáveis transformadas diferentes conforme o " +
                "modelo, portanto não compara a mesma coisa em todos os casos; por isso o peso do " +
                "conjunto é decidido pelo erro de previsão e não por ela.",
        ),
    "Los dos errores están medidos prediciendo alturas que los modelos no vieron al ajustarse, " +
        "y los pesos del ensamble tampoco vieron esos datos. Por eso las dos cifras son " +
        "comparables entre sí." to
        t(
            "Both errors are measured by predicting heights the models did not see when fitting, " +
                "and the ensemble weights did not see that data either. That is why both figures are " +
                "comparable with each other.",
            "Os dois erros são medidos prevendo alturas que os modelos não viram ao se ajustar, " +
                "e os pesos do conjunto também não viram esses dados. Por isso as duas cifras são " +
                "comparáveis entre si.",
        ),
    "La expresión usa D en centímetros y devuelve metros cúbicos. Se puede pegar tal cual en " +
        "el campo «Ecuación regional» de otro inventario, o en una hoja de cálculo sustituyendo " +
        "D por la celda del diámetro." to
        t("The expression uses D in centimeters and returns cubic meters. It can be pasted as is " +
            "into the \"Regional equation\" field of another inventory, or into a spreadsheet " +
            "replacing D with the diameter cell.",
            "A expressão usa D em centímetros e retorna metros cúbicos. Pode ser colada tal como " +
                "está no campo «Equação regional» de outro inventário, ou em uma planilha " +
                "substituindo D pela célula do diâmetro."),
    "Esta ecuación no equivale a una desarrollada mediante cubicación directa de fustes. " +
        "Conserva la estructura y los coeficientes de la ecuación base y adapta la altura a la " +
        "relación diámetro–altura observada en este rodal; como consecuencia, el factor de " +
        "forma implícito cambia. Es más representativa de esa relación; no se afirma que dé un " +
        "volumen más exacto, porque no hay volumen real medido contra el que comprobarlo." to
        t("This equation is not equivalent to one developed through direct stem scaling. It keeps " +
            "the structure and coefficients of the base equation and adapts the height to the " +
            "diameter–height relationship observed in this stand; as a consequence, the implicit " +
            "form factor changes. It is more representative of that relationship; it is not " +
            "claimed to give a more accurate volume, because there is no measured real volume to " +
            "check it against.",
            "Esta equação não equivale a uma desenvolvida por cubagem direta de fustes. Mantém a " +
                "estrutura e os coeficientes da equação base e adapta a altura à relação " +
                "diâmetro–altura observada neste talhão; como consequência, o fator de forma " +
                "implícito muda. É mais representativa dessa relação; não se afirma que forneça um " +
                "volume mais exato, porque não há volume real medido com o qual comprová-lo."),
    "No predice la forma del fuste. Con solo diámetro y altura, la conicidad no se puede " +
        "determinar: harían falta diámetros a distintas alturas, que es lo que da el módulo " +
        "de cubicación de trozas." to
        t("It does not predict stem form. With diameter and height alone, taper cannot be " +
            "determined: diameters at different heights would be needed, which is what the " +
            "log-scaling module provides.",
            "Não prevê a forma do fuste. Com apenas diâmetro e altura, a conicidade não pode ser " +
                "determinada: seriam necessários diâmetros a diferentes alturas, que é o que o " +
                "módulo de cubagem de toras fornece."),
    "Mientras tanto el censo sigue calculando con la ecuación base, sin cambio alguno." to
        t("Meanwhile the census keeps calculating with the base equation, entirely unchanged.",
            "Enquanto isso o censo continua calculando com a equação base, sem alteração alguma."),
    "Regresión de altura ajustada al sitio" to
        t("Site-fitted height regression", "Regressão de altura ajustada ao local"),
    "Área total del bosque (ha)" to
        t("Total forest area (ha)", "Área total da floresta (ha)"),
    "Número de parcelas muestreadas" to
        t("Number of sampled plots", "Número de parcelas amostradas"),
    "Típicamente 500 o 1000 m²" to t("Typically 500 or 1000 m²", "Normalmente 500 ou 1000 m²"),
    "Exportar reporte (Excel)" to t("Export report (Excel)", "Exportar relatório (Excel)"),
    "Mide todos los árboles dentro de tus parcelas de tamaño fijo. La app expande a " +
        "hectárea con el factor 10000 / área muestreada." to
        t(
            "Measure every tree inside your fixed-size plots. The app expands to hectares " +
                "with the factor 10000 / sampled area.",
            "Meça todas as árvores dentro das suas parcelas de tamanho fixo. O aplicativo " +
                "expande para hectare com o fator 10000 / área amostrada.",
        ),
    "Inventario por frecuencia: define parcelas de tamaño fijo, captura los árboles de " +
        "cada una, y obtén el error de muestreo y cuántas parcelas faltan para tu " +
        "objetivo." to
        t(
            "Frequency inventory: define fixed-size plots, capture the trees in each one, and " +
                "obtain the sampling error and how many plots are still needed to reach your " +
                "target.",
            "Inventário por frequência: defina parcelas de tamanho fixo, colete as árvores de " +
                "cada uma e obtenha o erro de amostragem e quantas parcelas faltam para o seu " +
                "objetivo.",
        ),
    "No se pudo importar la parcela" to
        t("The plot could not be imported", "Não foi possível importar a parcela"),
    "Revisa la fila o columna indicada. El archivo no modificó las parcelas actuales." to
        t("Check the indicated row or column. The file did not modify the current plots.",
            "Verifique a linha ou coluna indicada. O arquivo não modificou as parcelas atuais."),
    "📊 Estimación del bosque completo" to
        t("📊 Whole-forest estimate", "📊 Estimativa da floresta completa"),
    "📊 Estimación del sitio completo" to
        t("📊 Whole-site estimate", "📊 Estimativa do local completo"),
    "%.2f m³/ha" to t("%.2f m³/ha", "%.2f m³/ha"),
    "Área basal: %.2f m²/ha" to t("Basal area: %.2f m²/ha", "Área basal: %.2f m²/ha"),
    "Densidad: %.0f árboles/ha" to t("Density: %.0f trees/ha", "Densidade: %.0f árvores/ha"),
    "Altura promedio: %.1f m" to t("Average height: %.1f m", "Altura média: %.1f m"),
    "DAP promedio: %.1f cm" to t("Average DBH: %.1f cm", "DAP médio: %.1f cm"),
    "Área total: %.2f ha" to t("Total area: %.2f ha", "Área total: %.2f ha"),
    "Árboles estimados: %,.0f" to t("Estimated trees: %,.0f", "Árvores estimadas: %,.0f"),
    "Área basal total: %,.1f m²" to t("Total basal area: %,.1f m²", "Área basal total: %,.1f m²"),
    "Biomasa total: %,.1f t" to t("Total biomass: %,.1f t", "Biomassa total: %,.1f t"),
    "Biomasa total: %.2f t" to t("Total biomass: %.2f t", "Biomassa total: %.2f t"),
    "Carbono total: %,.1f t CO₂eq" to
        t("Total carbon: %,.1f t CO₂eq", "Carbono total: %,.1f t CO₂eq"),
    "Carbono total: %.2f t CO₂eq" to
        t("Total carbon: %.2f t CO₂eq", "Carbono total: %.2f t CO₂eq"),
    "Error estándar de la media: %.4f m³" to
        t("Standard error of the mean: %.4f m³", "Erro padrão da média: %.4f m³"),
    "Coeficiente de variación: %.1f%%" to
        t("Coefficient of variation: %.1f%%", "Coeficiente de variação: %.1f%%"),
    "Coef. variación: %.1f%%  •  Desv. estándar: %.2f m³/ha" to
        t("Coef. of variation: %.1f%%  •  Std. deviation: %.2f m³/ha",
            "Coef. de variação: %.1f%%  •  Desvio padrão: %.2f m³/ha"),
    "Intervalo 95%%: %.2f – %.2f m³/ha" to
        t("95%% interval: %.2f – %.2f m³/ha", "Intervalo 95%%: %.2f – %.2f m³/ha"),
    "Objetivo: ≤ %.0f%%  •  %s" to t("Target: ≤ %.0f%%  •  %s", "Objetivo: ≤ %.0f%%  •  %s"),
    "Correlación = %.1f%%    Error estándar (Sxy) = %.3f m" to
        t("Correlation = %.1f%%    Standard error (Sxy) = %.3f m",
            "Correlação = %.1f%%    Erro padrão (Sxy) = %.3f m"),
    "Factor de expansión = %.2f  (parcela %.0f m² × %d)" to
        t("Expansion factor = %.2f  (plot %.0f m² × %d)",
            "Fator de expansão = %.2f  (parcela %.0f m² × %d)"),
    "%s  •  %d árboles  •  DAP prom: %.1f cm" to
        t("%s  •  %d trees  •  Avg. DBH: %.1f cm",
            "%s  •  %d árvores  •  DAP médio: %.1f cm"),
    "Analizar y ver el desarrollo" to
        t("Analyze and view the derivation", "Analisar e ver o desenvolvimento"),
    "Distribución por rango diamétrico. Desliza la tabla para ver todas las columnas." to
        t(
            "Distribution by diameter range. Swipe the table to see all columns.",
            "Distribuição por faixa diamétrica. Deslize a tabela para ver todas as colunas.",
        ),
    "Ej.: 0.0000282*D^2*H-0.0094" to
        t("E.g.: 0.0000282*D^2*H-0.0094", "Ex.: 0.0000282*D^2*H-0.0094"),
    "Ej.: L*(A1+A2)/2" to t("E.g.: L*(A1+A2)/2", "Ex.: L*(A1+A2)/2"),
    "Ej: 45" to t("E.g.: 45", "Ex.: 45"),
    "Hay nueva información en el inventario: vuelve a analizar para actualizarla." to
        t(
            "There is new information in the inventory: analyze again to update it.",
            "Há novas informações no inventário: analise novamente para atualizá-las.",
        ),
    "Incluye todos los árboles de las clases comerciales I, II y III." to
        t(
            "Includes every tree in commercial classes I, II, and III.",
            "Inclui todas as árvores das classes comerciais I, II e III.",
        ),
    "Opcional. La fórmula regional solo se aplicará si la eliges." to
        t(
            "Optional. The regional formula will only apply if you choose it.",
            "Opcional. A fórmula regional só será aplicada se você escolhê-la.",
        ),
    "Opcional. No sustituye nada hasta que la actives desde su pantalla." to
        t(
            "Optional. It replaces nothing until you enable it from its own screen.",
            "Opcional. Não substitui nada até que você a ative na tela dela.",
        ),
    "Smalian, Huber, Newton-Simpson y otros métodos. Convierte a m³, ft³ y pies tablares; " +
        "admite fórmulas personalizadas." to
        t(
            "Smalian, Huber, Newton-Simpson, and other methods. Converts to m³, ft³, and board " +
                "feet; supports custom formulas.",
            "Smalian, Huber, Newton-Simpson e outros métodos. Converte para m³, ft³ e pés-tábua; " +
                "aceita fórmulas personalizadas.",
        ),
    "Las reglas madereras estiman rendimiento aserrable; no son conversiones exactas del " +
        "volumen sólido." to
        t("Log rules estimate sawn yield; they are not exact conversions of solid volume.",
            "As regras madeireiras estimam o rendimento serrável; não são conversões exatas do " +
                "volume sólido."),
    "Las reglas Doyle, Scribner e International requieren el diámetro menor sin corteza. Si " +
        "registras con corteza, esos pies tablares serán orientativos." to
        t("The Doyle, Scribner, and International rules require the small diameter under bark. " +
            "If you record over bark, those board feet are indicative only.",
            "As regras Doyle, Scribner e International exigem o diâmetro menor sem casca. Se você " +
                "registrar com casca, esses pés-tábua serão apenas orientativos."),
    "Mide D1, DM y D2 todos sobre corteza o todos sin corteza. Las reglas madereras requieren " +
        "D2 sin corteza." to
        t("Measure D1, DM, and D2 all over bark or all under bark. Log rules require D2 under bark.",
            "Meça D1, DM e D2 todos com casca ou todos sem casca. As regras madeireiras exigem " +
                "D2 sem casca."),
    "Buscando la tabla y reconociendo las columnas." to
        t("Locating the table and recognizing the columns.",
            "Localizando a tabela e reconhecendo as colunas."),
    "Columnas adicionales conservadas sin interpretar:" to
        t("Additional columns kept without interpretation:",
            "Colunas adicionais mantidas sem interpretação:"),
    "Fila de encabezado" to t("Header row", "Linha de cabeçalho"),
    "Sin encabezado (usar posición)" to
        t("No header (use position)", "Sem cabeçalho (usar posição)"),
    "Hoja" to t("Sheet", "Planilha"),
    "Ignorar" to t("Ignore", "Ignorar"),
    "Puedes corregirlos en el archivo o importar únicamente los registros válidos." to
        t(
            "You can fix them in the file or import only the valid records.",
            "Você pode corrigi-los no arquivo ou importar apenas os registros válidos.",
        ),
    "Buscar por nombre, código, familia o sinónimo" to
        t("Search by name, code, family, or synonym",
            "Buscar por nome, código, família ou sinônimo"),
    "No se encontraron coincidencias" to
        t("No matches were found", "Nenhuma correspondência encontrada"),
    "Otra especie" to t("Other species", "Outra espécie"),
    "Selecciona la forma de la parcela" to
        t("Select the plot shape", "Selecione o formato da parcela"),
    "Selecciona el diseño de muestreo." to
        t("Select the sampling design.", "Selecione o delineamento amostral."),
    "Los dos diseños conservan configuraciones, datos, cálculos e importaciones separados." to
        t("Both designs keep separate settings, data, calculations, and imports.",
            "Os dois delineamentos mantêm configurações, dados, cálculos e importações separados."),
    "Parcelas circulares" to t("Circular plots", "Parcelas circulares"),
    "Parcelas circulares multiespecie" to
        t("Multispecies circular plots", "Parcelas circulares multiespécie"),
    "Parcelas cuadradas" to t("Square plots", "Parcelas quadradas"),
    "Flujo histórico de premuestreo con sus mismas boletas, cálculos, importación y " +
        "exportación." to
        t("Historical pre-sampling workflow with its same forms, calculations, import, and export.",
            "Fluxo histórico de pré-amostragem com as mesmas fichas, cálculos, importação e exportação."),
    "Flujo histórico validado con sus mismas boletas, cálculos, importación y exportación." to
        t("Validated historical workflow with its same forms, calculations, import, and export.",
            "Fluxo histórico validado com as mesmas fichas, cálculos, importação e exportação."),
    "Inventario multiespecie de área fija: existencias, área basal, volumen, IVI, " +
        "diversidad y estructura por clases diamétricas." to
        t(
            "Fixed-area multispecies inventory: stock, basal area, volume, IVI, diversity, " +
                "and diameter-class structure.",
            "Inventário multiespécie de área fixa: estoque, área basal, volume, IVI, " +
                "diversidade e estrutura por classes diamétricas.",
        ),
    "Inventario de área fija por árbol: densidad, área basal, volumen, IVI, diversidad, " +
        "estructura y precisión entre parcelas." to
        t(
            "Fixed-area inventory by tree: density, basal area, volume, IVI, diversity, " +
                "structure, and between-plot precision.",
            "Inventário de área fixa por árvore: densidade, área basal, volume, IVI, " +
                "diversidade, estrutura e precisão entre parcelas.",
        ),
    "Inventario multiespecie de área fija" to
        t("Fixed-area multispecies inventory", "Inventário multiespécie de área fixa"),
    "Flujo independiente" to t("Independent workflow", "Fluxo independente"),
    "Esta captura usa parcelas cuadradas de área fija y datos por árbol. El flujo circular " +
        "existente permanece sin cambios." to
        t(
            "This capture uses fixed-area square plots and tree-level data. " +
                "The existing circular workflow remains unchanged.",
            "Esta coleta usa parcelas quadradas de área fixa e dados por árvore. " +
                "O fluxo circular existente permanece inalterado.",
        ),
    "Objetivo del inventario" to t("Inventory objective", "Objetivo do inventário"),
    "Elige qué resultados quieres priorizar. Ambos conservan la captura multiespecie completa." to
        t(
            "Choose the results you want to prioritize. Both retain the complete multispecies capture.",
            "Escolha quais resultados deseja priorizar. Ambos mantêm a coleta multiespécie completa.",
        ),
    "Existencias y estructura dasométrica" to
        t("Forest stock and mensuration structure", "Estoque e estrutura dendrométrica"),
    "Composición, diversidad y estructura" to
        t("Composition, diversity, and structure", "Composição, diversidade e estrutura"),
    "Diseño de parcela" to t("Plot design", "Delineamento da parcela"),
    "Qué debes definir" to t("What you must define", "O que você deve definir"),
    "El área es el valor canónico: lado, hectáreas y factor por hectárea se derivan sin " +
        "redondeo." to
        t(
            "Area is the canonical value: side, hectares, and per-hectare factor are derived " +
                "without rounding.",
            "A área é o valor canônico: lado, hectares e fator por hectare são derivados sem " +
                "arredondamento.",
        ),
    "Ingresar área" to t("Enter area", "Inserir área"),
    "Ingresar lado" to t("Enter side", "Inserir lado"),
    "Área de parcela (m²)" to t("Plot area (m²)", "Área da parcela (m²)"),
    "Lado de parcela (m)" to t("Plot side (m)", "Lado da parcela (m)"),
    "Subparcelas espaciales" to t("Spatial subplots", "Subparcelas espaciais"),
    "Sirven para frecuencia y resultados espaciales; no son parcelas anidadas." to
        t("They support frequency and spatial results; they are not nested plots.",
            "Servem para frequência e resultados espaciais; não são parcelas aninhadas."),
    "Lado de subparcela (m)" to t("Subplot side (m)", "Lado da subparcela (m)"),
    "El lado de subparcela debe dividir exactamente el lado de la parcela; no se infieren " +
        "bordes parciales." to
        t(
            "The subplot side must divide the plot side exactly; partial edge units are not inferred.",
            "O lado da subparcela deve dividir exatamente o lado da parcela; bordas parciais não são inferidas.",
        ),
    "Cuadrícula: %d × %d = %d subparcelas por parcela, de %s m de lado y %s m² cada una." to
        t("Grid: %d × %d = %d subplots per plot, %s m on a side and %s m² each.",
            "Grelha: %d × %d = %d subparcelas por parcela, de %s m de lado e %s m² cada uma."),
    "Escribiste %s m; se usa %s m, que es lo que reparte el lado de la parcela en %d partes " +
        "iguales. La diferencia es de %s cm por celda." to
        t(
            "You typed %s m; %s m is used, which is what splits the plot side into %d equal parts. " +
                "The difference is %s cm per cell.",
            "Escreveu %s m; usa-se %s m, que é o que reparte o lado da parcela em %d partes " +
                "iguais. A diferença é de %s cm por célula.",
        ),
    "Con ese lado quedaría una franja de la parcela sin cubrir, y una subparcela a medias " +
        "no sirve como unidad de muestreo." to
        t("With that side a strip of the plot would be left uncovered, and half a subplot is no " +
            "use as a sampling unit.",
            "Com esse lado ficaria uma faixa da parcela por cobrir, e meia subparcela não serve " +
                "como unidade de amostragem."),
    "Lados que sí cierran en esta parcela: %s." to
        t("Sides that do close in this plot: %s.",
            "Lados que fecham nesta parcela: %s."),
    "Opcional; si se usan, el lado debe repartir la parcela en celdas iguales." to
        t(
            "Optional; if used, the side must split the plot into equal cells.",
            "Opcional; se usadas, o lado deve repartir a parcela em células iguais.",
        ),
    "Unidad para calcular frecuencia" to
        t("Unit for calculating frequency", "Unidade para calcular a frequência"),
    "Subparcela (opcional)" to t("Subplot (optional)", "Subparcela (opcional)"),
    "Obligatoria porque la frecuencia está configurada por subparcela." to
        t(
            "Required because frequency is configured by subplot.",
            "Obrigatória porque a frequência está configurada por subparcela.",
        ),
    "La subparcela no pertenece a la cuadrícula configurada." to
        t(
            "The subplot does not belong to the configured grid.",
            "A subparcela não pertence à grade configurada.",
        ),
    "Ancho de clase diamétrica (cm)" to
        t("Diameter-class width (cm)", "Amplitude da classe diamétrica (cm)"),
    "Origen de clase diamétrica (cm)" to
        t("Diameter-class origin (cm)", "Origem da classe diamétrica (cm)"),
    "Las clases usan un intervalo configurable y se calculan sin redondear datos de campo." to
        t(
            "Classes use a configurable interval and are calculated without rounding field data.",
            "As classes usam um intervalo configurável e são calculadas sem arredondar os dados de campo.",
        ),
    "Estos datos identifican el levantamiento en campo y se incluyen en el Excel. " +
        "El CRS debe corresponder a las coordenadas registradas en las parcelas." to
        t(
            "This data identifies the field survey and is included in the Excel file. " +
                "The CRS must match the coordinates recorded in the plots.",
            "Estes dados identificam o levantamento em campo e são incluídos no Excel. " +
                "O SRC deve corresponder às coordenadas registradas nas parcelas.",
        ),
    "Busca por EPSG, número de zona o nombre. Están disponibles WGS84 geográfico y las 60 " +
        "zonas UTM de ambos hemisferios." to
        t(
            "Search by EPSG, zone number, or name. Geographic WGS84 and the 60 UTM zones of " +
                "both hemispheres are available.",
            "Busque por EPSG, número da zona ou nome. Estão disponíveis o WGS84 geográfico e as " +
                "60 zonas UTM de ambos os hemisférios.",
        ),
    "Ecuación en uso ahora" to t("Equation in use right now", "Equação em uso agora"),
    "Es la predeterminada. Asigna una del catálogo o escríbela para sustituirla." to
        t("This is the default. Assign one from the catalogue or write it to replace it.",
            "É a predefinida. Atribua uma do catálogo ou escreva-a para substituí-la."),
    "Cada especie usa la suya; se muestra la de la más frecuente de las %d." to
        t("Each species uses its own; the one shown belongs to the most frequent of the %d.",
            "Cada espécie usa a sua; mostra-se a da mais frequente das %d."),
    "Captura multiespecie por árbol." to
        t("Multispecies capture by tree.", "Coleta multiespécie por árvore."),
    "Todas deben conservar" to t("All must retain", "Todas devem manter"),
    "Incluida en los cálculos" to
        t("Included in the calculations", "Incluída nos cálculos"),
    "Crear un inventario nuevo" to
        t("Create a new inventory", "Criar um inventário novo"),
    "El inventario actual será reemplazado en este proyecto. Los datos no se borrarán sin " +
        "tu confirmación." to
        t(
            "The current inventory will be replaced in this project. " +
                "Data will not be deleted without your confirmation.",
            "O inventário atual será substituído neste projeto. " +
                "Os dados não serão apagados sem a sua confirmação.",
        ),
    "Exportar respaldo antes" to t("Export a backup first", "Exportar backup antes"),
    "Reiniciar inventario" to t("Reset inventory", "Reiniciar inventário"),
    "Conservar actual" to t("Keep current", "Manter o atual"),
    "Volumen medido (m³, opcional)" to
        t("Measured volume (m³, optional)", "Volume medido (m³, opcional)"),
    "Altura (m, opcional)" to t("Height (m, optional)", "Altura (m, opcional)"),
    "Edad (años, opcional)" to t("Age (years, optional)", "Idade (anos, opcional)"),
    "Si no se ingresa volumen medido, la app calcula volumen con altura y la ecuación " +
        "disponible. Si falta altura, el volumen se declara no disponible." to
        t(
            "If measured volume is not entered, the app calculates volume with height and the " +
                "available equation. If height is missing, volume is reported as unavailable.",
            "Se o volume medido não for informado, o aplicativo calcula o volume com a altura " +
                "e a equação disponível. Se faltar altura, o volume é declarado indisponível.",
        ),
    "Calcular inventario cuadrado" to
        t("Calculate square inventory", "Calcular inventário quadrado"),
    "Resultados del inventario cuadrado" to
        t("Square inventory results", "Resultados do inventário quadrado"),
    "Inventario cuadrado importado correctamente." to
        t("Square inventory imported successfully.", "Inventário quadrado importado com sucesso."),
    "El archivo pertenece a otro proyecto y no se importó." to
        t("The file belongs to another project and was not imported.",
            "O arquivo pertence a outro projeto e não foi importado."),
    "No se pudo importar el inventario cuadrado." to
        t("The square inventory could not be imported.",
            "Não foi possível importar o inventário quadrado."),
    "No se pudo exportar el inventario cuadrado." to
        t("The square inventory could not be exported.",
            "Não foi possível exportar o inventário quadrado."),
    "El archivo no es un inventario de parcelas cuadradas de BelleNo." to
        t("The file is not a BelleNo square-plot inventory.",
            "O arquivo não é um inventário de parcelas quadradas do BelleNo."),
    "Resultados por especie" to t("Results by species", "Resultados por espécie"),
    "Resultados por parcela" to t("Results by plot", "Resultados por parcela"),
    "Área evaluada" to t("Evaluated area", "Área avaliada"),
    "Índice de Valor de Importancia (IVI)" to
        t("Importance Value Index (IVI)", "Índice de Valor de Importância (IVI)"),
    "Densidad, frecuencia y dominancia relativas por especie." to
        t("Relative density, frequency, and dominance by species.",
            "Densidade, frequência e dominância relativas por espécie."),
    "Diversidad y equidad" to t("Diversity and evenness", "Diversidade e equidade"),
    "Riqueza S" to t("Richness S", "Riqueza S"),
    "Individuos N" to t("Individuals N", "Indivíduos N"),
    "Shannon H' (ln)" to t("Shannon H' (ln)", "Shannon H' (ln)"),
    "Simpson D = Σpi²" to t("Simpson D = Σpi²", "Simpson D = Σpi²"),
    "Gini-Simpson 1-D" to t("Gini-Simpson 1-D", "Gini-Simpson 1-D"),
    "Simpson inverso 1/D" to t("Inverse Simpson 1/D", "Simpson inverso 1/D"),
    "Simpson corregido" to t("Corrected Simpson", "Simpson corrigido"),
    "Pielou J' = H'/ln(S)" to t("Pielou J' = H'/ln(S)", "Pielou J' = H'/ln(S)"),
    "No aplica (S < 2)" to t("Not applicable (S < 2)", "Não se aplica (S < 2)"),
    "Estructura por clase diamétrica" to
        t("Diameter-class structure", "Estrutura por classe diamétrica"),
    "Precisión entre parcelas" to
        t("Between-plot precision", "Precisão entre parcelas"),
    "Estadística muestral por parcela e intervalo bilateral de confianza del 95 % con t " +
        "de Student (gl = n−1)." to
        t(
            "Sample statistics by plot and two-sided 95 % confidence interval with Student's " +
                "t (df = n−1).",
            "Estatística amostral por parcela e intervalo bilateral de confiança de 95 % com " +
                "t de Student (gl = n−1).",
        ),
    "Se requieren al menos dos parcelas para SD, SE, CV, error e IC95; no se inventan " +
        "valores con n=1." to
        t(
            "At least two plots are required for SD, SE, CV, error, and CI95; values are not invented with n=1.",
            "São necessárias pelo menos duas parcelas para DP, EP, CV, erro e IC95; não se inventam valores com n=1.",
        ),
    "Shannon usa logaritmo natural. Simpson se informa explícitamente como D, 1-D, 1/D y " +
        "corrección finita. Pielou no aplica cuando hay menos de 2 especies." to
        t(
            "Shannon uses the natural logarithm. Simpson is reported explicitly as D, 1-D, 1/D, " +
                "and finite correction. Pielou does not apply when there are fewer than 2 species.",
            "Shannon usa logaritmo natural. Simpson é informado explicitamente como D, 1-D, 1/D " +
                "e correção finita. Pielou não se aplica quando há menos de 2 espécies.",
        ),
    "Las subparcelas son una cuadrícula espacial y no un diseño de parcelas anidadas con " +
        "factores de expansión por diámetro." to
        t("Subplots are a spatial grid, not a nested-plot design with diameter-based expansion factors.",
            "As subparcelas são uma grade espacial e não um delineamento de parcelas aninhadas com fatores de expansão por diâmetro."),
    "BelleNo Premium" to t("BelleNo Premium", "BelleNo Premium"),
    "Panel local de pruebas" to t("Local test panel", "Painel local de testes"),
    "Cambia el estado para comprobar límites, mensajes y restauración. No representa una " +
        "compra real." to
        t(
            "Change the status to check limits, messages, and restoration. It does not represent a real purchase.",
            "Altere o status para verificar limites, mensagens e restauração. Não representa uma compra real.",
        ),
    "Cancelar o vencer la suscripción nunca elimina proyectos, inventarios, fotografías, " +
        "capas ni archivos del usuario." to
        t(
            "Cancelling or letting the subscription expire never deletes the user's projects, " +
                "inventories, photos, layers, or files.",
            "Cancelar ou deixar a assinatura vencer nunca exclui projetos, inventários, " +
                "fotografias, camadas nem arquivos do usuário.",
        ),
    "Modo: Navegación" to t("Mode: Navigation", "Modo: Navegação"),
    "Copiar" to t("Copy", "Copiar"),
    "Sin datos" to t("No data", "Sem dados"),
    "XLSX" to t("XLSX", "XLSX"),
    "¿Quieres eliminar esta capa? Esta acción no se puede deshacer." to
        t("Do you want to delete this layer? This action cannot be undone.",
            "Deseja excluir esta camada? Esta ação não pode ser desfeita."),
    "Conteo de regeneracion natural" to
        t("Natural regeneration count", "Contagem de regeneração natural"),
    "Registra por separado la cantidad observada en cada criterio de la parcela." to
        t(
            "Record separately the amount observed for each plot criterion.",
            "Registre separadamente a quantidade observada em cada critério da parcela.",
        ),
    "Incluye: inventarios (Excel/CSV), capas y coordenadas (GeoJSON), fotos y los calculos " +
        "generados." to
        t(
            "Includes: inventories (Excel/CSV), layers and coordinates (GeoJSON), photos, and the generated analyses.",
            "Inclui: inventários (Excel/CSV), camadas e coordenadas (GeoJSON), fotos e os cálculos gerados.",
        ),
    "⚠ Estimación conservadora por factor de forma. Para uso oficial, validar con tabla " +
        "de volumen local del sitio." to
        t(
            "⚠ Conservative estimate based on the form factor. For official use, validate against the site's local volume table.",
            "⚠ Estimativa conservadora por fator de forma. Para uso oficial, valide com a tabela de volume local do local.",
        ),
    "Hay un Track sin terminar. Detenlo y guardalo desde Mapa > Track antes de salir. Si " +
        "sales ahora, la grabacion se pausara y no capturara ubicaciones en segundo plano." to
        t(
            "There is an unfinished Track. Stop and save it from Map > Track before exiting. " +
                "If you exit now, recording will pause and no background locations will be captured.",
            "Há um trajeto não finalizado. Pare-o e salve-o em Mapa > Trajeto antes de sair. " +
                "Se sair agora, a gravação será pausada e nenhuma localização será capturada em segundo plano.",
        ),
    "BelleNo dejo de estar visible y la grabacion se pauso. Vuelve a Mapa > Track para " +
        "terminar y guardar el recorrido, o reanudarlo mientras usas la aplicacion." to
        t(
            "BelleNo is no longer visible, so recording was paused. Return to Map > Track " +
                "to finish and save the route, or resume it while using the app.",
            "O BelleNo deixou de estar visível e a gravação foi pausada. Volte a Mapa > " +
                "Trajeto para finalizar e salvar o percurso, ou retomá-lo enquanto usa o aplicativo.",
        ),
    "Track pausado: vuelve a BelleNo y detenlo o reanudalo desde Mapa > Track." to
        t("Track paused: return to BelleNo and stop or resume it from Map > Track.",
            "Trajeto pausado: volte ao BelleNo e pare-o ou retome-o em Mapa > Trajeto."),
    "Grabando Track mientras BelleNo esta visible. Puedes cambiar de modulo sin " +
        "detenerlo." to
        t("Recording Track while BelleNo is visible. You can change modules without stopping it.",
            "Gravando o trajeto enquanto o BelleNo está visível. Você pode trocar de módulo sem pará-lo."),
    "Buscar especie o número de parcela" to
        t("Search species or plot number", "Buscar espécie ou número da parcela"),
    "Buscar árbol o especie" to
        t("Search tree or species", "Buscar árvore ou espécie"),
    "Leyendo el archivo…" to t("Reading the file…", "Lendo o arquivo…"),
    "Ningún árbol coincide con la búsqueda." to
        t("No tree matches the search.", "Nenhuma árvore corresponde à busca."),
    "El lápiz abre el árbol para corregirlo; la papelera lo elimina." to
        t("The pencil opens the tree to correct it; the bin deletes it.",
            "O lápis abre a árvore para corrigi-la; a lixeira a exclui."),
    "Todas deben conservar %s m²." to
        t("All must keep %s m².", "Todas devem manter %s m²."),
    "Sin centro: captúralo para ubicarla" to
        t("No centre: capture it to locate the plot", "Sem centro: capture-o para localizá-la"),
    "Toca una parcela para abrirla y editarla." to
        t("Tap a plot to open and edit it.", "Toque numa parcela para abri-la e editá-la."),
    "Árboles del censo" to t("Census trees", "Árvores do censo"),
    "Agrega el primer árbol con el botón de abajo." to
        t("Add the first tree with the button below.", "Adicione a primeira árvore com o botão abaixo."),
    "Toca un árbol para abrirlo y corregirlo." to
        t("Tap a tree to open and correct it.", "Toque numa árvore para abri-la e corrigi-la."),
    "Ver %d más · quedan %d" to
        t("Show %d more · %d left", "Ver mais %d · restam %d"),
    "Cargando…" to t("Loading…", "Carregando…"),
    "Guardando…" to t("Saving…", "Salvando…"),
    "Abriendo…" to t("Opening…", "Abrindo…"),
    "Exportando…" to t("Exporting…", "Exportando os dados…"),
    "Abre uno para consultarlo o continuarlo, o exporta cada sitio por separado." to
        t(
            "Open one to review or continue it, or export each site separately.",
            "Abra um para consultá-lo ou continuá-lo, ou exporte cada local separadamente.",
        ),
    "Abre, comparte o elimina los archivos exportados del proyecto." to
        t(
            "Open, share or delete the project's exported files.",
            "Abra, compartilhe ou exclua os arquivos exportados do projeto.",
        ),
    "Aún no hay proyectos. Crea el primero para empezar a capturar." to
        t("No projects yet. Create the first one to start collecting data.",
            "Ainda não há projetos. Crie o primeiro para começar a coletar."),
    "Censo pie a pie de la unidad: curva altura-diámetro, volumen total y neto, clases " +
        "diamétricas y tabla de rodal." to
        t(
            "Tree-by-tree census of the unit: height-diameter curve, total and net volume, " +
                "diameter classes and stand table.",
            "Censo árvore a árvore da unidade: curva altura-diâmetro, volume total e líquido, " +
                "classes diamétricas e tabela do talhão.",
        ),
    "Cifras del proyecto activo en este teléfono." to
        t("Figures for the active project on this phone.",
            "Números do projeto ativo neste telefone."),
    "Clases diamétricas" to t("Diameter classes", "Classes diamétricas"),
    "Completa los datos del sitio para iniciar la captura." to
        t("Fill in the site details to start data collection.",
            "Preencha os dados do local para iniciar a coleta."),
    "Crea un proyecto para empezar a capturar." to
        t("Create a project to start collecting data.", "Crie um projeto para começar a coletar."),
    "Cuadro de ordenación" to t("Management table", "Quadro de ordenamento"),
    "Define el tamaño de la parcela, registra los árboles de cada una y obtén existencias, " +
        "área basal, volumen y estructura por clases diamétricas." to
        t(
            "Set the plot size, record the trees in each plot and get stocking, basal area, " +
                "volume and structure by diameter class.",
            "Defina o tamanho da parcela, registre as árvores de cada uma e obtenha estoques, " +
                "área basal, volume e estrutura por classes diamétricas.",
        ),
    "Diámetro medio del inventario" to
        t("Mean diameter of the inventory", "Diâmetro médio do inventário"),
    "Elige el diseño de la parcela de muestreo." to
        t("Choose the sample plot design.", "Escolha o desenho da parcela de amostragem."),
    "Elige el método de inventario o de cubicación." to
        t("Choose the inventory or log scaling method.",
            "Escolha o método de inventário ou de cubagem."),
    "Elige la especie del inventario en Parámetros del cálculo antes de agregar parcelas." to
        t("Choose the inventory species in Calculation parameters before adding plots.",
            "Escolha a espécie do inventário em Parâmetros do cálculo antes de adicionar parcelas."),
    "Empaqueta el proyecto entero en un solo ZIP o envíalo a BelleNo Desktop." to
        t("Pack the whole project into a single ZIP or send it to BelleNo Desktop.",
            "Compacte o projeto inteiro num único ZIP ou envie-o ao BelleNo Desktop."),
    "Ficha del sitio" to t("Site record", "Ficha do local"),
    "Ingresa el área efectiva (ha) de cada estrato en Parámetros del cálculo para calcular " +
        "el premuestreo." to
        t(
            "Enter the effective area (ha) of each stratum in Calculation parameters to compute the pre-sampling.",
            "Informe a área efetiva (ha) de cada estrato em Parâmetros do cálculo para calcular a pré-amostragem.",
        ),
    "Ingresa el área o el lado: las hectáreas y el factor de expansión por hectárea se " +
        "calculan a partir de ese valor, sin redondeo." to
        t(
            "Enter the area or the side: hectares and the per-hectare expansion factor are " +
                "computed from that value, without rounding.",
            "Informe a área ou o lado: os hectares e o fator de expansão por hectare são " +
                "calculados a partir desse valor, sem arredondamento.",
        ),
    "Inventario de área fija árbol por árbol: densidad, área basal, volumen, diversidad, " +
        "estructura y precisión entre parcelas." to
        t(
            "Fixed-area inventory tree by tree: density, basal area, volume, diversity, " +
                "structure and precision between plots.",
            "Inventário de área fixa árvore por árvore: densidade, área basal, volume, " +
                "diversidade, estrutura e precisão entre parcelas.",
        ),
    "Inventario multiespecie de área fija con subparcelas opcionales: existencias, área " +
        "basal, volumen y estructura por clases diamétricas." to
        t(
            "Multispecies fixed-area inventory with optional subplots: stocking, basal area, " +
                "volume and structure by diameter class.",
            "Inventário multiespécie de área fixa com subparcelas opcionais: estoques, área " +
                "basal, volume e estrutura por classes diamétricas.",
        ),
    "Lectura en tiempo real del receptor del teléfono." to
        t("Live reading from the phone's receiver.",
            "Leitura em tempo real do receptor do telefone."),
    "Madera cortada por Smalian, Huber o Newton-Simpson, y el árbol en pie: perfil del " +
        "fuste, altura comercial, surtidos y ecuación de volumen propia." to
        t(
            "Felled timber by Smalian, Huber or Newton-Simpson, and the standing tree: stem " +
                "profile, merchantable height, log products and your own volume equation.",
            "Madeira cortada por Smalian, Huber ou Newton-Simpson, e a árvore em pé: perfil do " +
                "fuste, altura comercial, sortimentos e equação de volume própria.",
        ),
    "Madera en rollo y árbol en pie." to
        t("Roundwood and standing trees.", "Madeira em tora e árvore em pé."),
    "Modificado el %s" to t("Modified on %s", "Modificado em %s"),
    "Muestreo con parcelas de área fija: coeficiente de variación, error de muestreo, " +
        "parcelas necesarias y volumen del sitio." to
        t(
            "Fixed-area plot sampling: coefficient of variation, sampling error, required plots and site volume.",
            "Amostragem com parcelas de área fixa: coeficiente de variação, erro de amostragem, " +
                "parcelas necessárias e volume do local.",
        ),
    "Parcelas cuadradas de área fija" to
        t("Fixed-area square plots", "Parcelas quadradas de área fixa"),
    "Parámetros del cálculo" to
        t("Calculation parameters", "Parâmetros do cálculo"),
    "Perfil del fuste" to t("Stem profile", "Perfil do fuste"),
    "Perfil del fuste ajustado con árboles seccionados: altura comercial, volumen hasta el " +
        "diámetro mínimo y surtidos por árbol." to
        t(
            "Stem profile fitted from sectioned trees: merchantable height, volume to the " +
                "minimum diameter and log products per tree.",
            "Perfil do fuste ajustado com árvores seccionadas: altura comercial, volume até o " +
                "diâmetro mínimo e sortimentos por árvore.",
        ),
    "Posición GNSS" to t("GNSS position", "Posição GNSS"),
    "Premuestreo de una especie con la boleta de campo: error de muestreo, intensidad " +
        "necesaria y cuadro de ordenación por rodal." to
        t(
            "Single-species pre-sampling with the field form: sampling error, required " +
                "intensity and management table by stand.",
            "Pré-amostragem de uma espécie com a ficha de campo: erro de amostragem, intensidade " +
                "necessária e quadro de ordenamento por talhão.",
        ),
    "Registrados en el rodal activo" to
        t("Recorded in the active stand", "Registradas no talhão ativo"),
    "Resumen del proyecto" to t("Project summary", "Resumo do projeto"),
    "Tabla de rodal" to t("Stand table", "Tabela do talhão"),
    "Una especie" to t("Single species", "Uma espécie"),
    "Volumen de madera en rollo por Smalian, Huber, Newton-Simpson y otras fórmulas, con " +
        "conversión a m³, ft³ y pies tablares." to
        t(
            "Roundwood volume by Smalian, Huber, Newton-Simpson and other formulas, converted " +
                "to m³, ft³ and board feet.",
            "Volume de madeira em tora por Smalian, Huber, Newton-Simpson e outras fórmulas, " +
                "com conversão para m³, ft³ e pés-tábua.",
        ),
    "proyecto en este teléfono" to t("project on this phone", "projeto neste telefone"),
    "proyecto guardado en este teléfono" to
        t("project saved on this phone", "projeto salvo neste telefone"),
    "proyectos en este teléfono" to t("projects on this phone", "projetos neste telefone"),
    "proyectos guardados en este teléfono" to
        t("projects saved on this phone", "projetos salvos neste telefone"),
    "Últimos cinco registros del proyecto." to
        t("Last five records of the project.", "Últimos cinco registros do projeto."),
    "Cambiar" to t("Change", "Alterar"),
    "El ZIP incluye los inventarios (Excel/CSV), las capas y coordenadas (GeoJSON), las " +
        "fotos y los cálculos generados." to
        t(
            "The ZIP includes the inventories (Excel/CSV), layers and coordinates (GeoJSON), " +
                "photos and generated calculations.",
            "O ZIP inclui os inventários (Excel/CSV), as camadas e coordenadas (GeoJSON), " +
                "as fotos e os cálculos gerados.",
        ),
    "Inventario forestal y SIG" to
        t("Forest inventory & GIS", "Inventário florestal e SIG"),
)

/**
 * Private shorthand that keeps the long list readable: it passes `en` and `pt` positionally to the
 * `Traduccion` constructor, so it depends on that constructor taking English first and Portuguese
 * second. Both parameters are plain `String`, so the compiler cannot catch the two texts written
 * in the wrong order; the two languages would simply be swapped for that entry. Because it is
 * private, only entries in this file use it.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
