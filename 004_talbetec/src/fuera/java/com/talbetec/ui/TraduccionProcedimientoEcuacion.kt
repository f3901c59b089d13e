/*
 * Builds one top-level list of pairs, in which each Spanish string is the first element and a
 * Traduccion made by the private helper at the end of the file is the second. The entries fall
 * into three blocks: the eight section headings (1 to 7 plus 2b), then one explanatory paragraph
 * per heading in the same order, then the formula lines. Each formula line keeps its column
 * spacing and trailing remark inside the string itself, and paragraph breaks are written as \n\n
 * in both the source text and the translations. The list keeps the order in which the entries are
 * written, and it does not merge a repeated Spanish key. The top-level val can call the helper
 * even though the helper is declared further down, because Kotlin top-level declarations do not
 * depend on textual order.
 */
package com.talbetec.ui

/** Spanish text of the equation-fitting procedure screen, paired with its English and Portuguese translations. */
val TRADUCCION_PROCEDIMIENTO_ECUACION = listOf(
    "1 · Volumen medido de cada árbol" to bilingualTranslation(
        en = "1 · Measured volume of each tree",
        pt = "1 · Volume medido de cada árvore",
    ),
    "2 · Formas candidatas" to bilingualTranslation(
        en = "2 · Candidate forms",
        pt = "2 · Formas candidatas",
    ),
    "2b · Por qué el diámetro a 6 m" to bilingualTranslation(
        en = "2b · Why the diameter at 6 m",
        pt = "2b · Porquê o diâmetro a 6 m",
    ),
    "3 · Cómo se resuelven los coeficientes" to bilingualTranslation(
        en = "3 · How the coefficients are solved",
        pt = "3 · Como se resolvem os coeficientes",
    ),
    "4 · Schumacher-Hall se ajusta en logaritmos" to bilingualTranslation(
        en = "4 · Schumacher-Hall is fitted in logarithms",
        pt = "4 · Schumacher-Hall ajusta-se em logaritmos",
    ),
    "5 · Validación dejando uno fuera" to bilingualTranslation(
        en = "5 · Leave-one-out validation",
        pt = "5 · Validação deixando um de fora",
    ),
    "6 · Las cifras que se informan" to bilingualTranslation(
        en = "6 · The figures reported",
        pt = "6 · Os números que se informam",
    ),
    "7 · Qué forma se elige" to bilingualTranslation(
        en = "7 · Which form is chosen",
        pt = "7 · Que forma se escolhe",
    ),
    "Del árbol apeado se conoce el diámetro a varias alturas. El fuste se trata como una sucesión " +
        "de trozas: cada tramo entre dos rodajas se cubica con la fórmula de Smalian, el tramo del " +
        "tocón como un cilindro y la punta como un cono. No interviene ninguna ecuación: es el volumen " +
        "medido, la referencia con la que se ajusta todo lo demás." to bilingualTranslation(
        en = "For a felled tree the diameter is known at several heights. The stem is treated as a " +
            "stack of pieces: each length between two discs is scaled by Smalian, the stump piece as a " +
            "cylinder, and the tip as a cone. No equation is involved here: this is the measured volume, " +
            "and it is what everything else is fitted against.",
        pt = "Da árvore abatida conhece-se o diâmetro a várias alturas. O fuste trata-se como uma " +
            "pilha de pedaços: cada troço entre duas rodelas cuba-se por Smalian, o troço do toco como um " +
            "cilindro, e a ponta como um cone. Aqui não intervém nenhuma equação: é o volume medido, e é " +
            "contra ele que se ajusta tudo o resto.",
    ),
    "Se prueban siete formas funcionales de la literatura. Ninguna se descarta de antemano: cuál " +
        "describe mejor una especie es una cuestión empírica. Las tres últimas usan el diámetro a 6 m y " +
        "en ellas solo participan los árboles cuyo seccionamiento alcanza esa altura." to bilingualTranslation(
        en = "Seven functional forms from the literature are tried. None is ruled out in advance: " +
            "which one describes a species best is an empirical question, not a matter of preference. The " +
            "last three use the diameter at 6 m and only compete for trees whose sectioning reaches that far.",
        pt = "Testam-se sete formas funcionais da literatura. Nenhuma se descarta à partida: qual " +
            "descreve melhor uma espécie é uma pergunta empírica, não de preferência. As três últimas usam " +
            "o diâmetro a 6 m e só competem pelas árvores cuja secionamento chega até lá.",
    ),
    "El diámetro normal y la altura no describen la forma del fuste. Dos árboles con el mismo DAP " +
        "y la misma altura pueden ahusarse de manera muy distinta, y esa diferencia afecta al volumen. " +
        "El diámetro a 6 m mide la forma directamente, en lugar de suponerla con un factor de tabla. Es " +
        "el principio con el que Laasasenaho (1982) construyó las funciones de volumen de Finlandia, " +
        "ordenadas en tres grupos: con D; con D y H; y con D, H y d₆. Añadir d₆ redujo allí el error " +
        "típico del volumen de 7.10 % a 3.50 % en pino, de 7.47 % a 3.38 % en abeto y de 8.23 % a 4.96 % en " +
        "abedul: menos de la mitad, con una sola medición adicional.\n\nDe Finlandia se toma la forma " +
        "de la ecuación, no sus coeficientes, que describen el pino silvestre y el abeto de ese país. Los " +
        "coeficientes proceden de los árboles apeados en este estudio." to bilingualTranslation(
        en = "Breast-height diameter and height do not describe the SHAPE. Two trees with the same " +
            "DBH and the same height can taper in very different ways, and that is where the volume " +
            "escapes. The diameter at 6 m measures that shape directly instead of assuming it from a table " +
            "factor. This is the idea Laasasenaho built the Finnish volume functions on (1982), arranged " +
            "in three groups: with D, with D and H, and with D, H and d₆. Adding d₆ there brought the " +
            "standard error of volume down from 7.10 % to 3.50 % in pine, from 7.47 % to 3.38 % in spruce " +
            "and from 8.23 % to 4.96 % in birch: less than half, for one extra measurement.\n\nWhat is " +
            "taken from Finland is the FORM of the equation, not its coefficients: those describe Scots " +
            "pine and Norway spruce from Finland. The coefficients come from the trees you felled.",
        pt = "O diâmetro à altura do peito e a altura não descrevem a FORMA. Duas árvores com o mesmo " +
            "DAP e a mesma altura podem afilar de maneiras muito diferentes, e é aí que se escapa o " +
            "volume. O diâmetro a 6 m mede essa forma diretamente em vez de a supor com um fator de tabela. " +
            "É a ideia com que Laasasenaho construiu as funções de volume da Finlândia (1982), organizadas " +
            "em três grupos: com D, com D e H, e com D, H e d₆. Acrescentar d₆ baixou aí o erro-padrão do " +
            "volume de 7,10 % para 3,50 % no pinheiro, de 7,47 % para 3,38 % no abeto e de 8,23 % para " +
            "4,96 % na bétula: menos de metade, por uma única medição a mais.\n\nO que se toma da Finlândia " +
            "é a FORMA da equação, não os seus coeficientes: aqueles descrevem pinheiro-silvestre e abeto da " +
            "Finlândia. Os coeficientes saem das árvores que abateu.",
    ),
    "Mínimos cuadrados ordinarios mediante ecuaciones normales. Se añade a la diagonal una " +
        "regularización mínima (cresta), porque D²H y D² son casi colineales cuando la altura varía poco " +
        "y, sin ella, el sistema se vuelve singular precisamente en los rodales más uniformes." to bilingualTranslation(
        en = "Ordinary least squares through the normal equations. The matrix carries a tiny ridge " +
            "on the diagonal because D²H and D² are nearly collinear when height varies little, and " +
            "without it the system turns singular precisely in the most uniform stands.",
        pt = "Mínimos quadrados ordinários por equações normais. A matriz leva uma crista minúscula " +
            "na diagonal porque D²H e D² são quase colineares quando a altura varia pouco, e sem ela o " +
            "sistema torna-se singular justamente nos povoamentos mais uniformes.",
    ),
    "Su forma es multiplicativa, por lo que se linealiza con logaritmos. Ello exige una corrección " +
        "al deshacer la transformación: exp() no devuelve la media del volumen sino su mediana, y el " +
        "resultado queda sistemáticamente por debajo. El factor de Baskerville lo corrige hacia la " +
        "media. El sesgo es pequeño en cada árbol, pero siempre del mismo signo, de modo que al sumar " +
        "un rodal completo no se compensa: se acumula." to bilingualTranslation(
        en = "Its form is multiplicative, so it is linearised by taking logarithms. That forces a " +
            "correction on the way back: exp() does not return the mean of the volume but its median, " +
            "and the result sits systematically below. Baskerville's factor brings it back to the mean. " +
            "It is a small bias per tree but ALWAYS of the same sign, so adding up a whole stand does not " +
            "cancel it: it accumulates.",
        pt = "A sua forma é multiplicativa, por isso lineariza-se tomando logaritmos. Isso obriga a " +
            "uma correção no regresso: exp() não devolve a média do volume mas a sua mediana, e o " +
            "resultado fica sistematicamente abaixo. O fator de Baskerville devolve-o à média. É um viés " +
            "pequeno por árvore mas SEMPRE do mesmo sinal, por isso ao somar um povoamento inteiro não se " +
            "compensa: acumula-se.",
    ),
    "Cada árbol se predice con una ecuación ajustada sin él. Es la única comparación válida entre " +
        "formas con distinto número de parámetros: el ajuste sobre los propios datos siempre mejora al " +
        "añadir parámetros, de modo que elegir por él favorecería la forma más compleja, que es la que " +
        "peor se comporta con árboles nuevos." to bilingualTranslation(
        en = "Each tree is predicted with an equation fitted WITHOUT it. This is the only honest " +
            "comparison between forms with different numbers of parameters: the fit on the data itself " +
            "always improves as parameters are added, so choosing that way would always pick the most " +
            "complicated one, which is exactly the one that behaves worst on new trees.",
        pt = "Cada árvore é prevista com uma equação ajustada SEM ela. É a única comparação honesta " +
            "entre formas com diferente número de parâmetros: o ajuste sobre os próprios dados melhora " +
            "sempre ao acrescentar parâmetros, por isso escolher por aí escolheria sempre a mais " +
            "complicada, que é precisamente a que pior se comporta com árvores novas.",
    ),
    "Todas se calculan sobre los errores fuera de muestra del paso anterior, nunca sobre el ajuste. " +
        "El sesgo se informa con signo: un error que unas veces sobra y otras falta se compensa al sumar " +
        "el rodal; uno que siempre sobra, no." to bilingualTranslation(
        en = "All of them are computed on the out-of-sample errors from the previous step, never on " +
            "the fit. The bias is signed on purpose: an error of one cubic metre that sometimes overshoots " +
            "and sometimes undershoots cancels out when the stand is added up; one that always overshoots does not.",
        pt = "Todas se calculam sobre os erros fora da amostra do passo anterior, nunca sobre o ajuste. " +
            "O viés vai com sinal de propósito: um erro de um metro cúbico que às vezes sobra e às vezes " +
            "falta compensa-se ao somar o povoamento; um que sobra sempre, não.",
    ),
    "La de menor RMSE fuera de muestra. Se informa además el sesgo por clase diamétrica de 10 cm, " +
        "porque un error global pequeño puede ocultar una ecuación precisa en los árboles medianos, que " +
        "son la mayoría, y deficiente en los gruesos, que son los que aportan el volumen." to bilingualTranslation(
        en = "The one with the lowest out-of-sample RMSE. The bias per 10 cm diameter class is also " +
            "reported, because a small overall error can hide an equation that nails the medium " +
            "trees —which are the majority— and gets the large ones wrong, which are the ones that carry " +
            "the volume.",
        pt = "A de menor RMSE fora da amostra. E informa-se além disso o viés por classe diamétrica de " +
            "10 cm, porque um erro global pequeno pode esconder uma equação que acerta nas árvores médias " +
            "—que são a maioria— e se engana nas grossas, que são as que dão o volume.",
    ),
    "V = v_tocón + Σ v_tramo + v_punta" to bilingualTranslation(
        en = "V = v_stump + Σ v_section + v_tip",
        pt = "V = v_toco + Σ v_troço + v_ponta",
    ),
    "v_tocón = g₁ · (h₁ − h_tocón)" to bilingualTranslation(
        en = "v_stump = g₁ · (h₁ − h_stump)",
        pt = "v_toco = g₁ · (h₁ − h_toco)",
    ),
    "v_tramo = L · (g₁ + g₂) / 2        Smalian entre dos rodajas" to bilingualTranslation(
        en = "v_section = L · (g₁ + g₂) / 2        Smalian between two discs",
        pt = "v_troço = L · (g₁ + g₂) / 2        Smalian entre duas rodelas",
    ),
    "v_punta = g_última · (H − h_última) / 3        cono" to bilingualTranslation(
        en = "v_tip = g_last · (H − h_last) / 3        cone",
        pt = "v_ponta = g_última · (H − h_última) / 3        cone",
    ),
    "g = (π/4) · (d/100)²        área de la rodaja, m², con d en cm" to bilingualTranslation(
        en = "g = (π/4) · (d/100)²        disc area, m², with d in cm",
        pt = "g = (π/4) · (d/100)²        área da rodela, m², com d em cm",
    ),
    "V = b·D²H                        Spurr sin término independiente" to bilingualTranslation(
        en = "V = b·D²H                        Spurr without intercept",
        pt = "V = b·D²H                        Spurr sem termo independente",
    ),
    "V = a + b·D²H                    Spurr, variable combinada" to bilingualTranslation(
        en = "V = a + b·D²H                    Spurr, combined variable",
        pt = "V = a + b·D²H                    Spurr, variável combinada",
    ),
    "V = a + b·D²H + c·D²             variable combinada con término D²" to bilingualTranslation(
        en = "V = a + b·D²H + c·D²             combined variable with a D² term",
        pt = "V = a + b·D²H + c·D²             variável combinada com termo D²",
    ),
    "V = a·D^b·H^c                    Schumacher-Hall" to bilingualTranslation(
        en = "V = a·D^b·H^c                    Schumacher-Hall",
        pt = "V = a·D^b·H^c                    Schumacher-Hall",
    ),
    "V = a·D^b·H^c·d₆^e               método finlandés, tres variables" to bilingualTranslation(
        en = "V = a·D^b·H^c·d₆^e               Finnish method, three variables",
        pt = "V = a·D^b·H^c·d₆^e               método finlandês, três variáveis",
    ),
    "V = a + b·D²H + c·d₆²H           variable combinada con d₆" to bilingualTranslation(
        en = "V = a + b·D²H + c·d₆²H           combined variable with d₆",
        pt = "V = a + b·D²H + c·d₆²H           variável combinada com d₆",
    ),
    "V = a + b·D²H·k                  cociente de forma medido, k = d₆/D" to bilingualTranslation(
        en = "V = a + b·D²H·k                  measured form quotient, k = d₆/D",
        pt = "V = a + b·D²H·k                  quociente de forma medido, k = d₆/D",
    ),
    "d₆ = diámetro del fuste a 6.0 m sobre el suelo (cm)" to bilingualTranslation(
        en = "d₆ = stem diameter at 6.0 m above ground, cm",
        pt = "d₆ = diâmetro do fuste a 6,0 m acima do solo, cm",
    ),
    "k = d₆ / D        cociente de forma medido" to bilingualTranslation(
        en = "k = d₆ / D        measured form quotient",
        pt = "k = d₆ / D        quociente de forma medido",
    ),
    "se interpola entre las dos rodajas que rodean los 6 m" to bilingualTranslation(
        en = "interpolated between the two discs surrounding 6 m",
        pt = "interpola-se entre as duas rodelas que rodeiam os 6 m",
    ),
    "si el fuste no llega a 6 m, el árbol no entra en esas formas" to bilingualTranslation(
        en = "if the stem does not reach 6 m, the tree does not enter those forms",
        pt = "se o fuste não chegar a 6 m, a árvore não entra nessas formas",
    ),
    "minimizar  Σ (Vᵢ − V̂ᵢ)²" to bilingualTranslation(
        en = "minimise  Σ (Vᵢ − V̂ᵢ)²",
        pt = "minimizar  Σ (Vᵢ − V̂ᵢ)²",
    ),
    "(XᵀX + λI) b = Xᵀy        con λ = 1×10⁻¹²" to bilingualTranslation(
        en = "(XᵀX + λI) b = Xᵀy        with λ = 1×10⁻¹²",
        pt = "(XᵀX + λI) b = Xᵀy        com λ = 1×10⁻¹²",
    ),
    "X = matriz de términos del modelo · b = coeficientes · y = volumen medido" to bilingualTranslation(
        en = "X = matrix of model terms · b = coefficients · y = measured volume",
        pt = "X = matriz de termos do modelo · b = coeficientes · y = volume medido",
    ),
    "V = exp(ln a + b·ln D + c·ln H) · factor" to bilingualTranslation(
        en = "V = exp(ln a + b·ln D + c·ln H) · factor",
        pt = "V = exp(ln a + b·ln D + c·ln H) · fator",
    ),
    "factor = exp(σ² / 2)        corrección de Baskerville" to bilingualTranslation(
        en = "factor = exp(σ² / 2)        Baskerville correction",
        pt = "fator = exp(σ² / 2)        correção de Baskerville",
    ),
    "para cada i:  b₍₋ᵢ₎ = ajuste con todos los árboles menos el i" to bilingualTranslation(
        en = "for each i:  b₍₋ᵢ₎ = fit with every tree except i",
        pt = "para cada i:  b₍₋ᵢ₎ = ajuste com todas as árvores menos a i",
    ),
    "eᵢ = V̂ᵢ(b₍₋ᵢ₎) − Vᵢ        error de predicción fuera de muestra" to bilingualTranslation(
        en = "eᵢ = V̂ᵢ(b₍₋ᵢ₎) − Vᵢ        out-of-sample prediction error",
        pt = "eᵢ = V̂ᵢ(b₍₋ᵢ₎) − Vᵢ        erro de predição fora da amostra",
    ),
    "RMSE = √( Σ eᵢ² / n )        error típico de predicción, m³" to bilingualTranslation(
        en = "RMSE = √( Σ eᵢ² / n )        standard error of prediction, m³",
        pt = "RMSE = √( Σ eᵢ² / n )        erro-padrão de predição, m³",
    ),
    "MAE = Σ |eᵢ| / n" to bilingualTranslation(
        en = "MAE = Σ |eᵢ| / n",
        pt = "MAE = Σ |eᵢ| / n",
    ),
    "sesgo = Σ eᵢ / n            positivo: sobrestimación" to bilingualTranslation(
        en = "bias = Σ eᵢ / n            positive = overestimates",
        pt = "viés = Σ eᵢ / n            positivo = sobrestima",
    ),
    "sesgo % = sesgo / V̄ × 100" to bilingualTranslation(
        en = "bias % = bias / V̄ × 100",
        pt = "viés % = viés / V̄ × 100",
    ),
    "elegida = argmin RMSE (fuera de muestra)" to bilingualTranslation(
        en = "chosen = argmin RMSE (out of sample)",
        pt = "escolhida = argmin RMSE (fora da amostra)",
    ),
    "clase(D) = ⌊D / 10⌋ × 10" to bilingualTranslation(
        en = "class(D) = ⌊D / 10⌋ × 10",
        pt = "classe(D) = ⌊D / 10⌋ × 10",
    ),
    "sesgo_clase = media de eᵢ dentro de la clase" to bilingualTranslation(
        en = "class_bias = mean of eᵢ within the class",
        pt = "viés_classe = média de eᵢ dentro da classe",
    ),
)

/**
 * Forwards its two arguments positionally, with English first and Portuguese second, so this order
 * must match the parameter order of the Traduccion constructor. The call sites above name their
 * arguments en = and pt =, so the two languages cannot be swapped where the entries are written.
 * The helper is private, so it can only be called from this file.
 */
private fun bilingualTranslation(en: String, pt: String): Traduccion = Traduccion(en, pt)
