/*
 * Pairs each Spanish interface text with an English and a Portuguese translation for two features:
 * turning a map's GeoPDF into vector layers, and the survey table. Each entry is written as a
 * Spanish key, the infix to, and a call to the shorthand below. Because string concatenation binds
 * tighter than the infix to, each multi-line key joined with + becomes one string before it is
 * paired. The format placeholders must appear in the same count, kind and order in all three
 * texts, because one argument list fills whichever text is chosen: two %d (layers, then features)
 * in the conversion summary, and three %s (square metres, hectares, perimeter) in the area line.
 * The value is a list of pairs, not a map, so nothing here stops a Spanish key from being
 * repeated.
 */
package com.talbetec.ui

/**
 * Builds a Traduccion by passing the English text and then the Portuguese text as its first two
 * positional arguments, which keeps every entry short. Both parameters are plain Strings, so the
 * compiler does not catch swapped arguments at a call site. Swapping them would show Portuguese
 * where English is expected, and the other way round. Being private, the shorthand can only be
 * used inside this file.
 */
private fun t(en: String, pt: String) = Traduccion(en, pt)

/** Textos de convertir el GeoPDF del mapa en capas vectoriales y del cuadro de construcción. */
val TRADUCCION_GEOPDF_A_CAPAS: List<Pair<String, Traduccion>> = listOf(
    "Convertir a capas" to
        t("Convert to layers", "Converter em camadas"),
    "Ese PDF no es el de este mapa" to
        t("That PDF is not this map's", "Esse PDF não é o deste mapa"),
    "Elige el mismo GeoPDF con el que se importó la imagen. " +
        "Su marco tiene que caer sobre ella." to
        t("Choose the same GeoPDF the image was imported from. Its map frame " +
            "has to fall on it.",
            "Escolha o mesmo GeoPDF com que a imagem foi importada. O quadro do " +
            "mapa tem que cair sobre ela."),

    "Convertir un PDF en capas es Premium" to
        t("Converting a PDF into layers is Premium",
            "Converter um PDF em camadas é Premium"),
    "Pasa las líneas, polígonos y puntos del GeoPDF a capas que puedes " +
        "editar, medir y exportar a KML, shape o DXF. Terminó tu prueba de " +
        "7 días del mapa profesional." to
        t("Turns the GeoPDF's lines, polygons and points into layers you can " +
            "edit, measure and export to KML, shapefile or DXF. Your 7-day " +
            "professional map trial has ended.",
            "Transforma as linhas, polígonos e pontos do GeoPDF em camadas que " +
            "você pode editar, medir e exportar para KML, shapefile ou DXF. " +
            "Seu teste de 7 dias do mapa profissional terminou."),

    "Elige el PDF original" to
        t("Choose the original PDF", "Escolha o PDF original"),
    "Este mapa se importó antes de que BelleNo guardara el PDF. " +
        "Elige el mismo GeoPDF para convertirlo en capas." to
        t("This map was imported before BelleNo kept the PDF. Choose the " +
            "same GeoPDF to convert it into layers.",
            "Este mapa foi importado antes de o BelleNo guardar o PDF. " +
            "Escolha o mesmo GeoPDF para convertê-lo em camadas."),
    "Elegir PDF" to t("Choose PDF", "Escolher PDF"),

    "Convirtiendo el PDF en capas…" to
        t("Converting the PDF into layers…", "Convertendo o PDF em camadas…"),
    "No se pudieron guardar las capas" to
        t("The layers could not be saved",
            "Não foi possível salvar as camadas"),
    "PDF convertido en capas" to
        t("PDF converted into layers", "PDF convertido em camadas"),
    "Se crearon %d capas con %d elementos. Ya puedes editarlas, medirlas y " +
        "exportarlas. ¿Quitar la imagen del PDF del mapa? Tus capas nuevas " +
        "se quedan." to
        t("%d layers with %d features were created. You can now edit, measure " +
            "and export them. Remove the PDF image from the map? Your new " +
            "layers stay.",
            "Foram criadas %d camadas com %d elementos. Você já pode editá-las, " +
            "medi-las e exportá-las. Remover a imagem do PDF do mapa? Suas " +
            "camadas novas continuam."),
    "Quitar la imagen" to t("Remove the image", "Remover a imagem"),

    "Este PDF no trae capas vectoriales" to
        t("This PDF has no vector layers",
            "Este PDF não traz camadas vetoriais"),
    "El PDF no trae dibujos vectoriales dentro del marco del mapa: es una " +
        "imagen escaneada o una ortofoto" to
        t("The PDF has no vector drawings inside the map frame: it is a " +
            "scanned image or an orthophoto",
            "O PDF não traz desenhos vetoriais dentro do quadro do mapa: é uma " +
            "imagem digitalizada ou uma ortofoto"),
    "El PDF es demasiado grande para convertirlo en este teléfono" to
        t("The PDF is too large to convert on this phone",
            "O PDF é grande demais para converter neste telefone"),
    "No se pudo leer el PDF" to
        t("The PDF could not be read", "Não foi possível ler o PDF"),
    "El PDF no trae una georreferencia que se pueda usar" to
        t("The PDF has no usable georeference",
            "O PDF não traz uma georreferência utilizável"),
    "No se encontró la página del mapa" to
        t("The map page was not found", "A página do mapa não foi encontrada"),
    "El PDF es muy grande: se convirtió solo la primera parte de sus dibujos" to
        t("The PDF is very large: only the first part of its drawings was " +
            "converted",
            "O PDF é muito grande: só a primeira parte dos desenhos foi convertida"),
    "Se convirtieron los primeros 100000 elementos" to
        t("The first 100000 features were converted",
            "Foram convertidos os primeiros 100000 elementos"),
    "Los textos del mapa no se convierten: son rótulos, no capas" to
        t("The map's text is not converted: it is labels, not layers",
            "Os textos do mapa não são convertidos: são rótulos, não camadas"),

    // --- Cuadro de construcción ---
    "Cuadro de construcción" to
        t("Survey table", "Quadro de construção"),
    "El cuadro de construcción es Premium" to
        t("The survey table is Premium", "O quadro de construção é Premium"),
    "La tabla de rumbos, distancias y coordenadas de cada vértice, lista " +
        "para el plano catastral. Terminó tu prueba de 7 días del mapa " +
        "profesional." to
        t("The table of bearings, distances and coordinates of every vertex, " +
            "ready for the cadastral plan. Your 7-day professional map trial " +
            "has ended.",
            "A tabela de rumos, distâncias e coordenadas de cada vértice, " +
            "pronta para a planta cadastral. Seu teste de 7 dias do mapa " +
            "profissional terminou."),
    "El polígono necesita al menos tres vértices" to
        t("The polygon needs at least three vertices",
            "O polígono precisa de pelo menos três vértices"),
    "Superficie: %s m² (%s ha) · Perímetro: %s m" to
        t("Area: %s m² (%s ha) · Perimeter: %s m",
            "Área: %s m² (%s ha) · Perímetro: %s m"),
    "Sistema: %s" to t("System: %s", "Sistema: %s"),
    "El proyecto está en coordenadas geográficas o Web Mercator: el cuadro " +
        "se midió en la UTM de la zona." to
        t("The project is in geographic coordinates or Web Mercator: the " +
            "table was measured in the zone's UTM.",
            "O projeto está em coordenadas geográficas ou Web Mercator: o " +
            "quadro foi medido na UTM da zona."),
    "Compartir CSV" to t("Share CSV", "Compartilhar CSV"),
    "Cuadro de construcción copiado" to
        t("Survey table copied", "Quadro de construção copiado"),
    "No se pudo crear el archivo" to
        t("The file could not be created", "Não foi possível criar o arquivo")
)
