package com.belleno.escritorio.analisis.conocimiento.saber

/** Dendrometría: mediciones del árbol individual, su forma y su volumen. Incluye
 *  las variables y los errores del trabajo de campo. */

fun dendrometria(): List<Concepto> = listOf(

    Concepto(
        id = "dap",
        nombre = "Diámetro a la altura del pecho (DAP)",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("dap", "diametro normal", "dbh",
            "diametro a 1.30", "diametro del arbol", "diametro"),
        resumen = "El diámetro del fuste medido a 1,30 m del suelo, que es la medida " +
            "de referencia de todo el inventario forestal.",
        descripcion = "Es el grosor del árbol tomado a la altura del pecho de una persona. " +
            "Se eligió esa altura porque es cómoda de medir de pie, con cinta o forcípula, " +
            "y porque queda por encima del ensanchamiento de la base. No tiene nada de " +
            "mágico: es un acuerdo para que dos personas distintas midan el mismo árbol " +
            "y saquen el mismo número.",
        detalle = "La convención internacional fija 1,30 m sobre el nivel del suelo, medido " +
            "en el lado de arriba cuando el terreno tiene pendiente. De él dependen el " +
            "área basimétrica, casi todas las ecuaciones de volumen, las clases diamétricas " +
            "y los índices de densidad, así que un error sistemático en el DAP se propaga " +
            "a todo el expediente elevado al cuadrado: un 2 % de error en el diámetro es un " +
            "4 % en el volumen. Casos especiales que hay que resolver siempre igual dentro " +
            "de un mismo inventario: árbol bifurcado por debajo de 1,30 m son dos árboles; " +
            "bifurcado por encima es uno; con gamba o contrafuerte se mide 30 cm por encima " +
            "de donde acaba la deformación y se anota; e inclinado se mide perpendicular al " +
            "eje del fuste, no al suelo.",
        formula = "DAP = CAP / π   (cuando se midió la circunferencia con cinta común)",
        unidad = "centímetros (cm)",
        interpretacion = "Por sí solo dice el tamaño de un árbol. En conjunto, la " +
            "distribución de los DAP de un rodal dice su estructura: muchos diámetros " +
            "pequeños y pocos grandes es un rodal joven o irregular; una campana " +
            "centrada es un rodal coetáneo.",
        ejemplo = "Si con una cinta métrica corriente mides 94,2 cm de circunferencia a 1,30 m, " +
            "el DAP es 94,2 / 3,1416 = 30,0 cm.",
        errores = listOf(
            "Medir a la altura del pecho DE QUIEN MIDE en vez de a 1,30 m. Dos técnicos " +
                "de estatura distinta producen dos inventarios distintos. La cinta se marca.",
            "En pendiente, medir del lado de abajo: sale un diámetro mayor que el real, " +
                "porque ahí el fuste todavía está ensanchado. Se mide siempre por el lado " +
                "de arriba.",
            "Anotar circunferencia en la columna del diámetro. Un CAP de 94 cm anotado " +
                "como DAP triplica el árbol, y el volumen se va a más del triple.",
            "No decidir de antemano qué se hace con los bifurcados. La mitad del equipo " +
                "cuenta uno y la otra mitad cuenta dos, y la densidad por hectárea deja " +
                "de significar nada."
        ),
        relacionados = listOf("cap", "area_basimetrica", "forcipula", "clase_diametrica",
            "ecuacion_volumen"),
        uso = "Es la columna obligatoria en los cuatro módulos de inventario. El auditor " +
            "de expedientes marca los DAP fuera de rango y los que se repiten de forma sospechosa."
    ),

    Concepto(
        id = "cap",
        nombre = "Circunferencia a la altura del pecho (CAP)",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("cap", "circunferencia", "perimetro del arbol",
            "cinta diametrica"),
        resumen = "El perímetro del fuste a 1,30 m, que es lo que de verdad mide una " +
            "cinta cuando no es diamétrica.",
        descripcion = "Es la vuelta completa al tronco. Se usa mucho porque una cinta " +
            "métrica cuesta poco y una forcípula no, y porque en árboles muy gruesos o de " +
            "sección irregular la cinta da un número más repetible.",
        detalle = "La cinta diamétrica trae la escala ya dividida entre π, así que lee " +
            "diámetro directamente. Con una cinta común hay que dividir a mano. Conviene " +
            "saber que el diámetro obtenido de la circunferencia es el de un círculo de " +
            "igual perímetro, y un fuste ovalado no es un círculo: en secciones muy " +
            "irregulares, el diámetro derivado del CAP sale algo mayor que el promedio de " +
            "dos diámetros cruzados con forcípula. Es un sesgo pequeño pero sistemático, " +
            "y por eso no se mezclan las dos formas de medir dentro de un mismo inventario.",
        formula = "DAP = CAP / 3,1416",
        unidad = "centímetros (cm)",
        interpretacion = "No se interpreta solo: se convierte a DAP y se usa como tal.",
        ejemplo = "CAP = 125,7 cm  ->  DAP = 125,7 / 3,1416 = 40,0 cm.",
        errores = listOf(
            "Guardar el inventario con unas parcelas en CAP y otras en DAP. El cálculo " +
                "no puede distinguirlo y el resultado queda mal sin un solo aviso.",
            "Medir con la cinta torcida o sobre una rama: el perímetro sube y el error " +
                "se va al cuadrado en el volumen."
        ),
        relacionados = listOf("dap", "forcipula"),
        uso = "La importación flexible acepta una columna de CAP y la convierte, pero " +
            "deja escrito en la ficha que lo hizo. Nunca lo adivina por el nombre del archivo."
    ),

    Concepto(
        id = "forcipula",
        nombre = "Forcípula",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("forcipula", "calibrador", "compas forestal"),
        resumen = "La regla con dos brazos, uno fijo y otro corredizo, con la que se mide " +
            "el diámetro directamente.",
        descripcion = "Es un calibrador grande. Se abraza el tronco, se cierra hasta tocar " +
            "y se lee el número en la regla. Rápida y barata, pero mide un solo diámetro, " +
            "y los árboles no son redondos.",
        detalle = "Como el fuste suele ser elíptico, la práctica correcta es tomar dos " +
            "diámetros perpendiculares y promediarlos, o medir siempre en una dirección " +
            "fija -por ejemplo, perpendicular a la línea de la parcela- para que el sesgo " +
            "sea el mismo en todas las mediciones. La forcípula tiene que estar perpendicular " +
            "al eje del fuste y los dos brazos paralelos; un brazo suelto o torcido produce " +
            "lecturas sistemáticamente bajas.",
        unidad = "centímetros (cm)",
        errores = listOf(
            "Medir un solo diámetro en árboles ovalados y elegir sin querer el lado ancho: " +
                "el volumen del rodal sube unos puntos sin que nada lo delate.",
            "Apretar la forcípula sobre corteza suelta o escamosa: se mide la corteza, no el fuste."
        ),
        relacionados = listOf("dap", "cap")
    ),

    Concepto(
        id = "area_basimetrica",
        nombre = "Área basimétrica del árbol (g)",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("area basimetrica", "area basal del arbol",
            "seccion normal", "area de la seccion"),
        resumen = "El área del círculo del fuste a 1,30 m: lo que se vería si cortaras el " +
            "árbol a la altura del pecho y miraras el corte.",
        descripcion = "Imagina serrar el árbol a la altura del pecho y mirar el disco que " +
            "queda. El área de ese disco es el área basimétrica. Sirve para sumar árboles " +
            "de tamaños distintos sin mentir: sumar diámetros no significa nada, sumar " +
            "áreas sí.",
        detalle = "Es la variable puente de toda la dasometría. Casi todas las ecuaciones " +
            "de volumen son en el fondo área basimétrica por altura por un factor de " +
            "forma, y los índices de densidad del rodal se expresan en área basal por " +
            "hectárea justamente porque suma. El factor 0,00007854 sale de π/40.000: π/4 " +
            "para pasar de diámetro a área, y 1/10.000 para pasar de centímetros cuadrados " +
            "a metros cuadrados.",
        formula = "g = π/4 · (DAP/100)² = 0,00007854 · DAP²   con el DAP en cm",
        unidad = "metros cuadrados (m²)",
        interpretacion = "Crece con el CUADRADO del diámetro: un árbol de 40 cm no vale el " +
            "doble que uno de 20 cm, vale cuatro veces. Por eso los pocos árboles gruesos " +
            "de un rodal pesan mucho más en el volumen de lo que sugiere su número.",
        ejemplo = "DAP = 30 cm  ->  g = 0,00007854 × 900 = 0,0707 m². DAP = 60 cm  ->  " +
            "g = 0,2827 m²: cuatro veces más con solo el doble de diámetro.",
        errores = listOf(
            "Meter el DAP en metros en la fórmula del factor 0,00007854, que espera " +
                "centímetros. Sale un área diez mil veces menor y no se nota hasta el informe.",
            "Promediar diámetros y luego elevar al cuadrado para sacar el área media. No " +
                "es lo mismo: el promedio de los cuadrados es mayor que el cuadrado del " +
                "promedio. Para eso existe el diámetro medio cuadrático."
        ),
        relacionados = listOf("dap", "area_basal_rodal", "diametro_medio_cuadratico",
            "ecuacion_volumen"),
        uso = "Se calcula árbol por árbol y se agrega por parcela, por especie y por clase diamétrica."
    ),

    Concepto(
        id = "area_basal_rodal",
        nombre = "Área basal por hectárea (G)",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("area basal", "area basal del rodal", "g por hectarea",
            "basimetrica por hectarea"),
        resumen = "La suma de las áreas basimétricas de todos los árboles de una hectárea: " +
            "la medida estándar de cuánta madera en pie ocupa el sitio.",
        descripcion = "Si cortaras todos los árboles de una hectárea a la altura del pecho " +
            "y juntaras los discos, el área basal es la superficie que cubrirían. En un " +
            "bosque denso de pino puede andar por 25 o 35 metros cuadrados por hectárea; " +
            "cuando baja mucho, el sitio está desaprovechado o recién intervenido.",
        detalle = "Es la variable de densidad más usada porque se mide rápido -con " +
            "relascopio se obtiene sin medir un solo árbol entero- y porque resume tamaño " +
            "y número en un único valor que sí suma. Es la base de las guías de raleo, " +
            "del índice de densidad del rodal y de casi cualquier prescripción silvícola: " +
            "bajar a 18 m²/ha es una orden que se puede ejecutar y comprobar en campo.",
        formula = "G = Σ g / superficie de la parcela en hectáreas",
        unidad = "metros cuadrados por hectárea (m²/ha)",
        interpretacion = "Un área basal alta con diámetros pequeños es un rodal denso y en " +
            "competencia, que pide raleo. La misma área basal con diámetros grandes es un " +
            "rodal maduro con pocos pies. Por eso el área basal nunca se lee sola: se lee " +
            "junto con la densidad y el diámetro medio.",
        ejemplo = "En una parcela circular de 500 m² se suman g = 1,35 m². La parcela es " +
            "0,05 ha, así que G = 1,35 / 0,05 = 27,0 m²/ha.",
        errores = listOf(
            "Sumar las áreas basales por hectárea de varias parcelas para sacar el total " +
                "del rodal. No se suman: son valores por hectárea de unidades distintas, y " +
                "lo que los estima es la media.",
            "Olvidar el factor de expansión y entregar el área basal de la parcela como " +
                "si fuera la de la hectárea."
        ),
        relacionados = listOf("area_basimetrica", "factor_expansion", "densidad_arboles_ha",
            "indice_densidad_rodal", "muestreo_bitterlich"),
        uso = "Aparece en el resumen de los cuatro módulos y en las tablas por especie y por clase."
    ),

    Concepto(
        id = "diametro_medio_cuadratico",
        nombre = "Diámetro medio cuadrático (Dg)",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("diametro medio cuadratico", "diametro cuadratico",
            "arbol de area basal media"),
        resumen = "El diámetro del árbol que tiene el área basimétrica media del rodal; " +
            "no es el promedio de los diámetros.",
        descripcion = "Si repartieras el área basal del rodal en partes iguales entre " +
            "todos los árboles, el diámetro de cada parte es el diámetro medio cuadrático. " +
            "Siempre sale algo mayor que el promedio corriente.",
        detalle = "Se usa en lugar del promedio aritmético porque es el diámetro " +
            "compatible con el área basal: con Dg y el número de árboles se reconstruye G " +
            "exactamente, cosa que con el diámetro medio aritmético no ocurre. Las guías " +
            "de densidad, el índice de Reineke y casi todas las tablas de producción están " +
            "escritas sobre Dg.",
        formula = "Dg = raiz( Σ DAP² / n ) = raiz( (G · 40.000) / (π · N) )",
        unidad = "centímetros (cm)",
        interpretacion = "La diferencia entre Dg y el diámetro medio aritmético mide lo " +
            "desigual que es el rodal: cuando son casi iguales, los árboles se parecen; " +
            "cuando Dg es bastante mayor, hay unos pocos árboles gruesos dominando.",
        ejemplo = "Tres árboles de 10, 20 y 30 cm. Promedio aritmético = 20,0 cm. " +
            "Dg = raiz((100 + 400 + 900)/3) = raiz(466,7) = 21,6 cm.",
        errores = listOf(
            "Usar el diámetro medio aritmético en una guía de raleo escrita para Dg: " +
                "se aplica una prescripción más ligera de la que corresponde."
        ),
        relacionados = listOf("area_basal_rodal", "indice_densidad_rodal", "media")
    ),

    Concepto(
        id = "altura_total",
        nombre = "Altura total",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("altura total", "altura del arbol", "altura"),
        resumen = "La distancia vertical desde el suelo hasta la yema más alta del árbol.",
        descripcion = "Lo alto que es el árbol, de la base a la punta. Parece la medida " +
            "más fácil y es la que más error trae de campo, porque casi nunca se ve la " +
            "punta desde donde uno está.",
        detalle = "Se mide con hipsómetro o clinómetro por trigonometría: distancia " +
            "horizontal al árbol y ángulos a la base y al ápice. La condición que casi " +
            "nadie cumple es que la punta que se apunta sea la del árbol y no la de una " +
            "rama lateral, cosa frecuente en latifoliadas de copa ancha. En bosque cerrado " +
            "medir alturas es tan caro que la práctica normal es medir una submuestra y " +
            "estimar el resto con una relación altura-diámetro ajustada al propio rodal.",
        formula = "h = D · (tan α_ápice + tan α_base)",
        unidad = "metros (m)",
        interpretacion = "Junto al diámetro define el volumen. Entre árboles del mismo " +
            "diámetro, el más alto indica mejor sitio o menos competencia.",
        ejemplo = "A 20 m del árbol, el clinómetro marca +55 % al ápice y -8 % a la base. " +
            "Altura = 20 × (0,55 + 0,08) = 12,6 m.",
        errores = listOf(
            "Apuntar a una rama y no al ápice. En latifoliadas es el error más común, " +
                "y siempre sobreestima.",
            "Usar la distancia en pendiente en vez de la horizontal. El hipsómetro láser " +
                "la corrige; la cinta no.",
            "Medir desde demasiado cerca: a menos distancia que la altura del árbol, un " +
                "grado de error angular pesa muchísimo más."
        ),
        relacionados = listOf("altura_comercial", "altura_dominante",
            "relacion_hipsometrica", "hipsometro"),
        uso = "Los módulos aceptan alturas medidas y alturas estimadas, y el informe " +
            "declara cuáles son de cada clase: no es lo mismo defender un volumen medido " +
            "que uno estimado."
    ),

    Concepto(
        id = "altura_comercial",
        nombre = "Altura comercial",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("altura comercial", "altura aprovechable",
            "altura de fuste", "altura util"),
        resumen = "La altura del fuste que de verdad se puede vender, desde el tocón hasta " +
            "donde el fuste deja de servir.",
        descripcion = "No toda la altura de un árbol se aprovecha: por arriba llega un " +
            "punto donde el fuste es demasiado delgado, se bifurca o tiene demasiadas " +
            "ramas. Hasta ahí llega la altura comercial.",
        detalle = "Su definición no es universal, y ahí está el problema: unos la cortan " +
            "en un diámetro mínimo de punta -10 cm, 15 cm-, otros en la primera rama " +
            "gruesa, otros en la bifurcación. El número cambia bastante según el criterio, " +
            "así que un inventario que usa altura comercial tiene que declarar cuál usó, " +
            "o sus volúmenes no se pueden comparar con nada.",
        unidad = "metros (m)",
        interpretacion = "La razón entre altura comercial y altura total dice cuánto del " +
            "árbol es vendible: en pino de plantación bien podado puede pasar del 70 %; " +
            "en latifoliada de copa ancha baja mucho.",
        errores = listOf(
            "Cambiar de criterio a mitad del inventario, o entre brigadas.",
            "Meter alturas comerciales en una ecuación ajustada con altura total. El " +
                "volumen sale corto y parece un inventario conservador cuando en realidad " +
                "está mal."
        ),
        relacionados = listOf("altura_total", "troceo", "diametro_minimo_punta",
            "volumen_comercial")
    ),

    Concepto(
        id = "altura_dominante",
        nombre = "Altura dominante",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("altura dominante", "altura de assmann", "altura de los dominantes"),
        resumen = "La altura media de los árboles más gruesos del rodal -normalmente los " +
            "100 más gruesos por hectárea-, que es la que mejor mide la calidad del sitio.",
        descripcion = "En vez de promediar todos los árboles se miran solo los más " +
            "grandes, los que están arriba en el dosel. Se hace así porque esos árboles " +
            "casi no responden a la densidad: crecen según lo bueno que sea el terreno, " +
            "no según cuántos vecinos tengan.",
        detalle = "La definición de Assmann -media de las alturas de los 100 árboles de " +
            "mayor diámetro por hectárea- es la más extendida. Su valor está en que es " +
            "casi independiente de los raleos: se puede ralear un rodal a la mitad y la " +
            "altura dominante apenas cambia, mientras que la altura media sube de golpe " +
            "porque se quitaron los pequeños. Por eso el índice de sitio se define sobre " +
            "altura dominante a una edad de referencia y no sobre altura media.",
        unidad = "metros (m)",
        interpretacion = "A igual edad, más altura dominante es mejor sitio. Es la entrada " +
            "de las curvas de índice de sitio y de casi todos los modelos de crecimiento.",
        ejemplo = "En una parcela de 500 m² corresponden 100 × 0,05 = 5 árboles: se " +
            "promedia la altura de los 5 de mayor DAP de esa parcela.",
        errores = listOf(
            "Confundirla con la altura del árbol más alto. Es una media de varios, no un máximo.",
            "Escoger los más ALTOS en vez de los más GRUESOS. La definición es por diámetro."
        ),
        relacionados = listOf("indice_sitio", "altura_total", "curva_indice_sitio")
    ),

    Concepto(
        id = "hipsometro",
        nombre = "Hipsómetro y clinómetro",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("hipsometro", "clinometro", "medir altura",
            "vertex", "suunto"),
        resumen = "Los aparatos que miden altura por trigonometría, a partir de ángulos y " +
            "una distancia.",
        descripcion = "Uno se pone a una distancia conocida del árbol, apunta a la punta " +
            "y a la base, y el aparato convierte esos ángulos en metros. Los de percusión " +
            "y los láser hacen lo mismo; el láser además mide él solo la distancia.",
        detalle = "La fórmula es h = D · (tan a1 + tan a2), con D horizontal y los dos " +
            "ángulos tomados desde el mismo punto. Si el operador está por encima de la " +
            "base del árbol, el ángulo a la base es negativo y la fórmula se convierte en " +
            "una resta. La regla práctica es situarse a una distancia parecida a la altura " +
            "del árbol, nunca menos de la mitad, y nunca justo debajo de la copa.",
        formula = "h = D · (tan α_ápice + tan α_base)   con D horizontal",
        unidad = "metros (m)",
        errores = listOf(
            "No corregir la distancia por pendiente en los aparatos que no lo hacen solos.",
            "Cambiar de sitio entre la lectura del ápice y la de la base.",
            "Medir sin ver la punta y completar a ojo. Si no se ve la punta, la altura " +
                "se estima con la relación hipsométrica y se anota como estimada."
        ),
        relacionados = listOf("altura_total", "relacion_hipsometrica", "pendiente")
    ),

    Concepto(
        id = "factor_forma",
        nombre = "Factor de forma (coeficiente mórfico)",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("factor de forma", "coeficiente morfico", "factor morfico"),
        resumen = "Cuánto se parece el árbol a un cilindro: la razón entre el volumen real " +
            "del fuste y el del cilindro de igual diámetro y altura.",
        descripcion = "Un árbol no es un tubo: se va adelgazando hacia arriba. Si " +
            "calculas el volumen como si fuera un cilindro del grosor que tiene a la " +
            "altura del pecho, te pasas. El factor de forma es el número por el que hay " +
            "que multiplicar para bajar de ese cilindro al árbol real. Suele andar entre " +
            "0,40 y 0,60.",
        detalle = "Es la forma más simple de estimar volumen y todavía se usa cuando no " +
            "hay ecuación local. Su debilidad es que no es constante: cambia con la " +
            "especie, con la edad, con la densidad del rodal y hasta con el árbol " +
            "concreto. Por eso un factor de forma prestado de otra región es una fuente de " +
            "sesgo sistemático -siempre en el mismo sentido, nunca compensado por la media-, " +
            "y la solución seria es una ecuación de volumen ajustada con árboles del sitio.",
        formula = "V = g · h · f       f = V_real / (g · h)",
        unidad = "adimensional (un número entre 0 y 1)",
        interpretacion = "Cerca de 0,5 es lo normal en coníferas de fuste recto. Valores " +
            "altos indican fustes cilíndricos y bien formados; bajos, árboles muy cónicos " +
            "o ramificados.",
        ejemplo = "DAP 30 cm, altura 18 m, f = 0,48. g = 0,0707 m². " +
            "V = 0,0707 × 18 × 0,48 = 0,611 m³.",
        errores = listOf(
            "Usar un factor de forma de la bibliografía como si fuera una constante física. " +
                "Es un promedio de otro bosque.",
            "Aplicar un factor calculado sobre altura total usando altura comercial, o al " +
                "revés. Son dos factores distintos."
        ),
        relacionados = listOf("volumen_fuste", "ahusamiento", "ecuacion_volumen",
            "cociente_forma")
    ),

    Concepto(
        id = "cociente_forma",
        nombre = "Cociente de forma",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("cociente de forma", "razon de forma", "girard"),
        resumen = "La razón entre un diámetro tomado más arriba del fuste y el DAP; " +
            "describe la forma sin necesidad de conocer el volumen.",
        descripcion = "Es una manera rápida de decir si el árbol se adelgaza mucho o " +
            "poco: se compara el grosor de más arriba con el de la altura del pecho. " +
            "Cuanto más cerca de 1, más cilíndrico.",
        detalle = "El más conocido es el cociente de forma de Girard: diámetro sin " +
            "corteza al final de la primera troza de 16 pies -unos 4,9 m- dividido por el " +
            "DAP con corteza. Se usó mucho en las tablas de volumen norteamericanas como " +
            "tercera variable, junto a diámetro y altura, para capturar la forma sin medir " +
            "el fuste entero.",
        formula = "Cociente de Girard = d(4,9 m, sin corteza) / DAP(con corteza)",
        unidad = "adimensional",
        interpretacion = "Valores de 0,80 y más indican fustes muy cilíndricos, típicos " +
            "de rodales densos.",
        relacionados = listOf("factor_forma", "ahusamiento")
    ),

    Concepto(
        id = "ahusamiento",
        nombre = "Ahusamiento del fuste",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("ahusamiento", "taper", "conicidad", "perfil del fuste",
            "adelgazamiento"),
        resumen = "Cómo va cambiando el diámetro a lo largo del fuste; la curva que " +
            "permite saber el grosor a cualquier altura sin subirse al árbol.",
        descripcion = "Es el perfil del tronco. Con una función de ahusamiento puedes " +
            "preguntar qué grosor tiene este árbol a 8 metros y el modelo te lo dice. De " +
            "ahí sale todo lo demás: el volumen entre dos alturas cualesquiera y, sobre " +
            "todo, qué trozas caben.",
        detalle = "Se ajusta midiendo árboles apeados rodaja a rodaja: diámetro a " +
            "distintas alturas, con y sin corteza. Las familias más usadas son las " +
            "polinómicas -Kozak, Ormerod-, las segmentadas -Max y Burkhart, que cambian de " +
            "ecuación en dos puntos del fuste- y las de exponente variable. Una función de " +
            "ahusamiento es más útil que una ecuación de volumen porque la contiene: " +
            "integrando el perfil entre dos alturas se obtiene cualquier volumen " +
            "comercial, para cualquier diámetro mínimo de punta, sin reajustar nada.",
        formula = "d(h) = f(DAP, H, h)    y    V(h1,h2) = ∫ π/4 · d(h)² dh",
        unidad = "diámetros en cm, alturas en m, volumen en m³",
        interpretacion = "Un fuste que pierde diámetro despacio da trozas largas de " +
            "calidad; uno muy cónico obliga a trozas cortas y pierde valor.",
        errores = listOf(
            "Usar una curva de otra región o de otra especie. El ahusamiento cambia con " +
                "la especie, el sitio y hasta el tratamiento, y mueve el diámetro de punta " +
                "lo bastante para cambiar de producto.",
            "Ajustar con pocos árboles y de un solo tamaño: la curva sirve para esos y " +
                "falla en los extremos, que son los árboles que más valen."
        ),
        relacionados = listOf("factor_forma", "volumen_comercial", "troceo",
            "smalian", "kozak"),
        uso = "Tiene módulo propio: se cargan los árboles con sus rodajas, se ajusta la " +
            "curva, y Productos y trozas la usa después para optimizar el troceo."
    ),

    Concepto(
        id = "volumen_fuste",
        nombre = "Volumen del fuste",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("volumen", "volumen del arbol", "cubicacion",
            "metros cubicos", "cuanta madera"),
        resumen = "La cantidad de madera del tronco, expresada en metros cúbicos.",
        descripcion = "Es el objetivo de casi todo el inventario: cuántos metros cúbicos " +
            "de madera hay. Se puede medir de verdad solo en árboles apeados; en pie " +
            "siempre se estima.",
        detalle = "Hay tres caminos y conviene no confundirlos. Uno: medir el árbol " +
            "apeado por secciones -Smalian, Huber, Newton-, que es lo más exacto y lo que " +
            "se usa para AJUSTAR modelos. Dos: aplicar una ecuación de volumen, que " +
            "estima a partir de DAP y altura. Tres: integrar una función de ahusamiento, " +
            "que además permite trocear. El volumen que entrega un inventario es siempre " +
            "del segundo o del tercer tipo: es una estimación con un error que se puede " +
            "acotar, no una medida.",
        formula = "V = g · h · f   (la forma más simple)",
        unidad = "metros cúbicos (m³)",
        interpretacion = "Un volumen sin decir si es con corteza o sin corteza, total o " +
            "comercial, y con qué ecuación se obtuvo, no significa nada y no se puede " +
            "comparar con otro.",
        errores = listOf(
            "Comparar volúmenes obtenidos con ecuaciones distintas y concluir que un rodal " +
                "creció.",
            "Mezclar volumen con corteza y sin corteza en la misma tabla. La diferencia " +
                "puede ser del 10 al 20 %."
        ),
        relacionados = listOf("ecuacion_volumen", "smalian", "ahusamiento",
            "volumen_comercial", "factor_forma")
    ),

    Concepto(
        id = "smalian",
        nombre = "Fórmula de Smalian",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("smalian", "cubicar troza", "cubicacion por secciones"),
        resumen = "Cubica una troza promediando las áreas de sus dos extremos y " +
            "multiplicando por el largo.",
        descripcion = "Mides el grosor en las dos puntas de la troza, sacas el área de " +
            "cada una, promedias y multiplicas por el largo. Es la más usada porque solo " +
            "hay que medir los extremos, que es lo único accesible en una pila.",
        detalle = "Supone que el perfil entre los dos extremos es un tronco de " +
            "paraboloide. Como los fustes reales son algo más llenos, Smalian sobreestima " +
            "un poco, y la sobreestimación crece con el largo de la sección y con la " +
            "conicidad: en trozas de 2,5 m el error es pequeño; en secciones de 6 m puede " +
            "ser de varios puntos. La solución práctica es cubicar por secciones cortas. " +
            "Huber -que mide en el centro- es mejor pero exige acceso a la mitad de la " +
            "troza; Newton usa los tres diámetros y es la más exacta y la más cara.",
        formula = "V = (g1 + g2)/2 · L      con g = 0,00007854 · d², d en cm y L en m",
        unidad = "metros cúbicos (m³)",
        ejemplo = "Troza de 4 m, diámetro base 42 cm y punta 36 cm. g1 = 0,1385 m², " +
            "g2 = 0,1018 m². V = (0,1385 + 0,1018)/2 × 4 = 0,481 m³.",
        errores = listOf(
            "Aplicarla al fuste entero de una vez. Cuanto más larga la sección, más se " +
                "sobreestima: se cubica por trozas.",
            "Medir un solo diámetro en trozas ovaladas. Se toman dos cruzados y se promedian."
        ),
        relacionados = listOf("huber", "newton", "volumen_fuste", "troceo"),
        uso = "Es la fórmula con la que el módulo de productos cubica cada troza del troceo óptimo."
    ),

    Concepto(
        id = "huber",
        nombre = "Fórmula de Huber",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("huber", "diametro central"),
        resumen = "Cubica una sección con el área de su punto medio, multiplicada por el largo.",
        detalle = "Es más exacta que Smalian para la misma sección, porque el diámetro " +
            "central representa mejor el promedio del perfil; pero exige poder medir a la " +
            "mitad de la troza, cosa difícil en una pila o en un camión. Con secciones " +
            "cortas las dos convergen.",
        formula = "V = g_medio · L",
        unidad = "metros cúbicos (m³)",
        relacionados = listOf("smalian", "newton", "volumen_fuste")
    ),

    Concepto(
        id = "newton",
        nombre = "Fórmula de Newton",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("newton", "prismoidal"),
        resumen = "Cubica combinando las áreas de los dos extremos y la del centro; es la " +
            "más exacta de las tres.",
        detalle = "Es exacta para cualquier sólido de revolución de segundo grado -cilindro, " +
            "cono, paraboloide, neiloide-, que cubre prácticamente todas las formas que " +
            "toma un fuste. Su coste es medir tres diámetros por sección, así que se " +
            "reserva para el ajuste de modelos y para árboles tipo, no para el trabajo " +
            "corriente.",
        formula = "V = L/6 · (g1 + 4·g_medio + g2)",
        unidad = "metros cúbicos (m³)",
        relacionados = listOf("smalian", "huber", "volumen_fuste")
    ),

    Concepto(
        id = "volumen_comercial",
        nombre = "Volumen comercial",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("volumen comercial", "volumen aprovechable", "volumen vendible"),
        resumen = "La parte del volumen del fuste que cumple las medidas mínimas de algún " +
            "producto, y por tanto se vende.",
        descripcion = "Del árbol entero, una parte no sirve: el tocón que se queda, la " +
            "punta demasiado delgada y los tramos con defecto. Lo que queda es el volumen " +
            "comercial.",
        detalle = "Depende de tres decisiones y hay que declararlas las tres: la altura " +
            "del tocón, el diámetro mínimo de punta y si se mide con o sin corteza. Subir " +
            "el diámetro mínimo de punta de 10 a 12 cm puede quitar la última troza de " +
            "muchos árboles.",
        unidad = "metros cúbicos (m³)",
        interpretacion = "La razón entre volumen comercial y volumen total es el " +
            "aprovechamiento, y es la cifra que distingue un troceo bueno de uno que suena bien.",
        relacionados = listOf("volumen_fuste", "diametro_minimo_punta", "troceo",
            "aprovechamiento")
    ),

    Concepto(
        id = "diametro_minimo_punta",
        nombre = "Diámetro mínimo de punta",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("diametro minimo de punta", "punta minima", "diametro de punta"),
        resumen = "El grosor por debajo del cual el fuste ya no vale para un producto dado.",
        detalle = "Lo impone el comprador o la norma, no el bosque. Es el parámetro más " +
            "sensible de todo el troceo: mover dos centímetros el diámetro mínimo de punta " +
            "mueve la troza más cara del fuste, porque decide si esa troza entra o no entra.",
        unidad = "centímetros (cm)",
        relacionados = listOf("volumen_comercial", "troceo", "producto_forestal",
            "ahusamiento"),
        uso = "Es una columna de la lista de productos del módulo de Productos y trozas."
    ),

    Concepto(
        id = "corteza",
        nombre = "Corteza y volumen sin corteza",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("corteza", "sin corteza", "con corteza", "espesor de corteza"),
        resumen = "La capa exterior del fuste, que se mide con el árbol en pie pero no se " +
            "vende como madera.",
        detalle = "El diámetro con corteza es el que se mide en pie; el aserradero paga el " +
            "de sin corteza. La diferencia va del 8 % al 20 % del volumen según especie y " +
            "edad, y en árboles jóvenes de corteza gruesa puede ser más. Se estima con un " +
            "medidor de corteza o con una razón ajustada localmente. Lo que nunca se puede " +
            "hacer es dejarlo implícito: un volumen sin decir si lleva corteza no es " +
            "comparable con ningún otro.",
        unidad = "milímetros de espesor; el volumen resultante en m³",
        errores = listOf(
            "Ajustar la ecuación de volumen con datos sin corteza y aplicarla a diámetros " +
                "con corteza. El volumen sale alto de forma sistemática."
        ),
        relacionados = listOf("dap", "volumen_fuste", "ahusamiento", "densidad_madera")
    ),

    Concepto(
        id = "densidad_madera",
        nombre = "Densidad de la madera",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("densidad de la madera", "densidad basica", "peso especifico",
            "gravedad especifica"),
        resumen = "La masa de madera por unidad de volumen; el puente entre metros cúbicos y toneladas.",
        descripcion = "Es lo que pesa un metro cúbico de esa madera. Sin este número no se " +
            "puede pasar de volumen a biomasa ni a carbono.",
        detalle = "La que se usa en trabajos de biomasa es la densidad BÁSICA: peso seco " +
            "al horno dividido entre volumen verde. No es la densidad aparente al 12 % de " +
            "humedad que traen las fichas de propiedades mecánicas, y confundirlas mete un " +
            "error del orden del 15 %. Varía mucho entre especies -0,35 g/cm³ en un pino " +
            "ligero, más de 0,80 en maderas duras tropicales- y también dentro del mismo " +
            "árbol, entre duramen y albura.",
        formula = "densidad básica = peso seco al horno / volumen verde",
        unidad = "g/cm³, que es lo mismo que t/m³",
        interpretacion = "Multiplicada por el volumen da la biomasa del fuste. A igual " +
            "volumen, un rodal de especies más densas almacena más carbono.",
        ejemplo = "50 m³/ha de una especie de 0,55 t/m³  ->  27,5 t/ha de biomasa de fuste.",
        errores = listOf(
            "Usar densidad al 12 % de humedad donde la fórmula pide densidad básica.",
            "Aplicar una densidad promedio de la literatura a una mezcla de especies sin " +
                "decirlo. El resultado deja de ser defendible ante un auditor."
        ),
        relacionados = listOf("biomasa", "contenido_humedad", "fraccion_carbono",
            "factor_expansion_biomasa"),
        uso = "El módulo de biomasa y carbono la pide y deja escrito qué valor se usó y de dónde salió."
    ),

    Concepto(
        id = "contenido_humedad",
        nombre = "Contenido de humedad",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("contenido de humedad", "humedad de la madera", "madera verde"),
        resumen = "El agua que lleva la madera, expresada como porcentaje del peso seco.",
        detalle = "En base seca, CH = (peso húmedo - peso seco) / peso seco × 100, y puede " +
            "pasar del 100 % en madera recién cortada, porque el agua llega a pesar más que " +
            "la madera. En base húmeda se divide por el peso húmedo y nunca pasa de 100. Las " +
            "dos se usan, y por eso hay que declarar cuál. El punto de saturación de las " +
            "fibras ronda el 28-30 %: por debajo, la madera empieza a contraerse.",
        formula = "CH(base seca) = (Ph - Ps) / Ps × 100",
        unidad = "porcentaje (%)",
        errores = listOf("Comparar humedades sin decir si son en base seca o húmeda."),
        relacionados = listOf("densidad_madera", "biomasa")
    ),

    Concepto(
        id = "incremento_corriente_anual",
        nombre = "Incremento corriente anual (ICA)",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("ica", "incremento corriente", "crecimiento anual"),
        resumen = "Lo que el árbol o el rodal creció en el último año.",
        descripcion = "Es el crecimiento de este año, sin mirar los anteriores.",
        detalle = "En la práctica se mide sobre un periodo corto -cinco o diez años- y se " +
            "divide, porque un solo año es demasiado ruidoso. Su curva sube, llega pronto " +
            "a un máximo y luego cae.",
        formula = "ICA = (V2 - V1) / (t2 - t1)",
        unidad = "m³/ha/año, o cm/año si se habla de diámetro",
        relacionados = listOf("incremento_medio_anual", "turno", "edad_arbol")
    ),

    Concepto(
        id = "incremento_medio_anual",
        nombre = "Incremento medio anual (IMA)",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("ima", "incremento medio", "crecimiento medio anual"),
        resumen = "El promedio de crecimiento por año desde que el rodal existe: volumen " +
            "acumulado dividido por la edad.",
        detalle = "La relación entre ICA e IMA es la que fija el turno técnico: mientras " +
            "el ICA está por encima del IMA, el IMA sube; cuando el ICA cae y CORTA al " +
            "IMA, el IMA alcanza su máximo, y ese punto es la edad de máxima producción " +
            "media. Es uno de los pocos resultados de la dasometría clásica que se " +
            "demuestra en dos líneas y que decide de verdad una rotación.",
        formula = "IMA = V / edad ;  el máximo del IMA ocurre donde ICA = IMA",
        unidad = "m³/ha/año",
        interpretacion = "Si el ICA ya está por debajo del IMA, el rodal está pasado de " +
            "turno desde el punto de vista de la producción en volumen.",
        ejemplo = "Rodal de 20 años con 180 m³/ha: IMA = 9,0 m³/ha/año.",
        relacionados = listOf("incremento_corriente_anual", "turno", "indice_sitio")
    ),

    Concepto(
        id = "edad_arbol",
        nombre = "Edad del árbol",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("edad", "anillos de crecimiento", "barreno de pressler",
            "taladro de incremento"),
        resumen = "Los años que tiene el árbol, contados por anillos de crecimiento o por " +
            "registro de plantación.",
        detalle = "En plantaciones se sabe por registro y es un dato fiable. En bosque " +
            "natural se cuenta con un taladro de incremento -barreno de Pressler- que " +
            "extrae un tarugo hasta la médula, y hay que sumar los años que tardó el " +
            "árbol en llegar a la altura del muestreo. En el trópico húmedo muchas " +
            "especies no forman anillos anuales claros, y ahí la edad simplemente no es " +
            "medible: los modelos de crecimiento tienen que apoyarse en parcelas " +
            "permanentes y no en la edad.",
        unidad = "años",
        errores = listOf(
            "Contar los anillos de un tarugo tomado a 1,30 m y llamarlo edad total.",
            "Suponer anillos anuales en especies tropicales sin verificarlo."
        ),
        relacionados = listOf("incremento_medio_anual", "indice_sitio", "parcela_permanente")
    ),

    Concepto(
        id = "muestreo_bitterlich",
        nombre = "Muestreo relascópico (Bitterlich)",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("bitterlich", "relascopio", "muestreo de punto", "prisma de cuna",
            "factor de area basal", "muestreo angular"),
        resumen = "Un muestreo sin parcela fija: se cuenta desde un punto qué árboles se " +
            "ven más gruesos que un ángulo fijo, y ese conteo da directamente el área " +
            "basal por hectárea.",
        descripcion = "Te paras en un punto, giras 360 grados mirando por un prisma o un " +
            "relascopio y cuentas los árboles que tapan la mira. Multiplicas por un " +
            "factor y ya tienes el área basal por hectárea. Sin cinta, sin delimitar " +
            "parcela, en dos minutos.",
        detalle = "La idea de Bitterlich es que cada árbol tiene su propio círculo de " +
            "inclusión, proporcional a su diámetro, de modo que la probabilidad de que " +
            "entre en la muestra es proporcional a su área basimétrica. El resultado es " +
            "que cada árbol contado aporta exactamente el mismo área basal por hectárea " +
            "-el factor de área basal del instrumento-, sin importar su tamaño. Es muestreo " +
            "con probabilidad proporcional al tamaño, y es de lo más elegante que hay en " +
            "el oficio. Sus puntos débiles son los árboles limítrofes, que hay que verificar " +
            "con cinta, y las pendientes fuertes, que exigen corrección.",
        formula = "G = n · BAF   (n = árboles contados; BAF = factor de área basal)",
        unidad = "m²/ha",
        interpretacion = "Con un factor de 2 y 12 árboles contados, G = 24 m²/ha.",
        errores = listOf(
            "No verificar los árboles dudosos. En el límite hay que medir distancia y " +
                "diámetro y decidir con la regla, no con el ojo.",
            "Cambiar de factor entre puntos del mismo inventario sin registrarlo.",
            "Contar dos veces un árbol al cerrar el giro. Se marca el de partida."
        ),
        relacionados = listOf("area_basal_rodal", "parcela_fija", "factor_expansion")
    ),

    Concepto(
        id = "tocon",
        nombre = "Tocón",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("tocon", "altura de tocon", "cepa"),
        resumen = "Lo que queda del árbol en el suelo después de la corta, y el punto " +
            "donde empieza a contarse el volumen comercial.",
        detalle = "La altura de tocón es una decisión operativa con consecuencias medibles: " +
            "es la parte más gruesa del fuste, así que cada 10 cm de tocón de más son " +
            "bastante volumen perdido en un rodal entero. También sirve para reconstruir " +
            "el diámetro de árboles ya cortados -en peritajes de tala ilegal- mediante una " +
            "relación tocón-DAP ajustada por especie.",
        unidad = "centímetros de altura; volumen en m³",
        relacionados = listOf("volumen_comercial", "troceo", "tumba")
    ),

    Concepto(
        id = "pie_tablar",
        nombre = "Pie tablar",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("pie tablar", "pies tablares", "board foot"),
        resumen = "Unidad de volumen de madera aserrada equivalente a una tabla de " +
            "1 pie × 1 pie × 1 pulgada.",
        detalle = "Equivale a 0,0023597 m³, así que 1 m³ son unos 423,8 pies tablares. " +
            "Es la unidad comercial habitual en Centroamérica y Norteamérica. Ojo: el pie " +
            "tablar que da una REGLA de cubicación de trozas -Doyle, Scribner, " +
            "International- no es el mismo número que el volumen geométrico, porque esas " +
            "reglas descuentan lo que se pierde al aserrar.",
        formula = "1 pie tablar = 0,0023597 m³ ;  1 m³ = 423,8 pt",
        unidad = "pie tablar (pt)",
        errores = listOf(
            "Convertir volumen rollizo a pies tablares con el factor geométrico y " +
                "presentarlo como rendimiento de aserrío. Falta descontar el aserrín y el despunte."
        ),
        relacionados = listOf("doyle", "rendimiento_aserrio", "producto_forestal")
    ),

    Concepto(
        id = "doyle",
        nombre = "Reglas de cubicación de trozas (Doyle, Scribner, International)",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("doyle", "scribner", "international", "regla de cubicacion",
            "reglas madereras"),
        resumen = "Fórmulas comerciales que estiman cuánta madera aserrada sale de una " +
            "troza, no cuánta madera tiene.",
        detalle = "Doyle -PT = ((D - 4)/4)² × L, con D en pulgadas de punta y L en pies- " +
            "castiga mucho las trozas delgadas y es generosa con las gruesas. Scribner es " +
            "una regla de diagrama, algo más razonable. La International de 1/4 de pulgada " +
            "es la más cercana al rendimiento real porque modela la pérdida de sierra de " +
            "forma explícita. Son acuerdos comerciales, no física: la misma troza vale " +
            "distinto según la regla, y quien elige la regla decide quién gana.",
        formula = "Doyle: PT = ((D - 4)/4)² · L    con D en pulgadas y L en pies",
        unidad = "pies tablares (pt)",
        errores = listOf(
            "Usar Doyle en trozas de menos de 25 o 30 cm y creer que se está midiendo madera. " +
                "Se está aplicando un descuento comercial muy fuerte."
        ),
        relacionados = listOf("pie_tablar", "rendimiento_aserrio", "troceo")
    ),

    Concepto(
        id = "clase_diametrica",
        nombre = "Clase diamétrica",
        area = Area.DENDROMETRIA,
        sinonimos = listOf("clase diametrica", "clases diametricas", "categoria diametrica",
            "banda de diametro"),
        resumen = "Un intervalo de diámetros en el que se agrupan los árboles para poder " +
            "mirar la estructura del rodal.",
        descripcion = "En vez de mirar árbol por árbol se hacen grupos: de 10 a 20 cm, de " +
            "20 a 30, y así. La tabla que sale de ahí dice de un vistazo si el bosque es " +
            "joven, maduro o irregular.",
        detalle = "Hay tres decisiones y las tres cambian el resultado: la amplitud de " +
            "clase -5 o 10 cm es lo habitual-, el diámetro mínimo de inventario, y cómo se " +
            "nombra la clase -por su marca de clase, por su límite inferior o por el " +
            "intervalo-. Una distribución en J invertida -muchos pequeños, pocos grandes- " +
            "es lo típico de un bosque irregular sano; una campana es lo típico de un " +
            "rodal coetáneo.",
        unidad = "centímetros los límites; número de árboles o m³ por clase",
        interpretacion = "Si faltan clases intermedias, hubo una intervención o un fallo " +
            "de regeneración de esa época. Si no hay clases pequeñas, el bosque no se está " +
            "reemplazando.",
        errores = listOf(
            "Comparar dos inventarios con amplitudes de clase distintas.",
            "Nombrar una clase por su límite inferior en un informe y por su marca de clase " +
                "en otro, y que parezcan dos rodales distintos."
        ),
        relacionados = listOf("dap", "tabla_rodal", "distribucion_diametrica",
            "regeneracion_natural"),
        uso = "Los módulos traen tres diseños de clase y el informe dice cuál se usó y con " +
            "qué amplitud."
    )
)

/** Las entradas de esta área nombran sus campos a su manera: el resumen es la frase, la descripción va en llano, el detalle a fondo y el uso a lo que hace el programa. */
private fun Concepto(
    id: String, nombre: String, area: Area,
    sinonimos: List<String> = emptyList(),
    errores: List<String> = emptyList(),
    relacionados: List<String> = emptyList(),
    resumen: String,
    descripcion: String = "",
    detalle: String = "",
    formula: String = "",
    unidad: String = "",
    interpretacion: String = "",
    ejemplo: String = "",
    uso: String = "",
) = Concepto(
    id = id,
    termino = nombre,
    area = area,
    sinonimos = sinonimos,
    enUnaFrase = resumen,
    enCastellanoLlano = descripcion,
    aFondo = detalle,
    formula = formula,
    unidades = unidad,
    comoSeInterpreta = interpretacion,
    ejemplo = ejemplo,
    errores = errores,
    relacionados = relacionados,
    enElPrograma = uso,
)
