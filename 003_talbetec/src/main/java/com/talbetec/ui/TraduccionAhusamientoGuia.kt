/*
 * Pairs each Spanish interface text, used as the key, with its English and Portuguese renderings,
 * keeping the entries in the order they are written. Each value is built through the file's own t
 * helper, so every entry reads as key to t(english, portuguese). The long keys are joined from
 * several literals with +, so the key is the joined text: a space dropped or added at a join, or a
 * changed "\n\n" paragraph break, yields a different key string. Both translations of a paragraph
 * carry the same "\n\n" breaks as their Spanish key.
 */
package com.talbetec.ui

/**
 * Diccionario EN/PT del panel de AYUDA de Ahusamiento.
 */
val TRADUCCION_AHUSAMIENTO_GUIA: List<Pair<String, Traduccion>> = listOf(
    "Cómo se usa el mapa" to t("How to use the map", "Como se usa o mapa"),
    "Cómo se usa este apartado" to t("How to use this section", "Como se usa esta seção"),
    "LAS HERRAMIENTAS DE DIBUJO" to t("THE DRAWING TOOLS", "AS FERRAMENTAS DE DESENHO"),
    "CAPAS Y ARCHIVOS" to t("LAYERS AND FILES", "CAMADAS E ARQUIVOS"),
    "Cada herramienta con su símbolo, qué hace y cómo se termina. " +
        "Puedes dejar esto abierto con un dibujo a medias: no se pierde." to
        t("Each tool with its symbol, what it does and how to finish it. " +
            "You can leave this open with a drawing half done: nothing is lost.",
            "Cada ferramenta com o seu símbolo, o que faz e como se termina. " +
                "Pode deixar isto aberto com um desenho pela metade: não se perde."),
    "Acerca del ahusamiento" to t("About stem taper", "Sobre o afilamento"),
    "Acerca de este módulo" to t("About this module", "Sobre este módulo"),
    "Medir a otra altura" to t("Measure at another height", "Medir a outra altura"),
    "Volver al intervalo" to t("Back to the interval", "Voltar ao intervalo"),
    "Otro…" to t("Other…", "Outro…"),
    "Cada cuántos metros seccionar" to
        t("Section every how many metres", "A cada quantos metros seccionar"),
    "Altura de la siguiente sección" to
        t("Next section height", "Altura da próxima seção"),
    "Entre 0,10 y 10 m." to t("Between 0.10 and 10 m.", "Entre 0,10 e 10 m."),
    "Vale para esta sección; luego se vuelve al intervalo." to
        t("Applies to this section; then it returns to the interval.",
            "Vale para esta seção; depois volta ao intervalo."),
    "Para qué sirve" to t("What it is for", "Para que serve"),
    "Una ecuación de volumen dice cuánto tiene un árbol. Una función de ahusamiento " +
        "dice algo más útil para vender madera: cuánto tiene hasta un diámetro de 20 cm, " +
        "dónde termina la primera troza de 2,5 m, y cuántas trozas salen. Eso es lo que se factura.\n\n" +
        "Y al final del proceso te queda algo que no tenías: una ecuación de volumen ajustada " +
        "con TUS árboles, en vez de una heredada de otra zona y de hace veinte años." to
        t("A volume equation says how much a tree holds. A taper function says something more " +
            "useful for selling timber: how much it holds down to a 20 cm diameter, where the first " +
            "2.5 m log ends, and how many logs come out. That is what gets invoiced.\n\n" +
            "And at the end you are left with something you did not have: a volume equation " +
            "fitted with YOUR trees, instead of one inherited from another area and twenty years ago.",
            "Uma equação de volume diz quanto tem uma árvore. Uma função de afilamento " +
                "diz algo mais útil para vender madeira: quanto tem até um diâmetro de 20 cm, " +
                "onde termina a primeira tora de 2,5 m e quantas toras saem. É isso o que se fatura.\n\n" +
                "E no fim fica-lhe algo que não tinha: uma equação de volume ajustada com as SUAS " +
                "árvores, em vez de uma herdada de outra zona e de há vinte anos."),
    "Qué hay que hacer en campo" to t("What to do in the field", "O que fazer no campo"),
    "Apear el árbol y medirlo rodaja a rodaja. Antes de tumbarlo, anota el DAP y la " +
        "altura total; con el árbol en el suelo, mide el diámetro a distintas alturas del fuste.\n\n" +
        "Un protocolo corriente es medir en 0,30 m (el tocón), en 1,30 m (el DAP) y a partir " +
        "de ahí cada 2 m hasta la punta. Puedes cambiar el intervalo o fijar una altura suelta " +
        "cuando te convenga: el programa propone, no obliga." to
        t("Fell the tree and measure it disk by disk. Before felling, note the DBH and the " +
            "total height; with the tree on the ground, measure the diameter at different " +
            "heights along the stem.\n\nA common protocol is to measure at 0.30 m (the stump), " +
            "at 1.30 m (the DBH) and from there every 2 m up to the top. You can change the " +
            "interval or set a one-off height whenever it suits you: the program proposes, it does not force.",
            "Abater a árvore e medi-la fatia a fatia. Antes de derrubá-la, anote o DAP e a " +
                "altura total; com a árvore no chão, meça o diâmetro a diferentes alturas do fuste.\n\n" +
                "Um protocolo corrente é medir a 0,30 m (o toco), a 1,30 m (o DAP) e a partir daí " +
                "a cada 2 m até a ponta. Pode mudar o intervalo ou fixar uma altura solta quando " +
                "lhe convier: o programa propõe, não obriga."),
    "Cuántos árboles hacen falta" to t("How many trees are needed", "Quantas árvores são precisas"),
    "Para la curva de ahusamiento, 60 secciones. Para la ecuación de volumen, 20 árboles " +
        "con volumen medido — y la literatura pide entre treinta y cien, repartidos por clase " +
        "diamétrica. Repartidos importa: veinte árboles todos medianos ajustan bien los medianos y " +
        "mal los gruesos, que son los que aportan el volumen." to
        t("For the taper curve, 60 sections. For the volume equation, 20 trees with " +
            "measured volume — and the literature asks for thirty to a hundred, spread across " +
            "diameter classes. Spread matters: twenty trees that are all medium fit the medium " +
            "ones well and the thick ones badly, and the thick ones carry the volume.",
            "Para a curva de afilamento, 60 seções. Para a equação de volume, 20 árvores com " +
                "volume medido — e a literatura pede entre trinta e cem, distribuídas por classe " +
                "diamétrica. Distribuídas importa: vinte árvores todas médias ajustam bem as médias " +
                "e mal as grossas, que são as que aportam o volume."),
    "Con corteza o sin corteza" to t("Over bark or under bark", "Com casca ou sem casca"),
    "Son dos cifras distintas y se separan en un diez por ciento largo. El programa NO " +
        "las mezcla: cada sección lleva marcada su clase y la curva se ajusta solo con una de " +
        "ellas. En campo es normal medir casi todo con corteza y descortezar solo donde se " +
        "puede; eso está bien, siempre que quede anotado cuál es cuál." to
        t("They are two different figures and they differ by a good ten per cent. The " +
            "program does NOT mix them: every section carries its class and the curve is fitted " +
            "with only one of them. In the field it is normal to measure almost everything over " +
            "bark and debark only where possible; that is fine, as long as it is recorded which is which.",
            "São duas cifras distintas e separam-se em uns bons dez por cento. O programa NÃO as " +
                "mistura: cada seção leva marcada a sua classe e a curva ajusta-se só com uma delas. " +
                "No campo é normal medir quase tudo com casca e descascar só onde se pode; isso está " +
                "bem, desde que fique anotado qual é qual."),
    "El diámetro a 6 metros" to t("The diameter at 6 metres", "O diâmetro a 6 metros"),
    "Si puedes, llega con la medición hasta los 6 m. El DAP y la altura no describen la " +
        "FORMA del fuste: dos árboles del mismo diámetro y la misma altura pueden estrecharse " +
        "muy distinto, y ahí es donde se escapa el volumen. El diámetro a 6 m mide esa forma " +
        "directamente.\n\n" +
        "Es la idea con la que Laasasenaho construyó las funciones de volumen de Finlandia en " +
        "1982. Allí, añadir d₆ bajó el error del volumen a menos de la mitad. Una sola " +
        "medición más." to
        t("If you can, take the measurement up to 6 m. DBH and height do not describe the " +
            "FORM of the stem: two trees of the same diameter and height can taper very " +
            "differently, and that is where the volume escapes. The diameter at 6 m measures " +
            "that form directly.\n\nThis is the idea Laasasenaho built the Finnish volume " +
            "functions on in 1982. There, adding d₆ cut the volume error to less than half. " +
            "One single extra measurement.",
            "Se puder, leve a medição até os 6 m. O DAP e a altura não descrevem a FORMA do " +
                "fuste: duas árvores do mesmo diâmetro e da mesma altura podem afinar de modo " +
                "muito distinto, e é aí que o volume escapa. O diâmetro a 6 m mede essa forma " +
                "diretamente.\n\nÉ a ideia com que Laasasenaho construiu as funções de volume da " +
                "Finlândia em 1982. Ali, acrescentar d₆ baixou o erro do volume para menos de " +
                "metade. Uma só medição a mais."),
    "Los cuatro pasos" to t("The four steps", "Os quatro passos"),
    "ÁRBOLES · capturas o importas los fustes seccionados. El dibujo del fuste crece " +
        "mientras mides: un diámetro mal tecleado produce un bulto rojo que se ve al " +
        "instante.\n\n" +
        "CURVA · se ajusta el perfil del fuste. Aquí miras si la curva merece confianza " +
        "antes de usarla.\n\n" +
        "ECUACIÓN · el entregable. Se prueban siete formas y se elige la que mejor predice " +
        "árboles que no vio.\n\n" +
        "APLICAR · la curva puesta a trabajar: altura comercial, volumen hasta la punta " +
        "mínima y las trozas que salen de cada árbol." to
        t("TREES · you capture or import the sectioned stems. The stem drawing grows as " +
            "you measure: a mistyped diameter produces a red bulge you see at once.\n\n" +
            "CURVE · the stem profile is fitted. Here you check whether the curve deserves " +
            "trust before using it.\n\n" +
            "EQUATION · the deliverable. Seven forms are tried and the one that best " +
            "predicts trees it did not see is chosen.\n\n" +
            "APPLY · the curve put to work: merchantable height, volume to the minimum top, " +
            "and the logs each tree yields.",
            "ÁRVORES · captura ou importa os fustes seccionados. O desenho do fuste cresce " +
                "enquanto mede: um diâmetro mal digitado produz uma saliência vermelha que se " +
                "vê no instante.\n\n" +
                "CURVA · ajusta-se o perfil do fuste. Aqui vê se a curva merece confiança antes " +
                "de usá-la.\n\n" +
                "EQUAÇÃO · o entregável. Testam-se sete formas e escolhe-se a que melhor prevê " +
                "árvores que não viu.\n\n" +
                "APLICAR · a curva posta a trabalhar: altura comercial, volume até a ponta mínima " +
                "e as toras que saem de cada árvore."),
    "Qué número mirar" to t("Which number to look at", "Que número olhar"),
    "El error de VALIDACIÓN, no el de la muestra. El segundo siempre sale mejor porque " +
        "esos árboles ayudaron a elegir los coeficientes; el primero es el que dice lo que " +
        "va a pasar en el monte.\n\n" +
        "Y mira también dónde falla, no solo cuánto: un error global pequeño puede esconder " +
        "una punta mal descrita, que es justo donde se decide el último surtido." to
        t("The VALIDATION error, not the in-sample one. The second always looks better " +
            "because those trees helped choose the coefficients; the first is the one that says " +
            "what will happen in the field.\n\nAnd look at where it fails too, not only how much: " +
            "a small overall error can hide a badly described top, which is exactly where the " +
            "last log is decided.",
            "O erro de VALIDAÇÃO, não o da amostra. O segundo sai sempre melhor porque essas " +
                "árvores ajudaram a escolher os coeficientes; o primeiro é o que diz o que vai " +
                "acontecer no campo.\n\nE olhe também onde falha, não só quanto: um erro global " +
                "pequeno pode esconder uma ponta mal descrita, que é justamente onde se decide o " +
                "último sortimento."),
    "Lo que el programa se niega a hacer" to
        t("What the program refuses to do", "O que o programa se recusa a fazer"),
    "No ajusta con menos datos de los necesarios: prefiere decírtelo a devolver una curva " +
        "que no significa nada.\n\n" +
        "No inventa la altura total de un árbol que no la trae: la curva se escribe en altura " +
        "relativa h/H, y sin H ese árbol no describe nada.\n\n" +
        "No extrapola fuera de lo medido: si el fuste no llega a 6 m, las formas que usan d₆ " +
        "simplemente no compiten por ese árbol.\n\n" +
        "No mezcla con corteza y sin corteza." to
        t("It does not fit with less data than needed: it would rather tell you than return a " +
            "curve that means nothing.\n\n" +
            "It does not invent the total height of a tree that does not carry one: the curve " +
            "is written in relative height h/H, and without H that tree describes nothing.\n\n" +
            "It does not extrapolate beyond what was measured: if the stem does not reach 6 m, " +
            "the forms that use d₆ simply do not compete for that tree.\n\n" +
            "It does not mix over bark and under bark.",
            "Não ajusta com menos dados do que os necessários: prefere dizer-lho a devolver uma " +
                "curva que não significa nada.\n\n" +
                "Não inventa a altura total de uma árvore que não a traz: a curva escreve-se em " +
                "altura relativa h/H, e sem H essa árvore não descreve nada.\n\n" +
                "Não extrapola fora do medido: se o fuste não chega aos 6 m, as formas que usam d₆ " +
                "simplesmente não competem por essa árvore.\n\n" +
                "Não mistura com casca e sem casca."),
    "De dónde sale la matemática" to t("Where the mathematics comes from", "De onde vem a matemática"),
    "El perfil usa el polinomio segmentado de Max y Burkhart (1976), que sigue siendo la " +
        "referencia con muestras modestas. El volumen medido sale de Smalian entre rodajas con " +
        "cono en la punta. Las formas con d₆ vienen de Laasasenaho (1982).\n\n" +
        "De la literatura se toma la FORMA de las ecuaciones, nunca sus coeficientes: los " +
        "publicados describen otras especies en otros países. Los tuyos salen de tus árboles.\n\n" +
        "El paso a paso completo, con todas las fórmulas, está en «Cómo se calculó», " +
        "dentro de Ecuación." to
        t("The profile uses the segmented polynomial of Max and Burkhart (1976), still the " +
            "reference with modest samples. The measured volume comes from Smalian between " +
            "disks with a cone at the top. The forms using d₆ come from Laasasenaho (1982).\n\n" +
            "From the literature we take the SHAPE of the equations, never their coefficients: " +
            "the published ones describe other species in other countries. Yours come from " +
            "your trees.\n\nThe complete step by step, with all the formulas, is under " +
            "«How it was computed», inside Equation.",
            "O perfil usa o polinómio segmentado de Max e Burkhart (1976), que continua a ser " +
                "a referência com amostras modestas. O volume medido sai de Smalian entre " +
                "fatias com cone na ponta. As formas com d₆ vêm de Laasasenaho (1982).\n\n" +
                "Da literatura toma-se a FORMA das equações, nunca os seus coeficientes: os " +
                "publicados descrevem outras espécies noutros países. Os seus vêm das suas árvores.\n\n" +
                "O passo a passo completo, com todas as fórmulas, está em «Como foi calculado», " +
                "dentro de Equação."),
    "Qué te llevas" to t("What you take away", "O que você leva"),
    "Un archivo de Excel con las mediciones crudas primero —que es lo único irrepetible, " +
        "porque hubo que apear el árbol— y después la ecuación, sus diagnósticos y el " +
        "procedimiento entero. Quien lo reciba puede rehacer el ajuste desde cero. Un " +
        "auditor que no puede reproducir el número no puede aceptarlo." to
        t("An Excel file with the raw measurements first — the only irreplaceable part, " +
            "because the tree had to be felled — and then the equation, its diagnostics " +
            "and the whole procedure. Whoever receives it can redo the fit from scratch. An " +
            "auditor who cannot reproduce the number cannot accept it.",
            "Um arquivo de Excel com as medições cruas primeiro —que é o único irrepetível, " +
                "porque foi preciso abater a árvore— e depois a equação, os seus diagnósticos " +
                "e o procedimento inteiro. Quem o receber pode refazer o ajuste do zero. Um " +
                "auditor que não pode reproduzir o número não pode aceitá-lo."),
)

/**
 * Builds a Traduccion with the English text as the first argument and the Portuguese text as the
 * second, so swapping the arguments in an entry files each text under the other language. Being a
 * private top-level function, it is visible only inside this file, which is why the other
 * dictionary file in the same package can declare its own t with the same signature without a
 * clash.
 */
private fun t(en: String, pt: String) = Traduccion(en, pt)
