/*
 * Pairs each Spanish interface text of the map and GIS screens with a Traduccion that holds its
 * English and Portuguese forms. The list is built once, when the top-level value is first
 * initialized, and is grouped by screen area. The Spanish text is the key, so a key here must
 * match its source text character by character. Case counts, so "vacío" and "Vacío" are separate
 * entries. Each %s placeholder is positional, so every translation keeps the same count and order.
 * For example, "El área es %s veces más %s que %s" becomes "The area is %s times as %s as it is
 * %s", with three in the same order.
 */
package com.belleno.escritorio.cartostudio.ui

import com.talbetec.ui.Traduccion

/** Traducciones al inglés y al portugués de los textos del SIG, por su texto en español. */
val TRADUCCION_CARTOSTUDIO_SIG: List<Pair<String, Traduccion>> = listOf(
    // Tipos de capa
    "Límite o perímetro" to t("Boundary or perimeter", "Limite ou perímetro"),
    "Rodales o estratos" to t("Stands or strata", "Talhões ou estratos"),
    "Caminos y vías" to t("Roads and tracks", "Estradas e vias"),
    "Ríos y quebradas" to t("Rivers and streams", "Rios e córregos"),
    "Pendientes" to t("Slopes", "Declividades"),
    "Uso del suelo o cobertura" to t("Land use or land cover", "Uso do solo ou cobertura"),
    "Puntos de interés" to t("Points of interest", "Pontos de interesse"),
    "Otra capa" to t("Other layer", "Outra camada"),

    // Operadores del editor de condiciones
    "es igual a" to t("equals", "é igual a"),
    "es distinto de" to t("is different from", "é diferente de"),
    "es mayor que" to t("is greater than", "é maior que"),
    "es mayor o igual que" to t("is greater than or equal to", "é maior ou igual a"),
    "es menor que" to t("is less than", "é menor que"),
    "es menor o igual que" to t("is less than or equal to", "é menor ou igual a"),
    "empieza por" to t("starts with", "começa com"),
    "vacío" to t("empty", "vazio"),
    "está vacío" to t("is empty", "está vazio"),
    "con valor" to t("has a value", "com valor"),
    "tiene valor" to t("has a value", "tem valor"),
    "y" to t("and", "e"),
    "o" to t("or", "ou"),
    "Que cumplan todas" to t("Matching all", "Que cumpram todas"),
    "Que cumplan alguna" to t("Matching any", "Que cumpram alguma"),

    // Editor de condiciones: combinar con la selección y textos de ayuda
    "Añadir a lo elegido" to t("Add to the selection", "Adicionar à seleção"),
    "Quitar de lo elegido" to t("Remove from the selection", "Remover da seleção"),
    "Elegir solo estas" to t("Select only these", "Selecionar só estas"),
    "Quitar esta condición" to t("Remove this condition", "Remover esta condição"),
    "Añadir otra condición" to t("Add another condition", "Adicionar outra condição"),
    "Qué hacer con los que cumplen" to t("What to do with the matches", "O que fazer com os que cumprem"),
    "(nombre del elemento)" to t("(feature name)", "(nome do elemento)"),
    "Escribe al menos una condición." to t("Write at least one condition.", "Escreva pelo menos uma condição."),
    "Cumplen %s de %s elementos: %s" to t("%s of %s features match: %s", "Cumprem %s de %s elementos: %s"),
    "No hay capas con elementos en el mapa." to
            t("There are no layers with features in the map.", "Não há camadas com elementos no mapa."),

    // "Elegir por atributos" y la tabla por la selección
    "Elegir por atributos" to t("Select by attributes", "Selecionar por atributos"),
    "Elige los elementos por lo que dicen sus campos: los rodales de un estrato, las parcelas con más de cierto volumen, los caminos de un tipo." to
            t("Select features by what their fields say: the stands of one stratum, the plots above a certain volume, the roads of one type.",
                "Selecione os elementos pelo que dizem os seus campos: os talhões de um estrato, as parcelas com mais de certo volume, as estradas de um tipo."),
    "%s elemento(s) de «%s» cumplen %s." to
            t("%s feature(s) of «%s» match %s.", "%s elemento(s) de «%s» cumprem %s."),
    "Elegir filas por lo que dicen sus campos" to
            t("Select rows by what their fields say", "Selecionar linhas pelo que dizem os seus campos"),
    "selección" to t("selection", "seleção"),

    // Panel «Estadísticas de lo elegido»
    "Selección" to t("Selection", "Seleção"),
    "%s elemento(s) elegidos de «%s»." to t("%s feature(s) selected from «%s».", "%s elemento(s) selecionados de «%s»."),
    "No hay nada elegido." to t("Nothing is selected.", "Nada está selecionado."),
    "%s elemento(s) elegidos." to t("%s feature(s) selected.", "%s elemento(s) selecionados."),
    "%s elegido(s) en %s capa(s)" to t("%s selected in %s layer(s)", "%s selecionado(s) em %s camada(s)"),
    "Largo (m)" to t("Length (m)", "Comprimento (m)"),
    "Elige primero algunos elementos en el mapa." to
            t("First select some features on the map.", "Selecione primeiro alguns elementos no mapa."),
    "Estadísticas de lo elegido" to t("Statistics of the selection", "Estatísticas da seleção"),
    "Estadísticas" to t("Statistics", "Estatísticas"),
    "Media" to t("Mean", "Média"),
    "Mínimo" to t("Minimum", "Mínimo"),
    "Máximo" to t("Maximum", "Máximo"),
    "Copiar la tabla" to t("Copy the table", "Copiar a tabela"),
    "Copia las estadísticas para pegarlas en una hoja de cálculo" to
            t("Copies the statistics to paste them in a spreadsheet", "Copia as estatísticas para colá-las numa planilha"),
    "Área y largo medidos sobre el elipsoide; total, media, mínimo y máximo de cada campo numérico." to
            t("Area and length measured on the ellipsoid; total, mean, minimum and maximum of each numeric field.",
                "Área e comprimento medidos sobre o elipsoide; total, média, mínimo e máximo de cada campo numérico."),

    // Panel «Estadísticas de lo elegido»: convertir la selección en una capa nueva
    "Capa(s) nueva(s) con lo elegido: %s" to
            t("New layer(s) with the selection: %s", "Camada(s) nova(s) com a seleção: %s"),
    "Crear capa" to t("Create layer", "Criar camada"),
    "Una capa nueva con lo elegido, en la biblioteca y en el mapa; la original no cambia" to
            t("A new layer with the selection, in the library and on the map; the original does not change",
                "Uma camada nova com a seleção, na biblioteca e no mapa; a original não muda"),

    // Panel «Estadísticas de lo elegido»: encuadrar y tabla de atributos
    "Encuadrar lo elegido" to t("Zoom to the selection", "Enquadrar a seleção"),
    "La tabla de atributos de la capa, con lo elegido marcado" to
            t("The attribute table of the layer, with the selection marked", "A tabela de atributos da camada, com a seleção marcada"),
    "Cuántos, qué área y qué largo, y el total, la media, el mínimo y el máximo de cada campo numérico" to
            t("How many, what area and what length, and the total, mean, minimum and maximum of each numeric field",
                "Quantos, que área e que comprimento, e o total, a média, o mínimo e o máximo de cada campo numérico"),

    // Elegir en el mapa: invertir, vaciar, solo lo elegido en la tabla
    "Elegir lo que no está elegido, en las mismas capas" to
            t("Select what is not selected, in the same layers", "Selecionar o que não está selecionado, nas mesmas camadas"),
    "Que no quede nada elegido (Esc)" to t("Leave nothing selected (Esc)", "Não deixar nada selecionado (Esc)"),
    "Solo lo elegido" to t("Selection only", "Só a seleção"),
    "Enseña solo las filas de lo elegido en el mapa" to
            t("Shows only the rows of what is selected on the map", "Mostra só as linhas do que está selecionado no mapa"),
    "Todos sus elementos" to t("All its features", "Todos os seus elementos"),

    // Selección en el mapa
    "Ver lo elegido" to t("View the selection", "Ver a seleção"),
    "Quitar lo elegido" to t("Clear the selection", "Limpar a seleção"),
    "Elegir lo que hay aquí" to t("Select what is here", "Selecionar o que há aqui"),

    // Mapa: minimapa y moverse entre vistas
    "Minimapa" to t("Overview map", "Minimapa"),
    "Un clic lleva la vista a ese sitio." to t("A click takes the view there.", "Um clique leva a vista para esse lugar."),
    "Minimapa: todo el mapa en una esquina, con lo que se ve; un clic en él lleva ahí" to
            t("Overview map: the whole map in a corner, with what is in view; a click on it takes you there",
                "Minimapa: o mapa inteiro num canto, com o que se vê; um clique nele leva até lá"),
    "Vista anterior" to t("Previous view", "Vista anterior"),
    "Vista anterior (Alt+Izquierda)" to t("Previous view (Alt+Left)", "Vista anterior (Alt+Esquerda)"),
    "Vista siguiente (Alt+Derecha)" to t("Next view (Alt+Right)", "Vista seguinte (Alt+Direita)"),

    // Mapa: guías de uso
    "Arrastrar para recorrer el mapa; doble clic acerca; la rueda acerca donde está el ratón" to
            t("Drag to move around the map; double click zooms in; the wheel zooms where the mouse is",
                "Arraste para percorrer o mapa; clique duplo aproxima; a roda aproxima onde está o mouse"),
    "Un clic elige lo que hay debajo; arrastrar elige lo que toca el rectángulo. Mayúsculas añade, Ctrl quita" to
            t("A click selects what is underneath; dragging selects what the rectangle touches. Shift adds, Ctrl removes",
                "Um clique seleciona o que está embaixo; arrastar seleciona o que o retângulo toca. Shift adiciona, Ctrl remove"),
    "Área a mano" to t("Freehand area", "Área à mão"),
    "Clic en cada vértice y doble clic (o Intro) para cerrar: elige lo que toca el área. Esc la borra" to
            t("Click each vertex and double click (or Enter) to close: selects what the area touches. Esc erases it",
                "Clique em cada vértice e clique duplo (ou Enter) para fechar: seleciona o que a área toca. Esc a apaga"),

    // Mapa: botones de la barra de herramientas
    "Por atributos" to t("By attributes", "Por atributos"),
    "Elegir por lo que dicen los campos: estrato, tipo, pendiente, volumen" to
            t("Select by what the fields say: stratum, type, slope, volume", "Selecionar pelo que dizem os campos: estrato, tipo, declividade, volume"),
    "Zoom caja" to t("Zoom box", "Zoom caixa"),
    "Arrastrar un rectángulo: lo que encierra llena la pantalla" to
            t("Drag a rectangle: what it encloses fills the screen", "Arraste um retângulo: o que ele contém enche a tela"),
    "Clic para cada punto, doble clic para terminar: distancia, rumbo, área y perímetro sobre el elipsoide. Esc borra" to
            t("Click for each point, double click to finish: distance, bearing, area and perimeter on the ellipsoid. Esc erases",
                "Clique em cada ponto, clique duplo para terminar: distância, rumo, área e perímetro sobre o elipsoide. Esc apaga"),

    // Ir a punto y marcadores
    "Ir a punto" to t("Go to point", "Ir a ponto"),
    "Ir a una coordenada UTM, en grados o en grados, minutos y segundos" to
            t("Go to a UTM coordinate, in degrees or in degrees, minutes and seconds",
                "Ir a uma coordenada UTM, em graus ou em graus, minutos e segundos"),
    "Marcadores" to t("Bookmarks", "Marcadores"),
    "Vistas guardadas en este mapa: volver a un sitio de un clic" to
            t("Views saved in this map: return to a place with one click",
                "Vistas guardadas neste mapa: voltar a um lugar com um clique"),
    "Todavía no hay marcadores en este mapa" to
            t("There are no bookmarks in this map yet", "Ainda não há marcadores neste mapa"),
    "Guardar esta vista como marcador" to t("Save this view as a bookmark", "Guardar esta vista como marcador"),
    "Vista %s" to t("View %s", "Vista %s"),
    "Nombre del marcador:" to t("Bookmark name:", "Nome do marcador:"),
    "Marcador «%s» guardado en el mapa." to t("Bookmark «%s» saved in the map.", "Marcador «%s» guardado no mapa."),
    "Borrar un marcador" to t("Delete a bookmark", "Apagar um marcador"),

    // Clic derecho sobre el mapa
    "Qué hay aquí" to t("What is here", "O que há aqui"),
    "Centrar aquí" to t("Center here", "Centralizar aqui"),
    "Copiar la coordenada" to t("Copy the coordinate", "Copiar a coordenada"),
    "Copiado:" to t("Copied:", "Copiado:"),
    "UTM del mapa:" to t("UTM of the map:", "UTM do mapa:"),
    "UTM con su zona:" to t("UTM with its zone:", "UTM com a sua zona:"),
    "Grados decimales (latitud, longitud):" to t("Decimal degrees (latitude, longitude):", "Graus decimais (latitude, longitude):"),
    "Grados, minutos y segundos:" to t("Degrees, minutes and seconds:", "Graus, minutos e segundos:"),

    // Ir a una coordenada
    "Ir a una coordenada" to t("Go to a coordinate", "Ir a uma coordenada"),
    "Escribe o pega la coordenada: la vista se centra ahí y deja un alfiler. Esc lo quita." to
            t("Type or paste the coordinate: the view centers there and drops a pin. Esc removes it.",
                "Escreva ou cole a coordenada: a vista se centra ali e deixa um alfinete. Esc o remove."),
    "Ir" to t("Go", "Ir"),
    "No se entiende esa coordenada. Mira los ejemplos." to
            t("That coordinate is not understood. See the examples.", "Essa coordenada não é entendida. Veja os exemplos."),
    "Coordenada:" to t("Coordinate:", "Coordenada:"),

    // Sugerencias de diseño para las capas, la leyenda y la hoja
    "Quitar «%s» de la leyenda" to t("Remove «%s» from the legend", "Remover «%s» da legenda"),
    "La capa no tiene elementos: en la leyenda solo confunde." to
            t("The layer has no features: in the legend it only confuses.", "A camada não tem elementos: na legenda só confunde."),
    "Colorear «%s» por %s (%s clases)" to t("Color «%s» by %s (%s classes)", "Colorir «%s» por %s (%s classes)"),
    "Un solo color esconde lo que la capa distingue; por clases se lee de un vistazo y la leyenda lo explica." to
            t("A single color hides what the layer tells apart; by classes it reads at a glance and the legend explains it.",
                "Uma só cor esconde o que a camada distingue; por classes lê-se num relance e a legenda o explica."),
    "Graduar «%s» por %s en 5 clases" to t("Grade «%s» by %s in 5 classes", "Graduar «%s» por %s em 5 classes"),
    "Es una medida: en clases de cortes naturales se ven los valores altos y los bajos sin leer la tabla." to
            t("It is a measurement: in natural-breaks classes the high and low values show without reading the table.",
                "É uma medida: em classes de quebras naturais veem-se os valores altos e baixos sem ler a tabela."),
    "Rotular «%s» con %s" to t("Label «%s» with %s", "Rotular «%s» com %s"),
    "el nombre" to t("the name", "o nome"),
    "Sin rótulo, quien lee el mapa no sabe qué rodal o qué parcela es cada uno." to
            t("Without labels, whoever reads the map does not know which stand or plot each one is.",
                "Sem rótulo, quem lê o mapa não sabe que talhão ou que parcela é cada um."),
    "Apagar los rótulos de «%s»" to t("Turn off the labels of «%s»", "Desligar os rótulos de «%s»"),
    "Son %s elementos: los rótulos se tapan unos a otros y el mapa se vuelve ilegible." to
            t("There are %s features: the labels cover each other and the map becomes unreadable.",
                "São %s elementos: os rótulos se cobrem uns aos outros e o mapa fica ilegível."),
    "Dejar «%s» sin relleno y con el borde marcado" to
            t("Leave «%s» without fill and with a strong outline", "Deixar «%s» sem preenchimento e com a borda marcada"),
    "Es un límite: su trabajo es el contorno. Relleno, tapa el mapa base y las capas que quedan debajo." to
            t("It is a boundary: its job is the outline. Filled, it covers the basemap and the layers underneath.",
                "É um limite: o seu trabalho é o contorno. Preenchido, cobre o mapa base e as camadas abaixo."),
    "Hacer transparente el relleno de «%s»" to
            t("Make the fill of «%s» transparent", "Tornar transparente o preenchimento de «%s»"),
    "El mapa base es una imagen de satélite: con el relleno a media transparencia se ve el bosque debajo." to
            t("The basemap is satellite imagery: with the fill half transparent the forest shows underneath.",
                "O mapa base é uma imagem de satélite: com o preenchimento meio transparente vê-se a floresta embaixo."),
    "Achicar los símbolos de «%s»" to t("Shrink the symbols of «%s»", "Diminuir os símbolos de «%s»"),
    "Hay %s puntos por centímetro cuadrado de mapa: con símbolos más pequeños no se funden en una mancha." to
            t("There are %s points per square centimeter of map: with smaller symbols they do not merge into a blot.",
                "Há %s pontos por centímetro quadrado de mapa: com símbolos menores não se fundem numa mancha."),
    "Pasar la hoja a %s" to t("Turn the sheet to %s", "Passar a folha para %s"),
    "El área es %s veces más %s que %s: en la otra orientación el mapa sale más grande y a mejor escala." to
            t("The area is %s times as %s as it is %s: in the other orientation the map comes out larger and at a better scale.",
                "A área é %s vezes mais %s que %s: na outra orientação o mapa sai maior e em melhor escala."),
    "ancha" to t("wide", "larga"),
    "alta" to t("tall", "alta"),
    "Encuadrar el mapa para que se vea %s" to
            t("Frame the map so that %s shows", "Enquadrar o mapa para que se veja %s"),
    "Está encendida pero cae fuera del marco: no sale en el mapa impreso." to
            t("It is turned on but falls outside the frame: it does not appear on the printed map.",
                "Está ligada mas cai fora do quadro: não sai no mapa impresso."),
    "Poner la leyenda en dos columnas" to t("Put the legend in two columns", "Pôr a legenda em duas colunas"),
    "Tiene %s entradas y no cabe en su cuadro en una sola columna." to
            t("It has %s entries and does not fit its box in a single column.",
                "Tem %s entradas e não cabe no seu quadro numa só coluna."),
    "Poner puntos y líneas encima de los polígonos" to
            t("Put points and lines above the polygons", "Pôr pontos e linhas acima dos polígonos"),
    "Hay un polígono relleno por encima de puntos o líneas: los esconde." to
            t("There is a filled polygon above points or lines: it hides them.",
                "Há um polígono preenchido acima de pontos ou linhas: ele os esconde."),

    // Revisión de la hoja
    "Lo que sale mal (%s)" to t("What goes wrong (%s)", "O que sai mal (%s)"),
    "Sugerencias de diseño (%s)" to t("Design suggestions (%s)", "Sugestões de desenho (%s)"),
    "No se encontró nada que corregir ni mejorar: el mapa está listo para exportar." to
            t("Nothing was found to fix or improve: the map is ready to export.",
                "Não se encontrou nada para corrigir nem melhorar: o mapa está pronto para exportar."),
    "Revisar y mejorar el mapa" to t("Review and improve the map", "Revisar e melhorar o mapa"),
    "Revisar y mejorar" to t("Review and improve", "Revisar e melhorar"),
    "Lo que sale mal y lo que se puede mejorar, con su motivo." to
            t("What goes wrong and what can be improved, with the reason.", "O que sai mal e o que se pode melhorar, com o motivo."),
    "Marcar todas las sugerencias" to t("Check all suggestions", "Marcar todas as sugestões"),
    "Lo marcado se aplica de una vez y se puede deshacer con Ctrl+Z. Nada de esto cambia las capas: solo cómo se ve este mapa." to
            t("What is checked is applied at once and can be undone with Ctrl+Z. None of this changes the layers: only how this map looks.",
                "O marcado aplica-se de uma vez e pode ser desfeito com Ctrl+Z. Nada disto muda as camadas: só como este mapa se vê."),
    "Aplicar lo marcado" to t("Apply what is checked", "Aplicar o marcado"),
    "Aplicado: %s arreglo(s) y %s mejora(s). Ctrl+Z lo deshace." to
            t("Applied: %s fix(es) and %s improvement(s). Ctrl+Z undoes it.", "Aplicado: %s correção(ões) e %s melhoria(s). Ctrl+Z desfaz."),

    // Revisar y mejorar: lo mejorado automáticamente y las sugerencias que quedan
    "Lo que sale mal (textos que no caben, escala, norte, datos vacíos) y lo que un cartógrafo mejoraría (colores por campo, rótulos, límites, transparencia), con su motivo" to
            t("What goes wrong (texts that do not fit, scale, north, empty data) and what a cartographer would improve (colors by field, labels, boundaries, transparency), with the reason",
                "O que sai mal (textos que não cabem, escala, norte, dados vazios) e o que um cartógrafo melhoraria (cores por campo, rótulos, limites, transparência), com o motivo"),
    "Mejorado solo:" to t("Improved automatically:", "Melhorado automaticamente:"),
    "Hay %s sugerencia(s) más en Revisar y mejorar." to
            t("There are %s more suggestion(s) in Review and improve.", "Há mais %s sugestão(ões) em Revisar e melhorar."),

    // Análisis de los campos de una capa
    "Medida numérica" to t("Numeric measurement", "Medida numérica"),
    "Identificador" to t("Identifier", "Identificador"),
    "Vacío" to t("Empty", "Vazio"),
    "«%s»: %s elemento(s), %s campo(s)." to t("«%s»: %s feature(s), %s field(s).", "«%s»: %s elemento(s), %s campo(s)."),
    "Parece:" to t("Looks like:", "Parece:"),
    "Para rotular:" to t("To label:", "Para rotular:"),
    "el nombre de cada elemento" to t("the name of each feature", "o nome de cada elemento"),
    "ningún campo lo nombra bien" to t("no field names it well", "nenhum campo o nomeia bem"),
    "Para colorear por clases:" to t("To color by classes:", "Para colorir por classes:"),
    "ningún campo con pocas clases" to t("no field with few classes", "nenhum campo com poucas classes"),
    "Para graduar por valor:" to t("To grade by value:", "Para graduar por valor:"),
    "ninguna medida reconocida" to t("no recognized measurement", "nenhuma medida reconhecida"),
    "Distintos" to t("Distinct", "Distintos"),
    "Vacíos" to t("Empty", "Vazios"),

    // Sugerencias para una capa
    "Sugerencias para esta capa" to t("Suggestions for this layer", "Sugestões para esta camada"),
    "Analizar la capa" to t("Analyze the layer", "Analisar a camada"),
    "Qué hay en cada campo y cómo conviene dibujar la capa. La capa no cambia: solo cómo se ve en este mapa." to
            t("What each field holds and how the layer is best drawn. The layer does not change: only how it looks in this map.",
                "O que há em cada campo e como convém desenhar a camada. A camada não muda: só como se vê neste mapa."),
    "Aplicado a «%s»: %s mejora(s). Ctrl+Z lo deshace." to
            t("Applied to «%s»: %s improvement(s). Ctrl+Z undoes it.", "Aplicado a «%s»: %s melhoria(s). Ctrl+Z desfaz."),

    // Tema de la hoja
    "Tema del mapa" to t("Map theme", "Tema do mapa"),
    "Tema del mapa: toda la hoja con el mismo estilo" to
            t("Map theme: the whole sheet in the same style", "Tema do mapa: a folha inteira com o mesmo estilo"),
    "Toda la hoja con la misma letra, los mismos colores y el mismo estilo de cuadro" to
            t("The whole sheet with the same font, the same colors and the same box style",
                "A folha inteira com a mesma letra, as mesmas cores e o mesmo estilo de quadro"),
    "Primero haz el mapa: el tema se aplica sobre la hoja." to
            t("Make the map first: the theme is applied to the sheet.", "Primeiro faça o mapa: o tema aplica-se sobre a folha."),
    "Tema «%s» aplicado a toda la hoja. Ctrl+Z lo deshace." to
            t("Theme «%s» applied to the whole sheet. Ctrl+Z undoes it.", "Tema «%s» aplicado à folha inteira. Ctrl+Z desfaz."),
    "Clásico forestal" to t("Classic forestry", "Clássico florestal"),
    "Títulos con serifa en verde bosque y recuadros finos: el mapa de un plan de manejo de siempre." to
            t("Serif titles in forest green and thin frames: the classic management plan map.",
                "Títulos com serifa em verde floresta e molduras finas: o mapa de plano de manejo de sempre."),
    "Técnico" to t("Technical", "Técnico"),
    "Negro sobre blanco, recuadro doble y letra sin serifa: lo que pide una entrega oficial." to
            t("Black on white, double frame and sans-serif type: what an official submission asks for.",
                "Preto sobre branco, moldura dupla e letra sem serifa: o que pede uma entrega oficial."),
    "Moderno" to t("Modern", "Moderno"),
    "Tarjetas blancas con sombra, azul petróleo y símbolos simples." to
            t("White cards with shadow, petrol blue and simple symbols.", "Cartões brancos com sombra, azul petróleo e símbolos simples."),
    "Placas oscuras" to t("Dark plates", "Placas escuras"),
    "Leyenda y cajas en placa oscura con letra blanca: resalta sobre imágenes de satélite." to
            t("Legend and boxes on dark plates with white type: stands out over satellite imagery.",
                "Legenda e caixas em placa escura com letra branca: destaca sobre imagens de satélite."),
    "Sobre imagen" to t("Over imagery", "Sobre imagem"),
    "Cajas translúcidas que dejan ver el mapa base; pensado para mapas con imagen de satélite." to
            t("Translucent boxes that let the basemap show; made for maps with satellite imagery.",
                "Caixas translúcidas que deixam ver o mapa base; pensado para mapas com imagem de satélite."),
    "Atlas antiguo" to t("Old atlas", "Atlas antigo"),
    "Papel crema, sepia y rosa náutica: el aire de los mapas grabados." to
            t("Cream paper, sepia and compass rose: the feel of engraved maps.",
                "Papel creme, sépia e rosa dos ventos: o ar dos mapas gravados."),
    "Grabado" to t("Engraved", "Gravado"),
    "Triple filete y serifa en todo: para un mapa que se enmarca." to
            t("Triple rule and serif everywhere: for a map to be framed.",
                "Filete triplo e serifa em tudo: para um mapa que se emoldura."),
    "Institucional" to t("Institutional", "Institucional"),
    "Cuadros con encabezado de color: cada caja dice qué es." to
            t("Boxes with a colored header: each box says what it is.",
                "Quadros com cabeçalho colorido: cada caixa diz o que é."),
    "Agua" to t("Water", "Água"),
    "Degradados azules: cuencas, recursos hídricos y zonas de recarga." to
            t("Blue gradients: watersheds, water resources and recharge zones.",
                "Degradês azuis: bacias, recursos hídricos e zonas de recarga."),
    "Tonos tierra" to t("Earth tones", "Tons terrosos"),
    "Ocres y marrones: suelos, pendientes y caminos." to
            t("Ochres and browns: soils, slopes and roads.",
                "Ocres e marrons: solos, declividades e estradas."),
    "Sin cajas ni bordes: solo el mapa, la letra y lo imprescindible." to
            t("No boxes or borders: just the map, the type and the essentials.",
                "Sem caixas nem bordas: só o mapa, a letra e o imprescindível."),

    // Panel «Inventario y mapas»: qué proyectos se ven
    "Inventario y mapas" to t("Inventory and maps", "Inventário e mapas"),
    "Ver todos los proyectos" to t("Show all projects", "Ver todos os projetos"),
    "Dejar a la vista solo el proyecto abierto" to t("Show only the open project", "Deixar à vista só o projeto aberto"),
    "Ver los inventarios, capas y mapas de todos los proyectos" to
            t("Show the inventories, layers and maps of all projects", "Ver os inventários, camadas e mapas de todos os projetos"),
    "Clic derecho: qué contiene, datos, nombre" to
            t("Right click: contents, data, name", "Clique direito: conteúdo, dados, nome"),
    "Trabajar con este proyecto" to t("Work with this project", "Trabalhar com este projeto"),
)

/**
 * Builds one Traduccion from the English text and then the Portuguese text, passed in that order.
 * The two parameters are positional Strings of the same type, so swapping the arguments at a call
 * site would still compile but would file each text under the wrong language. Being private and
 * top-level, it is visible only in this file. Kotlin resolves top-level functions regardless of
 * their position, so it can be declared after the list that calls it.
 */
private fun t(en: String, pt: String) =
    Traduccion(en, pt)
