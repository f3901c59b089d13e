/*
 * Builds the Spanish help page for the square-plot inventory module as plain data. It holds a
 * description, when to choose this design, ordered steps, a guide to each control, common
 * mistakes, search keywords and what the module does not do. No computation runs and no state is
 * read or shared. Each call of paginaDeCuadradas constructs a new PaginaDeModulo from the same
 * literals. The text describes behaviour of other screens and commands, and nothing here checks
 * that it still matches them.
 */
package com.belleno.escritorio.analisis.conocimiento

/**
 * List order is display order. Each Herramienta takes four positional strings (name, purpose,
 * where and how, caveat) and may take a herramientas list of command ids such as
 * "cuadrada.calcular". Those ids are plain strings, so a renamed command is not caught when
 * compiling. Five entries omit the list, so that parameter must keep a default value. Keep the
 * figures in the text consistent when editing. The expansion factor is 10000 divided by the plot
 * area, so 400 m2 gives 25. A side of 31.62 m squared is 999.82, which rounds to 1000 m2.
 */
fun paginaDeCuadradas(): PaginaDeModulo = PaginaDeModulo(
    id = "cuadradas",
    titulo = "Parcelas cuadradas",
    quees = "Inventario de una muestra por parcelas cuadradas de tamano fijo, todas iguales, midiendo arbol por arbol: su especie, su diametro a 1,30 m y, cuando se pudo medir, su altura. De ese detalle salen la densidad, el area basal, el volumen, la diversidad, el indice de valor de importancia y la distribucion por clase diametrica, cada uno con su error de muestreo; y si el rodal tiene estratos, la estimacion ponderada del rodal entero con su intervalo de confianza. Lo que distingue a este diseno de un premuestreo es exactamente eso: aqui el dato es el arbol y su diametro exacto queda escrito, no una raya en la casilla de una clase.",
    paracuando = "Cuando la parcela se replantea midiendo lados y esquinas con la cinta, y cuando hace falta saber que hay y no solo cuanto hay. Frente al premuestreo la diferencia no es de precision sino de dato capturado: alli se cuenta por clase diametrica y el diametro de cada arbol se pierde, asi que nunca podra calcularse diversidad, IVI ni clases reales; aqui se anota cada arbol entero y todo eso sale solo. Frente a parcelas circulares la matematica es la misma -el motor es el mismo-, asi que no se elige por los resultados: se elige cuadrada cuando en campo se replantean lados, y circular cuando se gira la cinta alrededor de una estaca y ese centro se georreferencia. Frente al inventario por censo, aqui se mide una muestra y por eso hay error de muestreo; un censo mide todos los arboles y no lo tiene. La eleccion se hace antes de salir al campo y no se puede deshacer despues: un conteo por rayas no se convierte en un registro arbol por arbol, porque el diametro exacto nunca llego a anotarse.",
    paso_a_paso = listOf(
        "Pulsa Nuevo inventario y rellena su ficha: nombre, objetivo, el lado de la parcela -o su superficie-, la amplitud y el origen de las clases diametricas, la confianza del intervalo y los datos del levantamiento. La ficha se pide antes de crear nada, asi que cancelar no deja un inventario vacio en la lista.",
        "Por cada parcela levantada en campo, Nueva parcela: numero, estrato si el rodal no es homogeneo, coordenada y observaciones. El numero viene propuesto como el siguiente al mayor que haya y el estrato se hereda de la parcela anterior.",
        "Abre la parcela y pulsa Anotar arboles. Un renglon por arbol: Especie, DAP (cm), Altura (m) cuando se midio, Edad, Estado y Observaciones. Se teclea de corrido o se pega el bloque desde Excel, y abajo se va diciendo en vivo cuantos arboles validos llevas, de cuantas especies, con que area basal y que densidad por hectarea.",
        "Repite parcela por parcela. La lista de la izquierda va llevando la cuenta de arboles de cada una, y las parcelas todavia vacias se distinguen por su marca apagada.",
        "Si hay dos o mas estratos, vuelve a Datos del inventario y escribe la superficie en hectareas de cada uno. Es su peso al ponderar; sin ella no hay resultado del rodal.",
        "Pulsa Calcular inventario. Si falta algo no calcula: sale la lista de lo que falta, dicha por su nombre y no como un codigo. El resumen del inventario ya lo adelantaba en el indicador Estado, que pone Listo o Faltan y cuantos.",
        "Lee el informe de arriba abajo: los avisos de Revisa esto antes de usar los numeros primero, despues Diseno y superficie medida, Precision entre parcelas, Resultados por estrato con la Estimacion ponderada del rodal, Composicion por especie con el IVI, Diversidad, Distribucion por clase diametrica, Parcelas y Como se calculo.",
        "Corrige lo que haga falta -un diametro, una altura, una parcela de mas- y pulsa Recalcular: el informe que esta en pantalla no se pone al dia solo.",
        "Descargar PDF para el expediente que se firma, y Descargar Excel para seguir trabajando las tablas en una hoja de calculo."
    ),
    herramientas = listOf(
        Herramienta(
            "Lista de inventarios y parcelas", "La columna de la izquierda, bajo el rotulo PARCELAS CUADRADAS. Es la navegacion entera del modulo: cada inventario con sus parcelas colgando de el.",
            "Pincha un inventario para ver su resumen, o una parcela para abrirla. El boton derecho abre el menu sin moverse de sitio: sobre una parcela da Abrir parcela, Anotar arboles, Datos de la parcela, Duplicar parcela y Borrar parcela; sobre un inventario da Abrir inventario, Datos del inventario, Nueva parcela, Importar parcelas, Calcular inventario y Borrar inventario; sobre el hueco vacio, Nuevo inventario.",
            "Cada inventario dice en su segunda linea cuantas parcelas, cuantos arboles, cuantos estratos si hay dos o mas, y el tamano de parcela en metros cuadrados. Cada parcela dice cuantos arboles lleva y su estrato, y las que todavia no tienen ningun arbol salen con la marca apagada: repasar esa columna antes de calcular es la forma mas rapida de ver una boleta que quedo sin teclear.",
            herramientas = listOf("cuadrada.listar", "cuadrada.abrir", "cuadrada.parcelas")
        ),
        Herramienta(
            "Buscar...", "Filtra la lista cuando hay muchos inventarios guardados.",
            "Escribe en la casilla de arriba del navegador. Filtra por nombre del inventario, sitio, municipio, tecnico, estrato y codigo de especie.",
            "Tambien busca por especie: escribir un codigo del catalogo deja a la vista los inventarios que tienen ese arbol anotado, aunque no lo lleven en el nombre. Mientras hay filtro todos salen desplegados, y el rotulo de arriba dice cuantos se estan viendo de cuantos hay.",
            herramientas = listOf("cuadrada.listar")
        ),
        Herramienta(
            "Nuevo inventario", "Crea el trabajo completo: el diseno de parcela, las clases diametricas y la cabecera del levantamiento. Las parcelas se anaden despues.",
            "Esta en el pie del navegador y tambien en la pantalla que sale cuando todavia no hay ninguno. Abre la ficha del inventario antes de crear nada.",
            "Lo que trae puesto es una parcela de 20 x 20 m -400 m2, factor de expansion 25-, clases de 10 cm desde 0 cm, confianza del 95 % y objetivo existencias. Si se cancela la ficha no queda ningun inventario vacio en la lista que alguien tenga que borrar despues.",
            herramientas = listOf("cuadrada.crear")
        ),
        Herramienta(
            "Datos del inventario", "La ficha de cabecera: Identificacion, Tamano de la parcela, Clases diametricas, Intervalo de confianza, Superficie de cada estrato y Levantamiento.",
            "Lado (m) y Superficie (m2) son el mismo dato dicho de dos maneras: al escribir uno se rellena el otro, y debajo se ensena el factor de expansion a la hectarea con su cuenta hecha. Amplitud (cm) y Origen (cm) definen las clases diametricas. Confianza es la del intervalo. El Objetivo -existencias, o diversidad y estructura- decide que sale destacado; el calculo se hace entero igual en los dos casos. Cuando hay dos o mas estratos aparece un bloque con una casilla por estrato para escribir sus hectareas.",
            "El tamano de parcela es del inventario entero, nunca de una parcela suelta: en este diseno todas miden lo mismo, y es eso lo que permite promediar entre parcelas sin ponderar por tamano. Lo que se guarda es la superficie y el lado se deriva de ella, asi que al escribir el lado la superficie se rellena redondeada a metros cuadrados enteros. Cambiar el tamano con parcelas ya medidas recalcula todo el inventario con el factor de expansion nuevo.",
            herramientas = listOf("cuadrada.ficha", "cuadrada.editar", "cuadrada.area_estrato")
        ),
        Herramienta(
            "Medida habitual", "Rellena el lado con uno de los tamanos de parcela que se replantean de verdad en campo.",
            "Es el desplegable de arriba del bloque Tamano de la parcela, dentro de Datos del inventario. Trae 10 x 10 m (100 m2), 20 x 20 m (400 m2), 25 x 25 m (625 m2), 32 x 32 m (1000 m2) y 50 x 50 m (2500 m2), ademas de la opcion Escribir las medidas a mano.",
            "El renglon que dice 32 x 32 m escribe en realidad un lado de 31,62 m, que es el que da los 1000 m2 exactos; el rotulo va redondeado a metros enteros y el que manda es el lado que queda en la casilla. Elegir una medida solo escribe el lado: la superficie y el factor de expansion se recalculan solos.",
            herramientas = listOf("cuadrada.crear", "cuadrada.editar")
        ),
        Herramienta(
            "Ver la tabla de t de Student", "La tabla completa de t, con el renglon de esta muestra marcado.",
            "Esta dentro de Datos del inventario, debajo del desplegable Confianza. Al lado se explica con cuantas parcelas y cuantos grados de libertad se esta trabajando, y que t le corresponde.",
            "Es para consultar, no para elegir: a diferencia del premuestreo, aqui el t NO se escribe a mano. Se elige la confianza y el programa saca el t de los grados de libertad que haya, que con estratos cambian con cada parcela. Con dos o mas estratos el t de la tabla es solo el techo, porque el calculo final usa los grados efectivos de Satterthwaite, que nunca pasan de n menos L: el t definitivo puede salir algo mayor y el intervalo algo mas ancho.",
            herramientas = listOf("cuadrada.precision")
        ),
        Herramienta(
            "Nueva parcela", "Anade una parcela al inventario abierto: su numero, su estrato, su coordenada y sus observaciones.",
            "Con el inventario abierto, desde el boton de la barra o desde el menu del boton derecho sobre el inventario. El numero viene propuesto como el siguiente al mayor que haya, y el estrato se hereda de la parcela anterior con un aviso que lo dice.",
            "El numero no se puede repetir dentro del inventario: con dos parcelas numeradas igual no hay manera de saber a cual pertenece cada arbol cuando se revisa el expediente en papel, y la ficha no deja aceptar. El estrato se hereda porque las parcelas de un mismo dia casi siempre caen en el mismo, y volver a teclearlo es donde se cuelan las erratas que despues rompen la ponderacion: un estrato escrito Denso y otro denso son dos estratos distintos.",
            herramientas = listOf("cuadrada.parcela_crear")
        ),
        Herramienta(
            "Datos de la parcela", "La cabecera de la boleta: Numero, Estrato, Coordenada y Observaciones.",
            "Con la parcela abierta, desde el boton de la barra o desde el menu del boton derecho sobre ella. Es una ficha corta a proposito.",
            "Aqui no hay tamano de parcela, ni forma, ni superficie propia: los fija el inventario y son iguales para todas, y la propia ficha lo recuerda diciendo cuanto mide esta parcela y donde se cambia. La Coordenada es texto libre, para dejar escrito el vertice o el centro tal como se leyo del GPS; este modulo no la convierte ni la valida, guardarla con todos sus decimales es cosa de quien la escribe.",
            herramientas = listOf("cuadrada.parcelas")
        ),
        Herramienta(
            "Anotar arboles", "La tabla de los arboles de una parcela. Es la pieza donde de verdad se pasa el tiempo, y por eso es una tabla y no una ficha por arbol.",
            "Un renglon por arbol: Especie, DAP (cm), Altura (m), Edad, Estado y Observaciones. Se escribe sin doble clic y el primer caracter cuenta; Intro baja de fila y crea una nueva al llegar al final, Mayusculas+Intro sube, Tab avanza a la derecha, Ctrl+V pega un bloque desde Excel, Ctrl+C copia, Ctrl+D copia la primera celda marcada al resto de la seleccion, Supr vacia lo marcado, Ctrl+Z deshace y Ctrl+Y rehace. Abajo se ensena en vivo cuantos arboles validos hay, de cuantas especies, el area basal de la parcela y la densidad por hectarea.",
            "La escritura es de una sola pieza: al guardar se sustituyen TODOS los arboles de esa parcela por lo que devuelve la ventana, y los de las demas no se tocan. La celda de Especie se abre tecleando o con doble clic; un solo clic no la abre a proposito, para poder recorrer la tabla sin que salte el catalogo. Y la altura se deja VACIA cuando no se midio, nunca en cero: un cero se confundiria con una medicion.",
            herramientas = listOf("cuadrada.arboles", "cuadrada.arboles_cargar")
        ),
        Herramienta(
            "Anadir fila", "Anade una fila vacia al final de la tabla de arboles.",
            "Dentro de la ventana de arboles. La ventana ya abre con seis filas vacias al final y crece sola al bajar con Intro o al pegar de mas, asi que este boton es para cuando se quiere el hueco antes de teclearlo.",
            "Una fila vacia de mas no estorba: al guardar solo cuentan las filas que tienen algo escrito, y las que no llevan especie o diametro se avisan aparte."
        ),
        Herramienta(
            "Quitar fila", "Borra de la tabla solo las filas marcadas.",
            "Marca antes las filas con el raton y pulsa el boton. Se pueden marcar varias a la vez.",
            "Si no hay ninguna fila marcada avisa y no hace nada. Borra en la tabla, no en el disco: lo que decide que queda guardado es Guardar arboles, y cerrar la ventana sin guardar deja la parcela como estaba."
        ),
        Herramienta(
            "Catalogo de especies", "Busca una especie en el catalogo y la pone en las filas marcadas de la tabla de arboles.",
            "Marca antes las filas y despues pulsa el boton. La columna Especie tambien se escribe directamente: si lo tecleado coincide con una sola especie del catalogo, se adopta su codigo sin preguntar.",
            "Si no hay ninguna fila marcada avisa y no hace nada, que es el tropiezo de siempre. Lo que se guarda es el codigo del catalogo: un codigo que no este en el se queda como texto suelto y en el informe ese arbol sale sin nombre cientifico. Las mayusculas no separan especies -pinuoo y PINUOO son la misma-, pero un codigo mal escrito si crea una especie nueva que inflara la riqueza y la diversidad."
        ),
        Herramienta(
            "Ordenar por diametro", "Ordena las filas de menor a mayor diametro; las vacias se van al final.",
            "Dentro de la ventana de arboles. Sirve para leer la parcela como una distribucion y para que un diametro imposible salte a la vista antes de guardar.",
            "Ordena la vista de la tabla, no un orden guardado. Cada fila se lleva consigo lo que la tabla no ensena -el volumen ya calculado de un arbol importado, su ecuacion congelada y de donde salio-, asi que ordenar no mezcla esos datos entre arboles."
        ),
        Herramienta(
            "Guardar arboles", "Cierra la ventana de arboles escribiendo lo tecleado en la parcela.",
            "Es el boton que confirma la ventana de arboles. Antes de escribir nada revisa las filas y avisa de las que no se pueden guardar.",
            "Las filas sin especie o sin diametro no se guardan. No se descartan en silencio: dice cuantas son y con que numero de fila, y pregunta si se guardan las demas igualmente. Merece la pena leer esa lista, porque ahi es donde se pierde media tarde de campo sin enterarse hasta el informe.",
            herramientas = listOf("cuadrada.arboles")
        ),
        Herramienta(
            "Duplicar parcela", "Crea otra parcela con la cabecera de la abierta y un numero nuevo.",
            "Con la parcela abierta. La copia queda seleccionada en la lista para abrirle su ficha y ponerle lo suyo.",
            "Copia el estrato, la coordenada y las observaciones; NO copia los arboles. Duplicar mediciones inventariaria trabajo que nadie hizo, que es exactamente lo que un inventario no puede hacer. Y como copia tambien la coordenada, hay que cambiarla: si no, quedan dos parcelas apuntando al mismo sitio.",
            herramientas = listOf("cuadrada.parcela_crear")
        ),
        Herramienta(
            "Borrar parcela", "Quita la parcela del inventario.",
            "Con la parcela abierta, o desde el menu del boton derecho sobre ella en la lista. Pregunta antes y dice cuantos arboles tiene.",
            "Se lleva sus arboles por delante. Las demas parcelas conservan su numero: no se renumeran, y eso es lo correcto porque el numero es el que esta escrito en la boleta de campo. Borrar una parcela que no se llego a medir no es una perdida: es lo que hay que hacer, porque una parcela sin arboles cuenta como un cero medido.",
            herramientas = listOf("cuadrada.parcela_borrar", "cuadrada.arboles_borrar")
        ),
        Herramienta(
            "Importar parcelas", "El boton previsto para leer un archivo de campo con sus arboles.",
            "Hoy avisa de que la importacion de parcelas cuadradas todavia no esta disponible en el escritorio.",
            "El boton esta y no importa nada, asi que no se pierde tiempo buscando el archivo: mientras tanto los arboles se pegan desde Excel dentro de la ventana Anotar arboles de cada parcela, o se cargan por columnas desde un guion con cuadrada.arboles_cargar, que es la forma en la que salen de una hoja de calculo o de un data.frame de R.",
            herramientas = listOf("cuadrada.arboles_cargar")
        ),
        Herramienta(
            "Calcular inventario", "Ejecuta el motor y abre el informe completo del inventario.",
            "Con el inventario abierto, desde el boton de la barra o desde el menu del boton derecho. Si falta algo no calcula: sale la lista de lo que falta, escrita por su nombre y no como un codigo del motor.",
            "Lo que mas frena aqui son los estratos: con dos o mas hace falta la superficie en hectareas de cada uno, y ademas no se admite que unas parcelas tengan estrato y otras lo tengan vacio. Y que el calculo salga no quiere decir que los numeros se sostengan: arriba del informe esta la seccion Revisa esto antes de usar los numeros, donde aparecen las parcelas sin ningun arbol, los estratos de una sola parcela, los estratos declarados sin muestrear, los arboles que se quedaron sin volumen con su motivo, los diametros y alturas imposibles, los arboles repetidos y los volumenes que no caben en el cilindro del propio arbol. Ninguno de esos avisos cambia el calculo: cambia lo que el calculo puede sostener.",
            herramientas = listOf("cuadrada.calcular", "cuadrada.revisar", "cuadrada.avisos")
        ),
        Herramienta(
            "Volver al inventario", "Cierra el informe y vuelve al resumen del inventario.",
            "Esta en la barra del informe, junto a Recalcular, Descargar PDF y Descargar Excel.",
            "No pierde el calculo: se puede volver al resumen, corregir una parcela y descargar el PDF despues. Lo que se descarga es siempre el ultimo calculo hecho, no los datos de ahora, y por eso conviene pulsar Recalcular antes de descargar nada."
        ),
        Herramienta(
            "Recalcular", "Vuelve a calcular con los datos de ahora, sin salir del informe.",
            "Esta en la barra del informe. Rehace el calculo entero y vuelve a pintar todas las secciones.",
            "El informe en pantalla es la foto del momento en que se calculo: si se corrige un arbol o se anade una parcela, lo que se sigue viendo es lo anterior hasta que se pulsa aqui. Es el error mas facil de cometer y el mas dificil de detectar, porque un informe viejo tiene exactamente el mismo aspecto que uno recien hecho.",
            herramientas = listOf("cuadrada.calcular", "cuadrada.precision", "cuadrada.estratos", "cuadrada.ponderado", "cuadrada.especies", "cuadrada.diversidad", "cuadrada.clases", "cuadrada.resultado_parcelas")
        ),
        Herramienta(
            "Descargar PDF", "Guarda el informe completo en un documento con formato APA, que es lo que se firma y se entrega en el expediente.",
            "Desde la barra del informe. Propone un nombre de archivo formado por Inventario, el nombre del trabajo y la fecha de hoy, recuerda la ultima carpeta usada y ofrece abrirlo al terminar.",
            "Hay que haber calculado antes; si no, avisa de que se calcule primero. Es a proposito: un documento con las cifras de un calculo anterior y los datos de ahora no corresponde a ningun estado real del inventario, y nada en el papel lo delataria. El PDF lleva portada, las cifras principales, el resultado por parcela, la variacion entre parcelas con su intervalo, la estadistica de cada estrato y la estimacion ponderada, la abundancia, frecuencia, dominancia e IVI, los indices de diversidad y la estructura diametrica.",
            herramientas = listOf("cuadrada.pdf")
        ),
        Herramienta(
            "Descargar Excel", "Todas las tablas del resultado, cada una en su hoja, con los numeros como numeros y no como texto.",
            "Desde la barra del informe. Escribe las hojas Resultado por parcela, Precision, Especies e IVI, Clases diametricas, Parcelas y Arboles.",
            "Las hojas Estratos y Estimacion ponderada solo salen cuando hay dos o mas estratos de verdad, y la hoja Advertencias solo cuando hay algo que revisar, y entonces va la primera: una hoja de estratos con un renglon es el aparato de la ponderacion sin nada que ponderar, y una pestana de advertencias siempre vacia ensena a no abrirla. El libro se arma ejecutando las mismas ordenes del catalogo que usaria un guion, asi que el boton y la consola producen exactamente el mismo archivo.",
            herramientas = listOf("cuadrada.excel")
        ),
        Herramienta(
            "Borrar inventario", "Borra el inventario entero con sus parcelas y sus arboles.",
            "Desde el menu del boton derecho sobre el inventario en la lista. Antes de confirmar dice cuantas parcelas y cuantos arboles se van con el.",
            "No se puede deshacer y no vuelve a preguntar. Al terminar se abre el siguiente inventario de la lista, asi que la pantalla no se queda igual que estaba y conviene mirar cual quedo abierto antes de seguir tocando cosas.",
            herramientas = listOf("cuadrada.borrar")
        )
    ),
    consejos = listOf(
        "Elegir este modulo o el premuestreo por como se ve la pantalla. La diferencia es el dato que se captura en campo: aqui cada arbol con su diametro exacto, alli una raya en la casilla de su clase. Un conteo por rayas no se puede convertir despues en un registro arbol por arbol, y sin arbol por arbol no hay diversidad, ni IVI, ni clases diametricas reales.",
        "Creer que el Origen de las clases diametricas es un diametro minimo. No lo es: solo dice donde empieza la rejilla. Con origen 10 y amplitud 10, un arbol de 7 cm no se descarta, cae en la clase que queda por debajo del origen y sale en la tabla. Si hay un diametro minimo de inventario, se aplica no midiendo esos arboles en campo, no escribiendolo aqui.",
        "Leer la tabla de clases como si fuera continua. Solo aparecen las clases que tienen arboles: una clase intermedia vacia no sale con ceros, se salta, y eso en un rodal con dos cohortes se ve como si no hubiera hueco.",
        "Escribir cero en la altura del arbol que no se midio. Se deja vacia. El cero se confunde con una medicion, tuerce todo lo que dependa de la altura y desde un guion se rechaza directamente.",
        "Dar por hecho que el arbol sin altura tendra volumen igualmente. En este motor no hay relacion altura-diametro: un arbol sin altura solo obtiene volumen si arrastra una ecuacion congelada que no use la altura. Si no, se cuenta entre los arboles sin volumen, el total sale POR DEBAJO del real -lo que no se pudo calcular se omite, no se estima- y el informe lo dice en la cabecera con cuantos son y en los avisos con el motivo.",
        "No mirar cuantos arboles se quedaron sin volumen. Si alguna parcela tiene un solo arbol sin volumen resuelto, esa parcela no tiene volumen; y si alguna parcela no lo tiene, el informe no da estadistica de volumen en absoluto, para no ensenar una media calculada sobre parcelas incompletas. Lo mismo por especie y por clase diametrica: el volumen solo sale cuando estan resueltos TODOS sus arboles.",
        "Crear las parcelas de un dia y dejar alguna sin teclear. Una parcela sin arboles cuenta como un cero medido: baja la media y suma a n, con lo que el error sale MENOR del que corresponde. Es correcto si de verdad se visito y estaba vacia -un claro, una quema-, y es falso si solo esta pendiente de capturar. El programa no puede distinguirlas: las nombra en los avisos para que lo confirmes, y la que no se midio hay que borrarla.",
        "Poner estratos y no poner sus superficies. Se pondera por superficie y no por numero de parcelas: un estrato de 40 ha con dos parcelas pesa el doble que uno de 20 ha con seis. Sin las hectareas de cada estrato no hay media ponderada, ni error, ni total del rodal, y el programa se para en vez de repartir a partes iguales, que seria inventarse el peso.",
        "Dejar estratos a medias. Si unas parcelas tienen estrato y otras lo tienen vacio, el calculo se para: o se les pone el suyo a todas, o se les quita a todas. Y ojo con como se escribe: el estrato es el texto tal cual, asi que un espacio de mas o una mayuscula distinta crean un estrato nuevo con una sola parcela.",
        "Aceptar un error de muestreo bonito con estratos de una sola parcela. Ese estrato aporta su media pero cero varianza: no es que no varie, es que no se midio la variacion, y el error ponderado sale por debajo del real. Con una segunda parcela en ese estrato se arregla, y mientras tanto el informe lo nombra en vez de callarlo.",
        "Declarar una superficie de estrato mas pequena de lo que se midio. Si en el estrato caben menos parcelas de las que se levantaron, el programa avisa y calcula SIN correccion por poblacion finita, que da un error mayor del que corresponderia: es la salida prudente, no la correcta. Casi siempre la causa es una superficie mal escrita o un tamano de parcela que no es el que se uso en campo.",
        "Leer la columna gl de la estimacion ponderada como n menos L. Son los grados EFECTIVOS de Satterthwaite: cuando un estrato domina, los grados que la varianza sostiene se acercan a los de ese estrato. Nunca pasan de n menos L, asi que el intervalo sale igual de ancho o mas. La nota del informe dice cuanto seria n menos L para poder comparar.",
        "Creer que el objetivo del inventario cambia las cuentas. No las cambia: se calculan siempre existencias, composicion y diversidad, y el objetivo -existencias, o diversidad y estructura- solo decide que se destaca. Elegir mal el objetivo no estropea ningun numero.",
        "Confundir abundancia con importancia. El IVI reune las tres: cuantos arboles hay -abundancia-, en cuantas parcelas aparece -frecuencia, contada por parcela entera- y cuanta area basal ocupa -dominancia-, y las divide entre tres para que quede en por ciento y sume 100 entre todas las especies. Una especie puede ser abundante y poco importante, o al reves: la tabla viene ordenada por IVI de mayor a menor y esa es la lectura, no el numero de arboles.",
        "Decir que si a las filas incompletas sin leerlas. Al guardar los arboles, las filas sin especie o sin diametro no se guardan; la ventana dice cuantas son y con que numero de fila, y esa lista es la unica oportunidad de recuperarlas.",
        "Esperar que Duplicar parcela ahorre la medicion. Copia la cabecera -estrato, coordenada y observaciones- y no copia los arboles. Y como la coordenada si se copia, hay que cambiarla en la copia o quedan dos parcelas en el mismo punto.",
        "Buscar el tamano de la parcela en la ficha de la parcela. No esta ahi: es del inventario entero y se cambia en Datos del inventario. Cambiarlo con parcelas ya medidas recalcula todo con el factor de expansion nuevo, que es 10 000 dividido entre la superficie de la parcela: con 400 m2 el factor es 25, y cada arbol medido representa 25 arboles por hectarea.",
        "Llamar dos veces a cuadrada.arboles_cargar creyendo que suma. Reemplaza por defecto los arboles de esa parcela, asi que la segunda llamada borra lo que hizo la primera. Para anadir hay que pasar reemplazar igual a falso.",
        "Creer que el informe abierto se pone al dia solo. No se actualiza: despues de corregir cualquier dato hay que pulsar Recalcular, y descargar el PDF o el Excel sin recalcular entrega el calculo anterior."
    ),
    palabras_clave = listOf("cuadrada", "cuadradas", "parcela cuadrada", "parcelas cuadradas", "lado", "cuadrante", "tamano fijo", "arbol por arbol", "arbol a arbol", "dap", "diametro", "diametro normal", "altura", "especie", "catalogo de especies", "clases diametricas", "clase diametrica", "amplitud", "origen", "estructura diametrica", "diversidad", "shannon", "simpson", "pielou", "equidad", "riqueza", "ivi", "indice de valor de importancia", "abundancia", "frecuencia", "dominancia", "composicion", "area basal", "densidad", "volumen", "existencias", "factor de expansion", "expansion", "hectarea", "estrato", "estratos", "estratificado", "muestreo estratificado", "ponderado", "ponderacion", "peso", "superficie", "rodal", "muestreo", "muestra", "error de muestreo", "intervalo de confianza", "confianza", "student", "satterthwaite", "precision", "inventario", "boleta", "captura", "excel", "pdf"),
    no_hace = "No importa archivos de campo todavia: el boton Importar parcelas lo avisa, y los arboles entran pegandolos desde Excel en Anotar arboles o cargandolos por columnas desde un guion. No deja elegir la ecuacion de volumen por especie: no hay ninguna pantalla de ecuaciones en este modulo, asi que el volumen sale de la ecuacion que el arbol traiga congelada, y si no la trae, de un modelo predeterminado por grupo botanico -conifera o latifoliada- que NECESITA la altura. No estima alturas: no hay relacion altura-diametro en este motor, y el arbol sin altura que tampoco trae ecuacion propia se queda sin volumen y el informe lo dice. No dice cuantas parcelas hacen falta para alcanzar un error objetivo: eso es del premuestreo; aqui se informa del error que se tiene. No admite parcelas de tamanos distintos dentro del mismo inventario, ni subparcelas ni parcelas anidadas: la unidad de medida y de frecuencia es la parcela entera. No hay parcelas en borrador: toda parcela creada cuenta para la superficie medida y para el error. Y no dibuja: el informe, en pantalla y en PDF, son tablas y formulas, sin graficas de ningun tipo."
)
