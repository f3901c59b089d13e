package com.belleno.escritorio.analisis.conocimiento.saber

import com.belleno.escritorio.analisis.conocimiento.saber.Area.BIOMETRIA

/** Biometría: ecuaciones de volumen, ahusamiento, relaciones hipsométricas, modelos de crecimiento. */
fun biometria(): List<Concepto> = listOf(
    Concepto(
        id = "ecuacion_volumen", nombre = "Ecuación de volumen", area = BIOMETRIA,
        sinonimos = listOf("ecuación de volumen", "ecuaciones de volumen", "fórmula de volumen", "modelo de volumen", "tabla de volumen"),
        definicion = "Una fórmula ajustada con árboles apeados que estima el volumen de un árbol en pie " +
            "a partir de su diámetro y, casi siempre, su altura.",
        intuicion = "No se puede cortar un árbol para saber cuánta madera tiene. Lo que se hace es cortar " +
            "unos cuántos, medirlos bien, y con ellos construir una fórmula que estime los demás a partir de " +
            "lo que sí se puede medir en pie.",
        tecnica = "Se clasifican por las variables que usan. LOCAL o de una entrada: solo diámetro, V = f(D); " +
            "vale únicamente en el rodal donde se ajustó, porque incorpora implícitamente la altura típica de " +
            "ese sitio. ESTÁNDAR o de dos entradas: diámetro y altura, V = f(D,H); es la forma normal y se " +
            "puede trasladar dentro de una región. De tres entradas: añade una medida de forma. La más usada " +
            "en el mundo es Schumacher-Hall, V = a·D^b·H^c, porque su forma potencial recoge bien la relación " +
            "y se ajusta linealmente en logaritmos. Una ecuación es válida SOLO dentro del rango de diámetros " +
            "y alturas con que se ajustó y para la especie y región de sus datos; fuera de ahí extrapola, y las " +
            "potencias extrapolan fatal.",
        formula = "Schumacher-Hall:  V = a · D^b · H^c\nVariable combinada (Spurr):  V = a + b · D²H\nLocal:  V = a + b·D + c·D²",
        unidades = "metros cúbicos (m³)",
        interpretacion = "Una ecuación se juzga por su error estándar de estimación en unidades reales y " +
            "por sus residuos, no por su R². Y antes que nada, por si sus datos se parecen a tu bosque.",
        ejemplo = "Con V = 0,0000584 · D^1,87 · H^1,02, un árbol de D = 30 cm y H = 18 m da aproximadamente " +
            "0,0000584 × 30^1,87 × 18^1,02 = 0,64 m³.",
        errores = listOf(
            "Usar una ecuación de otra región porque es de la misma especie. El sitio y el tratamiento cambian la forma del fuste; es una fuente de sesgo, no de ruido.",
            "Aplicarla a diámetros mayores que los del ajuste. En los árboles grandes, que son los que llevan el volumen, es donde más se desvía.",
            "No declarar si el volumen es total o comercial, con o sin corteza.",
            "Mezclar en el mismo cálculo ecuaciones distintas por especie sin dejarlo escrito. El resultado ya no es reproducible.",
        ),
        relacionados = listOf("schumacher_hall", "spurr", "volumen_fuste", "ahusamiento", "syx", "transformacion_logaritmica"),
        nota = "El programa trae un catálogo de ecuaciones, permite localizarlas al rodal y ENSEÑA en pantalla cuál se aplicó a cada árbol, incluidas las predeterminadas de coníferas y latifoliadas cuando no hay otra.",
    ),
    Concepto(
        id = "schumacher_hall", nombre = "Modelo de Schumacher y Hall", area = BIOMETRIA,
        sinonimos = listOf("schumacher", "schumacher hall", "modelo potencial de volumen"),
        definicion = "La ecuación de volumen potencial V = a·D^b·H^c, la más usada del mundo.",
        tecnica = "Su éxito viene de tres propiedades: es dimensionalmente coherente -si b ≈ 2 y c ≈ 1 " +
            "reproduce la forma g·h·f-, se ajusta como regresión lineal simple tras tomar logaritmos, y su " +
            "error relativo es aproximadamente constante, que es como se comporta de verdad el error en árboles. " +
            "Al volver de logaritmos hay que aplicar la corrección de Baskerville.",
        formula = "V = a · D^b · H^c    ->    ln V = ln a + b·ln D + c·ln H",
        unidades = "metros cúbicos (m³)",
        relacionados = listOf("ecuacion_volumen", "transformacion_logaritmica", "factor_correccion_baskerville", "spurr"),
    ),
    Concepto(
        id = "spurr", nombre = "Variable combinada (Spurr)", area = BIOMETRIA,
        sinonimos = listOf("spurr", "variable combinada", "d2h", "modelo de la variable combinada"),
        definicion = "La ecuación V = a + b·D²H, que trata al producto D²H como una sola variable.",
        tecnica = "D²H es proporcional al volumen del cilindro, así que el coeficiente b es esencialmente " +
            "un factor de forma medio y a recoge el desvío en los árboles pequeños. Es lineal sin transformar, " +
            "fácil de ajustar y de explicar, y suele quedarse muy cerca de Schumacher-Hall en bosques " +
            "homogéneos. Su punto débil es la heterocedasticidad: la dispersión crece con D²H y conviene ponderar.",
        formula = "V = a + b · D²H",
        unidades = "metros cúbicos (m³)",
        relacionados = listOf("ecuacion_volumen", "factor_forma", "homocedasticidad"),
    ),
    Concepto(
        id = "relacion_hipsometrica", nombre = "Relación hipsométrica (altura-diámetro)", area = BIOMETRIA,
        sinonimos = listOf("relación hipsométrica", "curva altura diámetro", "altura estimada", "curva de altura", "hipsometrica"),
        definicion = "El modelo que estima la altura de un árbol a partir de su diámetro, para no tener que " +
            "medirlas todas.",
        intuicion = "Medir alturas es lento y caro. Se miden unas cuantas bien repartidas por todo el " +
            "rango de diámetros, se ajusta una curva, y con ella se estima la altura de los demás árboles.",
        tecnica = "La relación es local: cambia con el rodal, con la densidad y con la edad, así que una " +
            "curva ajustada en un rodal no vale en otro aunque sea la misma especie. Formas habituales: " +
            "h = 1,3 + a·exp(-b/D), la de Michailoff; h = 1,3 + (D/(a + b·D))², la curva de Näslund; o " +
            "simplemente h = a + b·ln D. La submuestra de alturas debe cubrir TODO el rango de diámetros, " +
            "incluidos los extremos: si solo se miden árboles medianos, la curva extrapola justo en los árboles " +
            "que más volumen aportan.",
        formula = "Näslund:  h = 1,3 + ( D / (a + b·D) )²",
        unidades = "metros (m)",
        interpretacion = "La curva se aplana al subir el diámetro: en los árboles grandes, más diámetro ya " +
            "casi no significa más altura. Si la curva ajustada no se aplana, algo va mal.",
        errores = listOf(
            "Usar una curva de otro rodal. Es el error más caro de esta familia, y no deja huella.",
            "Ajustar solo con árboles dominantes. La curva sale alta para todos.",
            "No marcar en la base de datos qué alturas son medidas y cuáles estimadas.",
        ),
        relacionados = listOf("altura_total", "naslund", "regresion_lineal", "ecuacion_volumen", "curva_altura_diametro"),
        nota = "El programa ajusta la curva con las alturas medidas del propio inventario y marca las estimadas.",
    ),
    Concepto(
        id = "curva_altura_diametro", nombre = "Curva altura-diámetro", area = BIOMETRIA,
        sinonimos = listOf("curva altura diámetro", "curva hd", "gráfica altura diámetro"),
        definicion = "La representación gráfica de la relación hipsométrica, con la nube de alturas medidas y la curva ajustada.",
        tecnica = "Mirarla antes de aceptarla evita la mayoría de los disparates: se ve si la nube cubre " +
            "todo el rango, si hay alturas imposibles, y si la curva se aplana como debe. Es una de las " +
            "comprobaciones más baratas del inventario.",
        relacionados = listOf("relacion_hipsometrica", "residuos", "valor_atipico"),
    ),
    Concepto(
        id = "naslund", nombre = "Modelo de Näslund", area = BIOMETRIA,
        sinonimos = listOf("naslund", "modelo de naslund"),
        definicion = "Una de las curvas altura-diámetro más usadas, que se linealiza y se comporta bien en " +
            "los extremos.",
        tecnica = "El 1,3 no es un capricho: obliga a que la curva pase por la altura del pecho cuando el " +
            "diámetro tiende a cero, que es lo que físicamente tiene que pasar. Muchos modelos sin esa " +
            "restricción dan alturas negativas o absurdas en árboles pequeños.",
        formula = "h = 1,3 + ( D / (a + b·D) )²",
        unidades = "metros (m)",
        relacionados = listOf("relacion_hipsometrica", "regresion_lineal"),
    ),
    Concepto(
        id = "kozak", nombre = "Modelos de ahusamiento de Kozak", area = BIOMETRIA,
        sinonimos = listOf("kozak", "modelo de kozak", "exponente variable"),
        definicion = "Una familia de funciones de ahusamiento de exponente variable, de las más precisas para " +
            "describir el fuste completo.",
        tecnica = "La idea es que el exponente que describe la forma no sea constante, sino que cambie " +
            "con la posición relativa en el fuste: la base se comporta como un neiloide, el medio como un " +
            "paraboloide y la punta como un cono. Un exponente fijo no puede reproducir las tres zonas a la " +
            "vez, y ahí es donde fallan los modelos simples. El coste es un ajuste no lineal, más exigente " +
            "en datos y en cómputo.",
        relacionados = listOf("ahusamiento", "ormerod", "volumen_comercial"),
    ),
    Concepto(
        id = "ormerod", nombre = "Modelo de Ormerod", area = BIOMETRIA,
        sinonimos = listOf("ormerod", "modelo de ormerod", "ahusamiento simple"),
        definicion = "Un modelo de ahusamiento de un solo parámetro, sencillo de ajustar y con un error " +
            "aceptable en fustes de forma regular.",
        tecnica = "Con un único exponente p describe todo el perfil. No captura el ensanchamiento de la " +
            "base ni la punta con la misma fidelidad que un modelo segmentado, pero necesita muy pocos datos " +
            "y es muy estable, lo que lo hace útil cuando hay pocos árboles apeados.",
        formula = "d = DAP · ( (H - h) / (H - 1,3) )^p",
        unidades = "centímetros el diámetro, metros las alturas",
        relacionados = listOf("ahusamiento", "kozak"),
    ),
    Concepto(
        id = "distribucion_diametrica", nombre = "Distribución diamétrica", area = BIOMETRIA,
        sinonimos = listOf("distribución diamétrica", "estructura diamétrica", "j invertida", "distribución de diámetros"),
        definicion = "Cómo se reparten los árboles del rodal entre las clases de diámetro.",
        tecnica = "Tiene dos lecturas. Como descripción, dice si el rodal es coetáneo -campana- o " +
            "irregular -J invertida, con el número de árboles cayendo exponencialmente al subir el diámetro-. " +
            "Como modelo, se ajusta con una función de densidad -la Weibull es la más usada por su " +
            "flexibilidad- para poder proyectar el rodal o generar una lista de árboles a partir de pocos " +
            "parámetros del rodal. El cociente q de De Liocourt -la razón entre el número de árboles de una " +
            "clase y la siguiente- es la forma clásica de resumir una J invertida en un solo número.",
        interpretacion = "Un hueco en las clases medias de un bosque irregular indica una corta selectiva pasada, o un período sin regeneración.",
        relacionados = listOf("clase_diametrica", "weibull", "tabla_rodal", "sistema_incoetaneo"),
    ),
    Concepto(
        id = "weibull", nombre = "Función de Weibull", area = BIOMETRIA,
        sinonimos = listOf("weibull", "función weibull", "distribución de weibull"),
        definicion = "La función de densidad más usada para describir distribuciones diamétricas, por su flexibilidad de forma.",
        tecnica = "Con tres parámetros -localización, escala y forma- puede parecerse a una campana, a una " +
            "exponencial decreciente o a una distribución sesgada a la izquierda, que cubre todos los casos " +
            "que se ven en el monte. Se usa en los modelos de rodal para pasar de variables agregadas a una " +
            "lista de árboles.",
        relacionados = listOf("distribucion_diametrica", "modelo_crecimiento"),
    ),
    Concepto(
        id = "indice_sitio", nombre = "Índice de sitio", area = BIOMETRIA,
        sinonimos = listOf("índice de sitio", "calidad de sitio", "is", "productividad del sitio"),
        definicion = "La altura dominante que alcanza el rodal a una edad de referencia; la forma estándar " +
            "de medir la calidad del terreno.",
        intuicion = "Es una manera de decir si el sitio es bueno o malo con un número: cuánto miden de alto " +
            "los árboles más grandes cuando el rodal cumple, por ejemplo, 20 años. Dos rodales de la misma " +
            "edad, el que tenga los dominantes más altos tiene mejor sitio.",
        tecnica = "Se usa altura dominante y no volumen porque la altura casi no depende de la densidad, y " +
            "por tanto no la enmascaran los raleos. Se expresa siempre con su edad de referencia: un índice " +
            "de sitio de 24 no significa nada si no se dice a qué edad base. En el trópico, donde muchas " +
            "especies no tienen anillos y la edad no se conoce, el índice de sitio clásico no es aplicable " +
            "y se sustituye por índices basados en variables estacionales o en altura frente a diámetro dominante.",
        unidades = "metros a una edad base (por ejemplo, 24 m a 20 años)",
        interpretacion = "Es la entrada de las tablas de producción y del turno: mejor sitio, turno más corto para el mismo objetivo.",
        errores = listOf(
            "Comparar índices de sitio con edades base distintas.",
            "Calcularlo sobre altura media en vez de altura dominante.",
        ),
        relacionados = listOf("altura_dominante", "curva_indice_sitio", "tabla_produccion", "turno", "edad_arbol"),
    ),
    Concepto(
        id = "curva_indice_sitio", nombre = "Curvas de índice de sitio", area = BIOMETRIA,
        sinonimos = listOf("curvas de índice de sitio", "familia de curvas", "curvas anamórficas", "curvas polimórficas"),
        definicion = "La familia de curvas de altura dominante contra edad, una por cada calidad de sitio.",
        tecnica = "Se distinguen dos tipos, y la diferencia importa. Las ANAMÓRFICAS son proporcionales " +
            "entre sí: todas tienen la misma forma y solo cambian de escala, lo que supone que un sitio " +
            "bueno y uno malo crecen igual de rápido en términos relativos. Las POLIMÓRFICAS permiten formas " +
            "distintas, que es lo que se observa de verdad: los sitios buenos suelen alcanzar antes su " +
            "meseta. Las polimórficas exigen datos de parcelas permanentes o análisis troncal.",
        relacionados = listOf("indice_sitio", "altura_dominante", "chapman_richards", "parcela_permanente"),
    ),
    Concepto(
        id = "chapman_richards", nombre = "Modelo de Chapman-Richards", area = BIOMETRIA,
        sinonimos = listOf("chapman richards", "richards", "modelo de crecimiento sigmoide"),
        definicion = "Una función de crecimiento en forma de S, la más usada para altura y volumen frente a edad.",
        tecnica = "Sus tres parámetros tienen significado biológico: A es la asíntota -el tamaño máximo " +
            "alcanzable en ese sitio-, k la velocidad, y p la forma, que fija dónde cae el punto de " +
            "inflexión. Esa interpretabilidad es la razón por la que se prefiere a un polinomio con el mismo " +
            "ajuste: un polinomio puede ajustar bien los datos y disparatarse fuera del rango, mientras que " +
            "la asíntota impide que el modelo prediga alturas imposibles.",
        formula = "y = A · (1 - exp(-k·t))^p",
        unidades = "las de la variable modelada (m, m³/ha u otra)",
        relacionados = listOf("modelo_crecimiento", "curva_indice_sitio", "gompertz"),
    ),
    Concepto(
        id = "gompertz", nombre = "Modelo de Gompertz", area = BIOMETRIA,
        sinonimos = listOf("gompertz", "curva de gompertz"),
        definicion = "Otra curva sigmoide de crecimiento, con el punto de inflexión fijo y más temprano que la logística.",
        formula = "y = A · exp(-b · exp(-k·t))",
        unidades = "las de la variable modelada (m, m³/ha u otra)",
        relacionados = listOf("chapman_richards", "modelo_crecimiento"),
    ),
    Concepto(
        id = "tabla_rodal", nombre = "Tabla de rodal", area = BIOMETRIA,
        sinonimos = listOf("tabla de rodal", "tabla rodal", "tabla por clase diamétrica", "distribución por clases"),
        definicion = "La tabla que resume el rodal por clase diamétrica: número de árboles, área basal y volumen en cada clase, por hectárea.",
        tecnica = "Es el producto central de un inventario y lo que de verdad se usa para decidir: de ella " +
            "salen la posibilidad por clase, la prescripción de raleo y la comparación entre rodales. Una " +
            "tabla de rodal sin declarar la amplitud de clase, el diámetro mínimo y la ecuación de volumen no " +
            "se puede auditar.",
        unidades = "árboles/ha, m²/ha y m³/ha por clase",
        relacionados = listOf("clase_diametrica", "tabla_produccion", "distribucion_diametrica", "area_basal_rodal"),
        nota = "La generan los módulos de inventario y va al PDF y al Excel con las mismas cifras.",
    ),
    Concepto(
        id = "tabla_produccion", nombre = "Tabla de producción", area = BIOMETRIA,
        sinonimos = listOf("tabla de producción", "tablas de producción", "tabla de rendimiento"),
        definicion = "La tabla que dice qué tendrá el rodal a cada edad, para una calidad de sitio y un régimen de manejo dados.",
        tecnica = "Se construye con parcelas permanentes de una región y un régimen concreto, así que no " +
            "es transportable: una tabla de producción de pino en un país no describe el mismo pino en otro " +
            "con distinta densidad inicial y distinto raleo. Es la base para calcular la posibilidad y para " +
            "comparar alternativas de manejo.",
        relacionados = listOf("indice_sitio", "modelo_crecimiento", "turno", "posibilidad", "parcela_permanente"),
    ),
    Concepto(
        id = "modelo_crecimiento", nombre = "Modelo de crecimiento y producción", area = BIOMETRIA,
        sinonimos = listOf("modelo de crecimiento", "simulador de crecimiento", "proyección del rodal", "crecimiento y producción"),
        definicion = "Un sistema de ecuaciones que proyecta cómo será el rodal dentro de unos años bajo un manejo dado.",
        tecnica = "Se clasifican por su unidad. De RODAL: proyectan variables agregadas -área basal, " +
            "volumen- y son robustos pero ciegos a la estructura. De CLASE DIAMÉTRICA: proyectan la " +
            "distribución, y permiten hablar de productos. De ÁRBOL INDIVIDUAL: proyectan cada árbol con " +
            "índices de competencia, y son los únicos que representan bien un bosque irregular o mezclado, a " +
            "cambio de necesitar muchísimos más datos. Todos necesitan parcelas permanentes remedidas: no " +
            "hay modelo de crecimiento sin serie temporal.",
        relacionados = listOf("parcela_permanente", "tabla_produccion", "mortalidad", "reclutamiento", "chapman_richards"),
    ),
    Concepto(
        id = "mortalidad", nombre = "Mortalidad", area = BIOMETRIA,
        sinonimos = listOf("mortalidad", "árboles muertos", "muerte de árboles"),
        definicion = "Los árboles que mueren entre dos mediciones, y que hay que descontar del crecimiento.",
        tecnica = "Se distingue la mortalidad regular -por competencia, la que provoca la autoclareo en " +
            "rodales densos- de la irregular -plagas, incendio, viento-, que es la que rompe cualquier " +
            "proyección. En parcelas permanentes se registra árbol por árbol; sin ese registro, el " +
            "crecimiento neto sale inflado porque los muertos desaparecen sin dejar rastro.",
        relacionados = listOf("parcela_permanente", "modelo_crecimiento", "reclutamiento", "plagas_forestales"),
    ),
    Concepto(
        id = "reclutamiento", nombre = "Reclutamiento (ingreso)", area = BIOMETRIA,
        sinonimos = listOf("reclutamiento", "ingreso", "ingrowth", "árboles nuevos"),
        definicion = "Los árboles que entran por primera vez en el inventario al superar el diámetro mínimo.",
        tecnica = "Es la contrapartida de la mortalidad y la parte más difícil de modelar, porque depende " +
            "de la regeneración, que a su vez depende de la apertura del dosel. En un bosque irregular " +
            "manejado por corta selectiva, el reclutamiento es lo que sostiene la sostenibilidad del sistema, " +
            "y medirlo mal es lo que hace que un plan parezca sostenible sobre el papel.",
        relacionados = listOf("mortalidad", "regeneracion_natural", "modelo_crecimiento", "sistema_incoetaneo"),
    ),
    Concepto(
        id = "arbol_tipo", nombre = "Árbol tipo", area = BIOMETRIA,
        sinonimos = listOf("árbol tipo", "árbol medio", "árbol representativo"),
        definicion = "El árbol de dimensiones medias del rodal, que se usa para ilustrar o para escalar un cálculo.",
        tecnica = "Suele definirse por el diámetro medio cuadrático y la altura que le corresponde en la " +
            "curva hipsométrica. Sirve para explicar un troceo, para comparar rodales y para estimaciones " +
            "rápidas, pero NO para estimar el volumen del rodal multiplicando su volumen por el número de " +
            "árboles: como el volumen es una función convexa del diámetro, esa multiplicación subestima el total.",
        errores = listOf(
            "Estimar el volumen del rodal como volumen del árbol medio por número de árboles. Queda corto de forma sistemática.",
        ),
        relacionados = listOf("diametro_medio_cuadratico", "relacion_hipsometrica", "troceo"),
        nota = "El informe de productos detalla el troceo de un árbol representativo para que el cálculo se pueda repetir a mano.",
    ),
)

/** Las entradas de esta área nombran sus campos a su manera: la intuición va en llano, la técnica a fondo y la nota a lo que hace el programa. */
private fun Concepto(
    id: String, nombre: String, area: Area,
    sinonimos: List<String> = emptyList(),
    errores: List<String> = emptyList(),
    relacionados: List<String> = emptyList(),
    definicion: String,
    intuicion: String = "",
    tecnica: String = "",
    formula: String = "",
    unidades: String = "",
    interpretacion: String = "",
    ejemplo: String = "",
    nota: String = "",
) = Concepto(
    id = id,
    termino = nombre,
    area = area,
    sinonimos = sinonimos,
    enUnaFrase = definicion,
    enCastellanoLlano = intuicion,
    aFondo = tecnica,
    formula = formula,
    unidades = unidades,
    comoSeInterpreta = interpretacion,
    ejemplo = ejemplo,
    errores = errores,
    relacionados = relacionados,
    enElPrograma = nota,
)
