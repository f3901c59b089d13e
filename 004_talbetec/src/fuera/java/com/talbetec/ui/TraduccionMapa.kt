package com.talbetec.ui

/**
 * Traducciones al inglés y al portugués de textos de la interfaz.
 * La clave es el texto en español, tal como viene en el código.
 */
val TRADUCCION_MAPA = listOf(
    "Mapa de trabajo" to t("Working map", "Mapa de trabalho"),
    "Mapa con tu ubicación. Usa los modos para dibujar o eliminar." to
        t(
            "Map with your location. Use the modes to draw or delete.",
            "Mapa com sua localização. Use os modos para desenhar ou excluir."
        ),
    "Mapa con tu ubicacion. Usa los modos para dibujar o eliminar." to
        t(
            "Map with your location. Use the modes to draw or delete.",
            "Mapa com sua localização. Use os modos para desenhar ou excluir."
        ),
        "Abrir mapa a pantalla completa" to
        t("Open full-screen map", "Abrir mapa em tela cheia"),
    "Dibujar, medir, importar y editar capas" to
        t("Draw, measure, import, and edit layers", "Desenhar, medir, importar e editar camadas"),
    "Centra el retículo y pulsa + Vértice." to t("Center the crosshair and tap + Vertex.", "Centralize a mira e toque em + Vértice."),
    "Centrar en mi ubicacion" to t("Center on my location", "Centralizar na minha localização"),
    "Toca un elemento para borrarlo" to t("Tap a feature to delete it", "Toque em um elemento para apagá-lo"),
    "Dibujo borrado" to t("Drawing cleared", "Desenho apagado"),
    "Agregar mas vertices primero" to t("Add more vertices first", "Adicione mais vértices primeiro"),
    "Estilo de dibujo" to t("Drawing style", "Estilo de desenho"),
    "Grosor de polilinea" to t("Polyline width", "Espessura da polilinha"),
    "Grosor de la linea" to t("Line width", "Espessura da linha"),
    "Ruta trazada" to t("Route created", "Rota traçada"),
    "Punto destino" to t("Destination point", "Ponto de destino"),
    "Linea (capa)" to t("Line (layer)", "Linha (camada)"),
    "Resultado:" to t("Result:", "Resultado:"),
    "Distancia (metros):" to t("Distance (meters):", "Distância (metros):"),
    "Decimal:" to t("Decimal:", "Decimal:"),
    "Capas del proyecto" to t("Project layers", "Camadas do projeto"),
    "Toca una capa para editarla o eliminarla." to
        t("Tap a layer to edit or delete it.", "Toque em uma camada para editá-la ou excluí-la."),
    "Toca una capa para editar, calcular área o eliminar." to
        t(
            "Tap a layer to edit, calculate area, or delete it.",
            "Toque em uma camada para editar, calcular a área ou excluir."
        ),
    "Sin capas" to t("No layers", "Sem camadas"),
    "Eliminar capa" to t("Delete layer", "Excluir camada"),
    "Eliminar todas las capas" to t("Delete all layers", "Excluir todas as camadas"),
    "Guardar como capa" to t("Save as layer", "Salvar como camada"),
    "Nombre del elemento" to t("Feature name", "Nome do elemento"),
    "Nombre de la capa" to t("Layer name", "Nome da camada"),
    "Descripción de la capa" to t("Layer description", "Descrição da camada"),
    "Color de la capa" to t("Layer color", "Cor da camada"),
    "Color de capa" to t("Layer color", "Cor da camada"),
    "Color hexadecimal" to t("Hex color", "Cor hexadecimal"),
    "Opacidad del relleno" to t("Fill opacity", "Opacidade do preenchimento"),
    "Opacidad del mapa" to t("Map opacity", "Opacidade do mapa"),
    "Transparencia" to t("Transparency", "Transparência"),
    "Icono para puntos" to t("Point icon", "Ícone para pontos"),
    "Nombre por defecto de los puntos" to
        t("Default point name", "Nome padrão dos pontos"),
    "Cambiar nombre" to t("Rename", "Renomear"),
    "Cambiar icono" to t("Change icon", "Alterar ícone"),
    "Cambiar color" to t("Change color", "Alterar cor"),
    "Cambiar grosor" to t("Change width", "Alterar espessura"),
    "Calcular buffer" to t("Calculate buffer", "Calcular buffer"),
    "Acercar a la capa" to t("Zoom to layer", "Aproximar a camada"),
    "Atributos del elemento geográfico." to
        t("Geographic feature attributes.", "Atributos do elemento geográfico."),
    "Elementos geográficos" to t("Geographic features", "Elementos geográficos"),
    "Exportar capas y coordenadas" to t("Export layers and coordinates", "Exportar camadas e coordenadas"),
    "Eliminar selección" to t("Delete selection", "Excluir seleção"),
    "Cancelar selección" to t("Cancel selection", "Cancelar seleção"),
    "Eliminar TODAS" to t("Delete ALL", "Excluir TODAS"),
    "No hay capas guardadas" to t("No saved layers", "Não há camadas salvas"),
    "No hay capas seleccionadas" to t("No selected layers", "Não há camadas selecionadas"),
    "Foto de la capa" to t("Layer photo", "Foto da camada"),
    "Mapa importado (ráster)" to t("Imported map (raster)", "Mapa importado (raster)"),
    "Mapas importados (ráster)" to
        t("Imported maps (raster)", "Mapas importados (raster)"),
    "Mapa importado" to t("Imported map", "Mapa importado"),
    "Eliminar mapa importado" to t("Delete imported map", "Excluir mapa importado"),
    "GeoTIFF georreferenciado automaticamente" to
        t("GeoTIFF georeferenced automatically", "GeoTIFF georreferenciado automaticamente"),
    "GeoTIFF georreferenciado automáticamente" to
        t("GeoTIFF georeferenced automatically", "GeoTIFF georreferenciado automaticamente"),
    "GeoPDF georreferenciado automaticamente" to
        t("GeoPDF georeferenced automatically", "GeoPDF georreferenciado automaticamente"),
    "GeoPDF georreferenciado automáticamente" to
        t("GeoPDF georeferenced automatically", "GeoPDF georreferenciado automaticamente"),
    "Sin georreferencia interna, marca puntos de control" to
        t(
            "No embedded georeference; mark control points",
            "Sem georreferência interna; marque pontos de controle"
        ),
    "Georreferencia el archivo, luego vuelve al mapa" to
        t("Georeference the file, then return to the map", "Georreferencie o arquivo e depois volte ao mapa"),

    // ── Actualizaciones y cambio de datum ──
    "La nueva versión de BelleNo ya se descargó. Se instalará sola la próxima vez que abras la aplicación." to t(
        "The new version of BelleNo has been downloaded. It will install itself the next time you open the app.",
        "A nova versão do BelleNo já foi baixada. Ela será instalada sozinha na próxima vez que você abrir o aplicativo."
    ),
    "Reiniciar ahora" to t("Restart now", "Reiniciar agora"),
    "Seguir trabajando" to t("Keep working", "Continuar trabalhando"),
    "Ya está publicada la versión %s de BelleNo, pero Google Play todavía no la muestra en este teléfono. Ábrela en Google Play para actualizar." to t(
        "Version %s of BelleNo is already published, but Google Play does not show it on this phone yet. Open it in Google Play to update.",
        "A versão %s do BelleNo já foi publicada, mas o Google Play ainda não a mostra neste telefone. Abra-a no Google Play para atualizar."
    ),
    "Es una actualización importante: corrige fallos de la versión que tienes." to t(
        "This is an important update: it fixes problems in the version you have.",
        "É uma atualização importante: corrige falhas da versão que você tem."
    ),
    "Abrir Google Play" to t("Open Google Play", "Abrir o Google Play"),
    "Instalando la nueva versión de BelleNo…" to t("Installing the new version of BelleNo…", "Instalando a nova versão do BelleNo…"),
    "Mapa en NAD27 colocado como lo dibujó ArcMap, sin transformar el datum. Si no calza, usa Cambiar datum en el menú del mapa." to
        t(
            "NAD27 map placed the way ArcMap drew it, without transforming the datum. If it does not fit, use Change datum in the map menu.",
            "Mapa em NAD27 posicionado como o ArcMap o desenhou, sem transformar o datum. Se não encaixar, use Mudar datum no menu do mapa."
        ),
    "Mapa en NAD27 transformado a WGS 84. Si no calza con tus capas, usa Cambiar datum en el menú del mapa." to
        t(
            "NAD27 map transformed to WGS 84. If it does not fit your layers, use Change datum in the map menu.",
            "Mapa em NAD27 transformado para WGS 84. Se não encaixar com suas camadas, use Mudar datum no menu do mapa."
        ),
    "Cambiar datum" to t("Change datum", "Mudar datum"),
    "%s transformado a WGS 84: el mapa se movió %s m." to
        t(
            "%s transformed to WGS 84: the map moved %s m.",
            "%s transformado para WGS 84: o mapa se moveu %s m."
        ),
    "%s sin transformar, como lo dibuja ArcMap: el mapa se movió %s m." to
        t(
            "%s without transformation, as ArcMap draws it: the map moved %s m.",
            "%s sem transformação, como o ArcMap desenha: o mapa se moveu %s m."
        ),

    // ── Errores de la georreferenciación de PDF ──
    "El archivo no es un PDF legible" to t("The file is not a readable PDF", "O arquivo não é um PDF legível"),
    "El PDF no tiene páginas legibles" to t("The PDF has no readable pages", "O PDF não tem páginas legíveis"),
    "El PDF está protegido; expórtalo sin contraseña ni cifrado" to
        t(
            "The PDF is protected; export it without a password or encryption",
            "O PDF está protegido; exporte-o sem senha nem criptografia"
        ),
    "El PDF no trae georreferencia" to t("The PDF has no georeference", "O PDF não tem georreferência"),
    "La georreferencia del marco del mapa está incompleta" to
        t(
            "The map frame's georeference is incomplete",
            "A georreferência do quadro do mapa está incompleta"
        ),
    "Los puntos de control del marco no definen una posición" to
        t(
            "The frame's control points do not define a position",
            "Os pontos de controle do quadro não definem uma posição"
        ),
    "El PDF no declara sistema de coordenadas; se asume WGS 84" to
        t(
            "The PDF declares no coordinate system; WGS 84 is assumed",
            "O PDF não declara sistema de coordenadas; assume-se WGS 84"
        ),
    "El PDF no dice en qué sistema de coordenadas está el mapa" to
        t(
            "The PDF does not say which coordinate system the map uses",
            "O PDF não informa em que sistema de coordenadas está o mapa"
        ),
    "El marco del mapa no tiene la misma escala en los dos ejes; se ajusta con una afín" to
        t(
            "The map frame does not have the same scale on both axes; an affine fit is used",
            "O quadro do mapa não tem a mesma escala nos dois eixos; usa-se um ajuste afim"
        ),
    "La matriz del mapa es degenerada" to t("The map matrix is degenerate", "A matriz do mapa é degenerada"),
    "El diccionario LGIDict no trae matriz ni puntos de registro" to
        t(
            "The LGIDict dictionary has no matrix or registration points",
            "O dicionário LGIDict não tem matriz nem pontos de registro"
        ),
    "LGIDict sin proyección" to t("LGIDict without projection", "LGIDict sem projeção"),
    "WKT sin cerrar" to t("Unclosed WKT", "WKT sem fechamento"),
    "LGIDict UTM sin zona" to t("LGIDict UTM without zone", "LGIDict UTM sem zona"),
    "El sistema de coordenadas (WKT) está mal escrito" to
        t(
            "The coordinate system (WKT) is malformed",
            "O sistema de coordenadas (WKT) está mal escrito"
        ),
    "El sistema compuesto no trae parte horizontal" to
        t(
            "The compound system has no horizontal part",
            "O sistema composto não tem parte horizontal"
        ),
    "El sistema de coordenadas no trae su sistema de origen" to
        t(
            "The coordinate system lacks its source system",
            "O sistema de coordenadas não traz seu sistema de origem"
        ),
    "El sistema geográfico no trae datum" to t("The geographic system has no datum", "O sistema geográfico não tem datum"),
    "El sistema proyectado no trae su sistema geográfico" to
        t(
            "The projected system lacks its geographic system",
            "O sistema projetado não traz seu sistema geográfico"
        ),
    "Mercator Transversa orientada al sur no soportada" to
        t(
            "South-oriented Transverse Mercator is not supported",
            "Mercator Transversa orientada ao sul não suportada"
        ),

    // ── Errores de la georreferenciación de TIFF ──
    "El archivo no es un TIFF" to t("The file is not a TIFF", "O arquivo não é um TIFF"),
    "El TIFF está dañado" to t("The TIFF is damaged", "O TIFF está danificado"),
    "El TIFF no tiene imágenes" to t("The TIFF has no images", "O TIFF não tem imagens"),
    "El TIFF no dice su tamaño" to t("The TIFF does not state its size", "O TIFF não informa seu tamanho"),
    "La georreferencia del TIFF está dañada" to
        t(
            "The TIFF georeference is damaged",
            "A georreferência do TIFF está danificada"
        ),
    "Los puntos de control del TIFF están alineados" to
        t(
            "The TIFF control points are collinear",
            "Os pontos de controle do TIFF estão alinhados"
        ),
    "El TIFF no trae georreferencia" to t("The TIFF has no georeference", "O TIFF não tem georreferência"),
    "La georreferencia del TIFF es degenerada" to t("The TIFF georeference is degenerate", "A georreferência do TIFF é degenerada"),
    "El TIFF no declara sistema de coordenadas; se asume WGS 84 en grados" to
        t(
            "The TIFF declares no coordinate system; WGS 84 in degrees is assumed",
            "O TIFF não declara sistema de coordenadas; assume-se WGS 84 em graus"
        ),
    "Las coordenadas del TIFF no caen en la Tierra con su sistema declarado" to
        t(
            "The TIFF coordinates do not fall on Earth with their declared system",
            "As coordenadas do TIFF não caem na Terra com o sistema declarado"
        ),
    "El TIFF no dice su sistema de coordenadas" to
        t(
            "The TIFF does not state its coordinate system",
            "O TIFF não informa seu sistema de coordenadas"
        ),
    "El TIFF no dice su proyección" to t("The TIFF does not state its projection", "O TIFF não informa sua projeção"),
    "Datum no reconocido, se trata como WGS 84" to t("Unrecognized datum, treated as WGS 84", "Datum não reconhecido, tratado como WGS 84"),
    "TIFF en coordenadas geocéntricas, no soportado" to
        t(
            "TIFF in geocentric coordinates, not supported",
            "TIFF em coordenadas geocêntricas, não suportado"
        ),
    "El TIFF no trae datos de imagen" to t("The TIFF has no image data", "O TIFF não tem dados de imagem"),
    "JPEG antiguo en TIFF no soportado" to
        t(
            "Old-style JPEG in TIFF is not supported",
            "JPEG antigo em TIFF não suportado"
        ),
    "TIFF YCbCr submuestreado no soportado" to
        t(
            "Subsampled YCbCr TIFF is not supported",
            "TIFF YCbCr subamostrado não suportado"
        ),
    "No se pudo decodificar una tesela JPEG" to
        t(
            "A JPEG tile could not be decoded",
            "Não foi possível decodificar um bloco JPEG"
        ),
        "No hay proyecto activo para guardar el mapa" to
        t(
            "No active project to save the map",
            "Não há projeto ativo para salvar o mapa"
        ),
    "El archivo no es un PDF ni un TIFF" to
        t(
            "The file is neither a PDF nor a TIFF",
            "O arquivo não é um PDF nem um TIFF"
        ),
    "El mapa es demasiado grande para la memoria del teléfono" to
        t(
            "The map is too large for the phone's memory",
            "O mapa é grande demais para a memória do telefone"
        ),
    "El visor del teléfono no pudo dibujar este PDF" to
        t(
            "The phone's viewer could not draw this PDF",
            "O visualizador do telefone não conseguiu desenhar este PDF"
        ),

        "Tipo de sistema de coordenadas no soportado" to t("Unsupported coordinate system type", "Tipo de sistema de coordenadas não suportado"),
    "Mercator de esfera auxiliar no soportada, tipo" to t("Unsupported auxiliary-sphere Mercator, type", "Mercator de esfera auxiliar não suportada, tipo"),
    "Proyección no soportada" to t("Unsupported projection", "Projeção não suportada"),
    "Sistema de coordenadas no soportado" to t("Unsupported coordinate system", "Sistema de coordenadas não suportado"),
    "Los puntos de control no cuadran entre sí; diferencia máxima en metros" to t("The control points do not agree; maximum difference in meters", "Os pontos de controle não coincidem; diferença máxima em metros"),
    "Proyección LGIDict no soportada" to t("Unsupported LGIDict projection", "Projeção LGIDict não suportada"),
    "Proyección de GeoTIFF no soportada, código" to t("Unsupported GeoTIFF projection, code", "Projeção de GeoTIFF não suportada, código"),
    "Compresión TIFF no soportada" to t("Unsupported TIFF compression", "Compressão TIFF não suportada"),
    "Espacio de color TIFF no soportado" to t("Unsupported TIFF color space", "Espaço de cor TIFF não suportado"),
    "Profundidad de color TIFF no soportada, bits" to t("Unsupported TIFF bit depth, bits", "Profundidade de cor TIFF não suportada, bits"),

    // ── Avisos de georreferenciación y mapas offline ──
    "No se pudo colocar solo (%s). Marca puntos de control." to
        t("Could not place it automatically (%s). Mark control points.", "Não foi possível posicioná-lo automaticamente (%s). Marque pontos de controle."),
    "Mapa colocado con aviso: %s" to t("Map placed with a warning: %s", "Mapa posicionado com aviso: %s"),
    "Mapas offline guardados" to t("Saved offline maps", "Mapas off-line salvos"),
    "Guardar entorno offline" to t("Save offline area", "Salvar área off-line"),
    "Entorno offline limitado" to t("Limited offline area", "Área off-line limitada"),
    "Guardar como mapa offline" to t("Save as offline map", "Salvar como mapa off-line"),
    "Caché de mapas borrado" to t("Map cache cleared", "Cache de mapas apagado"),
    "Descargando mapa" to t("Downloading map", "Baixando mapa"),
    "Marca al menos 3 puntos" to t("Mark at least 3 points", "Marque pelo menos 3 pontos"),
    "Puntos colineales o inválidos: marca otros" to t("Points are collinear or invalid; mark others", "Pontos colineares ou inválidos; marque outros"),
    "No hay proyecto activo para guardar el overlay" to t("There is no active project to save the overlay", "Não há projeto ativo para salvar a sobreposição"),
    "Imagen georreferenciada guardada" to t("Georeferenced overlay saved", "Sobreposição georreferenciada salva"),
    "Coordenada no válida" to t("Invalid coordinate", "Coordenada inválida"),


    // ── Nombres de mapas base ──
    "Calle" to t("Street", "Ruas"),
    "Calle (OSM)" to t("Street (OSM)", "Ruas (OSM)"),
    "Topográfico" to t("Topographic", "Topográfico"),
    "Topográfico (OpenTopo)" to t("Topographic (OpenTopo)", "Topográfico (OpenTopo)"),
    "Infraestructura" to t("Infrastructure", "Infraestrutura"),
    "Híbrido" to t("Hybrid", "Híbrido"),
    "Relieve" to t("Terrain", "Relevo"),
    "Gris claro" to t("Light gray", "Cinza claro"),
    "Oscuro" to t("Dark", "Escuro"),

    // ── Cámara de campo ──
    "Cámara de campo" to t("Field camera", "Câmera de campo"),
    "Los datos quedan grabados sobre la foto: coordenadas, fecha, rumbo, ubicación, clima y dispositivo." to
        t(
            "The data is embedded in the photo: coordinates, date, bearing, location, weather, and device.",
            "Os dados ficam gravados sobre a foto: coordenadas, data, rumo, localização, clima e dispositivo."
        ),
    "Sin foto todavía" to t("No photo yet", "Ainda sem foto"),
    "Tomar otra foto" to t("Take another photo", "Tirar outra foto"),
    "Guardar y compartir" to t("Save and share", "Salvar e compartilhar"),
    "La foto ya incluye todos los datos del registro grabados en la imagen." to
        t(
            "The photo already includes all record data embedded in the image.",
            "A foto já inclui todos os dados do registro gravados na imagem."
        ),
    "Guardar en galería" to t("Save to gallery", "Salvar na galeria"),
    "En la galería ✓" to t("In gallery ✓", "Na galeria ✓"),
    "Ver galería de fotos" to t("View photo gallery", "Ver galeria de fotos"),
    "Listo para capturar" to t("Ready to capture", "Pronto para capturar"),
    "TIPO DE REGISTRO" to t("RECORD TYPE", "TIPO DE REGISTRO"),
    "Nota del registro" to t("Record note", "Nota do registro"),
    "Observación de la foto" to t("Photo notes", "Observação da foto"),
    "Fotos del proyecto" to t("Project photos", "Fotos do projeto"),
    "No hay fotos guardadas todavía." to t("There are no saved photos yet.", "Ainda não há fotos salvas."),
    "Tomar foto del árbol" to t("Take tree photo", "Tirar foto da árvore"),
    "Volver a tomar foto" to t("Retake photo", "Tirar a foto novamente"),
    "Foto pendiente" to t("Photo pending", "Foto pendente"),
    "Foto capturada" to t("Photo captured", "Foto capturada"),
    "Foto del árbol" to t("Tree photo", "Foto da árvore"),
    "No se pudo cargar la foto." to t("The photo could not be loaded.", "Não foi possível carregar a foto."),
    "Flash activado" to t("Flash enabled", "Flash ativado"),
    "Flash desactivado" to t("Flash disabled", "Flash desativado"),
    "No se pudo abrir la camara" to t("Could not open the camera", "Não foi possível abrir a câmera"),
    "Guardando foto..." to t("Saving photo...", "Salvando foto..."),
    "Fallo al capturar" to t("Capture failed", "Falha ao capturar"),
    "Foto eliminada" to t("Photo deleted", "Foto excluída"),
    "No hay fotos para compartir" to t("There are no photos to share", "Não há fotos para compartilhar"),
    "No hay fotos para exportar" to t("There are no photos to export", "Não há fotos para exportar"),
    "Exportar fotos (ZIP)" to t("Export photos (ZIP)", "Exportar fotos (ZIP)"),
    "Compartir todas las fotos" to t("Share all photos", "Compartilhar todas as fotos"),
    "Compartir foto" to t("Share photo", "Compartilhar foto"),
    "Exportar fotos del proyecto" to t("Export project photos", "Exportar fotos do projeto"),
    "Compartir fotos del proyecto" to t("Share project photos", "Compartilhar fotos do projeto"),

    // ── Captura de GPS ──
    "GPS y foto" to t("GPS and photo", "GPS e foto"),
    "Sin coordenada capturada aún." to t("No coordinate has been captured yet.", "Ainda não há coordenada capturada."),
    "Capturar GPS" to t("Capture GPS", "Capturar GPS"),
    "PRECISIÓN GPS REAL" to t("REAL GPS ACCURACY", "PRECISÃO REAL DO GPS"),
    "Buscando satélites…" to t("Searching for satellites...", "Procurando satélites..."),
    "Satelites" to t("Satellites", "Satélites"),
    "Satélites usados: %d" to t("Satellites used: %d", "Satélites usados: %d"),
    "Promediando %d de %d s. No muevas el equipo." to
        t(
            "Averaging %d of %d s. Do not move the device.",
            "Calculando a média: %d de %d s. Não mova o aparelho."
        ),
    "Promediar %d s (mejora la precisión)" to
        t(
            "Average for %d s (improves accuracy)",
            "Calcular a média por %d s (melhora a precisão)"
        ),
    "Promedio de %d lecturas del receptor en %d s." to
        t(
            "Average of %d receiver readings in %d s.",
            "Média de %d leituras do receptor em %d s."
        ),
    "Promedio automático de %d lecturas en %d s." to
        t(
            "Automatic average of %d readings in %d s.",
            "Média automática de %d leituras em %d s."
        ),
    "Capturar sin precisión segura" to t("Capture without safe accuracy", "Capturar sem precisão segura"),
    "Estado de la posición GPS." to t("GPS position status.", "Estado da posição GPS."),
    "GPS seguro" to t("GPS safe", "GPS seguro"),
    "GPS sin precisión segura" to t("GPS without safe accuracy", "GPS sem precisão segura"),
    "Sin fijación" to t("No fix", "Sem fixação"),
    "Esperando coordenadas..." to t("Waiting for coordinates...", "Aguardando coordenadas..."),
    "Buscando señal GPS..." to t("Searching for GPS signal...", "Procurando sinal de GPS..."),
    "Promedio de lecturas GPS" to t("GPS reading average", "Média de leituras de GPS"),
    "Permiso de ubicación denegado" to t("Location permission denied", "Permissão de localização negada"),
    "No fue posible obtener GPS" to t("Could not obtain GPS", "Não foi possível obter o GPS"),
    "Activa ubicacion PRECISA para el GPS satelital (no aproximada)" to t(
        "Enable PRECISE location for satellite GPS (not approximate)",
        "Ative a localização PRECISA para o GPS por satélite (não aproximada)"
    ),
    "Track activo" to t("Active Track", "Trajeto ativo"),
    "Track pausado" to t("Track paused", "Trajeto pausado"),
    "Permanecer en BelleNo" to t("Stay in BelleNo", "Permanecer no BelleNo"),
    "Salir y pausar" to t("Exit and pause", "Sair e pausar"),

    // ── CRS ──
    "Buscar (EPSG o nombre)" to t("Search (EPSG or name)", "Buscar (EPSG ou nome)"),
    "WGS 84 / UTM automática según ubicación" to t("WGS 84 / automatic UTM by location", "WGS 84 / UTM automática conforme a localização"),
    "WGS 84 (geograficas lat/lon)" to t("WGS 84 (geographic lat/lon)", "WGS 84 (geográficas lat/lon)"),
    "NAD83 (geograficas)" to t("NAD83 (geographic)", "NAD83 (geográficas)"),
    "NAD27 (geograficas)" to t("NAD27 (geographic)", "NAD27 (geográficas)"),
    "Geograficas" to t("Geographic", "Geográficas"),
    "Proyectadas" to t("Projected", "Projetadas"),
    "Recomendada" to t("Recommended", "Recomendada"),
    "UTM Norte" to t("UTM North", "UTM Norte"),
    "UTM Sur" to t("UTM South", "UTM Sul"),
    "Geográficas WGS84" to t("Geographic WGS84", "Geográficas WGS84"),
    "Sistema de coordenadas del proyecto" to
        t("Project coordinate system", "Sistema de coordenadas do projeto"),
    "CRS de salida" to t("Output CRS", "SRC de saída"),
    "CRS predeterminado" to t("Default CRS", "SRC padrão"),
    "CRS de origen" to t("Source CRS", "SRC de origem"),
    "Selecciona el CRS del Shapefile" to t("Select the Shapefile CRS", "Selecione o SRC do Shapefile"),
    "La capa no se importará hasta confirmar el sistema de origen. Escribe el código EPSG indicado por quien generó el archivo." to t(
        "The layer will not be imported until the source system is confirmed. Enter the EPSG code provided by whoever generated the file.",
        "A camada não será importada até que o sistema de origem seja confirmado. Digite o código EPSG indicado por quem gerou o arquivo."
    ),
    "Ej.: EPSG:4326 o EPSG:32721" to t("E.g.: EPSG:4326 or EPSG:32721", "Ex.: EPSG:4326 ou EPSG:32721"),
    "UTM 16N" to t("UTM 16N", "UTM 16N"),
    "UTM 21S" to t("UTM 21S", "UTM 21S"),
    "Transformar e importar" to t("Transform and import", "Transformar e importar"),
    "Hectáreas" to t("Hectares", "Hectares"),
    "Metros cuadrados" to t("Square meters", "Metros quadrados"),
    "Kilómetros" to t("Kilometers", "Quilômetros"),
    "Geodésica" to t("Geodesic", "Geodésica"),
    "el CRS está en grados" to t("the CRS is in degrees", "o SRC está em graus"),

    // ── Definiciones de proyecto ──
    "Venta madera" to t("Timber sale", "Venda de madeira"),
    "Levantamiento" to t("Survey", "Levantamento"),
    "Levantamiento SIG" to t("GIS survey", "Levantamento SIG"),
    "Estratificación" to t("Stratification", "Estratificação"),
    "Rodalización" to t("Stand delineation", "Delimitação de talhões"),

    // ── Archivos y configuración ──
    "Archivos de este proyecto" to t("Files in this project", "Arquivos deste projeto"),
    "Exportaciones, fotos y capas georreferenciadas de este proyecto" to
        t(
            "Exports, photos, and georeferenced layers for this project",
            "Exportações, fotos e camadas georreferenciadas deste projeto"
        ),
    "Gestor de archivos (compartir, abrir, eliminar)" to
        t("File manager (share, open, delete)", "Gerenciador de arquivos (compartilhar, abrir, excluir)"),
    "Cada modulo exporta lo suyo (inventario, mapa, camara, calculos). Aqui empaquetas TODO en un solo ZIP." to
        t(
            "Each module exports its own data (inventory, map, camera, analyses). Here you package EVERYTHING into one ZIP.",
            "Cada módulo exporta o que é seu (inventário, mapa, câmera, cálculos). Aqui você empacota TUDO em um único ZIP."
        ),
    "0 seleccionados" to t("0 selected", "0 selecionados"),
    "No hay archivos generados todavía.\nExporta inventarios, capas o resúmenes para verlos aquí." to
        t(
            "There are no generated files yet.\nExport inventories, layers, or summaries to see them here.",
            "Ainda não há arquivos gerados.\nExporte inventários, camadas ou resumos para vê-los aqui."
        ),
    "No hay archivos" to t("There are no files", "Não há arquivos"),
    "No hay archivos seleccionados" to t("No files selected", "Não há arquivos selecionados"),
    "No hay app para abrir este tipo" to
        t("No app is available to open this type", "Não há aplicativo para abrir este tipo"),
    "No se pudo compartir" to t("Could not share", "Não foi possível compartilhar"),
    "No se pudo crear el ZIP" to t("Could not create the ZIP", "Não foi possível criar o ZIP"),
    "No se pudo abrir el PDF" to t("Could not open the PDF", "Não foi possível abrir o PDF"),
    "Abrir con" to t("Open with", "Abrir com"),
    "ARCHIVO" to t("FILE", "ARQUIVO"),

    // ── Inicio, ajustes y créditos ──
    "Guardados en este dispositivo" to
        t("Saved on this device", "Salvos neste dispositivo"),
    "Actividad reciente" to
        t("Recent activity", "Atividade recente"),
    "Últimos 5 registros del proyecto." to
        t("Last 5 project records.", "Últimos 5 registros do projeto."),
    "Aún no hay actividad" to
        t("There is no activity yet", "Ainda não há atividade"),
    "Crea un proyecto o registra árboles para ver actividad reciente." to
        t(
            "Create a project or record trees to see recent activity.",
            "Crie um projeto ou registre árvores para ver a atividade recente."
        ),
    "Oficina predeterminada" to
        t("Default office", "Escritório padrão"),
    "Técnico predeterminado" to
        t("Default technician", "Técnico padrão"),
    "Modo alto contraste" to
        t("High contrast mode", "Modo de alto contraste"),
    "Brillo máximo por defecto" to
        t("Maximum brightness by default", "Brilho máximo por padrão"),
    "Copia de seguridad" to
        t("Backup", "Cópia de segurança"),
    "Vaciar datos" to
        t("Clear data", "Limpar dados"),
    "Datos eliminados y semilla restaurada" to
        t("Data cleared and seed restored", "Dados excluídos e semente restaurada"),
    "Política de seguridad y créditos" to
        t("Security policy and credits", "Política de segurança e créditos"),
    "Política de seguridad y privacidad" to
        t("Security and privacy policy", "Política de segurança e privacidade"),
    "Aplicación de inventario forestal de campo y gabinete." to
        t(
            "Forest inventory application for field and office work.",
            "Aplicativo de inventário florestal de campo e escritório."
        ),
    "Cómo funciona" to
        t("How it works", "Como funciona"),
    "Créditos de elaboración" to
        t("Development credits", "Créditos de elaboração"),
    "Diseñada y desarrollada por" to
        t("Designed and developed by", "Projetado e desenvolvido por"),
    "Exportar / guardar guía de uso (PDF)" to
        t("Export / save user guide (PDF)", "Exportar / salvar guia de uso (PDF)"),
    "Abrir simulador de suscripción" to
        t("Open subscription simulator", "Abrir simulador de assinatura"),
    "Guía generada. Elige dónde guardarla o compartirla." to
        t(
            "Guide generated. Choose where to save or share it.",
            "Guia gerado. Escolha onde salvá-lo ou compartilhá-lo."
        ),
        "Dasónomo · Ingeniería Forestal" to
        t("Dasónomo · Forestry Engineering", "Dasónomo · Engenharia Florestal"),
    "Recuperar y actualizar en este dispositivo" to
        t("Recover and update on this device", "Recuperar e atualizar neste dispositivo"),

    // ── Estados de respaldo/cuenta ──
    "Copia de seguridad creada" to t("Backup created", "Cópia de segurança criada"),
    "No se pudo crear el respaldo ZIP" to
        t("The ZIP backup could not be created", "Não foi possível criar o backup ZIP"),
    "Solicitar eliminacion de cuenta" to t("Request account deletion", "Solicitar exclusão da conta"),
    "Cerrar sesion de nube" to t("Sign out of cloud", "Sair da nuvem"),
    "Reenviar correo de verificación" to t("Resend verification email", "Reenviar e-mail de verificação"),
    "Olvidé mi contraseña" to t("Forgot password", "Esqueci minha senha"),
    "Cuenta creada. Revisa y verifica tu correo antes de iniciar sesion." to
        t(
            "Account created. Check and verify your email before signing in.",
            "Conta criada. Verifique seu e-mail antes de entrar."
        ),
    "Sesion iniciada. Puedes sincronizar cuando quieras." to
        t(
            "Signed in. You can sync whenever you want.",
            "Sessão iniciada. Você pode sincronizar quando quiser."
        ),

    "Nueva versión disponible" to t("New version available", "Nova versão disponível"),
    "Hay una nueva versión de BelleNo disponible en Google Play. ¿Deseas actualizar ahora?" to t(
        "A new version of BelleNo is available on Google Play. Would you like to update now?",
        "Há uma nova versão do BelleNo disponível no Google Play. Deseja atualizar agora?"
    ),
    "Actualización lista" to t("Update ready", "Atualização pronta"),
    "La nueva versión de BelleNo ya se descargó. Reinicia la aplicación para instalarla." to t(
        "The new version of BelleNo has been downloaded. Restart the app to install it.",
        "A nova versão do BelleNo já foi baixada. Reinicie o aplicativo para instalá-la."
    ),
    "Reiniciar e instalar" to t("Restart and install", "Reiniciar e instalar"),

    // ── Módulos del panel ──
    "Exportación de premuestreo" to t("Pre-sampling export", "Exportação de pré-amostragem"),
    "Exportación de cubicación" to t("Log-scaling export", "Exportação de cubagem"),
    "Exportación de fotografías" to t("Photo export", "Exportação de fotografias"),
    "Exportación de la guía de uso" to t("User guide export", "Exportação do guia de uso"),
    "Exportación completa ZIP" to t("Complete ZIP export", "Exportação completa em ZIP"),
    "Importación de inventarios" to t("Inventory import", "Importação de inventários"),
    "Exportación de inventarios" to t("Inventory export", "Exportação de inventários"),
    "Exportación de inventario por censo" to t("Census inventory export", "Exportação de inventário por censo"),
    "Exportación de inventario por parcelas" to t("Plot inventory export", "Exportação de inventário por parcelas"),

    // ── Resumen de suscripción ──
    "Plan gratuito: %d acciones para exportar, respaldar o importar" to
        t(
            "Free plan: %d actions to export, back up or import",
            "Plano gratuito: %d ações para exportar, fazer backup ou importar"
        ),
    "Proyectos, árboles e inventarios sin límite" to
        t("Unlimited projects, trees, and inventories", "Projetos, árvores e inventários sem limite"),
    "Calculadoras POA, PMF y cubicación de trozas" to
        t("POA, PMF, and log-scaling calculators", "Calculadoras POA, PMF e cubagem de toras"),
    "Ecuaciones regionales y exportaciones profesionales" to
        t("Regional equations and professional exports", "Equações regionais e exportações profissionais"),
    "Trabajo sin conexión con verificación Premium guardada" to
        t(
            "Offline work with saved Premium verification",
            "Trabalho off-line com verificação Premium salva"
        ),
    "Premium anual · Mejor opción" to
        t("Annual Premium · Best value", "Premium anual · Melhor opção"),
    "US\$3.99 al mes" to
        t("US\$3.99 per month", "US\$ 3,99 por mês"),
    "US\$39.99 al año" to
        t("US\$39.99 per year", "US\$ 39,99 por ano"),

    // ── Mensajes dinámicos ──
    "No se pudo importar el inventario" to t("The inventory could not be imported", "Não foi possível importar o inventário"),
    "Corrige la fila o columna indicada y vuelve a seleccionar el archivo. Los datos existentes no fueron modificados." to t(
        "Fix the indicated row or column and select the file again. Existing data was not modified.",
        "Corrija a linha ou coluna indicada e selecione o arquivo novamente. Os dados existentes não foram modificados."
    ),
    "¿Seguro que deseas eliminar este elemento geográfico?" to t("Are you sure you want to delete this geographic feature?", "Tem certeza de que deseja excluir este elemento geográfico?"),
    "No se encontraron geometrías" to t("No geometries were found", "Nenhuma geometria encontrada"),
    "Capa no tiene coordenadas" to t("Layer has no coordinates", "A camada não tem coordenadas"),
    "Sin límites geográficos guardados" to t("No saved geographic bounds", "Sem limites geográficos salvos"),
    "Overlay agregado al mapa" to t("Overlay added to the map", "Sobreposição adicionada ao mapa"),
    "Elemento eliminado" to t("Feature deleted", "Elemento excluído"),
    "Todas las capas eliminadas" to t("All layers deleted", "Todas as camadas excluídas"),
    "Selecciona un proyecto antes de tomar fotos" to t("Select a project before taking photos", "Selecione um projeto antes de tirar fotos"),
    "Selecciona un proyecto para ver sus fotos" to t("Select a project to view its photos", "Selecione um projeto para ver suas fotos"),
    "No se pudo guardar en galería; usa Exportar" to t("Could not save to gallery; use Export", "Não foi possível salvar na galeria; use Exportar"),
    "Guardada en la galería" to t("Saved in gallery", "Salva na galeria"),
    "Exportación guardada en el proyecto" to t("Export saved in the project", "Exportação salva no projeto"),
    "Fórmula validada y guardada" to t("Formula validated and saved", "Fórmula validada e salva"),
    "Resultados copiados" to t("Results copied", "Resultados copiados"),
    "Inventario reabierto" to t("Inventory reopened", "Inventário reaberto"),
    "Inventario eliminado" to t("Inventory deleted", "Inventário excluído"),
    "Inventario guardado" to t("Inventory saved", "Inventário salvo"),
    "Encabezado guardado" to t("Header saved", "Cabeçalho salvo"),
    "Foto georreferenciada guardada" to t("Georeferenced photo saved", "Foto georreferenciada salva"),
    "Foto guardada" to t("Photo saved", "Foto salva"),
    "Error al exportar" to t("Export error", "Erro ao exportar"),
    "Error al empaquetar" to t("Packaging error", "Erro ao empacotar"),
    "Esta acción no se puede deshacer." to t("This action cannot be undone.", "Esta ação não pode ser desfeita."),
    "Esta accion no se puede deshacer." to t("This action cannot be undone.", "Esta ação não pode ser desfeita."),
    "No se puede deshacer." to t("This cannot be undone.", "Não pode ser desfeito."),
    "Espera a que termine de cargar el inventario seleccionado." to t("Wait for the selected inventory to finish loading.", "Aguarde o inventário selecionado terminar de carregar."),
    "La Calculadora POA es monoespecifica. Crea un inventario separado por especie." to t("The POA calculator is single-species. Create a separate inventory for each species.", "A Calculadora POA é monoespecífica. Crie um inventário separado por espécie."),
    "Agrega al menos dos vértices" to t("Add at least two vertices", "Adicione pelo menos dois vértices"),
    "Agrega al menos tres vértices" to t("Add at least three vertices", "Adicione pelo menos três vértices"),
    "Usa la barra de grabacion de abajo" to t("Use the recording bar below", "Use a barra de gravação abaixo"),

    // ── Navegación, cámara y herramientas ──
    "BelleNo" to t("BelleNo", "BelleNo"),
    "Ing. Marta Quiroga" to t("Eng. Marta Quiroga", "Eng. Marta Quiroga"),
    "Tomás Ibarra" to t("Tomás Ibarra", "Tomás Ibarra"),
    "Aplicar a todas" to t("Apply to all", "Aplicar a todas"),
    "Atributos" to t("Attributes", "Atributos"),
    "Borrar" to t("Delete", "Apagar"),
    "Borrar elevación descargada" to t("Delete downloaded elevation", "Apagar elevação baixada"),
    "Cancelar seleccion" to t("Cancel selection", "Cancelar seleção"),
    "Curvas de nivel" to t("Contour lines", "Curvas de nível"),
    "De dónde salen las curvas" to t("Where the contours come from", "De onde vêm as curvas"),
    "Descartar" to t("Discard", "Descartar"),
    "Eliminar selección" to t("Delete selection", "Excluir seleção"),
    "Fijar destino" to t("Set destination", "Definir destino"),
    "GPS  buscando..." to t("GPS  searching...", "GPS  procurando..."),
    "Guardar track grabado" to t("Save recorded track", "Salvar trilha gravada"),
    "Navegar hacia un punto" to t("Navigate to a point", "Navegar até um ponto"),
    "Iniciar navegacion" to t("Start navigation", "Iniciar navegação"),
    "Iniciar navegación" to t("Start navigation", "Iniciar navegação"),
    "Pausar" to t("Pause", "Pausar"),
    "Reanudar" to t("Resume", "Retomar"),
    "🔊 Voz: activada" to t("🔊 Voice: on", "🔊 Voz: ativada"),
    "🔇 Voz: desactivada" to t("🔇 Voice: off", "🔇 Voz: desativada"),
    "¿Dónde está?" to t("Where is it?", "Onde está?"),
    "Todavía no hay posición." to t("No position yet.", "Ainda não há posição."),
    "Guardar punto" to t("Save point", "Salvar ponto"),
    "Guardar como punto" to t("Save as point", "Salvar como ponto"),
    "Nombre del punto" to t("Point name", "Nome do ponto"),
    "Punto guardado: %s" to t("Point saved: %s", "Ponto salvo: %s"),
    "Selecciona o crea un proyecto antes de guardar." to t("Select or create a project before saving.", "Selecione ou crie um projeto antes de salvar."),
    "Coordenada tecleada en Navegar" to t("Coordinate typed in Navigate", "Coordenada digitada em Navegar"),
    "Punto alcanzado" to t("Point reached", "Ponto alcançado"),
    "Siguiente: %s" to t("Next: %s", "Próximo: %s"),
    "%d de %d" to t("%d of %d", "%d de %d"),
    "%d min" to t("%d min", "%d min"),
    "Parcela %d" to t("Plot %d", "Parcela %d"),
    "Añadir al recorrido" to t("Add to route", "Adicionar ao percurso"),
    "Todas las parcelas en orden (%d)" to t("All plots in order (%d)", "Todas as parcelas em ordem (%d)"),
    "Recorrido de %d puntos: %s. Toca Fijar destino para empezar." to t("Route of %d points: %s. Tap Set destination to start.", "Percurso de %d pontos: %s. Toque em Definir destino para começar."),
    "Elige un punto o escribe una coordenada." to t("Choose a point or type a coordinate.", "Escolha um ponto ou digite uma coordenada."),
    "Sobre el dato" to t("About the data", "Sobre o dado"),
    "Texto de la etiqueta" to t("Label text", "Texto da etiqueta"),
    "GPS  ±" to t("GPS  ±", "GPS  ±"),
    "Toca Iniciar navegacion." to t("Tap Start navigation.", "Toque em Iniciar navegação."),
    "Toca «Iniciar navegación»." to t("Tap “Start navigation”.", "Toque em «Iniciar navegação»."),
    "UBICACIÓN" to t("LOCATION", "LOCALIZAÇÃO"),
    "RUMBO" to t("BEARING", "RUMO"),
    "ALTITUD" to t("ALTITUDE", "ALTITUDE"),
    "PROYECTO" to t("PROJECT", "PROJETO"),
    "BATERÍA" to t("BATTERY", "BATERIA"),
    "Preparando cámara" to t("Preparing camera", "Preparando câmera"),
    "Enfocando…" to t("Focusing…", "Focando…"),
    "Estabilizando…" to t("Stabilizing…", "Estabilizando…"),
    "Buscando GPS…" to t("Searching for GPS…", "Procurando GPS…"),
    "Cuadrícula" to t("Grid", "Grade"),
    "Cuadríc." to t("Grid", "Grade"),
    "Horizontal" to t("Landscape", "Horizontal"),
    "Vertical" to t("Portrait", "Vertical"),
    "Flash" to t("Flash", "Flash"),
    "Más" to t("More", "Mais"),
    "No se pudo abrir la cámara" to t("Could not open the camera", "Não foi possível abrir a câmera"),
    "Permiso de cámara" to t("Camera permission", "Permissão de câmera"),
    "BelleNo necesita la cámara para tomar la fotografía georreferenciada. Puedes concederlo en los ajustes de la aplicación." to t(
        "BelleNo needs the camera to take the georeferenced photo. You can grant it in the app settings.",
        "O BelleNo precisa da câmera para tirar a fotografia georreferenciada. Você pode conceder nas configurações do aplicativo."
    ),
    "Abrir ajustes" to t("Open settings", "Abrir configurações"),
    "Foto guardada. La nota se ha limpiado." to t("Photo saved. The note was cleared.", "Foto salva. A nota foi limpa."),
    "Tipo de registro" to t("Record type", "Tipo de registro"),
    "Sin tipo" to t("No type", "Sem tipo"),
    "Mostrar nivel" to t("Show level", "Mostrar nível"),
    "Ocultar nivel" to t("Hide level", "Ocultar nível"),
    "Mapa base del mini mapa" to t("Mini map base layer", "Camada base do minimapa"),
    "Satélite" to t("Satellite", "Satélite"),
    "Folio" to t("Ref.", "Folha"),
    "Modo" to t("Mode", "Modo"),
    "Visor de la cámara. Toca para enfocar." to t("Camera viewfinder. Tap to focus.", "Visor da câmera. Toque para focar."),
    "CAMPO" to t("FIELD", "CAMPO"),
    "EVIDENCIA" to t("EVIDENCE", "EVIDÊNCIA"),
    "DOCUMENTO" to t("DOCUMENT", "DOCUMENTO"),
    "Agrega más vértices primero" to t("Add more vertices first", "Adicione mais vértices primeiro"),
    "Azimut de 0 a 360° o cuadrantal, por ejemplo N45E." to t("Azimuth from 0 to 360° or quadrant bearing, for example N45E.", "Azimute de 0 a 360° ou rumo quadrantal, por exemplo N45E."),
    "Distancia inválida" to t("Invalid distance", "Distância inválida"),
    "Distancia (m)" to t("Distance (m)", "Distância (m)"),
    "La línea se guarda como una capa normal: después puedes cambiarle el grosor y el color." to t(
        "The line is saved as a regular layer: you can change its width and color later.",
        "A linha é salva como uma camada normal: depois você pode mudar a espessura e a cor."
    ),
    "Línea (capa)" to t("Line (layer)", "Linha (camada)"),
    "Más herramientas abajo" to t("More tools below", "Mais ferramentas abaixo"),
    "Más herramientas arriba" to t("More tools above", "Mais ferramentas acima"),
    "Punto de destino" to t("Destination point", "Ponto de destino"),
    "Punto o coordenada" to t("Point or coordinate", "Ponto ou coordenada"),
    "Punto o coordenada con zona" to t("Point or coordinate with zone", "Ponto ou coordenada com zona"),
    "Restablecer a mi ubicación" to t("Reset to my location", "Repor na minha localização"),
    "Rumbo inválido. Usa azimut (135) o cuadrantal (N45E)" to t("Invalid bearing. Use azimuth (135) or quadrant (N45E)", "Rumo inválido. Use azimute (135) ou quadrantal (N45E)"),
    "Solo el punto al que se llega, sin la línea." to t("Only the point you reach, without the line.", "Só o ponto de chegada, sem a linha."),
    "Una línea o un punto a partir de un origen, un rumbo y una distancia." to t("A line or a point from an origin, a bearing and a distance.", "Uma linha ou um ponto a partir de uma origem, um rumo e uma distância."),
    "▶  Iniciar grabación" to t("▶  Start recording", "▶  Iniciar gravação"),
    "❚❚  Pausar" to t("❚❚  Pause", "❚❚  Pausar"),
    "■  Terminar" to t("■  Finish", "■  Terminar"),
    "▶  Reanudar" to t("▶  Resume", "▶  Retomar"),
    "Compartir %s" to t("Share %s", "Compartilhar %s"),
    "Eliminar %s" to t("Delete %s", "Excluir %s"),
    "Origen" to t("Origin", "Origem"),
    "Rumbo y distancia" to t("Bearing and distance", "Rumo e distância"),
    "Ej. 135 o N45E" to t("E.g. 135 or N45E", "Ex. 135 ou N45E"),
    "Ej. 250" to t("E.g. 250", "Ex. 250"),
    "archivo" to t("file", "arquivo"),
    "archivos" to t("files", "arquivos"),
    "foto" to t("photo", "foto")

)

/**
 * Builds one Traduccion from an English and a Portuguese text. The parameter order is a rule every
 * entry above keeps: English first, Portuguese second. Both are plain Strings, so the compiler
 * cannot catch a swapped pair. Such a pair would still build a Traduccion, but with each
 * language's text under the other.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
