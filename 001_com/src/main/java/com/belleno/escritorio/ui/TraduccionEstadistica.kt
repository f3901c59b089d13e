/*
 * Maps each Spanish user-interface string of the regression and sampling screen to its English and
 * Portuguese versions, as one list of pairs with the Spanish text on the left and a Traduccion on
 * the right. The list covers labels, tooltips, error messages, table headings, footnotes and the
 * titles of the R validation cases, grouped by screen section with blank lines between groups.
 * Every right-hand value comes from the private helper t, which always passes English first and
 * Portuguese second. Because the key is the whole Spanish sentence, a key that differs by even one
 * character, such as its final period, the guillemets or the single … character, is a different
 * key. Where a key carries %s placeholders or a doubled %%, both translations repeat them in the
 * same order. For example, "Pesos 1/%s^%s" becomes "Weights 1/%s^%s", so the same arguments fill
 * both languages.
 */
package com.belleno.escritorio.ui

import com.talbetec.ui.Traduccion

/** Traducción de la pantalla de regresión y muestreo. Las claves son el texto
 *  en español. */
val TRADUCCION_ESTADISTICA: List<Pair<String, Traduccion>> = listOf(
    "Estadística y muestreo" to t("Statistics and sampling", "Estatística e amostragem"),
    "Regresión con diagnóstico, modelo mixto, distribución diamétrica de Weibull y diseños de muestreo: Bitterlich, conglomerados, muestreo doble, razón, regresión y sistemático." to
        t("Regression with diagnostics, mixed model, Weibull diameter distribution and sampling designs: Bitterlich, cluster, double sampling, ratio, regression and systematic.",
            "Regressão com diagnóstico, modelo misto, distribuição diamétrica de Weibull e delineamentos de amostragem: Bitterlich, conglomerados, amostragem dupla, razão, regressão e sistemática."),
    "Ninguna tabla abierta" to t("No table open", "Nenhuma tabela aberta"),
    "Logaritmo de la respuesta" to t("Logarithm of the response", "Logaritmo da resposta"),
    "Logaritmo de las variables" to t("Logarithm of the variables", "Logaritmo das variáveis"),
    "Respuesta:" to t("Response:", "Resposta:"),
    "Grupo:" to t("Group:", "Grupo:"),
    "Abrir tabla" to t("Open table", "Abrir tabela"),
    "Abre una tabla de Excel, CSV, texto o DBF" to
        t("Opens an Excel, CSV, text or DBF table", "Abre uma tabela de Excel, CSV, texto ou DBF"),
    "Análisis:" to t("Analysis:", "Análise:"),
    "Hace el análisis con las columnas indicadas" to
        t("Runs the analysis with the chosen columns", "Faz a análise com as colunas indicadas"),
    "Guarda el resultado en un documento con formato APA" to
        t("Saves the result in an APA-style document", "Salva o resultado em um documento no formato APA"),

    "Variables:" to t("Variables:", "Variáveis:"),
    "Variable auxiliar:" to t("Auxiliary variable:", "Variável auxiliar:"),
    "La varianza crece con:" to t("Variance grows with:", "A variância cresce com:"),
    "Diámetro:" to t("Diameter:", "Diâmetro:"),
    "Volumen del árbol:" to t("Tree volume:", "Volume da árvore:"),
    "Amplitud de clase (cm):" to t("Class width (cm):", "Amplitude de classe (cm):"),
    "Factor de área basal (m²/ha):" to t("Basal area factor (m²/ha):", "Fator de área basal (m²/ha):"),
    "Media poblacional de la variable auxiliar:" to
        t("Population mean of the auxiliary variable:", "Média populacional da variável auxiliar:"),
    "Fracción muestreada:" to t("Sampling fraction:", "Fração amostrada:"),
    "Primera fase (estrato=unidades; …):" to
        t("First phase (stratum=units; …):", "Primeira fase (estrato=unidades; …):"),
    "Confianza:" to t("Confidence:", "Confiança:"),
    "Valor:" to t("Value:", "Valor:"),
    "Punto:" to t("Point:", "Ponto:"),
    "Conglomerado:" to t("Cluster:", "Conglomerado:"),
    "Estrato:" to t("Stratum:", "Estrato:"),

    "Abre una tabla con una fila por observación y una columna por variable, elige el análisis y sus columnas, y pulsa Calcular. Sirve cualquier archivo de Excel, CSV, texto o DBF." to
        t("Open a table with one row per observation and one column per variable, choose the analysis and its columns, and press Calculate. Any Excel, CSV, text or DBF file will do.",
            "Abra uma tabela com uma linha por observação e uma coluna por variável, escolha a análise e suas colunas e clique em Calcular. Serve qualquer arquivo de Excel, CSV, texto ou DBF."),
    "Tablas (xlsx, csv, txt, dbf)" to t("Tables (xlsx, csv, txt, dbf)", "Tabelas (xlsx, csv, txt, dbf)"),
    "%s · %s filas" to t("%s · %s rows", "%s · %s linhas"),
    "Tabla abierta" to t("Table opened", "Tabela aberta"),
    "Abre primero una tabla." to t("Open a table first.", "Abra primeiro uma tabela."),
    "No se pudo hacer el análisis." to t("The analysis could not be done.", "Não foi possível fazer a análise."),
    "Análisis terminado" to t("Analysis finished", "Análise concluída"),
    "Haz primero el análisis y después descarga el informe." to
        t("Run the analysis first and then download the report.", "Faça primeiro a análise e depois baixe o relatório."),
    "Documento PDF" to t("PDF document", "Documento PDF"),

    "El archivo no tiene una tabla con datos." to
        t("The file has no table with data.", "O arquivo não tem uma tabela com dados."),
    "Regresión lineal" to t("Linear regression", "Regressão linear"),
    "Regresión ponderada" to t("Weighted regression", "Regressão ponderada"),
    "Modelo mixto" to t("Mixed model", "Modelo misto"),
    "Distribución diamétrica de Weibull" to t("Weibull diameter distribution", "Distribuição diamétrica de Weibull"),
    "Muestreo de Bitterlich" to t("Bitterlich sampling", "Amostragem de Bitterlich"),
    "Muestreo por conglomerados" to t("Cluster sampling", "Amostragem por conglomerados"),
    "Muestreo doble para estratificar" to t("Double sampling for stratification", "Amostragem dupla para estratificação"),
    "Muestreo doble con regresión" to t("Double sampling with regression", "Amostragem dupla com regressão"),
    "Estimador de razón" to t("Ratio estimator", "Estimador de razão"),
    "Estimador de regresión" to t("Regression estimator", "Estimador de regressão"),
    "Muestreo sistemático" to t("Systematic sampling", "Amostragem sistemática"),
    "La tabla no tiene la columna «%s»." to
        t("The table has no column “%s”.", "A tabela não tem a coluna «%s»."),
    "Elige la respuesta y al menos una variable explicativa." to
        t("Choose the response and at least one explanatory variable.", "Escolha a resposta e pelo menos uma variável explicativa."),
    "Quedan %s filas completas: no alcanzan para el ajuste." to
        t("Only %s complete rows remain: not enough for the fit.", "Restam %s linhas completas: não bastam para o ajuste."),
    "La regresión ponderada necesita la variable de la que crece la varianza (D, D²H…)." to
        t("Weighted regression needs the variable the variance grows with (D, D²H…).",
            "A regressão ponderada precisa da variável com a qual a variância cresce (D, D²H…)."),
    "El ajuste no se pudo resolver: alguna variable es combinación de otras." to
        t("The fit could not be solved: some variable is a combination of others.",
            "O ajuste não pôde ser resolvido: alguma variável é combinação de outras."),
    "El modelo mixto necesita la columna del grupo (la parcela, el rodal…)." to
        t("The mixed model needs the group column (the plot, the stand…).",
            "O modelo misto precisa da coluna do grupo (a parcela, o talhão…)."),
    "Hacen falta al menos tres grupos y más filas que parámetros." to
        t("At least three groups and more rows than parameters are needed.",
            "São necessários pelo menos três grupos e mais linhas que parâmetros."),
    "Elige la columna de los diámetros." to t("Choose the diameter column.", "Escolha a coluna dos diâmetros."),
    "Hacen falta al menos cinco diámetros." to t("At least five diameters are needed.", "São necessários pelo menos cinco diâmetros."),
    "Elige la columna del punto y la del diámetro." to t("Choose the point column and the diameter column.", "Escolha a coluna do ponto e a do diâmetro."),
    "Hacen falta al menos dos puntos y un factor de área basal mayor que cero." to
        t("At least two points and a basal area factor greater than zero are needed.",
            "São necessários pelo menos dois pontos e um fator de área basal maior que zero."),
    "Elige la columna del conglomerado y la del valor." to t("Choose the cluster column and the value column.", "Escolha a coluna do conglomerado e a do valor."),
    "Hacen falta al menos dos conglomerados." to t("At least two clusters are needed.", "São necessários pelo menos dois conglomerados."),
    "Elige la columna del estrato y la del valor, y escribe las unidades de la primera fase de cada estrato." to
        t("Choose the stratum column and the value column, and write the first-phase units of each stratum.",
            "Escolha a coluna do estrato e a do valor, e escreva as unidades da primeira fase de cada estrato."),
    "Cada estrato necesita al menos dos unidades de campo, y no las tienen: %s." to
        t("Each stratum needs at least two field units, and these do not have them: %s.",
            "Cada estrato precisa de pelo menos duas unidades de campo, e estes não as têm: %s."),
    "Cada estrato necesita al menos dos unidades de campo." to
        t("Each stratum needs at least two field units.", "Cada estrato precisa de pelo menos duas unidades de campo."),
    "Elige la variable auxiliar." to t("Choose the auxiliary variable.", "Escolha a variável auxiliar."),
    "Elige la variable de campo." to t("Choose the field variable.", "Escolha a variável de campo."),
    "Hacen falta al menos tres unidades de campo y más unidades en la primera fase. La tabla lleva una fila por unidad de la primera fase, con la variable auxiliar en todas y el valor de campo solo en las que se midieron." to
        t("At least three field units and more units in the first phase are needed. The table has one row per first-phase unit, with the auxiliary variable in all of them and the field value only in those that were measured.",
            "São necessárias pelo menos três unidades de campo e mais unidades na primeira fase. A tabela tem uma linha por unidade da primeira fase, com a variável auxiliar em todas e o valor de campo só nas que foram medidas."),
    "Elige la columna del valor." to t("Choose the value column.", "Escolha a coluna do valor."),
    "Escribe la media de la variable auxiliar en toda la población." to
        t("Write the mean of the auxiliary variable over the whole population.", "Escreva a média da variável auxiliar em toda a população."),
    "Hacen falta al menos dos pares completos." to t("At least two complete pairs are needed.", "São necessários pelo menos dois pares completos."),
    "Hacen falta al menos tres pares completos." to t("At least three complete pairs are needed.", "São necessários pelo menos três pares completos."),
    "Elige la columna del valor, con las filas en el orden en que se levantaron las parcelas." to
        t("Choose the value column, with the rows in the order in which the plots were measured.",
            "Escolha a coluna do valor, com as linhas na ordem em que as parcelas foram medidas."),
    "Hacen falta al menos tres parcelas." to t("At least three plots are needed.", "São necessárias pelo menos três parcelas."),
    "Quedó fuera una fila incompleta o con un valor que no admite el logaritmo." to
        t("One row was left out because it is incomplete or has a value that does not admit the logarithm.",
            "Ficou de fora uma linha incompleta ou com um valor que não admite o logaritmo."),
    "Quedó fuera una fila incompleta." to t("One incomplete row was left out.", "Ficou de fora uma linha incompleta."),
    "Quedaron fuera %s filas incompletas o con valores que no admiten el logaritmo." to
        t("%s rows were left out because they are incomplete or have values that do not admit the logarithm.",
            "Ficaram de fora %s linhas incompletas ou com valores que não admitem o logaritmo."),
    "Quedaron fuera %s filas incompletas." to t("%s incomplete rows were left out.", "Ficaram de fora %s linhas incompletas."),

    "Intercepto" to t("Intercept", "Intercepto"),
    "Coeficientes" to t("Coefficients", "Coeficientes"),
    "Término" to t("Term", "Termo"),
    "Estimación" to t("Estimate", "Estimativa"),
    "Valor p" to t("p-value", "Valor p"),
    "Error estándar sin el efecto de grupo" to t("Standard error without the group effect", "Erro padrão sem o efeito de grupo"),

    "La varianza resultó constante: los pesos son todos iguales." to
        t("The variance turned out to be constant: all weights are equal.",
            "A variância resultou constante: os pesos são todos iguais."),
    "Pesos 1/%s^%s, la potencia con la mayor verosimilitud." to
        t("Weights 1/%s^%s, the power with the highest likelihood.",
            "Pesos 1/%s^%s, a potência com a maior verossimilhança."),
    "%s observaciones de %s." to t("%s observations from %s.", "%s observações de %s."),
    "R² ajustado" to t("Adjusted R²", "R² ajustado"),
    "Error típico (RMSE)" to t("Root mean square error (RMSE)", "Raiz do erro quadrático médio (RMSE)"),
    "Bondad del ajuste" to t("Goodness of fit", "Qualidade do ajuste"),
    "Medida" to t("Measure", "Medida"),
    "Valor" to t("Value", "Valor"),
    "Valor p de F" to t("p-value of F", "Valor p de F"),
    "Logaritmo de la verosimilitud" to t("Log-likelihood", "Log-verossimilhança"),
    "Modelo ajustado" to t("Fitted model", "Modelo ajustado"),
    "Al deshacer el logaritmo, la media se multiplica por el factor de corrección exp(σ²/2) = %s (Baskerville, 1972)." to
        t("When the logarithm is undone, the mean is multiplied by the correction factor exp(σ²/2) = %s (Baskerville, 1972).",
            "Ao desfazer o logaritmo, a média é multiplicada pelo fator de correção exp(σ²/2) = %s (Baskerville, 1972)."),

    "Residuos frente a los valores ajustados" to t("Residuals versus fitted values", "Resíduos versus valores ajustados"),
    "Valor ajustado" to t("Fitted value", "Valor ajustado"),
    "Residuos" to t("Residuals", "Resíduos"),

    "Diagnóstico de los residuos" to t("Residual diagnostics", "Diagnóstico dos resíduos"),
    "Lo que un revisor comprueba antes de aceptar un modelo." to
        t("What a reviewer checks before accepting a model.", "O que um revisor verifica antes de aceitar um modelo."),
    "Pruebas" to t("Tests", "Testes"),
    "Prueba" to t("Test", "Teste"),
    "Estadístico" to t("Statistic", "Estatística"),
    "Interpretación" to t("Interpretation", "Interpretação"),
    "Breusch-Pagan, versión de Koenker (heterocedasticidad)" to
        t("Breusch-Pagan, Koenker version (heteroscedasticity)",
            "Breusch-Pagan, versão de Koenker (heterocedasticidade)"),
    "no se rechaza que la varianza sea constante" to
        t("constant variance is not rejected", "não se rejeita que a variância seja constante"),
    "con estos pesos la varianza sigue sin ser constante: prueba otra variable" to
        t("with these weights the variance is still not constant: try another variable",
            "com estes pesos a variância continua não constante: experimente outra variável"),
    "la varianza no es constante: conviene la regresión ponderada" to
        t("the variance is not constant: weighted regression is advisable",
            "a variância não é constante: convém a regressão ponderada"),
    "Jarque-Bera (normalidad)" to t("Jarque-Bera (normality)", "Jarque-Bera (normalidade)"),
    "los residuos no siguen una distribución normal" to
        t("the residuals do not follow a normal distribution", "os resíduos não seguem uma distribuição normal"),
    "no se rechaza la normalidad de los residuos" to
        t("normality of the residuals is not rejected", "não se rejeita a normalidade dos resíduos"),
    "Colinealidad" to t("Collinearity", "Colinearidade"),
    "Variable" to t("Variable", "Variável"),
    "Factor de inflación de la varianza (VIF)" to t("Variance inflation factor (VIF)", "Fator de inflação da variância (VIF)"),
    "colinealidad grave" to t("severe collinearity", "colinearidade grave"),
    "colinealidad moderada" to t("moderate collinearity", "colinearidade moderada"),
    "sin problema" to t("no problem", "sem problema"),
    "%s y %s" to t("%s and %s", "%s e %s"),
    "Ninguna observación tiene una distancia de Cook mayor que 4/n." to
        t("No observation has a Cook's distance greater than 4/n.", "Nenhuma observação tem distância de Cook maior que 4/n."),
    "Una observación tiene una distancia de Cook mayor que 4/n: la de la fila %s del archivo. Conviene revisarla." to
        t("One observation has a Cook's distance greater than 4/n: the one in row %s of the file. It should be reviewed.",
            "Uma observação tem distância de Cook maior que 4/n: a da linha %s do arquivo. Convém revisá-la."),
    "%s observaciones tienen una distancia de Cook mayor que 4/n: las de las filas %s del archivo. Conviene revisarlas." to
        t("%s observations have a Cook's distance greater than 4/n: those in rows %s of the file. They should be reviewed.",
            "%s observações têm distância de Cook maior que 4/n: as das linhas %s do arquivo. Convém revisá-las."),

    "%s observaciones en %s grupos (%s), ajustado por máxima verosimilitud restringida (REML)." to
        t("%s observations in %s groups (%s), fitted by restricted maximum likelihood (REML).",
            "%s observações em %s grupos (%s), ajustado por máxima verossimilhança restrita (REML)."),
    "Varianza entre grupos" to t("Between-group variance", "Variância entre grupos"),
    "Varianza residual" to t("Residual variance", "Variância residual"),
    "Correlación intraclase" to t("Intraclass correlation", "Correlação intraclasse"),
    "Valor p del efecto de grupo" to t("p-value of the group effect", "Valor p do efeito de grupo"),
    "Efectos fijos" to t("Fixed effects", "Efeitos fixos"),
    "Efecto predicho de cada grupo" to t("Predicted effect of each group", "Efeito predito de cada grupo"),
    "Efecto" to t("Effect", "Efeito"),
    "La correlación intraclase es la parte de la varianza que se debe a las diferencias entre grupos. Si es alta, tratar las observaciones como independientes subestima los errores estándar: compáralos con los de la última columna." to
        t("The intraclass correlation is the share of the variance due to differences between groups. When it is high, treating the observations as independent underestimates the standard errors: compare them with those in the last column.",
            "A correlação intraclasse é a parte da variância devida às diferenças entre grupos. Se for alta, tratar as observações como independentes subestima os erros padrão: compare-os com os da última coluna."),
    "Prueba de razón de verosimilitudes del efecto de grupo: %s. El valor p es la mitad del que daría una ji cuadrado con un grado de libertad, porque la varianza entre grupos no puede ser negativa (Self y Liang, 1987)." to
        t("Likelihood ratio test of the group effect: %s. The p-value is half the one a chi-square with one degree of freedom would give, because the between-group variance cannot be negative (Self and Liang, 1987).",
            "Teste da razão de verossimilhanças do efeito de grupo: %s. O valor p é a metade do que daria uma qui-quadrado com um grau de liberdade, porque a variância entre grupos não pode ser negativa (Self e Liang, 1987)."),

    "Dos parámetros" to t("Two parameters", "Dois parâmetros"),
    "Tres parámetros" to t("Three parameters", "Três parâmetros"),
    "%s diámetros de %s, ajustados por máxima verosimilitud." to
        t("%s diameters from %s, fitted by maximum likelihood.",
            "%s diâmetros de %s, ajustados por máxima verossimilhança."),
    "El modelo de tres parámetros se elige solo cuando mejora el AIC." to
        t("The three-parameter model is chosen only when it improves the AIC.",
            "O modelo de três parâmetros é escolhido só quando melhora o AIC."),
    "Forma (c)" to t("Shape (c)", "Forma (c)"),
    "Escala (b)" to t("Scale (b)", "Escala (b)"),
    "Localización (a)" to t("Location (a)", "Localização (a)"),
    "Kolmogorov-Smirnov" to t("Kolmogorov-Smirnov", "Kolmogorov-Smirnov"),
    "Modelos ajustados" to t("Fitted models", "Modelos ajustados"),
    "D de Kolmogorov-Smirnov" to t("Kolmogorov-Smirnov D", "D de Kolmogorov-Smirnov"),
    "Valor p (Kolmogorov-Smirnov)" to t("p-value (Kolmogorov-Smirnov)", "Valor p (Kolmogorov-Smirnov)"),
    "Ji cuadrado" to t("Chi-square", "Qui-quadrado"),
    "Valor p (ji cuadrado)" to t("p-value (chi-square)", "Valor p (qui-quadrado)"),
    "Frecuencias por clase" to t("Frequencies by class", "Frequências por classe"),
    "Observados" to t("Observed", "Observados"),
    "Esperados" to t("Expected", "Esperados"),
    "Función de distribución" to t("Distribution function", "Função de distribuição"),
    "Con c < 1, la distribución tiene forma de J invertida; con c cerca de 3.6, se parece a la normal (Bailey y Dell, 1973)." to
        t("With c < 1, the distribution has a reverse-J shape; with c near 3.6, it resembles the normal (Bailey and Dell, 1973).",
            "Com c < 1, a distribuição tem forma de J invertido; com c perto de 3.6, parece-se com a normal (Bailey e Dell, 1973)."),
    "El valor p de Kolmogorov-Smirnov es aproximado y conservador, porque los parámetros salen de los mismos datos." to
        t("The Kolmogorov-Smirnov p-value is approximate and conservative, because the parameters come from the same data.",
            "O valor p de Kolmogorov-Smirnov é aproximado e conservador, porque os parâmetros saem dos mesmos dados."),

    "Árboles observados y esperados por clase" to
        t("Observed and expected trees by class", "Árvores observadas e esperadas por classe"),
    "Clase diamétrica (cm)" to t("Diameter class (cm)", "Classe diamétrica (cm)"),

    "Estimación con el %s %% de confianza" to t("Estimate at %s %% confidence", "Estimativa com %s %% de confiança"),
    "Media" to t("Mean", "Média"),
    "Grados de libertad" to t("Degrees of freedom", "Graus de liberdade"),
    "t de Student" to t("Student's t", "t de Student"),
    "Límite inferior" to t("Lower limit", "Limite inferior"),
    "Límite superior" to t("Upper limit", "Limite superior"),
    "Error relativo (%)" to t("Relative error (%)", "Erro relativo (%)"),
    "Intervalo al %s %%" to t("%s %% interval", "Intervalo de %s %%"),
    "Error relativo" to t("Relative error", "Erro relativo"),
    "%s puntos con un factor de área basal de %s m²/ha." to
        t("%s points with a basal area factor of %s m²/ha.", "%s pontos com um fator de área basal de %s m²/ha."),
    "Sin columna de volumen, no se estima el volumen por hectárea." to
        t("Without a volume column, volume per hectare is not estimated.", "Sem coluna de volume, o volume por hectare não é estimado."),
    "Área basal (m²/ha)" to t("Basal area (m²/ha)", "Área basal (m²/ha)"),
    "Árboles por hectárea" to t("Trees per hectare", "Árvores por hectare"),
    "Volumen (m³/ha)" to t("Volume (m³/ha)", "Volume (m³/ha)"),
    "Cada punto" to t("Each point", "Cada ponto"),
    "Árboles contados" to t("Trees counted", "Árvores contadas"),
    "Área basal del punto" to t("Basal area of the point", "Área basal do ponto"),
    "z es el número de árboles contados desde el punto (Bitterlich, 1948)." to
        t("z is the number of trees counted from the point (Bitterlich, 1948).",
            "z é o número de árvores contadas a partir do ponto (Bitterlich, 1948)."),
    "Árboles por hectárea que representa cada árbol contado" to
        t("Trees per hectare represented by each counted tree", "Árvores por hectare que cada árvore contada representa"),
    "g es el área basal del árbol en m² y FAB, el factor de área basal. El radio límite de un árbol es R = D/(2·√FAB) metros, con D en centímetros." to
        t("g is the basal area of the tree in m² and FAB the basal area factor. The limiting radius of a tree is R = D/(2·√FAB) meters, with D in centimeters.",
            "g é a área basal da árvore em m² e FAB, o fator de área basal. O raio limite de uma árvore é R = D/(2·√FAB) metros, com D em centímetros."),

    "%s conglomerados, con %s subparcelas de media." to
        t("%s clusters, with %s subplots on average.", "%s conglomerados, com %s subparcelas em média."),
    "Conglomerados" to t("Clusters", "Conglomerados"),
    "Media por subparcela" to t("Mean per subplot", "Média por subparcela"),
    "Efecto del diseño" to t("Design effect", "Efeito do delineamento"),
    "yᵢ es el total del conglomerado i y mᵢ, su número de subparcelas (Cochran, 1977)." to
        t("yᵢ is the total of cluster i and mᵢ its number of subplots (Cochran, 1977).",
            "yᵢ é o total do conglomerado i e mᵢ, o seu número de subparcelas (Cochran, 1977)."),
    "El efecto del diseño compara la varianza de este diseño con la que darían las mismas subparcelas elegidas una a una al azar: si pasa de 1, agruparlas cuesta precisión." to
        t("The design effect compares the variance of this design with the one the same subplots would give if chosen one by one at random: above 1, grouping them costs precision.",
            "O efeito do delineamento compara a variância deste delineamento com a que dariam as mesmas subparcelas escolhidas uma a uma ao acaso: acima de 1, agrupá-las custa precisão."),

    "%s unidades en la primera fase y %s medidas en campo." to
        t("%s units in the first phase and %s measured in the field.", "%s unidades na primeira fase e %s medidas em campo."),
    "Unidades de campo" to t("Field units", "Unidades de campo"),
    "Media estratificada" to t("Stratified mean", "Média estratificada"),
    "Unidades de la primera fase" to t("First-phase units", "Unidades da primeira fase"),
    "Media de campo" to t("Field mean", "Média de campo"),
    "Varianza" to t("Variance", "Variância"),
    "wₕ es el peso del estrato en la primera fase y n₁, el número de unidades de esa fase. El segundo término es lo que añade estimar los pesos en vez de conocerlos (Cochran, 1977, cap. 12)." to
        t("wₕ is the weight of the stratum in the first phase and n₁ the number of units in that phase. The second term is what estimating the weights, instead of knowing them, adds (Cochran, 1977, ch. 12).",
            "wₕ é o peso do estrato na primeira fase e n₁, o número de unidades dessa fase. O segundo termo é o que acrescenta estimar os pesos em vez de conhecê-los (Cochran, 1977, cap. 12)."),
    "Las unidades de campo de %s no tienen primera fase y no entran en la estimación." to
        t("The field units of %s have no first phase and are left out of the estimate.",
            "As unidades de campo de %s não têm primeira fase e não entram na estimativa."),

    "%s unidades con %s en la primera fase y %s con %s medido en campo." to
        t("%s units with %s in the first phase and %s with %s measured in the field.",
            "%s unidades com %s na primeira fase e %s com %s medido em campo."),
    "Media corregida por la regresión" to t("Mean corrected by the regression", "Média corrigida pela regressão"),
    "Media de campo sin corregir, para comparar" to t("Uncorrected field mean, for comparison", "Média de campo sem correção, para comparar"),
    "Estimador" to t("Estimator", "Estimador"),
    "x̄₁ es la media de la variable auxiliar en toda la primera fase; ȳ₂ y x̄₂, las medias de las unidades de campo, y b, la pendiente de la regresión de la variable de campo sobre la auxiliar (Cochran, 1977, cap. 12)." to
        t("x̄₁ is the mean of the auxiliary variable over the whole first phase; ȳ₂ and x̄₂, the means of the field units; and b, the slope of the regression of the field variable on the auxiliary one (Cochran, 1977, ch. 12).",
            "x̄₁ é a média da variável auxiliar em toda a primeira fase; ȳ₂ e x̄₂, as médias das unidades de campo; e b, a inclinação da regressão da variável de campo sobre a auxiliar (Cochran, 1977, cap. 12)."),
    "s²(y·x) es la varianza residual de la regresión y s²(y), la de la variable de campo." to
        t("s²(y·x) is the residual variance of the regression and s²(y) that of the field variable.",
            "s²(y·x) é a variância residual da regressão e s²(y), a da variável de campo."),

    "%s pares, con la media poblacional de %s conocida: %s." to
        t("%s pairs, with the known population mean of %s: %s.", "%s pares, com a média populacional de %s conhecida: %s."),
    "Unidades de muestreo" to t("Sampling units", "Unidades de amostragem"),
    "Con la variable auxiliar" to t("With the auxiliary variable", "Com a variável auxiliar"),
    "Sin ella (muestreo aleatorio simple), para comparar" to
        t("Without it (simple random sampling), for comparison", "Sem ela (amostragem aleatória simples), para comparar"),
    "Razón" to t("Ratio", "Razão"),
    "X̄ es la media de la variable auxiliar en toda la población (Cochran, 1977, cap. 6)." to
        t("X̄ is the mean of the auxiliary variable over the whole population (Cochran, 1977, ch. 6).",
            "X̄ é a média da variável auxiliar em toda a população (Cochran, 1977, cap. 6)."),
    "Regresión" to t("Regression", "Regressão"),
    "X̄ es la media de la variable auxiliar en toda la población y b, la pendiente de la regresión en la muestra (Cochran, 1977, cap. 7)." to
        t("X̄ is the mean of the auxiliary variable over the whole population and b the slope of the regression in the sample (Cochran, 1977, ch. 7).",
            "X̄ é a média da variável auxiliar em toda a população e b, a inclinação da regressão na amostra (Cochran, 1977, cap. 7)."),
    "%s parcelas, en el orden del archivo." to t("%s plots, in the order of the file.", "%s parcelas, na ordem do arquivo."),
    "Diferencias sucesivas" to t("Successive differences", "Diferenças sucessivas"),
    "Fórmula del aleatorio simple, para comparar" to t("Simple random formula, for comparison", "Fórmula da aleatória simples, para comparar"),
    "Varianza por diferencias sucesivas" to t("Variance by successive differences", "Variância por diferenças sucessivas"),
    "Aprovecha el orden de las parcelas: con una tendencia en el terreno, la fórmula del aleatorio simple sobrestima la varianza (Cochran, 1977, cap. 8)." to
        t("It uses the order of the plots: with a trend across the terrain, the simple random formula overestimates the variance (Cochran, 1977, ch. 8).",
            "Aproveita a ordem das parcelas: com uma tendência no terreno, a fórmula da aleatória simples superestima a variância (Cochran, 1977, cap. 8)."),
    "Las filas tienen que estar en el orden en que se recorrieron las parcelas en el terreno." to
        t("The rows must be in the order in which the plots were visited in the field.",
            "As linhas têm de estar na ordem em que as parcelas foram percorridas no terreno."),

    "Validación con R" to t("Validation with R", "Validação com R"),
    "Recalcula con el motor de BelleNo los casos que R resolvió y compara los resultados" to
        t("Recalculates with the BelleNo engine the cases that R solved and compares the results",
            "Recalcula com o motor do BelleNo os casos que o R resolveu e compara os resultados"),
    "No se pudo hacer la validación." to t("The validation could not be done.", "Não foi possível fazer a validação."),
    "Validación terminada: %s de %s magnitudes coinciden con R" to
        t("Validation finished: %s of %s quantities match R", "Validação concluída: %s de %s grandezas coincidem com o R"),
    "Guardar el documento de validación" to t("Save the validation document", "Salvar o documento de validação"),
    "Carpeta para el guion de R y los datos" to t("Folder for the R script and the data", "Pasta para o script de R e os dados"),
    "Se guardaron %s archivos en %s. Con R instalado, la orden «Rscript referencias.R salida» repite la validación." to
        t("%s files were saved in %s. With R installed, the command “Rscript referencias.R output” repeats the validation.",
            "Foram salvos %s arquivos em %s. Com o R instalado, o comando «Rscript referencias.R saida» repete a validação."),
    "No se pudieron guardar los archivos." to t("The files could not be saved.", "Não foi possível salvar os arquivos."),
    "Validación del motor de cálculo frente a R" to t("Validation of the calculation engine against R", "Validação do motor de cálculo frente ao R"),
    "BelleNo recalculó con su motor los casos que R %s resolvió con sus propias funciones, sobre las mismas tablas." to
        t("BelleNo recalculated with its engine the cases that R %s solved with its own functions, on the same tables.",
            "O BelleNo recalculou com o seu motor os casos que o R %s resolveu com as suas próprias funções, sobre as mesmas tabelas."),
    "Magnitudes" to t("Quantities", "Grandezas"),
    "Coinciden con R" to t("Match R", "Coincidem com o R"),
    "Casos" to t("Cases", "Casos"),
    "Documento de validación (PDF)" to t("Validation document (PDF)", "Documento de validação (PDF)"),
    "Cada magnitud con su valor en R y en BelleNo, la diferencia, la tolerancia y el método" to
        t("Each quantity with its value in R and in BelleNo, the difference, the tolerance and the method",
            "Cada grandeza com o seu valor no R e no BelleNo, a diferença, a tolerância e o método"),
    "Guardar el guion de R y los datos" to t("Save the R script and the data", "Salvar o script de R e os dados"),
    "Copia el guion de R, las tablas y las referencias para repetir la validación por fuera" to
        t("Copies the R script, the tables and the references to repeat the validation outside the program",
            "Copia o script de R, as tabelas e as referências para repetir a validação fora do programa"),

    "Caso" to t("Case", "Caso"),
    "Coinciden" to t("Match", "Coincidem"),
    "Mayor diferencia relativa" to t("Largest relative difference", "Maior diferença relativa"),
    "Magnitud" to t("Quantity", "Grandeza"),
    "Todas las magnitudes coinciden con R dentro de su tolerancia." to
        t("All quantities match R within their tolerance.", "Todas as grandezas coincidem com o R dentro da sua tolerância."),
    "%s magnitudes no coinciden con R: esos cálculos no deben darse por validados." to
        t("%s quantities do not match R: those calculations must not be considered validated.",
            "%s grandezas não coincidem com o R: esses cálculos não devem ser dados por validados."),
    "El documento en PDF trae cada magnitud con su valor en R y en BelleNo, la diferencia y la tolerancia, el método seguido y lo que queda fuera de la comparación." to
        t("The PDF document gives each quantity with its value in R and in BelleNo, the difference and the tolerance, the method followed and what is left out of the comparison.",
            "O documento em PDF traz cada grandeza com o seu valor no R e no BelleNo, a diferença e a tolerância, o método seguido e o que fica fora da comparação."),

    "Distribuciones de probabilidad" to t("Probability distributions", "Distribuições de probabilidade"),
    "Regresión lineal: V = b0 + b1·D²H" to t("Linear regression: V = b0 + b1·D²H", "Regressão linear: V = b0 + b1·D²H"),
    "Regresión logarítmica: ln V = b0 + b1·ln D + b2·ln H" to
        t("Logarithmic regression: ln V = b0 + b1·ln D + b2·ln H", "Regressão logarítmica: ln V = b0 + b1·ln D + b2·ln H"),
    "Regresión ponderada: V = b0 + b1·D²H con pesos 1/(D²H)^k" to
        t("Weighted regression: V = b0 + b1·D²H with weights 1/(D²H)^k", "Regressão ponderada: V = b0 + b1·D²H com pesos 1/(D²H)^k"),
    "Modelo mixto: H = b0 + b1·D + u(parcela) + e, por REML" to
        t("Mixed model: H = b0 + b1·D + u(plot) + e, by REML", "Modelo misto: H = b0 + b1·D + u(parcela) + e, por REML"),
    "Distribución de Weibull de dos parámetros" to t("Two-parameter Weibull distribution", "Distribuição de Weibull de dois parâmetros"),
    "Curva guía de Chapman-Richards: H = a·(1 − exp(−b·E))^c" to
        t("Chapman-Richards guide curve: H = a·(1 − exp(−b·E))^c", "Curva-guia de Chapman-Richards: H = a·(1 − exp(−b·E))^c"),
    "Curva guía de Schumacher: H = a·exp(−b/E)" to t("Schumacher guide curve: H = a·exp(−b/E)", "Curva-guia de Schumacher: H = a·exp(−b/E)"),
    "Muestreo aleatorio simple y sistemático" to t("Simple random and systematic sampling", "Amostragem aleatória simples e sistemática"),
    "Estimadores de razón y de regresión (Cochran, 1977, caps. 6 y 7)" to
        t("Ratio and regression estimators (Cochran, 1977, chs. 6 and 7)", "Estimadores de razão e de regressão (Cochran, 1977, caps. 6 e 7)"),
    "Muestreo por conglomerados de tamaño desigual" to
        t("Cluster sampling with unequal sizes", "Amostragem por conglomerados de tamanho desigual"),
    "Muestreo doble para estratificar (Cochran, 1977, cap. 12)" to
        t("Double sampling for stratification (Cochran, 1977, ch. 12)", "Amostragem dupla para estratificação (Cochran, 1977, cap. 12)"),
    "Muestreo doble con regresión (Cochran, 1977, cap. 12)" to
        t("Double sampling with regression (Cochran, 1977, ch. 12)", "Amostragem dupla com regressão (Cochran, 1977, cap. 12)"),
    "Muestreo de Bitterlich con factor de área basal 4" to
        t("Bitterlich sampling with basal area factor 4", "Amostragem de Bitterlich com fator de área basal 4"),
    "Remedición de parcelas permanentes, según Sheil et al. (1995) y Beers (1962)" to
        t("Remeasurement of permanent plots, after Sheil et al. (1995) and Beers (1962)",
            "Remedição de parcelas permanentes, segundo Sheil et al. (1995) e Beers (1962)")
)

/**
 * Positional shorthand that keeps the long list readable. It builds a Traduccion from English and
 * Portuguese in that fixed order. Both parameters are plain Strings, so swapping the two arguments
 * in an entry still compiles but silently exchanges the languages. Being private at top level, it
 * is visible only in this file and cannot clash with a t declared elsewhere. The list's
 * initializer can call it safely, because a function, unlike a property, needs no initialization
 * first.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
