package com.belleno.escritorio.analisis.conocimiento.saber

/**
 * Glosario de [Area.MANEJO]: el plan de manejo forestal y las operaciones que
 * lo ejecutan.
 */
fun manejo(): List<Concepto> = listOf(

    Concepto(
        id = "plan_manejo_forestal",
        nombre = "Plan de manejo forestal",
        area = Area.MANEJO,
        etiquetas = listOf(
            "plan de manejo", "pmf", "plan de manejo forestal", "plan operativo"
        ),
        definicion = "El documento técnico que fija qué se va a hacer en un bosque, " +
                "dónde, cuándo y cuánto, y que sostiene la autorización para aprovecharlo.",
        explicacion = "Sus piezas fijas son el inventario con su error declarado, la " +
                "cartografía con las superficies, la propuesta silvícola por rodal, el " +
                "cálculo de la posibilidad, el programa de cortas por año y las medidas " +
                "de protección. Lo que lo hace aprobable o no casi nunca es la propuesta " +
                "silvícola: es la trazabilidad, que cada cifra se pueda seguir hasta el " +
                "dato de campo del que salió. Un plan con buenas ideas y números que no " +
                "cuadran se cae; uno modesto y perfectamente trazable, no.",
        errores = "Si al revisar un plan no se puede reconstruir la posibilidad desde " +
                "el inventario, el problema no es de formato: es que la cifra no está " +
                "sostenida.",
        pitfalls = listOf(
            "Usar superficies del título en vez de las medidas, y que la posibilidad salga sobre una superficie que no existe.",
            "Presentar volumen sin error de muestreo."
        ),
        relacionados = listOf(
            "posibilidad", "inventario_forestal", "rodal", "unidad_manejo", "censo_comercial"
        ),
        enLaApp = "El escritorio produce los cuadros y los informes que se adjuntan, con " +
                "las ecuaciones y los supuestos escritos dentro del documento."
    ),

    Concepto(
        id = "posibilidad",
        nombre = "Posibilidad (corta anual permisible)",
        area = Area.MANEJO,
        etiquetas = listOf(
            "posibilidad", "corta anual permisible", "cap anual", "volumen autorizado",
            "aprovechamiento anual"
        ),
        definicion = "El volumen que se puede extraer por año sin comprometer la permanencia del bosque.",
        analogia = "Es cuánto se puede cortar al año. La idea es sencilla: no sacar más de lo " +
                "que el bosque crece.",
        explicacion = "Los métodos de cálculo son varios y no dan lo mismo. Por ÁREA: " +
                "superficie total dividida por el turno, lo que da la superficie a cortar " +
                "cada año; es el más simple y supone distribución regular de edades. Por " +
                "VOLUMEN: existencias divididas por el turno, con correcciones. Por " +
                "CRECIMIENTO: se extrae el incremento estimado, que es lo más correcto en " +
                "teoría y lo que exige conocer el crecimiento, cosa que sin parcelas " +
                "permanentes no se sabe. En bosque irregular se calcula por ciclo de corta " +
                "y por clase diamétrica.",
        formula = "Por área: superficie anual = A / turno    ;    " +
                "Por crecimiento: posibilidad ≈ ICA × A",
        unidad = "m³/año, o hectáreas/año",
        pitfalls = listOf(
            "Calcular la posibilidad sobre el volumen TOTAL en pie en vez de sobre el comercial disponible.",
            "Usar un crecimiento de la bibliografía como si fuera el del predio."
        ),
        relacionados = listOf(
            "plan_manejo_forestal", "turno", "ciclo_corta", "incremento_medio_anual",
            "censo_comercial"
        )
    ),

    Concepto(
        id = "censo_comercial",
        nombre = "Censo comercial",
        area = Area.MANEJO,
        etiquetas = listOf("censo comercial", "inventario comercial", "censo de aprovechamiento"),
        definicion = "El censo de los árboles que se van a aprovechar, con su ubicación y su " +
                "calidad, previo a la corta.",
        explicacion = "Es el inventario que sostiene la operación: cada árbol identificado, " +
                "ubicado con GPS, clasificado por calidad de fuste y con su volumen " +
                "estimado. Sirve para planificar las vías de arrastre antes de entrar, que " +
                "es la principal medida de impacto reducido, y para controlar después que " +
                "lo extraído coincide con lo autorizado.",
        relacionados = listOf(
            "censo_forestal", "marqueo", "impacto_reducido", "trazabilidad", "posibilidad"
        )
    ),

    Concepto(
        id = "marqueo",
        nombre = "Marqueo",
        area = Area.MANEJO,
        etiquetas = listOf(
            "marqueo", "marcar arboles", "senalamiento", "martillo forestal"
        ),
        definicion = "Señalar físicamente en campo los árboles que se van a cortar, o los que se van a dejar.",
        explicacion = "Es el momento en que la prescripción se convierte en decisiones árbol " +
                "por árbol, y quien marca decide de verdad cómo queda el rodal. Se marca a " +
                "dos alturas -en el fuste y en el tocón- para poder verificar después de " +
                "la corta que no se cortó nada sin marcar. En muchos sistemas se marca lo " +
                "que SE QUEDA en vez de lo que se va, porque obliga a mirar el rodal futuro " +
                "en lugar de la cosecha.",
        relacionados = listOf(
            "censo_comercial", "raleo", "trazabilidad", "tocon"
        )
    ),

    Concepto(
        id = "tumba",
        nombre = "Tumba y dirección de caída",
        area = Area.MANEJO,
        etiquetas = listOf(
            "tumba", "apeo", "direccion de caida", "corte de caida", "motosierra"
        ),
        definicion = "La corta del árbol, dirigida para proteger al operador, al arbolado que " +
                "queda y a la propia madera.",
        explicacion = "La técnica estándar es la muesca direccional más el corte de caída " +
                "con bisagra: la bisagra es lo que controla la dirección y no debe " +
                "cortarse. Una dirección de caída bien elegida evita daños a la " +
                "regeneración y al remanente, reduce la rotura del fuste -que puede " +
                "costar la troza más valiosa- y facilita el arrastre posterior. Es a la " +
                "vez la operación más peligrosa del oficio.",
        relacionados = listOf(
            "tocon", "arrastre", "impacto_reducido", "troceo"
        )
    ),

    Concepto(
        id = "troceo",
        nombre = "Troceo",
        area = Area.MANEJO,
        etiquetas = listOf(
            "troceo", "trocear", "corte de trozas", "seccionado", "despiece del fuste"
        ),
        definicion = "Decidir en qué trozas se corta el fuste, y a qué producto va cada una.",
        analogia = "Es repartir el tronco en pedazos. Parece trivial y es donde se gana o se " +
                "pierde buena parte del valor: la misma troza, cortada 30 cm más arriba, " +
                "puede pasar de aserrío a leña.",
        explicacion = "El troceo óptimo es un problema de programación dinámica: se recorre " +
                "el fuste desde el tocón y en cada posición se elige el corte que " +
                "maximiza el valor de lo que QUEDA POR DELANTE, no el del tramo que se " +
                "acaba de cortar. Decidir troza a troza -la más cara primero- da un valor " +
                "menor siempre que un producto exigente comparta fuste con uno más " +
                "tolerante, porque gastar el mejor tramo en la primera troza puede dejar " +
                "el resto sin encajar en ningún producto. Necesita tres cosas: la curva de " +
                "ahusamiento, la lista de productos con sus medidas y precios, y las " +
                "reglas de defecto.",
        errores = "El resultado se lee con dos cifras: el valor total y el aprovechamiento. " +
                "Un valor alto con aprovechamiento bajo indica que sobra fuste sin " +
                "colocar, y eso se arregla cambiando la lista de productos, no el cálculo.",
        pitfalls = listOf(
            "Optimizar solo por volumen. El volumen máximo casi nunca coincide con el valor máximo.",
            "Olvidar la sobremedida. Es madera que se corta y no se paga, y si no se descuenta del largo comercial, las trozas salen cortas en el patio."
        ),
        relacionados = listOf(
            "ahusamiento", "producto_forestal", "volumen_comercial", "aprovechamiento", "smalian"
        ),
        enLaApp = "El módulo de Productos y trozas lo resuelve y ahora entrega PDF y Excel " +
                "con la lista de productos en el cuerpo del informe y el aprovechamiento " +
                "declarado."
    ),

    Concepto(
        id = "producto_forestal",
        nombre = "Productos y lista de productos",
        area = Area.MANEJO,
        etiquetas = listOf("producto forestal", "lista de productos", "productos", "clases de producto"),
        definicion = "Cada destino comercial de la madera, con sus medidas mínimas y su precio.",
        explicacion = "Una lista de productos define para cada uno: diámetro mínimo y " +
                "máximo de punta, diámetro máximo de base, largo mínimo y máximo, paso de " +
                "largo, sobremedida y precio -por metro cúbico, por pieza o los dos-. " +
                "Esa tabla no es un anexo del cálculo: ES el cálculo. Cambiar una fila " +
                "cambia el resultado entero, así que un informe de troceo que no la lleve " +
                "dentro no se puede discutir.",
        relacionados = listOf(
            "troceo", "diametro_minimo_punta", "aserrio", "precio_pie"
        ),
        enLaApp = "Se define en Productos y trozas y viaja completa dentro del informe en PDF."
    ),

    Concepto(
        id = "aprovechamiento",
        nombre = "Aprovechamiento (rendimiento del fuste)",
        area = Area.MANEJO,
        etiquetas = listOf(
            "aprovechamiento", "rendimiento del fuste", "porcentaje aprovechado", "eficiencia del troceo"
        ),
        definicion = "La parte del volumen del fuste que llega a ser producto, frente a la que se queda en el monte.",
        explicacion = "Lo que queda fuera es tocón, punta y los tramos que no cumplen la " +
                "medida mínima de ningún producto. Subirlo exige cambiar la LISTA -admitir " +
                "un producto de menor exigencia- o el mercado, no el cálculo. Es la cifra " +
                "que un informe de troceo no puede callar, porque un documento que solo da " +
                "el valor esconde justamente lo que habría que mejorar.",
        formula = "aprovechamiento (%) = volumen aprovechado / volumen total del fuste × 100",
        unidad = "porcentaje (%)",
        relacionados = listOf(
            "troceo", "volumen_comercial", "producto_forestal", "desperdicio"
        )
    ),

    Concepto(
        id = "aserrio",
        nombre = "Aserrío",
        area = Area.MANEJO,
        etiquetas = listOf("aserrio", "aserradero", "aserrar", "madera aserrada"),
        definicion = "La transformación de la troza en piezas escuadradas.",
        explicacion = "El rendimiento -qué proporción del volumen rollizo sale como madera " +
                "útil- depende del diámetro de la troza, de su rectitud, del tipo de sierra " +
                "y del patrón de corte. Rondar el 45-55 % es normal en aserraderos de " +
                "banda con trozas medianas; en trozas delgadas o con sierra circular gruesa " +
                "baja bastante, porque el ancho de corte se come una fracción grande.",
        relacionados = listOf(
            "rendimiento_aserrio", "producto_forestal", "pie_tablar", "troceo"
        )
    ),

    Concepto(
        id = "rendimiento_aserrio",
        nombre = "Rendimiento de aserrío",
        area = Area.MANEJO,
        etiquetas = listOf(
            "rendimiento de aserrio", "coeficiente de aserrio", "factor de conversion"
        ),
        definicion = "La proporción del volumen de la troza que sale convertida en madera aserrada.",
        explicacion = "Es un dato de planta, no una constante: hay que medirlo en el " +
                "propio aserradero. Usar un coeficiente de la bibliografía para valorar " +
                "una venta es una forma habitual de perder dinero, en un sentido o en el " +
                "otro.",
        formula = "rendimiento (%) = volumen aserrado / volumen rollizo × 100",
        unidad = "porcentaje (%)",
        relacionados = listOf(
            "aserrio", "pie_tablar", "doyle", "desperdicio"
        )
    ),

    Concepto(
        id = "madera_rolliza",
        nombre = "Madera rolliza",
        area = Area.MANEJO,
        etiquetas = listOf(
            "madera rolliza", "rollizo", "troza", "trozas", "madera en rollo"
        ),
        definicion = "La madera en su forma de tronco, antes de aserrar.",
        explicacion = "Se comercializa por volumen -metros cúbicos rollizos- y se mide en " +
                "el patio por Smalian o por una regla comercial. La medición de patio es " +
                "donde se materializa el dinero, así que discrepancias entre lo " +
                "inventariado y lo recibido son normales y conviene anticiparlas: el " +
                "inventario estima con corteza y con ecuación; el patio mide sin corteza y " +
                "con cinta.",
        relacionados = listOf(
            "troceo", "smalian", "cubicacion_camion", "corteza"
        )
    ),

    Concepto(
        id = "lena",
        nombre = "Leña y biomasa energética",
        area = Area.MANEJO,
        etiquetas = listOf("lena", "biomasa energetica", "astilla", "carbon vegetal"),
        definicion = "El destino energético de la madera, que se mide y se paga por peso o por volumen apilado.",
        explicacion = "Se comercializa en estéreos -metros cúbicos apilados-, y la " +
                "conversión a metros cúbicos sólidos ronda 0,6-0,7 según el diámetro y la " +
                "rectitud de las piezas, aunque conviene medirlo. Cuando se vende por " +
                "peso, el contenido de humedad manda: la misma leña pesa casi el doble " +
                "recién cortada que seca, y el poder calorífico útil es al revés.",
        relacionados = listOf(
            "contenido_humedad", "densidad_madera", "biomasa", "monte_bajo"
        )
    ),

    Concepto(
        id = "desperdicio",
        nombre = "Desperdicio y residuos de corta",
        area = Area.MANEJO,
        etiquetas = listOf(
            "desperdicio", "residuos de corta", "despunte", "residuo forestal"
        ),
        definicion = "Lo que queda sin aprovechar: tocón, puntas, ramas y tramos con defecto.",
        explicacion = "Tiene dos lecturas. Económica: cada punto de desperdicio es valor " +
                "perdido, y una parte se puede recuperar cambiando la lista de productos. " +
                "Ecológica: los residuos finos devuelven nutrientes al suelo y dan " +
                "refugio, así que retirarlos todos no es gratuito; pero acumulados en " +
                "exceso son combustible para un incendio.",
        relacionados = listOf(
            "aprovechamiento", "lena", "incendio_forestal", "impacto_reducido"
        )
    ),

    Concepto(
        id = "arrastre",
        nombre = "Arrastre y extracción",
        area = Area.MANEJO,
        etiquetas = listOf(
            "arrastre", "extraccion", "skidder", "saca", "vias de arrastre"
        ),
        definicion = "Llevar la madera desde donde cayó hasta el patio o el camino.",
        explicacion = "Suele ser la operación más cara y la que más daño hace: compacta el " +
                "suelo, abre cárcavas en pendiente y hiere el arbolado remanente. " +
                "Planificar las vías ANTES de tumbar, con el censo comercial sobre el " +
                "mapa, reduce mucho ambas cosas y es la medida central del aprovechamiento " +
                "de impacto reducido.",
        relacionados = listOf(
            "impacto_reducido", "camino_forestal", "patio_acopio", "censo_comercial"
        )
    ),

    Concepto(
        id = "patio_acopio",
        nombre = "Patio de acopio",
        area = Area.MANEJO,
        etiquetas = listOf("patio de acopio", "patio", "cargadero", "bacadilla"),
        definicion = "El lugar donde se concentra, se clasifica y se mide la madera antes de cargarla.",
        explicacion = "Es el punto de control: allí se cubica, se clasifica por producto y " +
                "se documenta. Su ubicación y tamaño condicionan el diseño de las vías de " +
                "arrastre, y su drenaje evita que se convierta en el foco de erosión de " +
                "toda la operación.",
        relacionados = listOf(
            "arrastre", "cubicacion_camion", "trazabilidad", "madera_rolliza"
        )
    ),

    Concepto(
        id = "camino_forestal",
        nombre = "Camino forestal",
        area = Area.MANEJO,
        etiquetas = listOf("camino forestal", "caminos", "red vial forestal", "pista forestal"),
        definicion = "La infraestructura permanente que da acceso al bosque, y el mayor impacto físico del manejo.",
        explicacion = "Su densidad se mide en metros por hectárea y se optimiza contra el " +
                "coste de arrastre: más camino abarata la saca pero cuesta construcción, " +
                "mantenimiento y superficie perdida. Los cruces de cauce y el drenaje " +
                "transversal son donde se decide si el camino aporta o no sedimento a los " +
                "ríos, que es su impacto más duradero.",
        relacionados = listOf(
            "arrastre", "impacto_reducido", "sig", "pendiente"
        )
    ),

    Concepto(
        id = "impacto_reducido",
        nombre = "Aprovechamiento de impacto reducido",
        area = Area.MANEJO,
        etiquetas = listOf(
            "impacto reducido", "rill", "aprovechamiento de bajo impacto",
            "manejo de bajo impacto"
        ),
        definicion = "Un conjunto de prácticas planificadas que reducen el daño de la corta al bosque remanente y al suelo.",
        explicacion = "Sus piezas son: censo comercial georreferenciado, planificación " +
                "previa de vías y patios, tumba dirigida, corte de lianas antes de tumbar " +
                "en bosque tropical, y control posterior. Está demostrado que reduce el " +
                "daño al remanente de forma sustancial y que en muchos casos no es más " +
                "caro, porque la planificación ahorra desplazamientos.",
        relacionados = listOf(
            "censo_comercial", "arrastre", "tumba", "camino_forestal"
        )
    ),

    Concepto(
        id = "trazabilidad",
        nombre = "Trazabilidad de la madera",
        area = Area.MANEJO,
        etiquetas = listOf(
            "trazabilidad", "cadena de custodia", "origen legal", "guia de transporte"
        ),
        definicion = "Poder seguir cada pieza de madera desde el tocón hasta su destino.",
        explicacion = "Se apoya en la identificación individual -placas, códigos en el " +
                "tocón y en la troza- y en la documentación de transporte. Es el requisito " +
                "central de cualquier esquema de legalidad o certificación, y la razón por " +
                "la que el censo comercial y el marqueo tienen que estar georreferenciados: " +
                "sin coordenada, un árbol no se puede verificar.",
        relacionados = listOf(
            "marqueo", "censo_comercial", "patio_acopio", "gnss"
        )
    ),

    Concepto(
        id = "cubicacion_camion",
        nombre = "Cubicación de camión",
        area = Area.MANEJO,
        etiquetas = listOf(
            "cubicacion de camion", "medir un camion", "carga de trozas",
            "volumen del camion"
        ),
        definicion = "Medir el volumen de un cargamento de trozas, por pieza o por estimación del apilado.",
        explicacion = "Lo correcto es cubicar pieza a pieza -Smalian con dos diámetros " +
                "cruzados por extremo- y es lo que se hace cuando el valor lo justifica. " +
                "La estimación por volumen apilado usa un coeficiente de apilamiento que " +
                "hay que calibrar con la propia madera, porque depende del diámetro y la " +
                "rectitud. Discutir una venta con coeficientes prestados es discutir a " +
                "ciegas.",
        relacionados = listOf(
            "smalian", "madera_rolliza", "patio_acopio", "lena"
        )
    ),

    Concepto(
        id = "precio_pie",
        nombre = "Precio en pie y valor del arbolado",
        area = Area.MANEJO,
        etiquetas = listOf(
            "precio en pie", "valor de la madera", "valoracion", "precio de la madera",
            "cuanto vale mi bosque"
        ),
        definicion = "Lo que vale la madera con el árbol todavía en pie, después de descontar los costes de sacarla.",
        explicacion = "Se calcula por el método residual: valor de los productos puestos en " +
                "el punto de venta, menos los costes de corta, arrastre, transporte y " +
                "administración, menos el margen del operador. De ahí que dos rodales con " +
                "el mismo volumen valgan muy distinto según pendiente, distancia al camino " +
                "y calidad del fuste. Un inventario que entrega volumen sin decir nada de " +
                "accesibilidad y calidad responde solo a la mitad de la pregunta del " +
                "propietario.",
        formula = "valor en pie = valor de los productos - costes de aprovechamiento - margen",
        unidad = "moneda por m³, o moneda total",
        pitfalls = listOf(
            "Multiplicar el volumen total por el precio del mejor producto. El fuste no es todo aserrío.",
            "Olvidar que el precio de mercado cambia y que un inventario es una foto de un día."
        ),
        relacionados = listOf(
            "troceo", "producto_forestal", "costo_aprovechamiento", "aprovechamiento"
        ),
        enLaApp = "El módulo de Productos y trozas calcula el valor con la lista de " +
                "productos que se le dé, y declara con qué precios lo hizo."
    ),

    Concepto(
        id = "costo_aprovechamiento",
        nombre = "Costos de aprovechamiento",
        area = Area.MANEJO,
        etiquetas = listOf(
            "costos de aprovechamiento", "costo de corta", "costos operativos", "costo de extraccion"
        ),
        definicion = "Lo que cuesta convertir un árbol en pie en madera puesta en el patio o en la industria.",
        explicacion = "Se descomponen en tumba, desrame y troceo, arrastre, carga, " +
                "transporte, y costes indirectos -planificación, supervisión, tasas-. El " +
                "arrastre y el transporte suelen dominar, y ambos dependen de la distancia " +
                "y la pendiente, que son datos de SIG. Por eso la valoración seria de un " +
                "predio se hace con el mapa delante.",
        relacionados = listOf(
            "precio_pie", "arrastre", "camino_forestal", "sig"
        )
    )
)

/** Las entradas de esta área nombran sus campos a su manera: la analogía va en llano, la explicación a fondo, y el error de texto encabeza los tropiezos (`pitfalls`). */
private fun Concepto(
    id: String, nombre: String, area: Area,
    etiquetas: List<String> = emptyList(),
    pitfalls: List<String> = emptyList(),
    relacionados: List<String> = emptyList(),
    definicion: String,
    analogia: String = "",
    explicacion: String = "",
    formula: String = "",
    unidad: String = "",
    enLaApp: String = "",
    errores: String = "",
) = Concepto(
    id = id,
    termino = nombre,
    area = area,
    sinonimos = etiquetas,
    enUnaFrase = definicion,
    enCastellanoLlano = analogia,
    aFondo = explicacion,
    formula = formula,
    unidades = unidad,
    errores = listOf(errores).filter { it.isNotBlank() } + pitfalls,
    relacionados = relacionados,
    enElPrograma = enLaApp,
)
