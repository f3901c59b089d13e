package com.talbetec.ui

// El mapa interactivo.

val TRADUCCION_GUIA_MAPA: List<Pair<String, Traduccion>> = listOf(
    "Lo que dice la cabecera" to bilingual(
        "What the header tells you",
        "O que diz o cabeçalho",
    ),
    "«Modo: …» es la herramienta activa. Míralo antes de tocar el mapa." to bilingual(
        "«Mode: …» is the active tool. Check it before touching the map.",
        "«Modo: …» é a ferramenta ativa. Veja-o antes de tocar no mapa.",
    ),
    "«Vértices: N» cuenta los que llevas, y te dice cuántos faltan: 2 para una línea, 3 para un área." to bilingual(
        "«Vertices: N» counts the ones you have and tells you how many are missing: 2 for a line, 3 for an area.",
        "«Vértices: N» conta os que já tem e diz quantos faltam: 2 para uma linha, 3 para uma área.",
    ),
    "La pastilla «GPS ± X m» es tu precisión ahora mismo. En rojo es mala; espera a que baje antes de tomar un punto que vaya a un plano." to bilingual(
        "The «GPS ± X m» pill is your accuracy right now. In red it is poor; wait for it to drop before taking a point that will end up on a map sheet.",
        "A pastilha «GPS ± X m» é a sua precisão neste momento. A vermelho é má; espere que desça antes de tomar um ponto que vá para uma planta.",
    ),
    "La brújula de abajo a la derecha marca el rumbo en grados." to bilingual(
        "The compass at the bottom right shows the bearing in degrees.",
        "A bússola em baixo à direita marca o rumo em graus.",
    ),

    "Los modos: Punto, Línea, Polígono, Track" to bilingual(
        "The modes: Point, Line, Polygon, Track",
        "Os modos: Ponto, Linha, Polígono, Track",
    ),
    "Los cuatro primeros botones de arriba eligen QUÉ vas a dibujar. Cambiar de modo no borra lo que llevas dibujado y guardado; solo cambia lo que hará el siguiente vértice." to bilingual(
        "The first four buttons at the top choose WHAT you are going to draw. Switching mode does not erase what you have already drawn and saved; it only changes what the next vertex will do.",
        "Os quatro primeiros botões de cima escolhem O QUE vai desenhar. Mudar de modo não apaga o que já desenhou e guardou; só muda o que fará o próximo vértice.",
    ),
    "Punto ● — una sola posición: un árbol semillero, un mojón, una casa, una fuente." to bilingual(
        "Point ● — a single position: a seed tree, a boundary marker, a house, a spring.",
        "Ponto ● — uma única posição: uma árvore semente, um marco, uma casa, uma nascente.",
    ),
    "Línea ●—● — camino, cerca, quebrada, sendero. Necesita 2 vértices o más. Se guarda su longitud geodésica, no la de la pantalla." to bilingual(
        "Line ●—● — road, fence, stream, trail. Needs 2 vertices or more. Its geodesic length is stored, not the one on screen.",
        "Linha ●—● — caminho, cerca, ribeiro, trilho. Precisa de 2 vértices ou mais. Guarda-se o seu comprimento geodésico, não o do ecrã.",
    ),
    "Polígono ⬟ — lindero, rodal, área de corta. Necesita 3 vértices o más. Se cierra solo y calcula el ÁREA." to bilingual(
        "Polygon ⬟ — boundary, stand, cutting area. Needs 3 vertices or more. It closes itself and computes the AREA.",
        "Polígono ⬟ — limite, talhão, área de corte. Precisa de 3 vértices ou mais. Fecha-se sozinho e calcula a ÁREA.",
    ),
    "Track ∿ — en vez de tocar, caminas: la aplicación va tomando tu posición. Es lo que se usa para levantar un lindero recorriéndolo a pie." to bilingual(
        "Track ∿ — instead of tapping, you walk: the app keeps taking your position. This is what you use to survey a boundary by walking it.",
        "Track ∿ — em vez de tocar, caminha: a aplicação vai tomando a sua posição. É o que se usa para levantar um limite percorrendo-o a pé.",
    ),

    "Cómo se pone un vértice" to bilingual(
        "How a vertex is placed",
        "Como se coloca um vértice",
    ),
    "No se toca el mapa: se CENTRA EL RETÍCULO en el punto que quieres y se pulsa «+ Vértice». Así el vértice cae donde tú decides y no donde te tembló el dedo, que con guantes y sol en la pantalla no es lo mismo." to bilingual(
        "You do not tap the map: you CENTRE THE CROSSHAIR on the point you want and press «+ Vertex». That way the vertex lands where you decide and not where your finger slipped, which with gloves on and sun on the screen is not the same thing.",
        "Não se toca no mapa: CENTRA-SE A RETÍCULA no ponto que quer e carrega-se em «+ Vértice». Assim o vértice cai onde você decide e não onde lhe tremeu o dedo, que com luvas e sol no ecrã não é a mesma coisa.",
    ),

    "+ Vértice ⊕ — añade un vértice en el centro del retículo." to bilingual(
        "+ Vertex ⊕ — adds a vertex at the centre of the crosshair.",
        "+ Vértice ⊕ — acrescenta um vértice no centro da retícula.",
    ),
    "Deshacer ↶ — quita el último vértice. Manteniéndolo pulsado borra el dibujo entero." to bilingual(
        "Undo ↶ — removes the last vertex. Press and hold to clear the whole drawing.",
        "Desfazer ↶ — retira o último vértice. Mantendo premido apaga o desenho inteiro.",
    ),
    "Área ⬚ — muestra el área y el perímetro de lo que llevas, sin terminar todavía." to bilingual(
        "Area ⬚ — shows the area and perimeter of what you have so far, without finishing yet.",
        "Área ⬚ — mostra a área e o perímetro do que tem até agora, sem terminar ainda.",
    ),
    "Terminar ⚑ — cierra el dibujo y te pide nombre y clase. Hasta que no lo pulsas, no es un elemento del proyecto." to bilingual(
        "Finish ⚑ — closes the drawing and asks you for a name and a class. Until you press it, it is not a feature of the project.",
        "Terminar ⚑ — fecha o desenho e pede-lhe nome e classe. Enquanto não o carregar, não é um elemento do projeto.",
    ),

    "Capas ◈" to bilingual("Layers ◈", "Camadas ◈"),
    "La lista de todo lo que has dibujado en este proyecto. Desde ahí se ve cada elemento, se acerca el mapa a él, se le cambia el nombre y se borra." to bilingual(
        "The list of everything you have drawn in this project. From there you can see each feature, zoom the map to it, rename it and delete it.",
        "A lista de tudo o que desenhou neste projeto. A partir daí vê-se cada elemento, aproxima-se o mapa dele, muda-se-lhe o nome e apaga-se.",
    ),

    "Estilo 🖌" to bilingual("Style 🖌", "Estilo 🖌"),
    "Color, grosor y relleno de lo que dibujas. Es lo que permite que dos rodales distintos no salgan del mismo color en el plano." to bilingual(
        "Colour, width and fill of what you draw. It is what keeps two different stands from coming out the same colour on the map sheet.",
        "Cor, espessura e preenchimento do que desenha. É o que permite que dois talhões diferentes não saiam da mesma cor na planta.",
    ),

    "Importar ⬇ y Exportar ⬆" to bilingual(
        "Import ⬇ and Export ⬆",
        "Importar ⬇ e Exportar ⬆",
    ),
    "Importar trae Shapefile, KML, KMZ, GeoJSON y mapas georreferenciados." to bilingual(
        "Import brings in Shapefile, KML, KMZ, GeoJSON and georeferenced maps.",
        "Importar traz Shapefile, KML, KMZ, GeoJSON e mapas georreferenciados.",
    ),
    "Exportar saca lo dibujado en KML, KMZ, GeoJSON y Shapefile, en el sistema de coordenadas del proyecto." to bilingual(
        "Export writes what you drew as KML, KMZ, GeoJSON and Shapefile, in the project's coordinate system.",
        "Exportar produz o que desenhou em KML, KMZ, GeoJSON e Shapefile, no sistema de coordenadas do projeto.",
    ),
    "Al importar un Shapefile se te pregunta el CRS de origen y se transforma. Si trae su .prj se propone solo." to bilingual(
        "When you import a Shapefile you are asked for the source CRS and it is transformed. If it carries its .prj, it is proposed automatically.",
        "Ao importar um Shapefile é-lhe perguntado o CRS de origem e é transformado. Se trouxer o seu .prj, é proposto automaticamente.",
    ),
    "Equivocarse de CRS es lo que hace que una capa aparezca en otro continente. Después de importar, mira dónde cayó." to bilingual(
        "Getting the CRS wrong is what makes a layer show up on another continent. After importing, look at where it landed.",
        "Enganar-se no CRS é o que faz uma camada aparecer noutro continente. Depois de importar, veja onde caiu.",
    ),

    "Mapa base ⧉" to bilingual("Base map ⧉", "Mapa base ⧉"),
    "Satélite: para reconocer copas, caminos y claros." to bilingual(
        "Satellite: to recognise crowns, roads and openings.",
        "Satélite: para reconhecer copas, caminhos e clareiras.",
    ),
    "Relieve: para leer pendiente y quebradas." to bilingual(
        "Terrain: to read slope and gullies.",
        "Relevo: para ler declive e ravinas.",
    ),
    "Calle: para ubicarte por poblados y carreteras." to bilingual(
        "Street: to find yourself by villages and roads.",
        "Rua: para se situar por povoações e estradas.",
    ),
    "Desde ahí también se descargan mosaicos para trabajar sin señal." to bilingual(
        "From there you can also download tiles to work with no signal.",
        "A partir daí também se descarregam mosaicos para trabalhar sem sinal.",
    ),

    "Navegación ▲" to bilingual("Navigation ▲", "Navegação ▲"),
    "No es un modo de dibujo: no cambia lo que hace poner un vértice. Te lleva hacia una coordenada que escribas o hacia un elemento ya guardado, con rumbo y distancia que se actualizan mientras caminas." to bilingual(
        "It is not a drawing mode: it does not change what placing a vertex does. It takes you towards a coordinate you type or towards a feature already saved, with bearing and distance updating as you walk.",
        "Não é um modo de desenho: não muda o que faz colocar um vértice. Leva-o até uma coordenada que escreva ou até um elemento já guardado, com rumo e distância que se atualizam enquanto caminha.",
    ),
    "«Ubicar» sigue funcionando durante la navegación: recentrar el mapa en uno mismo es justo lo que hace falta caminando." to bilingual(
        "«Locate» keeps working while navigating: recentring the map on yourself is exactly what you need while walking.",
        "«Localizar» continua a funcionar durante a navegação: recentrar o mapa em si próprio é precisamente o que faz falta a caminhar.",
    ),

    "Ruta ↺, Ubicar ◎ y Cerrar ✕" to bilingual(
        "Route ↺, Locate ◎ and Close ✕",
        "Rota ↺, Localizar ◎ e Fechar ✕",
    ),
    "Ruta — distancia y rumbo entre puntos, para replanteo." to bilingual(
        "Route — distance and bearing between points, for setting out.",
        "Rota — distância e rumo entre pontos, para implantação.",
    ),
    "Ubicar — te centra en tu posición actual." to bilingual(
        "Locate — centres you on your current position.",
        "Localizar — centra-o na sua posição atual.",
    ),
    "Cerrar — sale del mapa a pantalla completa. Lo dibujado queda guardado." to bilingual(
        "Close — leaves the full-screen map. What you drew stays saved.",
        "Fechar — sai do mapa em ecrã inteiro. O que desenhou fica guardado.",
    ),

    "Antes de salir a campo" to bilingual(
        "Before heading out",
        "Antes de sair para o campo",
    ),
    "Descarga la capa base de la zona; en el monte puede no haber señal." to bilingual(
        "Download the base map for the area; there may be no signal in the field.",
        "Descarregue o mapa base da zona; no mato pode não haver sinal.",
    ),
    "Comprueba que el proyecto activo es el que quieres: lo que dibujes va ahí." to bilingual(
        "Check that the active project is the one you want: whatever you draw goes there.",
        "Verifique que o projeto ativo é o que quer: o que desenhar vai para lá.",
    ),
    "Mira la precisión del GPS antes del primer vértice." to bilingual(
        "Look at the GPS accuracy before the first vertex.",
        "Veja a precisão do GPS antes do primeiro vértice.",
    ),

    "Cada botón con lo que hace de verdad. El orden es el del trabajo: eliges el modo, pones vértices, y solo al final terminas y exportas." to bilingual(
        "Every button with what it actually does. The order is the order of the work: you choose the mode, place vertices, and only at the end do you finish and export.",
        "Cada botão com o que faz de verdade. A ordem é a do trabalho: escolhe o modo, coloca vértices, e só no fim termina e exporta.",
    ),
)

/**
 * Every entry in the list above is built through this helper, so each Traduccion gets English
 * first and Portuguese second. Both parameters are plain Strings, so swapping the two arguments
 * still compiles and each text would end up under the other language. The Spanish key of each Pair
 * is the full sentence exactly as written, including the «» quotes and glyphs such as ●, ⬟, ∿ and
 * ⊕. Both translations repeat the same glyphs and quote marks, so the three versions of a line
 * stay visually aligned. Blank lines in the list only group entries into guide sections; listOf
 * keeps the pairs in the order written. The helper is private at top level, so in Kotlin it is
 * visible only inside this file. That is why TraduccionInventariosGuardados.kt can declare an
 * identical helper in the same com.talbetec.ui package without a clash. TRADUCCION_GUIA_MAPA
 * is a top-level val, so the whole list is built once, when the file's class is first initialised,
 * and not on every access.
 */
private fun bilingual(en: String, pt: String): Traduccion = Traduccion(en, pt)
