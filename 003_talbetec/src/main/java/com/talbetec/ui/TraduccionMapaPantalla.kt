/*
 * Holds a fixed table of on-screen text for the map screen, pairing each Spanish string with its
 * English and Portuguese forms. Each entry is built by the private t extension at the end of the
 * file, which takes the English text as receiver and the Portuguese text as argument and passes
 * them to Traduccion in that order. The list is built once, when this top-level property is
 * initialized, and is read-only afterwards.
 */
package com.talbetec.ui

/**
 * Keys are the exact Spanish strings, so spelling and accents must match the caller's text
 * character for character; that is why "Posicion GPS del track" and "Posición GPS del track" both
 * appear, with the same translations. Being a List, not a Map, it would keep duplicate keys side
 * by side. Every text with %.1f keeps that placeholder in all three languages, so one number
 * argument fits each, e.g. 12.345 gives "12.3 MB". Long texts are split with + only for line
 * width, and each seam must keep its space.
 */
val TRADUCCION_MAPA_PANTALLA: List<Pair<String, Traduccion>> = listOf(
    "ⓘ Guía" to "ⓘ Guide".t("ⓘ Guia"),
    "Nombre de la entidad" to "Feature name".t("Nome da entidade"),
    "Por ejemplo: Rodal 7" to "For example: Stand 7".t("Por exemplo: Talhão 7"),
    "Dibujado en mapa pantalla completa" to
        "Drawn on the full-screen map".t("Desenhado no mapa em ecrã inteiro"),
    "Punto del proyecto" to "Project point".t("Ponto do projeto"),
    "El nombre no puede estar vacio" to "The name cannot be empty".t("O nome não pode ficar vazio"),
    "Cada punto se guardara con ese nombre (con numero correlativo). Dejalo vacio para que pregunte cada vez." to
        (
            "Every point will be saved with that name plus a running number. " +
            "Leave it empty to be asked each time."
        ).t(
            "Cada ponto será guardado com esse nome mais um número sequencial." +
            " Deixe vazio para que pergunte de cada vez."
        ),
    "La linea se guarda como una capa de linea normal: podes cambiarle grosor y color despues." to
        (
            "The line is saved as an ordinary line layer: " +
            "you can change its width and colour later."
        ).t(
            "A linha é guardada como uma camada de linha normal:" +
            " pode mudar-lhe a espessura e a cor depois."
        ),
    "La geometria no tiene puntos validos" to
        "The geometry has no valid points".t("A geometria não tem pontos válidos"),
    "No se pudo generar el buffer" to
        "The buffer could not be generated".t("Não foi possível gerar o buffer"),
    "Medida de la capa" to "Layer measurement".t("Medida da camada"),
    "Esta capa no tiene una medida agregada." to
        "This layer has no aggregate measurement.".t("Esta camada não tem uma medida agregada."),
    "Esta entidad no trae tabla de atributos." to
        "This feature carries no attribute table.".t("Esta entidade não traz tabela de atributos."),
    "Tabla de atributos" to "Attribute table".t("Tabela de atributos"),
    "La capa no tiene coordenadas" to
        "The layer has no coordinates".t("A camada não tem coordenadas"),
    "La capa no tiene geometria que mostrar" to
        "The layer has no geometry to show".t("A camada não tem geometria para mostrar"),
    "Sin geometrias" to "No geometries".t("Sem geometrias"),
    "No se encontraron geometrías." to
        "No geometries found.".t("Não foram encontradas geometrias."),
    "Toca la capa para cambiar color o grosor." to
        "Tap the layer to change its colour or width.".t("Toque na camada para mudar a cor ou a espessura."),
    "Color aplicado a la capa" to
        "Colour applied to the layer".t("Cor aplicada à camada"),
    "Grosor aplicado a la capa" to
        "Width applied to the layer".t("Espessura aplicada à camada"),
    "Grosor de polilineas" to "Polyline width".t("Espessura das polilinhas"),
    "Calcular área" to "Compute area".t("Calcular área"),
    "Calcular área total" to "Compute total area".t("Calcular área total"),
    "Área (ha)" to "Area (ha)".t("Área (ha)"),
    "No se pudo eliminar el archivo" to
        "The file could not be deleted".t("Não foi possível eliminar o ficheiro"),
    "Estilo de las etiquetas…" to "Label style…".t("Estilo das etiquetas…"),
    "Etiquetado con el nombre de cada entidad" to
        "Labelled with each feature's name".t("Etiquetado com o nome de cada entidade"),
    "Etiquetado con el nombre de la capa" to
        "Labelled with the layer name".t("Etiquetado com o nome da camada"),
    "Escribir un texto propio…" to "Write your own text…".t("Escrever um texto próprio…"),
    "Escribe un texto para la etiqueta" to
        "Write a text for the label".t("Escreva um texto para a etiqueta"),
    "Color del texto" to "Text colour".t("Cor do texto"),
    "Tamaño del texto" to "Text size".t("Tamanho do texto"),
    "Máximo de caracteres" to "Maximum characters".t("Máximo de caracteres"),
    "Icono y nombre de puntos" to "Point icon and name".t("Ícone e nome dos pontos"),
    "Icono y nombre de puntos actualizados" to
        "Point icon and name updated".t("Ícone e nome dos pontos atualizados"),
    "Importar capa o imagen (KML, KMZ, ZIP con SHP, GeoJSON, GeoPDF, GeoTIFF)" to
        (
            "Import layer or image (KML, KMZ, ZIP with SHP, " +
            "GeoJSON, GeoPDF, GeoTIFF)"
        ).t(
            "Importar camada ou imagem (KML, KMZ, ZIP com SHP, GeoJSON," +
            " GeoPDF, GeoTIFF)"
        ),
    "No se pudo identificar el CRS del Shapefile." to
        "The Shapefile's CRS could not be identified.".t("Não foi possível identificar o CRS do Shapefile."),
    "Exportar KML de puntos" to "Export points as KML".t("Exportar KML de pontos"),
    "Exportar KMZ de puntos" to "Export points as KMZ".t("Exportar KMZ de pontos"),
    "Exportar SHP de puntos" to "Export points as SHP".t("Exportar SHP de pontos"),
    "Excel de coordenadas (CRS del proyecto)" to
        "Coordinates spreadsheet (project CRS)".t("Excel de coordenadas (CRS do projeto)"),
    "Todas las capas (ZIP)" to "All layers (ZIP)".t("Todas as camadas (ZIP)"),
    "Buscando una ubicación GPS actual..." to
        "Looking for a current GPS fix...".t("A procurar uma localização GPS atual..."),
    "Se necesita ubicación precisa para centrar el mapa." to
        "Precise location is needed to centre the map.".t("É necessária localização precisa para centrar o mapa."),
    "Concede permiso de ubicacion y vuelve a iniciar" to
        "Grant location permission and start again".t("Conceda a permissão de localização e inicie de novo"),
    "Grabando track. La precisión no bloquea puntos y se conserva con cada lectura." to
        (
            "Recording track. Accuracy does not block points and " +
            "is kept with every reading."
        ).t(
            "A gravar track. A precisão não bloqueia pontos e é conservada" +
            " em cada leitura."
        ),
    "El track necesita al menos 2 puntos" to
        "The track needs at least 2 points".t("O track precisa de pelo menos 2 pontos"),
    "Nombre del track" to "Track name".t("Nome do track"),
    "Posicion GPS del track" to "Track GPS position".t("Posição GPS do track"),
    "Posición GPS del track" to
        "Track GPS position".t("Posição GPS do track"),
    "Track pausado: la navegación quedó activa" to
        "Track paused: navigation stayed on".t("Track em pausa: a navegação ficou ativa"),
    "Elige el punto de destino" to
        "Choose the destination point".t("Escolha o ponto de destino"),
    "Guía activa hacia el punto de destino" to
        "Guidance active towards the destination".t("Guia ativo para o ponto de destino"),
    "Navegar de nuevo" to "Navigate again".t("Navegar de novo"),
    "Escribe el nombre de un punto o una coordenada." to
        "Type a point name or a coordinate.".t("Escreva o nome de um ponto ou uma coordenada."),
    "Nombre del punto o coordenada" to
        "Point name or coordinate".t("Nome do ponto ou coordenada"),
    "Nombre del punto o coordenada con zona" to
        "Point name or coordinate with zone".t("Nome do ponto ou coordenada com zona"),
    "Formatos: UTM con zona · grados decimales · grados, minutos y segundos." to
        (
            "Formats: UTM with zone · decimal degrees · " +
            "degrees, minutes and seconds."
        ).t(
            "Formatos: UTM com zona · graus decimais · graus, minutos" +
            " e segundos."
        ),
    "No se reconocio la coordenada ni hay un punto elegido." to
        (
            "The coordinate was not recognised and " +
            "no point is chosen."
        ).t(
            "A coordenada não foi reconhecida nem há um ponto escolhido."
        ),
    "Trazar ruta por rumbo y distancia" to
        "Plot a route by bearing and distance".t("Traçar rota por rumo e distância"),
    "Distancia en metros (ej. 50)" to
        "Distance in metres (e.g. 50)".t("Distância em metros (ex. 50)"),
    "Ingresa una distancia valida en metros" to
        "Enter a valid distance in metres".t("Introduza uma distância válida em metros"),
    "Ingresa coordenadas de origen validas (Este y Norte UTM)" to
        (
            "Enter valid origin coordinates (UTM Easting and " +
            "Northing)"
        ).t(
            "Introduza coordenadas de origem válidas (Este e Norte" +
            " UTM)"
        ),
    "Este (X) UTM" to "UTM Easting (X)".t("Este (X) UTM"),
    "Código no válido. Usa EPSG:4326, 3857, 32601–32660 o 32701–32760." to
        (
            "Invalid code. Use EPSG:4326, 3857, 32601–32660 or " +
            "32701–32760."
        ).t(
            "Código inválido. Use EPSG:4326, 3857, 32601–32660 ou " +
            "32701–32760."
        ),
    "Restablecer al punto seleccionado" to
        "Reset to the selected point".t("Repor no ponto selecionado"),
    "Sin limites geograficos guardados" to
        "No geographic bounds saved".t("Sem limites geográficos guardados"),
    "Topográfico Esri (con curvas)" to
        "Esri Topographic (with contours)".t("Topográfico Esri (com curvas de nível)"),
    "Topográfico OpenTopoMap (curvas 10 m)" to
        "OpenTopoMap Topographic (10 m contours)".t("Topográfico OpenTopoMap (curvas de 10 m)"),
    "Activar curvas de nivel" to "Turn on contour lines".t("Ativar curvas de nível"),
    "Curvas activadas. Acércate para verlas." to
        "Contours on. Zoom in to see them.".t("Curvas de nível ativas. Aproxime-se para as ver."),
    "✓  Curvas activadas — tocar para quitar" to
        "✓  Contours on — tap to remove".t("✓  Curvas de nível ativas — tocar para retirar"),
    "Se calculan en el teléfono a partir de un modelo digital de elevación global de unos 30 m de paso (Terrain Tiles, datos de SRTM y fuentes nacionales)." to
        (
            "They are computed on the phone from a global digital " +
            "elevation model of about 30 m resolution (Terrain " +
            "Tiles, SRTM data and national sources)."
        ).t(
            "São calculadas no telemóvel a partir de um modelo digital" +
            " de elevação global de cerca de 30 m de passo (Terrain" +
            " Tiles, dados SRTM e fontes nacionais)."
        ),
    "Elevación borrada" to "Elevation cleared".t("Elevação apagada"),
    "Se liberarán %.1f MB. Las curvas volverán a descargarse cuando se necesiten." to
        (
            "%.1f MB will be freed. Contours will be downloaded " +
            "again when needed."
        ).t(
            "Serão libertados %.1f MB. As curvas voltarão a ser " +
            "descarregadas quando forem precisas."
        ),
    "Entorno de 16 teselas guardado. Ya disponible sin señal." to
        (
            "A 16-tile area was saved. It is now available with " +
            "no signal."
        ).t(
            "Área de 16 mosaicos guardada. Já disponível sem sinal."
        ),
    "No se pudo limitar la zona a 16 teselas. Ajusta el zoom e intenta de nuevo." to
        (
            "The area could not be limited to 16 tiles. Adjust " +
            "the zoom and try again."
        ).t(
            "Não foi possível limitar a área a 16 mosaicos. Ajuste o" +
            " zoom e tente de novo."
        ),
    "La zona anterior de trabajo se reemplazara. No se descargan niveles adicionales." to
        (
            "The previous working area will be replaced. " +
            "No extra zoom levels are downloaded."
        ).t(
            "A área de trabalho anterior será substituída. Não se" +
            " descarregam níveis adicionais."
        ),
    "No hay una zona offline guardada." to
        "There is no saved offline area.".t("Não há uma área offline guardada."),
    "La cache de navegacion se limpia automaticamente al alcanzar su limite." to
        (
            "The browsing cache clears itself when it reaches " +
            "its limit."
        ).t(
            "A cache de navegação limpa-se automaticamente ao atingir" +
            " o seu limite."
        ),
    "La descarga manual solo esta disponible para Topografico (OpenTopo). Las capas Esri y OpenStreetMap estandar conservan unicamente la cache normal de navegacion; no se descargan zonas completas." to
        (
            "Manual download is only available for Topographic " +
            "(OpenTopo). The Esri and standard OpenStreetMap layers " +
            "keep only the ordinary browsing cache; whole areas " +
            "are not downloaded."
        ).t(
            "A descarga manual só está disponível para Topográfico" +
            " (OpenTopo). As camadas Esri e OpenStreetMap padrão" +
            " conservam apenas a cache normal de navegação; não se" +
            " descarregam áreas completas."
        )
)

// Receiver is the English text, argument the Portuguese one.
private fun String.t(pt: String): Traduccion = Traduccion(this, pt)
