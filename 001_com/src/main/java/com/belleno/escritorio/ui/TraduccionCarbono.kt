package com.belleno.escritorio.ui

import com.talbetec.ui.Traduccion

/**
 * Textos de las pantallas de carbono: cada texto en espaniol con su
 * traduccion al ingles y al portugues.
 */
val TRADUCCION_CARBONO: List<Pair<String, Traduccion>> = listOf(
    "Biomasa:" to t("Biomass:", "Biomassa:"),
    "Ra\u00edces:" to t("Roots:", "Ra\u00edzes:"),
    "Superficie del proyecto (ha):" to
        t("Project area (ha):", "\u00c1rea do projeto (ha):"),
    "Supuestos" to t("Assumptions", "Premissas"),
    "Densidades" to t("Densities", "Densidades"),
    "Ecuaci\u00f3n propia" to t("Own equation", "Equa\u00e7\u00e3o pr\u00f3pria"),
    "Mixto: Chave en latifoliadas, volumen en con\u00edferas" to t(
        "Mixed: Chave for broadleaves, volume for conifers",
        "Misto: Chave em folhosas, volume em con\u00edferas",
    ),
    "Chave et al. (2014)" to t("Chave et al. (2014)", "Chave et al. (2014)"),
    "Volumen \u00d7 densidad \u00d7 factor de expansi\u00f3n" to t(
        "Volume \u00d7 density \u00d7 expansion factor",
        "Volume \u00d7 densidade \u00d7 fator de expans\u00e3o",
    ),
    "No se estiman" to t("Not estimated", "N\u00e3o estimadas"),
    "Mokany et al. (2006)" to t("Mokany et al. (2006)", "Mokany et al. (2006)"),
    "Raz\u00f3n ra\u00edz-v\u00e1stago" to
        t("Root-to-shoot ratio", "Raz\u00e3o raiz-parte a\u00e9rea"),
    "Densidades por grupo, factor de expansi\u00f3n, fracci\u00f3n de carbono e incertidumbre de cada uno" to
        t(
            "Group densities, expansion factor, carbon fraction and the " +
                "uncertainty of each",
            "Densidades por grupo, fator de expans\u00e3o, fra\u00e7\u00e3o de carbono " +
                "e a incerteza de cada um",
        ),
    "La densidad b\u00e1sica de cada especie del inventario, con su fuente" to t(
        "The basic density of each species in the inventory, with its source",
        "A densidade b\u00e1sica de cada esp\u00e9cie do invent\u00e1rio, com a sua fonte",
    ),
    "Una ecuaci\u00f3n alom\u00e9trica del sitio: de un estudio de ahusamiento o de una ecuaci\u00f3n de volumen" to
        t(
            "A site allometric equation: from a stem taper study or from a " +
                "volume equation",
            "Uma equa\u00e7\u00e3o alom\u00e9trica do local: de um estudo de afilamento " +
                "ou de uma equa\u00e7\u00e3o de volume",
        ),
    "Recalcula con los supuestos elegidos" to
        t("Recalculates with the chosen assumptions",
            "Recalcula com as premissas escolhidas"),
    "Carbono calculado" to t("Carbon calculated", "Carbono calculado"),
    "El archivo se guard\u00f3, pero no se pudo abrir" to t(
        "The file was saved, but could not be opened with",
        "O arquivo foi salvo, mas n\u00e3o foi poss\u00edvel abri-lo com",
    ),
    "\u00bfAbrirlo ahora?" to t("Open it now?", "Abrir agora?"),
    "Biomasa, carbono y CO2 equivalente." to
        t("Biomass, carbon and CO2 equivalent.",
            "Biomassa, carbono e CO2 equivalente."),
    "CO2 equivalente" to t("CO2 equivalent", "CO2 equivalente"),
    "Biomasa a\u00e9rea" to t("Aboveground biomass", "Biomassa a\u00e9rea"),
    "Biomasa por hect\u00e1rea" to
        t("Biomass per hectare", "Biomassa por hectare"),
    "Intervalo de confianza" to
        t("Confidence interval", "Intervalo de confian\u00e7a"),
    "Estimaci\u00f3n conservadora" to
        t("Conservative estimate", "Estimativa conservadora"),
    "CO2e del proyecto" to t("Project CO2e", "CO2e do projeto"),
    "Error de muestreo" to t("Sampling error", "Erro de amostragem"),
    "\u00c1rboles calculados" to
        t("Trees calculated", "\u00c1rvores calculadas"),
    "sin superficie" to t("no area", "sem \u00e1rea"),
    "no se estima" to t("not estimated", "n\u00e3o estimada"),
    "La cifra del proyecto expande la media por hect\u00e1rea a" to t(
        "The project figure expands the per-hectare mean to",
        "O valor do projeto expande a m\u00e9dia por hectare para",
    ),
    "ponderada por la superficie de cada estrato" to t(
        "weighted by the area of each stratum",
        "ponderada pela \u00e1rea de cada estrato",
    ),
    "sin biomasa porque le faltan los datos del m\u00e9todo: no cuentan como cero." to
        t(
            "without biomass because they lack the data the method needs: " +
                "they do not count as zero.",
            "sem biomassa porque faltam os dados do m\u00e9todo: n\u00e3o contam como zero.",
        ),
    "Chave sin tener altura o di\u00e1metro, y se calcularon por volumen." to
        t(
            "Chave without height or diameter, and were calculated by volume.",
            "Chave sem altura ou di\u00e2metro, e foram calculadas por volume.",
        ),
    "Vale de" to t("Valid from", "Vale de"),
    "de di\u00e1metro y de" to t("in diameter and from", "de di\u00e2metro e de"),
    "m de altura" to t("m in height", "m de altura"),
    "Las ra\u00edces no se estiman: la cifra es solo de biomasa a\u00e9rea, y por eso es conservadora." to
        t(
            "Roots are not estimated: the figure is aboveground biomass " +
                "only, which makes it conservative.",
            "As ra\u00edzes n\u00e3o s\u00e3o estimadas: o valor \u00e9 s\u00f3 de biomassa a\u00e9rea, e por isso \u00e9 conservador.",
        ),
    "FC es la fracci\u00f3n de carbono de la materia seca:" to
        t("CF is the carbon fraction of dry matter:",
            "FC \u00e9 a fra\u00e7\u00e3o de carbono da mat\u00e9ria seca:"),
    "Incertidumbre combinada" to
        t("Combined uncertainty", "Incerteza combinada"),
    "Media simulada" to t("Simulated mean", "M\u00e9dia simulada"),
    "Semilla" to t("Seed", "Semente"),
    "el mismo inventario da siempre el mismo intervalo." to
        t("the same inventory always gives the same interval.",
            "o mesmo invent\u00e1rio sempre d\u00e1 o mesmo intervalo."),
    "La estimaci\u00f3n conservadora es el l\u00edmite inferior del intervalo: la cifra que se puede defender ante un verificador." to
        t(
            "The conservative estimate is the lower bound of the interval: " +
                "the figure that can be defended before a verifier.",
            "A estimativa conservadora \u00e9 o limite inferior do intervalo: o valor " +
                "que pode ser defendido perante um verificador.",
        ),
    "Error de muestreo entre parcelas" to
        t("Sampling error between plots",
            "Erro de amostragem entre parcelas"),
    "Densidad de la madera" to
        t("Wood density", "Densidade da madeira"),
    "Factor de expansi\u00f3n de biomasa" to
        t("Biomass expansion factor", "Fator de expans\u00e3o de biomassa"),
    "Fracci\u00f3n de carbono" to t("Carbon fraction", "Fra\u00e7\u00e3o de carbono"),
    "Error del modelo alom\u00e9trico" to
        t("Allometric model error", "Erro do modelo alom\u00e9trico"),
    "Error de la ecuaci\u00f3n alom\u00e9trica propia" to t(
        "Error of the own allometric equation",
        "Erro da equa\u00e7\u00e3o alom\u00e9trica pr\u00f3pria",
    ),
    "Biomasa subterr\u00e1nea" to
        t("Belowground biomass", "Biomassa subterr\u00e2nea"),
    "Precisi\u00f3n del muestreo" to t("Sampling precision", "Precis\u00e3o da amostragem"),
    "Error de muestreo actual" to
        t("Current sampling error", "Erro de amostragem atual"),
    "Parcelas necesarias" to t("Plots needed", "Parcelas necess\u00e1rias"),
    "El muestreo cumple la meta de precisi\u00f3n con las parcelas levantadas." to
        t(
            "The sampling meets the precision target with the plots measured.",
            "A amostragem atinge a meta de precis\u00e3o com as parcelas medidas.",
        ),
    "El muestreo no alcanza la meta de precisi\u00f3n: hacen falta" to
        t(
            "The sampling does not reach the precision target: it needs",
            "A amostragem n\u00e3o atinge a meta de precis\u00e3o: faltam",
        ),
    "El muestreo no alcanza la meta de precisi\u00f3n." to
        t(
            "The sampling does not reach the precision target.",
            "A amostragem n\u00e3o atinge a meta de precis\u00e3o.",
        ),
    "Las parcelas se reparten por la asignaci\u00f3n de Neyman: m\u00e1s donde el estrato pesa m\u00e1s y var\u00eda m\u00e1s." to
        t(
            "Plots are allocated by Neyman allocation: more where the " +
                "stratum weighs more and varies more.",
            "As parcelas s\u00e3o distribu\u00eddas pela aloca\u00e7\u00e3o de Neyman: " +
                "mais onde o estrato pesa mais e varia mais.",
        ),
    "Qu\u00e9 dar\u00eda cada m\u00e9todo" to
        t("What each method would give", "O que cada m\u00e9todo daria"),
    "Por estrato" to t("By stratum", "Por estrato"),
    "Por parcela" to t("By plot", "Por parcela"),
    "Por clase diam\u00e9trica" to
        t("By diameter class", "Por classe diam\u00e9trica"),
    "CO2 equivalente por especie" to
        t("CO2 equivalent by species", "CO2 equivalente por esp\u00e9cie"),
    "mayores; quedan" to t("largest; leaving", "maiores; ficam"),
    "El carbono por especie incluye las ra\u00edces repartidas en proporci\u00f3n a la biomasa a\u00e9rea de cada especie." to
        t(
            "Carbon by species includes roots, allocated in proportion to " +
                "the aboveground biomass of each species.",
            "O carbono por esp\u00e9cie inclui as ra\u00edzes, distribu\u00eddas em propor\u00e7\u00e3o " +
                "\u00e0 biomassa a\u00e9rea de cada esp\u00e9cie.",
        ),
    "Nivel alcanzado:" to t("Tier reached:", "N\u00edvel alcan\u00e7ado:"),
    "Densidad usada:" to t("Density used:", "Densidade usada:"),
    "factor de expansi\u00f3n:" to
        t("expansion factor:", "fator de expans\u00e3o:"),
    "Cada forma se valida dejando un \u00e1rbol fuera; la correcci\u00f3n de Baskerville (1972) va dentro del coeficiente." to
        t(
            "Each form is validated leaving one tree out; the Baskerville " +
                "(1972) correction is built into the coefficient.",
            "Cada forma \u00e9 validada deixando uma \u00e1rvore de fora; a corre\u00e7\u00e3o " +
                "de Baskerville (1972) vai dentro do coeficiente.",
        ),
    "Sin ecuaci\u00f3n propia" to
        t("No own equation", "Sem equa\u00e7\u00e3o pr\u00f3pria"),
    "De un estudio de ahusamiento del proyecto" to t(
        "From a stem taper study of the project",
        "De um estudo de afilamento do projeto",
    ),
    "De una ecuaci\u00f3n de volumen escrita" to t(
        "From a typed volume equation",
        "De uma equa\u00e7\u00e3o de volume escrita",
    ),
    "Aplicar la forma potencial B = a\u00b7D^b\u00b7H^c en vez de la conversi\u00f3n exacta" to
        t(
            "Apply the power form B = a\u00b7D^b\u00b7H^c instead of the " +
                "exact conversion",
            "Aplicar a forma potencial B = a\u00b7D^b\u00b7H^c em vez da convers\u00e3o exata",
        ),
    "Aplicar la correcci\u00f3n de unidades" to
        t("Apply the unit correction", "Aplicar a corre\u00e7\u00e3o de unidades"),
    "Ning\u00fan estudio de ahusamiento del proyecto tiene todav\u00eda diez \u00e1rboles medidos." to
        t(
            "No stem taper study of the project has ten measured trees yet.",
            "Nenhum estudo de afilamento do projeto tem ainda dez \u00e1rvores medidas.",
        ),
    "Sin ecuaci\u00f3n propia: cada \u00e1rbol se calcula con el m\u00e9todo de biomasa elegido." to
        t(
            "No own equation: each tree is calculated with the chosen " +
                "biomass method.",
            "Sem equa\u00e7\u00e3o pr\u00f3pria: cada \u00e1rvore \u00e9 calculada com o m\u00e9todo de biomassa escolhido.",
        ),
    "Sin ninguna elegida, a todas. Las dem\u00e1s siguen con el m\u00e9todo de biomasa elegido." to
        t(
            "With none chosen, to all. The rest keep the chosen biomass " +
                "method.",
            "Sem nenhuma escolhida, a todas. As demais seguem com o m\u00e9todo de biomassa escolhido.",
        ),
    "El rango de la ecuaci\u00f3n no es v\u00e1lido: el m\u00ednimo tiene que ser menor que el m\u00e1ximo, el di\u00e1metro mayor que cero y la altura mayor que 1.3 m." to
        t(
            "The equation range is not valid: the minimum must be less " +
                "than the maximum, the diameter greater than zero and the " +
                "height greater than 1.3 m.",
            "O intervalo da equa\u00e7\u00e3o n\u00e3o \u00e9 v\u00e1lido: o m\u00ednimo deve " +
                "ser menor que o m\u00e1ximo, o di\u00e2metro maior que zero " +
                "e a altura maior que 1.3 m.",
        ),
    "Escribe la ecuaci\u00f3n de volumen." to
        t("Type the volume equation.", "Escreva a equa\u00e7\u00e3o de volume."),
    "Estudio" to t("Study", "Estudo"),
    "Conversi\u00f3n exacta" to t("Exact conversion", "Convers\u00e3o exata"),
    "Forma potencial" to t("Power form", "Forma potencial"),
    "Puntos evaluados" to t("Points evaluated", "Pontos avaliados"),
    "Vol\u00famenes nulos o negativos" to
        t("Zero or negative volumes", "Volumes nulos ou negativos"),
    "Factor de forma mediano" to t("Median form factor", "Fator de forma mediano"),
    "No crece siempre con el di\u00e1metro." to t(
        "It does not always increase with diameter.",
        "N\u00e3o cresce sempre com o di\u00e2metro.",
    ),
    "No crece siempre con la altura." to t(
        "It does not always increase with height.",
        "N\u00e3o cresce sempre com a altura.",
    ),
    "Correcci\u00f3n propuesta" to
        t("Proposed correction", "Corre\u00e7\u00e3o proposta"),
    "Chave et al. (2014) se aparta de esta conversi\u00f3n un" to t(
        "Chave et al. (2014) departs from this conversion by",
        "Chave et al. (2014) se afasta desta convers\u00e3o em",
    ),
    "Chave et al. (2014) se aparta de la biomasa medida un" to t(
        "Chave et al. (2014) departs from the measured biomass by",
        "Chave et al. (2014) se afasta da biomassa medida em",
    ),
    "se aparta" to t("departs", "se afasta"),
    "de media y" to t("on average and", "em m\u00e9dia e"),
    "como m\u00e1ximo" to t("at most", "no m\u00e1ximo"),
    "Error que entra en el Monte Carlo" to
        t("Error used in the Monte Carlo", "Erro que entra no Monte Carlo"),
    "del IPCC" to t("of the IPCC", "do IPCC"),
    "Atenci\u00f3n:" to t("Warning:", "Aten\u00e7\u00e3o:"),
    "mejor" to t("best", "melhor"),
    "elegido" to t("chosen", "escolhido"),
    "No se puede usar:" to t("It cannot be used:", "N\u00e3o pode ser usada:"),
    "Este valor no es un n\u00famero v\u00e1lido:" to
        t("This value is not a valid number:",
            "Este valor n\u00e3o \u00e9 um n\u00famero v\u00e1lido:"),
    "Las densidades y el factor de expansi\u00f3n tienen que ser mayores que cero, y la fracci\u00f3n de carbono estar entre 0 y 1." to
        t(
            "Densities and the expansion factor must be greater than zero, " +
                "and the carbon fraction must be between 0 and 1.",
            "As densidades e o fator de expans\u00e3o devem ser maiores que zero, " +
                "e a fra\u00e7\u00e3o de carbono deve estar entre 0 e 1.",
        ),
    "La estimaci\u00f3n conservadora es el l\u00edmite inferior del intervalo a esta confianza. La semilla es fija: el mismo inventario da siempre el mismo intervalo." to
        t(
            "The conservative estimate is the lower bound of the interval " +
                "at this confidence. The seed is fixed: the same inventory " +
                "always gives the same interval.",
            "A estimativa conservadora \u00e9 o limite inferior do intervalo " +
                "nesta confian\u00e7a. A semente \u00e9 fixa: o mesmo invent\u00e1rio " +
                "sempre d\u00e1 o mesmo intervalo.",
        ),

    "Densidades de madera" to t("Wood densities", "Densidades da madeira"),
    "Densidad (t/m\u00b3)" to t("Density (t/m\u00b3)", "Densidade (t/m\u00b3)"),
    "Fuente de la densidad" to t("Density source", "Fonte da densidade"),
    "La densidad b\u00e1sica de una madera est\u00e1 entre 0.1 y 1.4 t/m\u00b3. Revisa la de" to
        t(
            "The basic density of a wood is between 0.1 and 1.4 t/m\u00b3. " +
                "Check the one for",
            "A densidade b\u00e1sica de uma madeira est\u00e1 entre 0.1 e 1.4 t/m\u00b3. " +
                "Revise a de",
        ),
    "Cada densidad necesita su fuente: el informe la cita. Falta la de" to t(
        "Each density needs its source: the report cites it. Missing " +
            "for",
        "Cada densidade precisa da sua fonte: o relat\u00f3rio a cita. Falta a de",
    ),
    "Supuestos del carbono" to t("Carbon assumptions", "Premissas do carbono"),
    "Usar esta ecuaci\u00f3n" to
        t("Use this equation", "Usar esta equa\u00e7\u00e3o"),
    "Comprobar" to t("Check", "Verificar"),
    "Rodajas que deben revisarse" to t(
        "Sections that should be reviewed",
        "Rodelas que devem ser revisadas",
    ),
    "Volumen y aprovechamiento por tama\u00f1o de \u00e1rbol" to t(
        "Volume and yield by tree size",
        "Volume e aproveitamento por tamanho de \u00e1rvore",
    ),
)

/**
 * Fixes the argument order for every entry above: the first string becomes the English text and
 * the second the Portuguese one, in that order, when passed to Traduccion. Swapping the two
 * strings in any entry would show the Portuguese text in English and the reverse, with nothing
 * here to catch it. Being private, it is reachable only from this file, and it runs while
 * TRADUCCION_CARBONO is being initialized.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
