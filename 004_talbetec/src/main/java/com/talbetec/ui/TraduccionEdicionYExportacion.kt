/*
 * Pairs each Spanish interface text, used as the key, with its English and Portuguese renderings.
 * The entries are grouped by theme: vertex editing, line–polygon conversion, auto-filled fields,
 * export formats, coordinate import with its row-by-row warnings, coordinate-system codes and
 * feature announcements. Every value is built through the file-private helper t, so each one is a
 * Traduccion holding the English text first and the Portuguese text second. Keys must match the
 * source text exactly, including accents, spacing and punctuation, so a key that differs by one
 * character is a separate entry. Each English and Portuguese text must keep the key's %s and %d
 * placeholders in the same count and order, e.g. "Vértice %d de %d" becomes "Vertex %d of %d".
 */
package com.talbetec.ui

// Edición de vértices, exportación y campos calculados

val TRADUCCION_EDICION_Y_EXPORTACION: List<Pair<String, Traduccion>> = listOf(
    "Editar vértices" to t("Edit vertices", "Editar vértices"),
    "Mover punto" to t("Move point", "Mover ponto"),
    "Convertir a polígono" to t("Convert to polygon", "Converter em polígono"),
    "Convertir a línea" to t("Convert to line", "Converter em linha"),
    "Editar vértices · %s" to t("Edit vertices · %s", "Editar vértices · %s"),
    "Mover punto · %s" to t("Move point · %s", "Mover ponto · %s"),
    "Mover aquí" to t("Move here", "Mover aqui"),
    "Insertar" to t("Insert", "Inserir"),
    "Al GPS" to t("To GPS", "Ao GPS"),
    "Rehacer" to t("Redo", "Refazer"),
    "Desplazar" to t("Shift", "Deslocar"),
    "Invertir" to t("Reverse", "Inverter"),
    "Dividir" to t("Split", "Dividir"),
    "Mover" to t("Move", "Mover"),
    "%d vértices · %s ha · perímetro %s m" to
        t("%d vertices · %s ha · perimeter %s m", "%d vértices · %s ha · perímetro %s m"),
    "%d vértices · longitud %s m" to
        t("%d vertices · length %s m", "%d vértices · comprimento %s m"),
    "%d vértices · %s" to t("%d vertices · %s", "%d vértices · %s"),
    "Vértice %d de %d" to t("Vertex %d of %d", "Vértice %d de %d"),
    "Lat %s · Lon %s" to t("Lat %s · Lon %s", "Lat %s · Lon %s"),
    "Vértice %d" to t("Vertex %d", "Vértice %d"),
    "%s m al anterior" to t("%s m to the previous one", "%s m até o anterior"),
    "%s m al siguiente" to t("%s m to the next one", "%s m até o seguinte"),
    "Mueve el mapa y pulsa Mover aquí, o arrastra el punto." to
        t("Move the map and tap Move here, or drag the point.", "Mova o mapa e toque em Mover aqui, ou arraste o ponto."),
    "Toca un vértice para elegirlo, o un círculo para insertar uno." to
        t("Tap a vertex to choose it, or a circle to insert one.", "Toque em um vértice para escolhê-lo, ou em um círculo para inserir um."),
    "Primero toca un vértice." to
        t("Tap a vertex first.", "Primeiro toque em um vértice."),
    "Ajustado al vértice de otra capa" to
        t("Snapped to a vertex of another layer", "Ajustado ao vértice de outra camada"),
    "Ajustado al borde de otra capa" to
        t("Snapped to the edge of another layer", "Ajustado à borda de outra camada"),
    "Ajuste a otras capas activado" to
        t("Snapping to other layers on", "Ajuste a outras camadas ativado"),
    "Ajuste a otras capas desactivado" to
        t("Snapping to other layers off", "Ajuste a outras camadas desativado"),
    "Un polígono necesita al menos 3 vértices." to
        t("A polygon needs at least 3 vertices.", "Um polígono precisa de pelo menos 3 vértices."),
    "Una línea necesita al menos 2 vértices." to
        t("A line needs at least 2 vertices.", "Uma linha precisa de pelo menos 2 vértices."),
    "Aún no hay una posición GPS reciente." to
        t("There is no recent GPS position yet.", "Ainda não há uma posição GPS recente."),
    "Precisión baja" to t("Low accuracy", "Precisão baixa"),
    "El GPS marca ± %s m. ¿Mover el vértice ahí de todos modos?" to
        t("The GPS reads ± %s m. Move the vertex there anyway?", "O GPS marca ± %s m. Mover o vértice para lá mesmo assim?"),
    "Sentido de la línea invertido" to
        t("Line direction reversed", "Sentido da linha invertido"),
    "Toca el vértice donde quieres dividir la línea." to
        t("Tap the vertex where you want to split the line.", "Toque no vértice onde quer dividir a linha."),
    "Elige un vértice que no sea un extremo." to
        t("Choose a vertex that is not an end.", "Escolha um vértice que não seja uma extremidade."),
    "Dividir línea" to t("Split line", "Dividir linha"),
    "La línea se partirá en dos en el vértice %d y se guardará. La segunda parte queda en la misma capa con los mismos atributos." to
        t("The line will be split in two at vertex %d and saved. The second part stays in the same layer with the same attributes.", "A linha será dividida em duas no vértice %d e salva. A segunda parte fica na mesma camada com os mesmos atributos."),
    "El polígono se cruza" to
        t("The polygon crosses itself", "O polígono se cruza"),
    "Un lado cruza a otro. El área de un polígono así no es la que parece. ¿Guardarlo de todos modos?" to
        t("One side crosses another. The area of such a polygon is not what it seems. Save it anyway?", "Um lado cruza outro. A área de um polígono assim não é a que parece. Salvar mesmo assim?"),
    "Descartar cambios" to t("Discard changes", "Descartar alterações"),
    "Los vértices volverán a como estaban. ¿Salir sin guardar?" to
        t("The vertices will go back to how they were. Leave without saving?", "Os vértices voltarão a como estavam. Sair sem salvar?"),

    "Mueve la geometría entera sin cambiar su forma." to
        t("Moves the whole geometry without changing its shape.", "Move a geometria inteira sem mudar sua forma."),
    "Llevar al retículo" to t("Bring to the crosshair", "Levar até a mira"),
    "El vértice elegido queda bajo el retículo y el resto lo acompaña." to
        t("The chosen vertex goes under the crosshair and the rest follows it.", "O vértice escolhido fica sob a mira e o resto o acompanha."),
    "El centro de la geometría queda bajo el retículo." to
        t("The center of the geometry goes under the crosshair.", "O centro da geometria fica sob a mira."),
    "O una distancia en metros" to
        t("Or a distance in meters", "Ou uma distância em metros"),
    "Hacia el este (m); negativo, al oeste" to
        t("Toward the east (m); negative, to the west", "Para leste (m); negativo, para oeste"),
    "Hacia el norte (m); negativo, al sur" to
        t("Toward the north (m); negative, to the south", "Para norte (m); negativo, para sul"),
    "Escribe cuántos metros al este o al norte." to
        t("Enter how many meters east or north.", "Digite quantos metros para leste ou para norte."),
    "Coordenadas de los vértices" to
        t("Vertex coordinates", "Coordenadas dos vértices"),
    "Toca una fila para ir al vértice; el lápiz, para escribir su coordenada." to
        t("Tap a row to go to the vertex; the pencil, to enter its coordinate.", "Toque em uma linha para ir ao vértice; no lápis, para digitar sua coordenada."),
    "Se muestran los vértices %d a %d de %d." to
        t("Showing vertices %d to %d of %d.", "Mostrando os vértices %d a %d de %d."),
    "Escribir coordenada" to t("Enter coordinate", "Digitar coordenada"),
    "Agregar vértice por coordenada" to
        t("Add a vertex by coordinate", "Adicionar vértice por coordenada"),
    "Este X (m)" to t("Easting X (m)", "Este X (m)"),
    "Norte Y (m)" to t("Northing Y (m)", "Norte Y (m)"),
    "Longitud (grados)" to t("Longitude (degrees)", "Longitude (graus)"),
    "Latitud (grados)" to t("Latitude (degrees)", "Latitude (graus)"),
    "Escribe dos números válidos." to
        t("Enter two valid numbers.", "Digite dois números válidos."),
    "Esa coordenada queda a %s km de la geometría. Revísala." to
        t("That coordinate is %s km from the geometry. Check it.", "Essa coordenada fica a %s km da geometria. Revise-a."),
    "Vértices guardados" to t("Vertices saved", "Vértices salvos"),
    "Línea dividida en dos" to t("Line split in two", "Linha dividida em duas"),
    "Esta geometría no se puede editar." to
        t("This geometry cannot be edited.", "Esta geometria não pode ser editada."),
    "Termina o detén la grabación del track antes de editar vértices." to
        t("Finish or stop recording the track before editing vertices.", "Termine ou pare a gravação do track antes de editar vértices."),
    "Termina la edición de vértices con Guardar o Cancelar." to
        t("Finish editing vertices with Save or Cancel.", "Termine a edição de vértices com Salvar ou Cancelar."),
    // De polígono a línea y de línea a polígono.
    "Cada línea se cierra uniendo su último vértice con el primero. El polígono conserva el nombre y los campos, y se le calcula el área." to
        t("Each line is closed by joining its last vertex to the first. The polygon keeps the name and the fields, and its area is calculated.", "Cada linha é fechada unindo seu último vértice ao primeiro. O polígono mantém o nome e os campos, e sua área é calculada."),
    "El contorno de cada polígono pasa a ser una línea cerrada, con su nombre y sus campos, y se le calcula la longitud." to
        t("The outline of each polygon becomes a closed line, with its name and fields, and its length is calculated.", "O contorno de cada polígono passa a ser uma linha fechada, com seu nome e seus campos, e seu comprimento é calculado."),
    "%d elementos no se pueden convertir y se quedan como están." to
        t("%d features cannot be converted and stay as they are.", "%d elementos não podem ser convertidos e ficam como estão."),
    "Conservar las líneas originales" to
        t("Keep the original lines", "Manter as linhas originais"),
    "Conservar los polígonos originales" to
        t("Keep the original polygons", "Manter os polígonos originais"),
    "Conservar" to t("Keep", "Manter"),
    "Si lo apagas, se borran al crear las nuevas." to
        t("If you turn it off, they are deleted when the new ones are created.", "Se desligar, são apagados ao criar os novos."),
    "Convertir" to t("Convert", "Converter"),
    "%s (polígonos)" to t("%s (polygons)", "%s (polígonos)"),
    "%s (líneas)" to t("%s (lines)", "%s (linhas)"),
    "%s (hueco %d)" to t("%s (hole %d)", "%s (buraco %d)"),
    "%d polígonos creados" to t("%d polygons created", "%d polígonos criados"),
    "%d líneas creadas" to t("%d lines created", "%d linhas criadas"),
    "No se pudo convertir." to
        t("Could not convert.", "Não foi possível converter."),
    "La geometría no se pudo leer." to
        t("The geometry could not be read.", "Não foi possível ler a geometria."),
    "Solo una línea se puede convertir en polígono." to
        t("Only a line can be converted to a polygon.", "Só uma linha pode ser convertida em polígono."),
    "Solo un polígono se puede convertir en línea." to
        t("Only a polygon can be converted to a line.", "Só um polígono pode ser convertido em linha."),
    "Hacen falta al menos tres vértices distintos para formar un polígono." to
        t("At least three distinct vertices are needed to form a polygon.", "São necessários pelo menos três vértices distintos para formar um polígono."),
    "La línea se cruza consigo misma: el polígono resultante también, y su área puede no ser la esperada." to
        t("The line crosses itself: so does the resulting polygon, and its area may not be what you expect.", "A linha se cruza: o polígono resultante também, e sua área pode não ser a esperada."),
    "El polígono no tiene vértices suficientes." to
        t("The polygon does not have enough vertices.", "O polígono não tem vértices suficientes."),

    // Campos que se llenan solos.
    "Se crea en todos los elementos de la capa, vacío o con el valor que escribas." to
        t("It is created in every feature of the layer, empty or with the value you enter.", "É criado em todos os elementos da camada, vazio ou com o valor que você digitar."),
    "Valor para todos los elementos (opcional)" to
        t("Value for all features (optional)", "Valor para todos os elementos (opcional)"),
    "Los elementos que ya tengan un valor en este campo lo conservan." to
        t("Features that already have a value in this field keep it.", "Os elementos que já tiverem um valor neste campo o mantêm."),
    "Descripción (opcional)" to
        t("Description (optional)", "Descrição (opcional)"),
    "Alias (opcional)" to t("Alias (optional)", "Alias (opcional)"),
    "Cómo se ve en la tabla y en las etiquetas" to
        t("How it appears in the table and labels", "Como aparece na tabela e nos rótulos"),
    "Qué se anota en este campo" to
        t("What is recorded in this field", "O que se anota neste campo"),
    "Descripción del campo" to t("Field description", "Descrição do campo"),
    "Calcular valores" to t("Calculate values", "Calcular valores"),
    "Se escribirá en los %d elementos de la capa y reemplaza lo que tengan en este campo." to
        t("It will be written in the layer's %d features and replaces what they have in this field.", "Será gravado nos %d elementos da camada e substitui o que tiverem neste campo."),
    "El mismo valor para todos" to
        t("The same value for all", "O mesmo valor para todos"),
    "Preparar" to t("Prepare", "Preparar"),
    "Valores listos. Pulsa Guardar para escribirlos." to
        t("Values ready. Tap Save to write them.", "Valores prontos. Toque em Salvar para gravá-los."),

    "Coordenada X" to t("X coordinate", "Coordenada X"),
    "Coordenada Y" to t("Y coordinate", "Coordenada Y"),
    "Coordenada X del sistema del proyecto" to
        t("X coordinate in the project system", "Coordenada X no sistema do projeto"),
    "Coordenada Y del sistema del proyecto" to
        t("Y coordinate in the project system", "Coordenada Y no sistema do projeto"),
    "Latitud (grados decimales)" to
        t("Latitude (decimal degrees)", "Latitude (graus decimais)"),
    "Longitud geográfica (grados decimales)" to
        t("Longitude (decimal degrees)", "Longitude (graus decimais)"),
    "Número de vértices" to t("Number of vertices", "Número de vértices"),
    "Número consecutivo (1, 2, 3…)" to
        t("Sequential number (1, 2, 3…)", "Número sequencial (1, 2, 3…)"),
    "Perímetro (m)" to t("Perimeter (m)", "Perímetro (m)"),
    // Exportar campos.
    "Qué exportar" to t("What to export", "O que exportar"),
    "Solo puntos" to t("Points only", "Só pontos"),
    "Elegir capas" to t("Choose layers", "Escolher camadas"),
    "%d capas · %d elementos" to
        t("%d layers · %d features", "%d camadas · %d elementos"),
    "Google Earth y GPS" to t("Google Earth and GPS", "Google Earth e GPS"),
    "ArcGIS, QGIS y AutoCAD" to t("ArcGIS, QGIS and AutoCAD", "ArcGIS, QGIS e AutoCAD"),
    "Tablas" to t("Tables", "Tabelas"),
    "Google Earth, con el color de cada capa" to
        t("Google Earth, with each layer's color", "Google Earth, com a cor de cada camada"),
    "Google Earth, Locus y OsmAnd" to
        t("Google Earth, Locus and OsmAnd", "Google Earth, Locus e OsmAnd"),
    "GPS Garmin: puntos y tracks" to
        t("Garmin GPS: points and tracks", "GPS Garmin: pontos e tracks"),
    "Todas las capas y sus campos en un archivo" to
        t("All layers and their fields in one file", "Todas as camadas e seus campos em um arquivo"),
    "ArcGIS Pro, ArcMap y QGIS (ZIP)" to
        t("ArcGIS Pro, ArcMap and QGIS (ZIP)", "ArcGIS Pro, ArcMap e QGIS (ZIP)"),
    "AutoCAD y Civil 3D, en metros" to
        t("AutoCAD and Civil 3D, in meters", "AutoCAD e Civil 3D, em metros"),
    "Mapas web y programación" to
        t("Web maps and programming", "Mapas web e programação"),
    "Excel de coordenadas" to t("Coordinates Excel", "Planilha de coordenadas"),
    "Puntos o vértices con X, Y, latitud y longitud" to
        t("Points or vertices with X, Y, latitude and longitude", "Pontos ou vértices com X, Y, latitude e longitude"),
    "Rumbos y distancias" to t("Bearings and distances", "Rumos e distâncias"),
    "Cuadro de cada polígono o línea en Excel" to
        t("Table for each polygon or line in Excel", "Quadro de cada polígono ou linha no Excel"),
    "Una fila por elemento con sus campos" to
        t("One row per feature with its fields", "Uma linha por elemento com seus campos"),
    "Todo en un ZIP" to t("Everything in a ZIP", "Tudo em um ZIP"),
    "Inventario, capas, coordenadas, fotos y cálculos del proyecto." to
        t("Project inventory, layers, coordinates, photos and calculations.", "Inventário, camadas, coordenadas, fotos e cálculos do projeto."),
    "KML, KMZ, GPX y GeoJSON van en latitud y longitud WGS 84. Los demás, en %s, con las mismas coordenadas que ArcGIS y QGIS." to
        t("KML, KMZ, GPX and GeoJSON are in WGS 84 latitude and longitude. The rest are in %s, with the same coordinates as ArcGIS and QGIS.", "KML, KMZ, GPX e GeoJSON vão em latitude e longitude WGS 84. Os demais, em %s, com as mesmas coordenadas do ArcGIS e do QGIS."),
    "Archivo listo" to t("File ready", "Arquivo pronto"),
    "%s · %d elementos · %s KB" to
        t("%s · %d features · %s KB", "%s · %d elementos · %s KB"),
    "Coordenadas en %s (%s)." to
        t("Coordinates in %s (%s).", "Coordenadas em %s (%s)."),
    "Guardado en el gestor de archivos de la app, en la carpeta del proyecto." to
        t("Saved in the app's file manager, in the project folder.", "Salvo no gerenciador de arquivos do app, na pasta do projeto."),
    "No hay capas que exportar" to
        t("There are no layers to export", "Não há camadas para exportar"),
    "Nada que exportar: ninguna capa tiene geometría legible." to
        t("Nothing to export: no layer has a readable geometry.", "Nada para exportar: nenhuma camada tem geometria legível."),
    "El cuadro de rumbos necesita líneas o polígonos." to
        t("The bearings table needs lines or polygons.", "O quadro de rumos precisa de linhas ou polígonos."),
    "Capa" to t("Layer", "Camada"),
    "Elemento" to t("Feature", "Elemento"),
    "Geometría" to t("Geometry", "Geometria"),
    "Vértices" to t("Vertices", "Vértices"),
    "Latitud (°)" to t("Latitude (°)", "Latitude (°)"),
    "Longitud (°)" to t("Longitude (°)", "Longitude (°)"),
    "Distancia de cuadrícula (m)" to
        t("Grid distance (m)", "Distância de quadrícula (m)"),
    "Distancia geodésica (m)" to
        t("Geodesic distance (m)", "Distância geodésica (m)"),
    "Azimut de cuadrícula (°)" to
        t("Grid azimuth (°)", "Azimute de quadrícula (°)"),
    "Rumbo" to t("Bearing", "Rumo"),
    "Área geodésica (ha)" to
        t("Geodesic area (ha)", "Área geodésica (ha)"),
    "Área de cuadrícula (ha)" to
        t("Grid area (ha)", "Área de quadrícula (ha)"),
    "Perímetro geodésico (m)" to
        t("Geodesic perimeter (m)", "Perímetro geodésico (m)"),
    "Perímetro de cuadrícula (m)" to
        t("Grid perimeter (m)", "Perímetro de quadrícula (m)"),
    "Longitud geodésica (m)" to
        t("Geodesic length (m)", "Comprimento geodésico (m)"),
    "Longitud de cuadrícula (m)" to
        t("Grid length (m)", "Comprimento de quadrícula (m)"),
    // Importar coordenadas
    "Coordenadas desde Excel" to
        t("Coordinates from Excel", "Coordenadas do Excel"),
    "Puntos, líneas o polígonos desde Excel, CSV o DBF: UTM, GTM, latitud y longitud o grados, minutos y segundos." to
        t("Points, lines or polygons from Excel, CSV or DBF: UTM, GTM, latitude and longitude, or degrees, minutes and seconds.",
            "Pontos, linhas ou polígonos de Excel, CSV ou DBF: UTM, GTM, latitude e longitude ou graus, minutos e segundos."),
    "Importar coordenadas" to
        t("Import coordinates", "Importar coordenadas"),
    "%d puntos" to
        t("%d points", "%d pontos"),
    "%d líneas con %d vértices" to
        t("%d lines with %d vertices", "%d linhas com %d vértices"),
    "%d polígonos con %d vértices" to
        t("%d polygons with %d vertices", "%d polígonos com %d vértices"),
    "En la capa «%s»." to
        t("In the layer «%s».", "Na camada «%s»."),
    "Hoja y columnas" to
        t("Sheet and columns", "Planilha e colunas"),
    "encabezados en la fila %d" to
        t("headers in row %d", "cabeçalhos na linha %d"),
    "sin fila de encabezados" to
        t("no header row", "sem linha de cabeçalhos"),
    "Hoja «%s», %s." to
        t("Sheet «%s», %s.", "Planilha «%s», %s."),
    "Hoja: %s" to
        t("Sheet: %s", "Planilha: %s"),
    "Unir las %d hojas iguales" to
        t("Join the %d matching sheets", "Unir as %d planilhas iguais"),
    "Unir hojas" to
        t("Join sheets", "Unir planilhas"),
    "Cada hoja es un grupo: un polígono o una línea por hoja." to
        t("Each sheet is a group: one polygon or line per sheet.",
            "Cada planilha é um grupo: um polígono ou uma linha por planilha."),
    "X / Este" to t("X / Easting", "X / Este"),
    "Y / Norte" to t("Y / Northing", "Y / Norte"),
    "Zona" to t("Zone", "Zona"),
    "Zona UTM" to t("UTM zone", "Zona UTM"),
    "Grupo" to t("Group", "Grupo"),
    "Orden" to t("Order", "Ordem"),
    "Elevación" to t("Elevation", "Elevação"),
    "Elegir columnas" to
        t("Choose columns", "Escolher colunas"),
    "Di qué columna es cada cosa. Lo que no esté, déjalo en «ninguna»." to
        t("Say which column is which. Leave anything missing as «none».",
            "Diga qual coluna é cada coisa. O que não houver, deixe em «nenhuma»."),
    "— ninguna —" to
        t("— none —", "— nenhuma —"),
    "Grupo (polígono, línea, rodal…)" to
        t("Group (polygon, line, stand…)",
            "Grupo (polígono, linha, talhão…)"),

    "Orden de los vértices" to
        t("Vertex order", "Ordem dos vértices"),
    "Latitud y longitud" to
        t("Latitude and longitude", "Latitude e longitude"),
    "Apágalo si las coordenadas son Este y Norte en metros." to
        t("Turn it off if the coordinates are Easting and Northing in meters.",
            "Desligue se as coordenadas forem Este e Norte em metros."),
    "Elige las dos columnas de coordenadas." to
        t("Choose both coordinate columns.",
            "Escolha as duas colunas de coordenadas."),
    "Latitud y longitud (WGS 84)" to
        t("Latitude and longitude (WGS 84)",
            "Latitude e longitude (WGS 84)"),
    "Sin determinar: elige el sistema" to
        t("Undetermined: choose the system", "Indeterminado: escolha o sistema"),
    // Recuadro grande para elegir el sistema de coordenadas.
    "Cambiar sistema" to
        t("Change system", "Mudar sistema"),
    "¿En qué sistema están el Este y el Norte del archivo?" to
        t("What system are the file's Easting and Northing in?",
            "Em que sistema estão o Este e o Norte do arquivo?"),
    "Buscar: 16N, GTM, 32616…" to
        t("Search: 16N, GTM, 32616…",
            "Pesquisar: 16N, GTM, 32616…"),
    "Un punto por fila" to
        t("One point per row", "Um ponto por linha"),
    "Uno por cada grupo, en el orden de las filas" to
        t("One per group, in row order", "Um por grupo, na ordem das linhas"),
    "Todas las filas forman uno solo" to
        t("All rows form a single one", "Todas as linhas formam um só"),
    "Revisa" to
        t("Check", "Revise"),
    "%d filas no entran" to
        t("%d rows are left out", "%d linhas ficam de fora"),
    "y %d más." to
        t("and %d more.", "e mais %d."),
    "Primeras filas" to t("First rows", "Primeiras linhas"),
    "Fila %d · %s · %s, %s" to
        t("Row %d · %s · %s, %s", "Linha %d · %s · %s, %s"),
    "Nada que importar" to
        t("Nothing to import", "Nada para importar"),
    "Importados %d puntos" to
        t("%d points imported", "%d pontos importados"),
    "Importadas %d líneas" to
        t("%d lines imported", "%d linhas importadas"),
    "Importados %d polígonos" to
        t("%d polygons imported", "%d polígonos importados"),
    // Pies que explican de dónde salió cada dato.
    "elegido por ti" to
        t("chosen by you", "escolhido por você"),
    "zona de cada fila" to
        t("zone of each row", "zona de cada linha"),
    "escrito en la hoja" to
        t("written in the sheet", "escrito na planilha"),
    "del proyecto" to
        t("from the project", "do projeto"),
    "de tu ubicación" to
        t("from your location", "da sua localização"),
    "No se reconocieron las columnas de coordenadas. Elígelas a mano." to
        t("The coordinate columns were not recognized. Choose them by hand.",
            "As colunas de coordenadas não foram reconhecidas. Escolha-as manualmente."),
    "Fila %d: sin coordenadas." to
        t("Row %d: no coordinates.", "Linha %d: sem coordenadas."),
    "Fila %d: «%s» no es una latitud." to
        t("Row %d: «%s» is not a latitude.", "Linha %d: «%s» não é uma latitude."),
    "Fila %d: «%s» no es una longitud." to
        t("Row %d: «%s» is not a longitude.", "Linha %d: «%s» não é uma longitude."),
    "Fila %d: «%s» no es una coordenada." to
        t("Row %d: «%s» is not a coordinate.", "Linha %d: «%s» não é uma coordenada."),
    "Fila %d: mezcla metros con grados." to
        t("Row %d: mixes meters with degrees.", "Linha %d: mistura metros com graus."),
    "Fila %d: coordenada fuera de rango." to
        t("Row %d: coordinate out of range.", "Linha %d: coordenada fora do intervalo."),
    "Fila %d: sin zona UTM." to
        t("Row %d: no UTM zone.", "Linha %d: sem zona UTM."),
    "Las columnas X e Y traen grados: se leyeron como longitud y latitud." to
        t("The X and Y columns contain degrees: they were read as longitude and latitude.",
            "As colunas X e Y trazem graus: foram lidas como longitude e latitude."),
    "Este y Norte estaban cambiados de columna: se intercambiaron." to
        t("Easting and Northing were in swapped columns: they were swapped back.",
            "Este e Norte estavam com as colunas trocadas: foram destrocados."),
    "Latitud y longitud estaban cambiadas de columna: se intercambiaron." to
        t("Latitude and longitude were in swapped columns: they were swapped back.",
            "Latitude e longitude estavam com as colunas trocadas: foram destrocadas."),
    "Las longitudes venían sin signo ni W: se tomaron como oeste, que es donde está tu proyecto." to
        t("Longitudes had no sign or W: they were taken as west, where your project is.",
            "As longitudes vinham sem sinal nem W: foram tomadas como oeste, onde está seu projeto."),
    "Las latitudes venían sin signo ni S: se tomaron como sur, que es donde está tu proyecto." to
        t("Latitudes had no sign or S: they were taken as south, where your project is.",
            "As latitudes vinham sem sinal nem S: foram tomadas como sul, onde está seu projeto."),
    "Latitud y longitud en NAD27: se transformaron a WGS 84." to
        t("Latitude and longitude in NAD27: transformed to WGS 84.",
            "Latitude e longitude em NAD27: transformadas para WGS 84."),
    "Coordenadas en NAD27: se transformaron a WGS 84." to
        t("Coordinates in NAD27: transformed to WGS 84.",
            "Coordenadas em NAD27: transformadas para WGS 84."),
    "Las coordenadas son UTM pero no se sabe su zona. Elige el sistema de coordenadas." to
        t("The coordinates are UTM but their zone is unknown. Choose the coordinate system.",
            "As coordenadas são UTM, mas a zona é desconhecida. Escolha o sistema de coordenadas."),
    "Los puntos quedan a %s km de tu zona de trabajo. Revisa el sistema de coordenadas." to
        t("The points are %s km from your work area. Check the coordinate system.",
            "Os pontos ficam a %s km da sua área de trabalho. Verifique o sistema de coordenadas."),
    "Filas %s: quedan muy lejos del resto. Revisa si les sobra o les falta un dígito." to
        t("Rows %s: they are very far from the rest. Check for an extra or missing digit.",
            "Linhas %s: ficam muito longe do resto. Verifique se sobra ou falta um dígito."),
    "Un polígono por cada valor de «%s»." to
        t("One polygon for each value of «%s».",
            "Um polígono para cada valor de «%s»."),
    "Una línea por cada valor de «%s»." to
        t("One line for each value of «%s».",
            "Uma linha para cada valor de «%s»."),
    "Cada grupo vuelve a su primer vértice: son polígonos." to
        t("Each group returns to its first vertex: they are polygons.",
            "Cada grupo volta ao seu primeiro vértice: são polígonos."),
    "Un polígono por cada cuadro de la hoja." to
        t("One polygon for each table in the sheet.",
            "Um polígono para cada quadro da planilha."),
    "El último vértice repite el primero: es un polígono." to
        t("The last vertex repeats the first: it is a polygon.",
            "O último vértice repete o primeiro: é um polígono."),
    "«%s» tiene %d vértices: no alcanza para un polígono." to
        t("«%s» has %d vertices: not enough for a polygon.",
            "«%s» tem %d vértices: não basta para um polígono."),
    "«%s» tiene %d vértice: no alcanza para una línea." to
        t("«%s» has %d vertex: not enough for a line.",
            "«%s» tem %d vértice: não basta para uma linha."),
    "El archivo no contiene datos." to
        t("The file contains no data.", "O arquivo não contém dados."),

    "Edita vértices como en ArcGIS, exporta a GeoPackage, GPX y DXF y lee tus coordenadas de Excel." to
        t("Edit vertices like in ArcGIS, export to GeoPackage, GPX and DXF, and read your Excel coordinates.", "Edite vértices como no ArcGIS, exporte para GeoPackage, GPX e DXF e leia suas coordenadas do Excel."),
    "Edita los vértices como en ArcGIS" to t("Edit vertices like in ArcGIS", "Edite os vértices como no ArcGIS"),
    "Toca una capa y elige Editar vértices: mueve cada vértice con el dedo o con el retículo, inserta y quita vértices, escribe su coordenada, ajústalo al vértice de otra capa y deshaz lo que quieras antes de guardar." to
        t("Tap a layer and choose Edit vertices: move each vertex with your finger or the crosshair, insert and remove vertices, type its coordinate, snap it to a vertex of another layer, and undo anything before saving.", "Toque em uma camada e escolha Editar vértices: mova cada vértice com o dedo ou com a mira, insira e remova vértices, digite sua coordenada, ajuste-o ao vértice de outra camada e desfaça o que quiser antes de salvar."),
    "De línea a polígono y al revés" to t("From line to polygon and back", "De linha a polígono e vice-versa"),
    "Convierte el track que caminaste alrededor del predio en un polígono para tener su área, o un polígono en línea, con sus campos." to
        t("Turn the track you walked around the property into a polygon to get its area, or a polygon into a line, with its fields.", "Converta o track que você caminhou ao redor da propriedade em um polígono para ter sua área, ou um polígono em linha, com seus campos."),
    "Exporta a lo que uses" to t("Export to what you use", "Exporte para o que você usa"),
    "GeoPackage, GPX para tu Garmin, DXF para AutoCAD, CSV y el cuadro de rumbos y distancias, además de KML, KMZ y Shapefile. Tus campos viajan en todos, con las mismas coordenadas que ArcGIS y QGIS. KMZ, KML y GPX son gratis; los demás usan tus acciones gratuitas o Premium." to
        t("GeoPackage, GPX for your Garmin, DXF for AutoCAD, CSV and the bearings and distances table, besides KML, KMZ and Shapefile. Your fields travel in all of them, with the same coordinates as ArcGIS and QGIS. KMZ, KML and GPX are free; the others use your free actions or Premium.", "GeoPackage, GPX para seu Garmin, DXF para AutoCAD, CSV e o quadro de rumos e distâncias, além de KML, KMZ e Shapefile. Seus campos viajam em todos, com as mesmas coordenadas do ArcGIS e do QGIS. KMZ, KML e GPX são grátis; os demais usam suas ações gratuitas ou o Premium."),
    "Tus coordenadas de Excel, bien leídas" to t("Your Excel coordinates, read right", "Suas coordenadas do Excel, bem lidas"),
    "Reconoce solo las columnas, la zona, los grados, minutos y segundos y varios polígonos en una misma hoja. Antes de guardar te enseña lo que entendió para que lo corrijas." to
        t("It recognizes the columns, the zone, degrees, minutes and seconds, and several polygons in one sheet on its own. Before saving it shows you what it understood so you can correct it.", "Reconhece sozinho as colunas, a zona, graus, minutos e segundos e vários polígonos em uma mesma planilha. Antes de salvar mostra o que entendeu para você corrigir."),
    "Campos que se llenan solos" to t("Fields that fill themselves", "Campos que se preenchem sozinhos"),
    "Al crear un campo le das una descripción y un valor para todos los elementos, y Calcular valores escribe el área, el perímetro, la longitud o las coordenadas de cada uno." to
        t("When you create a field you give it a description and a value for every feature, and Calculate values writes each one's area, perimeter, length or coordinates.", "Ao criar um campo você dá uma descrição e um valor para todos os elementos, e Calcular valores grava a área, o perímetro, o comprimento ou as coordenadas de cada um."),
    "GTM de Guatemala" to t("Guatemala's GTM", "GTM da Guatemala"),
    "El sistema oficial de Guatemala ya está en todos los selectores de coordenadas, en lo que importas y en lo que exportas." to
        t("Guatemala's official system is now in every coordinate selector, in what you import and in what you export.", "O sistema oficial da Guatemala já está em todos os seletores de coordenadas, no que você importa e no que exporta."),
    // Coordenadas.
    "GTM Guatemala Transversal de Mercator (WGS 84)" to
        t("GTM Guatemala Transverse Mercator (WGS 84)",
            "GTM Guatemala Transversa de Mercator (WGS 84)"),
    "Este (X) GTM" to t("GTM Easting (X)", "Este (X) GTM"),
    "Norte (Y) GTM" to t("GTM Northing (Y)", "Norte (Y) GTM"),
    "Norte (Y) UTM" to t("UTM Northing (Y)", "Norte (Y) UTM"),
    "Latitud, longitud" to t("Latitude, longitude", "Latitude, longitude"),
    "Zona E###### N#######" to t("Zone E###### N#######",
        "Zona E###### N#######"),
    // Escribir coordenadas.
    "Ej.: EPSG:4326, EPSG:32616, EPSG:32721 o GTM" to
        t("E.g.: EPSG:4326, EPSG:32616, EPSG:32721 or GTM",
            "Ex.: EPSG:4326, EPSG:32616, EPSG:32721 ou GTM"),
    "Admite WGS84 geográfico, Web Mercator, WGS84 UTM 1–60 norte/sur y GTM de Guatemala." to
        t("Accepts geographic WGS84, Web Mercator, WGS84 UTM 1–60 north/south and Guatemala's GTM.",
            "Aceita WGS84 geográfico, Web Mercator, WGS84 UTM 1–60 norte/sul e GTM da Guatemala."),
    "Admite WGS84 geográfico, Web Mercator, WGS84 UTM zonas 1–60 norte/sur y GTM de Guatemala (ESRI:103598)." to
        t("Accepts geographic WGS84, Web Mercator, WGS84 UTM zones 1–60 north/south and Guatemala's GTM (ESRI:103598).",
            "Aceita WGS84 geográfico, Web Mercator, WGS84 UTM zonas 1–60 norte/sul e GTM da Guatemala (ESRI:103598)."),
    "Admite WGS84 geográfico, Web Mercator, WGS84 UTM zonas 1–60 norte/sur, GTM de Guatemala (ESRI:103598) y los sistemas oficiales de cada país: SIRGAS 2000, MAGNA-SIRGAS, CRTM05, ETRS89, NAD83, NAD27, POSGAR y otros." to
        t("Accepts geographic WGS84, Web Mercator, WGS84 UTM zones 1–60 north/south, Guatemala's GTM (ESRI:103598) and each country's official systems: SIRGAS 2000, MAGNA-SIRGAS, CRTM05, ETRS89, NAD83, NAD27, POSGAR and others.",
            "Aceita WGS84 geográfico, Web Mercator, WGS84 UTM zonas 1–60 norte/sul, GTM da Guatemala (ESRI:103598) e os sistemas oficiais de cada país: SIRGAS 2000, MAGNA-SIRGAS, CRTM05, ETRS89, NAD83, NAD27, POSGAR e outros."),
    "Código no válido. Usa EPSG:4326, 3857, 32601–32660, 32701–32760, GTM o el código EPSG del sistema oficial de tu país." to
        t("Invalid code. Use EPSG:4326, 3857, 32601–32660, 32701–32760, GTM or the EPSG code of your country's official system.",
            "Código inválido. Use EPSG:4326, 3857, 32601–32660, 32701–32760, GTM ou o código EPSG do sistema oficial do seu país."),
    "El .prj existe, pero su CRS no es inequívoco o no está soportado. Indica EPSG:4326, EPSG:3857, una zona WGS84 UTM (EPSG:326xx/327xx), GTM (ESRI:103598) o el código EPSG del sistema oficial de tu país." to
        t("The .prj exists, but its CRS is ambiguous or not supported. Enter EPSG:4326, EPSG:3857, a WGS84 UTM zone (EPSG:326xx/327xx), GTM (ESRI:103598) or the EPSG code of your country's official system.",
            "O .prj existe, mas seu CRS é ambíguo ou não é suportado. Informe EPSG:4326, EPSG:3857, uma zona WGS84 UTM (EPSG:326xx/327xx), GTM (ESRI:103598) ou o código EPSG do sistema oficial do seu país."),
    // Sistema de coordenadas.
    "Código no válido. Usa EPSG:4326, 3857, 32601–32660, 32701–32760 o GTM." to
        t("Invalid code. Use EPSG:4326, 3857, 32601–32660, 32701–32760 or GTM.",
            "Código inválido. Use EPSG:4326, 3857, 32601–32660, 32701–32760 ou GTM."),
    "El .prj existe, pero su CRS no es inequívoco o no está soportado. Indica EPSG:4326, EPSG:3857, una zona WGS84 UTM (EPSG:326xx/327xx) o GTM (ESRI:103598)." to
        t("The .prj exists, but its CRS is ambiguous or not supported. Enter EPSG:4326, EPSG:3857, a WGS84 UTM zone (EPSG:326xx/327xx) or GTM (ESRI:103598).",
            "O .prj existe, mas seu CRS é ambíguo ou não é suportado. Informe EPSG:4326, EPSG:3857, uma zona WGS84 UTM (EPSG:326xx/327xx) ou GTM (ESRI:103598)."),
    // Importación geoespacial.
    "GTM (Guatemala) identificado desde los parametros del .prj." to
        t("GTM (Guatemala) identified from the .prj parameters.",
            "GTM (Guatemala) identificado pelos parâmetros do .prj."),
    "GTM (Guatemala) identificado desde el nombre del .prj." to
        t("GTM (Guatemala) identified from the .prj name.",
            "GTM (Guatemala) identificado pelo nome do .prj."),
    "Las coordenadas no son válidas para GTM; verifica que el archivo esté en metros GTM." to
        t("The coordinates are not valid for GTM; check that the file is in GTM meters.",
            "As coordenadas não são válidas para GTM; verifique se o arquivo está em metros GTM."),
    "Guardar línea" to t("Save line", "Salvar linha"),
    "Guardar polígono" to t("Save polygon", "Salvar polígono"),
    "%d vértices · %s ha · perímetro %s" to
        t("%d vertices · %s ha · perimeter %s", "%d vértices · %s ha · perímetro %s"),
    "%d elementos" to
        t("%d features", "%d elementos"),
    // Botones del mapa con vida.
    "Botones con vida" to
        t("Buttons come alive", "Botões com vida"),
    "Los botones del mapa tienen iconos a color y un marco más pequeño: queda más mapa a la vista y cada herramienta se reconoce de un vistazo." to
        t("The map buttons have color icons and a smaller frame: more of the map stays in view and each tool is recognized at a glance.", "Os botões do mapa têm ícones coloridos e uma moldura menor: fica mais mapa à vista e cada ferramenta é reconhecida num relance."),
    "Guarda en la capa que quieras" to
        t("Save to the layer you want",
            "Salve na camada que quiser"),
    "Al terminar un dibujo te propone un nombre, te dice cuánto mide y lo puede sumar a una capa que ya tienes, con su color, su estilo y sus campos." to
        t("When you finish a drawing it suggests a name, tells you how big it is and can add it to a layer you already have, with its color, style and fields.",
            "Ao terminar um desenho, sugere um nome, diz quanto mede e pode somá-lo a uma camada que você já tem, com sua cor, seu estilo e seus campos."),
    "Un mapa más ágil" to t("A snappier map", "Um mapa mais ágil"),
    "Importar capas grandes, abrir mapas escaneados y guardar cambios ya no congela la pantalla: el mapa sigue respondiendo mientras trabaja." to
        t("Importing large layers, opening scanned maps and saving changes no longer freezes the screen: the map keeps responding while it works.",
            "Importar camadas grandes, abrir mapas digitalizados e salvar alterações não congela mais a tela: o mapa continua respondendo enquanto trabalha."),
    "Cuéntanos qué tal te va" to
        t("Tell us how it's going",
            "Conte como está sendo"),
    "Desde Inicio puedes calificar BelleNo con estrellas y un comentario sin salir de la app. Tu opinión en Google Play ayuda a otros técnicos a encontrarla." to
        t("From Home you can rate BelleNo with stars and a review without leaving the app. Your opinion on Google Play helps other foresters find it.",
            "Em Início você pode avaliar o BelleNo com estrelas e um comentário sem sair do app. Sua opinião no Google Play ajuda outros técnicos a encontrá-lo."),
    "Del campo al expediente, sin límites." to t("From the field to the report, without limits.", "Do campo ao processo, sem limites."),
    "Exporta sin límite a Excel, Shapefile, GeoPackage, KMZ y DXF" to t("Export without limits to Excel, Shapefile, GeoPackage, KMZ and DXF", "Exporte sem limite para Excel, Shapefile, GeoPackage, KMZ e DXF"),
    "Proyectos, inventarios y árboles sin tope" to t("Projects, inventories and trees with no cap", "Projetos, inventários e árvores sem teto"),
    "Censo, parcelas, premuestreo y cubicación completos" to t("Full census, plots, pre-sampling and log scaling", "Censo, parcelas, pré-amostragem e cubagem completos"),
    "Pasa tu trabajo a BelleNo Desktop" to t("Send your work to BelleNo Desktop", "Envie seu trabalho ao BelleNo Desktop"),
    "14 días gratis con el plan anual" to t("14 days free with the annual plan", "14 dias grátis com o plano anual"),
    "El plan gratuito trae %d acciones para exportar, respaldar o importar; consultar y capturar no gasta nada. El precio lo muestra Google Play en tu moneda, y cancelas cuando quieras." to t("The free plan comes with %d actions to export, back up or import; browsing and capturing cost nothing. Google Play shows the price in your currency, and you can cancel anytime.", "O plano gratuito traz %d ações para exportar, fazer backup ou importar; consultar e capturar não gasta nada. O Google Play mostra o preço na sua moeda, e você cancela quando quiser."),
    "¿Qué tal te ha ido con BelleNo?" to t("How has BelleNo worked for you?", "Como tem sido o BelleNo para você?"),
    "Tus estrellas y tu comentario en Google Play ayudan a que otros técnicos forestales la encuentren, y a nosotros nos dicen qué mejorar." to t("Your stars and your review on Google Play help other foresters find it, and tell us what to improve.", "Suas estrelas e seu comentário no Google Play ajudam outros técnicos florestais a encontrá-lo e nos dizem o que melhorar."),
    "Calificar" to t("Rate", "Avaliar"),
    "¡Gracias! Cada calificación ayuda a que BelleNo llegue a más técnicos." to t("Thank you! Every rating helps BelleNo reach more foresters.", "Obrigado! Cada avaliação ajuda o BelleNo a chegar a mais técnicos."),
    "Guía" to t("Guide", "Guia"),
    "Mapa base ▾" to t("Basemap ▾", "Mapa base ▾"),
    "Siempre gratis: no gastan acciones." to
        t("Always free: they use no actions.", "Sempre grátis: não gastam ações."),
    "Exportación de capas del mapa" to
        t("Map layer export", "Exportação de camadas do mapa"),
    "Se acabaron tus acciones gratuitas. Activa Premium para exportar sin límite. KMZ, KML y GPX siguen siendo gratis, y tus capas siguen en el teléfono." to t("You have used up your free actions. Activate Premium to export without limits. KMZ, KML and GPX are still free, and your layers stay on the phone.", "Suas ações gratuitas acabaram. Ative o Premium para exportar sem limite. KMZ, KML e GPX continuam grátis, e suas camadas continuam no telefone."),
    "Guardar en" to t("Save to", "Salvar em"),
    "Capa nueva" to t("New layer", "Nova camada"),
    "Queda como su propia capa, con el estilo de dibujo de ahora." to t("It becomes its own layer, with the current drawing style.", "Fica como sua própria camada, com o estilo de desenho atual."),
    "Sumar a una capa existente" to t("Add to an existing layer", "Adicionar a uma camada existente"),
    "Toma el color, el estilo y los campos de esa capa." to t("It takes that layer's color, style and fields.", "Recebe a cor, o estilo e os campos dessa camada."),
    "Llenar sus atributos al guardar" to t("Fill in its attributes when saving", "Preencher seus atributos ao salvar"),
    "La capa tiene campos: se abre la ficha del elemento." to t("The layer has fields: the feature's form opens.", "A camada tem campos: a ficha do elemento é aberta.")
)

/**
 * Builds one Traduccion by passing its two arguments positionally, English then Portuguese. Every
 * entry above must therefore list the English text before the Portuguese one, and swapping them
 * still compiles but stores each text in the other language's slot. Being private and top-level,
 * it is visible only in this file and only shortens each entry of the list. It does no checking of
 * its own, so an empty string or a text with a missing %d placeholder is stored as given.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
