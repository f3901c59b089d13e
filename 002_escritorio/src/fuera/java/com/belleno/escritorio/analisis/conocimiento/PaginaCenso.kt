package com.belleno.escritorio.analisis.conocimiento

/** Pagina de conocimiento del modulo de inventario por censo: guia para llevarlo completo y
 *  explicacion de lo que hay que saber para leer el resultado. */
fun paginaDeCenso(): PaginaDeModulo = PaginaDeModulo(
    codigo = "censo",
    nombre = "Inventario por censo",
    descripcion =
        "Calcular el inventario de un aprovechamiento en el que se midieron TODOS los arboles " +
        "aprovechables, uno por uno, y no una muestra. Se trabaja por unidades de corta, cada " +
        "una con su superficie, y sale lo que se lleva al expediente: volumen total y neto, " +
        "reparto por unidad, por clase comercial, por rangos de diametro y por especie, la tabla " +
        "de la unidad por clases diametricas de 2 cm, y el informe en PDF y en Excel. " +
        "Como se recorrio el monte entero no hay error de muestreo que calcular: no hay una " +
        "muestra de la que estimar, hay la cuenta de lo que se midio. La unica parte estimada es " +
        "la altura de los arboles a los que no se les midio, y el modulo dice en cada pantalla " +
        "cuantos son, de donde sale su altura y cuanto puede moverse el volumen por ellos.",
    cuandoUsar =
        "Cuando se recorrio la unidad entera y hay un renglon por arbol: es el inventario de un " +
        "plan de manejo y lo que llega en la hoja de Excel de la brigada. Los otros tres modos de " +
        "inventariar -premuestreo, parcelas cuadradas y parcelas circulares- levantan unas cuantas " +
        "parcelas y estiman el rodal a partir de ellas, con su error de muestreo y su intervalo de " +
        "confianza; aqui no hay nada de eso porque no hay muestra. La regla practica para elegir es " +
        "el archivo de campo: si trae parcelas, con su tamano y su ubicacion, el trabajo es de los " +
        "modulos de parcelas; si trae arboles sueltos con especie y diametro, es de este. Y si lo " +
        "que hay son unos cuantos arboles levantados para decidir cuantas parcelas hacen falta " +
        "despues, eso es premuestreo y tampoco es esto.",
    pasos = listOf(
        "Pulsa Nuevo inventario, en el pie del navegador de la izquierda. La ficha se pide " +
            "ANTES de crear nada, asi que cancelarla no deja un inventario vacio en la lista. " +
            "En ella van el nombre del trabajo, la ecuacion de volumen, la curva de altura, el " +
            "DAP minimo de la tabla, el defecto general, los dos rangos de diametro del informe " +
            "y los datos del levantamiento -sitio, municipio, tecnico y fecha-. Se acepta con " +
            "Crear inventario, y el inventario nace con una unidad llamada Unidad 1.",
        "Crea las demas unidades de corta con Nueva unidad y ponle a cada una su superficie " +
            "en hectareas. Si el trabajo entero es una sola unidad, con la que ya trae basta. " +
            "La superficie es de la unidad y no del inventario: es lo que convierte el recuento " +
            "en valores por hectarea.",
        "Mete los arboles. Importar arboles lee el archivo de campo en xlsx, csv, txt o dbf y " +
            "reconoce las cabeceras en cualquier orden; Anotar arboles abre la tabla de la " +
            "unidad para teclearlos o pegarlos desde Excel. Las dos cosas se pueden combinar en " +
            "la misma unidad.",
        "Lee la pantalla del inventario antes de calcular. Ahi estan los indicadores -Unidades, " +
            "Arboles medidos, Superficie y Con altura medida-, la ecuacion en uso con el nombre " +
            "de la curva, los avisos de lo que hay que saber para leer el resultado, la tabla de " +
            "unidades, la de especies medidas y, al final, la seccion Falta para poder calcular " +
            "con lo que de verdad impide dar un numero.",
        "Abre Curva de altura y mira dos secciones: La curva que se esta aplicando, que dice " +
            "cual manda y con que coeficientes, y De donde salen los datos, que dice hasta donde " +
            "llegan las alturas medidas. Si hay tramos de diametro sin ninguna altura medida, " +
            "ahi la curva no interpola, extrapola, y esos son justo los arboles gruesos que mas " +
            "volumen aportan.",
        "Pulsa Calcular inventario. Si falta algo sale el aviso Falta algo para poder calcular " +
            "y no se calcula nada; si no, aparece el resultado con su barra propia arriba.",
        "En el resultado, lee primero De donde sale el volumen: que ecuacion recibio cada " +
            "especie, cuantas alturas son medidas y cuantas de curva, y la seccion Cuanto se " +
            "apoya el volumen en alturas estimadas cuando se puede calcular. Es lo que pregunta " +
            "un revisor y lo que hace defendible la cifra de arriba.",
        "Comprueba el reparto: Resultado por unidad, Reparto por clase comercial, Reparto por " +
            "rangos de DAP, Reparto por especie y, al final, la Tabla de la unidad por clases " +
            "diametricas de 2 cm, que es el producto que se entrega.",
        "Corrige lo que haga falta -un arbol, una superficie, la ficha- y pulsa Recalcular: el " +
            "resultado que se esta viendo es la foto del momento en que se calculo y no se " +
            "refresca solo.",
        "Descargar PDF guarda el informe completo con formato APA y Descargar Excel deja cada " +
            "tabla en su hoja. Las dos salen del ultimo calculo: no lo repiten solas."
    ),
    herramientas = listOf(
        // Navegacion
        Herramienta(
            nombre = "Lista de inventarios y unidades",
            sirveParaQue = "La columna de la izquierda, bajo el rotulo INVENTARIO POR CENSO. Es la " +
                "navegacion entera del modulo: cada inventario con sus unidades colgando.",
            comoSeUsa = "Pincha un inventario para ver su resumen, o una unidad para abrirla. El " +
                "boton derecho abre el menu sin moverse de sitio: sobre una unidad da Abrir " +
                "unidad, Anotar arboles, Datos de la unidad, Importar arboles aqui y Borrar " +
                "unidad; sobre un inventario da Abrir inventario, Datos del inventario, Nueva " +
                "unidad, Importar arboles, Curva de altura, Calcular inventario y Borrar inventario.",
            ojo = "Debajo de cada nombre hay un resumen que se lee de un vistazo y que evita la " +
                "mitad de los sustos: el del inventario dice unidades, arboles y hectareas, y el " +
                "de cada unidad dice arboles y si tiene superficie o pone sin superficie. Una " +
                "unidad sin arboles se pinta con la barra apagada. Si el total de hectareas no " +
                "cuadra con el plan de manejo, la unidad que falta se ve aqui sin abrir nada.",
            claves = listOf("censo.listar", "censo.abrir", "censo.unidades")
        ),
        Herramienta(
            nombre = "Buscar...",
            sirveParaQue = "Filtra la lista de inventarios del navegador cuando ya hay muchos guardados.",
            comoSeUsa = "Es la casilla de arriba del navegador. Filtra por nombre del inventario, " +
                "nombre de unidad, sitio, municipio, tecnico y codigo de especie, asi que se " +
                "puede buscar por quien levanto el trabajo o por una especie que se sabe que esta " +
                "dentro. Mientras hay filtro, los inventarios que quedan se despliegan solos para " +
                "ver sus unidades.",
            ojo = "Filtra la lista, no los datos: lo que no se ve sigue existiendo y sigue " +
                "contando en todo lo demas. Debajo del titulo se lee cuantos hay visibles de " +
                "cuantos en total, y esa linea es la forma de darse cuenta de que quedo un filtro " +
                "puesto de antes.",
            claves = listOf("censo.listar")
        ),
        Herramienta(
            nombre = "Nuevo inventario",
            sirveParaQue = "Crea un inventario por censo y lo deja abierto, con su primera unidad ya hecha.",
            comoSeUsa = "Esta en el pie del navegador de la izquierda, en el menu del boton " +
                "derecho sobre el fondo de la lista y tambien en la pantalla que sale cuando " +
                "todavia no hay ninguno. Se rellena la ficha y se acepta con Crear inventario. " +
                "El inventario nace con una unidad llamada Unidad 1, para que se puedan meter " +
                "arboles sin mas tramite.",
            ojo = "Cancelar la ficha no deja basura en la lista, porque se pide antes de crear " +
                "nada. Lo que si conviene es rellenarla entera de una vez: el DAP minimo, el " +
                "defecto y los dos rangos vienen con valores de partida -18,0 cm, 0 % y 23,9 y " +
                "30,0 cm- y, si no se tocan, el inventario calcula igual y nadie avisa de que " +
                "eran los de fabrica y no los del plan de manejo.",
            claves = listOf("censo.crear", "censo.abrir")
        ),
        Herramienta(
            nombre = "Datos del inventario",
            sirveParaQue = "La ficha donde se decide como se calcula todo: ecuacion de volumen, curva " +
                "de altura, DAP minimo de la tabla, defecto general, rangos de diametro del informe " +
                "y cabecera del levantamiento.",
            comoSeUsa = "Boton de la barra del inventario, y tambien Datos del inventario en el " +
                "menu del boton derecho sobre el en el navegador. La casilla Cual se usa elige entre " +
                "cinco formas de aplicar la ecuacion: cada especie con la suya -automatico y " +
                "recomendado-, la de pino del censo, la de una especie del catalogo que se busca con " +
                "Buscar especie..., la cilindrica con factor de forma 0,5, o una formula propia " +
                "escrita en la casilla Formula con las variables D y H. Debajo hay un recuadro que " +
                "ensena lo que da esa ecuacion para un arbol de 30 cm y 20 m y para uno de 50 cm y 25 m.",
            ojo = "Que una formula se pueda evaluar no quiere decir que este bien: multiplicar por " +
                "50 en vez de por 0,5 se evalua igual de bien y da cien veces el volumen real. Para " +
                "eso estan los dos arboles de prueba, y hay que mirarlos. Ademas, con una especie " +
                "detras la casilla Formula se apaga a proposito: las ecuaciones del censo tienen DOS " +
                "tramos -la de pino cambia de expresion por encima de 29,9 cm- y en una casilla de " +
                "texto solo cabria uno, asi que rehacer un arbol grueso con lo que se viera ahi " +
                "daria otro numero.",
            claves = listOf("censo.ficha", "censo.editar", "censo.configurar", "censo.ecuaciones")
        ),
        Herramienta(
            nombre = "Buscar especie...",
            sirveParaQue = "Elige del catalogo la especie cuya ecuacion se va a aplicar a TODO el " +
                "inventario.",
            comoSeUsa = "Boton de la ficha del inventario. Se enciende solo cuando en Cual se usa " +
                "esta elegida la opcion de una especie del catalogo. Abre la ventana Elegir especie, " +
                "se busca por codigo o por nombre, y al aceptar el programa ensena la ecuacion " +
                "resuelta, sus coeficientes y en una linea como la resolvio.",
            ojo = "Lo que se guarda es el CODIGO de la especie, no una formula copiada, y por eso " +
                "se aplica la ecuacion entera con sus dos tramos. Esta opcion es para cuando el plan " +
                "de manejo exige una ecuacion concreta; en un bosque mixto lo correcto sigue siendo " +
                "el automatico, porque aqui todos los arboles, sean lo que sean, reciben la ecuacion " +
                "de esa especie.",
            claves = listOf("censo.configurar", "censo.ecuaciones")
        ),
        Herramienta(
            nombre = "Nueva unidad",
            sirveParaQue = "Anade una unidad de corta al inventario abierto, con su superficie.",
            comoSeUsa = "Boton de la barra del inventario y opcion del menu del boton derecho " +
                "sobre el inventario. Se le pone el nombre del plan de manejo -U-1, Unidad 3, lo " +
                "que sea- y las hectareas en Superficie (ha), y se acepta con Crear unidad. " +
                "Mientras se escribe la superficie, la ficha dice cuantos arboles por hectarea " +
                "cuenta cada arbol con ese numero, que es la forma rapida de cazar una coma mal puesta.",
            ojo = "Sin superficie el inventario se calcula igual y el volumen total es correcto: " +
                "lo que no sale es la densidad, ni el area basal por hectarea, ni el volumen por " +
                "hectarea, que es justo lo que se lleva al plan de manejo. El programa lo dice en " +
                "vez de dividir entre cero en silencio, y en el navegador esa unidad aparece " +
                "marcada como sin superficie. Dos unidades no pueden llamarse igual: en el informe " +
                "no se distinguirian.",
            claves = listOf("censo.unidad_crear", "censo.unidades")
        ),
        Herramienta(
            nombre = "Datos de la unidad",
            sirveParaQue = "Cambia el nombre, la superficie y las observaciones de una unidad de corta.",
            comoSeUsa = "Boton de la barra que sale al abrir una unidad, y tambien opcion de su " +
                "menu del boton derecho. Es una ficha corta a proposito: una unidad es su nombre y " +
                "sus hectareas.",
            ojo = "La superficie vive aqui y no en el inventario. La del inventario entero es la " +
                "SUMA de las de sus unidades, asi que no se escribe en ningun sitio: si el total no " +
                "cuadra, la que falta es la de alguna unidad. Por eso la orden censo.configurar solo " +
                "acepta area_ha cuando el inventario tiene una sola unidad, y con varias se para en " +
                "vez de repartirla entre ellas.",
            claves = listOf("censo.unidad_editar", "censo.unidades")
        ),
        // Captura
        Herramienta(
            nombre = "Importar arboles",
            sirveParaQue = "Lee un archivo de campo -xlsx, csv, txt o dbf- y mete sus arboles en " +
                "una unidad.",
            comoSeUsa = "Boton de la barra del inventario y opcion de su menu del boton derecho. " +
                "Si hay varias unidades pregunta en la ventana Elegir unidad a cual van los arboles " +
                "antes de abrir el archivo; con una sola no pregunta, porque no hay nada que elegir. " +
                "El reconocimiento de columnas es el mismo de la aplicacion de campo: acepta las " +
                "cabeceras en cualquier orden y no exige que esten en la primera fila. Al terminar " +
                "dice cuantos arboles entraron y en que unidad.",
            ojo = "Los arboles se ANADEN a los que ya habia; no sustituyen nada, y el propio aviso " +
                "del final lo dice. Esta hecho asi porque lo normal es que el trabajo llegue " +
                "partido en dos brigadas, pero significa que importar dos veces el mismo archivo " +
                "duplica el inventario entero sin dar ningun error. Si hay que reemplazar, primero " +
                "se vacia: la unidad, borrando sus filas en Anotar arboles; el inventario completo, " +
                "con censo.limpiar. Y la pregunta de a que unidad van hay que leerla: meter media " +
                "brigada en la unidad equivocada no da ningun fallo y se descubre al repartir el " +
                "volumen.",
            claves = listOf("censo.importar", "censo.limpiar")
        ),
        Herramienta(
            nombre = "Importar aqui",
            sirveParaQue = "Lo mismo que Importar arboles, pero sin preguntar: entra en la unidad abierta.",
            comoSeUsa = "Boton de la barra de la unidad. En el menu del boton derecho sobre una " +
                "unidad, la misma accion se llama Importar arboles aqui. Se usa cuando ya se esta " +
                "trabajando dentro de una unidad concreta y se sabe que el archivo es suyo.",
            ojo = "Justo porque no pregunta, aqui el error de unidad es mas facil: comprueba en la " +
                "cabecera que la unidad abierta es la del archivo antes de elegirlo. Igual que en el " +
                "otro, los arboles se anaden a los que ya hubiera.",
            claves = listOf("censo.importar")
        ),
        Herramienta(
            nombre = "Anotar arboles",
            sirveParaQue = "La tabla de captura de la unidad: un renglon por arbol, con N, Especie, " +
                "DAP (cm), Altura (m), Clase, Defecto (%) y Observacion.",
            comoSeUsa = "Boton de la barra de la unidad y opcion de su menu del boton derecho. " +
                "Se comporta como una hoja de calculo: escribir empieza a editar sin doble clic, " +
                "Intro baja de fila y Mayusculas+Intro sube, Supr vacia lo marcado, Ctrl+C y " +
                "Ctrl+V copian y pegan bloques enteros con tabuladores como Excel, Ctrl+D rellena " +
                "hacia abajo y Ctrl+Z y Ctrl+Y deshacen y rehacen el bloque entero. Al llegar al " +
                "ultimo renglon se anade otro solo, y Anadir fila anade uno a mano. Abajo hay un " +
                "resumen en vivo -arboles validos, especies, area basal y densidad- que se mueve " +
                "mientras se escribe. Se cierra con Guardar arboles.",
            ojo = "Esta ventana SUSTITUYE todos los arboles de esa unidad por lo que tenga la " +
                "tabla al guardar; los de las demas unidades no se tocan. Tres cosas mas: una fila " +
                "sin especie o sin diametro no se guarda -antes de cerrar se dice cuantas son y " +
                "cuales, y se puede volver atras-; una altura en blanco no es lo mismo que un cero, " +
                "porque en blanco significa que no se midio y la completa la curva mientras que un " +
                "cero seria una altura medida de cero metros; y en la columna Especie hace falta " +
                "doble clic para abrir el buscador del catalogo, aunque escribir el codigo " +
                "directamente funciona siempre.",
            claves = listOf("censo.arboles", "censo.arboles_cargar", "censo.limpiar")
        ),
        Herramienta(
            nombre = "Catalogo de especies",
            sirveParaQue = "Pone el codigo de una especie del catalogo en las filas marcadas de la tabla.",
            comoSeUsa = "Boton de la ventana de arboles. Se marcan antes las filas -se puede marcar " +
                "un bloque entero-, se pulsa, se busca la especie en la ventana Elegir especie y su " +
                "codigo se escribe en todas ellas.",
            ojo = "Si no hay ninguna fila marcada avisa y no hace nada, que es lo que parece un fallo " +
                "la primera vez. Importa acertar con el codigo: de el sale la ecuacion de volumen " +
                "cuando el inventario esta en automatico, y una especie que el programa no reconoce " +
                "de ninguna forma recibe la de latifoliada como respaldo. El volumen sale igual, asi " +
                "que el unico sitio donde eso se ve es el aviso del informe.",
            claves = listOf("censo.ecuaciones")
        ),
        Herramienta(
            nombre = "Renumerar",
            sirveParaQue = "Pone 1, 2, 3 a los arboles de la tabla por el orden en que estan ahora.",
            comoSeUsa = "Boton de la ventana de arboles. Solo numera las filas que tienen algo escrito.",
            ojo = "Pisa los numeros que traia el campo. Si la boleta de marqueo lleva su propia " +
                "numeracion -y en un censo con arboles marcados fisicamente la lleva-, renumerar " +
                "rompe la correspondencia entre el papel y el archivo, y despues no hay forma de " +
                "volver a atarlos. Se usa cuando los numeros no significan nada fuera del programa."
        ),
        Herramienta(
            nombre = "Ordenar por diametro",
            sirveParaQue = "Coloca los arboles de menor a mayor diametro y manda las filas vacias al final.",
            comoSeUsa = "Boton de la ventana de arboles. Sirve para revisar de un vistazo los " +
                "extremos: el arbol de 4 cm que se colo y el de 180 cm que es una coma mal puesta.",
            ojo = "Cambia el orden de las filas, no los numeros: cada arbol se lleva el suyo consigo, " +
                "y al volver a abrir la tabla los arboles salen otra vez por numero. Lo que si " +
                "cambia las cosas es pulsar Renumerar despues de ordenar: ahi los numeros pasan a " +
                "seguir el orden de diametro, que ya no es el del recorrido de campo."
        ),
        Herramienta(
            nombre = "Quitar fila",
            sirveParaQue = "Borra de la tabla de captura solo las filas marcadas.",
            comoSeUsa = "Boton de la ventana de arboles. Se marcan las filas y se pulsa; si no hay " +
                "ninguna marcada avisa y no borra nada.",
            ojo = "Quitar una fila aqui no borra nada todavia: lo que borra es Guardar arboles, " +
                "porque al guardar la unidad se queda exactamente con lo que hay en la tabla. " +
                "Cerrar la ventana sin guardar deja los arboles como estaban, y esa es la unica " +
                "forma de deshacer un borrado de filas una vez pasada la ventana.",
            claves = listOf("censo.arboles")
        ),
        Herramienta(
            nombre = "Curva de altura",
            sirveParaQue = "La relacion diametro-altura de este inventario: la que completa la " +
                "altura de los arboles a los que no se les midio.",
            comoSeUsa = "Boton de la barra del inventario, opcion de su menu del boton derecho y " +
                "tambien boton de la barra del resultado. La ventana solo explica, no cambia " +
                "ningun dato, y se cierra con Cerrar. Arriba, La curva que se esta aplicando dice " +
                "cual manda y con que coeficientes. Despues: De donde salen los datos, que ensena " +
                "hasta donde llegan las alturas medidas y avisa de los tramos de diametro sin " +
                "ninguna; Comparacion de los siete modelos, con su error fuera de muestra; La curva " +
                "que se usa, con los pesos del ensamble; y Altura que da la curva, una tabla cada 5 " +
                "cm de diametro para contrastarla con lo que se ve en el monte.",
            ojo = "Casi toda la ventana analiza el ENSAMBLE, que de serie NO es la curva en uso: " +
                "de fabrica se aplica la del censo -se ajustan los siete modelos hipsometricos y " +
                "manda el de mayor correlacion-, porque es lo que hace la aplicacion de campo y lo " +
                "que reproducen los planes anteriores del mismo predio. Ese analisis esta ahi para " +
                "decidir, no porque sea lo aplicado; la seccion de arriba es la que dice la verdad. " +
                "Y la curva no se escribe nunca encima de los arboles: las alturas estimadas se " +
                "calculan al vuelo cada vez, y en la tabla de la unidad la columna Origen de la " +
                "altura dice de cada arbol si es medida, de la curva o falta.",
            claves = listOf("censo.curva", "censo.incertidumbre")
        ),
        // Resultado
        Herramienta(
            nombre = "Calcular inventario",
            sirveParaQue = "Calcula el inventario entero y abre el resultado con todas sus tablas.",
            comoSeUsa = "Boton de la barra del inventario y opcion de su menu del boton derecho. " +
                "Si falta algo sale el aviso Falta algo para poder calcular y no se calcula: la " +
                "lista es corta a proposito, porque en un censo no hay pesos ni estratos, y lo que " +
                "de verdad impide dar un numero es no tener arboles, que ninguno tenga diametro o " +
                "que la ecuacion escrita a mano no se pueda evaluar. El resultado sale por " +
                "secciones: las cifras principales, De donde sale el volumen, Resultado por unidad, " +
                "Reparto por clase comercial, Reparto por rangos de DAP, Reparto por especie y " +
                "Tabla de la unidad. Cuando se puede calcular la banda aparece ademas Cuanto se " +
                "apoya el volumen en alturas estimadas.",
            ojo = "El volumen depende de dos cosas que se eligieron en la ficha y que no se ven " +
                "en estas tablas: la ecuacion y la curva. Cambiar la curva de la del censo al " +
                "ensamble da OTRO numero con los mismos arboles, y es una eleccion deliberada, no " +
                "un ajuste fino. Por eso el informe pone De donde sale el volumen antes que ningun " +
                "reparto: un volumen de censo se defiende diciendo cuantas alturas se midieron de verdad.",
            claves = listOf("censo.resumen", "censo.resumen_tabla", "censo.revisar",
                "censo.por_unidad", "censo.por_especie", "censo.por_clase",
                "censo.bandas_dap", "censo.tabla_unidad")
        ),
        Herramienta(
            nombre = "Recalcular",
            sirveParaQue = "Vuelve a calcular con los datos de ahora, sin salir del resultado.",
            comoSeUsa = "Boton de la barra del resultado. Se usa despues de corregir un arbol, " +
                "cambiar una superficie o tocar la ficha.",
            ojo = "El resultado que se esta viendo es una foto del momento en que se calculo: no se " +
                "refresca solo cuando cambian los datos por detras. Si se edito algo y la pantalla " +
                "sigue igual, no es que el cambio no se haya guardado, es que falta pulsar aqui. " +
                "Lo mismo vale para los documentos: Descargar PDF y Descargar Excel salen del " +
                "ultimo calculo.",
            claves = listOf("censo.resumen")
        ),
        Herramienta(
            nombre = "Volver al inventario",
            sirveParaQue = "Cierra el resultado y vuelve al resumen del inventario para seguir corrigiendo.",
            comoSeUsa = "Boton de la barra del resultado, a la izquierda del todo.",
            ojo = "No se pierde nada: el resultado no es un documento que haya que guardar, se " +
                "vuelve a sacar con Calcular inventario cuantas veces haga falta."
        ),
        Herramienta(
            nombre = "Descargar PDF",
            sirveParaQue = "El informe completo del inventario en un documento con formato APA.",
            comoSeUsa = "Boton de la barra del resultado. Propone un nombre de archivo con el del " +
                "inventario y la fecha, y al terminar ofrece abrirlo. El documento va en tres partes " +
                "-resumen, metodo y resultados- y lleva las ecuaciones escritas con sus coeficientes " +
                "dentro, para que cualquiera pueda rehacer un arbol con una calculadora.",
            ojo = "Hay que calcular antes: sin un calculo hecho avisa y no genera nada. Y este " +
                "informe NO lleva intervalo de confianza, a proposito: en un censo no hay muestra " +
                "de la que estimar, asi que poner uno seria inventarse una incertidumbre que no " +
                "existe. Lo que si lleva, cuando se puede calcular, es cuanto puede moverse el " +
                "volumen por las alturas que nadie midio.",
            claves = listOf("censo.pdf")
        ),
        Herramienta(
            nombre = "Descargar Excel",
            sirveParaQue = "Todas las tablas del resultado en un libro, cada una en su hoja.",
            comoSeUsa = "Boton de la barra del resultado. El libro lleva las hojas Resumen, Especies, " +
                "Tabla de la unidad y Arboles, y ademas Unidades cuando el inventario tiene dos o " +
                "mas: con una sola, esa hoja repetiria renglon por renglon el resumen.",
            ojo = "Sale del ultimo calculo, igual que el PDF. La hoja Arboles es la util para " +
                "revisar: trae un renglon por arbol con su altura, de donde sale esa altura, su " +
                "clase, su defecto, su area basal y su volumen total y neto, que es donde se caza " +
                "el arbol raro sin tener que buscarlo por la pantalla.",
            claves = listOf("censo.excel")
        ),
        // Borrado
        Herramienta(
            nombre = "Borrar unidad",
            sirveParaQue = "Quita una unidad de corta del inventario, con todos sus arboles.",
            comoSeUsa = "Boton de la barra de la unidad y opcion de su menu del boton derecho. " +
                "Antes de hacerlo pregunta cuantos arboles se van con ella.",
            ojo = "La ultima unidad no se puede borrar: sus arboles se quedarian sin sitio. Para " +
                "empezar de cero se borra el inventario entero desde el menu del navegador, o se " +
                "vacia de arboles con censo.limpiar, que conserva las unidades. Y no hay deshacer: " +
                "los arboles de esa unidad se van con ella.",
            claves = listOf("censo.unidad_borrar", "censo.limpiar")
        ),
        Herramienta(
            nombre = "Borrar inventario",
            sirveParaQue = "Elimina un inventario por censo completo, con sus unidades y sus arboles.",
            comoSeUsa = "Esta solo en el menu que sale con el boton derecho sobre el inventario en " +
                "el navegador. Antes de borrar dice cuantas unidades y cuantos arboles se pierden.",
            ojo = "No se puede deshacer, y el aviso lo dice con esas palabras. Los inventarios por " +
                "censo viven en el archivo inventarios-censo.json de la carpeta de datos del " +
                "programa, no en el archivo de Excel del que se importaron: borrar aqui no toca el " +
                "archivo de campo, pero todo lo corregido despues de importarlo si se pierde.",
            claves = listOf("censo.borrar")
        )
    ),
    queNoHace =
        "No da error de muestreo, ni intervalo de confianza, ni precision: no es una carencia, " +
        "es que no hay muestra de la que estimarlos. No mide en el campo ni guarda coordenadas: " +
        "una unidad de corta aqui es un nombre y unas hectareas, no un poligono. No trocea el " +
        "fuste en productos ni calcula trozas, que eso es otro modulo del programa. No deja " +
        "configurar el intervalo de las clases diametricas de la tabla de la unidad: son de 2 cm " +
        "porque es el intervalo con el que se hicieron los planes anteriores del mismo predio, y " +
        "cambiarlo daria una tabla que no cuadra con ellos. No escribe las alturas estimadas " +
        "encima de los arboles, asi que lo medido y lo calculado nunca se confunden. Y no " +
        "corrige datos malos: una especie mal codificada o un diametro con la coma corrida se " +
        "calculan tan bien como los buenos.",
    notas = listOf(
        "La trampa mayor del modulo son las ALTURAS. En campo se mide el diametro de todos y la " +
            "altura de una parte; el resto salen de la curva del propio inventario, asi que el " +
            "volumen se apoya en un modelo en la proporcion que diga la seccion De donde sale el " +
            "volumen. No es un problema -un censo se hace asi- pero hay que saber el numero: un " +
            "inventario en el que casi todas las alturas salen de la curva y otro en el que casi " +
            "todas se midieron no se defienden igual. Medir mas alturas, sobre todo en los " +
            "diametros que no tienen ninguna, estrecha la cifra mas que cualquier cambio de ecuacion.",
        "Hay DOS curvas y dan numeros distintos. De serie manda la del censo: se ajustan los " +
            "siete modelos hipsometricos y se aplica el de mayor correlacion, que es lo que hace " +
            "la aplicacion de campo y lo que reproducen los planes anteriores. La otra, el ensamble " +
            "validado fuera de muestra, predice mejor -esa es toda su razon de ser- pero da otro " +
            "volumen con los mismos arboles. Se cambia en la casilla Curva de Datos del inventario " +
            "y se elige a proposito, porque un numero que no cuadra con el del expediente anterior " +
            "hay que poder explicarlo.",
        "Con menos de cinco arboles con altura medida no hay curva que ajustar, y entonces los " +
            "arboles sin altura se quedan FUERA del volumen. El resultado sale igual, solo que es " +
            "el volumen de los otros: esta por debajo del real. El informe lo avisa y dice cuantos " +
            "son, en vez de presentar la cifra como si estuviera completa, pero es un aviso que " +
            "hay que leer.",
        "Cada unidad usa SU curva, no una comun. Si la unidad tiene cinco alturas o mas se le " +
            "ajusta la suya; si tiene pocas se toma la comun del inventario y se le sube o se le " +
            "baja el nivel con las que tiene; si no tiene ninguna, la comun tal cual. Una unidad " +
            "de corta es otro sitio y otra calidad de estacion, y meter esa diferencia dentro del " +
            "error de una curva unica se la reparte a todos por igual. Con el ensamble esto no " +
            "pasa: ahi hay una sola curva para todo el inventario, porque el ensamble se valida " +
            "sobre el conjunto. Cuando hay dos o mas unidades, el resultado publica una tabla con " +
            "las alturas medidas de cada una y la curva que le toco.",
        "Las CLASES COMERCIALES y los RANGOS DE DIAMETRO son dos cosas distintas, y el resultado " +
            "ensena las dos tablas juntas justo para que se vea que no coinciden. La clase 1 es " +
            "el arbol de gran diametro, DAP de 60 cm o mas; la clase 2 es el arbol con defectos " +
            "-apice quebrado, bifurcaciones, fuste torcido- y aparece en cualquier diametro; la " +
            "clase 3 es la masa normal, de 10 a 59 cm. No es un rango ascendente: la clase 1 es la " +
            "de los mas gruesos. Los dos numeros que se ponen en la ficha, Primer rango hasta (cm) " +
            "y Ultimo rango desde (cm), NO clasifican arboles: parten el volumen por diametro en " +
            "el informe. Es normal tener decenas de arboles en el rango mas fino y cero de clase I.",
        "Esos dos numeros crean cinco rangos, y dos de ellos son de una sola decima de " +
            "centimetro, pegados a cada borde: uno justo por encima del primero y otro justo por " +
            "debajo del ultimo. Como el DAP se anota en centimetros enteros, ahi se acumulan los " +
            "arboles que caen sobre el limite, y el informe lo dice: un centimetro de diferencia " +
            "al medir le cambia el rango a un arbol. Si los dos numeros se cruzan -el primero " +
            "mayor o igual que el segundo- la ficha no deja guardar, porque no quedaria hueco para " +
            "el rango de en medio.",
        "La clase que trae anotada el archivo de campo manda; solo cuando falta se deduce del " +
            "diametro, y entonces NUNCA sale clase 2, porque un defecto no se ve en el DAP. Si " +
            "unos arboles la traen y otros no, en el mismo inventario conviven dos criterios y el " +
            "informe lo dice con el recuento de cada uno. Un censo cargado sin clases no puede " +
            "tener ni un arbol de clase 2, y su volumen neto sale por encima del real sin que nada " +
            "avise.",
        "En los arboles de CLASE II la altura que se captura en campo es la APROVECHABLE, no la " +
            "total. Por eso su altura total sale igualmente de la curva aunque tengan altura " +
            "anotada, y lo que queda por encima se descuenta del neto. Tambien por eso quedan " +
            "fuera del ajuste de la curva: meterlos la torceria hacia abajo justo en los arboles " +
            "danados. Ver una altura en la tabla de captura y otra distinta en el resultado no es " +
            "un fallo del programa.",
        "El DEFECTO GENERAL del inventario no rellena huecos. No es el defecto del arbol que no " +
            "trae el suyo: se SUMA al defecto promedio de cada clase diametrica de clase III, que " +
            "es como lo aplica el censo y como estan hechos los planes anteriores. Por eso el neto " +
            "del conjunto no es la suma de los netos de cada arbol, y por eso subir el defecto " +
            "general no cambia nada en las clases I y II, donde lo que se descuenta es el defecto " +
            "de cada arbol y, en la clase II, lo que queda sobre la altura aprovechable.",
        "La columna de volumen neto del Reparto por rangos de DAP no suma el neto del " +
            "inventario, y no es un descuadre: el descuento de clase III se promedia por clase " +
            "diametrica de 2 cm, y esas clases cruzan los bordes de los rangos. El informe publica " +
            "la diferencia en vez de meterla en la ultima casilla para que la columna cierre. La " +
            "cifra que vale es el neto del inventario.",
        "El DAP minimo de la ficha no descarta arboles del inventario. Solo los deja fuera de la " +
            "Tabla de la unidad, que es donde se reparte lo aprovechable por clase diametrica; el " +
            "recuento, el area basal y el volumen totales los siguen contando, y el informe dice " +
            "cuantos se quedaron fuera. Si la tabla sale vacia o con menos arboles de los " +
            "esperados, ese numero es el primero que hay que mirar.",
        "En automatico, cada especie recibe su ecuacion; una que el programa no reconozca de " +
            "ninguna forma recibe la de latifoliada como respaldo y el informe la declara por su " +
            "codigo. Aplicar una sola ecuacion a todo un bosque mixto es el error grande y " +
            "silencioso de este modulo: la cilindrica subestima un pino y la de pino sobreestima " +
            "una caoba, y la pantalla se ve igual de bien en los dos casos. Una ecuacion unica solo " +
            "es correcta si la unidad es de una sola especie o de un solo grupo.",
        "Un arbol puede tener altura y quedarse igualmente fuera del volumen: en diametros muy " +
            "finos la ecuacion devuelve un valor negativo porque se esta aplicando fuera del rango " +
            "para el que se ajusto. El informe lo dice aparte de los que no tienen altura, y a " +
            "proposito: mandar al tecnico a buscar un dato que ya tiene es peor que no decir " +
            "nada. Lo que hay que revisar ahi es la ecuacion, no el campo.",
        "Importar anade, la ventana de captura sustituye. Importar dos veces el mismo archivo " +
            "duplica el inventario sin dar ningun error; en cambio Anotar arboles reemplaza todos " +
            "los arboles de esa unidad por lo que tenga la tabla al guardar. Y desde un guion, " +
            "censo.arboles_cargar borra por defecto los arboles que ya tenia la unidad: hay que " +
            "pasarle reemplazar=false para conservarlos.",
        "El resultado no se refresca solo. Es la foto del momento en que se pulso Calcular " +
            "inventario, y el PDF y el Excel salen de ese mismo calculo. Despues de corregir " +
            "cualquier cosa hay que pulsar Recalcular antes de descargar nada."
    ),
    etiquetas = listOf(
        "censo", "inventario por censo", "todos los arboles", "arbol por arbol", "arboles",
        "unidad de corta", "unidades", "rodal", "rodales", "plan de manejo", "marqueo",
        "aprovechamiento", "corta", "curva de altura", "diametro altura", "hipsometrico",
        "altura estimada", "clase comercial", "clases diametricas", "tabla de rodal",
        "tabla de la unidad", "rangos de dap", "dap minimo", "defecto", "volumen neto",
        "ecuacion de volumen", "especie", "importar", "excel", "dbf"
    )
)
