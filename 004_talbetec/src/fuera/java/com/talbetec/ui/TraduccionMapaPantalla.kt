/*
 * Holds the map screen's interface texts as a read-only list, where each Spanish string is paired
 * through the infix to with a Traduccion that the private helper t builds from an English and a
 * Portuguese text. The list is built once, when the file's top-level properties are initialized,
 * and keeps the written order; blank lines between groups have no effect. Any code matching by the
 * Spanish text needs it character for character, including symbols like ⓘ and ✓, the ellipsis and
 * the accents. Messages with a %.1f placeholder keep it in all three languages, so one argument
 * such as 12.46 renders as 12.5 in any of them.
 */
package com.talbetec.ui

/**
 * Textos de la pantalla de mapa con su traducción al inglés y al portugués,
 * como pares (texto en español, traducción).
 */
val TRADUCCION_MAPA_PANTALLA: List<Pair<String, Traduccion>> = listOf(
    "ⓘ Guía" to t("ⓘ Guide", "ⓘ Guia"),

    "Nombre de la entidad" to t("Feature name", "Nome da entidade"),
    "Por ejemplo: Rodal 7" to t("For example: Stand 7", "Por exemplo: Talhão 7"),
    "Dibujado en mapa pantalla completa" to t("Drawn on the full-screen map", "Desenhado no mapa em ecrã inteiro"),
    "Punto del proyecto" to t("Project point", "Ponto do projeto"),
    "El nombre no puede estar vacío" to t("The name cannot be empty", "O nome não pode ficar vazio"),
    "Cada punto se guardara con ese nombre (con numero correlativo). Dejalo vacio para que pregunte cada vez." to
        t("Every point will be saved with that name plus a running number. Leave it empty to be asked each time.",
            "Cada ponto será guardado com esse nome mais um número sequencial. Deixe vazio para que pergunte de cada vez."),
    "La linea se guarda como una capa de linea normal: podes cambiarle grosor y color despues." to
        t("The line is saved as an ordinary line layer: you can change its width and colour later.",
            "A linha é guardada como uma camada de linha normal: pode mudar-lhe a espessura e a cor depois."),

    "La geometría no tiene puntos válidos" to t("The geometry has no valid points", "A geometria não tem pontos válidos"),
    "No se pudo generar el buffer" to t("The buffer could not be generated", "Não foi possível gerar o buffer"),
    "Medida de la capa" to t("Layer measurement", "Medida da camada"),
    "Esta capa no tiene una medida agregada." to t("This layer has no aggregate measurement.", "Esta camada não tem uma medida agregada."),

    "Esta entidad no trae tabla de atributos." to t("This feature carries no attribute table.", "Esta entidade não traz tabela de atributos."),
    "Tabla de atributos" to t("Attribute table", "Tabela de atributos"),

    "La capa no tiene coordenadas" to t("The layer has no coordinates", "A camada não tem coordenadas"),
    "La capa no tiene geometria que mostrar" to t("The layer has no geometry to show", "A camada não tem geometria para mostrar"),

    "Sin geometrias" to t("No geometries", "Sem geometrias"),
    "No se encontraron geometrías." to t("No geometries found.", "Não foram encontradas geometrias."),
    "Toca la capa para cambiar color o grosor." to t("Tap the layer to change its colour or width.", "Toque na camada para mudar a cor ou a espessura."),
    "Color aplicado a la capa" to t("Colour applied to the layer", "Cor aplicada à camada"),
    "Grosor aplicado a la capa" to t("Width applied to the layer", "Espessura aplicada à camada"),
    "Grosor de polilineas" to t("Polyline width", "Espessura das polilinhas"),
    "Calcular área" to t("Compute area", "Calcular área"),
    "Calcular área total" to t("Compute total area", "Calcular área total"),
    "Área (ha)" to t("Area (ha)", "Área (ha)"),
    "No se pudo eliminar el archivo" to t("The file could not be deleted", "Não foi possível eliminar o ficheiro"),
    "Estilo de las etiquetas…" to t("Label style…", "Estilo das etiquetas…"),
    "Etiquetado con el nombre de cada entidad" to t("Labelled with each feature's name", "Etiquetado com o nome de cada entidade"),
    "Etiquetado con el nombre de la capa" to t("Labelled with the layer name", "Etiquetado com o nome da camada"),
    "Escribir un texto propio…" to t("Write your own text…", "Escrever um texto próprio…"),
    "Escribe un texto para la etiqueta" to t("Write a text for the label", "Escreva um texto para a etiqueta"),
    "Color del texto" to t("Text colour", "Cor do texto"),
    "Tamaño del texto" to t("Text size", "Tamanho do texto"),
    "Máximo de caracteres" to t("Maximum characters", "Máximo de caracteres"),
    "Icono y nombre de puntos" to t("Point icon and name", "Ícone e nome dos pontos"),
    "Icono y nombre de puntos actualizados" to t("Point icon and name updated", "Ícone e nome dos pontos atualizados"),

    "Importar capa o imagen (KML, KMZ, ZIP con SHP, GeoJSON, GeoPDF, GeoTIFF)" to t("Import layer or image (KML, KMZ, ZIP with SHP, GeoJSON, GeoPDF, GeoTIFF)", "Importar camada ou imagem (KML, KMZ, ZIP com SHP, GeoJSON, GeoPDF, GeoTIFF)"),
    "No se pudo identificar el CRS del Shapefile." to t("The Shapefile's CRS could not be identified.", "Não foi possível identificar o CRS do Shapefile."),

    "Exportar KML de puntos" to t("Export points as KML", "Exportar KML de pontos"),
    "Exportar KMZ de puntos" to t("Export points as KMZ", "Exportar KMZ de pontos"),
    "Exportar SHP de puntos" to t("Export points as SHP", "Exportar SHP de pontos"),
    "Excel de coordenadas (CRS del proyecto)" to t("Coordinates spreadsheet (project CRS)", "Excel de coordenadas (CRS do projeto)"),
    "Todas las capas (ZIP)" to t("All layers (ZIP)", "Todas as camadas (ZIP)"),

    "Buscando una ubicación GPS actual..." to t("Looking for a current GPS fix...", "A procurar uma localização GPS atual..."),
    "Se necesita ubicación precisa para centrar el mapa." to t("Precise location is needed to centre the map.", "É necessária localização precisa para centrar o mapa."),
    "Concede permiso de ubicación y vuelve a iniciar" to t("Grant location permission and start again", "Conceda a permissão de localização e inicie de novo"),
    "Grabando track. La precisión no bloquea puntos y se conserva con cada lectura." to
        t("Recording track. Accuracy does not block points and is kept with every reading.",
            "A gravar track. A precisão não bloqueia pontos e é conservada em cada leitura."),
    "El track necesita al menos 2 puntos" to t("The track needs at least 2 points", "O track precisa de pelo menos 2 pontos"),
    "Nombre del track" to t("Track name", "Nome do track"),
    "Posición GPS del track" to t("Track GPS position", "Posição GPS do track"),
    "Posición GPS del track" to t("Track GPS position", "Posição GPS do track"),
    "Track pausado: la navegación quedó activa" to
        t("Track paused: navigation stayed on",
            "Track em pausa: a navegação ficou ativa"),
    "Elige el punto de destino" to t("Choose the destination point", "Escolha o ponto de destino"),
    "Guía activa hacia el punto de destino" to t("Guidance active towards the destination", "Guia ativo para o ponto de destino"),
    "Navegar de nuevo" to t("Navigate again", "Navegar de novo"),
    "Escribe el nombre de un punto o una coordenada." to t("Type a point name or a coordinate.", "Escreva o nome de um ponto ou uma coordenada."),
    "Nombre del punto o coordenada" to t("Point name or coordinate", "Nome do ponto ou coordenada"),
    "Nombre del punto o coordenada con zona" to t("Point name or coordinate with zone", "Nome do ponto ou coordenada com zona"),
    "Formatos: UTM con zona · grados decimales · grados, minutos y segundos." to
        t("Formats: UTM with zone · decimal degrees · degrees, minutes and seconds.",
            "Formatos: UTM com zona · graus decimais · graus, minutos e segundos."),
    "No se reconoció la coordenada ni hay un punto elegido." to t("The coordinate was not recognised and no point is chosen.", "A coordenada não foi reconhecida nem há um ponto escolhido."),
    "Trazar ruta por rumbo y distancia" to t("Plot a route by bearing and distance", "Traçar rota por rumo e distância"),
    "Distancia en metros (ej. 50)" to t("Distance in metres (e.g. 50)", "Distância em metros (ex. 50)"),
    "Ingresa una distancia valida en metros" to t("Enter a valid distance in metres", "Introduza uma distância válida em metros"),
    "Ingresa coordenadas de origen validas (Este y Norte UTM)" to
        t("Enter valid origin coordinates (UTM Easting and Northing)",
            "Introduza coordenadas de origem válidas (Este e Norte UTM)"),
    "Este (X) UTM" to t("UTM Easting (X)", "Este (X) UTM"),
    "Código no válido. Usa EPSG:4326, 3857, 32601–32660 o 32701–32760." to t("Invalid code. Use EPSG:4326, 3857, 32601–32660 or 32701–32760.", "Código inválido. Use EPSG:4326, 3857, 32601–32660 ou 32701–32760."),
    "Restablecer al punto seleccionado" to t("Reset to the selected point", "Repor no ponto selecionado"),

    "Topográfico Esri (con curvas)" to
        t("Esri Topographic (with contours)",
            "Topográfico Esri (com curvas de nível)"),
    "Topográfico OpenTopoMap (curvas 10 m)" to
        t("OpenTopoMap Topographic (10 m contours)",
            "Topográfico OpenTopoMap (curvas de 10 m)"),
    "Activar curvas de nivel" to t("Turn on contour lines", "Ativar curvas de nível"),
    "Curvas activadas. Acércate para verlas." to
        t("Contours on. Zoom in to see them.",
            "Curvas de nível ativas. Aproxime-se para as ver."),
    "✓  Curvas activadas — tocar para quitar" to
        t("✓  Contours on — tap to remove",
            "✓  Curvas de nível ativas — tocar para retirar"),
    "Se calculan en el teléfono a partir de un modelo digital de elevación global de unos 30 m de paso (Terrain Tiles, datos de SRTM y fuentes nacionales)." to
        t("They are computed on the phone from a global digital elevation model of about 30 m resolution (Terrain Tiles, SRTM data and national sources).",
            "São calculadas no telemóvel a partir de um modelo digital de elevação global de cerca de 30 m de passo (Terrain Tiles, dados SRTM e fontes nacionais)."),
    "Elevación borrada" to t("Elevation cleared", "Elevação apagada"),
    "Se liberarán %.1f MB. Las curvas volverán a descargarse cuando se necesiten." to
        t("%.1f MB will be freed. Contours will be downloaded again when needed.",
            "Serão libertados %.1f MB. As curvas voltarão a ser descarregadas quando forem precisas."),
    "Entorno de 16 teselas guardado. Ya disponible sin señal." to
        t("A 16-tile area was saved. It is now available with no signal.",
            "Área de 16 mosaicos guardada. Já disponível sem sinal."),
    "No se pudo limitar la zona a 16 teselas. Ajusta el zoom e intenta de nuevo." to
        t("The area could not be limited to 16 tiles. Adjust the zoom and try again.",
            "Não foi possível limitar a área a 16 mosaicos. Ajuste o zoom e tente de novo."),
    "La zona anterior de trabajo se reemplazara. No se descargan niveles adicionales." to
        t("The previous working area will be replaced. No extra zoom levels are downloaded.",
            "A área de trabalho anterior será substituída. Não se descarregam níveis adicionais."),
    "No hay una zona offline guardada." to
        t("There is no saved offline area.", "Não há uma área offline guardada."),
    "La cache de navegacion se limpia automaticamente al alcanzar su limite." to
        t("The browsing cache clears itself when it reaches its limit.",
            "A cache de navegação limpa-se automaticamente ao atingir o seu limite."),
    "La descarga manual solo esta disponible para Topografico (OpenTopo). Las capas Esri y OpenStreetMap estandar conservan unicamente la cache normal de navegacion; no se descargan zonas completas." to
        t("Manual download is only available for Topographic (OpenTopo). The Esri and standard OpenStreetMap layers keep only the ordinary browsing cache; whole areas are not downloaded.",
            "A descarga manual só está disponível para Topográfico (OpenTopo). As camadas Esri e OpenStreetMap padrão conservam apenas a cache normal de navegação; não se descarregam áreas completas."),

    "Despejar" to t("Clear", "Limpar"),
    "Mostrar" to t("Show", "Mostrar"),
    "Pantalla despejada. Pulsa Mostrar para recuperar las herramientas." to
        t("Screen cleared. Tap Show to bring the tools back.",
            "Ecrã limpo. Toque em Mostrar para recuperar as ferramentas."),
    "Herramientas de vuelta." to
        t("Tools are back.", "Ferramentas de volta."),
)

/**
 * Shortens each entry above to t(en, pt) and hands both texts to the Traduccion constructor in
 * that order. The English text must come first and the Portuguese second, because swapping them
 * would still compile and would show each language's text in place of the other. Being private at
 * top level, it is visible only inside this file, so the premium translation file can declare its
 * own t in the same package without a clash.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
