package com.belleno.escritorio.analisis.conocimiento.saber

/** Conceptos del área de geomática y sensores. */
fun geomatica(): List<Concepto> = listOf(

    Concepto(
        id = "sig", titulo = "Sistema de Información Geográfica (SIG)", area = Area.GEOMATICA,
        sinonimos = listOf("sig", "gis", "sistema de informacion geografica", "arcgis", "qgis"),
        definicion = "Un sistema para guardar, analizar y representar información que tiene posición en el terreno.",
        porQueImporta = "Lo que lo distingue de un programa de dibujo es que cada geometría lleva atributos y " +
            "que se pueden hacer preguntas espaciales: qué rodales están a menos de 200 m de un cauce, qué " +
            "superficie de cada estrato hay por encima de 30 % de pendiente, qué parcelas caen dentro de un " +
            "polígono. En trabajo forestal, el SIG es donde se calculan las superficies que ponderan los " +
            "estratos y donde se reparten las parcelas.",
        relacionados = listOf("capa_vectorial", "capa_raster", "sistema_coordenadas", "mapa_rodales")),

    Concepto(
        id = "capa_vectorial", titulo = "Datos vectoriales", area = Area.GEOMATICA,
        sinonimos = listOf("vectorial", "capa vectorial", "punto linea poligono", "vector"),
        definicion = "Información geográfica representada con puntos, líneas y polígonos, cada uno con sus atributos.",
        porQueImporta = "Es la forma natural de representar lo discreto: parcelas -puntos-, caminos -líneas-, " +
            "rodales -polígonos-. La geometría se guarda como coordenadas, así que la precisión no depende de " +
            "una resolución sino de cómo se capturó. Un polígono mal cerrado o con vértices duplicados da " +
            "superficies incorrectas sin avisar.",
        relacionados = listOf("capa_raster", "shapefile", "sig", "mapa_rodales")),

    Concepto(
        id = "capa_raster", titulo = "Datos ráster", area = Area.GEOMATICA,
        sinonimos = listOf("raster", "capa raster", "malla", "pixel", "imagen"),
        definicion = "Información geográfica en una malla regular de celdas, cada una con un valor.",
        porQueImporta = "Es la forma natural de representar lo continuo: elevación, pendiente, índices de " +
            "vegetación, imágenes de satélite. Su parámetro clave es la resolución -el tamaño de celda-, que " +
            "fija el detalle mínimo distinguible: con celdas de 30 m no se puede delimitar un rodal de media " +
            "hectárea por muy bien que se procese.",
        relacionados = listOf("capa_vectorial", "resolucion_espacial", "modelo_digital_elevacion", "teledeteccion")),

    Concepto(
        id = "shapefile", titulo = "Shapefile y otros formatos vectoriales", area = Area.GEOMATICA,
        sinonimos = listOf("shapefile", "shp", "geojson", "kml", "kmz", "geopackage", "formato vectorial"),
        definicion = "Los formatos en que viajan las capas vectoriales; cada uno con sus límites.",
        porQueImporta = "El shapefile no es un archivo sino un conjunto -.shp, .shx, .dbf y, esencial, .prj " +
            "con el sistema de coordenadas-: si falta el .prj, el programa que lo abra tiene que adivinar la " +
            "proyección, y adivinar mal desplaza todo. Además limita los nombres de campo a 10 caracteres y " +
            "guarda los atributos en DBF, con sus límites de tipos. GeoJSON es texto plano y siempre en " +
            "coordenadas geográficas WGS84. KML es el de Google Earth, también en WGS84 y pensado para " +
            "visualización más que para análisis. GeoPackage es un único archivo SQLite y evita casi todas " +
            "estas pegas.",
        relacionados = listOf("capa_vectorial", "sistema_coordenadas", "sig"),
        errores = listOf(
            "Enviar un shapefile sin el .prj. Es la causa número uno de capas descolocadas.",
            "Perder nombres de campo al exportar a shapefile por el límite de 10 caracteres.")),

    Concepto(
        id = "sistema_coordenadas", titulo = "Sistema de coordenadas", area = Area.GEOMATICA,
        sinonimos = listOf("sistema de coordenadas", "crs", "srs", "coordenadas", "proyeccion"),
        definicion = "El marco que da significado a un par de números como posición sobre la Tierra.",
        porQueImporta = "Tiene dos partes que se confunden a menudo. El DATUM define la forma y posición del " +
            "elipsoide de referencia -WGS84, NAD27, los datums locales-; cambiar de datum mueve las " +
            "coordenadas cientos de metros. La PROYECCIÓN define cómo se aplana esa superficie curva sobre un " +
            "plano, y siempre deforma algo: ninguna conserva a la vez áreas, ángulos y distancias. Para " +
            "trabajo forestal se usan proyecciones conformes o de igual área según lo que importe: si el " +
            "objetivo es medir superficies, la proyección tiene que ser adecuada para eso.",
        relacionados = listOf("datum", "utm", "epsg", "wgs84", "sig"),
        errores = listOf(
            "Mezclar capas de datums distintos sin transformarlas. Encajan a primera vista y están " +
            "desplazadas decenas o cientos de metros.",
            "Calcular superficies con coordenadas geográficas sin proyectar. El resultado sale en grados " +
            "cuadrados, que no es una superficie.")),

    Concepto(
        id = "datum", titulo = "Datum geodésico", area = Area.GEOMATICA,
        sinonimos = listOf("datum", "elipsoide", "nad27", "marco de referencia"),
        definicion = "El modelo de forma y posición de la Tierra sobre el que se definen las coordenadas.",
        porQueImporta = "Las mismas coordenadas en dos datums distintos son dos puntos distintos del terreno. " +
            "La diferencia entre datums locales antiguos y WGS84 puede pasar de 200 m, lo bastante para sacar " +
            "una parcela de su rodal o un lindero de su sitio. Los mapas antiguos de muchos países están en " +
            "datums locales y hay que transformarlos, no reetiquetarlos.",
        relacionados = listOf("sistema_coordenadas", "wgs84", "gnss")),

    Concepto(
        id = "wgs84", titulo = "WGS84", area = Area.GEOMATICA,
        sinonimos = listOf("wgs84", "wgs 84", "epsg 4326", "coordenadas geograficas"),
        definicion = "El datum global que usan los GNSS, y el sistema en el que llegan las coordenadas del GPS.",
        porQueImporta = "En coordenadas geográficas -latitud y longitud en grados- su código es EPSG:4326. Es " +
            "el sistema de intercambio por excelencia, pero no sirve para medir: en grados no se calculan ni " +
            "distancias ni superficies. Lo correcto es recibir en WGS84 y proyectar a UTM o a la proyección " +
            "nacional para trabajar.",
        relacionados = listOf("datum", "utm", "gnss", "epsg")),

    Concepto(
        id = "utm", titulo = "Proyección UTM", area = Area.GEOMATICA,
        sinonimos = listOf("utm", "zona utm", "universal transversa de mercator", "coordenadas planas"),
        definicion = "Una proyección en husos de 6 grados que da coordenadas en metros, cómoda para medir " +
            "distancias y superficies.",
        porQueImporta = "Divide el mundo en 60 husos numerados; dentro de cada uno la deformación es pequeña " +
            "-alrededor de una parte por mil-, pero entre husos distintos las coordenadas no son comparables. " +
            "Los valores se dan como este y norte en metros, con un falso este de 500.000 m para evitar " +
            "negativos y, en el hemisferio sur, un falso norte de 10.000.000 m. Un predio que cae sobre el " +
            "borde de dos husos obliga a decidir uno y quedarse en él.",
        relacionados = listOf("sistema_coordenadas", "wgs84", "epsg", "mapa_rodales"),
        unidadCanonica = "metros",
        errores = listOf(
            "No anotar la zona ni el hemisferio. Un par este-norte sin zona no ubica nada.",
            "Trabajar un predio a caballo entre dos zonas usando las dos.")),

    Concepto(
        id = "epsg", titulo = "Código EPSG", area = Area.GEOMATICA,
        sinonimos = listOf("epsg", "codigo epsg", "4326", "32616"),
        definicion = "El identificador numérico estándar de un sistema de coordenadas concreto.",
        porQueImporta = "Es la forma inequívoca de decir en qué sistema están unos datos: EPSG:4326 es WGS84 " +
            "geográficas; EPSG:32616 es WGS84 / UTM zona 16 norte, y el patrón 326xx corresponde a las zonas " +
            "UTM norte de WGS84 -327xx para el sur-. Escribir el EPSG en los metadatos evita la mitad de los " +
            "problemas de intercambio de capas.",
        relacionados = listOf("sistema_coordenadas", "utm", "wgs84", "metadato")),

    Concepto(
        id = "escala_mapa", titulo = "Escala del mapa", area = Area.GEOMATICA,
        sinonimos = listOf("escala", "escala del mapa", "1:50000"),
        definicion = "La relación entre una distancia en el mapa y la misma distancia en el terreno.",
        porQueImporta = "En papel es fija; en pantalla cambia al hacer zoom, y de ahí un malentendido caro: " +
            "se puede ampliar una capa digitalizada a 1:50.000 hasta que parezca de 1:1.000, pero su " +
            "precisión sigue siendo la del original. La escala de captura es un metadato obligatorio, porque " +
            "define qué decisiones puede sostener esa capa.",
        relacionados = listOf("resolucion_espacial", "metadato", "sig")),

    Concepto(
        id = "resolucion_espacial", titulo = "Resolución espacial", area = Area.GEOMATICA,
        sinonimos = listOf("resolucion espacial", "tamano de pixel", "resolucion"),
        definicion = "El tamaño de terreno que representa cada celda de un ráster.",
        porQueImporta = "Fija el detalle mínimo distinguible: con Landsat a 30 m, la unidad mínima razonable " +
            "de mapeo son unas cuantas hectáreas; con Sentinel-2 a 10 m se baja bastante; con ortofotos de " +
            "30 cm se distinguen copas individuales. Más resolución no siempre es mejor: multiplica el " +
            "volumen de datos y a veces añade ruido -sombras, variación dentro de la copa- que estorba a una " +
            "clasificación.",
        relacionados = listOf("capa_raster", "teledeteccion", "landsat", "ortofoto")),

    Concepto(
        id = "gnss", titulo = "GNSS y GPS", area = Area.GEOMATICA,
        sinonimos = listOf("gnss", "gps", "glonass", "galileo", "receptor gps", "navegador"),
        definicion = "Los sistemas de satélites que dan posición, y los receptores que la calculan.",
        porQueImporta = "GPS es el sistema estadounidense; GNSS es el término genérico que incluye además " +
            "GLONASS, Galileo y BeiDou. Un receptor que usa varias constelaciones ve más satélites y trabaja " +
            "mejor bajo dosel, que es el caso forestal por excelencia. La posición se calcula por " +
            "trilateración a partir del tiempo de vuelo de las señales, y su precisión depende de cuántos " +
            "satélites se ven, de su geometría y de cuánto se degrada la señal al atravesar la copa.",
        relacionados = listOf("precision_gps", "hdop", "multitrayectoria", "correccion_diferencial", "wgs84"),
        aplicacion = "La app de campo filtra la posición y el escritorio recibe las coordenadas con su " +
            "precisión declarada."),

    Concepto(
        id = "precision_gps", titulo = "Precisión del GPS", area = Area.GEOMATICA,
        sinonimos = listOf("precision gps", "exactitud gps", "error del gps", "metros de precision"),
        definicion = "Cuánto puede apartarse la posición mostrada de la posición real, normalmente expresada " +
            "como un radio.",
        porQueImporta = "El número que enseña un receptor es una estimación estadística -a menudo el radio " +
            "que contiene el 68 % de las posiciones-, no una garantía: se puede estar a 20 m con el aparato " +
            "diciendo 4 m, sobre todo bajo dosel cerrado, donde la señal rebota. Bajo bosque, una precisión " +
            "de 5 a 15 m es lo normal con receptores de teléfono, y eso basta para navegar a una parcela pero " +
            "no para levantar un lindero. Para linderos hace falta corrección diferencial o RTK.",
        unidadCanonica = "metros (m)", relacionados = listOf("gnss", "hdop", "multitrayectoria", "correccion_diferencial", "exactitud_precision"),
        advertencia = "La precisión declarada por el receptor es optimista bajo dosel. Si importa, se promedia la " +
            "posición varios minutos o se vuelve en otro momento del día.",
        errores = listOf(
            "Levantar un lindero con un receptor de navegación y presentarlo como medición topográfica.",
            "Comparar posiciones tomadas con datums distintos y atribuir la diferencia al error del aparato.")),

    Concepto(
        id = "hdop", titulo = "HDOP y dilución de la precisión", area = Area.GEOMATICA,
        sinonimos = listOf("hdop", "pdop", "dop", "dilucion de la precision", "geometria de satelites"),
        definicion = "Un número que indica lo buena o mala que es la geometría de los satélites visibles.",
        porQueImporta = "No mide error: multiplica el error. Con satélites bien repartidos por el cielo el " +
            "DOP es bajo -por debajo de 2 es bueno- y la posición es fiable; con todos los satélites " +
            "agrupados en una franja, el DOP se dispara y la misma calidad de señal produce mucha más " +
            "incertidumbre. Bajo dosel o en un cañón, la vegetación y el relieve tapan parte del cielo y " +
            "empeoran la geometría aunque haya satélites suficientes.",
        relacionados = listOf("gnss", "precision_gps", "multitrayectoria")),

    Concepto(
        id = "multitrayectoria", titulo = "Multitrayectoria", area = Area.GEOMATICA,
        sinonimos = listOf("multitrayectoria", "multipath", "rebote de senal", "senal rebotada"),
        definicion = "El error que aparece cuando la señal del satélite llega rebotada en troncos, laderas o " +
            "paredes.",
        porQueImporta = "La señal rebotada llega más tarde, y el receptor la interpreta como un satélite más " +
            "lejano. Es la causa principal de los saltos del puntero bajo dosel cerrado y junto a paredes " +
            "rocosas, y no se corrige con más tiempo de observación: se mitiga alejándose del obstáculo o " +
            "usando un receptor que la detecte.",
        relacionados = listOf("precision_gps", "gnss", "hdop")),

    Concepto(
        id = "correccion_diferencial", titulo = "Corrección diferencial y RTK", area = Area.GEOMATICA,
        sinonimos = listOf("correccion diferencial", "dgps", "rtk", "estacion base", "posproceso"),
        definicion = "Técnicas que mejoran la precisión usando una estación de posición conocida como " +
            "referencia.",
        porQueImporta = "La idea es que dos receptores cercanos sufren casi los mismos errores atmosféricos " +
            "y orbitales, así que la estación base -que sabe dónde está- puede calcular la corrección y " +
            "pasársela al móvil. DGPS da precisión submétrica; RTK, en tiempo real y con resolución de la " +
            "fase de la portadora, llega a centímetros. Bajo dosel cerrado RTK pierde la fijación con " +
            "facilidad, así que en bosque suele trabajarse en claros o por posproceso.",
        relacionados = listOf("gnss", "precision_gps", "mapa_rodales")),

    Concepto(
        id = "teledeteccion", titulo = "Teledetección", area = Area.GEOMATICA,
        sinonimos = listOf("teledeteccion", "sensores remotos", "imagenes satelitales", "percepcion remota"),
        definicion = "Obtener información del terreno midiendo la radiación que refleja o emite, sin tocarlo.",
        porQueImporta = "En forestal sirve para tres cosas bien distintas: estratificar y delimitar antes del " +
            "inventario, detectar cambios -deforestación, incendio, plaga-, y estimar variables continuas " +
            "combinando imagen con parcelas de campo. Nunca sustituye al campo: lo que hace es multiplicar el " +
            "valor de las parcelas que sí se midieron, extendiéndolas a toda la superficie con un modelo. La " +
            "relación clave es que la imagen ve el DOSEL, y el volumen está en el fuste: todo lo que se " +
            "estima por satélite pasa por una correlación indirecta que hay que calibrar localmente.",
        relacionados = listOf("ndvi", "landsat", "lidar", "deteccion_cambio", "doble_muestreo", "fotointerpretacion")),

    Concepto(
        id = "ndvi", titulo = "NDVI y otros índices de vegetación", area = Area.GEOMATICA,
        sinonimos = listOf("ndvi", "indice de vegetacion", "indice normalizado", "evi", "savi"),
        definicion = "Un índice que combina las bandas roja e infrarroja cercana para medir el vigor de la " +
            "vegetación.",
        porQueImporta = "La vegetación sana refleja mucho infrarrojo cercano y absorbe el rojo, así que el " +
            "índice sube. Sus valores van de -1 a 1; el agua sale negativa, el suelo desnudo cerca de cero, " +
            "y la vegetación densa por encima de 0,6. Su gran limitación es la SATURACIÓN: a partir de cierta " +
            "densidad de dosel deja de responder, y por eso sirve para distinguir bosque de no bosque y " +
            "detectar daño, pero es malo para estimar biomasa en bosque cerrado. Para eso se usan índices " +
            "con infrarrojo de onda corta, estructura de radar o LiDAR.",
        formula = "NDVI = (NIR - Rojo) / (NIR + Rojo)",
        unidadCanonica = "adimensional, entre -1 y 1",
        relacionados = listOf("teledeteccion", "landsat", "cobertura_dosel", "deteccion_cambio"),
        errores = listOf(
            "Estimar biomasa con NDVI en bosque denso. La saturación hace que el índice no distinga 150 " +
            "de 400 t/ha.",
            "Comparar NDVI de fechas distintas sin corrección atmosférica ni control de fenología.")),

    Concepto(
        id = "landsat", titulo = "Landsat y Sentinel", area = Area.GEOMATICA,
        sinonimos = listOf("landsat", "sentinel", "sentinel 2", "imagen satelital gratuita", "satelites"),
        definicion = "Los dos programas de satélites ópticos gratuitos más usados en trabajo forestal.",
        porQueImporta = "Landsat aporta 30 m de resolución y una serie continua desde 1972, que es lo que lo " +
            "hace insustituible para estudiar cambios históricos. Sentinel-2 da 10 m en las bandas " +
            "principales y revisita cada pocos días, mucho mejor para seguimiento reciente y para delimitar. " +
            "En el trópico, la nubosidad es la limitación práctica: a veces hay que componer mosaicos de " +
            "varias fechas, y entonces hay que cuidar que la composición no mezcle estados fenológicos " +
            "distintos.",
        relacionados = listOf("teledeteccion", "ndvi", "resolucion_espacial", "deteccion_cambio")),

    Concepto(
        id = "lidar", titulo = "LiDAR", area = Area.GEOMATICA,
        sinonimos = listOf("lidar", "laser escaner", "nube de puntos", "als"),
        definicion = "Un sensor láser que mide distancias y produce una nube de puntos tridimensional del " +
            "dosel y del suelo.",
        porQueImporta = "Es la tecnología que más ha cambiado el inventario en veinte años, porque mide " +
            "directamente la ESTRUCTURA: la altura del dosel, su densidad vertical, y el terreno por debajo " +
            "gracias a los pulsos que atraviesan los huecos. Con eso se estiman volumen y biomasa con " +
            "errores que compiten con el inventario de campo, siempre calibrando con parcelas. Sus dos " +
            "productos base son el modelo digital del terreno -solo suelo- y el modelo de altura del dosel, " +
            "que es la diferencia entre superficie y terreno.",
        relacionados = listOf("teledeteccion", "modelo_digital_elevacion", "altura_dominante", "doble_muestreo")),

    Concepto(
        id = "modelo_digital_elevacion", titulo = "Modelo digital de elevación", area = Area.GEOMATICA,
        sinonimos = listOf("modelo digital de elevacion", "mde", "dem", "modelo digital del terreno", "curvas de nivel"),
        definicion = "Un ráster con la altitud de cada celda, del que salen pendiente, exposición y cuencas.",
        porQueImporta = "Conviene distinguir el modelo del TERRENO -solo suelo- del de SUPERFICIE -que " +
            "incluye vegetación y edificios-: restando uno del otro se obtiene la altura del dosel. Los " +
            "modelos globales gratuitos suelen ser de superficie en zonas boscosas, y usarlos como si fueran " +
            "de terreno mete un error de varios metros justo donde hay bosque.",
        relacionados = listOf("pendiente", "lidar", "capa_raster", "correccion_pendiente_parcela")),

    Concepto(
        id = "pendiente", titulo = "Pendiente", area = Area.GEOMATICA,
        sinonimos = listOf("pendiente", "inclinacion", "grados de pendiente", "porcentaje de pendiente"),
        definicion = "La inclinación del terreno, expresada en porcentaje o en grados.",
        porQueImporta = "Las dos unidades se confunden a diario: 100 % de pendiente son 45 grados, no 90. En " +
            "forestal condiciona casi todo lo operativo -el sistema de extracción viable, el riesgo de " +
            "erosión, el coste- y es la razón de la corrección de superficie de las parcelas. Se calcula del " +
            "modelo digital de elevación, y su valor depende del tamaño de celda: con celdas grandes, las " +
            "pendientes fuertes salen suavizadas.",
        formula = "pendiente (%) = (desnivel / distancia horizontal) × 100 ;  " +
            "grados = arctan(%/100)",
        unidadCanonica = "porcentaje (%) o grados",
        relacionados = listOf("modelo_digital_elevacion", "correccion_pendiente_parcela", "arrastre", "camino_forestal"),
        errores = listOf(
            "Tomar un porcentaje por grados. Un 60 % es 31 grados, y la diferencia cambia la decisión.")),

    Concepto(
        id = "correccion_pendiente_parcela", titulo = "Corrección de pendiente en parcelas", area = Area.GEOMATICA,
        sinonimos = listOf("correccion de pendiente", "parcela en ladera", "radio corregido", "superficie horizontal"),
        definicion = "El ajuste del radio o del lado de la parcela para que su superficie HORIZONTAL sea la " +
            "declarada.",
        explicacionSimple = "En ladera, si estiras la cinta siguiendo el suelo, abarcas menos terreno en planta " +
            "del que crees. Como las hectáreas se miden en horizontal, hay que alargar un poco la cinta.",
        porQueImporta = "La superficie de una hectárea es siempre una proyección horizontal: así están medidos " +
            "los mapas, los títulos y las superficies de los estratos. Si la parcela se replantea con " +
            "distancia inclinada sin corregir, abarca menos superficie horizontal de la nominal y TODOS los " +
            "valores por hectárea salen altos. El error es sistemático y crece deprisa: a 30 % de pendiente " +
            "ronda el 4 %, a 60 % pasa del 15 %.",
        formula = "distancia inclinada = distancia horizontal / cos(ángulo) = " +
            "horizontal · raiz(1 + (p/100)²)",
        unidadCanonica = "metros (m)",
        ejemplo = "Radio nominal 12,62 m en pendiente del 50 %: se estira a 12,62 × raiz(1 + 0,25) = " +
            "12,62 × 1,118 = 14,11 m.",
        relacionados = listOf("pendiente", "parcela_circular", "parcela_cuadrada", "factor_expansion", "sesgo"),
        errores = listOf(
            "No corregir y creer que el error se compensa. No se compensa: siempre va en el mismo sentido, " +
            "hacia arriba.")),

    Concepto(
        id = "ortofoto", titulo = "Ortofoto", area = Area.GEOMATICA,
        sinonimos = listOf("ortofoto", "ortofotografia", "foto aerea corregida", "imagen aerea"),
        definicion = "Una fotografía aérea corregida geométricamente para que se pueda medir sobre ella como " +
            "en un mapa.",
        porQueImporta = "La corrección elimina el desplazamiento por relieve y por inclinación de la cámara. " +
            "Sin ortorrectificar, una foto aérea de terreno montañoso tiene errores de posición de decenas " +
            "de metros, mayores cuanto más lejos del centro. Con dron se generan hoy ortofotos de pocos " +
            "centímetros, suficientes para delimitar rodales y contar copas.",
        relacionados = listOf("fotointerpretacion", "resolucion_espacial", "modelo_digital_elevacion", "teledeteccion")),

    Concepto(
        id = "fotointerpretacion", titulo = "Fotointerpretación", area = Area.GEOMATICA,
        sinonimos = listOf("fotointerpretacion", "interpretacion visual", "delimitar rodales", "digitalizar"),
        definicion = "Delimitar y clasificar la cubierta a partir de imágenes, usando textura, tono, forma y " +
            "contexto.",
        porQueImporta = "Sigue siendo la forma más fiable de delimitar rodales, porque el ojo entrenado " +
            "integra pistas que un clasificador automático no usa -relieve, caminos, historia del sitio-. Su " +
            "debilidad es la subjetividad: dos intérpretes producen límites algo distintos, así que conviene " +
            "fijar criterios escritos y comprobar en campo una muestra.",
        relacionados = listOf("ortofoto", "mapa_rodales", "teledeteccion", "doble_muestreo")),

    Concepto(
        id = "deteccion_cambio", titulo = "Detección de cambios", area = Area.GEOMATICA,
        sinonimos = listOf("deteccion de cambios", "cambio de uso", "deforestacion", "alerta temprana", "monitoreo de cobertura"),
        definicion = "Comparar imágenes de fechas distintas para identificar dónde cambió la cubierta " +
            "forestal.",
        porQueImporta = "Es la base del monitoreo de deforestación y de las alertas tempranas. Sus dos " +
            "trampas son la fenología -un bosque seco en época seca parece degradado- y las diferencias " +
            "atmosféricas o de ángulo solar entre fechas: sin corrección, se detectan cambios que no " +
            "existen. Por eso se comparan fechas de la misma época del año y se valida en campo una muestra " +
            "de los cambios detectados.",
        relacionados = listOf("teledeteccion", "ndvi", "landsat", "linea_base", "cobertura_dosel")),
)
