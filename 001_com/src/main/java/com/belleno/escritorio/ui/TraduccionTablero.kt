package com.belleno.escritorio.ui

import com.talbetec.ui.Traduccion

/**
 * Tablero web y coordenadas del mapa.
 */
val TRADUCCION_TABLERO: List<Pair<String, Traduccion>> = listOf(
    "Publicar en el tablero" to Traduccion(
        en = "Publish to the dashboard",
        pt = "Publicar no painel",
    ),
    "Sube los volúmenes de este censo a tu cuenta para verlos en el tablero web" to Traduccion(
        en = "Uploads the volumes of this census to your account to see them in the web dashboard",
        pt = "Envia os volumes deste censo para a sua conta para vê-los no painel web",
    ),
    "%s de %s árboles llevan coordenadas para el mapa." to Traduccion(
        en = "%s of %s trees carry coordinates for the map.",
        pt = "%s de %s árvores levam coordenadas para o mapa.",
    ),
    "Inicia sesión con tu cuenta de Silvanova para publicar en el tablero." to Traduccion(
        en = "Sign in with your Silvanova account to publish to the dashboard.",
        pt = "Entre com a sua conta do Silvanova para publicar no painel.",
    ),
    "Ningún árbol tiene coordenadas, así que el mapa del tablero quedará vacío. Llegan con los censos enviados desde el teléfono, con archivos que traigan X/Y en UTM o latitud y longitud, o con «Cargar coordenadas de los árboles» en el menú del inventario." to Traduccion(
        en = "No tree has coordinates, so the dashboard map will be empty. They arrive with censuses sent from the phone, with files that carry UTM X/Y or latitude and longitude, or with “Load tree coordinates” in the inventory menu.",
        pt = "Nenhuma árvore tem coordenadas, então o mapa do painel ficará vazio. Elas chegam com os censos enviados do celular, com arquivos que tragam X/Y em UTM ou latitude e longitude, ou com «Carregar coordenadas das árvores» no menu do inventário.",
    ),
    "Se publicó «%s» en tu cuenta: %s árboles, %s m³ de volumen total y %s m³ de volumen neto." to Traduccion(
        en = "“%s” was published to your account: %s trees, %s m³ of total volume and %s m³ of net volume.",
        pt = "«%s» foi publicado na sua conta: %s árvores, %s m³ de volume total e %s m³ de volume líquido.",
    ),
    "Ábrelo en panel-web.example/tablero con la misma cuenta." to Traduccion(
        en = "Open it at panel-web.example/tablero with the same account.",
        pt = "Abra-o em panel-web.example/tablero com a mesma conta.",
    ),
    "No se pudo publicar en el tablero." to Traduccion(
        en = "Could not publish to the dashboard.",
        pt = "Não foi possível publicar no painel.",
    ),
    "El servidor no aceptó la publicación. Vuelve a intentarlo en unos minutos." to Traduccion(
        en = "The server did not accept the publication. Try again in a few minutes.",
        pt = "O servidor não aceitou a publicação. Tente de novo em alguns minutos.",
    ),

    // Coordenadas del mapa, desde la unidad.
    "Cargar coordenadas aquí" to Traduccion(
        en = "Load coordinates here",
        pt = "Carregar coordenadas aqui",
    ),
    "Cargar coordenadas de los árboles" to Traduccion(
        en = "Load tree coordinates",
        pt = "Carregar coordenadas das árvores",
    ),
    "%s de ellos con coordenadas para el mapa." to Traduccion(
        en = "%s of them with coordinates for the map.",
        pt = "%s delas com coordenadas para o mapa.",
    ),
    "%s árboles con coordenadas para el mapa." to Traduccion(
        en = "%s trees with coordinates for the map.",
        pt = "%s árvores com coordenadas para o mapa.",
    ),
    "El archivo no trae coordenadas: estos árboles no saldrán en el mapa." to Traduccion(
        en = "The file has no coordinates: these trees will not appear on the map.",
        pt = "O arquivo não traz coordenadas: estas árvores não aparecerão no mapa.",
    ),
    "%s filas traen X/Y sin decir el sistema: se preguntará al importar." to Traduccion(
        en = "%s rows have X/Y without saying the system: you will be asked when importing.",
        pt = "%s linhas trazem X/Y sem dizer o sistema: será perguntado ao importar.",
    ),
    "%s filas traen coordenadas imposibles (zona equivocada o columnas cambiadas): entran sin posición." to Traduccion(
        en = "%s rows have impossible coordinates (wrong zone or swapped columns): they come in without a position.",
        pt = "%s linhas trazem coordenadas impossíveis (zona errada ou colunas trocadas): entram sem posição.",
    ),

    // Conversión de X/Y.
    "WGS 84 / UTM zona 16 N (la mayor parte de Honduras)" to Traduccion(
        en = "WGS 84 / UTM zone 16 N (most of Honduras)",
        pt = "WGS 84 / UTM zona 16 N (a maior parte de Honduras)",
    ),
    "WGS 84 / UTM zona 17 N (oriente de Honduras)" to Traduccion(
        en = "WGS 84 / UTM zone 17 N (eastern Honduras)",
        pt = "WGS 84 / UTM zona 17 N (leste de Honduras)",
    ),
    "NAD27 / UTM zona 16 N (planos antiguos)" to Traduccion(
        en = "NAD27 / UTM zone 16 N (old maps)",
        pt = "NAD27 / UTM zona 16 N (plantas antigas)",
    ),
    "NAD27 / UTM zona 17 N (planos antiguos)" to Traduccion(
        en = "NAD27 / UTM zone 17 N (old maps)",
        pt = "NAD27 / UTM zona 17 N (plantas antigas)",
    ),
    "WGS 84 / UTM zona 15 N (occidente de Guatemala)" to Traduccion(
        en = "WGS 84 / UTM zone 15 N (western Guatemala)",
        pt = "WGS 84 / UTM zona 15 N (oeste da Guatemala)",
    ),
    // Códigos cortos, iguales en todos los idiomas.
    "GTM (Guatemala)" to Traduccion(
        en = "GTM (Guatemala)",
        pt = "GTM (Guatemala)",
    ),
    "No convertir: importar sin coordenadas" to Traduccion(
        en = "Do not convert: import without coordinates",
        pt = "Não converter: importar sem coordenadas",
    ),
    "%s filas traen X/Y sin decir en qué sistema están. ¿En cuál están?" to Traduccion(
        en = "%s rows have X/Y without saying which system they are in. Which one is it?",
        pt = "%s linhas trazem X/Y sem dizer em que sistema estão. Em qual estão?",
    ),
    "Si no lo sabes, pregúntalo a quien levantó los datos: una zona equivocada pone los árboles a cientos de kilómetros." to Traduccion(
        en = "If you do not know, ask whoever collected the data: a wrong zone puts the trees hundreds of kilometres away.",
        pt = "Se não souber, pergunte a quem levantou os dados: uma zona errada põe as árvores a centenas de quilômetros.",
    ),
    "Sistema de las coordenadas" to Traduccion(
        en = "Coordinate system",
        pt = "Sistema das coordenadas",
    ),
    "Los números se buscan en la unidad «%s»." to Traduccion(
        en = "Numbers are looked up in the unit “%s”.",
        pt = "Os números são procurados na unidade «%s».",
    ),
    "Los números se buscan en todo el inventario; si el archivo trae la unidad, también se usa." to Traduccion(
        en = "Numbers are looked up in the whole inventory; if the file has the unit, it is used too.",
        pt = "Os números são procurados em todo o inventário; se o arquivo traz a unidade, ela também é usada.",
    ),
    "%s árboles con número y coordenadas, de %s filas analizadas." to Traduccion(
        en = "%s trees with number and coordinates, out of %s rows analysed.",
        pt = "%s árvores com número e coordenadas, de %s linhas analisadas.",
    ),
    "El archivo no trae ninguna posición que se pueda usar." to Traduccion(
        en = "The file has no position that can be used.",
        pt = "O arquivo não traz nenhuma posição que possa ser usada.",
    ),
    "%s árboles ya tienen coordenadas. ¿Reemplazarlas por las del archivo?" to Traduccion(
        en = "%s trees already have coordinates. Replace them with the file’s?",
        pt = "%s árvores já têm coordenadas. Substituí-las pelas do arquivo?",
    ),
    "Se pusieron coordenadas a %s árboles." to Traduccion(
        en = "Coordinates were set on %s trees.",
        pt = "Foram colocadas coordenadas em %s árvores.",
    ),
    "Se cambiaron las de %s árboles que ya tenían." to Traduccion(
        en = "Those of %s trees that already had them were changed.",
        pt = "Foram trocadas as de %s árvores que já tinham.",
    ),
    "%s árboles ya tenían y se dejaron como estaban." to Traduccion(
        en = "%s trees already had them and were left as they were.",
        pt = "%s árvores já tinham e ficaram como estavam.",
    ),
    "%s números del archivo no están en el censo: %s." to Traduccion(
        en = "%s numbers in the file are not in the census: %s.",
        pt = "%s números do arquivo não estão no censo: %s.",
    ),
    "%s números están en varias unidades y el archivo no dice cuál: %s. Cárgalos desde la unidad, con «Cargar coordenadas aquí»." to Traduccion(
        en = "%s numbers are in several units and the file does not say which: %s. Load them from the unit, with “Load coordinates here”.",
        pt = "%s números estão em várias unidades e o arquivo não diz qual: %s. Carregue-os pela unidade, com «Carregar coordenadas aqui».",
    ),
    "%s números vienen repetidos con posiciones distintas y no se usaron: %s." to Traduccion(
        en = "%s numbers are repeated with different positions and were not used: %s.",
        pt = "%s números vêm repetidos com posições diferentes e não foram usados: %s.",
    ),
    "Ahora %s de %s árboles del censo tienen coordenadas." to Traduccion(
        en = "Now %s of %s census trees have coordinates.",
        pt = "Agora %s de %s árvores do censo têm coordenadas.",
    ),

    // El límite de la unidad, desde su menú.
    "Asignar polígono de la unidad…" to Traduccion(
        en = "Assign the unit polygon…",
        pt = "Atribuir polígono da unidade…",
    ),
    "Quitar polígono de la unidad" to Traduccion(
        en = "Remove the unit polygon",
        pt = "Remover polígono da unidade",
    ),
    "Asignar polígonos a las unidades…" to Traduccion(
        en = "Assign polygons to the units…",
        pt = "Atribuir polígonos às unidades…",
    ),
    "Desde un archivo (shapefile, KML, GeoJSON…)" to Traduccion(
        en = "From a file (shapefile, KML, GeoJSON…)",
        pt = "De um arquivo (shapefile, KML, GeoJSON…)",
    ),
    "Desde una capa de CartoStudio" to Traduccion(
        en = "From a CartoStudio layer",
        pt = "De uma camada do CartoStudio",
    ),
    "¿De dónde sale el polígono?" to Traduccion(
        en = "Where does the polygon come from?",
        pt = "De onde vem o polígono?",
    ),
    "Esa capa no trae ningún polígono. El límite de una unidad tiene que ser un polígono, no líneas ni puntos." to Traduccion(
        en = "That layer has no polygon. A unit boundary has to be a polygon, not lines or points.",
        pt = "Essa camada não traz nenhum polígono. O limite de uma unidade tem de ser um polígono, não linhas nem pontos.",
    ),
    "Capas con polígonos (shp, zip, kml, kmz, geojson, gpkg)" to Traduccion(
        en = "Layers with polygons (shp, zip, kml, kmz, geojson, gpkg)",
        pt = "Camadas com polígonos (shp, zip, kml, kmz, geojson, gpkg)",
    ),
    "%s (%s polígonos)" to Traduccion(
        en = "%s (%s polygons)",
        pt = "%s (%s polígonos)",
    ),
    "¿Qué capa de CartoStudio trae el polígono?" to Traduccion(
        en = "Which CartoStudio layer has the polygon?",
        pt = "Qual camada do CartoStudio traz o polígono?",
    ),
    "Polígono de la unidad" to Traduccion(
        en = "Unit polygon",
        pt = "Polígono da unidade",
    ),
    "Usar la superficie del polígono como la de la unidad (ahora tiene %s ha)" to Traduccion(
        en = "Use the polygon area as the unit area (it now has %s ha)",
        pt = "Usar a área do polígono como a da unidade (agora tem %s ha)",
    ),
    "Usar la superficie del polígono como la de la unidad (ahora no tiene)" to Traduccion(
        en = "Use the polygon area as the unit area (it has none now)",
        pt = "Usar a área do polígono como a da unidade (agora não tem)",
    ),
    "¿Cuál es el polígono de «%s»?" to Traduccion(
        en = "Which is the polygon of “%s”?",
        pt = "Qual é o polígono de «%s»?",
    ),
    "Si la unidad tiene varias partes, elígelas todas con Ctrl." to Traduccion(
        en = "If the unit has several parts, pick them all with Ctrl.",
        pt = "Se a unidade tem várias partes, escolha todas com Ctrl.",
    ),
    "Esos polígonos no forman un límite válido." to Traduccion(
        en = "Those polygons do not form a valid boundary.",
        pt = "Esses polígonos não formam um limite válido.",
    ),
    "%s de los %s árboles con coordenadas de «%s» quedan fuera de ese polígono. Puede ser el de otra unidad, o estar en otro sistema de coordenadas. ¿Asignarlo de todos modos?" to Traduccion(
        en = "%s of the %s trees with coordinates in “%s” fall outside that polygon. It may belong to another unit, or be in another coordinate system. Assign it anyway?",
        pt = "%s das %s árvores com coordenadas de «%s» ficam fora desse polígono. Pode ser o de outra unidade, ou estar em outro sistema de coordenadas. Atribuí-lo mesmo assim?",
    ),
    "Se asignó el polígono a «%s»: %s ha." to Traduccion(
        en = "The polygon was assigned to “%s”: %s ha.",
        pt = "O polígono foi atribuído a «%s»: %s ha.",
    ),
    "La superficie de la unidad pasó a %s ha." to Traduccion(
        en = "The unit area is now %s ha.",
        pt = "A área da unidade passou a %s ha.",
    ),
    "La unidad sigue con su superficie de %s ha; la del polígono no se usó." to Traduccion(
        en = "The unit keeps its area of %s ha; the polygon area was not used.",
        pt = "A unidade continua com a sua área de %s ha; a do polígono não foi usada.",
    ),
    "%s de %s árboles con coordenadas quedan fuera del límite." to Traduccion(
        en = "%s of %s trees with coordinates fall outside the boundary.",
        pt = "%s de %s árvores com coordenadas ficam fora do limite.",
    ),
    "Al publicar el censo, el tablero lo dibuja hueco, solo la línea del límite, para que se vea el calor de dentro." to Traduccion(
        en = "When the census is published, the dashboard draws it hollow, only the boundary line, so the heat inside stays visible.",
        pt = "Ao publicar o censo, o painel o desenha vazado, só a linha do limite, para que se veja o calor de dentro.",
    ),
    "¿Quitar el polígono de «%s»? La superficie de la unidad no cambia." to Traduccion(
        en = "Remove the polygon of “%s”? The unit area does not change.",
        pt = "Remover o polígono de «%s»? A área da unidade não muda.",
    ),
    "Polígonos de las unidades" to Traduccion(
        en = "Unit polygons",
        pt = "Polígonos das unidades",
    ),
    "Ningún polígono casa con una unidad por su nombre o su número. Asígnalos uno por uno, con «Asignar polígono de la unidad…» en el menú de cada unidad." to Traduccion(
        en = "No polygon matches a unit by its name or number. Assign them one by one, with “Assign the unit polygon…” in each unit’s menu.",
        pt = "Nenhum polígono corresponde a uma unidade pelo nome ou pelo número. Atribua-os um a um, com «Atribuir polígono da unidade…» no menu de cada unidade.",
    ),
    "sin polígono" to Traduccion(
        en = "no polygon",
        pt = "sem polígono",
    ),
    "(%s de %s árboles fuera)" to Traduccion(
        en = "(%s of %s trees outside)",
        pt = "(%s de %s árvores fora)",
    ),
    "Usar la superficie de cada polígono como la de su unidad" to Traduccion(
        en = "Use each polygon’s area as its unit’s area",
        pt = "Usar a área de cada polígono como a da sua unidade",
    ),
    "%s de %s unidades tienen su polígono en la capa:" to Traduccion(
        en = "%s of %s units have their polygon in the layer:",
        pt = "%s de %s unidades têm o seu polígono na camada:",
    ),
    "Se asignaron %s polígonos." to Traduccion(
        en = "%s polygons were assigned.",
        pt = "Foram atribuídos %s polígonos.",
    ),
    "Siguen sin polígono: %s." to Traduccion(
        en = "Still without a polygon: %s.",
        pt = "Continuam sem polígono: %s.",
    ),
    "con polígono del límite" to Traduccion(
        en = "with boundary polygon",
        pt = "com polígono do limite",
    ),
    "El límite no es un polígono." to Traduccion(
        en = "The boundary is not a polygon.",
        pt = "O limite não é um polígono.",
    ),
    "%s de %s unidades llevan su polígono, que el mapa dibuja hueco." to Traduccion(
        en = "%s of %s units carry their polygon, which the map draws hollow.",
        pt = "%s de %s unidades levam o seu polígono, que o mapa desenha vazado.",
    ),

)
