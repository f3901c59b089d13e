/*
 * Holds a fixed table of user-interface text for the log-scaling and stem-taper screens, written
 * in Spanish and paired with English and Portuguese renderings. Each entry pairs a Spanish phrase
 * with a Traduccion built from two strings: the first is always the English text and the second
 * the Portuguese. The table is only data and runs no logic. It covers titles, field labels, units,
 * step counters, warnings, singular and plural forms, and the column headers of the measurement
 * and fitted-curve export.
 */
package com.talbetec.ui

/**
 * Kept as a List of Pairs rather than a Map, so entry order is preserved and nothing here rejects
 * a repeated Spanish key. Keys that differ only by a trailing period or by letter case, such as
 * "Falta el DAP" and "Falta el DAP.", are separate entries. Every translation keeps the same %d
 * and %s placeholders in the same order and count as its key, so the same format arguments fit all
 * three languages. For example, "Hacen falta al menos %d árboles con volumen medido. Ahora hay
 * %d." takes the required count first and the current count second in each language.
 */
val TRADUCCION_AHUSAMIENTO: List<Pair<String, Traduccion>> = listOf(
    "Cubicación" to Traduccion(
        "Log scaling",
        "Cubagem"),
    "Madera ya cortada. Smalian, Huber, Newton-Simpson y otros métodos; convierte a m³, ft³ y pies tablares y admite fórmulas propias." to Traduccion(
        "Timber already felled. Smalian, Huber, Newton-Simpson and other methods; converts to m³, ft³ and board feet, and accepts custom formulas.",
        "Madeira já cortada. Smalian, Huber, Newton-Simpson e outros métodos; converte para m³, ft³ e pés-tábua, e aceita fórmulas próprias."),
    "Cubicación de trozas y ahusamiento" to Traduccion(
        "Log scaling and stem taper",
        "Cubagem de toras e afilamento"),
    "Madera cortada: Smalian, Huber, Newton-Simpson, m³, ft³ y pies tablares. Y el árbol en pie: perfil del fuste, altura comercial, surtidos y tu propia ecuación de volumen." to Traduccion(
        "Felled timber: Smalian, Huber, Newton-Simpson, m³, ft³ and board feet. And the standing tree: stem profile, merchantable height, log products and your own volume equation.",
        "Madeira cortada: Smalian, Huber, Newton-Simpson, m³, ft³ e pés-tábua. E a árvore em pé: perfil do fuste, altura comercial, sortimentos e a sua própria equação de volume."),
    "Ahusamiento del fuste" to Traduccion(
        "Stem taper",
        "Afilamento do fuste"),
    "El árbol en pie. Ajusta el perfil del fuste con árboles seccionados y calcula altura comercial, volumen hasta la punta mínima y los surtidos que salen de cada árbol." to Traduccion(
        "The standing tree. Fits the stem profile from sectioned trees and computes merchantable height, volume to the minimum top diameter, and the logs each tree yields.",
        "A árvore em pé. Ajusta o perfil do fuste com árvores seccionadas e calcula altura comercial, volume até a ponta mínima e os sortimentos que saem de cada árvore."),
    "D1 mayor" to Traduccion(
        "D1 larger",
        "D1 maior"),
    "DM centro" to Traduccion(
        "DM middle",
        "DM centro"),
    "D2 menor" to Traduccion(
        "D2 smaller",
        "D2 menor"),
    "Diámetro mayor" to Traduccion(
        "Larger diameter",
        "Diâmetro maior"),
    "Diámetro central" to Traduccion(
        "Middle diameter",
        "Diâmetro central"),
    "Diámetro menor" to Traduccion(
        "Smaller diameter",
        "Diâmetro menor"),
    "Longitud de la troza" to Traduccion(
        "Log length",
        "Comprimento da tora"),
    "Cantidad de trozas iguales" to Traduccion(
        "Number of identical logs",
        "Quantidade de toras iguais"),
    "Descuento por defecto" to Traduccion(
        "Defect deduction",
        "Desconto por defeito"),
    "pulg" to Traduccion(
        "in",
        "pol"),
    "pies" to Traduccion(
        "ft",
        "pés"),
    "Perfil del árbol en pie · altura comercial y surtidos" to Traduccion(
        "Standing tree profile · merchantable height and log products",
        "Perfil da árvore em pé · altura comercial e sortimentos"),
    "Curva" to Traduccion(
        "Curve",
        "Curva"),
    "Paso 1 de 3" to Traduccion(
        "Step 1 of 3",
        "Passo 1 de 3"),
    "Paso 2 de 3" to Traduccion(
        "Step 2 of 3",
        "Passo 2 de 3"),
    "Lo que importa" to Traduccion(
        "What matters",
        "O que importa"),
    "Ajuste" to Traduccion(
        "Fit",
        "Ajuste"),
    "Para auditar" to Traduccion(
        "For auditing",
        "Para auditar"),
    "Árbol apeado" to Traduccion(
        "Felled tree",
        "Árvore abatida"),
    "Volumen medido de este árbol" to Traduccion(
        "Measured volume of this tree",
        "Volume medido desta árvore"),
    "Smalian entre rodajas y cono en la punta" to Traduccion(
        "Smalian between slices and a cone at the top",
        "Smalian entre fatias e cone na ponta"),
    "Estrecha" to Traduccion(
        "Taper",
        "Afina"),
    "Faltan %d secciones para poder ajustar" to Traduccion(
        "%d sections short of being able to fit",
        "Faltam %d seções para poder ajustar"),
    "Falta %d sección para poder ajustar" to Traduccion(
        "%d section short of being able to fit",
        "Falta %d seção para poder ajustar"),
    "árbol" to Traduccion(
        "tree",
        "árvore"),
    "árboles" to Traduccion(
        "trees",
        "árvores"),
    "sección" to Traduccion(
        "section",
        "seção"),
    "secciones" to Traduccion(
        "sections",
        "seções"),
    "troza" to Traduccion(
        "log",
        "tora"),
    "trozas" to Traduccion(
        "logs",
        "toras"),
    "árbol seccionado" to Traduccion(
        "sectioned tree",
        "árvore seccionada"),
    "árboles seccionados" to Traduccion(
        "sectioned trees",
        "árvores seccionadas"),
    "Surtidos" to Traduccion(
        "Log products",
        "Sortimentos"),
    "Importados" to Traduccion(
        "Imported",
        "Importados"),
    "Diámetro a %s m" to Traduccion(
        "Diameter at %s m",
        "Diâmetro a %s m"),
    "a %s m del suelo" to Traduccion(
        "at %s m above ground",
        "a %s m do solo"),
    "Ya llegaste a la punta" to Traduccion(
        "You have reached the top",
        "Você já chegou à ponta"),
    "Falta el DAP" to Traduccion(
        "The DBH is missing",
        "Falta o DAP"),
    "El fuste tal como lo mediste. Un tramo en rojo es un diámetro que crece hacia arriba." to Traduccion(
        "The stem exactly as you measured it. A red segment is a diameter that grows upward.",
        "O fuste tal como você mediu. Um trecho em vermelho é um diâmetro que cresce para cima."),
    "Altura total" to Traduccion(
        "Total height",
        "Altura total"),
    "Tocón" to Traduccion(
        "Stump",
        "Toco"),
    "Secciones del fuste" to Traduccion(
        "Stem sections",
        "Seções do fuste"),
    "Se propone la siguiente altura sola. Solo tienes que teclear el diámetro." to Traduccion(
        "The next height is proposed for you. Just type the diameter.",
        "A próxima altura é proposta sozinha. Basta digitar o diâmetro."),
    "Cada" to Traduccion(
        "Every",
        "A cada"),
    "Siguiente sección" to Traduccion(
        "Next section",
        "Próxima seção"),
    "Medir ▸" to Traduccion(
        "Measure ▸",
        "Medir ▸"),
    "Falta la altura total" to Traduccion(
        "Total height missing",
        "Falta a altura total"),
    "Quitar sección" to Traduccion(
        "Remove section",
        "Remover seção"),
    "Falta el DAP." to Traduccion(
        "The DBH is missing.",
        "Falta o DAP."),
    "La altura total debe superar 1,30 m." to Traduccion(
        "Total height must exceed 1.30 m.",
        "A altura total deve superar 1,30 m."),
    "Hacen falta al menos dos secciones." to Traduccion(
        "At least two sections are needed.",
        "São necessárias pelo menos duas seções."),
    "Guardar árbol" to Traduccion(
        "Save tree",
        "Guardar árvore"),
    "Eliminar árbol" to Traduccion(
        "Delete tree",
        "Excluir árvore"),
    "Se pierden sus secciones medidas. No se puede deshacer." to Traduccion(
        "Its measured sections are lost. This cannot be undone.",
        "As seções medidas são perdidas. Não é possível desfazer."),
    "Sin secciones de la clase de corteza activa" to Traduccion(
        "No sections of the active bark class",
        "Sem seções da classe de casca ativa"),
    "Ya se puede ajustar la curva" to Traduccion(
        "The curve can now be fitted",
        "Já é possível ajustar a curva"),
    "Ecuación" to Traduccion(
        "Equation",
        "Equação"),
    "El entregable" to Traduccion(
        "The deliverable",
        "O entregável"),
    "Tu ecuación de volumen" to Traduccion(
        "Your volume equation",
        "Sua equação de volume"),
    "Ajustando la ecuación…" to Traduccion(
        "Fitting the equation…",
        "Ajustando a equação…"),
    "Todavía no hay ecuación" to Traduccion(
        "No equation yet",
        "Ainda não há equação"),
    "Hacen falta al menos %d árboles con volumen medido. Ahora hay %d." to Traduccion(
        "At least %d trees with measured volume are needed. There are %d now.",
        "São necessárias pelo menos %d árvores com volume medido. Agora há %d."),
    "La literatura pide entre treinta y cien repartidos por clase diamétrica. Veinte es el suelo por debajo del cual el resultado no vale ni mirarlo." to Traduccion(
        "The literature asks for thirty to a hundred spread across diameter classes. Twenty is the floor below which the result is not worth looking at.",
        "A literatura pede entre trinta e cem distribuídos por classe diamétrica. Vinte é o piso abaixo do qual o resultado não vale nem olhar."),
    "D en centímetros, H en metros, V en metros cúbicos." to Traduccion(
        "D in centimetres, H in metres, V in cubic metres.",
        "D em centímetros, H em metros, V em metros cúbicos."),
    "Copiar la ecuación" to Traduccion(
        "Copy the equation",
        "Copiar a equação"),
    "Ecuación copiada" to Traduccion(
        "Equation copied",
        "Equação copiada"),
    "Pégala como ecuación manual en el inventario para que el volumen de todo el rodal salga de tus propios árboles." to Traduccion(
        "Paste it as a manual equation in the inventory so the whole stand's volume comes from your own trees.",
        "Cole-a como equação manual no inventário para que o volume de todo o povoamento venha das suas próprias árvores."),
    "Qué tan buena es" to Traduccion(
        "How good it is",
        "Quão boa é"),
    "Error medio absoluto" to Traduccion(
        "Mean absolute error",
        "Erro médio absoluto"),
    "Sesgo" to Traduccion(
        "Bias",
        "Viés"),
    "R²" to Traduccion(
        "R²",
        "R²"),
    "Árboles usados" to Traduccion(
        "Trees used",
        "Árvores usadas"),
    "Sesgo positivo significa que la ecuación sobreestima. Un sesgo pequeño pero siempre del mismo signo no se compensa al sumar el rodal: se acumula." to Traduccion(
        "A positive bias means the equation overestimates. A small bias that always has the same sign does not cancel out when the stand is summed: it accumulates.",
        "Viés positivo significa que a equação superestima. Um viés pequeno mas sempre do mesmo sinal não se compensa ao somar o povoamento: acumula-se."),
    "Dónde falla por tamaño" to Traduccion(
        "Where it fails by size",
        "Onde falha por tamanho"),
    "Una ecuación puede clavar los árboles medianos —que son la mayoría— y equivocarse en los gruesos, que son los que aportan el volumen." to Traduccion(
        "An equation can nail the medium trees — most of them — and get the thick ones wrong, which are the ones carrying the volume.",
        "Uma equação pode acertar as árvores médias —que são a maioria— e errar nas grossas, que são as que aportam o volume."),
    "Clase" to Traduccion(
        "Class",
        "Classe"),
    "Sesgo m³" to Traduccion(
        "Bias m³",
        "Viés m³"),
    "Las otras formas probadas" to Traduccion(
        "The other forms tried",
        "As outras formas testadas"),
    "Ordenadas por error prediciendo árboles no vistos. La primera es la elegida." to Traduccion(
        "Sorted by error predicting unseen trees. The first one is the chosen one.",
        "Ordenadas pelo erro ao prever árvores não vistas. A primeira é a escolhida."),
    "Forma" to Traduccion(
        "Form",
        "Forma"),
    "Error m³" to Traduccion(
        "Error m³",
        "Erro m³"),
    "«Con cociente de forma medido» solo aparece cuando el seccionamiento llega a los 6 m: usa forma medida en vez de un factor de tabla." to Traduccion(
        "\"With measured form quotient\" only appears when the sectioning reaches 6 m: it uses measured form instead of a table factor.",
        "«Com quociente de forma medido» só aparece quando o seccionamento chega aos 6 m: usa forma medida em vez de um fator de tabela."),
    "Forma del fuste" to Traduccion(
        "Stem form",
        "Forma do fuste"),
    "Qué aporta el diámetro a 6 m" to Traduccion(
        "What the diameter at 6 m adds",
        "O que o diâmetro a 6 m acrescenta"),
    "El DAP y la altura no describen la forma. Dos árboles del mismo diámetro y la misma altura pueden estrecharse muy distinto, y ahí es donde se escapa el volumen. El método finlandés mide esa forma con el diámetro a 6 m en vez de suponerla." to Traduccion(
        "DBH and height do not describe form. Two trees of the same diameter and height can taper very differently, and that is where the volume escapes. The Finnish method measures that form with the diameter at 6 m instead of assuming it.",
        "O DAP e a altura não descrevem a forma. Duas árvores do mesmo diâmetro e da mesma altura podem afinar de modo muito distinto, e é aí que o volume escapa. O método finlandês mede essa forma com o diâmetro a 6 m em vez de supô-la."),
    "Ningún árbol tiene seccionamiento hasta los 6 m, así que no se puede probar. Mide al menos hasta esa altura y vuelve." to Traduccion(
        "No tree is sectioned up to 6 m, so it cannot be tried. Measure at least up to that height and come back.",
        "Nenhuma árvore tem seccionamento até os 6 m, portanto não é possível testar. Meça pelo menos até essa altura e volte."),
    "Mejor sin d₆" to Traduccion(
        "Best without d₆",
        "Melhor sem d₆"),
    "Mejor con d₆" to Traduccion(
        "Best with d₆",
        "Melhor com d₆"),
    "Diferencia" to Traduccion(
        "Difference",
        "Diferença"),
    "no mejora aquí" to Traduccion(
        "no improvement here",
        "não melhora aqui"),
    "Árboles con d₆ medido" to Traduccion(
        "Trees with d₆ measured",
        "Árvores com d₆ medido"),
    "En las funciones finlandesas de Laasasenaho (1982), añadir d₆ bajó el error del volumen a menos de la mitad. Lo que se toma de allí es la forma de la ecuación, no sus coeficientes: esos describen pino y abeto de Finlandia. Los tuyos salen de tus árboles." to Traduccion(
        "In Laasasenaho's Finnish functions (1982), adding d₆ cut the volume error to less than half. What is taken from there is the shape of the equation, not its coefficients: those describe Finnish pine and spruce. Yours come from your trees.",
        "Nas funções finlandesas de Laasasenaho (1982), acrescentar d₆ baixou o erro do volume para menos de metade. O que se toma de lá é a forma da equação, não os seus coeficientes: esses descrevem pinheiro e abeto da Finlândia. Os seus vêm das suas árvores."),
    "Las formas con d₆ solo compiten por los árboles cuyo seccionamiento llega a los 6 m." to Traduccion(
        "Forms using d₆ only compete for trees whose sectioning reaches 6 m.",
        "As formas com d₆ só competem pelas árvores cujo seccionamento chega aos 6 m."),
    "Cómo se calculó" to Traduccion(
        "How it was computed",
        "Como foi calculado"),
    "El procedimiento completo" to Traduccion(
        "The complete procedure",
        "O procedimento completo"),
    "Una ecuación solo vale si quien la recibe puede rehacerla. Aquí está todo lo que se hizo con tus mediciones, con las fórmulas." to Traduccion(
        "An equation is only worth anything if whoever receives it can redo it. Here is everything that was done with your measurements, with the formulas.",
        "Uma equação só vale se quem a recebe puder refazê-la. Aqui está tudo o que se fez com as suas medições, com as fórmulas."),
    "Ver el procedimiento paso a paso" to Traduccion(
        "See the step-by-step procedure",
        "Ver o procedimento passo a passo"),
    "Ocultar el procedimiento" to Traduccion(
        "Hide the procedure",
        "Ocultar o procedimento"),
    "Traer un seccionamiento ya hecho" to Traduccion(
        "Bring in an existing stem analysis",
        "Trazer um seccionamento já feito"),
    "Excel, CSV o DBF. Da igual cómo se llamen las columnas: si el archivo trae una fila por rodaja, BelleNo reconoce cuál es la altura y cuál el diámetro por cómo se comportan dentro de cada árbol." to Traduccion(
        "Excel, CSV or DBF. The column names do not matter: if the file has one row per disk, BelleNo works out which one is the height and which the diameter from how they behave within each tree.",
        "Excel, CSV ou DBF. Não importa como se chamem as colunas: se o arquivo traz uma linha por fatia, o BelleNo reconhece qual é a altura e qual o diâmetro pelo modo como se comportam dentro de cada árvore."),
    "Importar árboles seccionados" to Traduccion(
        "Import sectioned trees",
        "Importar árvores seccionadas"),
    "%d árboles con %d secciones importados." to Traduccion(
        "%d trees with %d sections imported.",
        "%d árvores com %d seções importadas."),
    "Diámetro a 1,30 m" to Traduccion(
        "Diameter at 1.30 m",
        "Diâmetro a 1,30 m"),
    "Altura total del árbol" to Traduccion(
        "Total tree height",
        "Altura total da árvore"),
    "Altura del tocón" to Traduccion(
        "Stump height",
        "Altura do toco"),
    "Diámetro de la sección" to Traduccion(
        "Section diameter",
        "Diâmetro da seção"),
    "Midiendo CON corteza" to Traduccion(
        "Measuring OVER bark",
        "Medindo COM casca"),
    "Midiendo SIN corteza" to Traduccion(
        "Measuring UNDER bark",
        "Medindo SEM casca"),
    "Añadir y seguir" to Traduccion(
        "Add and continue",
        "Adicionar e seguir"),
    "Sobre qué medición se ajusta" to Traduccion(
        "Which measurement it is fitted on",
        "Sobre qual medição se ajusta"),
    "Son dos cifras distintas y no se mezclan. Cambiar aquí reajusta la curva con las secciones de esa clase únicamente." to Traduccion(
        "They are two different figures and are never mixed. Changing this refits the curve using only the sections of that class.",
        "São duas cifras distintas e não se misturam. Mudar aqui reajusta a curva apenas com as seções dessa classe."),
    "Ajustando la curva…" to Traduccion(
        "Fitting the curve…",
        "Ajustando a curva…"),
    "Todavía no hay curva" to Traduccion(
        "No curve yet",
        "Ainda não há curva"),
    "El programa se niega a ajustar con menos en vez de devolver una curva que no significa nada." to Traduccion(
        "The program refuses to fit with fewer, rather than return a curve that means nothing.",
        "O programa recusa-se a ajustar com menos, em vez de devolver uma curva que não significa nada."),
    "Qué tan buena es la curva" to Traduccion(
        "How good the curve is",
        "Quão boa é a curva"),
    "prediciendo árboles que el ajuste NO vio" to Traduccion(
        "predicting trees the fit did NOT see",
        "prevendo árvores que o ajuste NÃO viu"),
    "dentro de la muestra — sin validar, se queda corto" to Traduccion(
        "within the sample — unvalidated, it falls short",
        "dentro da amostra — sem validar, fica aquém"),
    "Dentro de la muestra" to Traduccion(
        "Within the sample",
        "Dentro da amostra"),
    "El de dentro siempre sale mejor: esos árboles ayudaron a elegir los coeficientes. El de arriba es el que dice lo que pasará en el monte." to Traduccion(
        "The in-sample figure always looks better: those trees helped choose the coefficients. The one above is what will actually happen in the field.",
        "O de dentro sempre sai melhor: essas árvores ajudaram a escolher os coeficientes. O de cima é o que diz o que vai acontecer no campo."),
    "Sesgo medio" to Traduccion(
        "Mean bias",
        "Viés médio"),
    "A 1,30 m frente al DAP" to Traduccion(
        "At 1.30 m against the DBH",
        "A 1,30 m em relação ao DAP"),
    "Base" to Traduccion(
        "Base",
        "Base"),
    "Dónde falla a lo largo del fuste" to Traduccion(
        "Where it fails along the stem",
        "Onde falha ao longo do fuste"),
    "Un error global pequeño puede esconder una punta mal descrita, y la punta es justo donde se decide el último surtido." to Traduccion(
        "A small overall error can hide a badly described top, and the top is exactly where the last log is decided.",
        "Um erro global pequeno pode esconder uma ponta mal descrita, e a ponta é justamente onde se decide o último sortimento."),
    "Positivo = la curva predice más grueso de lo medido." to Traduccion(
        "Positive = the curve predicts thicker than measured.",
        "Positivo = a curva prevê mais grosso do que o medido."),
    "Perfil ajustado" to Traduccion(
        "Fitted profile",
        "Perfil ajustado"),
    "Lo medido contra la curva" to Traduccion(
        "Measurements against the curve",
        "O medido contra a curva"),
    "Cada punto es una sección real. La línea es la curva ajustada. Si los puntos se apartan siempre por el mismo lado en una zona, ahí la curva está sesgada." to Traduccion(
        "Each dot is a real section. The line is the fitted curve. If the dots drift to the same side across a zone, the curve is biased there.",
        "Cada ponto é uma seção real. A linha é a curva ajustada. Se os pontos se afastam sempre para o mesmo lado numa zona, ali a curva está enviesada."),
    "altura relativa h/H" to Traduccion(
        "relative height h/H",
        "altura relativa h/H"),
    "Árbol de referencia: DAP 40 cm, altura 20 m. La forma no depende del tamaño." to Traduccion(
        "Reference tree: DBH 40 cm, height 20 m. The shape does not depend on size.",
        "Árvore de referência: DAP 40 cm, altura 20 m. A forma não depende do tamanho."),
    "La ecuación" to Traduccion(
        "The equation",
        "A equação"),
    "con x = h/H" to Traduccion(
        "with x = h/H",
        "com x = h/H"),
    "a₁ · unión superior" to Traduccion(
        "a₁ · upper join",
        "a₁ · união superior"),
    "a₂ · unión inferior" to Traduccion(
        "a₂ · lower join",
        "a₂ · união inferior"),
    "Max y Burkhart (1976). Los puntos de unión se eligen por el error prediciendo árboles no vistos, dejando fuera el árbol entero cada vez." to Traduccion(
        "Max and Burkhart (1976). The join points are chosen by the error predicting unseen trees, leaving out the whole tree each time.",
        "Max e Burkhart (1976). Os pontos de união são escolhidos pelo erro ao prever árvores não vistas, deixando de fora a árvore inteira de cada vez."),
    "Exportar mediciones y curva (Excel)" to Traduccion(
        "Export measurements and curve (Excel)",
        "Exportar medições e curva (Excel)"),
    "Aún no hay curva que aplicar" to Traduccion(
        "There is no curve to apply yet",
        "Ainda não há curva para aplicar"),
    "Termina de seccionar árboles y vuelve." to Traduccion(
        "Finish sectioning trees and come back.",
        "Termine de seccionar árvores e volte."),
    "Árbol en pie" to Traduccion(
        "Standing tree",
        "Árvore em pé"),
    "Aprovechamiento" to Traduccion(
        "Utilization",
        "Aproveitamento"),
    "Punta mínima" to Traduccion(
        "Minimum top",
        "Ponta mínima"),
    "Largo de troza" to Traduccion(
        "Log length",
        "Comprimento da tora"),
    "Perfil y cortes" to Traduccion(
        "Profile and cuts",
        "Perfil e cortes"),
    "cortes" to Traduccion(
        "cuts",
        "cortes"),
    "altura comercial" to Traduccion(
        "merchantable height",
        "altura comercial"),
    "Surtidos · %d trozas" to Traduccion(
        "Log products · %d logs",
        "Sortimentos · %d toras"),
    "Hacen falta al menos %d secciones de la clase de corteza elegida. Ahora hay %d." to Traduccion(
        "At least %d sections of the chosen bark class are needed. There are %d now.",
        "São necessárias pelo menos %d seções da classe de casca escolhida. Agora há %d."),
    "Altura comercial" to Traduccion(
        "Merchantable height",
        "Altura comercial"),
    "Volumen total del fuste" to Traduccion(
        "Total stem volume",
        "Volume total do fuste"),
    "Volumen hasta la punta mínima" to Traduccion(
        "Volume to the minimum top",
        "Volume até a ponta mínima"),
    "El perfil ajustado no se estrecha de forma continua. La altura comercial puede no ser única; revisa las secciones." to Traduccion(
        "The fitted profile does not taper continuously. The merchantable height may not be unique; review the sections.",
        "O perfil ajustado não afina de forma contínua. A altura comercial pode não ser única; revise as seções."),
    "No sale ninguna troza con estos parámetros." to Traduccion(
        "No log comes out with these settings.",
        "Não sai nenhuma tora com estes parâmetros."),
    "Nº" to Traduccion(
        "No.",
        "Nº"),
    "Desde" to Traduccion(
        "From",
        "De"),
    "Hasta" to Traduccion(
        "To",
        "Até"),
    "Punta" to Traduccion(
        "Top",
        "Ponta"),
    "Suma de las trozas" to Traduccion(
        "Sum of the logs",
        "Soma das toras"),
    "base" to Traduccion(
        "base",
        "base"),
    "Ahusamiento" to Traduccion(
        "Taper",
        "Afilamento"),
    "BelleNo - Ahusamiento del fuste" to Traduccion(
        "BelleNo - Stem taper",
        "BelleNo - Afilamento do fuste"),
    "Modelo" to Traduccion(
        "Model",
        "Modelo"),
    "Polinomio segmentado de Max y Burkhart (1976)" to Traduccion(
        "Segmented polynomial of Max and Burkhart (1976)",
        "Polinômio segmentado de Max e Burkhart (1976)"),
    "Medición" to Traduccion(
        "Measurement",
        "Medição"),
    "Árboles seccionados" to Traduccion(
        "Sectioned trees",
        "Árvores seccionadas"),
    "Secciones útiles" to Traduccion(
        "Usable sections",
        "Seções úteis"),
    "MEDICIONES" to Traduccion(
        "MEASUREMENTS",
        "MEDIÇÕES"),
    "Árbol" to Traduccion(
        "Tree",
        "Árvore"),
    "DAP (cm)" to Traduccion(
        "DBH (cm)",
        "DAP (cm)"),
    "Altura total (m)" to Traduccion(
        "Total height (m)",
        "Altura total (m)"),
    "Tocón (m)" to Traduccion(
        "Stump (m)",
        "Toco (m)"),
    "Altura sección (m)" to Traduccion(
        "Section height (m)",
        "Altura da seção (m)"),
    "Diámetro (cm)" to Traduccion(
        "Diameter (cm)",
        "Diâmetro (cm)"),
    "Altura relativa" to Traduccion(
        "Relative height",
        "Altura relativa"),
    "Corteza" to Traduccion(
        "Bark",
        "Casca"),
    "Código" to Traduccion(
        "Code",
        "Código"),
    "VOLUMEN MEDIDO POR SECCIONES (Smalian + cono en la punta)" to Traduccion(
        "VOLUME MEASURED BY SECTIONS (Smalian + cone at the top)",
        "VOLUME MEDIDO POR SEÇÕES (Smalian + cone na ponta)"),
    "Secciones usadas" to Traduccion(
        "Sections used",
        "Seções usadas"),
    "Volumen (m³)" to Traduccion(
        "Volume (m³)",
        "Volume (m³)"),
    "Sin secciones suficientes de esta clase" to Traduccion(
        "Not enough sections of this class",
        "Sem seções suficientes desta classe"),
    "CURVA AJUSTADA" to Traduccion(
        "FITTED CURVE",
        "CURVA AJUSTADA"),
    "No hay secciones suficientes para ajustar." to Traduccion(
        "There are not enough sections to fit.",
        "Não há seções suficientes para ajustar."),
    "a1 (unión superior)" to Traduccion(
        "a1 (upper join)",
        "a1 (união superior)"),
    "a2 (unión inferior)" to Traduccion(
        "a2 (lower join)",
        "a2 (união inferior)"),
    "QUÉ TAN BUENA ES" to Traduccion(
        "HOW GOOD IT IS",
        "QUÃO BOA É"),
    "Error dentro de la muestra (cm)" to Traduccion(
        "In-sample error (cm)",
        "Erro dentro da amostra (cm)"),
    "Error prediciendo árboles no vistos (cm)" to Traduccion(
        "Error predicting unseen trees (cm)",
        "Erro ao prever árvores não vistas (cm)"),
    "sin validar" to Traduccion(
        "unvalidated",
        "sem validar"),
    "Sesgo medio (cm)" to Traduccion(
        "Mean bias (cm)",
        "Viés médio (cm)"),
    "Desviación a 1,30 m frente al DAP (cm)" to Traduccion(
        "Deviation at 1.30 m against the DBH (cm)",
        "Desvio a 1,30 m em relação ao DAP (cm)"),
    "El perfil se estrecha siempre" to Traduccion(
        "The profile always tapers",
        "O perfil sempre afina"),
    "DÓNDE FALLA A LO LARGO DEL FUSTE" to Traduccion(
        "WHERE IT FAILS ALONG THE STEM",
        "ONDE FALHA AO LONGO DO FUSTE"),
    "Desde (h/H)" to Traduccion(
        "From (h/H)",
        "De (h/H)"),
    "Hasta (h/H)" to Traduccion(
        "To (h/H)",
        "Até (h/H)"),
    "Sesgo (cm)" to Traduccion(
        "Bias (cm)",
        "Viés (cm)"),
    "Error (cm)" to Traduccion(
        "Error (cm)",
        "Erro (cm)"),
)
