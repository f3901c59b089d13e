/*
 * Builds the help page for the products-and-logs module as a PaginaDeModulo, filled only with
 * fixed Spanish text and lists of strings, with no computation, input or shared state. The text
 * gives the module's purpose, when to use it, the ordered steps to reach a result, one Herramienta
 * per on-screen control or report section, what the module does not do, common pitfalls, and
 * lowercase, accent-free search terms. Each call constructs a new object from the same literals,
 * so callers need no particular call order.
 */
package com.belleno.escritorio.analisis.conocimiento

/**
 * The comoLlegarse steps are in the order a user follows them. The partes entries follow the
 * screen: the two selectors, Calcular, the example-list button and its dialog, the console module,
 * then the report sections from top to bottom, as the reading step describes. The figures in the
 * text (60 sections, 0.30 m stump, 5 cm grid, the example products' measures) and the command
 * names in relacionaCon are plain string literals, so they do not change when the code they
 * describe changes.
 */
fun paginaDeProductos(): PaginaDeModulo = PaginaDeModulo(
    identificador = "productos",
    nombre = "Productos y trozas",
    proposito =
        "Contesta cuanto vale un arbol segun como se trocee. Se define una lista de " +
            "productos -cada uno con su diametro minimo en punta, los largos que admite el " +
            "comprador, el paso de esos largos, la sobremedida y su precio- y el programa " +
            "busca donde conviene cortar el fuste para sacar el mayor valor, troza a troza, " +
            "con el sitio exacto del que sale cada una. Con un solo producto la respuesta es " +
            "obvia y el modulo Ahusamiento ya la daba: trozas iguales hasta que la punta ya " +
            "no da. Con dos o mas -aserrio largo, aserrio corto, poste, lena- donde conviene " +
            "cortar depende de lo que venga DESPUES en el mismo fuste, porque dos trozas de " +
            "2,50 m pueden valer menos que una de 4,00 y una de 1,00, o al reves, y la " +
            "diferencia solo se ve mirando el arbol entero. Por eso detras hay un optimizador " +
            "y no una regla. El metodo es programacion dinamica sobre la altura: se recorre el " +
            "fuste de arriba abajo guardando, para cada altura, el mejor valor alcanzable desde " +
            "ahi hasta la punta, y el valor de cortar una troza en un sitio es su precio mas lo " +
            "mejor que se pueda sacar de lo que queda por encima. Es el planteamiento clasico " +
            "del troceo optimo (Pnevmaticos y Mann, 1972) y da el optimo exacto de la rejilla " +
            "de corte, no una aproximacion. Ademas del valor se ensena lo que se queda en el " +
            "monte, porque un troceo que vale mucho y aprovecha poco es una decision legitima " +
            "y hay que poder verla.",
    cuandoUsarlo =
        "Cuando hay DOS O MAS productos que se pueden sacar del mismo fuste y hay que decidir " +
            "donde cortar. Con un unico producto no hace falta: el modulo Ahusamiento ya parte " +
            "el arbol en trozas del largo configurado hasta la punta minima, y eso es " +
            "exactamente lo que se hace en el monte cuando solo se vende una cosa. " +
            "Frente a los modulos de inventario -premuestreo, parcelas cuadradas, parcelas " +
            "circulares, censo- la diferencia es que alli se estima cuanta madera hay en una " +
            "superficie, y aqui se decide que se hace con un arbol: el renglon no es una " +
            "parcela, es un arbol del estudio de ahusamiento. Frente al modulo Ahusamiento, " +
            "alli se ajusta y se juzga la curva del fuste, y aqui se usa esa curva ya ajustada " +
            "para valorar. Se abre antes de vender: para comparar dos compradores, para ver " +
            "si compensa anadir un producto corto al final del fuste, o para saber cuanto se " +
            "pierde si el aserradero sube el diametro minimo en punta.",
    comoLlegarse =
        listOf(
            "Antes de entrar aqui, levanta el estudio en el modulo Ahusamiento hasta que " +
                "tenga curva: hacen falta 60 secciones medidas de la clase de corteza con la " +
                "que esta configurado el estudio. Sin curva no hay diametro a cada altura, y " +
                "sin eso no hay troceo posible; el modulo lo dice en vez de suponer una forma " +
                "de fuste.",
            "Abre Productos y trozas, en el grupo Analisis de la barra lateral.",
            "Pulsa Nueva lista de ejemplo y ponle un nombre. Entran tres productos corrientes " +
                "de aserrio de pino -Troza de aserrio, Troza corta y Lena- con sus medidas y " +
                "con PRECIO CERO.",
            "Pon los precios y las medidas de tu comprador en el modulo Consola y guiones, " +
                "con productos.guardar(...), un producto por llamada. En esta pantalla la lista " +
                "solo se lee.",
            "Vuelve a Productos y trozas y elige arriba el estudio en Curva de y la lista en " +
                "Lista de productos.",
            "Pulsa Calcular. Si falta algo no calcula: dice si lo que falta es el estudio, " +
                "la curva, la lista, los productos de la lista o los arboles con DAP y altura, " +
                "y explica por que hace falta.",
            "Lee el informe de arriba abajo: la cabecera con los cuatro indicadores y la nota " +
                "del error de la curva, La lista de productos, Que sale de cada arbol, los tres " +
                "graficos y Un arbol por dentro con su nota de lo que se queda en el monte.",
            "Cambia precios o medidas y vuelve a pulsar Calcular para comparar. Cada lista " +
                "guardada es un escenario: una por comprador, o una por ano de precios.",
            "Para llevarte una tabla a la hoja de calculo, usa archivo.csv con " +
                "trozas.por_producto: este modulo no tiene boton de PDF ni de Excel.",
        ),
    partes = listOf(
        Herramienta(
            nombre = "Curva de",
            leyenda = "El rotulo del primer selector de la barra: de que estudio de " +
                "ahusamiento se toma la forma del fuste.",
            usoTecnico = "Despliega el selector y elige el estudio. Al cambiarlo se vuelve a " +
                "calcular todo el informe. Los estudios son los del modulo Ahusamiento, con el " +
                "nombre que tengan alli.",
            salvedad = "Del estudio no se hereda solo la curva: tambien sale de ahi la ALTURA " +
                "DEL TOCON -0,30 m por omision-, que es donde empieza la primera troza y desde " +
                "donde se cuenta el fuste entero. Se cambia en el modulo Ahusamiento, no aqui. " +
                "Y elegir un estudio en este selector NO cambia el estudio abierto para las " +
                "ordenes: eso se hace con ahusamiento.abrir. Es al reves que con las listas de " +
                "productos, donde el selector si cambia la que queda abierta.",
            relacionaCon = listOf("ahusamiento.listar", "ahusamiento.curva"),
        ),
        Herramienta(
            nombre = "Lista de productos",
            leyenda = "El rotulo del segundo selector: con que lista de precios se trocea.",
            usoTecnico = "Despliega y elige la lista. Al elegirla queda ABIERTA, que es lo " +
                "mismo que hace productos.abrir, y se recalcula el informe.",
            salvedad = "Dos cosas. La primera: elegir aqui cambia la lista abierta para todas " +
                "las ordenes siguientes, asi que un guion que luego llame a productos.guardar " +
                "sin decir lista= escribira en esta. La segunda: el selector se rellena al " +
                "entrar en el modulo, asi que una lista recien creada desde la consola no " +
                "aparece hasta salir del modulo y volver a entrar. Los precios cambiados si " +
                "entran con solo pulsar Calcular, porque la lista se vuelve a leer en cada " +
                "calculo.",
            relacionaCon = listOf("productos.listar", "productos.abrir"),
        ),
        Herramienta(
            nombre = "Calcular",
            leyenda = "Trocea la tabla de tamanos con la lista elegida y pinta el informe " +
                "entero.",
            usoTecnico = "Pulsalo despues de cambiar precios o medidas desde la consola. Los " +
                "tamanos que se trocean son los arboles del propio estudio: cada arbol con DAP " +
                "mayor que cero y altura total por encima de 1,30 m da un renglon.",
            salvedad = "La tabla NO se arma con una lista fija de diametros a proposito. Una " +
                "tabla que empiece en 15 cm cuando el estudio se hizo con arboles de 30 a 60 " +
                "estaria extrapolando la curva en la mitad de sus renglones, y extrapolar un " +
                "ahusamiento es como acaba un volumen comercial equivocado. Si en el estudio " +
                "hay arboles apeados sin altura total anotada, esos arboles no salen en el " +
                "informe y nadie los echa de menos.",
            relacionaCon = listOf("trozas.optimizar", "trozas.resumen"),
        ),
        Herramienta(
            nombre = "Nueva lista de ejemplo",
            leyenda = "Crea una lista con tres productos corrientes y precio cero, para no " +
                "empezar delante de una tabla en blanco.",
            usoTecnico = "Pulsa el boton, escribe el nombre de la lista y acepta. Entran " +
                "Troza de aserrio -punta minima 25 cm, largos de 2,50 a 5,00 m de 0,50 en " +
                "0,50, sobremedida 0,10 m-, Troza corta -punta minima 18 cm, de 1,50 a 2,50 m- " +
                "y Lena -punta minima 8 cm, largo fijo de 1,00 m-. Las medidas son las " +
                "corrientes en aserrio de pino centroamericano.",
            salvedad = "Los tres entran con precio CERO y eso no es un descuido. Un precio de " +
                "ejemplo se queda puesto, se multiplica por mil metros cubicos y acaba en una " +
                "oferta; el cero obliga a escribir el precio real antes de que el resultado " +
                "signifique algo. Mientras todos valgan cero el informe sale igual, pero el " +
                "troceo elige por volumen aprovechado y no por valor, y lo avisa.",
            relacionaCon = listOf("productos.crear"),
        ),
        Herramienta(
            nombre = "Nueva lista de productos",
            leyenda = "El dialogo que pide el nombre al crear la lista de ejemplo.",
            usoTecnico = "Escribe como se llama la lista y acepta. Cancelar no deja nada " +
                "creado. Ponle un nombre que distinga el escenario: el comprador, el destino o " +
                "el ano de los precios.",
            salvedad = "El dialogo pide el nombre y nada mas. La MONEDA no se pregunta aqui, y " +
                "tampoco hay otra pantalla donde ponerla: se declara al crear la lista con " +
                "productos.crear(nombre=\"...\", moneda=\"...\"). Una lista sin moneda calcula " +
                "igual, pero el informe escribe los valores sin unidad y lo avisa, porque " +
                "suponer una moneda seria decidir por el tecnico un dato que no dio.",
            relacionaCon = listOf("productos.crear"),
        ),
        Herramienta(
            nombre = "Consola y guiones",
            leyenda = "Es el modulo desde el que se escribe y se corrige la lista de " +
                "productos, porque la pantalla de Productos y trozas no la edita.",
            usoTecnico = "Una llamada por producto: productos.guardar(producto=\"Aserrio\", " +
                "diametro_minimo_punta_cm=25, largo_minimo_m=2.5, largo_maximo_m=5, " +
                "paso_largo_m=0.5, precio_m3=1200). Son opcionales precio_pieza -para lo que se " +
                "paga por unidad, como postes y horcones-, diametro_maximo_punta_cm, " +
                "diametro_maximo_base_cm -lo que admite la maquina por el extremo grueso- y " +
                "sobremedida_m. Para quitar uno, productos.quitar.",
            salvedad = "Cuando ya hay un producto con ese nombre, sin distinguir mayusculas, " +
                "productos.guardar lo REEMPLAZA entero: lo que no se vuelva a pasar se queda en " +
                "su valor por omision -precio cero, sobremedida cero, sin topes de diametro-. " +
                "Para cambiar solo el precio hay que volver a escribir todas las medidas en la " +
                "misma llamada. Y el producto se comprueba ANTES de guardarlo: uno con medidas " +
                "imposibles se rechaza en el acto y con su nombre, en vez de quedar guardado y " +
                "reventar mas tarde al trocear, lejos de donde se escribio.",
            relacionaCon = listOf("productos.guardar", "productos.quitar", "productos.borrar",
                "programa.abrir_modulo"),
        ),
        Herramienta(
            nombre = "Troceo optimo con",
            leyenda = "La cabecera del informe, que lleva el nombre de la lista entre comillas " +
                "y los cuatro indicadores del conjunto: Arboles del estudio, Valor medio por " +
                "arbol, Aprovechamiento medio y Productos.",
            usoTecnico = "Miralo primero para saber sobre que se esta hablando: cuantos arboles " +
                "entraron, cuanto vale de media cada uno con esta lista, que parte del fuste se " +
                "aprovecha y cuantos productos tiene la lista.",
            salvedad = "Valor medio por arbol es la media aritmetica de los arboles del " +
                "ESTUDIO, no un valor por hectarea ni el de un rodal: si el estudio tiene mas " +
                "arboles gruesos que el monte, la media sale alta. Y Aprovechamiento medio no " +
                "es la media de los porcentajes: es el volumen aprovechado de todos dividido " +
                "entre el volumen total de todos, asi que los arboles grandes pesan mas. Debajo, " +
                "la nota dice con cuantos arboles y secciones se ajusto la curva y cual es su " +
                "error prediciendo arboles que no vio; ese error se traslada al diametro en punta " +
                "de cada troza, que es lo que decide a que producto va.",
            relacionaCon = listOf("trozas.resumen"),
        ),
        Herramienta(
            nombre = "La lista de productos",
            leyenda = "La tabla que ensena con que se ha calculado: Producto, Punta minima " +
                "(cm), Largos (m), Paso (m), Sobremedida (m) y Precio por m3 con la moneda de " +
                "la lista.",
            usoTecnico = "Es de lectura: sirve para comprobar que los precios que se estan " +
                "usando son los de verdad antes de creerse el resultado. El diametro minimo en " +
                "punta es el limite que manda: por debajo, la madera ya no sirve para ese " +
                "producto.",
            salvedad = "Esta tabla no lo ensena todo. No salen el precio por pieza ni los topes " +
                "de diametro en punta y en base, asi que un poste con tope de punta se ve " +
                "identico a uno sin tope y un producto que se paga por unidad aparece con " +
                "precio cero por metro cubico. La lista completa, campo por campo, se ve con " +
                "productos.detalle. Y cuando TODOS los productos valen cero por metro cubico y " +
                "cero por pieza sale un aviso; si uno solo tiene precio y los demas estan a " +
                "cero no avisa nada, y el optimizador mandara todo el fuste al unico producto " +
                "pagado.",
            relacionaCon = listOf("productos.detalle", "productos.guardar", "productos.quitar"),
        ),
        Herramienta(
            nombre = "Que sale de cada arbol",
            leyenda = "Un renglon por arbol del estudio, del mas delgado al mas grueso, con DAP " +
                "(cm), Altura (m), Trozas, Volumen aprovechado (m3), Volumen del fuste (m3), " +
                "Aprovechamiento (%) y Valor.",
            usoTecnico = "Recorrela buscando el tamano a partir del cual el valor da un salto: " +
                "ahi esta el diametro en el que el arbol empieza a dar el producto caro, y esa " +
                "es la decision silvicola que el modulo ayuda a tomar.",
            salvedad = "Volumen del fuste se cuenta desde el tocon hasta la punta, asi que el " +
                "tocon no entra ni como aprovechado ni como desperdicio, y la copa si. Un arbol " +
                "pequeno puede salir con cero trozas, cero valor y aprovechamiento cero sin " +
                "ningun error: quiere decir que no alcanza el diametro minimo en punta de " +
                "ningun producto con los largos que admiten.",
            relacionaCon = listOf("trozas.por_producto", "archivo.csv"),
        ),
        Herramienta(
            nombre = "Valor por arbol segun su diametro",
            leyenda = "El grafico de puntos que ensena como sube el valor del arbol con el " +
                "DAP, con esta lista de precios.",
            usoTecnico = "Buscale los escalones. Una nube que sube suave dice que el precio " +
                "lo pone el volumen; un escalon dice que a partir de ese diametro entra un " +
                "producto mejor pagado.",
            salvedad = "El eje no lleva simbolo de moneda si la lista no la declara: pone " +
                "Valor a secas. Dos graficos de dos listas distintas no se pueden comparar de " +
                "memoria si una esta en una moneda y la otra en otra, y nada en la pantalla lo " +
                "va a impedir.",
            relacionaCon = listOf("trozas.por_producto"),
        ),
        Herramienta(
            nombre = "Cuanto del fuste se aprovecha",
            leyenda = "El grafico del aprovechamiento por arbol, con una linea de referencia " +
                "en 100 rotulada todo el fuste.",
            usoTecnico = "Sirve para ver a que tamanos se esta dejando madera en el monte. Si " +
                "los arboles grandes bajan de aprovechamiento, suele faltar un producto corto o " +
                "de punta delgada que recoja el final del fuste.",
            salvedad = "Aprovechar mas no es siempre mejor. Si el producto caro exige punta " +
                "gruesa, el optimizador puede preferir un troceo que deje mas madera arriba " +
                "porque paga mas abajo, y eso es una decision correcta. El grafico esta para " +
                "verla, no para corregirla.",
            relacionaCon = listOf("trozas.por_producto"),
        ),
        Herramienta(
            nombre = "Volumen por producto",
            leyenda = "El grafico de barras con los metros cubicos que salen de cada producto " +
                "en todo el estudio. Es la pregunta del comprador.",
            usoTecnico = "Miralo cuando lo que hay que contestar no es cuanto vale sino cuanto " +
                "hay de cada cosa: cuantos metros cubicos de aserrio, cuantos de troza corta, " +
                "cuanta lena.",
            salvedad = "Son los metros cubicos de los arboles del estudio, no del rodal: no " +
                "estan multiplicados por ninguna densidad ni por ninguna superficie. Para " +
                "llevarlo a una poblacion hay que cruzarlo con la distribucion por clase " +
                "diametrica del inventario, y eso se hace con trozas.por_producto y la tabla " +
                "del modulo de inventario que corresponda.",
            relacionaCon = listOf("trozas.por_producto"),
        ),
        Herramienta(
            nombre = "Un arbol por dentro",
            leyenda = "El troceo completo de un arbol concreto, troza a troza: Troza, " +
                "Producto, Desde (m), Hasta (m), Largo (m), Base (cm), Punta (cm), Volumen (m3) " +
                "y Valor. Debajo, la nota de lo que se queda en el monte.",
            usoTecnico = "Es la seccion que se lleva al monte y con la que se instruye al " +
                "motosierrista: cada renglon dice de que altura a que altura sale la troza y " +
                "con que diametros. El titulo lleva el DAP y la altura del arbol que se esta " +
                "ensenando.",
            salvedad = "No es el arbol mayor ni el arbol medio: es el de diametro MEDIANO del " +
                "estudio, porque el mayor es el caso bonito y no representa lo que se va a " +
                "cortar. Y las trozas no tienen por que salir pegadas: entre dos puede quedar " +
                "un trozo sin usar, porque el optimo no obliga a cortar seguido desde el tocon. " +
                "La nota final separa las dos causas de lo que se queda: el trozo de arriba que " +
                "ya no da el diametro minimo, y la madera que ningun producto de la lista " +
                "admite.",
            relacionaCon = listOf("trozas.optimizar"),
        ),
    ),
    queNoHace =
        "No edita la lista de productos en pantalla. Lo unico que se crea con el raton es la " +
            "lista de ejemplo con tres productos a precio cero; los precios, las medidas y la " +
            "moneda se escriben con ordenes desde el modulo Consola y guiones o desde el " +
            "conector. No escribe PDF ni Excel: este modulo no tiene esos botones, y lo que se " +
            "lleva a otro programa sale con archivo.csv pidiendo una orden que devuelva tabla. " +
            "No elige moneda ni pone simbolos, y la moneda solo se puede declarar al crear la " +
            "lista: no hay ninguna orden que la cambie despues, asi que una lista con la moneda " +
            "equivocada se vuelve a crear. No descuenta el ancho de la sierra: por omision es " +
            "cero, porque en el monte son ocho milimetros, muy por debajo de la rejilla de " +
            "corte de 5 cm, y meterlos obligaria a una rejilla diez veces mas fina para " +
            "representar una perdida que no cambia ninguna decision. No redondea medidas a " +
            "escondidas: un largo que no cae en la rejilla se rechaza con el nombre de su " +
            "producto, porque 2,44 redondeado a 2,45 es una troza que el aserradero rechaza. " +
            "No juzga la calidad de la madera: el unico criterio son el diametro y el largo, y " +
            "no entran nudos, curvatura, pudricion ni clase de tabla. No da valor por hectarea " +
            "ni total de rodal, ni se enlaza con ningun inventario: trabaja arbol a arbol sobre " +
            "los tamanos del estudio de ahusamiento. No supone la forma del fuste: sin curva " +
            "ajustada se para y lo dice. Y no entra en el respaldo de archivo.respaldo, que " +
            "copia los cinco almacenes de inventarios: las listas de productos se guardan en su " +
            "propio archivo y hay que copiarlas aparte.",
    trampas = listOf(
        "Buscar donde se escriben los precios en la pantalla. No se escriben: la tabla La lista " +
            "de productos es de lectura y el unico boton que crea algo deja los tres productos " +
            "a precio cero. Los precios se ponen con productos.guardar(...) desde el modulo " +
            "Consola y guiones, una llamada por producto.",
        "Creerse un informe calculado con precios cero. Con todos los productos a cero el " +
            "troceo se hace igual, pero elige por volumen aprovechado y no por valor: son dos " +
            "respuestas distintas. El aviso esta en la seccion de la lista, justo debajo de la " +
            "tabla.",
        "Poner precio a un solo producto y dejar los demas a cero. Entonces no salta ningun " +
            "aviso -solo salta cuando TODOS valen cero- y el optimizador manda todo el fuste " +
            "que pueda al unico producto pagado, porque lo demas no suma nada. El resultado " +
            "parece un troceo optimo y es una lista a medio escribir.",
        "Usar productos.guardar para cambiar solo el precio. Reemplaza el producto entero " +
            "cuando ya hay uno con ese nombre: lo que no se vuelva a pasar vuelve a su valor " +
            "por omision, asi que una sobremedida de 0,10 m o un tope de base se pierden sin " +
            "avisar. Hay que escribir todas las medidas en la misma llamada.",
        "Pedir largos que no caen en la rejilla de corte de 5 cm. Un producto de 2,44 m se " +
            "rechaza con su nombre y diciendo que no se redondea a escondidas. Es a proposito: " +
            "la rejilla es donde se puede cortar, y una medida redondeada es una troza que el " +
            "comprador no recibe.",
        "Leer la tabla de la lista como si estuviera entera. No ensena el precio por pieza ni " +
            "los topes de diametro en punta y en base. Un poste que se paga por unidad aparece " +
            "con precio cero por metro cubico, y uno con tope de punta se ve igual que uno sin " +
            "tope. Para verlo todo, productos.detalle.",
        "Esperar que los dos selectores se comporten igual. Elegir una lista en Lista de " +
            "productos la deja abierta para todas las ordenes; elegir un estudio en Curva de no " +
            "cambia el estudio abierto. Un guion lanzado despues puede estar troceando con la " +
            "lista que se acaba de elegir y con otro estudio distinto del que se ve en pantalla.",
        "Crear una lista desde la consola y buscarla en el selector. No aparece hasta salir del " +
            "modulo y volver a entrar, que es cuando se rellenan los selectores. Los precios " +
            "cambiados si entran con solo pulsar Calcular.",
        "Ponerle a dos listas el mismo nombre. Las listas se buscan por nombre, asi que la " +
            "segunda no se alcanza ni desde el selector ni desde las ordenes: todo va a parar " +
            "a la primera. Conviene que el nombre diga el comprador y el ano.",
        "Buscar la altura del tocon en este modulo. Sale del estudio de ahusamiento -0,30 m " +
            "por omision- y se cambia alli. Manda mas de lo que parece: es donde empieza la " +
            "primera troza, es el cero de la rejilla de corte, y es desde donde se cuenta el " +
            "fuste entero del que sale el porcentaje de aprovechamiento.",
        "Leer el aprovechamiento como si le faltara la copa. El 100 % es el fuste desde el " +
            "tocon hasta la punta, copa incluida, asi que nunca se llega a 100. Lo que falta " +
            "es el trozo final que ya no da el diametro minimo mas la madera que ningun " +
            "producto de la lista admite, y la nota de la ultima seccion separa las dos cosas.",
        "Creer que subir la sobremedida es gratis. Se corta del arbol y no se paga -el volumen " +
            "y el precio salen del largo comercial-, y ademas el diametro de punta se mide " +
            "donde queda el corte, mas arriba y mas delgado, asi que el producto se vuelve mas " +
            "exigente. Baja el valor por dos sitios a la vez.",
        "Tomar el arbol de la ultima seccion por el arbol medio. Es el de diametro mediano del " +
            "estudio, elegido a proposito porque el mayor es el caso bonito y no representa " +
            "lo que se va a cortar.",
        "Pedirle a este modulo el valor de un rodal. Cada renglon es un arbol del estudio de " +
            "ahusamiento, no una parcela: no hay factor de expansion, ni hectareas, ni error " +
            "de muestreo. Para llegar al rodal hay que cruzar trozas.por_producto con la " +
            "distribucion por clase diametrica del inventario que corresponda.",
        "Estirar trozas.por_producto fuera del rango del estudio. La orden trocea los " +
            "diametros que se le pidan, y pedir de 15 a 70 cm cuando el estudio se hizo con " +
            "arboles de 30 a 60 es extrapolar la curva. La pantalla no extrapola nunca porque " +
            "usa los arboles del propio estudio; la orden hace lo que se le mande. Ademas, si " +
            "no se le da la recta con altura_a y altura_b, la saca de los arboles del estudio " +
            "por minimos cuadrados, y si no hay al menos tres con altura se para en vez de " +
            "inventarse una relacion.",
        "Fiarse del respaldo para las listas. archivo.respaldo copia los cinco almacenes de " +
            "inventarios y no incluye las listas de productos: se guardan en su propio archivo, " +
            "junto a los datos, y hay que copiarlas a mano o volver a escribirlas.",
    ),
    terminos = listOf(
        "productos", "producto", "trozas", "troza", "troceo", "trocear", "troceo optimo",
        "optimizar", "optimizacion", "optimo", "programacion dinamica", "pnevmaticos", "mann",
        "aserrio", "aserradero", "madera",
        "precio", "precios", "lista de precios", "valor", "valorar", "valoracion", "moneda",
        "comprador", "venta", "vender", "mercado",
        "poste", "postes", "horcon", "lena", "puntal", "surtidos",
        "punta minima", "diametro minimo", "punta delgada",
        "largo comercial", "largos", "paso",
        "sobremedida", "rejilla", "corte", "cortes", "escuadrar", "patio", "escalar",
        "aprovechamiento", "desperdicio", "monte", "residuo",
        "rendimiento", "metros cubicos",
        "fuste", "tocon", "copa",
        "ahusamiento", "curva", "perfil", "arbol", "escenario",
        "precio por pieza",
    ),
)
