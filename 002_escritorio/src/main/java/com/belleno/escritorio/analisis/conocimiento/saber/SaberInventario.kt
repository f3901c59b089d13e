package com.belleno.escritorio.analisis.conocimiento.saber

/** Conocimiento transversal: cómo se mide y se estima en el monte. */
fun inventarioForestal(): List<Concepto> = listOf(

    // 1 — el concepto padre
    Concepto(
        "inventario_forestal", "Inventario forestal", Area.INVENTARIO,
        sinonimos = listOf("inventario forestal", "inventario", "que es un inventario"),
        definicion = "El trabajo de averiguar qué hay en un bosque -cuántos árboles, de qué especies, " +
            "de qué tamaño y cuánto volumen- con un error conocido y declarado.",
        explicacionSimple = "Es contar y medir el bosque para poder decidir sobre él. Casi nunca se " +
            "miden todos los árboles: se mide una parte bien elegida y se calcula el resto, " +
            "diciendo con qué margen de error.",
        explicacionTecnica = "Un inventario no es una colección de datos: es una ESTIMACIÓN con su " +
            "precisión. Lo que distingue un inventario profesional de una libreta de campo es que " +
            "el primero puede decir 'el volumen es 142 m³/ha con un error de muestreo del 12 % al " +
            "95 % de confianza' y defender cada parte de esa frase. Sus componentes son cuatro: el " +
            "objetivo -qué decisión va a sostener-, el diseño -qué se mide y dónde-, el trabajo de " +
            "campo, y el cálculo con su informe. Si falla el primero, los otros tres sobran, porque " +
            "un inventario para vender madera y uno para un proyecto de carbono no se diseñan igual.",
        interpretacion = "El resultado se lee siempre con su error: una media sin intervalo de " +
            "confianza no dice si el rodal tiene 100 o 180 m³/ha.",
        erroresFrecuentes = listOf(
            "Empezar por el formulario de campo en vez de por la pregunta que hay que contestar.",
            "Entregar volumen sin decir el error de muestreo. Es media respuesta, y la mitad que falta es la que decide.",
            "Diseñar para la superficie total y después muestrear solo lo accesible. Eso ya no estima el rodal: estima la orilla del camino."),
        relacionados = listOf("censo_forestal", "muestreo_forestal", "error_muestreo", "plan_manejo_forestal"),
        paraDesarrollador = "BelleNo trae cuatro formas de inventariar -premuestreo, parcelas " +
            "cuadradas, parcelas circulares y censo- y no son cuatro versiones de lo mismo: elegir " +
            "mal cuesta una temporada de campo."
    ),

    // 2 — censo (el otro extremo)
    Concepto(
        "censo_forestal", "Censo forestal", Area.INVENTARIO,
        sinonimos = listOf("censo", "censo forestal", "inventario al cien por ciento", "conteo total",
            "marqueo total"),
        definicion = "Medir todos y cada uno de los árboles de interés, sin muestrear.",
        explicacionSimple = "Es ir árbol por árbol. Se hace cuando cada árbol vale mucho y hay que " +
            "identificarlo, no cuando se quiere un promedio.",
        explicacionTecnica = "El censo no tiene error de muestreo -no muestrea-, pero sí tiene error " +
            "de medición, y en áreas grandes ese error puede ser mayor que el error de muestreo de " +
            "un buen diseño por parcelas: mil árboles medidos con prisa por brigadas cansadas " +
            "producen peores cifras que cien árboles medidos bien. Se justifica cuando hay que " +
            "marcar árbol por árbol -aprovechamiento comercial, autorización de corta-, cuando la " +
            "superficie es pequeña, o cuando el valor unitario es alto, como en caoba o cedro.",
        erroresFrecuentes = listOf(
            "Pedirle un error de muestreo a un censo. No existe; lo que sí conviene declarar es el control de calidad de la medición.",
            "Censar una superficie grande porque parece más serio. Sale más caro y más impreciso."),
        interpretacion = "Un resultado de censo es un total, no una media con intervalo: no se le " +
            "pide un error de muestreo porque no lo tiene.",
        relacionados = listOf("inventario_forestal", "muestreo_forestal", "marqueo", "censo_comercial"),
        paraDesarrollador = "El módulo de Inventario por censo trabaja con rodales y admite alturas " +
            "medidas y estimadas, marcando cuáles son de cada tipo."
    ),

    // 3 — muestreo forestal
    Concepto(
        "muestreo_forestal", "Muestreo forestal", Area.INVENTARIO,
        sinonimos = listOf("muestreo", "muestreo forestal", "muestra", "por que se muestrea"),
        definicion = "Medir una parte del bosque elegida con reglas de probabilidad, para estimar el " +
            "todo con un error acotado.",
        explicacionSimple = "En vez de medir todo, se miden unas cuantas parcelas repartidas de forma " +
            "que ninguna parte del bosque quede fuera del sorteo. Con eso se estima el conjunto y se " +
            "puede decir cuánto puede uno equivocarse.",
        explicacionTecnica = "Lo que hace válido un muestreo no es que las parcelas parezcan " +
            "representativas, sino que la selección haya sido ALEATORIA en algún sentido definido: " +
            "cada porción del bosque debe tener una probabilidad conocida y no nula de entrar. De " +
            "ahí sale el derecho a calcular un error. Un muestreo 'a criterio' -parcelas donde el " +
            "técnico cree que es representativo- puede dar una media parecida, pero no permite " +
            "calcular error, y por tanto no permite defender nada.",
        erroresFrecuentes = listOf(
            "Mover una parcela porque cayó en un sitio incómodo. Cada parcela desplazada por " +
                "comodidad sesga el resultado hacia lo accesible.",
            "Descartar una parcela vacía porque no tiene árboles. Una parcela sin árboles es un " +
                "dato, y quitarla infla el volumen medio."),
        interpretacion = "El resultado es una media por hectárea con su intervalo. La media sube y " +
            "baja con el bosque; el error depende del diseño y del número de parcelas.",
        relacionados = listOf("parcela_fija", "diseno_simple_aleatorio", "sistematico",
            "estratificado", "error_muestreo")
    ),

    // 4 — premuestreo
    Concepto(
        "premuestreo", "Premuestreo (muestreo piloto)", Area.INVENTARIO,
        sinonimos = listOf("premuestreo", "muestreo piloto", "inventario preliminar",
            "cuantas parcelas necesito"),
        definicion = "Un inventario pequeño que se hace antes del definitivo para medir la " +
            "variabilidad y calcular cuántas parcelas hacen falta.",
        explicacionSimple = "Antes de montar el inventario grande se hacen unas pocas parcelas para " +
            "ver cuánto varía el bosque. Con esa variación se calcula cuántas parcelas se necesitan " +
            "para el error que uno quiere, y así no se hacen ni de más ni de menos.",
        explicacionTecnica = "Es la única forma honesta de decidir el tamaño de muestra: la fórmula " +
            "del tamaño necesita el coeficiente de variación, y el coeficiente de variación solo " +
            "se conoce midiendo. Un premuestreo de 10 a 20 parcelas suele bastar para una primera " +
            "estimación. Lo importante es que las parcelas del premuestreo no se tiran: si el diseño " +
            "no cambia, se incorporan al inventario definitivo, con lo que el coste adicional del " +
            "premuestreo es casi cero.",
        formula = "n = (t · CV / E%)²   y con población finita  n = n0 / (1 + n0/N)",
        unidad = "número de parcelas",
        interpretacion = "Si el premuestreo dice que hacen falta 60 parcelas y el presupuesto da " +
            "para 30, la decisión no es hacer 30 y callar: es aceptar un error mayor y declararlo, " +
            "o estratificar para bajar la variabilidad.",
        ejemploNumerico = "CV = 45 %, error deseado 15 %, t ≈ 2: n = (2 × 45 / 15)² = 36 parcelas.",
        erroresFrecuentes = listOf(
            "Calcular el tamaño de muestra con un CV copiado de otro bosque.",
            "Usar t = 2 con muy pocas parcelas. Con n pequeño, t es bastante mayor y el tamaño calculado sale corto."),
        relacionados = listOf("coeficiente_variacion", "tamano_muestra", "error_muestreo",
            "t_student", "estratificado"),
        paraDesarrollador = "Es un módulo completo: calcula el tamaño de muestra necesario, el error " +
            "alcanzado y trabaja con estratos ponderados por superficie.")

    ,

    // 5 — unidad muestral
    Concepto(
        "unidad_muestral", "Unidad muestral", Area.INVENTARIO,
        sinonimos = listOf("unidad muestral", "unidad de muestreo", "que es una parcela"),
        definicion = "El trozo de bosque que se mide de una vez y que constituye una observación del muestreo.",
        explicacionTecnica = "Es importante tener claro qué es la unidad, porque el error de " +
            "muestreo se calcula entre UNIDADES, no entre árboles. Si la unidad es la parcela, la " +
            "variación que importa es la que hay de parcela a parcela; la variación entre árboles " +
            "dentro de una parcela no entra en el cálculo del error. Confundirlo lleva a calcular " +
            "errores absurdamente pequeños.",
        erroresFrecuentes = listOf(
            "Calcular la desviación estándar sobre los árboles y usarla como si fuera la de las " +
                "parcelas. El error de muestreo sale ridículo y el inventario parece mucho mejor de " +
                "lo que es."),
        relacionados = listOf("parcela_fija", "error_muestreo", "muestreo_conglomerados")
    ),

    // 6 — parcela de área fija
    Concepto(
        "parcela_fija", "Parcela de área fija", Area.INVENTARIO,
        sinonimos = listOf("parcela", "parcela de area fija", "parcelas", "sitio de muestreo"),
        definicion = "Una superficie delimitada y conocida dentro de la cual se miden todos los árboles que cumplen el criterio.",
        explicacionSimple = "Es el cuadro o el círculo que se marca en el suelo. Todo lo que queda " +
            "dentro se mide; lo de fuera no. Como se sabe cuánto mide la parcela, se puede pasar el " +
            "resultado a hectárea.",
        explicacionTecnica = "Los tamaños habituales van de 250 a 1.000 m². La elección no es libre: " +
            "parcelas pequeñas dan más variabilidad entre parcelas -y por tanto más error para el " +
            "mismo número de parcelas- pero cuestan menos cada una, así que para un presupuesto dado " +
            "se pueden hacer más. La regla práctica es que la parcela contenga del orden de 15 a 30 " +
            "árboles: con menos, el efecto de borde y el azar dominan; con muchos más, se está " +
            "gastando tiempo en precisión que no hace falta.",
        formula = "factor de expansión = 10.000 / superficie de la parcela en m²",
        unidad = "metros cuadrados (m²) o hectáreas (ha)",
        ejemploNumerico = "Parcela de 500 m² -> factor 20: lo que hay dentro se multiplica por 20 para dar la hectárea.",
        erroresFrecuentes = listOf(
            "Delimitar la parcela con distancia en pendiente. La superficie de una parcela es " +
                "siempre HORIZONTAL: en pendiente, el radio o el lado hay que corregirlo.",
            "Decidir en campo si un árbol del borde entra o no según convenga. La regla -el centro " +
                "del árbol dentro- se fija antes y se aplica igual siempre."),
        relacionados = listOf("parcela_circular", "parcela_cuadrada", "factor_expansion",
            "error_de_borde", "correccion_pendiente_parcela")
    ),

    // 7 — parcela circular
    Concepto(
        "parcela_circular", "Parcela circular", Area.INVENTARIO,
        sinonimos = listOf("parcela circular", "parcelas circulares", "radio de parcela", "circulo"),
        definicion = "Parcela definida por un centro y un radio; la más rápida de replantear en campo.",
        explicacionSimple = "Se clava una estaca, se estira la cinta y todo lo que quede dentro del " +
            "círculo se mide. Solo hay que marcar un punto, y por eso es la más usada en inventario.",
        explicacionTecnica = "Su gran ventaja es la relación perímetro-superficie: el círculo es la " +
            "figura con menos borde por unidad de área, así que es la que menos árboles dudosos " +
            "produce. Su desventaja es que hay que comprobar la distancia de cada árbol dudoso desde " +
            "el centro, y en terreno con pendiente el radio hay que corregirlo para que la superficie " +
            "horizontal siga siendo la declarada.",
        formula = "superficie = π · r² ;   r(500 m²) = 12,62 m ;  r(1.000 m²) = 17,84 m",
        unidad = "metros el radio, m² la superficie",
        ejemploNumerico = "Para 500 m²: r = raiz(500/π) = raiz(159,15) = 12,62 m.",
        erroresFrecuentes = listOf(
            "Usar el radio nominal en pendiente sin corregirlo: la parcela queda más pequeña de lo " +
                "declarado en superficie horizontal y el volumen por hectárea sale bajo.",
            "Medir el radio desde donde está parado quien anota, y no desde la estaca."),
        relacionados = listOf("parcela_fija", "parcela_cuadrada", "correccion_pendiente_parcela",
            "factor_expansion"),
        paraDesarrollador = "Tiene módulo propio, y lo único que lo separa del de cuadradas es el " +
            "centro y el radio."
    ),

    // 8 — parcela cuadrada
    Concepto(
        "parcela_cuadrada", "Parcela cuadrada o rectangular", Area.INVENTARIO,
        sinonimos = listOf("parcela cuadrada", "parcelas cuadradas", "parcela rectangular", "cuadrante"),
        definicion = "Parcela delimitada por lados rectos, más fácil de alinear con una plantación o un límite.",
        explicacionTecnica = "Se replantea con brújula y cinta, y exige marcar al menos dos " +
            "esquinas y controlar los ángulos. Tiene más borde que el círculo de igual área, así que " +
            "produce más árboles dudosos, pero encaja mejor en plantaciones con marco regular -donde " +
            "se puede definir por número de hileras- y en terrenos con límites rectos. La forma " +
            "rectangular alargada tiene una virtud estadística: atraviesa más variación del terreno, " +
            "con lo que cada parcela es más representativa y la varianza entre parcelas baja.",
        formula = "superficie = lado × lado ;  20 × 25 m = 500 m²",
        unidad = "metros los lados, m² la superficie",
        erroresFrecuentes = listOf(
            "Cerrar mal el cuadrado. Un error de ángulo de pocos grados cambia la superficie y " +
                "nadie lo comprueba después.",
            "No corregir los lados por pendiente, igual que en las circulares."),
        relacionados = listOf("parcela_fija", "parcela_circular", "error_de_borde",
            "correccion_pendiente_parcela"),
        paraDesarrollador = "Tiene módulo propio, con estimador estratificado y las mismas tablas " +
            "que circulares."
    ),

    // 9 — error de borde
    Concepto(
        "error_de_borde", "Efecto de borde", Area.INVENTARIO,
        sinonimos = listOf("efecto de borde", "error de borde", "arboles del limite", "arboles dudosos"),
        definicion = "El sesgo que aparece al decidir si un árbol del límite de la parcela entra o no entra.",
        explicacionTecnica = "La regla estándar es que entra si el CENTRO del árbol a 1,30 m queda " +
            "dentro del límite. Como en el borde hay muchos árboles y la decisión es rápida, " +
            "cualquier tendencia -incluir los grandes por si acaso, excluir los que están en el " +
            "matorral- se convierte en sesgo sistemático. En parcelas pequeñas el borde es " +
            "proporcionalmente mayor, así que el problema crece cuando la parcela se achica. Cuando " +
            "la parcela cae en el límite del rodal existen métodos de corrección -parcela espejo, " +
            "media parcela-, pero lo que NO vale es mover la parcela hacia dentro.",
        erroresFrecuentes = listOf(
            "Mover la parcela hacia dentro del rodal para que quepa entera. Eso excluye los bordes del muestreo y sesga la estimación.",
            "Cambiar de criterio de inclusión entre brigadas."),
        relacionados = listOf("parcela_fija", "parcela_circular", "sesgo")
    ),

    // 10 — factor de expansión
    Concepto(
        "factor_expansion", "Factor de expansión", Area.INVENTARIO,
        sinonimos = listOf("factor de expansion", "expansion a hectarea", "pasar a hectarea",
            "factor de parcela"),
        definicion = "El número por el que se multiplica lo medido en una parcela para expresarlo por hectárea.",
        explicacionSimple = "Si la parcela es de 500 metros cuadrados, en una hectárea caben 20 " +
            "parcelas como esa. Entonces todo lo que encontraste dentro se multiplica por 20.",
        explicacionTecnica = "Es la operación más sencilla del inventario y una de las que más " +
            "errores produce, porque se aplica en sitios distintos del cálculo y es fácil aplicarla " +
            "dos veces o ninguna. Cuando hay parcelas de distinto tamaño en el mismo inventario -" +
            "subparcelas para regeneración, por ejemplo-, cada una lleva su propio factor.",
        formula = "FE = 10.000 / superficie de la parcela (m²)",
        unidad = "adimensional",
        ejemploNumerico = "Parcela de 250 m² -> FE = 40. Con 18 árboles dentro: 720 árboles/ha.",
        erroresFrecuentes = listOf(
            "Aplicar el factor dos veces y entregar densidades imposibles.",
            "Usar el factor de la parcela grande con los datos de la subparcela de regeneración."),
        relacionados = listOf("parcela_fija", "densidad_arboles_ha", "area_basal_rodal")
    ),

    // 11 — densidad por hectárea
    Concepto(
        "densidad_arboles_ha", "Densidad (árboles por hectárea)", Area.INVENTARIO,
        sinonimos = listOf("densidad", "arboles por hectarea", "numero de arboles por hectarea",
            "pies por hectarea"),
        definicion = "Cuántos árboles hay en una hectárea, contando solo los que cumplen el diámetro mínimo.",
        explicacionTecnica = "Nunca se lee sola: 1.200 árboles/ha pueden ser una plantación joven " +
            "excelente o un rodal adulto estancado, y lo que lo distingue es el diámetro medio. " +
            "Densidad y área basal juntas describen la ocupación del sitio; una sola de las dos, no.",
        formula = "N = (árboles contados) × factor de expansión",
        unidad = "árboles por hectárea (árboles/ha)",
        interpretacion = "Densidad alta con diámetros pequeños es competencia: el rodal " +
            "está pidiendo raleo. Densidad baja con diámetros grandes es un rodal maduro o ya " +
            "intervenido.",
        erroresFrecuentes = listOf(
            "Comparar densidades entre inventarios con distinto diámetro mínimo de inventario. Si " +
                "uno cuenta desde 5 cm y otro desde 10, no hablan de lo mismo."),
        relacionados = listOf("factor_expansion", "area_basal_rodal", "indice_densidad_rodal",
            "espesura")
    ),

    // 12 — intensidad de muestreo
    Concepto(
        "intensidad_muestreo", "Intensidad de muestreo", Area.INVENTARIO,
        sinonimos = listOf("intensidad de muestreo", "porcentaje de muestreo", "fraccion de muestreo"),
        definicion = "La fracción de la superficie total que queda efectivamente medida.",
        explicacionTecnica = "Se expresa en porcentaje: 40 parcelas de 500 m² en 200 ha son 2 ha " +
            "muestreadas, o sea el 1 %. Es un dato descriptivo útil, pero NO es una medida de " +
            "calidad: lo que determina la precisión es el número de unidades y la variabilidad, no " +
            "el porcentaje de superficie. Un 1 % en un bosque homogéneo puede dar mejor error que " +
            "un 5 % en uno muy variable. Algunas normativas fijan intensidades mínimas por " +
            "reglamento, y entonces hay que cumplirlas aunque estadísticamente sobren.",
        formula = "IM (%) = (n · superficie de parcela) / superficie total × 100",
        unidad = "porcentaje (%)",
        erroresFrecuentes = listOf(
            "Presentar la intensidad de muestreo como si fuera la precisión del inventario. Son cosas distintas."),
        relacionados = listOf("tamano_muestra", "error_muestreo", "muestreo_forestal")
    ),

    // 13 — muestreo simple al azar
    Concepto(
        "diseno_simple_aleatorio", "Muestreo simple al azar", Area.INVENTARIO,
        sinonimos = listOf("muestreo simple al azar", "muestreo aleatorio simple", "al azar",
            "aleatorio simple"),
        definicion = "Cada punto posible del bosque tiene la misma probabilidad de ser parcela, y se sortean n puntos.",
        explicacionTecnica = "Es la referencia teórica: todas las fórmulas básicas de media, " +
            "varianza y error están escritas para este diseño. En campo es el menos práctico, " +
            "porque los puntos caen agrupados y desperdigados a la vez y se pierde mucho tiempo en " +
            "desplazamientos. Se usa como base de comparación y en superficies pequeñas.",
        formula = "media = Σy/n ;  s² = Σ(y - media)²/(n-1) ;  EE = raiz(s²/n)",
        unidad = "las de la variable estimada",
        relacionados = listOf("sistematico", "estratificado", "error_muestreo", "muestreo_forestal")
    ),

    // 14 — muestreo sistemático
    Concepto(
        "sistematico", "Muestreo sistemático", Area.INVENTARIO,
        sinonimos = listOf("muestreo sistematico", "sistematico", "malla de parcelas", "cuadricula"),
        definicion = "Las parcelas se colocan en una malla regular, con el primer punto sorteado al azar.",
        explicacionSimple = "Se dibuja una cuadrícula sobre el mapa y se pone una parcela en cada " +
            "cruce. Solo el primer punto se sortea; los demás salen solos.",
        explicacionTecnica = "Es el diseño más usado en inventario forestal, por tres razones: " +
            "cubre el terreno de forma uniforme, es fácil de navegar con GPS y suele dar MENOR " +
            "error que el simple al azar cuando hay tendencia espacial, porque la malla obliga a " +
            "recorrer toda la variación. Su pega es teórica: no existe un estimador insesgado de la " +
            "varianza para una muestra sistemática, así que en la práctica se calcula con las " +
            "fórmulas del simple al azar, lo que suele ser conservador -sobreestima el error-. El " +
            "peligro real es la coincidencia con un patrón periódico del terreno, como una malla " +
            "que caiga siempre sobre las hileras de una plantación.",
        interpretacion = "El error calculado con fórmulas de azar simple es, normalmente, una cota superior.",
        erroresFrecuentes = listOf(
            "No sortear el punto de arranque. Sin él, el diseño deja de ser probabilístico.",
            "Alinear la malla con las hileras de una plantación o con las curvas de nivel."),
        relacionados = listOf("diseno_simple_aleatorio", "estratificado", "error_muestreo", "gnss")
    ),

    // 15 — muestreo estratificado
    Concepto(
        "estratificado", "Muestreo estratificado", Area.INVENTARIO,
        sinonimos = listOf("muestreo estratificado", "estratos", "estratificacion", "estrato"),
        definicion = "Se divide el bosque en partes internamente parecidas -los estratos- y se muestrea cada una por separado.",
        explicacionSimple = "Si un predio tiene una parte de pino joven, otra de pino adulto y otra " +
            "de latifoliadas, medirlas juntas mezcla tres bosques y el promedio no describe ninguno. " +
            "Estratificando, cada parte se estima aparte y luego se juntan ponderando por su superficie.",
        explicacionTecnica = "Es la herramienta más eficaz para bajar el error sin gastar más: la " +
            "varianza total se descompone en la que hay DENTRO de cada estrato y la que hay ENTRE " +
            "estratos, y la estratificación elimina la segunda del error. Cuanto más distintos sean " +
            "los estratos entre sí y más homogéneos por dentro, más se gana. El estimador es la " +
            "media ponderada por el peso de cada estrato -su superficie relativa-, y ahí está la " +
            "condición que se olvida: hay que conocer la SUPERFICIE de cada estrato. Sin " +
            "superficies, no hay pesos, y sin pesos no hay estimación estratificada, solo parcelas " +
            "agrupadas.",
        formula = "y_med_st = Σ (W_h · y_med_h)   con W_h = A_h / A  ;   V(y_med_st) = Σ (W_h² · s_h²/n_h)",
        unidad = "las de la variable estimada",
        interpretacion = "Si el error estratificado apenas mejora al del azar simple, la " +
            "estratificación no está separando nada: los estratos elegidos no discriminan.",
        ejemploNumerico = "Dos estratos: A de 120 ha con 90 m³/ha y B de 80 ha con 150 m³/ha. W_A = 0,6 y W_B = 0,4. Media = 0,6×90 + 0,4×150 = 114 m³/ha.",
        erroresFrecuentes = listOf(
            "Ponderar por el número de parcelas en vez de por la superficie del estrato. Es el " +
                "error clásico, y da un resultado que se parece bastante al bueno, lo que lo hace " +
                "más peligroso.",
            "Crear estratos con una o dos parcelas. Sin al menos dos no hay varianza dentro del " +
                "estrato, y con dos apenas.",
            "Estratificar por algo que no se relaciona con la variable de interés. Estratificar por " +
                "propietario no baja la varianza del volumen."),
        relacionados = listOf("varianza", "error_muestreo", "premuestreo", "rodal", "muestreo_forestal"),
        paraDesarrollador = "El premuestreo y los dos módulos de parcelas trabajan con estratos " +
            "ponderados por área, y el programa avisa cuando falta el área de un estrato en vez de " +
            "repartirla por su cuenta.")

    ,

    // 16 — doble muestreo
    Concepto(
        "doble_muestreo", "Doble muestreo", Area.INVENTARIO,
        sinonimos = listOf("doble muestreo", "muestreo en dos fases", "dos fases", "muestreo con regresion"),
        definicion = "Se mide una variable barata en muchos puntos y la cara en unos pocos, y se usa la relación entre las dos para estimar mejor.",
        explicacionTecnica = "El ejemplo clásico es la fotointerpretación: se clasifica la " +
            "cobertura en cientos de puntos sobre una ortofoto -barato- y se mide volumen en una " +
            "submuestra de campo -caro-. Con la regresión entre ambas se estima el volumen del " +
            "total con mucha más precisión que con las parcelas de campo solas. Hoy la variable " +
            "barata suele venir de satélite o de LiDAR, y es la base de los inventarios " +
            "nacionales modernos.",
        relacionados = listOf("regresion_lineal", "fotointerpretacion", "teledeteccion", "lidar")
    ),

    // 17 — conglomerados
    Concepto(
        "muestreo_conglomerados", "Muestreo por conglomerados", Area.INVENTARIO,
        sinonimos = listOf("conglomerados", "conglomerado", "muestreo por conglomerados", "cluster"),
        definicion = "Cada punto de muestreo es un grupo de subparcelas cercanas que se tratan como una sola unidad.",
        explicacionTecnica = "Se usa cuando el desplazamiento entre puntos domina el coste: llegar " +
            "a un punto en el monte puede costar horas, y una vez allí medir cuatro subparcelas " +
            "cuesta poco más que medir una. La clave estadística es que la unidad muestral es el " +
            "CONGLOMERADO entero, no la subparcela: el error se calcula entre conglomerados. " +
            "Tratar las subparcelas como unidades independientes es el error más común y produce " +
            "errores de muestreo falsamente pequeños, porque las subparcelas de un mismo " +
            "conglomerado se parecen entre sí.",
        erroresFrecuentes = listOf(
            "Calcular el error como si cada subparcela fuera una parcela independiente. El " +
                "inventario parece el doble de preciso de lo que es."),
        relacionados = listOf("unidad_muestral", "error_muestreo", "muestreo_forestal")
    ),

    // 18 — parcelas permanentes
    Concepto(
        "parcela_permanente", "Parcela permanente", Area.INVENTARIO,
        sinonimos = listOf("parcela permanente", "parcelas permanentes", "remedicion", "monitoreo"),
        definicion = "Parcela marcada en el terreno que se vuelve a medir cada cierto tiempo, con los mismos árboles identificados.",
        explicacionTecnica = "Es la única forma de medir crecimiento de verdad: comparar dos " +
            "inventarios distintos da la diferencia entre dos estimaciones, con el error de las " +
            "dos encima, mientras que remedir los mismos árboles elimina casi toda esa variación. " +
            "Exige identificar árbol por árbol -placa numerada, pintura en el punto de medición- y " +
            "registrar mortalidad e ingreso. Es la base de los modelos de crecimiento y de casi " +
            "cualquier proyecto de carbono serio.",
        erroresFrecuentes = listOf(
            "No marcar el punto exacto de medición del DAP. Al remedir se mide unos centímetros " +
                "más arriba y aparece un crecimiento que no existió, o al revés.",
            "Perder el registro de los árboles muertos. Sin mortalidad, el crecimiento neto sale inflado."),
        relacionados = listOf("parcela_fija", "modelo_crecimiento", "mortalidad", "stock_carbono",
            "edad_arbol")
    ),

    // 19 — rodal
    Concepto(
        "rodal", "Rodal", Area.INVENTARIO,
        sinonimos = listOf("rodal", "rodales", "unidad de manejo", "masa forestal"),
        definicion = "Una porción de bosque suficientemente homogénea en especie, edad y estructura como para recibir el mismo tratamiento.",
        explicacionSimple = "Es la unidad con la que se trabaja en el monte: un pedazo de bosque " +
            "que se parece a sí mismo por dentro y se distingue del de al lado. Lo que se decide " +
            "-ralear, cortar, dejar- se decide por rodal.",
        explicacionTecnica = "El rodal es a la vez una unidad ecológica y una unidad " +
            "administrativa, y esa doble naturaleza es la fuente de casi todos los problemas: se " +
            "delimita en gabinete sobre una foto y se comprueba en campo, y casi nunca coincide del " +
            "todo. Su tamaño depende de la escala de manejo; por debajo de cierta superficie no " +
            "vale la pena separarlo. En un inventario, el rodal suele ser el estrato.",
        relacionados = listOf("estratificado", "unidad_manejo", "plan_manejo_forestal", "mapa_rodales"),
        paraDesarrollador = "El módulo de censo organiza los árboles por rodal, y los informes se " +
            "pueden emitir por rodal."
    ),

    // 20 — unidad de manejo
    Concepto(
        "unidad_manejo", "Unidad de manejo forestal", Area.INVENTARIO,
        sinonimos = listOf("unidad de manejo", "umf", "area de manejo", "predio forestal"),
        definicion = "El conjunto de terreno forestal que se planifica y se administra como un todo.",
        explicacionTecnica = "Es el nivel al que se aprueba un plan de manejo y se controla su " +
            "cumplimiento. Dentro lleva rodales, y por encima puede formar parte de una región o " +
            "de una concesión. Definir bien sus límites es lo primero de todo, porque de la " +
            "superficie salen la posibilidad anual y las ponderaciones de todo el inventario.",
        relacionados = listOf("rodal", "plan_manejo_forestal", "posibilidad", "sig")
    ),

    // 21 — mapa de rodales
    Concepto(
        "mapa_rodales", "Mapa de rodales", Area.INVENTARIO,
        sinonimos = listOf("mapa de rodales", "cartografia de rodales", "mapa forestal"),
        definicion = "La capa cartográfica que delimita cada rodal con su superficie y sus atributos.",
        explicacionTecnica = "Es la pieza que une el inventario con el SIG: de él salen las " +
            "superficies que ponderan los estratos y sobre él se reparten las parcelas. Su calidad " +
            "decide la de todo lo demás, porque una superficie mal medida propaga error a la " +
            "posibilidad, al carbono y al valor del predio, y ese error no aparece en ningún cálculo estadístico.",
        erroresFrecuentes = listOf(
            "Tomar la superficie del título de propiedad en vez de la del polígono medido. Casi nunca coinciden.",
            "Calcular superficies en coordenadas geográficas sin proyectar. El resultado sale en grados cuadrados, que no es una superficie."),
        relacionados = listOf("rodal", "sig", "sistema_coordenadas", "utm", "estratificado")
    ),

    // 22 — conteo de regeneración
    Concepto(
        "regeneracion_conteo", "Conteo de regeneración", Area.INVENTARIO,
        sinonimos = listOf("regeneracion", "conteo de regeneracion", "brinzales", "latizales",
            "plantulas"),
        definicion = "La medición de los árboles pequeños que todavía no entran en el inventario principal.",
        explicacionTecnica = "Se hace en subparcelas más chicas dentro de la parcela principal -de " +
            "4 a 25 m²- porque la densidad de plántulas es altísima y medirlas todas en la parcela " +
            "grande sería absurdo. Se clasifica por categorías de tamaño: plántula, brinzal, " +
            "latizal, según la norma de cada país. Su importancia es que dice si el bosque se está " +
            "reemplazando: un rodal adulto magnífico sin regeneración es un rodal con fecha de " +
            "caducidad.",
        erroresFrecuentes = listOf(
            "Expandir el conteo de regeneración con el factor de la parcela grande. Cada tamaño " +
                "de parcela lleva su factor."),
        relacionados = listOf("regeneracion_natural", "factor_expansion", "clase_diametrica"),
        paraDesarrollador = "Hay órdenes de conteo de regeneración en el catálogo y una tabla " +
            "propia en los módulos de parcelas."
    ),

    // 23 — ficha de campo
    Concepto(
        "ficha_campo", "Ficha de campo", Area.INVENTARIO,
        sinonimos = listOf("ficha de campo", "formulario de campo", "planilla", "boleta",
            "libreta de campo"),
        definicion = "El formato donde se anota lo medido, y el primer sitio donde se pierde o se salva un inventario.",
        explicacionTecnica = "Una ficha bien diseñada impide errores que después no hay cómo " +
            "detectar: lleva las unidades impresas en cada columna, deja explícito el criterio de " +
            "inclusión, obliga a anotar la parcela vacía como vacía -no dejándola en blanco- y " +
            "tiene un hueco para las observaciones que explican lo raro. La cabecera -quién, cuándo, " +
            "dónde, con qué instrumento- no es burocracia: es lo único que permite interpretar un " +
            "dato dudoso tres meses después.",
        erroresFrecuentes = listOf(
            "Dejar celdas en blanco sin distinguir entre cero y no medido. Son cosas distintas y " +
                "el cálculo las trata distinto.",
            "No anotar el instrumento usado. Sin eso no se puede explicar un salto entre brigadas."),
        relacionados = listOf("control_calidad_datos", "valor_ausente", "dato_crudo", "importacion")
    )
)

/** Las entradas de esta área nombran sus campos a su manera: la explicación simple va en llano, la técnica a fondo y la nota para quien desarrolla a lo que hace el programa. */
private fun Concepto(
    id: String, termino: String, area: Area,
    sinonimos: List<String> = emptyList(),
    erroresFrecuentes: List<String> = emptyList(),
    relacionados: List<String> = emptyList(),
    definicion: String,
    explicacionSimple: String = "",
    explicacionTecnica: String = "",
    formula: String = "",
    unidad: String = "",
    interpretacion: String = "",
    ejemploNumerico: String = "",
    paraDesarrollador: String = "",
) = Concepto(
    id = id,
    termino = termino,
    area = area,
    sinonimos = sinonimos,
    enUnaFrase = definicion,
    enCastellanoLlano = explicacionSimple,
    aFondo = explicacionTecnica,
    formula = formula,
    unidades = unidad,
    comoSeInterpreta = interpretacion,
    ejemplo = ejemploNumerico,
    errores = erroresFrecuentes,
    relacionados = relacionados,
    enElPrograma = paraDesarrollador,
)
