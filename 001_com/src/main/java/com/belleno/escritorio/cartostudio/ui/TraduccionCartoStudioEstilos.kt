package com.belleno.escritorio.cartostudio.ui

import com.talbetec.ui.Traduccion

// ══════════════════════════════════════════════════════════════════
//  Textos de estilos y de la hoja en inglés y portugués de Brasil.
// ══════════════════════════════════════════════════════════════════

val TRADUCCION_CARTOSTUDIO_ESTILOS: List<Pair<String, Traduccion>> = listOf(
    // ── Icono y etiqueta de puntos ──
    "Sin placa" to translation("No plate", "Sem placa"),
    "Cuadrado redondeado" to translation("Rounded square", "Quadrado arredondado"),
    "Escudo" to translation("Shield", "Escudo"),
    "Marcador de mapa" to translation("Map pin", "Marcador de mapa"),
    "Sin efecto" to translation("No effect", "Sem efeito"),
    "Halo blanco" to translation("White halo", "Halo branco"),
    "Relieve con brillo" to translation("Glossy relief", "Relevo com brilho"),
    "Sombra y brillo" to translation("Shadow and gloss", "Sombra e brilho"),

    // ── Líneas ──
    "Autopista" to translation("Motorway", "Rodovia"),
    "Camino forestal" to translation("Forest road", "Estrada florestal"),
    "Vía de arrastre" to translation("Skid trail", "Trilha de arraste"),
    "Río ancho" to translation("Wide river", "Rio largo"),
    "Arroyo intermitente" to translation("Intermittent stream", "Córrego intermitente"),
    "Canal" to translation("Canal", "Canal"),
    "Curva de nivel" to translation("Contour line", "Curva de nível"),
    "Curva de nivel maestra" to translation("Index contour", "Curva de nível mestra"),
    "Brecha cortafuego" to translation("Firebreak", "Aceiro"),
    "Línea eléctrica" to translation("Power line", "Linha elétrica"),
    "Tubería" to translation("Pipeline", "Tubulação"),
    "Divisoria de aguas" to translation("Watershed divide", "Divisor de águas"),
    "Escarpe o talud" to translation("Escarpment or bank", "Escarpa ou talude"),
    "Muro" to translation("Wall", "Muro"),
    "Cerca viva" to translation("Living fence", "Cerca viva"),
    "Límite de área protegida" to
        translation("Protected area boundary", "Limite de área protegida"),
    "Lindero con mojones" to translation("Boundary with markers", "Divisa com marcos"),
    "Límite entre países" to
        translation("International boundary", "Limite entre países"),
    "Con flecha al final" to translation("With end arrow", "Com seta no final"),
    "Puntos redondos" to translation("Round dots", "Pontos redondos"),
    "Resaltada con brillo" to translation("Highlighted with glow", "Destacada com brilho"),

    // ── Íconos de punto, con y sin placa ──
    "Árbol en placa verde" to translation("Tree on a green plate", "Árvore em placa verde"),
    "Conífera con halo" to translation("Conifer with halo", "Conífera com halo"),
    "Árbol semillero" to translation("Seed tree", "Árvore porta-sementes"),
    "Marcador rojo" to translation("Red pin", "Marcador vermelho"),
    "Punto azul con halo" to translation("Blue dot with halo", "Ponto azul com halo"),
    "Estrella dorada" to translation("Golden star", "Estrela dourada"),
    "Fotografía en placa azul" to translation("Photo on a blue plate", "Fotografia em placa azul"),
    "Punto de agua" to translation("Water point", "Ponto de água"),
    "Patio de acopio" to translation("Log landing", "Pátio de estocagem"),
    "Casa en escudo" to translation("House on a shield", "Casa em escudo"),
    "Información con relieve" to
        translation("Information with relief", "Informação com relevo"),
    "Parcela de muestreo" to translation("Sample plot", "Parcela de amostragem"),
    "Fauna en placa" to translation("Wildlife on a plate", "Fauna em placa"),
    "Mirador en rombo" to translation("Viewpoint on a diamond", "Mirante em losango"),
    "Campamento en cuadro" to translation("Camp on a square", "Acampamento em quadrado"),

    // ── Recetas de línea ──
    "Carretera pavimentada" to translation("Paved road", "Estrada pavimentada"),
    "Quebrada o arroyo" to translation("Stream or creek", "Riacho ou córrego"),
    "Ruta con flechas" to translation("Route with arrows", "Rota com setas"),
    "Recorrido de GPS" to translation("GPS track", "Trajeto de GPS"),

    // ── Recetas de polígono ──
    "Bosque de coníferas" to
        translation("Coniferous forest", "Floresta de coníferas"),
    "Bosque latifoliado" to translation("Broadleaf forest", "Floresta latifoliada"),
    "Cultivos" to translation("Crops", "Cultivos"),
    "Zona de protección" to translation("Protection zone", "Zona de proteção"),
    "Área protegida" to translation("Protected area", "Área protegida"),
    "Área de corta" to translation("Cutting area", "Área de corte"),
    "Límite sin relleno" to translation("Unfilled boundary", "Limite sem preenchimento"),
    "Área con sombra" to translation("Area with shadow", "Área com sombra"),
    "Zona urbana" to translation("Urban area", "Zona urbana"),
    "Resaltado" to translation("Highlight", "Destaque"),
    "Área quemada" to translation("Burnt area", "Área queimada"),
    "Arbusto" to translation("Shrub", "Arbusto"),
    "Plantación" to translation("Plantation", "Plantio"),

    // ── Recetas de punto ──
    "Punto de muestreo" to translation("Sampling point", "Ponto de amostragem"),
    "Cámara trampa" to translation("Camera trap", "Armadilha fotográfica"),
    "Refugio" to translation("Shelter", "Abrigo"),
    "Mirador" to translation("Viewpoint", "Mirante"),
    "Helipuerto" to translation("Helipad", "Heliponto"),
    "Estacionamiento" to translation("Parking", "Estacionamento"),
    "Puesto de control" to translation("Checkpoint", "Posto de controle"),
    "Señal o rótulo" to translation("Sign", "Placa ou letreiro"),
    "Punto de reunión" to translation("Meeting point", "Ponto de encontro"),
    "Aves" to translation("Birds", "Aves"),
    "Flora" to translation("Flora", "Flora"),
    "Deslizamiento" to translation("Landslide", "Deslizamento"),
    "Erosión o cárcava" to translation("Erosion or gully", "Erosão ou voçoroca"),
    "Sitio arqueológico" to translation("Archaeological site", "Sítio arqueológico"),
    "Estación meteorológica" to
        translation("Weather station", "Estação meteorológica"),

    // ── Tipos de contorno ──
    "Fino por fuera y grueso por dentro" to
        translation("Thin outside, thick inside", "Fino por fora e grosso por dentro"),
    "Triple" to translation("Triple", "Triplo"),
    "Solo las esquinas" to translation("Corners only", "Só os cantos"),

    // ── Direcciones de degradado ──
    "De arriba abajo" to translation("Top to bottom", "De cima para baixo"),
    "De izquierda a derecha" to translation("Left to right", "Da esquerda para a direita"),
    "En diagonal" to translation("Diagonal", "Na diagonal"),

    // ── Estilos de recuadro ──
    "Sin fondo ni borde" to translation("No fill or border", "Sem fundo nem borda"),
    "Tarjeta blanca con sombra" to
        translation("White card with shadow", "Cartão branco com sombra"),
    "Recuadro fino" to translation("Thin frame", "Moldura fina"),
    "Recuadro doble" to translation("Double frame", "Moldura dupla"),
    "Triple clásico" to translation("Classic triple", "Triplo clássico"),
    "Placa oscura" to translation("Dark plate", "Placa escura"),
    "Degradado verde" to translation("Green gradient", "Degradê verde"),
    "Degradado azul" to translation("Blue gradient", "Degradê azul"),
    "Degradado tierra" to translation("Earth gradient", "Degradê terra"),
    "Papel crema" to translation("Cream paper", "Papel creme"),
    "Esquinas marcadas" to translation("Marked corners", "Cantos marcados"),
    "Discontinuo suave" to translation("Soft dashed", "Tracejado suave"),
    "Translúcido sobre el mapa" to
        translation("Translucent over the map", "Translúcido sobre o mapa"),
    "Con encabezado de color" to translation("With a coloured header", "Com cabeçalho colorido"),

    // ── Mapas para plan ──
    "Planificación forestal" to translation("Forest planning", "Planejamento florestal"),
    "Planificación: título en recuadro y franja de datos" to
        translation(
            "Planning: boxed title and data strip",
            "Planejamento: título em moldura e faixa de dados",
        ),
    "Plan anual de aprovechamiento" to
        translation("Annual harvesting plan", "Plano anual de exploração"),
    "Ubicación general del área" to
        translation("General location of the area", "Localização geral da área"),
    "Dónde está el área de manejo: con su provincia o departamento y su país alrededor." to
        translation(
            "Where the management area is, with its province and country around it.",
            "Onde está a área de manejo, com sua província ou estado e seu país ao redor.",
        ),
    "Ubicación sobre el mapa topográfico" to
        translation("Location on the topographic map", "Localização sobre o mapa topográfico"),
    "El área de manejo sobre el mapa topográfico, con la hoja cartográfica en los datos." to
        translation(
            "The management area on the topographic map, with the map sheet in the data.",
            "A área de manejo sobre o mapa topográfico, com a folha cartográfica nos dados.",
        ),
    "Uso del suelo y zonas de protección" to
        translation("Land use and protection zones", "Uso do solo e zonas de proteção"),
    "Los estratos con las franjas de protección de los cuerpos de agua encima." to
        translation(
            "The strata with the water body buffers on top.",
            "Os estratos com as faixas de proteção dos corpos de água por cima.",
        ),
    "Mapa de uso actual del suelo con zonas de protección" to
        translation(
            "Current land use map with protection zones",
            "Mapa de uso atual do solo com zonas de proteção",
        ),
    "Clases de pendiente" to translation("Slope classes", "Classes de declividade"),
    "Rodales y estratos" to translation("Stands and strata", "Talhões e estratos"),
    "Rodales del área de manejo con su estrato y su superficie." to
        translation(
            "Stands of the management area with their stratum and area.",
            "Talhões da área de manejo com seu estrato e sua área.",
        ),
    "Zonas de protección" to translation("Protection zones", "Zonas de proteção"),
    "Protección de cuerpos de agua, de pendientes fuertes y de hábitats." to
        translation(
            "Protection of water bodies, steep slopes and habitats.",
            "Proteção de corpos de água, declives fortes e habitats.",
        ),
    "Mapa de zonas de protección" to
        translation("Protection zones map", "Mapa de zonas de proteção"),
    "Red hídrica y microcuencas" to
        translation("Streams and micro-watersheds", "Rede hídrica e microbacias"),
    "Ríos, arroyos, nacimientos y microcuencas del área." to
        translation(
            "Rivers, streams, springs and micro-watersheds of the area.",
            "Rios, córregos, nascentes e microbacias da área.",
        ),
    "Caminos forestales" to translation("Forest roads", "Estradas florestais"),
    "Caminos principales, secundarios, ramales y senderos del área de manejo." to
        translation(
            "Main and secondary roads, spurs and trails of the management area.",
            "Estradas principais, secundárias, ramais e trilhas da área de manejo.",
        ),
    "Mapa de caminos forestales" to
        translation("Forest roads map", "Mapa de estradas florestais"),
    "Caminos" to translation("Roads", "Estradas"),
    "Parcelas de muestreo del inventario forestal." to
        translation("Sample plots of the forest inventory.", "Parcelas de amostragem do inventário florestal."),
    "Actividades silviculturales programadas" to
        translation("Scheduled silvicultural activities", "Atividades silviculturais programadas"),
    "Actividades programadas por año o por tipo, cada una con su color." to
        translation(
            "Activities scheduled by year or by type, each in its colour.",
            "Atividades programadas por ano ou por tipo, cada uma com sua cor.",
        ),
    "Mapa de actividades programadas" to
        translation("Scheduled activities map", "Mapa de atividades programadas"),
    "Actividades programadas" to
        translation("Scheduled activities", "Atividades programadas"),
    "Áreas de corta anual" to translation("Annual cutting areas", "Áreas de corte anual"),
    "Las áreas de corta anual de todo el ciclo, numeradas y con su color." to
        translation(
            "The annual cutting areas of the whole cycle, numbered and coloured.",
            "As áreas de corte anual de todo o ciclo, numeradas e com sua cor.",
        ),
    "Mapa de áreas de corta anual" to
        translation("Annual cutting areas map", "Mapa de áreas de corte anual"),
    "Área de corta anual dentro del área de manejo" to
        translation(
            "Annual cutting area within the management area",
            "Área de corte anual dentro da área de manejo",
        ),
    "Dónde queda el área de corta del año dentro del área de manejo." to
        translation(
            "Where this year's cutting area lies within the management area.",
            "Onde fica a área de corte do ano dentro da área de manejo.",
        ),
    "Ubicación del área de corta anual" to
        translation("Location of the annual cutting area", "Localização da área de corte anual"),
    "Área de corta del año" to
        translation("This year's cutting area", "Área de corte do ano"),
    "Las áreas de corta del año, numeradas y con su color." to
        translation(
            "This year's cutting areas, numbered and coloured.",
            "As áreas de corte do ano, numeradas e com sua cor.",
        ),
    "Mapa del área de corta anual" to
        translation("Annual cutting area map", "Mapa da área de corte anual"),
    "Actividades del año" to
        translation("This year's activities", "Atividades do ano"),
    "Corta, raleo, liberación, semilleros y protección del año, cada una con su color." to
        translation(
            "Felling, thinning, release, seed trees and protection for the year, each in its colour.",
            "Corte, desbaste, liberação, porta-sementes e proteção do ano, cada um com sua cor.",
        ),
    "Mapa de actividades del año" to
        translation("This year's activities map", "Mapa de atividades do ano"),
    "Protección forestal del año" to
        translation("This year's forest protection", "Proteção florestal do ano"),
    "Brechas cortafuego, puntos de vigilancia y protección de cuerpos de agua." to
        translation(
            "Firebreaks, watch points and water body protection.",
            "Aceiros, pontos de vigilância e proteção de corpos de água.",
        ),
    "Mapa de protección forestal" to
        translation("Forest protection map", "Mapa de proteção florestal"),
    "Protección forestal" to
        translation("Forest protection", "Proteção florestal"),
    "Árboles a aprovechar" to
        translation("Trees to harvest", "Árvores a explorar"),
    "Árboles del censo marcados para el aprovechamiento." to
        translation("Census trees marked for harvesting.", "Árvores do censo marcadas para a exploração."),
    "Árboles semilleros y remanentes" to
        translation("Seed and residual trees", "Árvores porta-sementes e remanescentes"),
    "Árboles semilleros y remanentes que se dejan en pie." to
        translation("Seed and residual trees left standing.", "Árvores porta-sementes e remanescentes que ficam em pé."),
    "Mapa de árboles semilleros y remanentes" to
        translation("Seed and residual trees map", "Mapa de árvores porta-sementes e remanescentes"),
    "Patios de acopio y vías de arrastre" to
        translation("Log landings and skid trails", "Pátios de estocagem e trilhas de arraste"),
    "Patios de acopio numerados y vías de arrastre y de extracción." to
        translation(
            "Numbered log landings, skid trails and extraction routes.",
            "Pátios de estocagem numerados e trilhas de arraste e de extração.",
        ),
    "Mapa de patios de acopio y vías de arrastre" to
        translation(
            "Log landings and skid trails map",
            "Mapa de pátios de estocagem e trilhas de arraste",
        ),
    "Caminos del área anual" to
        translation("Roads of the annual area", "Estradas da área anual"),
    "Los caminos que se usan en el área de corta del año." to
        translation("The roads used in this year's cutting area.", "As estradas usadas na área de corte do ano."),
    "Pendientes del área anual" to
        translation("Slopes of the annual area", "Declividades da área anual"),
    "Clases de pendiente dentro del área de corta del año." to
        translation("Slope classes within this year's cutting area.", "Classes de declividade dentro da área de corte do ano."),
    "El área de corta del año con sus árboles aprovechables." to
        translation("This year's cutting area with its harvestable trees.", "A área de corte do ano com suas árvores exploráveis."),
    "Ordenación en compartimentos" to
        translation("Compartment layout", "Ordenamento em compartimentos"),
    "Compartimentos o cuarteles de ordenación con su número y su superficie." to
        translation(
            "Management compartments with their number and area.",
            "Compartimentos de ordenamento com seu número e sua área.",
        ),
    "Mapa de ordenación forestal" to
        translation("Forest management layout map", "Mapa de ordenamento florestal"),
    "Compartimentos" to
        translation("Compartments", "Compartimentos"),
    "Tratamientos silviculturales" to
        translation("Silvicultural treatments", "Tratamentos silviculturais"),
    "Raleos, aclareos, podas y cortas de regeneración por rodal." to
        translation("Thinnings, cleanings, prunings and regeneration fellings by stand.", "Desbastes, limpezas, desramas e cortes de regeneração por talhão."),
    "Mapa de tratamientos silviculturales" to
        translation("Silvicultural treatments map", "Mapa de tratamentos silviculturais"),
    "Tratamientos" to
        translation("Treatments", "Tratamentos"),
    "Accesibilidad y distancia de arrastre" to
        translation("Accessibility and skidding distance", "Acessibilidade e distância de arraste"),
    "Zonas por distancia a los caminos: cerca, media y lejos del acceso." to
        translation(
            "Zones by distance to roads: near, medium and far from access.",
            "Zonas por distância às estradas: perto, média e longe do acesso.",
        ),
    "Mapa de accesibilidad" to
        translation("Accessibility map", "Mapa de acessibilidade"),
    "Accesibilidad" to
        translation("Accessibility", "Acessibilidade"),
    "Áreas a restaurar" to
        translation("Areas to restore", "Áreas a restaurar"),
    "Áreas degradadas con la técnica de restauración propuesta." to
        translation("Degraded areas with the proposed restoration technique.", "Áreas degradadas com a técnica de restauração proposta."),
    "Mapa de áreas a restaurar" to
        translation("Areas to restore map", "Mapa de áreas a restaurar"),
    "Restauración" to
        translation("Restoration", "Restauração"),
    "Bosques y hábitats de alto valor para la conservación dentro del área." to
        translation(
            "High conservation value forests and habitats within the area.",
            "Florestas e habitats de alto valor para a conservação dentro da área.",
        ),
    "Mapa de altos valores de conservación" to
        translation("High conservation values map", "Mapa de altos valores de conservação"),
    "Valores de conservación" to
        translation("Conservation values", "Valores de conservação"),
    "Inventario sobre imagen satelital" to
        translation("Inventory on satellite imagery", "Inventário sobre imagem de satélite"),
    "El inventario a toda hoja sobre la imagen de Esri, con tarjetas blancas." to
        translation(
            "The inventory full-page on the Esri imagery, with white cards.",
            "O inventário em página inteira sobre a imagem da Esri, com cartões brancos.",
        ),
    "Rodales con tarjetas" to
        translation("Stands with cards", "Talhões com cartões"),
    "Título arriba y leyenda, norte y escala en tarjetas con sombra sobre el mapa." to
        translation(
            "Title on top and legend, north and scale in shadowed cards over the map.",
            "Título em cima e legenda, norte e escala em cartões com sombra sobre o mapa.",
        ),
    "Censo sobre relieve" to
        translation("Census on relief", "Censo sobre relevo"),
    "Los árboles censados sobre el relieve sombreado: se lee el terreno." to
        translation(
            "Census trees on the hillshade: the terrain can be read.",
            "As árvores do censo sobre o relevo sombreado: o terreno se lê.",
        ),
    "Plantaciones por año" to
        translation("Plantations by year", "Plantios por ano"),
    "Plantaciones por año de establecimiento y especie." to
        translation("Plantations by planting year and species.", "Plantios por ano de implantação e espécie."),
    "Plantaciones por año de establecimiento" to
        translation("Plantations by planting year", "Plantios por ano de implantação"),
    "Existencias por rodal" to
        translation("Growing stock by stand", "Estoques por talhão"),
    "Volumen o área basal por rodal, con clases de color." to
        translation("Volume or basal area by stand, in colour classes.", "Volume ou área basal por talhão, com classes de cor."),
    "Sanidad forestal" to
        translation("Forest health", "Sanidade florestal"),
    "Daños, plagas y enfermedades con su severidad." to
        translation("Damage, pests and diseases with their severity.", "Danos, pragas e doenças com sua severidade."),
    "Estado sanitario del bosque" to
        translation("Forest health status", "Estado sanitário da floresta"),
    "Fuentes semilleras" to
        translation("Seed sources", "Fontes de sementes"),
    "Rodales y árboles semilleros para la recolección de semilla." to
        translation("Seed stands and seed trees for seed collection.", "Talhões e árvores porta-sementes para a coleta de sementes."),
    "Rodales y árboles semilleros" to
        translation("Seed stands and seed trees", "Talhões e árvores porta-sementes"),
    "Aprovechamiento sobre imagen" to
        translation("Harvesting on imagery", "Exploração sobre imagem"),
    "Áreas de corta, patios y caminos sobre la imagen con rótulos, en placas oscuras." to
        translation(
            "Cutting areas, landings and roads on labelled imagery, in dark plates.",
            "Áreas de corte, pátios e estradas sobre a imagem com rótulos, em placas escuras.",
        ),
    "Plan de aprovechamiento" to
        translation("Harvesting plan", "Plano de exploração"),
    "Regeneración por parcela" to
        translation("Regeneration by plot", "Regeneração por parcela"),
    "Densidad de regeneración natural en las parcelas de muestreo." to
        translation("Natural regeneration density in the sample plots.", "Densidade de regeneração natural nas parcelas de amostragem."),
    "Protección contra incendios" to
        translation("Fire protection", "Proteção contra incêndios"),
    "Brechas cortafuego, puntos de agua y torres sobre el mapa topográfico." to
        translation("Firebreaks, water points and towers on the topographic map.", "Aceiros, pontos de água e torres sobre o mapa topográfico."),
    "Plan de protección contra incendios" to
        translation("Fire protection plan", "Plano de proteção contra incêndios"),
    "Sistemas agroforestales" to
        translation("Agroforestry systems", "Sistemas agroflorestais"),
    "Parcelas agroforestales y silvopastoriles con sus componentes." to
        translation("Agroforestry and silvopastoral plots with their components.", "Parcelas agroflorestais e silvipastoris com seus componentes."),
    "Unidad de manejo certificada" to
        translation("Certified management unit", "Unidade de manejo certificada"),
    "El mapa de la unidad de manejo para auditorías de certificación." to
        translation(
            "The management unit map for certification audits.",
            "O mapa da unidade de manejo para auditorias de certificação.",
        ),
    "Unidad de manejo forestal" to
        translation("Forest management unit", "Unidade de manejo florestal"),
    "Carbono con tarjetas" to
        translation("Carbon with cards", "Carbono com cartões"),
    "Carbono por estrato con la leyenda en tarjetas sobre el mapa." to
        translation(
            "Carbon by stratum with the legend in cards over the map.",
            "Carbono por estrato com a legenda em cartões sobre o mapa.",
        ),
    "Carbono almacenado" to
        translation("Stored carbon", "Carbono armazenado"),
    "Topográfico con relieve" to
        translation("Topographic with relief", "Topográfico com relevo"),
    "Plano topográfico sobre el relieve sombreado de Esri." to
        translation("Topographic plan on the Esri hillshade.", "Planta topográfica sobre o relevo sombreado da Esri."),
    "Trazado de caminos" to
        translation("Road layout", "Traçado de estradas"),
    "Caminos nuevos y existentes con sus pendientes." to
        translation("New and existing roads with their grades.", "Estradas novas e existentes com suas declividades."),
    "Trazado de caminos forestales" to
        translation("Forest road layout", "Traçado de estradas florestais"),
    "Deslinde de predio" to
        translation("Property boundary survey", "Demarcação de propriedade"),
    "Linderos, mojones y colindantes con marco doble y letra de plano." to
        translation(
            "Boundaries, markers and neighbours with a double frame and drafting lettering.",
            "Divisas, marcos e confrontantes com moldura dupla e letra de planta.",
        ),
    "Plano de deslinde" to
        translation("Boundary survey plan", "Planta de demarcação"),
    "Mensura sobre imagen" to
        translation("Survey on imagery", "Medição sobre imagem"),
    "El predio medido sobre la imagen satelital, a toda hoja." to
        translation(
            "The surveyed property on the satellite imagery, full-page.",
            "A propriedade medida sobre a imagem de satélite, em página inteira.",
        ),
    "Plano de mensura" to
        translation("Survey plan", "Planta de medição"),
    "Hoja de campo A4" to
        translation("A4 field sheet", "Folha de campo A4"),
    "Para imprimir y llevar al monte: A4 vertical, cuadrícula UTM densa y recuadros finos." to
        translation(
            "To print and take to the field: A4 portrait, dense UTM grid and thin frames.",
            "Para imprimir e levar a campo: A4 vertical, grade UTM densa e molduras finas.",
        ),
    "Cuenca sobre relieve" to
        translation("Watershed on relief", "Bacia sobre relevo"),
    "La cuenca y su red hídrica sobre el relieve sombreado." to
        translation(
            "The watershed and its streams on the hillshade.",
            "A bacia e sua rede hídrica sobre o relevo sombreado.",
        ),
    "Cuenca hidrográfica" to
        translation("Watershed", "Bacia hidrográfica"),
    "Corredores biológicos" to
        translation("Biological corridors", "Corredores ecológicos"),
    "Parches de hábitat y los corredores que los unen." to
        translation("Habitat patches and the corridors connecting them.", "Fragmentos de habitat e os corredores que os ligam."),
    "Zonificación de un área protegida" to
        translation("Protected area zoning", "Zoneamento de uma área protegida"),
    "Zonas núcleo, de uso sostenible y de amortiguamiento." to
        translation("Core, sustainable use and buffer zones.", "Zonas núcleo, de uso sustentável e de amortecimento."),
    "Zonificación del área protegida" to
        translation("Protected area zoning", "Zoneamento da área protegida"),
    "Monitoreo del agua" to
        translation("Water monitoring", "Monitoramento da água"),
    "Puntos de muestreo de agua con sus resultados." to
        translation("Water sampling points with their results.", "Pontos de amostragem de água com seus resultados."),
    "Monitoreo de la calidad del agua" to
        translation("Water quality monitoring", "Monitoramento da qualidade da água"),
    "Cambio de uso del suelo" to
        translation("Land use change", "Mudança de uso do solo"),
    "Lo que cambió entre dos fechas: pérdida, ganancia y permanencia." to
        translation(
            "What changed between two dates: loss, gain and persistence.",
            "O que mudou entre duas datas: perda, ganho e permanência.",
        ),
    "Erosión y conservación de suelos" to
        translation("Erosion and soil conservation", "Erosão e conservação de solos"),
    "Riesgo de erosión y obras de conservación de suelos." to
        translation(
            "Erosion risk and soil conservation works.",
            "Risco de erosão e obras de conservação de solos.",
        ),
    "Vulnerabilidad climática" to
        translation("Climate vulnerability", "Vulnerabilidade climática"),
    "Zonas por nivel de vulnerabilidad, con la leyenda en tarjetas." to
        translation(
            "Zones by vulnerability level, with the legend in cards.",
            "Zonas por nível de vulnerabilidade, com a legenda em cartões.",
        ),
    "Vulnerabilidad al cambio climático" to
        translation(
            "Vulnerability to climate change",
            "Vulnerabilidade à mudança do clima",
        ),

    // ── Plantillas de estilo ──
    "Tema oscuro" to
        translation("Dark theme", "Tema escuro"),
    "Sobre el mapa base gris oscuro, con placas oscuras: los colores resaltan." to
        translation("On the dark grey basemap, with dark plates: colours stand out.", "Sobre o mapa base cinza-escuro, com placas escuras: as cores se destacam."),
    "Claro minimalista" to
        translation("Light minimalist", "Claro minimalista"),
    "Sobre el gris claro de Esri, con cuadros translúcidos: el dato manda." to
        translation("On the Esri light grey, with translucent boxes: the data leads.", "Sobre o cinza-claro da Esri, com quadros translúcidos: o dado manda."),
    "Referencia con calles" to
        translation("Reference with streets", "Referência com ruas"),
    "El área sobre el mapa de calles, con cajetín completo." to
        translation("The area on the street map, with a full title block.", "A área sobre o mapa de ruas, com selo completo."),
    "Cómo llegar" to
        translation("How to get there", "Como chegar"),
    "El acceso al área sobre el mapa de navegación, con cabecera de color." to
        translation("Access to the area on the navigation map, with a coloured header.", "O acesso à área sobre o mapa de navegação, com cabeçalho colorido."),
    "Cómo llegar al área" to
        translation("How to get to the area", "Como chegar à área"),
    "Mapa comunitario" to
        translation("Community map", "Mapa comunitário"),
    "Para reuniones con la comunidad: el mapa base comunitario y letra grande." to
        translation("For community meetings: the community basemap and large lettering.", "Para reuniões com a comunidade: o mapa base comunitário e letra grande."),
    "Ficha A4 horizontal" to
        translation("A4 landscape sheet", "Ficha A4 horizontal"),
    "A4 apaisado con cajetín a la derecha: para fichas y anexos." to
        translation("A4 landscape with the title block on the right: for sheets and annexes.", "A4 horizontal com selo à direita: para fichas e anexos."),
    "Hoja oficio" to
        translation("Folio sheet", "Folha ofício"),
    "Oficio vertical con franja de datos abajo." to
        translation("Folio portrait with a data strip below.", "Ofício vertical com faixa de dados embaixo."),
    "Tarjetas sobre imagen" to
        translation("Cards on imagery", "Cartões sobre imagem"),
    "Imagen satelital con rótulos y tarjetas blancas con sombra." to
        translation("Labelled satellite imagery and white shadowed cards.", "Imagem de satélite com rótulos e cartões brancos com sombra."),
    "Infografía" to
        translation("Infographic", "Infográfico"),
    "A3 vertical con cabecera de color y cuadros en tarjetas: para divulgar." to
        translation("A3 portrait with a coloured header and card boxes: for outreach.", "A3 vertical com cabeçalho colorido e quadros em cartões: para divulgar."),
    "Póster satelital A2" to
        translation("A2 satellite poster", "Pôster de satélite A2"),
    "A2 apaisado a toda hoja sobre la imagen, con placas oscuras." to
        translation("A2 landscape full-page on the imagery, with dark plates.", "A2 horizontal em página inteira sobre a imagem, com placas escuras."),
    "Portada de informe" to
        translation("Report cover", "Capa de relatório"),
    "A4 vertical con marco doble y título centrado: la primera página de un informe." to
        translation("A4 portrait with a double frame and centred title: the first page of a report.", "A4 vertical com moldura dupla e título centralizado: a primeira página de um relatório."),
    "Página de atlas" to
        translation("Atlas page", "Página de atlas"),
    "A4 con franja inferior: una página por rodal o por predio." to
        translation("A4 with a bottom strip: one page per stand or property.", "A4 com faixa inferior: uma página por talhão ou por propriedade."),
    "Mural A0" to
        translation("A0 wall map", "Mural A0"),
    "El área entera en A0 para la pared de la oficina, con marco clásico." to
        translation("The whole area in A0 for the office wall, with a classic frame.", "A área inteira em A0 para a parede do escritório, com moldura clássica."),

    // ── Datos del plan ──
    "Siglas del plan (solo si se escriben)" to
        translation("Plan acronym (only if written)", "Sigla do plano (só se for escrita)"),
    "Área de manejo" to translation("Management area", "Área de manejo"),
    "Área de corta anual" to translation("Annual cutting area", "Área de corte anual"),
    "Área de manejo:" to translation("Management area:", "Área de manejo:"),
    "Área de corta anual:" to translation("Annual cutting area:", "Área de corte anual:"),

    // ── Revisión del mapa ──
    "El mapa no tiene capas." to translation("The map has no layers.", "O mapa não tem camadas."),
    "El texto «%s» no cabe en su caja." to
        translation("The text “%s” does not fit in its box.", "O texto «%s» não cabe na sua caixa."),
    "El texto «%s» usa {{%s}}, que no es una variable conocida." to
        translation(
            "The text “%s” uses {{%s}}, which is not a known variable.",
            "O texto «%s» usa {{%s}}, que não é uma variável conhecida.",
        ),
    "La leyenda «%s» no cabe: se ve reducida." to
        translation("The legend “%s” does not fit: it is shown reduced.", "A legenda «%s» não cabe: aparece reduzida."),
    "«%s» se sale de la hoja." to
        translation("“%s” goes off the page.", "«%s» sai da folha."),
    "El mapa no está encuadrado en sus capas: se ven cortadas o muy pequeñas." to
        translation(
            "The map is not framed on its layers: they look cut off or very small.",
            "O mapa não está enquadrado nas suas camadas: aparecem cortadas ou muito pequenas.",
        ),
    "La escala %s no es redonda." to
        translation("The scale %s is not a round number.", "A escala %s não é redonda."),
    "El mapa no tiene norte." to
        translation("The map has no north arrow.", "O mapa não tem norte."),
    "El mapa no tiene escala." to translation("The map has no scale.", "O mapa não tem escala."),
    "Falta el dato «%s»: escríbelo en Datos del plan." to
        translation("“%s” is missing: write it in Plan data.", "Falta o dado «%s»: escreva-o em Dados do plano."),
    "La capa «%s» está vacía." to
        translation("The layer “%s” is empty.", "A camada «%s» está vazia."),
    "No se encontró nada que corregir: el mapa está listo para exportar." to
        translation(
            "Nothing to fix was found: the map is ready to export.",
            "Não foi encontrado nada a corrigir: o mapa está pronto para exportar.",
        ),
    "Revisar el mapa" to translation("Check the map", "Revisar o mapa"),
    "Revisar" to translation("Check", "Revisar"),
    "Se encontraron %s cosa(s). Las marcadas se arreglan solas; las otras hay que resolverlas a mano." to
        translation(
            "%s item(s) were found. The ticked ones are fixed automatically; the others have to be solved by hand.",
            "Foram encontrados %s item(ns). Os marcados se corrigem sozinhos; os outros têm de ser resolvidos à mão.",
        ),
    "Arreglado: %s. Quedan %s cosa(s) por revisar a mano." to
        translation(
            "Fixed: %s. %s item(s) remain to check by hand.",
            "Corrigido: %s. Restam %s item(ns) para revisar à mão.",
        ),
    "Busca lo que suele salir mal (textos que no caben, leyenda desbordada, escala, norte, datos vacíos) y lo arregla" to
        translation(
            "Looks for what usually goes wrong (texts that do not fit, overflowing legend, scale, north, empty data) and fixes it",
            "Procura o que costuma sair errado (textos que não cabem, legenda transbordada, escala, norte, dados vazios) e corrige",
        ),

    // ── Edición en la hoja ──
    "Todas las opciones de lo elegido: fondo, borde, letra, estilo" to
        translation(
            "All options for the selection: fill, border, font, style",
            "Todas as opções do selecionado: fundo, borda, letra, estilo",
        ),
    "Editar texto" to translation("Edit text", "Editar texto"),
    "Escribir en el texto, en su sitio de la hoja (o doble clic)" to
        translation(
            "Type in the text, in place on the sheet (or double-click)",
            "Escrever no texto, no seu lugar da folha (ou clique duplo)",
        ),
    "Arrastrar el mapa dentro de su marco; la rueda cambia la escala" to
        translation(
            "Drag the map inside its frame; the wheel changes the scale",
            "Arrastar o mapa dentro da sua moldura; a roda muda a escala",
        ),
    "Estilo del cuadro" to translation("Box style", "Estilo do quadro"),
    "Tarjeta con sombra, recuadro doble, placa oscura, degradado" to
        translation(
            "Card with shadow, double frame, dark plate, gradient",
            "Cartão com sombra, moldura dupla, placa escura, degradê",
        ),
    "Elegir el color de fondo del cuadro" to
        translation("Choose the box fill colour", "Escolher a cor de fundo do quadro"),
    "Duplicar (Ctrl+D)" to translation("Duplicate (Ctrl+D)", "Duplicar (Ctrl+D)"),
    "Eliminar (Supr)" to translation("Delete (Delete key)", "Excluir (tecla Delete)"),
    "Color de fondo" to translation("Fill colour", "Cor de fundo"),
    "Cuadro con el estilo «%s»." to
        translation("Box with the “%s” style.", "Quadro com o estilo «%s»."),
    "Más de cien diseños: planificación forestal, forestales, topografía, ambiental, SIG y presentación" to
        translation(
            "More than a hundred designs: forest planning, forestry, surveying, environmental, GIS and presentation",
            "Mais de cem desenhos: planejamento florestal, florestais, topografia, ambiental, SIG e apresentação",
        ),

    // ── Hoja y vista de mapa ──
    "Hoja" to translation("Sheet", "Folha"),
    "Vista de mapa" to translation("Map view", "Vista de mapa"),
    "La hoja tal como se imprime: mapa, leyenda, norte, escala y textos" to
        translation(
            "The sheet as printed: map, legend, north, scale and texts",
            "A folha como se imprime: mapa, legenda, norte, escala e textos",
        ),
    "El mapa completo sobre el mapa base, como en un SIG: acercar, recorrer, identificar y medir" to
        translation(
            "The full map on the basemap, as in a GIS: zoom, pan, identify and measure",
            "O mapa completo sobre o mapa base, como num SIG: aproximar, percorrer, identificar e medir",
        ),
    "Vista de mapa: la rueda acerca donde está el ratón, arrastrar mueve el mapa. «Llevar a la hoja» pone esta vista en el mapa impreso." to
        translation(
            "Map view: the wheel zooms where the mouse is, dragging moves the map. “Send to sheet” puts this view on the printed map.",
            "Vista de mapa: a roda aproxima onde está o mouse, arrastar move o mapa. «Levar à folha» põe esta vista no mapa impresso.",
        ),
    "Explorar" to translation("Explore", "Explorar"),
    "Arrastrar para recorrer el mapa; doble clic acerca" to
        translation("Drag to pan the map; double-click zooms in", "Arrastar para percorrer o mapa; clique duplo aproxima"),
    "Identificar" to translation("Identify", "Identificar"),
    "Un clic en un elemento enseña sus campos, su área o su largo" to
        translation(
            "A click on a feature shows its fields, its area or its length",
            "Um clique num elemento mostra seus campos, sua área ou seu comprimento",
        ),
    "Medir" to translation("Measure", "Medir"),
    "Clic para cada punto, doble clic para terminar: distancia y área sobre el elipsoide. Esc borra" to
        translation(
            "Click for each point, double-click to finish: distance and area on the ellipsoid. Esc clears",
            "Clique em cada ponto, clique duplo para terminar: distância e área sobre o elipsoide. Esc apaga",
        ),
    "Alejar (tecla -)" to translation("Zoom out (- key)", "Afastar (tecla -)"),
    "Acercar (tecla + o la rueda del ratón)" to
        translation("Zoom in (+ key or mouse wheel)", "Aproximar (tecla + ou a roda do mouse)"),
    "Ver todas las capas (tecla Inicio)" to
        translation("Show all layers (Home key)", "Ver todas as camadas (tecla Home)"),
    "Escala de la vista: elige una o escríbela" to
        translation("View scale: choose one or type it", "Escala da vista: escolha uma ou escreva"),
    "El mapa base de Esri bajo las capas, en línea" to
        translation("The Esri basemap under the layers, online", "O mapa base da Esri sob as camadas, online"),
    "Cuadrícula de coordenadas sobre el mapa" to
        translation("Coordinate grid over the map", "Grade de coordenadas sobre o mapa"),
    "Como la hoja" to translation("Like the sheet", "Como a folha"),
    "Ver lo mismo que el mapa de la hoja" to
        translation("Show the same as the sheet map", "Ver o mesmo que o mapa da folha"),
    "Llevar a la hoja" to translation("Send to sheet", "Levar à folha"),
    "El mapa de la hoja pasa a enseñar lo que se ve aquí, con una escala redonda" to
        translation(
            "The sheet map will show what is seen here, at a round scale",
            "O mapa da folha passa a mostrar o que se vê aqui, com uma escala redonda",
        ),
    "El mapa de la hoja enseña ahora lo que se veía en la vista de mapa." to
        translation(
            "The sheet map now shows what was seen in the map view.",
            "O mapa da folha agora mostra o que se via na vista de mapa.",
        ),
    "No hay capas que ver: impórtalas o recíbelas del teléfono." to
        translation(
            "There are no layers to show: import them or receive them from the phone.",
            "Não há camadas para ver: importe-as ou receba-as do telefone.",
        ),
    "No hay nada en ese punto." to
        translation("There is nothing at that point.", "Não há nada nesse ponto."),
    "Medida" to translation("Measurement", "Medida"),
    "Valor" to translation("Value", "Valor"),
    "%s elemento(s) en ese punto." to
        translation("%s feature(s) at that point.", "%s elemento(s) nesse ponto."),
    "Distancia" to translation("Distance", "Distância"),

    // ── Proyectos de capas ──
    "Proyecto de capas: solo los proyectos que tienen capas o mapas" to
        translation(
            "Layer project: only projects that have layers or maps",
            "Projeto de camadas: só os projetos que têm camadas ou mapas",
        ),
    "Todas las capas" to translation("All layers", "Todas as camadas"),
    "Proyectos con capas" to translation("Projects with layers", "Projetos com camadas"),
    "%s capa(s), %s mapa(s)" to translation("%s layer(s), %s map(s)", "%s camada(s), %s mapa(s)"),
    "Nuevo proyecto de capas" to translation("New layer project", "Novo projeto de camadas"),
    "Nombre del proyecto de capas:" to
        translation("Layer project name:", "Nome do projeto de camadas:"),
    "Proyecto de capas «%s» abierto: lo que importes entra en él." to
        translation(
            "Layer project “%s” open: whatever you import goes into it.",
            "Projeto de camadas «%s» aberto: o que você importar entra nele.",
        ),
    "Poner capas de la biblioteca en este proyecto" to
        translation("Put library layers in this project", "Pôr camadas da biblioteca neste projeto"),
    "Elige las capas en la biblioteca y pulsa Al proyecto." to
        translation(
            "Choose the layers in the library and press To project.",
            "Escolha as camadas na biblioteca e pressione Ao projeto.",
        ),

    // ── Propiedades de texto, leyenda y cuadro ──
    "Editar en la hoja" to translation("Edit on the sheet", "Editar na folha"),
    "Halo de las letras" to translation("Letter halo", "Halo das letras"),
    "Interlineado" to translation("Line spacing", "Entrelinha"),
    "Todo en mayúsculas" to translation("All capitals", "Tudo em maiúsculas"),
    "Reducir la letra si no cabe" to
        translation("Shrink the font if it does not fit", "Reduzir a letra se não couber"),
    "El texto nunca se corta: la letra baja lo justo, hasta la mitad" to
        translation(
            "The text is never cut: the font shrinks just enough, down to half",
            "O texto nunca é cortado: a letra diminui o necessário, até a metade",
        ),
    "Quitar las líneas sin datos" to
        translation("Remove lines without data", "Tirar as linhas sem dados"),
    "Una línea cuyas variables están vacías no se imprime" to
        translation(
            "A line whose variables are empty is not printed",
            "Uma linha cujas variáveis estão vazias não é impressa",
        ),
    "Nombre de la capa encima de sus clases" to
        translation("Layer name above its classes", "Nome da camada acima das suas classes"),
    "Color del texto" to translation("Text colour", "Cor do texto"),
    "Cuadro" to translation("Box", "Quadro"),
    "Su fondo, su borde, la sombra y el encabezado con su texto están en Fondo, borde y sombra, aquí debajo." to
        translation(
            "Its fill, border, shadow and header with its text are under Fill, border and shadow, below.",
            "O seu fundo, a borda, a sombra e o cabeçalho com o seu texto estão em Fundo, borda e sombra, aqui embaixo.",
        ),
    "Fondo, borde y sombra" to translation("Fill, border and shadow", "Fundo, borda e sombra"),
    "Degradado hasta" to translation("Gradient to", "Degradê até"),
    "Dirección del degradado" to
        translation("Gradient direction", "Direção do degradê"),
    "Opacidad del fondo (%)" to translation("Fill opacity (%)", "Opacidade do fundo (%)"),
    "Esquinas redondeadas (mm)" to translation("Rounded corners (mm)", "Cantos arredondados (mm)"),
    "Una sombra suave: el cuadro se despega de la hoja" to
        translation("A soft shadow: the box lifts off the sheet", "Uma sombra suave: o quadro se descola da folha"),
    "Encabezado del cuadro" to translation("Box header", "Cabeçalho do quadro"),
    "Texto del encabezado (admite variables)" to
        translation("Header text (variables allowed)", "Texto do cabeçalho (aceita variáveis)"),
    "Una banda de color arriba del cuadro con este texto. Vacío = sin encabezado" to
        translation(
            "A coloured band on top of the box with this text. Empty = no header",
            "Uma faixa colorida em cima do quadro com este texto. Vazio = sem cabeçalho",
        ),
    "Color de la banda" to translation("Band colour", "Cor da faixa"),
    "Color del texto del encabezado" to
        translation("Header text colour", "Cor do texto do cabeçalho"),
    "Letra del encabezado" to translation("Header font", "Letra do cabeçalho"),
    "Alineación del encabezado" to
        translation("Header alignment", "Alinhamento do cabeçalho"),
    "Estilo rápido del cuadro" to translation("Quick box style", "Estilo rápido do quadro"),

    // ── Lista de capas ──
    "Buscar una capa" to translation("Search for a layer", "Procurar uma camada"),
    "Escribe parte del nombre: la lista enseña solo las que coinciden" to
        translation(
            "Type part of the name: the list shows only the matches",
            "Escreva parte do nome: a lista mostra só as que coincidem",
        ),
    "Ver en la vista de mapa" to translation("Show in the map view", "Ver na vista de mapa"),
    "Apagar las etiquetas" to translation("Turn labels off", "Desligar os rótulos"),
    "Encender las etiquetas" to translation("Turn labels on", "Ligar os rótulos"),
    "Ver solo esta capa" to translation("Show only this layer", "Ver só esta camada"),
    "Ver todas las capas" to translation("Show all layers", "Ver todas as camadas"),
    "Estilo rápido" to translation("Quick style", "Estilo rápido"),
    "La capa ya no está en la biblioteca" to
        translation("The layer is no longer in the library", "A camada já não está na biblioteca"),
    "transparencia %s %%" to translation("transparency %s %%", "transparência %s %%"),
    "bloqueada" to translation("locked", "bloqueada"),
    "fuera de la leyenda" to translation("out of the legend", "fora da legenda"),
    "Clic en la muestra: simbología. Clic en Aa: etiquetas. Arrastra para cambiar el orden." to
        translation(
            "Click the swatch: symbology. Click Aa: labels. Drag to change the order.",
            "Clique na amostra: simbologia. Clique em Aa: rótulos. Arraste para mudar a ordem.",
        ),

    // ── Simbología ──
    "Aplicar este estilo; después se puede retocar" to
        translation("Apply this style; it can be adjusted afterwards", "Aplicar este estilo; depois se pode retocar"),
    "Placa de fondo" to translation("Background plate", "Placa de fundo"),
    "Color de la placa" to translation("Plate colour", "Cor da placa"),
    "Efecto" to translation("Effect", "Efeito"),
    "Color del dibujo" to translation("Symbol colour", "Cor do desenho"),
    "Halo alrededor" to translation("Halo around", "Halo ao redor"),
    "Ancho del halo (mm)" to translation("Halo width (mm)", "Largura do halo (mm)"),
    "Suavizar las esquinas" to translation("Smooth the corners", "Suavizar os cantos"),
    "Halo del contorno" to translation("Outline halo", "Halo do contorno"),
    "Brillo por dentro del borde" to translation("Inner glow", "Brilho por dentro da borda"),
    "Estilos rápidos" to translation("Quick styles", "Estilos rápidos"),

    // ── Plantillas y datos del plan ──
    "Buscar una plantilla: satelital, rodales, A3, oscuro" to
        translation(
            "Search for a template: satellite, stands, A3, dark",
            "Procurar um modelo: satélite, talhões, A3, escuro",
        ),
    "Nombre de la plantilla (por ejemplo Rodales_A3_horizontal):" to
        translation(
            "Template name (for example Stands_A3_landscape):",
            "Nome do modelo (por exemplo Talhoes_A3_horizontal):",
        ),
    "Todavía no hay capas: impórtalas o recíbelas del teléfono y vuelve a elegir la plantilla." to
        translation(
            "There are no layers yet: import them or receive them from the phone and choose the template again.",
            "Ainda não há camadas: importe-as ou receba-as do telefone e escolha o modelo de novo.",
        ),
    "Mapa hecho con la plantilla «%s» y las capas del proyecto." to
        translation(
            "Map made with the “%s” template and the project layers.",
            "Mapa feito com o modelo «%s» e as camadas do projeto.",
        ),
    "Se marcan los mapas que tienen su capa. Cada uno sale con las capas de base (límites, red hídrica, caminos), colores cartográficos convencionales y los datos del plan." to
        translation(
            "The maps that have their layer are ticked. Each comes with the base layers (boundaries, streams, roads), conventional cartographic colours and the plan data.",
            "Marcam-se os mapas que têm a sua camada. Cada um sai com as camadas de base (limites, rede hídrica, estradas), cores cartográficas convencionais e os dados do plano.",
        ),
    "Del área de manejo" to translation("Of the management area", "Da área de manejo"),
    "Del área de corta anual" to
        translation("Of the annual cutting area", "Da área de corte anual"),
    "Se escriben una vez: salen solos en el título, el recuadro de datos y todos los mapas nuevos del proyecto. Lo que se deja vacío lo calcula el programa si puede (las áreas). Las siglas del plan solo salen si las escribes." to
        translation(
            "They are written once: they appear by themselves in the title, the data box and every new map of the project. What is left empty is computed by the program when it can (the areas). The plan acronym only appears if you write it.",
            "Escrevem-se uma vez: saem sozinhos no título, no quadro de dados e em todos os mapas novos do projeto. O que fica vazio é calculado pelo programa se puder (as áreas). A sigla do plano só sai se você a escrever.",
        ),
    "El texto está bloqueado: desbloquéalo para escribir en él." to
        translation(
            "The text is locked: unlock it to type in it.",
            "O texto está bloqueado: desbloqueie-o para escrever nele.",
        ),
    "Escribe el texto. Ctrl+Intro o un clic fuera para terminar; Esc lo deja como estaba." to
        translation(
            "Type the text. Ctrl+Enter or a click outside to finish; Esc leaves it as it was.",
            "Escreva o texto. Ctrl+Enter ou um clique fora para terminar; Esc deixa como estava.",
        ),
    "De 1 a 60, según la longitud del área: cada zona abarca 6 grados." to
        translation(
            "From 1 to 60, depending on the longitude of the area: each zone spans 6 degrees.",
            "De 1 a 60, conforme a longitude da área: cada zona abrange 6 graus.",
        )
)

// Traducción al inglés y al portugués de un texto en español.
private fun translation(en: String, pt: String): Traduccion = Traduccion(en, pt)
