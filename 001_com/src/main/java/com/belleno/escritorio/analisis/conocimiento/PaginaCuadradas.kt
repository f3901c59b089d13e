package com.belleno.escritorio.analisis.conocimiento

/** Parcelas cuadradas: el dise\u00f1o de parcela de tama\u00f1o fijo con medici\u00f3n \u00e1rbol a \u00e1rbol. */
fun paginaDeCuadradas() = PaginaDeModulo(
    clave = "cuadradas",
    titulo = "Parcelas cuadradas",
    resumen =
        "Inventario de una muestra por parcelas cuadradas de tama\u00f1o fijo, todas iguales, midiendo " +
            "\u00e1rbol por \u00e1rbol: su especie, su di\u00e1metro a 1,30 m y, cuando se pudo medir, su altura. " +
            "De ese detalle salen la densidad, el \u00e1rea basal, el volumen, la diversidad, el \u00edndice " +
            "de valor de importancia y la distribuci\u00f3n por clase diam\u00e9trica, cada uno con su error " +
            "de muestreo; y si el rodal tiene estratos, la estimaci\u00f3n ponderada del rodal entero con " +
            "su intervalo de confianza. Lo que distingue a este dise\u00f1o de un premuestreo es exactamente " +
            "eso: aqu\u00ed el dato es el \u00e1rbol y su di\u00e1metro exacto queda escrito, no una raya en la " +
            "casilla de una clase.",
    cuandoUsarlo =
        "Cuando la parcela se replantea midiendo lados y esquinas con la cinta, y cuando hace falta " +
            "saber que hay y no solo cu\u00e1nto hay. Frente al premuestreo la diferencia no es de " +
            "precisi\u00f3n sino de dato capturado: all\u00ed se cuenta por clase diam\u00e9trica y el " +
            "di\u00e1metro de cada \u00e1rbol se pierde, as\u00ed que nunca podr\u00e1 calcularse " +
            "diversidad, IVI ni clases reales; aqu\u00ed se anota cada \u00e1rbol entero y todo eso sale " +
            "solo. Frente a parcelas circulares la matem\u00e1tica es la misma -el motor es el mismo-, " +
            "as\u00ed que no se elige por los resultados: se elige cuadrada cuando en campo se replantean " +
            "lados, y circular cuando se gira la cinta alrededor de una estaca y ese centro se " +
            "georreferencia. Frente al inventario por censo, aqu\u00ed se mide una muestra y por eso " +
            "hay error de muestreo; un censo mide todos los \u00e1rboles y no lo tiene. La elecci\u00f3n " +
            "se hace antes de salir al campo y no se puede deshacer despu\u00e9s: un conteo por rayas no " +
            "se convierte en un registro \u00e1rbol por \u00e1rbol, porque el di\u00e1metro exacto nunca " +
            "llego a anotarse.",
    pasos = listOf(
        "Pulsa Nuevo inventario y rellena su ficha: nombre, objetivo, el lado de la parcela -o su " +
            "superficie-, la amplitud y el origen de las clases diam\u00e9tricas, la confianza del " +
            "intervalo y los datos del levantamiento. La ficha se pide antes de crear nada, as\u00ed que " +
            "cancelar no deja un inventario vac\u00edo en la lista.",
        "Por cada parcela levantada en campo, Nueva parcela: n\u00famero, estrato si el rodal no es " +
            "homog\u00e9neo, coordenada y observaciones. El n\u00famero viene propuesto como el siguiente " +
            "al mayor que haya y el estrato se hereda de la parcela anterior.",
        "Abre la parcela y pulsa Anotar \u00e1rboles. Un rengl\u00f3n por \u00e1rbol: Especie, DAP (cm), " +
            "Altura (m) cuando se midi\u00f3, Edad, Estado y Observaciones. Se teclea de corrido o se " +
            "pega el bloque desde Excel, y abajo se va diciendo en vivo cu\u00e1ntos \u00e1rboles v\u00e1lidos " +
            "llevas, de cu\u00e1ntas especies, con que \u00e1rea basal y que densidad por hect\u00e1rea.",
        "Repite parcela por parcela. La lista de la izquierda va llevando la cuenta de \u00e1rboles de " +
            "cada una, y las parcelas todav\u00eda vac\u00edas se distinguen por su marca apagada.",
        "Si hay dos o m\u00e1s estratos, vuelve a Datos del inventario y escribe la superficie en " +
            "hect\u00e1reas de cada uno. Es su peso al ponderar; sin ella no hay resultado del rodal.",
        "Pulsa Calcular inventario. Si falta algo no calcula: sale la lista de lo que falta, " +
            "dicha por su nombre y no como un c\u00f3digo. El resumen del inventario ya lo " +
            "adelantaba en el indicador Estado, que pone Listo o Faltan y cu\u00e1ntos.",
        "Lee el informe de arriba abajo: los avisos de Revisa esto antes de usar los n\u00fameros " +
            "primero, despu\u00e9s Dise\u00f1o y superficie medida, Precisi\u00f3n entre parcelas, " +
            "Resultados por estrato con la Estimaci\u00f3n ponderada del rodal, Composici\u00f3n por " +
            "especie con el IVI, Diversidad, Distribuci\u00f3n por clase diam\u00e9trica, Parcelas y " +
            "Como se calcul\u00f3.",
        "Corrige lo que haga falta -un di\u00e1metro, una altura, una parcela de m\u00e1s- y pulsa " +
            "Recalcular: el informe que est\u00e1 en pantalla no se pone al d\u00eda solo.",
        "Descargar PDF para el expediente que se firma, y Descargar Excel para seguir trabajando " +
            "las tablas en una hoja de c\u00e1lculo.",
    ),
    herramientas = listOf(
        Herramienta(
            nombre = "Lista de inventarios y parcelas",
            situacion = "La columna de la izquierda, bajo el r\u00f3tulo PARCELAS CUADRADAS. Es la " +
                "navegaci\u00f3n entera del m\u00f3dulo: cada inventario con sus parcelas colgando de \u00e9l.",
            hacer = "Selecciona un inventario para ver su resumen, o una parcela para abrirla. El bot\u00f3n " +
                "derecho abre el men\u00fa sin moverse de sitio: sobre una parcela da Abrir parcela, " +
                "Anotar \u00e1rboles, Datos de la parcela, Duplicar parcela y Borrar parcela; sobre un " +
                "inventario da Abrir inventario, Datos del inventario, Nueva parcela, Importar parcelas, " +
                "Calcular inventario y Borrar inventario; sobre el hueco vac\u00edo, Nuevo inventario.",
            porQue = "Cada inventario dice en su segunda l\u00ednea cu\u00e1ntas parcelas, cu\u00e1ntos " +
                "\u00e1rboles, cu\u00e1ntos estratos si hay dos o m\u00e1s, y el tama\u00f1o de parcela en " +
                "metros cuadrados. Cada parcela dice cu\u00e1ntos \u00e1rboles lleva y su estrato, y las " +
                "que todav\u00eda no tienen ning\u00fan \u00e1rbol salen con la marca apagada: repasar esa " +
                "columna antes de calcular es la forma m\u00e1s r\u00e1pida de ver una boleta que quedo " +
                "sin teclear.",
            unirCon = listOf("cuadrada.listar", "cuadrada.abrir", "cuadrada.parcelas"),
        ),
        Herramienta(
            nombre = "Buscar",
            situacion = "Filtra la lista cuando hay muchos inventarios guardados.",
            hacer = "Escribe en la casilla de arriba del navegador. " +
                "Filtra por nombre del inventario, sitio, municipio, t\u00e9cnico, estrato y c\u00f3digo " +
                "de especie.",
            porQue = "Tambi\u00e9n busca por especie: escribir un c\u00f3digo del cat\u00e1logo deja a la " +
                "vista los inventarios que tienen ese \u00e1rbol anotado, aunque no lo lleven en el " +
                "nombre. Mientras hay filtro todos salen desplegados, y el r\u00f3tulo de arriba dice " +
                "cu\u00e1ntos se est\u00e1n viendo de cu\u00e1ntos hay.",
            unirCon = listOf("cuadrada.listar"),
        ),
        Herramienta(
            nombre = "Nuevo inventario",
            situacion = "Crea el trabajo completo: el dise\u00f1o de parcela, las clases " +
                "diam\u00e9tricas y la cabecera del levantamiento. Las parcelas se a\u00f1aden despu\u00e9s.",
            hacer = "Est\u00e1 en el pie del navegador y tambi\u00e9n en la pantalla que sale cuando " +
                "todav\u00eda no hay ninguno. Abre la ficha del inventario antes de crear nada.",
            porQue = "Lo que trae puesto es una parcela de 20 x 20 m -400 m2, factor de expansi\u00f3n " +
                "25-, clases de 10 cm desde 0 cm, confianza del 95 % y objetivo existencias. " +
                "Si se cancela la ficha no queda ning\u00fan inventario vac\u00edo en la lista que " +
                "alguien tenga que borrar despues.",
            unirCon = listOf("cuadrada.crear"),
        ),
        Herramienta(
            nombre = "Datos del inventario",
            situacion = "La ficha de cabecera: Identificaci\u00f3n, Tama\u00f1o de la parcela, " +
                "Clases diam\u00e9tricas, Intervalo de confianza, Superficie de cada estrato y " +
                "Levantamiento.",
            hacer = "Lado (m) y Superficie (m2) son el mismo dato dicho de dos maneras: al escribir uno " +
                "se rellena el otro, y debajo se ense\u00f1a el factor de expansi\u00f3n a la hect\u00e1rea " +
                "con su cuenta hecha. Amplitud (cm) y Origen (cm) definen las clases diam\u00e9tricas. " +
                "Confianza es la del intervalo. El Objetivo -existencias, o diversidad y estructura- " +
                "decide que sale destacado; el c\u00e1lculo se hace entero igual en los dos casos. " +
                "Cuando hay dos o m\u00e1s estratos aparece un bloque con una casilla por estrato para " +
                "escribir sus hect\u00e1reas.",
            porQue = "El tama\u00f1o de parcela es del inventario entero, nunca de una parcela suelta: " +
                "en este dise\u00f1o todas miden lo mismo, y es eso lo que permite promediar entre " +
                "parcelas sin ponderar por tama\u00f1o. Lo que se guarda es la superficie y el lado se " +
                "deriva de ella, as\u00ed que al escribir el lado la superficie se rellena redondeada a " +
                "metros cuadrados enteros. Cambiar el tama\u00f1o con parcelas ya medidas recalcula todo " +
                "el inventario con el factor de expansi\u00f3n nuevo.",
            unirCon = listOf("cuadrada.ficha", "cuadrada.editar", "cuadrada.area_estrato"),
        ),
        Herramienta(
            nombre = "Medida habitual",
            situacion = "Rellena el lado con uno de los tama\u00f1os de parcela que se replantean " +
                "de verdad en campo.",
            hacer = "Es el desplegable de arriba del bloque Tama\u00f1o de la parcela, dentro de Datos " +
                "del inventario. Trae 10 x 10 m (100 m2), 20 x 20 m (400 m2), 25 x 25 m (625 m2), " +
                "32 x 32 m (1000 m2) y 50 x 50 m (2500 m2), adem\u00e1s de la opci\u00f3n " +
                "Escribir las medidas a mano.",
            porQue = "El rengl\u00f3n que dice 32 x 32 m escribe en realidad un lado de 31,62 m, " +
                "que es el que da los 1000 m2 exactos; el r\u00f3tulo va redondeado a metros enteros y " +
                "el que manda es el lado que queda en la casilla. Elegir una medida solo escribe el " +
                "lado: la superficie y el factor de expansi\u00f3n se recalculan solos.",
            unirCon = listOf("cuadrada.crear", "cuadrada.editar"),
        ),
        Herramienta(
            nombre = "Ver la tabla de t de Student",
            situacion = "La tabla completa de t, con el rengl\u00f3n de esta muestra marcado.",
            hacer = "Est\u00e1 dentro de Datos del inventario, debajo del desplegable Confianza. " +
                "Al lado se explica con cu\u00e1ntas parcelas y cu\u00e1ntos grados de libertad se est\u00e1 " +
                "trabajando, y que t le corresponde.",
            porQue = "Es para consultar, no para elegir: a diferencia del premuestreo, aqu\u00ed el t NO " +
                "se escribe a mano. Se elige la confianza y el programa saca el t de los grados de " +
                "libertad que haya, que con estratos cambian con cada parcela. Con dos o m\u00e1s estratos " +
                "el t de la tabla es solo el techo, porque el c\u00e1lculo final usa los grados efectivos " +
                "de Satterthwaite, que nunca pasan de n menos L: el t definitivo puede salir algo mayor " +
                "y el intervalo algo m\u00e1s ancho.",
            unirCon = listOf("cuadrada.precision"),
        ),
        Herramienta(
            nombre = "Nueva parcela",
            situacion = "A\u00f1ade una parcela al inventario abierto: su n\u00famero, su estrato, su " +
                "coordenada y sus observaciones.",
            hacer = "Con el inventario abierto, desde el bot\u00f3n de la barra o desde el men\u00fa del " +
                "bot\u00f3n derecho sobre el inventario. El n\u00famero viene propuesto como el siguiente " +
                "al mayor que haya, y el estrato se hereda de la parcela anterior con un aviso que lo dice.",
            porQue = "El n\u00famero no se puede repetir dentro del inventario: con dos parcelas " +
                "numeradas igual no hay manera de saber a cual pertenece cada \u00e1rbol cuando se " +
                "revisa el expediente en papel, y la ficha no deja aceptar. El estrato se hereda " +
                "porque las parcelas de un mismo d\u00eda casi siempre caen en el mismo, y volver a " +
                "teclearlo es donde se cuelan las erratas que despu\u00e9s rompen la ponderaci\u00f3n: " +
                "un estrato escrito Denso y otro denso son dos estratos distintos.",
            unirCon = listOf("cuadrada.parcela_crear"),
        ),
        Herramienta(
            nombre = "Datos de la parcela",
            situacion = "La cabecera de la boleta: N\u00famero, Estrato, Coordenada y Observaciones.",
            hacer = "Con la parcela abierta, desde el bot\u00f3n de la barra o desde el men\u00fa del " +
                "bot\u00f3n derecho sobre ella. Es una ficha corta a prop\u00f3sito.",
            porQue = "Aqu\u00ed no hay tama\u00f1o de parcela, ni forma, ni superficie propia: los fija " +
                "el inventario y son iguales para todas, y la propia ficha lo recuerda diciendo cu\u00e1nto " +
                "mide esta parcela y donde se cambia. La Coordenada es texto libre, para dejar escrito " +
                "el v\u00e9rtice o el centro tal como se ley\u00f3 del GPS; este m\u00f3dulo no la convierte " +
                "ni la valida, guardarla con todos sus decimales es cosa de quien la escribe.",
            unirCon = listOf("cuadrada.parcelas"),
        ),
        Herramienta(
            nombre = "Anotar \u00e1rboles",
            situacion = "La tabla de los \u00e1rboles de una parcela. Es la pieza donde de verdad " +
                "se pasa el tiempo, y por eso es una tabla y no una ficha por \u00e1rbol.",
            hacer = "Un rengl\u00f3n por \u00e1rbol: Especie, DAP (cm), Altura (m), Edad, Estado y " +
                "Observaciones. Se escribe sin doble clic y el primer car\u00e1cter cuenta; Intro baja de " +
                "fila y crea una nueva al llegar al final, May\u00fasculas+Intro sube, Tab avanza a la " +
                "derecha, Ctrl+V pega un bloque desde Excel, Ctrl+C copia, Ctrl+D copia la primera " +
                "celda marcada al resto de la selecci\u00f3n, Supr vac\u00eda lo marcado, Ctrl+Z deshace " +
                "y Ctrl+Y rehace. Abajo se ense\u00f1a en vivo cu\u00e1ntos \u00e1rboles v\u00e1lidos " +
                "hay, de cu\u00e1ntas especies, el \u00e1rea basal de la parcela y la densidad por " +
                "hect\u00e1rea.",
            porQue = "La escritura es de una sola pieza: al guardar se sustituyen TODOS los " +
                "\u00e1rboles de esa parcela por lo que devuelve la ventana, y los de las dem\u00e1s " +
                "no se tocan. La celda de Especie se abre tecleando o con doble clic; un solo clic " +
                "no la abre a prop\u00f3sito, para poder recorrer la tabla sin que salte el cat\u00e1logo. " +
                "Y la altura se deja VAC\u00cdA cuando no se midi\u00f3, nunca en cero: un cero se " +
                "confundir\u00eda con una medici\u00f3n.",
            unirCon = listOf("cuadrada.arboles", "cuadrada.arboles_cargar"),
        ),
        Herramienta(
            nombre = "A\u00f1adir fila",
            situacion = "A\u00f1ade una fila vac\u00eda al final de la tabla de \u00e1rboles.",
            hacer = "Dentro de la ventana de \u00e1rboles. La ventana ya abre con seis filas vac\u00edas al final " +
                "y crece sola al bajar con Intro o al pegar de m\u00e1s, as\u00ed que este bot\u00f3n es para cuando " +
                "se quiere el hueco antes de teclearlo.",
            porQue = "Una fila vac\u00eda de m\u00e1s no estorba: al guardar solo cuentan las filas que tienen " +
                "algo escrito, y las que no llevan especie o di\u00e1metro se avisan aparte.",
        ),
        Herramienta(
            nombre = "Quitar fila",
            situacion = "Borra de la tabla solo las filas marcadas.",
            hacer = "Marca antes las filas con el rat\u00f3n y pulsa el bot\u00f3n. Se pueden marcar varias a la vez.",
            porQue = "Si no hay ninguna fila marcada avisa y no hace nada. Borra en la tabla, no en el disco: " +
                "lo que decide que queda guardado es Guardar \u00e1rboles, y cerrar la ventana sin guardar deja " +
                "la parcela como estaba.",
        ),
        Herramienta(
            nombre = "Cat\u00e1logo de especies",
            situacion = "Busca una especie en el cat\u00e1logo y la pone en las filas marcadas de la tabla de arboles.",
            hacer = "Marca antes las filas y despu\u00e9s pulsa el bot\u00f3n. La columna Especie tambi\u00e9n se " +
                "escribe directamente: si lo tecleado coincide con una sola especie del cat\u00e1logo, se adopta su " +
                "c\u00f3digo sin preguntar.",
            porQue = "Si no hay ninguna fila marcada avisa y no hace nada, que es el tropiezo de siempre. Lo que " +
                "se guarda es el c\u00f3digo del cat\u00e1logo: un c\u00f3digo que no est\u00e9 en \u00e9l se queda " +
                "como texto suelto y en el informe ese \u00e1rbol sale sin nombre cient\u00edfico. Las may\u00fasculas " +
                "no separan especies -pinuoo y PINUOO son la misma-, pero un c\u00f3digo mal escrito si crea una " +
                "especie nueva que inflara la riqueza y la diversidad.",
        ),
        Herramienta(
            nombre = "Ordenar por di\u00e1metro",
            situacion = "Ordena las filas de menor a mayor di\u00e1metro; las vac\u00edas se van al final.",
            hacer = "Dentro de la ventana de \u00e1rboles. Sirve para leer la parcela como una distribuci\u00f3n " +
                "y para que un di\u00e1metro imposible salte a la vista antes de guardar.",
            porQue = "Ordena la vista de la tabla, no un orden guardado. Cada fila se lleva consigo lo que la " +
                "tabla no ense\u00f1a -el volumen ya calculado de un \u00e1rbol importado, su ecuaci\u00f3n " +
                "congelada y de d\u00f3nde sali\u00f3-, as\u00ed que ordenar no mezcla esos datos entre \u00e1rboles.",
        ),
        Herramienta(
            nombre = "Guardar \u00e1rboles",
            situacion = "Cierra la ventana de \u00e1rboles escribiendo lo tecleado en la parcela.",
            hacer = "Es el bot\u00f3n que confirma la ventana de \u00e1rboles. Antes de escribir nada revisa " +
                "las filas y avisa de las que no se pueden guardar.",
            porQue = "Las filas sin especie o sin di\u00e1metro no se guardan. No se descartan en silencio: " +
                "dice cu\u00e1ntas son y con que n\u00famero de fila, y pregunta si se guardan las dem\u00e1s " +
                "igualmente. Merece la pena leer esa lista, porque ah\u00ed es donde se pierde media tarde de " +
                "campo sin enterarse hasta el informe.",
            unirCon = listOf("cuadrada.arboles"),
        ),
        Herramienta(
            nombre = "Duplicar parcela",
            situacion = "Crea otra parcela con la cabecera de la abierta y un n\u00famero nuevo.",
            hacer = "Con la parcela abierta. La copia queda seleccionada en la lista para abrirle su ficha " +
                "y ponerle lo suyo.",
            porQue = "Copia el estrato, la coordenada y las observaciones; NO copia los \u00e1rboles. Duplicar " +
                "mediciones inventariar\u00eda trabajo que nadie hizo, que es exactamente lo que un inventario " +
                "no puede hacer. Y como copia tambi\u00e9n la coordenada, hay que cambiarla: si no, quedan " +
                "dos parcelas apuntando al mismo sitio.",
            unirCon = listOf("cuadrada.parcela_crear"),
        ),
        Herramienta(
            nombre = "Borrar parcela",
            situacion = "Quita la parcela del inventario.",
            hacer = "Con la parcela abierta, o desde el men\u00fa del bot\u00f3n derecho sobre ella en la lista. " +
                "Pregunta antes y dice cu\u00e1ntos \u00e1rboles tiene.",
            porQue = "Se lleva sus \u00e1rboles por delante. Las dem\u00e1s parcelas conservan su n\u00famero: no se " +
                "renumeran, y eso es lo correcto porque el n\u00famero es el que est\u00e1 escrito en la boleta de " +
                "campo. Borrar una parcela que no se llego a medir no es una perdida: es lo que hay que hacer, " +
                "porque una parcela sin \u00e1rboles cuenta como un cero medido.",
            unirCon = listOf("cuadrada.parcela_borrar", "cuadrada.arboles_borrar"),
        ),
        Herramienta(
            nombre = "Importar parcelas",
            situacion = "El bot\u00f3n previsto para leer un archivo de campo con sus \u00e1rboles.",
            hacer = "Hoy avisa de que la importaci\u00f3n de parcelas cuadradas todav\u00eda no esta disponible " +
                "en el escritorio.",
            porQue = "El bot\u00f3n esta y no importa nada, as\u00ed que no se pierde tiempo buscando el archivo: " +
                "mientras tanto los \u00e1rboles se pegan desde Excel dentro de la ventana Anotar \u00e1rboles de " +
                "cada parcela, o se cargan por columnas desde un guion con cuadrada.arboles_cargar, que es la " +
                "forma en la que salen de una hoja de c\u00e1lculo o de un data.frame de R.",
            unirCon = listOf("cuadrada.arboles_cargar"),
        ),
        Herramienta(
            nombre = "Calcular inventario",
            situacion = "Ejecuta el motor y abre el informe completo del inventario.",
            hacer = "Con el inventario abierto, desde el bot\u00f3n de la barra o desde el men\u00fa del bot\u00f3n " +
                "derecho. Si falta algo no calcula: sale la lista de lo que falta, escrita por su nombre y " +
                "no como un c\u00f3digo del motor.",
            porQue = "Lo que m\u00e1s frena aqu\u00ed son los estratos: con dos o m\u00e1s hace falta la " +
                "superficie en hect\u00e1reas de cada uno, y adem\u00e1s no se admite que unas parcelas tengan " +
                "estrato y otras lo tengan vac\u00edo. Y que el c\u00e1lculo salga no quiere decir que los " +
                "n\u00fameros se sostengan: arriba del informe esta la secci\u00f3n Revisa esto antes de " +
                "usar los n\u00fameros, donde aparecen las parcelas sin ning\u00fan \u00e1rbol, los estratos " +
                "de una sola parcela, los estratos declarados sin muestrear, los \u00e1rboles que se quedaron " +
                "sin volumen con su motivo, los di\u00e1metros y alturas imposibles, los \u00e1rboles repetidos " +
                "y los vol\u00famenes que no caben en el cilindro del propio \u00e1rbol. Ninguno de esos avisos " +
                "cambia el c\u00e1lculo: cambia lo que el c\u00e1lculo puede sostener.",
            unirCon = listOf("cuadrada.calcular", "cuadrada.revisar", "cuadrada.avisos"),
        ),
        Herramienta(
            nombre = "Volver al inventario",
            situacion = "Cierra el informe y vuelve al resumen del inventario.",
            hacer = "Est\u00e1 en la barra del informe, junto a Recalcular, Descargar PDF y Descargar Excel.",
            porQue = "No pierde el c\u00e1lculo: se puede volver al resumen, corregir una parcela y " +
                "descargar el PDF despu\u00e9s. Lo que se descarga es siempre el \u00faltimo c\u00e1lculo " +
                "hecho, no los datos de ahora, y por eso conviene pulsar Recalcular antes de descargar nada.",
        ),
        Herramienta(
            nombre = "Recalcular",
            situacion = "Vuelve a calcular con los datos de ahora, sin salir del informe.",
            hacer = "Est\u00e1 en la barra del informe. Rehace el c\u00e1lculo entero y vuelve a pintar " +
                "todas las secciones.",
            porQue = "El informe en pantalla es la foto del momento en que se calcul\u00f3: si se corrige " +
                "un \u00e1rbol o se a\u00f1ade una parcela, lo que se sigue viendo es lo anterior hasta " +
                "que se pulsa aqu\u00ed. Es el error m\u00e1s f\u00e1cil de cometer y el m\u00e1s dif\u00edcil " +
                "de detectar, porque un informe viejo tiene exactamente el mismo aspecto que uno recien hecho.",
            unirCon = listOf(
                "cuadrada.calcular", "cuadrada.precision", "cuadrada.estratos",
                "cuadrada.ponderado", "cuadrada.especies", "cuadrada.diversidad",
                "cuadrada.clases", "cuadrada.resultado_parcelas",
            ),
        ),
        Herramienta(
            nombre = "Descargar PDF",
            situacion = "Guarda el informe completo en un documento con formato APA, " +
                "que es lo que se firma y se entrega en el expediente.",
            hacer = "Desde la barra del informe. Propone un nombre de archivo formado por Inventario, el " +
                "nombre del trabajo y la fecha de hoy, recuerda la \u00faltima carpeta usada y ofrece " +
                "abrirlo al terminar.",
            porQue = "Hay que haber calculado antes; si no, avisa de que se calcule primero. Es a " +
                "prop\u00f3sito: un documento con las cifras de un c\u00e1lculo anterior y los datos de " +
                "ahora no corresponde a ning\u00fan estado real del inventario, y nada en el papel lo " +
                "delatar\u00eda. El PDF lleva portada, las cifras principales, el resultado por parcela, " +
                "la variaci\u00f3n entre parcelas con su intervalo, la estad\u00edstica de cada estrato y " +
                "la estimaci\u00f3n ponderada, la abundancia, frecuencia, dominancia e IVI, los \u00edndices " +
                "de diversidad y la estructura diametrica.",
            unirCon = listOf("cuadrada.pdf"),
        ),
        Herramienta(
            nombre = "Descargar Excel",
            situacion = "Todas las tablas del resultado, cada una en su hoja, con los n\u00fameros " +
                "como n\u00fameros y no como texto.",
            hacer = "Desde la barra del informe. Escribe las hojas Resultado por parcela, Precisi\u00f3n, " +
                "Especies e IVI, Clases diam\u00e9tricas, Parcelas y \u00c1rboles.",
            porQue = "Las hojas Estratos y Estimaci\u00f3n ponderada solo salen cuando hay dos o m\u00e1s " +
                "estratos de verdad, y la hoja Advertencias solo cuando hay algo que revisar, y entonces " +
                "va la primera: una hoja de estratos con un rengl\u00f3n es el aparato de la ponderaci\u00f3n " +
                "sin nada que ponderar, y una pesta\u00f1a de advertencias siempre vac\u00eda ense\u00f1a a " +
                "no abrirla. El libro se arma ejecutando las mismas \u00f3rdenes del cat\u00e1logo que " +
                "usaria un guion, as\u00ed que el bot\u00f3n y la consola producen exactamente el mismo archivo.",
            unirCon = listOf("cuadrada.excel"),
        ),
        Herramienta(
            nombre = "Borrar inventario",
            situacion = "Borra el inventario entero con sus parcelas y sus \u00e1rboles.",
            hacer = "Desde el men\u00fa del bot\u00f3n derecho sobre el inventario en la lista. Antes de " +
                "confirmar dice cu\u00e1ntas parcelas y cu\u00e1ntos \u00e1rboles se van con \u00e9l.",
            porQue = "No se puede deshacer y no vuelve a preguntar. Al terminar se abre el siguiente " +
                "inventario de la lista, as\u00ed que la pantalla no se queda igual que estaba y conviene " +
                "mirar cu\u00e1l qued\u00f3 abierto antes de seguir tocando cosas.",
            unirCon = listOf("cuadrada.borrar"),
        ),
    ),
    limites =
        "No importa archivos de campo todav\u00eda: el bot\u00f3n Importar parcelas lo avisa, y los " +
            "\u00e1rboles entran pegandolos desde Excel en Anotar \u00e1rboles o cargandolos por columnas " +
            "desde un guion. No deja elegir la ecuaci\u00f3n de volumen por especie: no hay ninguna pantalla " +
            "de ecuaciones en este m\u00f3dulo, as\u00ed que el volumen sale de la ecuaci\u00f3n que el \u00e1rbol " +
            "traiga congelada, y si no la trae, de un modelo predeterminado por grupo bot\u00e1nico " +
            "-con\u00edfera o latifoliada- que NECESITA la altura. No estima alturas: no hay relaci\u00f3n " +
            "altura-di\u00e1metro en este motor, y el \u00e1rbol sin altura que tampoco trae ecuaci\u00f3n propia " +
            "se queda sin volumen y el informe lo dice. No dice cu\u00e1ntas parcelas hacen falta para " +
            "alcanzar un error objetivo: eso es del premuestreo; aqu\u00ed se informa del error que se tiene. " +
            "No admite parcelas de tama\u00f1os distintos dentro del mismo inventario, ni subparcelas ni " +
            "parcelas anidadas: la unidad de medida y de frecuencia es la parcela entera. No hay parcelas " +
            "en borrador: toda parcela creada cuenta para la superficie medida y para el error. Y no " +
            "dibuja: el informe, en pantalla y en PDF, son tablas y f\u00f3rmulas, sin gr\u00e1ficas de " +
            "ning\u00fan tipo.",
    errores = listOf(
        "Elegir este m\u00f3dulo o el premuestreo por como se ve la pantalla. La diferencia es el dato " +
            "que se captura en campo: aqu\u00ed cada \u00e1rbol con su di\u00e1metro exacto, all\u00ed " +
            "una raya en la casilla de su clase. Un conteo por rayas no se puede convertir despu\u00e9s " +
            "en un registro \u00e1rbol por \u00e1rbol, y sin \u00e1rbol por \u00e1rbol no hay diversidad, " +
            "ni IVI, ni clases diam\u00e9tricas reales.",
        "Creer que el Origen de las clases diam\u00e9tricas es un di\u00e1metro m\u00ednimo. No lo es: " +
            "solo dice d\u00f3nde empieza la rejilla. Con origen 10 y amplitud 10, un \u00e1rbol de 7 cm " +
            "no se descarta, cae en la clase que queda por debajo del origen y sale en la tabla. " +
            "Si hay un di\u00e1metro m\u00ednimo de inventario, se aplica no midiendo esos \u00e1rboles " +
            "en campo, no escribiendolo aqu\u00ed.",
        "Leer la tabla de clases como si fuera continua. Solo aparecen las clases que tienen \u00e1rboles: " +
            "una clase intermedia vac\u00eda no sale con ceros, se salta, y eso en un rodal con dos " +
            "cohortes se ve como si no hubiera hueco.",
        "Escribir cero en la altura del \u00e1rbol que no se midi\u00f3. Se deja vac\u00eda. El cero se " +
            "confunde con una medici\u00f3n, tuerce todo lo que dependa de la altura y desde un guion " +
            "se rechaza directamente.",
        "Dar por hecho que el \u00e1rbol sin altura tendr\u00e1 volumen igualmente. En este motor no " +
            "hay relaci\u00f3n altura-di\u00e1metro: un \u00e1rbol sin altura solo obtiene volumen si " +
            "arrastra una ecuaci\u00f3n congelada que no use la altura. Si no, se cuenta entre los " +
            "\u00e1rboles sin volumen, el total sale POR DEBAJO del real -lo que no se pudo calcular " +
            "se omite, no se estima- y el informe lo dice en la cabecera con cu\u00e1ntos son y en los " +
            "avisos con el motivo.",
        "No mirar cu\u00e1ntos \u00e1rboles se quedaron sin volumen. Si alguna parcela tiene un solo " +
            "\u00e1rbol sin volumen resuelto, esa parcela no tiene volumen; y si alguna parcela no lo " +
            "tiene, el informe no da estad\u00edstica de volumen en absoluto, para no ense\u00f1ar una " +
            "media calculada sobre parcelas incompletas. Lo mismo por especie y por clase diam\u00e9trica: " +
            "el volumen solo sale cuando est\u00e1n resueltos TODOS sus \u00e1rboles.",
        "Crear las parcelas de un d\u00eda y dejar alguna sin teclear. Una parcela sin \u00e1rboles " +
            "cuenta como un cero medido: baja la media y suma a n, con lo que el error sale MENOR del " +
            "que corresponde. Es correcto si de verdad se visito y estaba vac\u00eda -un claro, una " +
            "quema-, y es falso si solo est\u00e1 pendiente de capturar. El programa no puede " +
            "distinguirlas: las nombra en los avisos para que lo confirmes, y la que no se midi\u00f3 " +
            "hay que borrarla.",
        "Poner estratos y no poner sus superficies. Se pondera por superficie y no por n\u00famero de " +
            "parcelas: un estrato de 40 ha con dos parcelas pesa el doble que uno de 20 ha con seis. " +
            "Sin las hect\u00e1reas de cada estrato no hay media ponderada, ni error, ni total del rodal, " +
            "y el programa se para en vez de repartir a partes iguales, que ser\u00eda inventarse el peso.",
        "Dejar estratos a medias. Si unas parcelas tienen estrato y otras lo tienen vac\u00edo, el " +
            "c\u00e1lculo se para: o se les pone el suyo a todas, o se les quita a todas. Y ojo con " +
            "como se escribe: el estrato es el texto tal cual, as\u00ed que un espacio de m\u00e1s o una " +
            "may\u00fascula distinta crean un estrato nuevo con una sola parcela.",
        "Aceptar un error de muestreo bonito con estratos de una sola parcela. Ese estrato aporta su " +
            "media pero cero varianza: no es que no var\u00ede, es que no se midi\u00f3 la variaci\u00f3n, " +
            "y el error ponderado sale por debajo del real. Con una segunda parcela en ese estrato se " +
            "arregla, y mientras tanto el informe lo nombra en vez de callarlo.",
        "Declarar una superficie de estrato m\u00e1s peque\u00f1a de lo que se midi\u00f3. Si en el " +
            "estrato caben menos parcelas de las que se levantaron, el programa avisa y calcula SIN " +
            "correcci\u00f3n por poblaci\u00f3n finita, que da un error mayor del que corresponder\u00eda: " +
            "es la salida prudente, no la correcta. Casi siempre la causa es una superficie mal escrita " +
            "o un tama\u00f1o de parcela que no es el que se us\u00f3 en campo.",
        "Leer la columna gl de la estimaci\u00f3n ponderada como n menos L. Son los grados EFECTIVOS " +
            "de Satterthwaite: cuando un estrato domina, los grados que la varianza sostiene se acercan " +
            "a los de ese estrato. Nunca pasan de n menos L, as\u00ed que el intervalo sale igual de " +
            "ancho o m\u00e1s. La nota del informe dice cu\u00e1nto ser\u00eda n menos L para poder comparar.",
        "Creer que el objetivo del inventario cambia las cuentas. No las cambia: se calculan siempre " +
            "existencias, composici\u00f3n y diversidad, y el objetivo -existencias, o diversidad y " +
            "estructura- solo decide que se destaca. Elegir mal el objetivo no estropea ning\u00fan " +
            "n\u00famero.",
        "Confundir abundancia con importancia. El IVI re\u00fane las tres: cu\u00e1ntos \u00e1rboles " +
            "hay -abundancia-, en cuantas parcelas aparece -frecuencia, contada por parcela entera- " +
            "y cu\u00e1nta \u00e1rea basal ocupa -dominancia-, y las divide entre tres para que quede " +
            "en por ciento y sume 100 entre todas las especies. Una especie puede ser abundante y " +
            "poco importante, o al rev\u00e9s: la tabla viene ordenada por IVI de mayor a menor y esa " +
            "es la lectura, no el n\u00famero de \u00e1rboles.",
        "Decir que si a las filas incompletas sin leerlas. Al guardar los \u00e1rboles, las filas sin " +
            "especie o sin di\u00e1metro no se guardan; la ventana dice cu\u00e1ntas son y con que " +
            "n\u00famero de fila, y esa lista es la \u00fanica oportunidad de recuperarlas.",
        "Esperar que Duplicar parcela ahorre la medici\u00f3n. Copia la cabecera -estrato, coordenada y " +
            "observaciones- y no copia los \u00e1rboles. Y como la coordenada si se copia, hay que " +
            "cambiarla en la copia o quedan dos parcelas en el mismo punto.",
        "Buscar el tama\u00f1o de la parcela en la ficha de la parcela. No est\u00e1 ah\u00ed: es del " +
            "inventario entero y se cambia en Datos del inventario. Cambiarlo con parcelas ya medidas " +
            "recalcula todo con el factor de expansi\u00f3n nuevo, que es 10 000 dividido entre la " +
            "superficie de la parcela: con 400 m2 el factor es 25, y cada \u00e1rbol medido representa " +
            "25 \u00e1rboles por hect\u00e1rea.",
        "Llamar dos veces a cuadrada.arboles_cargar creyendo que suma. Reemplaza por defecto los " +
            "\u00e1rboles de esa parcela, as\u00ed que la segunda llamada borra lo que hizo la primera. " +
            "Para a\u00f1adir hay que pasar reemplazar igual a falso.",
        "Creer que el informe abierto se pone al d\u00eda solo. No se actualiza: despu\u00e9s de " +
            "corregir cualquier dato hay que pulsar Recalcular, y descargar el PDF o el Excel sin " +
            "recalcular entrega el c\u00e1lculo anterior.",
    ),
    palabrasClave = listOf(
        "cuadrada", "cuadradas", "parcela cuadrada", "parcelas cuadradas",
        "lado", "cuadrante", "tama\u00f1o fijo",
        "\u00e1rbol por \u00e1rbol", "\u00e1rbol a \u00e1rbol", "dap", "diametro",
        "di\u00e1metro normal", "altura", "especie", "cat\u00e1logo de especies",
        "clases diam\u00e9tricas", "clase diam\u00e9trica", "amplitud", "origen",
        "estructura diam\u00e9trica",
        "diversidad", "shannon", "simpson", "pielou", "equidad", "riqueza",
        "ivi", "\u00edndice de valor de importancia",
        "abundancia", "frecuencia", "dominancia", "composicion",
        "\u00e1rea basal", "densidad", "volumen", "existencias",
        "factor de expansi\u00f3n", "expansion", "hectarea",
        "estrato", "estratos", "estratificado", "muestreo estratificado",
        "ponderado", "ponderacion", "peso", "superficie", "rodal",
        "muestreo", "muestra", "error de muestreo",
        "intervalo de confianza", "confianza", "student",
        "satterthwaite", "precision",
        "inventario", "boleta", "captura",
        "excel", "pdf",
    ),
)

/** Las herramientas de esta página nombran sus campos a su manera. */
private fun Herramienta(
    nombre: String,
    unirCon: List<String> = emptyList(),
    situacion: String,
    hacer: String,
    porQue: String = "",
) = Herramienta(nombre = nombre, paraQue = situacion, comoSeUsa = hacer, ojo = porQue, ordenes = unirCon)

/** La página nombra sus apartados a su manera. */
private fun PaginaDeModulo(
    clave: String,
    titulo: String,
    herramientas: List<Herramienta>,
    resumen: String,
    cuandoUsarlo: String,
    pasos: List<String>,
    limites: String,
    errores: List<String>,
    palabrasClave: List<String> = emptyList(),
) = PaginaDeModulo(
    id = clave, titulo = titulo, objetivo = resumen, cuandoUsarlo = cuandoUsarlo, flujo = pasos,
    herramientas = herramientas, loQueNoHace = limites, trampas = errores, palabras = palabrasClave,
)
