/*
 * Holds one read-only list that pairs each Spanish text from the field-module guides with its
 * English and Portuguese wording, grouped by guide: shared section titles and geotagged photos,
 * pre-sampling, circular-plot inventory, square-plot inventory and log scaling. Every entry goes
 * through the file-private helper t, which wraps the two translations in a Traduccion. Because the
 * list holds pairs rather than a map, nothing here rejects a repeated Spanish key. If a caller
 * builds a map with toMap, the later pair wins. The values localise number formats: "2,78" becomes
 * "2.78" in English, and "10.000" becomes "10,000".
 */
package com.talbetec.ui

/**
 * Traducción EN/PT de los textos de las guías de módulos de campo.
 *
 * Cada clave es el texto en español; el valor lleva su versión en inglés y en portugués.
 */
internal val TRADUCCION_GUIAS_DE_MODULOS: List<Pair<String, Traduccion>> = listOf(
    // ── Secciones comunes y fotografías georreferenciadas ──
    "Qué resuelve este módulo" to t(
        en = "What this module is for",
        pt = "O que este módulo resolve"
    ),
    "El orden de trabajo" to t(
        en = "The order of work",
        pt = "A ordem de trabalho"
    ),
    "Qué calcula, y con qué fórmula" to t(
        en = "What it computes, and with which formula",
        pt = "O que calcula, e com que fórmula"
    ),
    "La ecuación de volumen" to t(
        en = "The volume equation",
        pt = "A equação de volume"
    ),
    "Guardar y exportar" to t(
        en = "Saving and exporting",
        pt = "Guardar e exportar"
    ),

    "«Guardar» conserva una copia con nombre; puedes tener varios inventarios en el mismo proyecto." to t(
        en = "«Save» keeps a named copy; you can have several inventories in the same project.",
        pt = "«Guardar» conserva uma cópia com nome; pode ter vários inventários no mesmo projeto."
    ),
    "Al abrir uno guardado, lo que tengas en curso se guarda solo antes de cambiar." to t(
        en = "When you open a saved one, whatever you have in progress is saved automatically first.",
        pt = "Ao abrir um guardado, o que tiver em curso é guardado automaticamente antes de mudar."
    ),
    "Desde la lista de guardados puedes exportar sin abrir." to t(
        en = "From the saved list you can export without opening.",
        pt = "A partir da lista de guardados pode exportar sem abrir."
    ),
    "Área basal de un árbol: g = π/4 · (DAP/100)², en m²." to t(
        en = "Basal area of one tree: g = π/4 · (DBH/100)², in m².",
        pt = "Área basal de uma árvore: g = π/4 · (DAP/100)², em m²."
    ),
    "Sin asignar nada, se usa el modelo automático según el grupo botánico, y la tarjeta te dice cuál es con su fórmula." to t(
        en = "With nothing assigned, the automatic model for the botanical group is used, and the card tells you which one it is, with its formula.",
        pt = "Sem atribuir nada, usa-se o modelo automático conforme o grupo botânico, e o cartão diz-lhe qual é, com a sua fórmula."
    ),
    "Cada foto que tomas aquí guarda dentro sus coordenadas, la fecha y la precisión GPS del momento. No es una foto con una nota al lado: la posición va escrita en el archivo, así que viaja con él aunque lo copies, lo envíes por correo o lo abras dentro de un año." to t(
        en = "Every photo you take here stores its coordinates, the date and the GPS accuracy of the moment inside it. It is not a photo with a note beside it: the position is written into the file, so it travels with it even if you copy it, email it or open it a year from now.",
        pt = "Cada foto que tira aqui guarda dentro as suas coordenadas, a data e a precisão do GPS do momento. Não é uma foto com uma nota ao lado: a posição vai escrita no ficheiro, por isso viaja com ele mesmo que o copie, o envie por correio ou o abra daqui a um ano."
    ),
    "Cómo se toma" to t(
        en = "How to take it",
        pt = "Como se tira"
    ),
    "Espera a que la precisión del GPS baje antes de disparar: la foto se queda con la que hubiera en ese instante." to t(
        en = "Wait for the GPS accuracy to drop before shooting: the photo keeps whatever accuracy there was at that instant.",
        pt = "Espere que a precisão do GPS desça antes de disparar: a foto fica com a que houvesse nesse instante."
    ),
    "Si no hay señal todavía, la aplicación te lo dice en vez de escribir una coordenada inventada." to t(
        en = "If there is no signal yet, the app tells you instead of writing a made-up coordinate.",
        pt = "Se ainda não houver sinal, a aplicação diz-lho em vez de escrever uma coordenada inventada."
    ),
    "Puedes escribir una descripción; se guarda junto a la foto y sale en la exportación." to t(
        en = "You can write a description; it is stored with the photo and appears in the export.",
        pt = "Pode escrever uma descrição; fica guardada junto à foto e sai na exportação."
    ),
    "Dónde quedan" to t(
        en = "Where they end up",
        pt = "Onde ficam"
    ),
    "En la galería del proyecto activo, no en el carrete del teléfono." to t(
        en = "In the active project's gallery, not in the phone's camera roll.",
        pt = "Na galeria do projeto ativo, não no rolo da câmara do telemóvel."
    ),
    "Se exportan con el proyecto y también sueltas desde Archivos." to t(
        en = "They are exported with the project and also on their own from Files.",
        pt = "São exportadas com o projeto e também soltas a partir de Ficheiros."
    ),
    "El respaldo ZIP del proyecto se las lleva con sus coordenadas." to t(
        en = "The project's ZIP backup takes them along with their coordinates.",
        pt = "A cópia de segurança ZIP do projeto leva-as com as suas coordenadas."
    ),
    "Ver los puntos de las fotos en ArcGIS" to t(
        en = "Seeing the photo points in ArcGIS",
        pt = "Ver os pontos das fotos no ArcGIS"
    ),
    "No hace falta ningún archivo aparte ni convertir nada: la coordenada ya está dentro de cada foto. ArcGIS las lee y las convierte en una capa de puntos." to t(
        en = "No separate file and no conversion are needed: the coordinate is already inside each photo. ArcGIS reads them and turns them into a point layer.",
        pt = "Não é preciso nenhum ficheiro à parte nem converter nada: a coordenada já está dentro de cada foto. O ArcGIS lê-as e converte-as numa camada de pontos."
    ),
    "Abre ArcGIS Pro con tu proyecto." to t(
        en = "Open ArcGIS Pro with your project.",
        pt = "Abra o ArcGIS Pro com o seu projeto."
    ),
    "Ve a Herramientas de administración de datos." to t(
        en = "Go to Data Management Tools.",
        pt = "Vá a Data Management Tools (ferramentas de gestão de dados)."
    ),
    "Entra en Fotos." to t(
        en = "Open Photos.",
        pt = "Entre em Photos (fotos)."
    ),
    "Elige «Añadir puntos de las fotos» (GeoTagged Photos To Points)." to t(
        en = "Choose «GeoTagged Photos To Points».",
        pt = "Escolha «GeoTagged Photos To Points» (adicionar pontos das fotos)."
    ),
    "Selecciona la carpeta donde exportaste las fotos y ejecuta." to t(
        en = "Select the folder where you exported the photos and run it.",
        pt = "Selecione a pasta para onde exportou as fotos e execute."
    ),
    "Sale una capa de puntos, uno por foto, con la ruta del archivo en la tabla: al pulsar un punto se abre su foto." to t(
        en = "You get a point layer, one per photo, with the file path in the table: clicking a point opens its photo.",
        pt = "Sai uma camada de pontos, um por foto, com o caminho do ficheiro na tabela: ao clicar num ponto abre-se a sua foto."
    ),
    "Para qué se usa esto en un expediente" to t(
        en = "What this is for in a case file",
        pt = "Para que serve isto num processo"
    ),
    "Probar que se estuvo en el sitio y cuándo." to t(
        en = "Proving you were on site, and when.",
        pt = "Provar que se esteve no local e quando."
    ),
    "Documentar daños, plagas, linderos y obras con su ubicación exacta." to t(
        en = "Documenting damage, pests, boundaries and works with their exact location.",
        pt = "Documentar danos, pragas, limites e obras com a sua localização exata."
    ),
    "Acompañar un plan de manejo con evidencia que un auditor puede situar en el mapa." to t(
        en = "Backing a management plan with evidence an auditor can place on the map.",
        pt = "Acompanhar um plano de gestão com prova que um auditor pode situar no mapa."
    ),

    // ── Premuestreo ──
    "El premuestreo NO es el inventario: es lo que se hace ANTES para saber cuántas parcelas hará falta levantar. Se mide una muestra pequeña, se mira cuánto varía el monte de una parcela a otra, y de ahí sale el número de parcelas que se necesitan para cerrar con el error que te has propuesto." to t(
        en = "Pre-sampling is NOT the inventory: it is what you do BEFORE, to find out how many plots you will need. You measure a small sample, look at how much the forest varies from plot to plot, and out of that comes the number of plots needed to close with the error you set yourself.",
        pt = "A pré-amostragem NÃO é o inventário: é o que se faz ANTES para saber quantas parcelas será preciso levantar. Mede-se uma amostra pequena, vê-se quanto varia o povoamento de uma parcela para outra, e daí sai o número de parcelas necessárias para fechar com o erro que se propôs."
    ),

    "Cuántas parcelas de premuestreo levantar" to t(
        en = "How many pre-sampling plots to lay out",
        pt = "Quantas parcelas de pré-amostragem levantar"
    ),
    "Entre 8 y 15 suele bastar para estimar el CV con sentido." to t(
        en = "Between 8 and 15 is usually enough to estimate the CV meaningfully.",
        pt = "Entre 8 e 15 costuma bastar para estimar o CV com sentido."
    ),
    "Con menos de 5, el CV es tan inestable que el número de parcelas que salga puede equivocarse al doble." to t(
        en = "With fewer than 5, the CV is so unstable that the resulting plot count can be off by a factor of two.",
        pt = "Com menos de 5, o CV é tão instável que o número de parcelas que sair pode enganar-se para o dobro."
    ),
    "Repártelas por el rodal, no todas juntas: si caen en la misma ladera, el CV sale bajo y te promete menos trabajo del que hay." to t(
        en = "Spread them over the stand, not all together: if they fall on the same hillside the CV comes out low and promises you less work than there really is.",
        pt = "Distribua-as pelo talhão, não todas juntas: se caírem na mesma encosta, o CV sai baixo e promete-lhe menos trabalho do que há."
    ),

    "Llena la boleta del sitio: sitio, sendero, municipio, técnico, fecha y datum. Se copia a todas las parcelas." to t(
        en = "Fill in the site sheet: site, trail, municipality, surveyor, date and datum. It is copied to every plot.",
        pt = "Preencha a ficha do local: local, trilho, município, técnico, data e datum. É copiada para todas as parcelas."
    ),
    "Elige la especie y la ecuación ANTES de capturar. De ahí sale el volumen; elegirla después obliga al programa a suponer una mientras tanto." to t(
        en = "Choose the species and the equation BEFORE capturing. The volume comes from there; choosing it afterwards forces the program to assume one in the meantime.",
        pt = "Escolha a espécie e a equação ANTES de capturar. É daí que sai o volume; escolhê-la depois obriga o programa a supor uma entretanto."
    ),
    "Levanta las parcelas de premuestreo y captura sus árboles." to t(
        en = "Lay out the pre-sampling plots and capture their trees.",
        pt = "Levante as parcelas de pré-amostragem e capture as suas árvores."
    ),
    "Fija el error objetivo (lo corriente es 10 % o 15 %) y la t de Student." to t(
        en = "Set the target error (10 % or 15 % is usual) and Student's t.",
        pt = "Fixe o erro objetivo (o corrente é 10 % ou 15 %) e o t de Student."
    ),
    "Escribe el área efectiva de cada estrato: sin ella no hay expansión a hectáreas." to t(
        en = "Enter the effective area of each stratum: without it there is no expansion to hectares.",
        pt = "Escreva a área efetiva de cada estrato: sem ela não há expansão para hectares."
    ),
    "Calcula. El resultado te dice cuántas parcelas faltan." to t(
        en = "Compute. The result tells you how many plots are still missing.",
        pt = "Calcule. O resultado diz-lhe quantas parcelas faltam."
    ),

    "La matemática, en una línea cada una" to t(
        en = "The mathematics, one line each",
        pt = "A matemática, uma linha cada uma"
    ),
    "No hace falta creérselo: esto es lo que hace el programa con tus parcelas." to t(
        en = "You do not have to take it on trust: this is what the program does with your plots.",
        pt = "Não é preciso acreditar: isto é o que o programa faz com as suas parcelas."
    ),

    "Media: el volumen medio por parcela, x̄ = Σxᵢ / n." to t(
        en = "Mean: the average volume per plot, x̄ = Σxᵢ / n.",
        pt = "Média: o volume médio por parcela, x̄ = Σxᵢ / n."
    ),
    "Desviación típica: cuánto se aparta cada parcela de esa media, s = √(Σ(xᵢ − x̄)² / (n − 1))." to t(
        en = "Standard deviation: how far each plot departs from that mean, s = √(Σ(xᵢ − x̄)² / (n − 1)).",
        pt = "Desvio-padrão: quanto se afasta cada parcela dessa média, s = √(Σ(xᵢ − x̄)² / (n − 1))."
    ),
    "Coeficiente de variación: CV % = s / x̄ × 100. Es la variabilidad relativa, y no depende de las unidades." to t(
        en = "Coefficient of variation: CV % = s / x̄ × 100. It is the relative variability, and it does not depend on the units.",
        pt = "Coeficiente de variação: CV % = s / x̄ × 100. É a variabilidade relativa, e não depende das unidades."
    ),
    "Error de muestreo: E % = t · CV / √n. Baja con la raíz de n, no con n: para partir el error por dos hacen falta CUATRO veces más parcelas." to t(
        en = "Sampling error: E % = t · CV / √n. It falls with the square root of n, not with n: to halve the error you need FOUR times as many plots.",
        pt = "Erro de amostragem: E % = t · CV / √n. Baixa com a raiz de n, não com n: para partir o erro ao meio são precisas QUATRO vezes mais parcelas."
    ),
    "Parcelas necesarias: n = (t · CV / E_objetivo)². Es la fórmula anterior despejada." to t(
        en = "Plots needed: n = (t · CV / E_target)². It is the previous formula solved for n.",
        pt = "Parcelas necessárias: n = (t · CV / E_objetivo)². É a fórmula anterior resolvida."
    ),
    "Corrección por población finita: cuando las parcelas cubren una parte apreciable del rodal, se aplica y baja n. Muestrear medio monte no exige lo mismo que muestrear una millonésima." to t(
        en = "Finite population correction: when the plots cover an appreciable share of the stand it applies and lowers n. Sampling half a forest does not demand the same as sampling a millionth of one.",
        pt = "Correção para população finita: quando as parcelas cobrem uma parte apreciável do talhão, aplica-se e baixa n. Amostrar meio povoamento não exige o mesmo que amostrar um milionésimo."
    ),

    "La t de Student: qué poner" to t(
        en = "Student's t: what to enter",
        pt = "O t de Student: o que pôr"
    ),
    "Es el multiplicador que fija la confianza del intervalo. Con pocas parcelas hay que ser más prudente, y por eso vale más." to t(
        en = "It is the multiplier that sets the confidence of the interval. With few plots you have to be more cautious, which is why it is larger.",
        pt = "É o multiplicador que fixa a confiança do intervalo. Com poucas parcelas há que ser mais prudente, e por isso vale mais."
    ),
    "Al 95 % de confianza, que es lo corriente en planes de manejo." to t(
        en = "At 95 % confidence, which is what management plans normally use.",
        pt = "A 95 % de confiança, que é o corrente em planos de gestão."
    ),
    "Con 5 parcelas, t ≈ 2,78. Con 10, t ≈ 2,26. Con 20, t ≈ 2,09. Con 30 o más, t ≈ 2,04 y ya casi no baja." to t(
        en = "With 5 plots, t ≈ 2.78. With 10, t ≈ 2.26. With 20, t ≈ 2.09. With 30 or more, t ≈ 2.04 and it hardly falls any further.",
        pt = "Com 5 parcelas, t ≈ 2,78. Com 10, t ≈ 2,26. Com 20, t ≈ 2,09. Com 30 ou mais, t ≈ 2,04 e já quase não desce."
    ),
    "Poner 2 sin más es una aproximación aceptable a partir de unas 30 parcelas; con menos, se queda corto y el error real es mayor del que dice." to t(
        en = "Just entering 2 is an acceptable approximation from about 30 plots upwards; with fewer it falls short and the real error is larger than stated.",
        pt = "Pôr 2 sem mais é uma aproximação aceitável a partir de umas 30 parcelas; com menos, fica curto e o erro real é maior do que o indicado."
    ),

    "Qué significa cada número del resultado" to t(
        en = "What each number in the result means",
        pt = "O que significa cada número do resultado"
    ),

    "Coeficiente de variación: cuánto se parecen las parcelas entre sí. Monte irregular = CV alto = más parcelas. Un CV del 30 % es normal en plantación; del 80 % en bosque natural." to t(
        en = "Coefficient of variation: how alike the plots are. Uneven forest = high CV = more plots. A CV of 30 % is normal in a plantation; 80 % in natural forest.",
        pt = "Coeficiente de variação: quanto se parecem as parcelas entre si. Povoamento irregular = CV alto = mais parcelas. Um CV de 30 % é normal em plantação; de 80 % em floresta natural."
    ),
    "Error de muestreo: lo que te estás equivocando con las parcelas que ya tienes." to t(
        en = "Sampling error: how far off you are with the plots you already have.",
        pt = "Erro de amostragem: o quanto se está a enganar com as parcelas que já tem."
    ),
    "Parcelas necesarias: cuántas hacen falta EN TOTAL, no cuántas faltan." to t(
        en = "Plots needed: how many are needed IN TOTAL, not how many are missing.",
        pt = "Parcelas necessárias: quantas são precisas NO TOTAL, não quantas faltam."
    ),
    "Si sale menos de las que ya levantaste, ya terminaste: el premuestreo se convirtió en el inventario." to t(
        en = "If it comes out lower than what you already laid out, you are done: the pre-sampling became the inventory.",
        pt = "Se sair menos do que as que já levantou, terminou: a pré-amostragem passou a ser o inventário."
    ),

    "Errores que salen caros" to t(
        en = "Mistakes that cost you",
        pt = "Erros que saem caros"
    ),
    "Mezclar dos ecuaciones de volumen en el mismo premuestreo: el programa se niega a exportar así, y hace bien." to t(
        en = "Mixing two volume equations in the same pre-sampling: the program refuses to export like that, and rightly so.",
        pt = "Misturar duas equações de volume na mesma pré-amostragem: o programa recusa-se a exportar assim, e faz bem."
    ),
    "Olvidar el área del estrato: los totales por hectárea salen sin sentido." to t(
        en = "Forgetting the stratum area: the per-hectare totals come out meaningless.",
        pt = "Esquecer a área do estrato: os totais por hectare saem sem sentido."
    ),
    "Poner un error objetivo muy bajo sin mirar: bajar del 10 % puede multiplicar las parcelas por cuatro." to t(
        en = "Setting a very low target error without thinking: going below 10 % can multiply the plots by four.",
        pt = "Pôr um erro objetivo muito baixo sem pensar: descer dos 10 % pode multiplicar as parcelas por quatro."
    ),

    "«Guardar» conserva una copia con nombre; puedes tener varios premuestreos en el mismo proyecto." to t(
        en = "«Save» keeps a named copy; you can have several pre-samplings in the same project.",
        pt = "«Guardar» conserva uma cópia com nome; pode ter várias pré-amostragens no mesmo projeto."
    ),
    "Desde la lista de guardados puedes exportar sin abrir, para no mover el que estás capturando." to t(
        en = "From the saved list you can export without opening, so you do not disturb the one you are capturing.",
        pt = "A partir da lista de guardados pode exportar sem abrir, para não mexer no que está a capturar."
    ),

    // ── Inventario de parcelas circulares ──
    "Inventario de área fija con parcelas circulares, árbol por árbol y con la especie de cada uno. Da existencias y volumen, pero también lo que un proyecto de biodiversidad necesita: índice de valor de importancia, riqueza, Shannon, Simpson y estructura por clases diamétricas." to t(
        en = "Fixed-area inventory with circular plots, tree by tree and with the species of each one. It gives stocking and volume, but also what a biodiversity project needs: importance value index, richness, Shannon, Simpson and diameter-class structure.",
        pt = "Inventário de área fixa com parcelas circulares, árvore a árvore e com a espécie de cada uma. Dá existências e volume, mas também o que um projeto de biodiversidade precisa: índice de valor de importância, riqueza, Shannon, Simpson e estrutura por classes diamétricas."
    ),

    "La geometría se define una sola vez" to t(
        en = "The geometry is defined only once",
        pt = "A geometria define-se uma só vez"
    ),
    "Se entra el radio o el área, y la otra se deriva. Nunca las dos a mano: es como aparecen factores de expansión que no cuadran." to t(
        en = "You enter the radius or the area, and the other is derived. Never both by hand: that is how expansion factors that do not add up appear.",
        pt = "Introduz-se o raio ou a área, e a outra deriva-se. Nunca as duas à mão: é assim que aparecem fatores de expansão que não batem certo."
    ),
    "Todas las parcelas comparten esa misma geometría, y por eso el área muestreada es exacta." to t(
        en = "All plots share that same geometry, and that is why the sampled area is exact.",
        pt = "Todas as parcelas partilham essa mesma geometria, e por isso a área amostrada é exata."
    ),
    "El factor de expansión a hectárea sale de ahí, no de un número escrito aparte." to t(
        en = "The per-hectare expansion factor comes from there, not from a number typed separately.",
        pt = "O fator de expansão para hectare sai daí, não de um número escrito à parte."
    ),
    "Diseño: geometría, identificación del sitio y sistema de coordenadas." to t(
        en = "Design: geometry, site identification and coordinate system.",
        pt = "Desenho: geometria, identificação do local e sistema de coordenadas."
    ),
    "Parcelas: añade cada parcela con su centro. El centro se puede tomar del GPS." to t(
        en = "Plots: add each plot with its centre. The centre can be taken from the GPS.",
        pt = "Parcelas: acrescente cada parcela com o seu centro. O centro pode ser tomado do GPS."
    ),
    "Árboles: captura DAP, altura y ESPECIE de cada árbol dentro de la parcela." to t(
        en = "Trees: capture DBH, height and SPECIES of every tree inside the plot.",
        pt = "Árvores: capture DAP, altura e ESPÉCIE de cada árvore dentro da parcela."
    ),
    "Resultados: calcula. Si falta algo, te dice qué y dónde." to t(
        en = "Results: compute. If something is missing, it tells you what and where.",
        pt = "Resultados: calcule. Se faltar alguma coisa, diz-lhe o quê e onde."
    ),

    "La especie no es opcional aquí" to t(
        en = "Species is not optional here",
        pt = "A espécie não é opcional aqui"
    ),
    "Sin especie no hay IVI, ni riqueza, ni diversidad, que es la mitad de lo que este módulo produce. Usa el catálogo con buscador; si la especie no está, escríbela a mano en vez de anotar otra parecida. Una especie mal anotada no se puede arreglar después: no hay forma de saber cuál era." to t(
        en = "Without species there is no IVI, no richness and no diversity, which is half of what this module produces. Use the searchable catalogue; if the species is not there, type it by hand instead of recording a similar one. A wrongly recorded species cannot be fixed afterwards: there is no way to know which one it was.",
        pt = "Sem espécie não há IVI, nem riqueza, nem diversidade, que é metade do que este módulo produz. Use o catálogo com pesquisa; se a espécie não estiver lá, escreva-a à mão em vez de anotar outra parecida. Uma espécie mal anotada não se pode corrigir depois: não há forma de saber qual era."
    ),

    "Factor de expansión: FE = 10.000 / área de parcela en m². Con parcelas de 500 m², cada árbol representa 20 por hectárea." to t(
        en = "Expansion factor: EF = 10,000 / plot area in m². With 500 m² plots, each tree stands for 20 per hectare.",
        pt = "Fator de expansão: FE = 10.000 / área da parcela em m². Com parcelas de 500 m², cada árvore representa 20 por hectare."
    ),
    "Área basal por hectárea: Σg × FE / número de parcelas." to t(
        en = "Basal area per hectare: Σg × EF / number of plots.",
        pt = "Área basal por hectare: Σg × FE / número de parcelas."
    ),
    "Densidad: número de árboles × FE / número de parcelas." to t(
        en = "Density: number of trees × EF / number of plots.",
        pt = "Densidade: número de árvores × FE / número de parcelas."
    ),
    "Volumen por hectárea: igual, con el volumen de cada árbol en vez de su área basal." to t(
        en = "Volume per hectare: the same, with each tree's volume instead of its basal area.",
        pt = "Volume por hectare: igual, com o volume de cada árvore em vez da sua área basal."
    ),
    "IVI: índice de valor de importancia" to t(
        en = "IVI: importance value index",
        pt = "IVI: índice de valor de importância"
    ),
    "Dice qué especies MANDAN en el rodal, y no solo cuáles son más numerosas. Suma tres cosas y por eso va de 0 a 300." to t(
        en = "It says which species RULE the stand, not just which are most numerous. It adds three things together, which is why it runs from 0 to 300.",
        pt = "Diz que espécies MANDAM no talhão, e não só quais são mais numerosas. Soma três coisas e por isso vai de 0 a 300."
    ),
    "Abundancia relativa: qué parte de los árboles son de esa especie." to t(
        en = "Relative abundance: what share of the trees belong to that species.",
        pt = "Abundância relativa: que parte das árvores são dessa espécie."
    ),
    "Dominancia relativa: qué parte del área basal ocupa. Es la que distingue a diez arbolitos de un árbol grande." to t(
        en = "Relative dominance: what share of the basal area it takes up. This is the one that tells ten saplings apart from one big tree.",
        pt = "Dominância relativa: que parte da área basal ocupa. É a que distingue dez arvorezinhas de uma árvore grande."
    ),
    "Frecuencia relativa: en qué parte de las parcelas aparece. Es la que distingue una especie repartida de una amontonada en un rincón." to t(
        en = "Relative frequency: in what share of the plots it appears. This is the one that tells a well-spread species apart from one heaped in a corner.",
        pt = "Frequência relativa: em que parte das parcelas aparece. É a que distingue uma espécie espalhada de uma amontoada num canto."
    ),
    "IVI = abundancia + dominancia + frecuencia relativas. Una especie con IVI 150 de 300 domina el rodal ella sola." to t(
        en = "IVI = relative abundance + dominance + frequency. A species with an IVI of 150 out of 300 dominates the stand on its own.",
        pt = "IVI = abundância + dominância + frequência relativas. Uma espécie com IVI 150 de 300 domina o talhão sozinha."
    ),

    "Los índices de diversidad" to t(
        en = "The diversity indices",
        pt = "Os índices de diversidade"
    ),
    "Riqueza (S): cuántas especies distintas hay. La cuenta más simple, y la que más depende del esfuerzo de muestreo." to t(
        en = "Richness (S): how many different species there are. The simplest count, and the one that depends most on sampling effort.",
        pt = "Riqueza (S): quantas espécies distintas há. A contagem mais simples, e a que mais depende do esforço de amostragem."
    ),
    "Shannon (H'): H' = −Σ pᵢ · ln pᵢ. Sube con la riqueza Y con lo repartidas que estén. Valores de 1,5 a 3,5 son lo corriente; por encima de 3 es un bosque muy diverso." to t(
        en = "Shannon (H'): H' = −Σ pᵢ · ln pᵢ. It rises with richness AND with how evenly spread they are. Values from 1.5 to 3.5 are usual; above 3 is a very diverse forest.",
        pt = "Shannon (H'): H' = −Σ pᵢ · ln pᵢ. Sobe com a riqueza E com o quão repartidas estão. Valores de 1,5 a 3,5 são o corrente; acima de 3 é uma floresta muito diversa."
    ),
    "Simpson (1−D): 1 − Σ pᵢ². Es la probabilidad de que dos árboles tomados al azar sean de especies distintas. Va de 0 a 1 y pesa más las especies dominantes." to t(
        en = "Simpson (1−D): 1 − Σ pᵢ². It is the probability that two trees taken at random belong to different species. It runs from 0 to 1 and weighs the dominant species more.",
        pt = "Simpson (1−D): 1 − Σ pᵢ². É a probabilidade de duas árvores tomadas ao acaso serem de espécies diferentes. Vai de 0 a 1 e pesa mais as espécies dominantes."
    ),
    "Pielou (J'): J' = H' / ln S. Es la EQUIDAD: 1 significa que todas las especies están igual de representadas; cerca de 0, que una domina y las demás son testimoniales." to t(
        en = "Pielou (J'): J' = H' / ln S. It is EVENNESS: 1 means every species is equally represented; close to 0 means one dominates and the rest are token.",
        pt = "Pielou (J'): J' = H' / ln S. É a EQUITABILIDADE: 1 significa que todas as espécies estão igualmente representadas; perto de 0, que uma domina e as outras são residuais."
    ),

    "Puedes asignar una del catálogo regional o escribir la tuya." to t(
        en = "You can assign one from the regional catalogue or write your own.",
        pt = "Pode atribuir uma do catálogo regional ou escrever a sua."
    ),
    "Se puede asignar por especie: en un inventario multiespecie cada una puede llevar la suya." to t(
        en = "It can be assigned per species: in a multi-species inventory each one can carry its own.",
        pt = "Pode atribuir-se por espécie: num inventário multiespécie cada uma pode levar a sua."
    ),
    "La ecuación se sella en cada árbol, así que el volumen del Excel es reproducible aunque mañana cambie el catálogo." to t(
        en = "The equation is sealed into each tree, so the volume in the Excel file is reproducible even if the catalogue changes tomorrow.",
        pt = "A equação fica selada em cada árvore, por isso o volume do Excel é reproduzível mesmo que amanhã o catálogo mude."
    ),
    "El módulo también calcula el error de muestreo del inventario terminado, con la misma matemática del premuestreo. Sirve para saber si el resultado que vas a firmar tiene la precisión que se te exigió, y no solo si el número parece razonable." to t(
        en = "The module also computes the sampling error of the finished inventory, with the same mathematics as the pre-sampling. It tells you whether the result you are about to sign has the precision you were required to reach, and not just whether the number looks reasonable.",
        pt = "O módulo também calcula o erro de amostragem do inventário terminado, com a mesma matemática da pré-amostragem. Serve para saber se o resultado que vai assinar tem a precisão que lhe foi exigida, e não apenas se o número parece razoável."
    ),

    // ── Inventario de parcelas cuadradas ──
    "Inventario multiespecie de área fija con parcelas cuadradas. Da existencias, área basal, volumen, IVI, diversidad y estructura por clases diamétricas. Es el diseño que se usa cuando el terreno se replantea con cinta y no con radio." to t(
        en = "Fixed-area multi-species inventory with square plots. It gives stocking, basal area, volume, IVI, diversity and diameter-class structure. This is the design you use when the ground is set out with tape rather than with a radius.",
        pt = "Inventário multiespécie de área fixa com parcelas quadradas. Dá existências, área basal, volume, IVI, diversidade e estrutura por classes diamétricas. É o desenho que se usa quando o terreno se implanta com fita e não com raio."
    ),

    "Cuadrada o circular: cuándo cada una" to t(
        en = "Square or circular: when to use each",
        pt = "Quadrada ou circular: quando cada uma"
    ),
    "Cuadrada: se replantea con cinta y jalones, y los lados sirven de referencia para decidir si un árbol del borde entra o no. Es la que se usa cuando hay que dividir en subparcelas." to t(
        en = "Square: set out with tape and ranging poles, and the sides give you a reference for deciding whether a borderline tree is in or out. This is the one to use when you need to split into subplots.",
        pt = "Quadrada: implanta-se com fita e balizas, e os lados servem de referência para decidir se uma árvore de bordadura entra ou não. É a que se usa quando é preciso dividir em subparcelas."
    ),
    "Circular: se replantea con una sola cuerda desde el centro, más rápida en terreno cerrado, pero el borde es más difícil de juzgar." to t(
        en = "Circular: set out with a single rope from the centre, faster in dense ground, but the edge is harder to judge.",
        pt = "Circular: implanta-se com uma só corda a partir do centro, mais rápida em terreno fechado, mas a bordadura é mais difícil de julgar."
    ),
    "Con la misma superficie, la cuadrada tiene MÁS perímetro que la circular, así que hay más árboles de borde que decidir. A cambio, replantearla es más objetivo." to t(
        en = "For the same area, the square has MORE perimeter than the circle, so there are more borderline trees to decide on. In exchange, setting it out is more objective.",
        pt = "Para a mesma superfície, a quadrada tem MAIS perímetro do que a circular, por isso há mais árvores de bordadura a decidir. Em troca, implantá-la é mais objetivo."
    ),

    "Los cuatro pasos del diseño" to t(
        en = "The four steps of the design",
        pt = "Os quatro passos do desenho"
    ),
    "Objetivo: qué resultados quieres priorizar. Ambos se calculan igual; solo cambia el orden en que se presentan." to t(
        en = "Objective: which results you want to put first. Both are computed the same way; only the order they are presented in changes.",
        pt = "Objetivo: que resultados quer priorizar. Ambos se calculam igual; só muda a ordem em que são apresentados."
    ),
    "Tamaño de parcela: entra el ÁREA en m² o el LADO en metros. La otra se deriva sola." to t(
        en = "Plot size: enter the AREA in m² or the SIDE in metres. The other is derived on its own.",
        pt = "Tamanho da parcela: introduza a ÁREA em m² ou o LADO em metros. A outra deriva-se sozinha."
    ),
    "Subparcelas: opcional. Si las usas, el lado tiene que repartir la parcela en celdas iguales." to t(
        en = "Subplots: optional. If you use them, the side has to split the plot side into equal cells.",
        pt = "Subparcelas: opcional. Se as usar, o lado tem de repartir o lado da parcela em células iguais."
    ),
    "Sistema de coordenadas: WGS84 o la zona UTM y el hemisferio exactos." to t(
        en = "Coordinate system: WGS84, or the exact UTM zone and hemisphere.",
        pt = "Sistema de coordenadas: WGS84 ou a zona UTM e o hemisfério exatos."
    ),

    "Qué lado de subparcela entra" to t(
        en = "Which subplot side is accepted",
        pt = "Que lado de subparcela é aceite"
    ),
    "El lado tiene que repartir la parcela en un número entero de celdas iguales. Una parcela de 20 m se puede dividir en subparcelas de 10, de 6,67, de 5 o de 4 metros; con 6 m no, porque quedaría una franja de 2 m sin cubrir, el área muestreada dejaría de ser la del diseño y todo lo que se expande a hectárea saldría mal." to t(
        en = "The side has to split the plot into a whole number of equal cells. A 20 m plot can be divided into subplots of 10, 6.67, 5 or 4 metres; with 6 m it cannot, because a 2 m strip would be left uncovered, the sampled area would stop being the one in the design, and everything expanded to the hectare would come out wrong.",
        pt = "O lado tem de repartir a parcela num número inteiro de células iguais. Uma parcela de 20 m pode dividir-se em subparcelas de 10, de 6,67, de 5 ou de 4 metros; com 6 m não, porque ficaria uma faixa de 2 m por cobrir, a área amostrada deixaria de ser a do desenho e tudo o que se expande para hectare sairia mal."
    ),
    "Escribe con uno o dos decimales sin miedo: 6,67 entra, y la aplicación usa el 6,667 exacto y te dice que lo ajustó." to t(
        en = "Type one or two decimals without worrying: 6.67 is accepted, and the app uses the exact 6.667 and tells you it adjusted it.",
        pt = "Escreva com uma ou duas casas decimais sem receio: 6,67 entra, e a aplicação usa o 6,667 exato e diz-lhe que o ajustou."
    ),
    "Lado 20 m → 10 (2×2), 6,67 (3×3), 5 (4×4), 4 (5×5), 2 (10×10)." to t(
        en = "Side 20 m → 10 (2×2), 6.67 (3×3), 5 (4×4), 4 (5×5), 2 (10×10).",
        pt = "Lado de 20 m → 10 (2×2), 6,67 (3×3), 5 (4×4), 4 (5×5), 2 (10×10)."
    ),
    "Lado 25 m → 12,5 (2×2), 8,33 (3×3), 6,25 (4×4), 5 (5×5)." to t(
        en = "Side 25 m → 12.5 (2×2), 8.33 (3×3), 6.25 (4×4), 5 (5×5).",
        pt = "Lado de 25 m → 12,5 (2×2), 8,33 (3×3), 6,25 (4×4), 5 (5×5)."
    ),
    "Si no cuadra, la pantalla te propone los lados más cercanos que sí cierran." to t(
        en = "If it does not work out, the screen suggests the nearest sides that do close.",
        pt = "Se não bater certo, o ecrã propõe-lhe os lados mais próximos que fecham."
    ),

    "El árbol del borde" to t(
        en = "The borderline tree",
        pt = "A árvore de bordadura"
    ),
    "La regla que se use tiene que ser la MISMA en todas las parcelas, y hay que dejarla escrita. Lo corriente es: entra si el CENTRO del fuste a 1,30 m cae dentro del lado. Cambiar de criterio a mitad de inventario sesga el área basal sin que nada lo delate después." to t(
        en = "Whatever rule you use has to be the SAME in every plot, and it has to be written down. The usual one is: it is in if the CENTRE of the stem at 1.30 m falls inside the side. Changing the criterion halfway through an inventory biases the basal area with nothing to give it away afterwards.",
        pt = "A regra que se use tem de ser a MESMA em todas as parcelas, e tem de ficar escrita. O corrente é: entra se o CENTRO do fuste a 1,30 m cair dentro do lado. Mudar de critério a meio do inventário enviesa a área basal sem que nada o denuncie depois."
    ),

    "Captura" to t(
        en = "Capture",
        pt = "Captura"
    ),
    "Añade la parcela con su esquina o centro georreferenciado." to t(
        en = "Add the plot with its georeferenced corner or centre.",
        pt = "Acrescente a parcela com o seu canto ou centro georreferenciado."
    ),
    "Captura cada árbol con DAP, altura y especie." to t(
        en = "Capture every tree with DBH, height and species.",
        pt = "Capture cada árvore com DAP, altura e espécie."
    ),
    "Si usas subparcelas, indica en cuál cae cada árbol." to t(
        en = "If you use subplots, say which one each tree falls in.",
        pt = "Se usar subparcelas, indique em qual cai cada árvore."
    ),
    "La altura se puede dejar sin medir en parte de los árboles: la curva altura-diámetro la estima para los que falten." to t(
        en = "Height can be left unmeasured on some of the trees: the height-diameter curve estimates it for the ones missing.",
        pt = "A altura pode ficar por medir em parte das árvores: a curva altura-diâmetro estima-a para as que faltem."
    ),

    "Factor de expansión: FE = 10.000 / área de parcela en m². Con parcelas de 400 m² (20 × 20), cada árbol representa 25 por hectárea." to t(
        en = "Expansion factor: EF = 10,000 / plot area in m². With 400 m² plots (20 × 20), each tree stands for 25 per hectare.",
        pt = "Fator de expansão: FE = 10.000 / área da parcela em m². Com parcelas de 400 m² (20 × 20), cada árvore representa 25 por hectare."
    ),
    "Área basal, densidad y volumen por hectárea salen de multiplicar por ese factor y dividir entre el número de parcelas." to t(
        en = "Basal area, density and volume per hectare come from multiplying by that factor and dividing by the number of plots.",
        pt = "Área basal, densidade e volume por hectare saem de multiplicar por esse fator e dividir pelo número de parcelas."
    ),
    "IVI = abundancia + dominancia + frecuencia relativas, de 0 a 300." to t(
        en = "IVI = relative abundance + dominance + frequency, from 0 to 300.",
        pt = "IVI = abundância + dominância + frequência relativas, de 0 a 300."
    ),
    "Shannon H' = −Σ pᵢ·ln pᵢ, Simpson 1−Σpᵢ², Pielou J' = H'/ln S." to t(
        en = "Shannon H' = −Σ pᵢ·ln pᵢ, Simpson 1−Σpᵢ², Pielou J' = H'/ln S.",
        pt = "Shannon H' = −Σ pᵢ·ln pᵢ, Simpson 1−Σpᵢ², Pielou J' = H'/ln S."
    ),

    "Puedes asignar una del catálogo regional, escribir la tuya, o pegar la que produjo el módulo de ahusamiento con tus propios árboles." to t(
        en = "You can assign one from the regional catalogue, write your own, or paste the one the taper module produced from your own trees.",
        pt = "Pode atribuir uma do catálogo regional, escrever a sua, ou colar a que o módulo de afilamento produziu com as suas próprias árvores."
    ),
    "Se puede asignar por especie." to t(
        en = "It can be assigned per species.",
        pt = "Pode atribuir-se por espécie."
    ),
    "El Excel que produce se puede volver a importar en la aplicación sin perder nada." to t(
        en = "The Excel file it produces can be imported back into the app without losing anything.",
        pt = "O Excel que produz pode voltar a ser importado na aplicação sem perder nada."
    ),

    // ── Cubicación de trozas ──
    "Madera YA cortada y apilada. Entra el diámetro y el largo de cada troza y sale su volumen. Es lo que se factura en el patio, en la báscula o en el camión. Para el árbol en pie está el otro módulo, Ahusamiento." to t(
        en = "Timber ALREADY felled and stacked. You enter the diameter and length of each log and out comes its volume. This is what gets invoiced at the yard, at the weighbridge or on the truck. For the standing tree there is the other module, Taper.",
        pt = "Madeira JÁ cortada e empilhada. Introduz-se o diâmetro e o comprimento de cada tora e sai o seu volume. É o que se fatura no parque, na báscula ou no camião. Para a árvore em pé existe o outro módulo, Afilamento."
    ),

    "Elige el método antes de medir" to t(
        en = "Choose the method before measuring",
        pt = "Escolha o método antes de medir"
    ),
    "El método decide QUÉ diámetros hay que tomar. Cambiarlo después obliga a volver a la pila." to t(
        en = "The method decides WHICH diameters you have to take. Changing it afterwards means going back to the stack.",
        pt = "O método decide QUE diâmetros é preciso tomar. Mudá-lo depois obriga a voltar à pilha."
    ),
    "Smalian — diámetro mayor y menor, más el largo. El más usado en patio." to t(
        en = "Smalian — large-end and small-end diameter, plus the length. The most used at the yard.",
        pt = "Smalian — diâmetro maior e menor, mais o comprimento. O mais usado no parque."
    ),
    "Huber — un solo diámetro, el del centro. Menos medidas, pero hay que llegar al centro de la troza." to t(
        en = "Huber — a single diameter, the mid-length one. Fewer measurements, but you have to reach the middle of the log.",
        pt = "Huber — um só diâmetro, o do centro. Menos medições, mas é preciso chegar ao centro da tora."
    ),
    "Newton-Simpson — mayor, centro y menor. El más exacto de los tres; también el que más trabajo cuesta." to t(
        en = "Newton-Simpson — large end, middle and small end. The most accurate of the three; also the most work.",
        pt = "Newton-Simpson — maior, centro e menor. O mais exato dos três; também o que mais trabalho dá."
    ),
    "Tronco de cono — mayor y menor, con la fórmula del cono truncado." to t(
        en = "Frustum of a cone — large end and small end, with the truncated cone formula.",
        pt = "Tronco de cone — maior e menor, com a fórmula do cone truncado."
    ),
    "Cilindro — un diámetro central; para trozas muy parejas." to t(
        en = "Cylinder — one central diameter; for very even logs.",
        pt = "Cilindro — um diâmetro central; para toras muito uniformes."
    ),
    "Cono — solo el diámetro mayor; para puntas." to t(
        en = "Cone — the large-end diameter only; for tops.",
        pt = "Cone — só o diâmetro maior; para pontas."
    ),
    "Fórmula personalizada — la tuya, escrita a mano." to t(
        en = "Custom formula — your own, written by hand.",
        pt = "Fórmula personalizada — a sua, escrita à mão."
    ),

    "Lotes" to t(
        en = "Batches",
        pt = "Lotes"
    ),
    "Cada lote es una jornada, un camión o una venta." to t(
        en = "Each batch is a day, a truck or a sale.",
        pt = "Cada lote é uma jornada, um camião ou uma venda."
    ),
    "Todas las trozas de un lote comparten método y unidades." to t(
        en = "All the logs in a batch share the method and the units.",
        pt = "Todas as toras de um lote partilham método e unidades."
    ),
    "El total del lote se actualiza mientras capturas." to t(
        en = "The batch total updates as you capture.",
        pt = "O total do lote atualiza-se enquanto captura."
    ),
    "Unidades: métrico (cm y m) o imperial (pulgadas y pies). Cámbialo antes de empezar." to t(
        en = "Units: metric (cm and m) or imperial (inches and feet). Change it before you start.",
        pt = "Unidades: métrico (cm e m) ou imperial (polegadas e pés). Mude antes de começar."
    ),

    "Los campos de cada troza" to t(
        en = "The fields of each log",
        pt = "Os campos de cada tora"
    ),
    "D1, DM y D2 son el diámetro mayor, el central y el menor. Solo se piden los que el método usa." to t(
        en = "D1, DM and D2 are the large-end, mid-length and small-end diameters. Only the ones the method uses are asked for.",
        pt = "D1, DM e D2 são o diâmetro maior, o central e o menor. Só se pedem os que o método usa."
    ),
    "Longitud es el largo de la troza." to t(
        en = "Length is the log's length.",
        pt = "Comprimento é o comprimento da tora."
    ),
    "Cantidad sirve para no teclear diez veces la misma troza: pon 10 y se cuentan las diez." to t(
        en = "Quantity saves you typing the same log ten times: enter 10 and all ten are counted.",
        pt = "Quantidade serve para não digitar dez vezes a mesma tora: ponha 10 e contam-se as dez."
    ),
    "Defecto % descuenta pudrición, rajaduras o corazón hueco. Sale en el volumen neto." to t(
        en = "Defect % deducts rot, splits or hollow heart. It shows in the net volume.",
        pt = "Defeito % desconta podridão, fendas ou coração oco. Aparece no volume líquido."
    ),
    "Mide los tres diámetros TODOS con corteza o TODOS sin corteza; mezclarlos mete un error de más del diez por ciento. Las reglas madereras piden el diámetro menor sin corteza." to t(
        en = "Measure the three diameters ALL over bark or ALL under bark; mixing them introduces an error of over ten per cent. The log rules ask for the small-end diameter under bark.",
        pt = "Meça os três diâmetros TODOS com casca ou TODOS sem casca; misturá-los introduz um erro de mais de dez por cento. As regras madeireiras pedem o diâmetro menor sem casca."
    ),

    "Volumen bruto y volumen neto" to t(
        en = "Gross volume and net volume",
        pt = "Volume bruto e volume líquido"
    ),
    "Bruto: el volumen sólido, antes de descontar el defecto." to t(
        en = "Gross: the solid volume, before deducting the defect.",
        pt = "Bruto: o volume sólido, antes de descontar o defeito."
    ),
    "Neto: bruto × (1 − defecto/100). Es el que se factura." to t(
        en = "Net: gross × (1 − defect/100). This is the one that gets invoiced.",
        pt = "Líquido: bruto × (1 − defeito/100). É o que se fatura."
    ),
    "Si tu fórmula personalizada ya usa DEF, no se descuenta dos veces." to t(
        en = "If your custom formula already uses DEF, it is not deducted twice.",
        pt = "Se a sua fórmula personalizada já usar DEF, não se desconta duas vezes."
    ),

    "Las reglas madereras no son conversiones" to t(
        en = "Log rules are not conversions",
        pt = "As regras madeireiras não são conversões"
    ),
    "Doyle, Scribner e International ⅟₄\" NO convierten metros cúbicos a pies tablares: ESTIMAN cuánta madera aserrada va a salir de esa troza, y por eso dan menos que el volumen sólido. Son tres reglas distintas y dan tres números distintos para la misma troza; usa la que exija tu comprador." to t(
        en = "Doyle, Scribner and International ⅟₄\" do NOT convert cubic metres into board feet: they ESTIMATE how much sawn timber that log will yield, which is why they give less than the solid volume. They are three different rules and give three different numbers for the same log; use the one your buyer requires.",
        pt = "Doyle, Scribner e International ⅟₄\" NÃO convertem metros cúbicos em pés-tábua: ESTIMAM quanta madeira serrada vai sair dessa tora, e por isso dão menos do que o volume sólido. São três regras diferentes e dão três números diferentes para a mesma tora; use a que o seu comprador exigir."
    ),
    "Doyle castiga mucho las trozas delgadas: por debajo de unos 15 cm da casi cero." to t(
        en = "Doyle penalises thin logs heavily: below about 15 cm it gives almost zero.",
        pt = "Doyle penaliza muito as toras finas: abaixo de uns 15 cm dá quase zero."
    ),
    "Scribner Decimal C redondea a decenas de pie tablar." to t(
        en = "Scribner Decimal C rounds to tens of board feet.",
        pt = "Scribner Decimal C arredonda a dezenas de pé-tábua."
    ),
    "International ⅟₄\" es la más cercana al rendimiento real de un aserradero moderno." to t(
        en = "International ⅟₄\" is the closest to the real yield of a modern sawmill.",
        pt = "International ⅟₄\" é a mais próxima do rendimento real de uma serração moderna."
    ),
    "«PT sólidos equivalentes» sí es una conversión directa del volumen, y no es lo mismo que las tres anteriores." to t(
        en = "«Equivalent solid board feet» IS a direct conversion of the volume, and is not the same as the three above.",
        pt = "«PT sólidos equivalentes» é sim uma conversão direta do volume, e não é o mesmo que as três anteriores."
    ),

    "Captura rápida en el patio" to t(
        en = "Fast capture at the yard",
        pt = "Captura rápida no parque"
    ),
    "Toca el campo y sale el teclado grande: se teclea con guantes y sin levantar la vista." to t(
        en = "Tap the field and the big keypad comes up: you can type with gloves on and without looking up.",
        pt = "Toque no campo e sai o teclado grande: escreve-se com luvas e sem levantar os olhos."
    ),
    "Cada troza muestra su volumen y la comparación entre Smalian, Huber y Newton, para que veas cuánto cambia según el método." to t(
        en = "Each log shows its volume and the comparison between Smalian, Huber and Newton, so you can see how much it changes with the method.",
        pt = "Cada tora mostra o seu volume e a comparação entre Smalian, Huber e Newton, para que veja quanto muda conforme o método."
    ),
    "El Excel exportado lleva el resumen del lote, las trozas una a una y la fórmula con la que se calculó." to t(
        en = "The exported Excel file carries the batch summary, the logs one by one and the formula used to compute them.",
        pt = "O Excel exportado leva o resumo do lote, as toras uma a uma e a fórmula com que foram calculadas."
    )
)

/**
 * Builds the Traduccion value for each list entry. Because it is a top-level private function,
 * only this file can call it. Callers name both parameters, so an English text and a Portuguese
 * text cannot swap places by position. The function adds no checks or changes of its own: it
 * passes the two strings to the Traduccion constructor under the same names. An empty or
 * untranslated string therefore goes through unchanged.
 */
private fun t(en: String, pt: String) = Traduccion(en = en, pt = pt)
