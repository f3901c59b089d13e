package com.talbetec.ui

/** Cuerpo LARGO de la derivacion de la ecuacion de volumen, con su traduccion
 *  al ingles y al portugues. */
val TRADUCCION_PROCEDIMIENTO_ECUACION: List<Pair<String, Traduccion>> = listOf(

    // ── TÍTULOS DE LOS APARTADOS ─────────────────────────────────────────────
    "1 · Volumen medido de cada árbol" to Traduccion(
        en = "1 · Measured volume of each tree",
        pt = "1 · Volume medido de cada árvore"
    ),
    "2 · Formas candidatas" to Traduccion(
        en = "2 · Candidate forms",
        pt = "2 · Formas candidatas"
    ),
    "2b · Por qué el diámetro a 6 m" to Traduccion(
        en = "2b · Why the diameter at 6 m",
        pt = "2b · Porquê o diâmetro a 6 m"
    ),
    "3 · Cómo se resuelven los coeficientes" to Traduccion(
        en = "3 · How the coefficients are solved",
        pt = "3 · Como se resolvem os coeficientes"
    ),
    "4 · Schumacher-Hall se ajusta en logaritmos" to Traduccion(
        en = "4 · Schumacher-Hall is fitted in logarithms",
        pt = "4 · Schumacher-Hall ajusta-se em logaritmos"
    ),
    "5 · Validación dejando uno fuera" to Traduccion(
        en = "5 · Leave-one-out validation",
        pt = "5 · Validação deixando um de fora"
    ),
    "6 · Las cifras que se informan" to Traduccion(
        en = "6 · The figures reported",
        pt = "6 · Os números que se informam"
    ),
    "7 · Qué forma se elige" to Traduccion(
        en = "7 · Which form is chosen",
        pt = "7 · Que forma se escolhe"
    ),

    // ── TEXTO DE CADA APARTADO ───────────────────────────────────────────────
    "Del árbol apeado se conoce el diámetro a varias alturas. El fuste se trata como una pila de trozos: cada tramo entre dos rodajas se cubica por Smalian, el trozo del tocón como un cilindro, y la punta como un cono. Aquí no interviene ninguna ecuación: es el volumen medido, y es contra él contra el que se ajusta todo lo demás." to Traduccion(
        en = "For a felled tree the diameter is known at several heights. The stem is treated as a stack of pieces: each length between two discs is scaled by Smalian, the stump piece as a cylinder, and the tip as a cone. No equation is involved here: this is the measured volume, and it is what everything else is fitted against.",
        pt = "Da árvore abatida conhece-se o diâmetro a várias alturas. O fuste trata-se como uma pilha de pedaços: cada troço entre duas rodelas cuba-se por Smalian, o troço do toco como um cilindro, e a ponta como um cone. Aqui não intervém nenhuma equação: é o volume medido, e é contra ele que se ajusta tudo o resto."
    ),
    "Se prueban siete formas funcionales de la literatura. Ninguna se descarta de entrada: cuál describe mejor a una especie es una pregunta empírica, no de preferencia. Las tres últimas usan el diámetro a 6 m y solo compiten por los árboles cuyo seccionamiento llega hasta ahí." to Traduccion(
        en = "Seven functional forms from the literature are tried. None is ruled out in advance: which one describes a species best is an empirical question, not a matter of preference. The last three use the diameter at 6 m and only compete for trees whose sectioning reaches that far.",
        pt = "Testam-se sete formas funcionais da literatura. Nenhuma se descarta à partida: qual descreve melhor uma espécie é uma pergunta empírica, não de preferência. As três últimas usam o diâmetro a 6 m e só competem pelas árvores cuja secionamento chega até lá."
    ),
    "El diámetro normal y la altura no describen la FORMA. Dos árboles con el mismo DAP y la misma altura pueden estrecharse de maneras muy distintas, y ahí es donde se escapa el volumen. El diámetro a 6 m mide esa forma directamente en vez de suponerla con un factor de tabla. Es la idea con la que Laasasenaho construyó las funciones de volumen de Finlandia (1982), ordenadas en tres grupos: con D, con D y H, y con D, H y d₆. Añadir d₆ bajó allí el error típico del volumen de 7,10 % a 3,50 % en pino, de 7,47 % a 3,38 % en abeto y de 8,23 % a 4,96 % en abedul: menos de la mitad, por una sola medición más.\n\nLo que se toma de Finlandia es la FORMA de la ecuación, no sus coeficientes: aquéllos describen pino silvestre y abeto de Finlandia. Los coeficientes salen de los árboles que apeaste." to Traduccion(
        en = "Breast-height diameter and height do not describe the SHAPE. Two trees with the same DBH and the same height can taper in very different ways, and that is where the volume escapes. The diameter at 6 m measures that shape directly instead of assuming it from a table factor. This is the idea Laasasenaho built the Finnish volume functions on (1982), arranged in three groups: with D, with D and H, and with D, H and d₆. Adding d₆ there brought the standard error of volume down from 7.10 % to 3.50 % in pine, from 7.47 % to 3.38 % in spruce and from 8.23 % to 4.96 % in birch: less than half, for one extra measurement.\n\nWhat is taken from Finland is the FORM of the equation, not its coefficients: those describe Scots pine and Norway spruce from Finland. The coefficients come from the trees you felled.",
        pt = "O diâmetro à altura do peito e a altura não descrevem a FORMA. Duas árvores com o mesmo DAP e a mesma altura podem afilar de maneiras muito diferentes, e é aí que se escapa o volume. O diâmetro a 6 m mede essa forma diretamente em vez de a supor com um fator de tabela. É a ideia com que Laasasenaho construiu as funções de volume da Finlândia (1982), organizadas em três grupos: com D, com D e H, e com D, H e d₆. Acrescentar d₆ baixou aí o erro-padrão do volume de 7,10 % para 3,50 % no pinheiro, de 7,47 % para 3,38 % no abeto e de 8,23 % para 4,96 % na bétula: menos de metade, por uma única medição a mais.\n\nO que se toma da Finlândia é a FORMA da equação, não os seus coeficientes: aqueles descrevem pinheiro-silvestre e abeto da Finlândia. Os coeficientes saem das árvores que abateu."
    ),
    "Mínimos cuadrados ordinarios por ecuaciones normales. La matriz lleva una cresta diminuta en la diagonal porque D²H y D² son casi colineales cuando la altura varía poco, y sin ella el sistema se vuelve singular justo en los rodales más uniformes." to Traduccion(
        en = "Ordinary least squares through the normal equations. The matrix carries a tiny ridge on the diagonal because D²H and D² are nearly collinear when height varies little, and without it the system turns singular precisely in the most uniform stands.",
        pt = "Mínimos quadrados ordinários por equações normais. A matriz leva uma crista minúscula na diagonal porque D²H e D² são quase colineares quando a altura varia pouco, e sem ela o sistema torna-se singular justamente nos povoamentos mais uniformes."
    ),
    "Su forma es multiplicativa, así que se linealiza tomando logaritmos. Eso obliga a una corrección al volver: exp() no devuelve la media del volumen sino su mediana, y el resultado queda sistemáticamente por debajo. El factor de Baskerville lo devuelve a la media. Es un sesgo pequeño por árbol pero SIEMPRE del mismo signo, así que al sumar un rodal entero no se compensa: se acumula." to Traduccion(
        en = "Its form is multiplicative, so it is linearised by taking logarithms. That forces a correction on the way back: exp() does not return the mean of the volume but its median, and the result sits systematically below. Baskerville's factor brings it back to the mean. It is a small bias per tree but ALWAYS of the same sign, so adding up a whole stand does not cancel it: it accumulates.",
        pt = "A sua forma é multiplicativa, por isso lineariza-se tomando logaritmos. Isso obriga a uma correção no regresso: exp() não devolve a média do volume mas a sua mediana, e o resultado fica sistematicamente abaixo. O fator de Baskerville devolve-o à média. É um viés pequeno por árvore mas SEMPRE do mesmo sinal, por isso ao somar um povoamento inteiro não se compensa: acumula-se."
    ),
    "Cada árbol se predice con una ecuación ajustada SIN él. Es la única comparación honesta entre formas con distinto número de parámetros: el ajuste sobre los propios datos siempre mejora al añadir parámetros, así que elegir por ahí elegiría siempre la más complicada, que es justo la que peor se comporta con árboles nuevos." to Traduccion(
        en = "Each tree is predicted with an equation fitted WITHOUT it. This is the only honest comparison between forms with different numbers of parameters: the fit on the data itself always improves as parameters are added, so choosing that way would always pick the most complicated one, which is exactly the one that behaves worst on new trees.",
        pt = "Cada árvore é prevista com uma equação ajustada SEM ela. É a única comparação honesta entre formas com diferente número de parâmetros: o ajuste sobre os próprios dados melhora sempre ao acrescentar parâmetros, por isso escolher por aí escolheria sempre a mais complicada, que é precisamente a que pior se comporta com árvores novas."
    ),
    "Todas se calculan sobre los errores fuera de muestra del paso anterior, nunca sobre el ajuste. El sesgo va con signo a propósito: un error de un metro cúbico que a veces sobra y a veces falta se compensa al sumar el rodal; uno que siempre sobra, no." to Traduccion(
        en = "All of them are computed on the out-of-sample errors from the previous step, never on the fit. The bias is signed on purpose: an error of one cubic metre that sometimes overshoots and sometimes undershoots cancels out when the stand is added up; one that always overshoots does not.",
        pt = "Todas se calculam sobre os erros fora da amostra do passo anterior, nunca sobre o ajuste. O viés vai com sinal de propósito: um erro de um metro cúbico que às vezes sobra e às vezes falta compensa-se ao somar o povoamento; um que sobra sempre, não."
    ),
    "La de menor RMSE fuera de muestra. Y se informa además el sesgo por clase diamétrica de 10 cm, porque un error global pequeño puede esconder una ecuación que clava los árboles medianos —que son la mayoría— y se equivoca en los gruesos, que son los que aportan el volumen." to Traduccion(
        en = "The one with the lowest out-of-sample RMSE. The bias per 10 cm diameter class is also reported, because a small overall error can hide an equation that nails the medium trees —which are the majority— and gets the large ones wrong, which are the ones that carry the volume.",
        pt = "A de menor RMSE fora da amostra. E informa-se além disso o viés por classe diamétrica de 10 cm, porque um erro global pequeno pode esconder uma equação que acerta nas árvores médias —que são a maioria— e se engana nas grossas, que são as que dão o volume."
    ),

    // ── FÓRMULAS ─────────────────────────────────────────────────────────────
    "V = v_tocón + Σ v_tramo + v_punta" to Traduccion(
        en = "V = v_stump + \u03A3 v_section + v_tip",
        pt = "V = v_toco + \u03A3 v_troço + v_ponta"
    ),
    "v_tocón = g₁ · (h₁ − h_tocón)" to Traduccion(
        en = "v_stump = g\u2081 \u00B7 (h\u2081 \u2212 h_stump)",
        pt = "v_toco = g\u2081 \u00B7 (h\u2081 \u2212 h_toco)"
    ),
    "v_tramo = L · (g₁ + g₂) / 2        Smalian entre dos rodajas" to Traduccion(
        en = "v_section = L \u00B7 (g\u2081 + g\u2082) / 2        Smalian between two discs",
        pt = "v_troço = L \u00B7 (g\u2081 + g\u2082) / 2        Smalian entre duas rodelas"
    ),
    "v_punta = g_última · (H − h_última) / 3        cono" to Traduccion(
        en = "v_tip = g_last \u00B7 (H \u2212 h_last) / 3        cone",
        pt = "v_ponta = g_\u00faltima \u00B7 (H \u2212 h_\u00faltima) / 3        cone"
    ),
    "g = (π/4) · (d/100)²        área de la rodaja, m², con d en cm" to Traduccion(
        en = "g = (\u03C0/4) \u00B7 (d/100)\u00B2        disc area, m\u00B2, with d in cm",
        pt = "g = (\u03C0/4) \u00B7 (d/100)\u00B2        área da rodela, m\u00B2, com d em cm"
    ),
    "V = b·D²H                        Spurr sin término independiente" to Traduccion(
        en = "V = b\u00B7D\u00B2H                        Spurr without intercept",
        pt = "V = b\u00B7D\u00B2H                        Spurr sem termo independente"
    ),
    "V = a + b·D²H                    Spurr, variable combinada" to Traduccion(
        en = "V = a + b\u00B7D\u00B2H                    Spurr, combined variable",
        pt = "V = a + b\u00B7D\u00B2H                    Spurr, variável combinada"
    ),
    "V = a + b·D²H + c·D²             variable combinada con término D²" to Traduccion(
        en = "V = a + b\u00B7D\u00B2H + c\u00B7D\u00B2             combined variable with a D\u00B2 term",
        pt = "V = a + b\u00B7D\u00B2H + c\u00B7D\u00B2             variável combinada com termo D\u00B2"
    ),
    "V = a·D^b·H^c                    Schumacher-Hall" to Traduccion(
        en = "V = a\u00B7D^b\u00B7H^c                    Schumacher-Hall",
        pt = "V = a\u00B7D^b\u00B7H^c                    Schumacher-Hall"
    ),
    "V = a·D^b·H^c·d₆^e               método finlandés, tres variables" to Traduccion(
        en = "V = a\u00B7D^b\u00B7H^c\u00B7d\u2086^e               Finnish method, three variables",
        pt = "V = a\u00B7D^b\u00B7H^c\u00B7d\u2086^e               m\u00E9todo finland\u00EAs, tr\u00EAs vari\u00E1veis"
    ),
    "V = a + b·D²H + c·d₆²H           variable combinada con d₆" to Traduccion(
        en = "V = a + b\u00B7D\u00B2H + c\u00B7d\u2086\u00B2H           combined variable with d\u2086",
        pt = "V = a + b\u00B7D\u00B2H + c\u00B7d\u2086\u00B2H           vari\u00E1vel combinada com d\u2086"
    ),
    "V = a + b·D²H·k                  cociente de forma medido, k = d₆/D" to Traduccion(
        en = "V = a + b\u00B7D\u00B2H\u00B7k                  measured form quotient, k = d\u2086/D",
        pt = "V = a + b\u00B7D\u00B2H\u00B7k                  quociente de forma medido, k = d\u2086/D"
    ),
    "d₆ = diámetro del fuste a 6,0 m sobre el suelo, cm" to Traduccion(
        en = "d\u2086 = stem diameter at 6.0 m above ground, cm",
        pt = "d\u2086 = di\u00E2metro do fuste a 6,0 m acima do solo, cm"
    ),
    "k = d₆ / D        cociente de forma medido" to Traduccion(
        en = "k = d\u2086 / D        measured form quotient",
        pt = "k = d\u2086 / D        quociente de forma medido"
    ),
    "se interpola entre las dos rodajas que rodean los 6 m" to Traduccion(
        en = "interpolated between the two discs surrounding 6 m",
        pt = "interpola-se entre as duas rodelas que rodeiam os 6 m"
    ),
    "si el fuste no llega a 6 m, el árbol no entra en esas formas" to Traduccion(
        en = "if the stem does not reach 6 m, the tree does not enter those forms",
        pt = "se o fuste n\u00E3o chegar a 6 m, a \u00E1rvore n\u00E3o entra nessas formas"
    ),
    "minimizar  Σ (Vᵢ − V̂ᵢ)²" to Traduccion(
        en = "minimise  \u03A3 (V\u1D62 \u2212 V\u0302\u1D62)\u00B2",
        pt = "minimizar  \u03A3 (V\u1D62 \u2212 V\u0302\u1D62)\u00B2"
    ),
    "(XᵀX + λI) b = Xᵀy        con λ = 1×10⁻¹²" to Traduccion(
        en = "(X\u1D40X + \u03BBI) b = X\u1D40y        with \u03BB = 1\u00D710\u207B\u00B9\u00B2",
        pt = "(X\u1D40X + \u03BBI) b = X\u1D40y        com \u03BB = 1\u00D710\u207B\u00B9\u00B2"
    ),
    "X = matriz de términos del modelo · b = coeficientes · y = volumen medido" to Traduccion(
        en = "X = matrix of model terms \u00B7 b = coefficients \u00B7 y = measured volume",
        pt = "X = matriz de termos do modelo \u00B7 b = coeficientes \u00B7 y = volume medido"
    ),
    "V = exp(ln a + b·ln D + c·ln H) · factor" to Traduccion(
        en = "V = exp(ln a + b\u00B7ln D + c\u00B7ln H) \u00B7 factor",
        pt = "V = exp(ln a + b\u00B7ln D + c\u00B7ln H) \u00B7 fator"
    ),
    "factor = exp(σ² / 2)        corrección de Baskerville" to Traduccion(
        en = "factor = exp(\u03C3\u00B2 / 2)        Baskerville correction",
        pt = "fator = exp(\u03C3\u00B2 / 2)        corre\u00E7\u00E3o de Baskerville"
    ),
    "para cada i:  b₍₋ᵢ₎ = ajuste con todos los árboles menos el i" to Traduccion(
        en = "for each i:  b\u208D\u208B\u1D62\u208E = fit with every tree except i",
        pt = "para cada i:  b\u208D\u208B\u1D62\u208E = ajuste com todas as \u00E1rvores menos a i"
    ),
    "eᵢ = V̂ᵢ(b₍₋ᵢ₎) − Vᵢ        error de predicción fuera de muestra" to Traduccion(
        en = "e\u1D62 = V\u0302\u1D62(b\u208D\u208B\u1D62\u208E) \u2212 V\u1D62        out-of-sample prediction error",
        pt = "e\u1D62 = V\u0302\u1D62(b\u208D\u208B\u1D62\u208E) \u2212 V\u1D62        erro de predi\u00E7\u00E3o fora da amostra"
    ),
    "RMSE = √( Σ eᵢ² / n )        error típico de predicción, m³" to Traduccion(
        en = "RMSE = \u221A( \u03A3 e\u1D62\u00B2 / n )        standard error of prediction, m\u00B3",
        pt = "RMSE = \u221A( \u03A3 e\u1D62\u00B2 / n )        erro-padr\u00E3o de predi\u00E7\u00E3o, m\u00B3"
    ),
    "MAE = Σ |eᵢ| / n" to Traduccion(
        en = "MAE = \u03A3 |e\u1D62| / n",
        pt = "MAE = \u03A3 |e\u1D62| / n"
    ),
    "sesgo = Σ eᵢ / n            positivo = sobreestima" to Traduccion(
        en = "bias = \u03A3 e\u1D62 / n            positive = overestimates",
        pt = "vi\u00E9s = \u03A3 e\u1D62 / n            positivo = sobrestima"
    ),
    "sesgo % = sesgo / V̄ × 100" to Traduccion(
        en = "bias % = bias / V\u0304 \u00D7 100",
        pt = "vi\u00E9s % = vi\u00E9s / V\u0304 \u00D7 100"
    ),
    "elegida = argmin RMSE_fuera_de_muestra" to Traduccion(
        en = "chosen = argmin RMSE_out_of_sample",
        pt = "escolhida = argmin RMSE_fora_da_amostra"
    ),
    "clase(D) = ⌊D / 10⌋ × 10" to Traduccion(
        en = "class(D) = \u230AD / 10\u230B \u00D7 10",
        pt = "classe(D) = \u230AD / 10\u230B \u00D7 10"
    ),
    "sesgo_clase = media de eᵢ dentro de la clase" to Traduccion(
        en = "class_bias = mean of e\u1D62 within the class",
        pt = "vi\u00E9s_classe = m\u00E9dia de e\u1D62 dentro da classe"
    ),
    // Llevadas de la copia de 004: las usa el programa.
    "d₆ = diámetro del fuste a 6.0 m sobre el suelo (cm)" to Traduccion(
        en = "d₆ = stem diameter at 6.0 m above ground, cm",
        pt = "d₆ = diâmetro do fuste a 6,0 m acima do solo, cm",
    ),
    "sesgo = Σ eᵢ / n            positivo: sobrestimación" to Traduccion(
        en = "bias = Σ eᵢ / n            positive = overestimates",
        pt = "viés = Σ eᵢ / n            positivo = sobrestima",
    ),
    "elegida = argmin RMSE (fuera de muestra)" to Traduccion(
        en = "chosen = argmin RMSE (out of sample)",
        pt = "escolhida = argmin RMSE (fora da amostra)",
    ),
)
