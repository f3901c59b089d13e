/*
 * Builds the Spanish help page for the CartoStudio module as one PaginaDeModulo value. The public
 * function fills four local lists in turn: ordered steps, tool entries, common mistakes and
 * lowercase keywords. It then passes them, with fixed descriptive texts, to a private
 * PaginaDeModulo overload declared further down. That overload takes the page's own names, such as
 * descripcion, pasos and advertencias, and forwards each to the matching parameter of the other
 * PaginaDeModulo. Every call builds fresh lists from literal strings, and no state is kept between
 * calls, so changing the help text means editing only these literals.
 */
package com.belleno.escritorio.analisis.conocimiento

/** La página de ayuda del módulo CartoStudio. */
fun paginaDeCartoStudio(): PaginaDeModulo {
    // The steps are in the order a user follows them. They start with choosing the project, then
    // bringing in layers, generating the plan series or a single map, reviewing paper and scale,
    // and adjusting symbology. They end with exporting and, if needed, an atlas. Because this is a
    // List, the order written here is the order handed on as the page's flow. Reordering,
    // inserting or removing a step changes the sequence the reader sees, so keep later steps
    // consistent with the tools they mention. For example, the step about exporting refers to the
    // georeferenced PDF and GeoPDF formats described in the Exportar tool.
    val pasos = listOf(
            "Elige arriba en la barra lateral el proyecto con el que trabajas (o crea uno): lo que importes o crees queda en él, como en la app.",
            "Trae las capas a la Biblioteca con Del teléfono o De la nube, para sacar las capas del mapa de un respaldo del teléfono, o Importar para un shapefile, KML, KMZ, GPX, GeoJSON, GeoPackage, una tabla de coordenadas o un GeoTIFF. También se puede arrastrar a la ventana la carpeta de shapes del plan.",
            "Para un plan de manejo o un plan operativo pulsa Serie del plan: salen de un golpe todos los mapas que tienen su capa, con el formato de los planes y sus colores de siempre.",
            "Para un mapa suelto pulsa Mapa automático, o Mapa rápido si quieres elegir antes las capas, el papel, el tipo de mapa y la plantilla con vista previa.",
            "Revisa lo que eligió: papel, orientación, escala redonda, sistema de coordenadas y cuadrícula. Todo se cambia en Propiedades, el cajón de la franja derecha, y se puede deshacer.",
            "Ajusta la simbología y las etiquetas de cada capa desde Capas del mapa, el cajón de la franja izquierda. Los cajones flotan sobre la hoja y se recogen al volver a ella; la chincheta los deja fijos.",
            "Exporta. Si el mapa va al campo o a un SIG, elige PDF georreferenciado o GeoPDF.",
            "Si necesitas un mapa por cada rodal, parcela o predio, usa Atlas con la misma composición.")

    // Each Herramienta is built with positional arguments, not named ones. The first argument is
    // the tool's name, followed by two or three Spanish text strings, which makes three or four
    // strings in total. Some entries end with a list of dotted keys that all start with
    // "cartostudio.". The number of arguments varies: Mapa rápido and Simbología pass three,
    // entries such as Diseño inteligente or Atlas pass four, and Serie del plan or Exportar pass
    // five. Herramienta must therefore accept its trailing arguments as optional, either through
    // defaults or overloads. Because the arguments are positional, swapping two text strings here
    // still compiles but shows each text under the wrong heading.
    val herramientas = listOf(
            Herramienta("Serie del plan",
                    "Crea de un golpe todos los mapas de un plan de manejo o de un plan operativo.",
                    "Marca los mapas (ubicación, uso del suelo, pendientes, áreas de corta, actividades, caminos forestales, árboles semilleros y patios de acopio, entre otros). Se marcan solos los que tienen su capa, reconocida por el nombre. Escribe el sitio, el propietario y quién elaboró, y si quieres, un solo PDF con todas las hojas.",
                    "Una capa se reconoce por su nombre: una que se llame «Capa 3» no entra en ningún tema. Renómbrala (por ejemplo Límite del predio, Red hídrica o Áreas de corta anual) o ponla a mano.",
                    listOf("cartostudio.serie", "cartostudio.plantillas")),
            Herramienta("Datos del plan",
                    "Sitio, tipo de plan, propietario, registro, hoja cartográfica, áreas y quién elaboró.",
                    "Se escriben una vez y salen en el título y en el recuadro de datos de todos los mapas del proyecto. Lo que se deja vacío lo pone el programa si puede: las áreas salen de las capas llamadas límite del plan o del plan operativo, y el sitio, el propietario o el registro de las tablas de las capas que los traen.",
                    "Una línea del recuadro cuyo dato está vacío no se imprime: no queda un rótulo cojo.",
                    listOf("cartostudio.fijar_datos")),
            Herramienta("Editar capas",
                    "Recorta, borra, intersecta, disuelve, hace franjas y arregla la topología entre capas.",
                    "Elige la operación en el menú: Recortar a un límite, Borrar el espacio de otra capa, Intersectar con otra capa, Quitar superposiciones, Rellenar huecos, Ajustar bordes, Disolver por un campo, Franja de protección, Simplificar, Limpiar geometrías, Revisar topología o Arreglar topología, que hace todo de un golpe. También desde el clic derecho sobre una capa.",
                    "El resultado es una capa NUEVA; la original sigue en la biblioteca. Al quitar superposiciones manda el orden del mapa: la capa de más arriba se queda entera.",
                    listOf("cartostudio.editar_capa", "cartostudio.revisar_topologia")),
            Herramienta("Mapa base",
                    "Pone bajo el mapa imágenes satelitales, el topográfico, calles o relieve de Esri.",
                    "Elige uno en el menú y su opacidad. Se aplica al mapa elegido o al principal. El mapa exportado lleva la atribución de Esri en una esquina del marco.",
                    "Son mapas en línea: sin conexión no se ven, y no se guardan en el equipo para trabajar sin señal. Al exportar se espera a que lleguen todas las teselas.",
                    listOf("cartostudio.mapas_base")),
            Herramienta("Mapa automático",
                    "Arma un mapa completo en un solo paso a partir de las capas del mapa abierto.",
                    "Pon las capas en el mapa y pulsa el botón. Analiza la extensión, elige la orientación que da el mapa más grande, redondea la escala hacia arriba a una escala normal (1:5,000, 1:10,000 y las demás de la lista) y coloca leyenda, norte, barra, cuadrícula, título y, si el área es pequeña frente al país, el mapa de ubicación.",
                    "Rehace la composición del mapa abierto. Lo que hubieras movido a mano se pierde, pero se recupera con Deshacer (Ctrl+Z).",
                    listOf("cartostudio.crear_mapa", "cartostudio.capas")),
            Herramienta("Mapa rápido",
                    "El mismo mapa automático, eligiendo antes capas, papel, tipo de mapa y plantilla.",
                    "Marca las capas, elige tamaño y orientación (o Automática), el tipo de mapa y la plantilla, escribe el título y pulsa Generar. La vista previa cambia con cada elección. Al terminar ofrece Personalizar o Exportar."),
            Herramienta("Plantillas",
                    "La biblioteca de diseños: planes de manejo, forestales, topografía, ambiental, SIG, presentación y las tuyas.",
                    "Elige una y pulsa Aplicar plantilla. Cambia la distribución y el estilo de la hoja y conserva las capas, su simbología, sus etiquetas y los datos del mapa. Con Guardar el diseño actual como plantilla guardas la tuya para reutilizarla.",
                    "Aplicar una plantilla recoloca las piezas de la hoja; si habías ajustado algo a mano, Deshacer lo devuelve.",
                    listOf("cartostudio.aplicar_plantilla")),
            Herramienta("Diseño inteligente",
                    "Cambia el mapa describiéndolo con una frase.",
                    "Escribe por ejemplo «A3 horizontal con cuadrícula UTM cada 500 m» o «colorear por especie y exportar como GeoPDF a 300 dpi». Antes de aplicar enseña lo que entendió, punto por punto.",
                    "No es un modelo de lenguaje: reconoce papel, orientación, tipo de mapa, cuadrícula, escala, título, norte, leyenda, mapa de ubicación, colores y etiquetas por campo, y formato de exportación. Lo que no entiende lo dice en vez de inventarlo."),
            Herramienta("Recibir del teléfono",
                    "Trae lo que el teléfono envió al escritorio con tu cuenta, lo convierte en capas y las deja puestas en un mapa con diseño.",
                    "Pulsa Del teléfono. Las capas del mapa del teléfono (desde la app 2.9.4), los árboles del censo con coordenadas y los centros de las parcelas circulares llegan como capas, dentro del proyecto de la app del que vienen. Al terminar, CartoStudio se abre con un mapa ya armado: la plantilla se elige por lo que llegó (árboles, parcelas, rodales, caminos) y el mapa lleva el nombre del proyecto.",
                    "Es un mapa por proyecto del teléfono: volver a enviarlo no crea otro, pone al día el mismo, y solo las capas que llegan por primera vez entran en él; lo que cambiaste en ese mapa se respeta. Si lo borras, el siguiente envío arma uno nuevo. Con una app anterior a la 2.9.4 las capas dibujadas en el mapa no viajan en esa transferencia: se traen con De la nube desde un respaldo del teléfono."),
            Herramienta("De la nube",
                    "Saca las capas del mapa de un respaldo que el teléfono subió a tu cuenta.",
                    "Elige el respaldo en la lista y pulsa Traer sus capas. Llegan con sus atributos y sus estilos, y los árboles con coordenadas del respaldo llegan como otra capa.",
                    "Volver a traer el mismo respaldo no duplica: actualiza las capas que ya estaban. Si una capa la habías cambiado aquí y también cambió en el teléfono, queda en Conflicto para que decidas tú."),
            Herramienta("Importar archivo", "Añade a la Biblioteca capas de otros programas.",
                    "Elige uno o varios archivos o una carpeta entera, o arrástralos a la ventana: shapefile (suelto o en un zip), KML, KMZ, GPX, GeoJSON, GeoPackage, CSV o Excel con coordenadas, o GeoTIFF. Los nombres de archivo como LIMITE_DEL_PREDIO entran como Límite del predio. Si el archivo no dice en qué sistema están las coordenadas, pregunta cuál es.",
                    "Un shapefile sin su .prj no dice su sistema. Elegir mal la zona UTM desplaza la capa cientos de kilómetros: si la capa no cae donde debe, es lo primero que hay que mirar.",
                    listOf("cartostudio.importar")),
            Herramienta("Resolver conflicto",
                    "Decide qué versión de una capa se queda cuando cambió en los dos lados.",
                    "Elige la capa con el punto rojo. Quedarme con la mía conserva la del escritorio; Tomar la del teléfono la reemplaza; Conservar las dos deja enlazada la del teléfono y guarda la tuya como copia.",
                    "El estado de cada capa -Sincronizado, Pendiente, Actualizado, Modificado, Conflicto, Solo local- se deduce comparando las versiones; no se escribe a mano."),
            Herramienta("Simbología",
                    "Colores, símbolos, tipos de línea y rellenos de una capa en este mapa.",
                    "Clic derecho en la capa, o el botón del panel de capas. Un solo símbolo, Categorías por un campo, Clases de un valor (intervalos iguales, cuantiles o Jenks) o Como en el teléfono, que respeta el color y el icono que puso el técnico en el campo."),
            Herramienta("Etiquetas",
                    "Qué texto lleva cada elemento, con qué estilo y dónde se coloca.",
                    "Escribe la expresión, por ejemplo ID + \" - \" + Especie, o doble clic en un campo. Elige uno de los quince estilos y ajusta letra, contorno y posición. Debajo se ve cómo se leerá con el primer elemento.",
                    "Las etiquetas se colocan sin encimarse, sin tapar los símbolos y sin salirse del mapa. Si una no aparece es porque no cabía: baja su tamaño, sube su prioridad o desmarca No encimar etiquetas."),
            Herramienta("Tabla de atributos",
                    "Ver, buscar y, si hace falta, corregir los atributos de una capa.",
                    "Clic derecho en la capa y Tabla de atributos. Buscar filtra filas; Zoom a la selección encuadra el mapa en lo elegido. Para cambiar valores, activa Editar.",
                    "Editar aquí marca la capa como Modificada respecto al teléfono; si después llega otra versión del teléfono con cambios, quedará en Conflicto."),
            Herramienta("Exportar",
                    "Saca el mapa en PDF, PDF georreferenciado, GeoPDF, PNG, JPG, TIFF, GeoTIFF o SVG.",
                    "Elige el formato y la resolución (96, 150, 300 o 600 ppp, o la que escribas). El PDF lleva una capa del PDF por cada capa del mapa. Las imágenes pueden llevar su archivo de mundo y su .prj para abrirse en un SIG.",
                    "Para Avenza Maps, QGIS o ArcGIS Pro elige PDF georreferenciado o GeoPDF: el PDF normal no lleva coordenadas. Un mapa en Web Mercator no lleva la parte OGC del GeoPDF, así que para el GeoPDF conviene UTM o GTM.",
                    listOf("cartostudio.exportar", "cartostudio.mapas")),
            Herramienta("Proyecto",
                    "Trabajar por proyectos, como en la app: cada uno junta sus inventarios, capas y mapas.",
                    "Arriba en la barra lateral: elige el proyecto, crea uno nuevo, mira Qué contiene el proyecto para meter lo que ya existía, o escribe sus Datos del proyecto. Lo que llega del teléfono entra solo en el proyecto de la app del que viene.",
                    "Con un proyecto abierto las listas enseñan solo lo suyo. Si algo no aparece, elige Todos los proyectos: no se borró, está en otro o en ninguno.",
                    listOf("cartostudio.proyectos", "cartostudio.abrir_proyecto")),
            Herramienta("Vista de mapa",
                    "Ver el mapa completo sobre el mapa base, como en un SIG, sin hoja ni marco: acercar, recorrer, identificar, medir y elegir.",
                    "Pulsa Vista de mapa, al principio de la cinta. A la izquierda va la paleta de herramientas: Explorar, Identificar, Seleccionar, Área a mano, Por atributos, Zoom caja, Medir, Ir a punto y Marcadores. Abajo, la navegación: vista anterior y siguiente (Alt+Izquierda y Alt+Derecha), acercar, ver todas las capas, la escala, el mapa base, la cuadrícula, el minimapa y Llevar a la hoja. Medir da distancia, rumbo, área y perímetro sobre el elipsoide. Al pasar el ratón sale el nombre de lo que hay debajo, y el clic derecho copia la coordenada, centra o guarda un marcador.",
                    "Es el mismo mapa que la hoja: encender o apagar una capa cambia las dos. Si el mapa no tiene capas, se ven las del proyecto. Ir a punto entiende UTM (con o sin zona), grados decimales y grados, minutos y segundos."),
            Herramienta("Seleccionar en el mapa",
                    "Elegir elementos de las capas para verlos, medirlos, sumarlos o sacarlos a una capa nueva.",
                    "En la vista de mapa: Seleccionar elige con un clic o con un rectángulo; Área a mano, con los vértices que marques (doble clic o Intro cierra); Por atributos, por lo que dicen los campos (estrato igual a P1, pendiente mayor o igual que 30), con varias condiciones unidas por y u o, contando en vivo cuántos cumplen. Mayúsculas añade, Ctrl quita. Arriba sale cuánto hay elegido, con su área y su largo, y los botones Ver, Tabla, Estadísticas, Crear capa, Invertir y Quitar.",
                    "La tabla de atributos y el mapa eligen lo mismo: marcar filas elige en el mapa y al revés, y «Solo lo elegido» deja en la tabla solo esas filas. Crear capa guarda una capa nueva; la original no cambia. Lo elegido no se guarda con el mapa.",
                    listOf("cartostudio.consultar_capa")),
            Herramienta("Analizar la capa",
                    "Saber qué hay en cada campo de una capa y cómo conviene dibujarla.",
                    "Clic derecho en la capa, en la lista de capas, y Analizar la capa. Dice qué parece la capa (límite, rodales, vías, parcelas), qué campo sirve para rotular, cuál para colorear por clases y cuál para graduar por valor, con una tabla de cada campo, y deja aplicar las sugerencias de esa capa.",
                    "Es una lectura de los datos, no una regla: el técnico decide. Un campo con números correlativos se toma por identificador y no se gradúa.",
                    listOf("cartostudio.analizar_capa")),
            Herramienta("Tema del mapa",
                    "Toda la hoja con la misma letra, los mismos colores y el mismo estilo de cuadro, de un clic.",
                    "Menú Mapa, Tema del mapa: Clásico forestal, Técnico, Moderno, Placas oscuras, Sobre imagen, Atlas antiguo, Grabado, Institucional, Agua, Tonos tierra o Minimalista. Cambia la letra de títulos y textos, las cajas, el norte, la barra de escala, el borde del mapa y las bandas de color de la plantilla.",
                    "No mueve nada ni toca las capas. Lo que queda sobre un fondo oscuro se escribe en blanco. Ctrl+Z lo deshace.",
                    listOf("cartostudio.tema_de_mapa")),
            Herramienta("Estilo del cuadro",
                    "Dar a cualquier pieza de la hoja un fondo liso o degradado, un borde con estilo, esquinas redondas, sombra y un encabezado con texto propio.",
                    "Elige la pieza: junto a ella sale una barra con Propiedades, Estilo del cuadro y Fondo. En Propiedades, la sección Fondo, borde y sombra tiene todo; los estilos rápidos (tarjeta con sombra, recuadro doble, placa oscura, degradados) se ponen de un clic.",
                    "Sobre un fondo oscuro el texto y la leyenda pasan a blanco solos para que se lean."),
            Herramienta("Editar en la hoja",
                    "Escribir en un texto de la hoja en su sitio, viendo el resultado.",
                    "Doble clic en el texto, o Editar texto en la barra que sale al elegirlo. Ctrl+Intro o un clic fuera lo terminan; Esc lo deja como estaba.",
                    "Admite variables como {{título}} o {{escala}}. Con Reducir la letra si no cabe, el texto nunca se corta."),
            Herramienta("Estilos rápidos de capa",
                    "Poner a una capa el estilo de una carretera, un río, una curva de nivel, un cortafuego, un bosque o un marcador en placa, de un clic.",
                    "En Simbología, arriba, la galería de estilos rápidos; o con el botón derecho sobre la capa, Estilo rápido. Las líneas llevan halo, sombra y suavizado; los puntos, placa y efecto; los polígonos, sombra y brillo por dentro del borde.",
                    "En una capa por categorías cada clase conserva su color: el estilo cambia la forma, no lo que distingue una clase de otra."),
            Herramienta("Revisar y mejorar el mapa",
                    "Encontrar antes de exportar lo que suele salir mal y lo que un cartógrafo mejoraría, y aplicarlo de una vez.",
                    "Pulsa Revisar, junto a Exportar. Arriba sale lo que sale mal, con lo arreglable ya marcado: textos que no caben, leyenda desbordada, piezas fuera de la hoja, mapa sin encuadrar, escala no redonda, falta de norte o escala. Debajo, las sugerencias de diseño con su motivo: colorear una capa por el campo que la distingue, rotular rodales o parcelas, dejar un límite sin relleno, transparencia sobre la imagen de satélite, pasar la hoja a la otra orientación, poner la leyenda en dos columnas, encuadrar una capa que queda fuera.",
                    "Lo que no se puede decidir solo (un dato vacío, una capa vacía) se avisa y no se toca. Mapa automático y el mapa que se arma al recibir del teléfono ya aplican las mejoras seguras; las demás esperan aquí. Todo se deshace con Ctrl+Z.",
                    listOf("cartostudio.revisar_mapa", "cartostudio.sugerencias")),
            Herramienta("Limpiar datos de CartoStudio",
                    "Borra de una vez capas, resultados de geoprocesos y mapas de CartoStudio, del proyecto o de todo.",
                    "En el menú Mapa o en el menú Capas de CartoStudio: marca qué se borra y de dónde. Antes de borrar se guarda un respaldo con fecha en la carpeta de respaldos.",
                    "Solo toca CartoStudio: los inventarios de los demás módulos no se borran desde aquí. Si el respaldo no se puede hacer, no se borra nada."),
            Herramienta("Atlas",
                    "Un mapa por cada elemento de una capa -rodal, parcela, predio- con la misma hoja.",
                    "Elige la capa índice, el campo que nombra cada página y la salida: un solo PDF con una página por elemento, un PDF por elemento (Rodales_001.pdf, Rodales_002.pdf, etc.) o una imagen por elemento. Los textos con {{elemento}}, {{página}} y {{área}} cambian en cada hoja.",
                    "Con la escala vacía cada hoja se encuadra en su elemento, y la escala cambia de una a otra. Si todas tienen que ir a la misma escala, escríbela."))

    // Each warning is one string that names a mistake and then, after the first full stop,
    // explains the reason or what to do. For example, the entry about Quitar superposiciones says
    // the topmost layer wins, which repeats the rule in the Editar capas tool above. Several
    // warnings restate behaviour already described in the tool texts, such as the Web Mercator
    // limit of GeoPDF or the effect of having another project open. When a tool's behaviour
    // changes, both places need the same edit. The list keeps its written order and becomes the
    // trampas parameter of PaginaDeModulo through the private overload below.
    val advertencias = listOf(
            "Esperar las capas del mapa del teléfono con una app anterior a la 2.9.4. Con esas llegan por De la nube, desde un respaldo; la transferencia directa solo trae los árboles del censo y las parcelas circulares.",
            "Buscar un inventario o una capa y no verla por tener abierto otro proyecto. Elige Todos los proyectos arriba en la barra lateral.",
            "Quitar superposiciones con las capas en cualquier orden. Manda la de más arriba del mapa: sube primero la capa que tiene que quedar entera.",
            "Entregar un PDF normal para Avenza. Sin georreferencia no ubica a nadie en el campo: exporta como PDF georreferenciado o GeoPDF.",
            "Cambiar el sistema de coordenadas del mapa creyendo que se reproyectan los datos. Solo cambia cómo se dibuja; las capas siguen guardadas en WGS 84, como en el teléfono.",
            "Mezclar capas de sistemas distintos sin mirar el aviso. Se dibujan todas en el sistema del mapa, pero si una se importó con la zona UTM equivocada cae lejos, y el aviso al exportar lo recuerda.",
            "Borrar una capa de la Biblioteca pensando que solo se quita del mapa. Quitar la saca del mapa abierto; Eliminar la borra de la Biblioteca y la dejan de ver todos los mapas que la usaban.")

    // The keywords are plain lowercase strings, mostly written without accents, for example
    // cartografia, simbologia and topologia. A few are phrases of several words, such as plan de
    // manejo, pdf georreferenciado or mapa de ubicación. They reach the palabras parameter through
    // the etiquetas argument of the private overload. That overload defaults etiquetas to an empty
    // list, so dropping this argument would still compile but leave the page with no keywords.
    // Duplicates are not checked anywhere in this function. Adding a term twice, or adding both an
    // accented and an unaccented spelling, keeps both entries in the list.
    val etiquetas = listOf("mapa", "mapas", "cartografia", "cartostudio", "composicion", "leyenda", "norte",
            "barra de escala", "cuadricula", "plantilla", "geopdf", "pdf georreferenciado", "geotiff",
            "avenza", "atlas", "simbologia", "etiquetas", "capas", "shapefile", "kml", "imprimir",
            "cajetin", "mapa de ubicación", "plan de manejo", "poa", "serie", "mapa base", "satelital",
            "recortar", "topologia", "superposicion", "huecos", "franja", "proyecto", "limpiar")

    // This call names descripcion, cuandoUsar, pasos, noHace, advertencias and etiquetas. Those
    // parameter names exist only in the private PaginaDeModulo overload below, so Kotlin resolves
    // the call to that overload. The overload maps descripcion to objetivo, cuandoUsar to
    // cuandoUsarlo, pasos to flujo, noHace to loQueNoHace, advertencias to trampas and etiquetas
    // to palabras, and passes id, titulo and herramientas through unchanged. If those private
    // parameters were renamed, this call would no longer match that overload. The texts are joined
    // with + only to keep the lines short, so each becomes one continuous string with single
    // spaces at the joins.
    return PaginaDeModulo(
            id = "cartostudio",
            titulo = "BelleNo CartoStudio",
            descripcion = "Convierte las capas del campo en mapas listos para " +
                    "imprimir o entregar: plan de manejo, plan operativo, censo, parcelas, levantamientos, " +
                    "cobertura. Arma la hoja entera -mapa, leyenda, norte, barra de escala, cuadrícula con " +
                    "coordenadas, cajetín y mapa de ubicación- y la exporta en PDF, PDF georreferenciado, " +
                    "GeoPDF, PNG, JPG, TIFF, GeoTIFF o SVG. Los datos de las capas no se tocan: todo lo " +
                    "que se cambia aquí es cómo se dibujan.",
            cuandoUsar = "Cuando el inventario o el levantamiento ya está hecho y hace falta el mapa " +
                    "para el expediente, para llevar al monte o para enseñárselo al propietario. Para medir, " +
                    "calcular volumen o corregir árboles se usan los módulos de inventario; CartoStudio solo " +
                    "compone y exporta.",
            pasos = pasos,
            herramientas = herramientas,
            noHace = "No se dibujan rodales nuevos ni se mueven vértices a mano: la geometría se cambia " +
                    "con las operaciones de Editar capas (recortar, borrar, ajustar, quitar superposiciones, " +
                    "rellenar huecos), que dejan la capa original intacta. No calcula volumen ni " +
                    "estadística: las áreas de sus variables son geodésicas y sirven para rotular, no " +
                    "sustituyen al cálculo del inventario. Los mapas base son solo los de Esri y solo en " +
                    "línea: no hay descarga para trabajar sin señal ni servicios WMS de otros. Los límites " +
                    "de países y departamentos vienen de Natural Earth; los municipios no están incluidos " +
                    "y hay que traer una capa propia. No devuelve al teléfono los cambios hechos aquí.",
            advertencias = advertencias,
            etiquetas = etiquetas)
}

/** La página nombra sus apartados a su manera. */
private fun PaginaDeModulo(
    id: String,
    titulo: String,
    herramientas: List<Herramienta>,
    descripcion: String,
    cuandoUsar: String,
    pasos: List<String>,
    noHace: String,
    advertencias: List<String>,
    etiquetas: List<String> = emptyList(),
) = PaginaDeModulo(
    id = id, titulo = titulo, objetivo = descripcion, cuandoUsarlo = cuandoUsar, flujo = pasos,
    herramientas = herramientas, loQueNoHace = noHace, trampas = advertencias, palabras = etiquetas,
)
