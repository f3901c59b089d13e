/*
 * Builds the help page for the circular-plot inventory module as one PaginaDeModulo value made
 * entirely of literal text, with no computation. The page has these parts: a key and title, a
 * summary, guidance on when to choose this module, an ordered list of steps, and one Herramienta
 * entry per button or panel. Each Herramienta entry holds a label, a purpose, how to use it, a
 * subtlety and, optionally, the script command names tied to it. After the entries come the
 * module's limits, a list of common mistakes and the search keywords. Nothing here holds state or
 * depends on call order, so the value can be built whenever the page is needed.
 */
package com.belleno.escritorio.analisis.conocimiento

/**
 * The expression body builds a new PaginaDeModulo on every call. Long strings are joined with +,
 * and every fragment except the last ends in a space, so keep that trailing space when rewording
 * or two words will merge. The text is written without accented letters ("arbol", "diametro"), and
 * the keywords are lowercase in the same spelling. Entries such as Catalogo de especies, Ordenar
 * por diametro, Anadir fila, Quitar fila and Volver al inventario leave out ideas, so they take
 * Herramienta's default for that parameter. The pasos list is kept in the order the work is done.
 */
fun paginaDeCirculares() = PaginaDeModulo(
    clave = "circulares",
    titulo = "Parcelas circulares",
    vistazo = "Inventario de una muestra por parcelas circulares del mismo " +
        "radio, replanteadas con la cinta desde un centro estaqueado, " +
        "midiendo arbol por arbol: especie, diametro y, cuando se puede, " +
        "altura. De ahi salen la densidad, el area basal, el volumen, la " +
        "diversidad, el indice de valor de importancia y la distribucion " +
        "por clase diametrica, cada uno con su error de muestreo, y si hay " +
        "estratos la estimacion ponderada del rodal. De cada parcela se " +
        "guarda ademas su CENTRO como coordenada, en geografica y en UTM a " +
        "la vez, que es lo que permite volver a ella otro ano para " +
        "remedirla y situarla en un plano. Multiespecie quiere decir " +
        "exactamente eso y no un modo especial: aqui no hay una especie " +
        "unica ni conteo por clases, el dato es el arbol entero con su " +
        "diametro exacto, y sin ese detalle no se pueden calcular ni la " +
        "diversidad, ni el indice de valor de importancia, ni las clases " +
        "diametricas reales. Multiple es que el inventario son varias " +
        "parcelas: la parcela es la unidad de muestreo y tambien la unidad " +
        "de frecuencia, asi que la frecuencia de una especie se cuenta en " +
        "cuantas parcelas aparece.",
    cuandoUsarlo = "Cuando el diseno de campo es de radio fijo y el punto " +
        "de cada parcela importa: bosque natural latifoliado con muchas " +
        "especies, y parcelas a las que se piensa volver. Frente a parcelas " +
        "cuadradas la matematica es identica -el mismo motor, el mismo " +
        "informe-, asi que la eleccion no se hace por los resultados: se " +
        "elige circular cuando la parcela se replantea girando la cinta " +
        "alrededor de una estaca y esa estaca se georreferencia, y " +
        "cuadrada cuando se replantean lados y esquinas. Frente al " +
        "premuestreo, alli hay una especie y conteo por clase diametrica y " +
        "aqui se anota cada arbol entero. Frente al censo, aqui se mide una " +
        "muestra y por eso hay error de muestreo: un censo mide todos los " +
        "arboles del rodal y no lo tiene.",
    pasos = listOf(
        "Pulsa Nuevo inventario y rellena su ficha: nombre, objetivo, el " +
            "radio de la parcela -o su superficie-, la amplitud y el origen " +
            "de las clases diametricas, la confianza del intervalo y los " +
            "datos del levantamiento. La ficha se pide antes de crear nada, " +
            "asi que cancelarla no deja un inventario vacio en la lista.",
        "Por cada punto medido en campo, Nueva parcela: numero, estrato si " +
            "el rodal no es homogeneo, y el centro en geografica o en UTM. " +
            "Al escribir en un lado se rellena el otro solo.",
        "Abre cada parcela y pulsa Anotar arboles. Un renglon por arbol: " +
            "especie, DAP, altura cuando se midio. Se puede pegar el bloque " +
            "entero desde Excel.",
        "Si hay dos o mas estratos, vuelve a Datos del inventario y " +
            "escribe la superficie en hectareas de cada uno. Es su peso al " +
            "ponderar, y sin ella no hay resultado del rodal.",
        "Pulsa Calcular inventario. Si falta algo no calcula: sale la lista " +
            "de lo que falta, dicha por su nombre. El resumen del inventario " +
            "ya lo adelanta en el indicador Estado, que dice Listo o Faltan " +
            "y cuantos.",
        "Lee el informe de arriba abajo: los avisos primero, despues " +
            "Diseno y superficie medida, Precision entre parcelas, los " +
            "estratos con la Estimacion ponderada del rodal, Composicion por " +
            "especie con el indice de valor de importancia, Diversidad, " +
            "Distribucion por clase diametrica, Parcelas y las formulas de " +
            "Como se calculo.",
        "Corrige lo que haga falta y pulsa Recalcular: el informe abierto " +
            "no se pone al dia solo.",
        "Descargar PDF para el expediente que se firma, y Descargar Excel " +
            "para seguir trabajando con las tablas."
    ),
    herramientas = listOf(
        Herramienta(
            boton = "PARCELAS CIRCULARES",
            paraQueSirve = "La columna de la izquierda, con ese rotulo " +
                "arriba. Es la navegacion entera del modulo: cada inventario " +
                "con sus parcelas colgando.",
            comoSeUsa = "Pincha un inventario para ver su resumen, o una " +
                "parcela para abrirla. El boton derecho abre el menu sin " +
                "cambiar de pantalla: sobre una parcela da Abrir parcela, " +
                "Anotar arboles, Datos de la parcela, Duplicar parcela y " +
                "Borrar parcela; sobre un inventario da Abrir inventario, " +
                "Datos del inventario, Nueva parcela, Importar parcelas, " +
                "Calcular inventario y Borrar inventario.",
            sutileza = "La segunda linea de cada parcela dice con centro o " +
                "sin centro, y la barra de color de su izquierda se queda " +
                "apagada mientras esa parcela no tenga ningun arbol. Esas " +
                "dos senales son el repaso de antes de dar el trabajo por " +
                "cerrado: sin centro no se vuelve a la parcela, y una " +
                "parcela sin arboles sigue contando como parcela medida, o " +
                "sea que entra en la media como un cero.",
            ideas = listOf(
                "circular.listar", "circular.abrir", "circular.parcelas"
            )
        ),
        Herramienta(
            boton = "Buscar...",
            paraQueSirve = "Filtra la lista de la izquierda cuando hay " +
                "muchos inventarios guardados.",
            comoSeUsa = "Escribe en la casilla de arriba del navegador. " +
                "Filtra por nombre del inventario, estrato, sitio, municipio, " +
                "tecnico y codigo de especie.",
            sutileza = "Que tambien busque por especie no es un detalle: " +
                "escribir un codigo del catalogo deja a la vista los " +
                "inventarios que tienen ese arbol anotado aunque no lo lleven " +
                "en el nombre. Mientras hay filtro todos salen desplegados, y " +
                "el rotulo de arriba dice cuantos se estan viendo de cuantos " +
                "hay.",
            ideas = listOf("circular.listar")
        ),
        Herramienta(
            boton = "Nuevo inventario",
            paraQueSirve = "Crea el trabajo completo: el diseno de la " +
                "parcela, las clases diametricas y la cabecera del " +
                "levantamiento. Las parcelas se anaden despues.",
            comoSeUsa = "Esta en el pie del navegador, y tambien en la " +
                "pantalla que sale cuando todavia no hay ninguno. Abre la " +
                "ficha del inventario antes de crear nada.",
            sutileza = "Trae puesto radio 11,28 m, que la ficha ensena " +
                "como 400 m2 y factor de expansion 25. Si se cancela la " +
                "ficha no queda ningun inventario a medias en la lista que " +
                "alguien tenga que borrar despues.",
            ideas = listOf("circular.crear")
        ),
        Herramienta(
            boton = "Datos del inventario",
            paraQueSirve = "La ficha de cabecera: nombre, objetivo, tamano " +
                "de la parcela, clases diametricas, confianza, superficie " +
                "de cada estrato y datos del levantamiento.",
            comoSeUsa = "Radio (m) y Superficie (m2) son el mismo dato dicho " +
                "de dos maneras: al escribir uno se rellena el otro, y " +
                "debajo se ensena el factor de expansion a la hectarea con " +
                "su cuenta. Amplitud (cm) y Origen (cm) definen las clases " +
                "diametricas. El objetivo -diversidad y estructura, o " +
                "existencias- decide que sale destacado en el informe; el " +
                "calculo se hace entero igual. Sitio, Municipio, Tecnico, " +
                "Fecha, Datum y Observaciones son la cabecera que despues " +
                "encabeza el PDF.",
            sutileza = "El tamano es del inventario entero, nunca de una " +
                "parcela suelta: en este diseno todas miden igual, y es eso " +
                "lo que permite promediar entre parcelas sin ponderar por " +
                "tamano. Lo que se guarda es la SUPERFICIE y el radio se " +
                "deriva de ella, asi que no puede haber un radio que no " +
                "corresponda a su superficie; ademas la casilla de " +
                "superficie se ensena redondeada a metros cuadrados enteros, " +
                "y es ese valor redondeado el que queda guardado al aceptar. " +
                "Por eso el mismo diseno creado desde un guion con " +
                "circular.crear(radio_m=11.28) guarda 399,72 m2 y creado en " +
                "esta ficha guarda 400 m2: la diferencia es de menos de una " +
                "decima de uno por ciento, pero explica que los dos factores " +
                "de expansion no salgan identicos.",
            ideas = listOf("circular.ficha", "circular.editar")
        ),
        Herramienta(
            boton = "Medida habitual",
            paraQueSirve = "Rellena el radio con uno de los tamanos que se " +
                "replantean de verdad en campo.",
            comoSeUsa = "Es el desplegable de arriba del bloque de tamano, " +
                "dentro de Datos del inventario. Trae radio 7,98 m (200 m2), " +
                "11,28 m (400 m2), 12,62 m (500 m2) y 17,84 m (1000 m2), " +
                "ademas de la opcion Escribir las medidas a mano.",
            sutileza = "Los tres primeros existen porque dan superficies " +
                "redondas, que es como se disena un inventario. El de 17,84 m " +
                "se usa en bosque latifoliado, donde hacen falta parcelas " +
                "grandes para que entren suficientes individuos de cada " +
                "especie. Elegir uno solo escribe el radio; la superficie se " +
                "recalcula sola.",
            ideas = listOf("circular.crear", "circular.editar")
        ),
        Herramienta(
            boton = "Ver la tabla de t de Student",
            paraQueSirve = "La tabla completa de t, con el renglon de esta " +
                "muestra marcado y un parrafo que dice con cuantas parcelas " +
                "y cuantos grados de libertad se esta trabajando.",
            comoSeUsa = "Esta dentro de Datos del inventario, debajo del " +
                "desplegable Confianza. Los valores de la tabla son de DOS " +
                "COLAS, que es lo que pide un intervalo de confianza: tiene " +
                "un extremo por encima de la media y otro por debajo.",
            sutileza = "Aqui es para consultar: el t no se escribe a mano " +
                "ni se fija desde esa ventana, sale de la confianza del " +
                "desplegable y de los grados de libertad que haya. Con dos o " +
                "mas estratos el t de la tabla es solo el techo, porque el " +
                "calculo final usa los grados efectivos de Satterthwaite, que " +
                "nunca pasan de n menos L: el t definitivo puede salir algo " +
                "mayor y el intervalo algo mas ancho. Desde un guion, pasar " +
                "confianza= a una orden de calculo cambia solo ese " +
                "resultado; para dejarla guardada hay que usar " +
                "circular.editar.",
            ideas = listOf("circular.precision", "circular.editar")
        ),
        Herramienta(
            boton = "Superficie de cada estrato",
            paraQueSirve = "Las hectareas que tiene cada estrato dentro del " +
                "rodal. Son su peso al ponderar.",
            comoSeUsa = "El bloque aparece dentro de Datos del inventario " +
                "solo cuando hay dos o mas estratos escritos en las " +
                "parcelas, con un renglon por cada uno. Debajo se suma la " +
                "superficie del rodal, o se dice cuantos estratos faltan.",
            sutileza = "En muestreo estratificado el peso es la SUPERFICIE, " +
                "no el numero de parcelas: un estrato de 40 ha con dos " +
                "parcelas pesa el doble que uno de 20 ha con seis. Si falta " +
                "alguna, la ficha no deja aceptar y el inventario no llega a " +
                "la estimacion del rodal. Cuidado tambien con quedarse " +
                "corto: si en la superficie declarada no caben las parcelas " +
                "que se midieron, el informe avisa de que se midieron mas " +
                "parcelas de las que caben y calcula sin correccion por " +
                "poblacion finita, que da un error mayor del que corresponde.",
            ideas = listOf(
                "circular.area_estrato", "circular.estratos",
                "circular.ponderado"
            )
        ),
        Herramienta(
            boton = "Nueva parcela",
            paraQueSirve = "Anade una parcela al inventario abierto: su " +
                "numero, su estrato y su centro.",
            comoSeUsa = "Con el inventario abierto, desde su barra de " +
                "arriba o desde el menu del boton derecho. El numero viene " +
                "propuesto como el siguiente al mayor que haya, y el estrato " +
                "se hereda de la parcela anterior con una nota que lo dice.",
            sutileza = "El estrato se hereda; el centro NO. Dos parcelas no " +
                "comparten centro jamas, y copiarlo pondria dos circulos en " +
                "el mismo punto sin que nadie lo notara hasta ver el plano. " +
                "El numero tampoco puede repetirse dentro del inventario: " +
                "con dos parcelas numeradas igual no hay manera de saber a " +
                "cual pertenece cada arbol cuando se revisa el expediente " +
                "en papel.",
            ideas = listOf("circular.parcela_crear")
        ),
        Herramienta(
            boton = "Datos de la parcela",
            paraQueSirve = "Numero, estrato, observaciones y -lo propio de " +
                "este modulo- el centro de la parcela.",
            comoSeUsa = "El centro se escribe como se tenga a mano: Latitud " +
                "y Longitud en grados decimales, o Zona UTM, Hemisferio, " +
                "Este (m) y Norte (m). Al escribir en un lado se rellena el " +
                "otro solo y debajo se ensena la lectura completa, asi que " +
                "no hay que convertir a mano. Se guardan siempre las dos: la " +
                "geografica es la canonica porque no depende de la zona, y " +
                "la UTM se conserva porque es la que el tecnico leyo del " +
                "GPS y la que lleva a un plano.",
            sutileza = "El centro no se guarda a medias: con la latitud " +
                "escrita y la longitud vacia no deja aceptar, y si esa " +
                "parcela no tiene centro tomado se dejan las dos casillas " +
                "vacias. La latitud es negativa al sur del ecuador y la " +
                "longitud al oeste de Greenwich; el signo al reves da una " +
                "coordenada que existe y que esta en otro continente. El " +
                "tamano de la parcela no se toca aqui: solo se recuerda al " +
                "pie, y se cambia en Datos del inventario para todas a la vez.",
            ideas = listOf("circular.centro", "circular.parcelas")
        ),
        Herramienta(
            boton = "Centro de la parcela",
            paraQueSirve = "El punto desde el que se replanteo el radio, con " +
                "sus dos lecturas. Es lo unico que una parcela circular " +
                "tiene y una cuadrada no.",
            comoSeUsa = "Se escribe en Datos de la parcela y se lee en el " +
                "panel de la parcela, en la tabla que dice Latitud, " +
                "Longitud, Lectura UTM, Zona y hemisferio, Este (m), Norte " +
                "(m) y Sistema de referencia. Si no se tomo, ahi sale el " +
                "aviso de lo que se pierde.",
            sutileza = "Dos cosas. Una: las coordenadas se guardan con seis " +
                "decimales a proposito, porque a tres decimales se pierden " +
                "unos cien metros, casi nueve veces el radio de una parcela " +
                "de 11,28 m; una coordenada recortada al copiarla a otro " +
                "sitio no lleva a la parcela, lleva a otro punto del rodal. " +
                "Dos: la Lectura UTM empieza por la zona con su letra de " +
                "banda -16P, por ejemplo- y la fila de debajo dice 16 N. No " +
                "se contradicen: la P es la banda de latitud y la N es el " +
                "hemisferio, que son dos convenios distintos.",
            ideas = listOf("circular.centro", "circular.parcelas")
        ),
        Herramienta(
            boton = "Anotar arboles",
            paraQueSirve = "La tabla de los arboles de una parcela. Es la " +
                "pieza donde de verdad se pasa el tiempo, y por eso es una " +
                "tabla y no una ficha por arbol.",
            comoSeUsa = "Un renglon por arbol: Especie, DAP (cm), Altura " +
                "(m), Edad, Estado y Observaciones. Se teclea de corrido sin " +
                "doble clic; Intro baja de fila y crea una nueva al llegar " +
                "al final, Mayusculas+Intro sube, Ctrl+V pega un bloque " +
                "desde Excel, Ctrl+C copia, Ctrl+D copia la primera celda " +
                "marcada al resto de la seleccion, Supr vacia lo marcado, " +
                "Ctrl+Z deshace y Ctrl+Y rehace. Abajo se ensena en vivo " +
                "cuantos arboles validos hay, de cuantas especies, el area " +
                "basal y la densidad por hectarea.",
            sutileza = "La escritura es de una sola pieza: al guardar se " +
                "sustituyen TODOS los arboles de esa parcela por lo que " +
                "devuelve la ventana, y los de las demas no se tocan. La " +
                "altura se deja vacia cuando no se midio, nunca en cero: " +
                "esos arboles sacan su volumen de la relacion altura-" +
                "diametro del inventario, no de una altura inventada, y un " +
                "cero se confundiria con una medicion.",
            ideas = listOf("circular.arboles", "circular.arboles_cargar")
        ),
        Herramienta(
            boton = "Catalogo de especies",
            paraQueSirve = "Busca una especie en el catalogo y la pone en " +
                "las filas marcadas de la tabla de arboles.",
            comoSeUsa = "Marca antes las filas y despues pulsa el boton; se " +
                "abre la ventana Elegir especie, donde el doble clic sobre " +
                "una fila tambien la elige. La columna Especie tambien se " +
                "escribe directamente: si lo tecleado coincide con una sola " +
                "especie del catalogo, se adopta su codigo sin preguntar.",
            sutileza = "Si no hay ninguna fila marcada avisa y no hace " +
                "nada, que es el tropiezo de siempre. Lo que se guarda es " +
                "el codigo del catalogo; una especie que no este en el se " +
                "admite -un tecnico no puede quedarse bloqueado por eso- " +
                "pero queda escrita en color de aviso, y en el informe ese " +
                "arbol sale sin nombre cientifico."
        ),
        Herramienta(
            boton = "Ordenar por diametro",
            paraQueSirve = "Ordena las filas de menor a mayor DAP; las " +
                "filas vacias se van al final.",
            comoSeUsa = "Dentro de la ventana de arboles. Sirve para leer " +
                "la parcela como una distribucion y para que un diametro " +
                "imposible salte a la vista. Las cabeceras de la tabla no " +
                "ordenan: este boton es la unica forma de ordenarla.",
            sutileza = "No es solo una vista: reescribe las filas, y si " +
                "despues se pulsa Guardar arboles los arboles quedan " +
                "guardados en ese orden y las filas que estaban en blanco " +
                "entre medias desaparecen. Lo que no se mezcla es lo que la " +
                "tabla no ensena -el volumen ya calculado de un arbol " +
                "importado, su ecuacion y de donde salio-: cada fila se " +
                "lleva consigo su arbol de origen."
        ),
        Herramienta(
            boton = "Anadir fila",
            paraQueSirve = "Anade una fila vacia al final de la tabla de " +
                "arboles.",
            comoSeUsa = "En la ventana de arboles. Casi nunca hace falta: " +
                "al pulsar Intro en la ultima fila se crea una sola, y al " +
                "pegar un bloque mas largo que la tabla se crean las que " +
                "hagan falta.",
            sutileza = "Una fila anadida y dejada en blanco no molesta: " +
                "las filas vacias no se guardan ni cuentan como arbol."
        ),
        Herramienta(
            boton = "Quitar fila",
            paraQueSirve = "Borra las filas marcadas de la tabla de arboles.",
            comoSeUsa = "Marca las filas y pulsa el boton. Si no hay " +
                "ninguna marcada, avisa y no borra nada.",
            sutileza = "Borra renglones enteros, no vacia celdas: para " +
                "dejar en blanco lo marcado sin quitar el renglon esta Supr. " +
                "Y nada de esto toca el inventario hasta que se pulsa " +
                "Guardar arboles, asi que cerrar la ventana sin guardar " +
                "deshace tambien el borrado."
        ),
        Herramienta(
            boton = "Guardar arboles",
            paraQueSirve = "Cierra la ventana de arboles escribiendo lo " +
                "tecleado en la parcela.",
            comoSeUsa = "Es el boton que confirma la ventana. Antes de " +
                "escribir nada revisa las filas y avisa de las que no se " +
                "pueden guardar.",
            sutileza = "Las filas sin especie o sin diametro no se " +
                "guardan. No se descartan en silencio: dice cuantas son y " +
                "con que numero de fila, y pregunta si se guardan las otras " +
                "igualmente. Merece la pena leer esa lista, porque ahi es " +
                "donde se pierde media tarde de campo sin enterarse hasta " +
                "el informe.",
            ideas = listOf("circular.arboles")
        ),
        Herramienta(
            boton = "Duplicar parcela",
            paraQueSirve = "Crea otra parcela con la cabecera de la abierta " +
                "y un numero nuevo.",
            comoSeUsa = "Con la parcela abierta, desde su barra o desde el " +
                "menu del boton derecho. La copia queda abierta y " +
                "seleccionada para ponerle lo suyo.",
            sutileza = "Copia el estrato y las observaciones; no copia los " +
                "arboles NI el centro. Duplicar mediciones inventariaria " +
                "trabajo que nadie hizo, y duplicar el centro pondria dos " +
                "parcelas en el mismo punto del plano.",
            ideas = listOf("circular.parcela_crear")
        ),
        Herramienta(
            boton = "Borrar parcela",
            paraQueSirve = "Quita la parcela del inventario.",
            comoSeUsa = "Con la parcela abierta, o desde el menu del boton " +
                "derecho sobre ella en la lista. Pregunta antes y dice " +
                "cuantos arboles tiene.",
            sutileza = "Se lleva sus arboles por delante. Las demas " +
                "parcelas conservan su numero: no se renumeran, y eso es " +
                "lo correcto porque ese numero es el que esta escrito en la " +
                "boleta de campo. Para vaciar una parcela sin borrarla -una " +
                "que hay que recapturar- se entra en Anotar arboles y se " +
                "quitan las filas, o se usa circular.arboles_borrar.",
            ideas = listOf("circular.parcela_borrar", "circular.arboles_borrar")
        ),
        Herramienta(
            boton = "Importar parcelas",
            paraQueSirve = "El boton previsto para leer un archivo de campo " +
                "con sus arboles.",
            comoSeUsa = "Hoy avisa de que la importacion de parcelas " +
                "circulares todavia no esta disponible en el escritorio, y " +
                "dice por donde entrar mientras tanto.",
            sutileza = "El boton esta y no importa nada, asi que no se " +
                "pierde tiempo buscando el archivo: los arboles se pegan " +
                "desde Excel dentro de la ventana Anotar arboles de cada " +
                "parcela, o se cargan por columnas desde un guion con " +
                "circular.arboles_cargar, que acepta listas paralelas de " +
                "especie, dap, altura y edad.",
            ideas = listOf("circular.arboles_cargar")
        ),
        Herramienta(
            boton = "Calcular inventario",
            paraQueSirve = "Ejecuta el motor y abre el informe completo del " +
                "inventario.",
            comoSeUsa = "Con el inventario abierto. Si falta algo no " +
                "calcula: sale la lista de lo que falta, escrita por su " +
                "nombre y no como un codigo de error.",
            sutileza = "Lo que mas frena aqui son los estratos: con dos o " +
                "mas hace falta la superficie en hectareas de cada uno, y " +
                "ademas no se admite que unas parcelas tengan estrato y " +
                "otras lo tengan vacio. Y que el calculo salga no quiere " +
                "decir que los numeros se sostengan: arriba del informe esta " +
                "la seccion Revisa esto antes de usar los numeros, donde " +
                "aparecen el estrato de una sola parcela -que da media pero " +
                "no varianza-, las parcelas sin ningun arbol y los arboles " +
                "que se quedaron sin volumen, cada uno con su motivo.",
            ideas = listOf(
                "circular.calcular", "circular.revisar", "circular.avisos"
            )
        ),
        Herramienta(
            boton = "Volver al inventario",
            paraQueSirve = "Cierra el informe y vuelve al resumen del " +
                "inventario.",
            comoSeUsa = "Esta en la barra del informe, junto a Recalcular, " +
                "Descargar PDF y Descargar Excel.",
            sutileza = "No tira el resultado: al volver a entrar en el " +
                "informe sigue el ultimo calculo, que es lo que permite " +
                "descargar el PDF sin recalcular. Por eso mismo ese informe " +
                "puede estar viejo si entre medias se toco un dato."
        ),
        Herramienta(
            boton = "Recalcular",
            paraQueSirve = "Vuelve a calcular con los datos de ahora, sin " +
                "salir del informe.",
            comoSeUsa = "En la barra del informe. Se pulsa despues de " +
                "corregir cualquier cosa: un arbol, un centro, la " +
                "superficie de un estrato o la confianza.",
            sutileza = "El informe en pantalla es la foto del momento en " +
                "que se calculo: si se corrige un arbol o se anade una " +
                "parcela, lo que se sigue viendo es lo anterior hasta que " +
                "se pulsa aqui. Es el error mas facil de cometer y el mas " +
                "dificil de detectar, porque un informe viejo tiene " +
                "exactamente el mismo aspecto que uno recien hecho.",
            ideas = listOf(
                "circular.calcular", "circular.precision",
                "circular.estratos", "circular.ponderado",
                "circular.especies", "circular.diversidad",
                "circular.clases", "circular.resultado_parcelas"
            )
        ),
        Herramienta(
            boton = "Descargar PDF",
            paraQueSirve = "Guarda el informe completo en un documento con " +
                "formato APA, que es lo que se firma y se entrega.",
            comoSeUsa = "Desde la barra del informe. Propone un nombre de " +
                "archivo con el nombre del inventario y la fecha de hoy, " +
                "recuerda la ultima carpeta usada y ofrece abrirlo al terminar.",
            sutileza = "Hay que haber calculado antes; si no, avisa de que " +
                "se calcule primero. El PDF si describe la parcela como " +
                "circular y con su radio, porque la forma se le dice al " +
                "documento desde el modulo: al motor solo le viaja la " +
                "superficie. El informe en pantalla, en cambio, comparte " +
                "tabla con parcelas cuadradas y por eso ensena una fila " +
                "Lado de la parcela, que es el lado del cuadrado de la " +
                "misma superficie y no el radio.",
            ideas = listOf("circular.pdf")
        ),
        Herramienta(
            boton = "Descargar Excel",
            paraQueSirve = "Todas las tablas del resultado, cada una en su " +
                "hoja, con los numeros como numeros y no como texto.",
            comoSeUsa = "Desde la barra del informe. Escribe las hojas " +
                "Resultado por parcela, Precision, Especies e IVI, Clases " +
                "diametricas, Parcelas y Arboles.",
            sutileza = "Las hojas Estratos y Estimacion ponderada solo " +
                "salen cuando hay estratos de verdad, y la hoja Advertencias " +
                "solo cuando hay algo que revisar: una hoja de estratos con " +
                "un renglon es el aparato de la ponderacion sin nada que " +
                "ponderar. La hoja Parcelas es la que lleva los centros -" +
                "latitud, longitud, zona, hemisferio, este y norte- y es hoy " +
                "la via para llevar el trabajo a un plano.",
            ideas = listOf("circular.excel")
        ),
        Herramienta(
            boton = "Borrar inventario",
            paraQueSirve = "Borra el inventario entero, con sus parcelas y " +
                "sus arboles.",
            comoSeUsa = "Desde el menu del boton derecho sobre el inventario " +
                "en la lista. Antes de confirmar dice cuantas parcelas y " +
                "cuantos arboles se van con el.",
            sutileza = "No se puede deshacer y no vuelve a preguntar. Al " +
                "terminar se abre el siguiente inventario de la lista, asi " +
                "que la pantalla no se queda como estaba: conviene mirar " +
                "cual quedo abierto antes de seguir tocando botones.",
            ideas = listOf("circular.borrar")
        )
    ),
    limites = "No importa archivos de campo todavia: el boton Importar " +
        "parcelas lo avisa, y los arboles entran pegandolos desde Excel en " +
        "Anotar arboles o cargandolos por columnas desde un guion. No " +
        "dibuja las parcelas en un mapa ni escribe un archivo para un " +
        "programa de SIG: lo que entrega son los centros en tabla, en la " +
        "hoja Parcelas del Excel y con la orden circular.parcelas. No " +
        "admite radios distintos dentro del mismo inventario, ni " +
        "subparcelas ni parcelas anidadas: la unidad de medida y de " +
        "frecuencia es la parcela entera. No hay parcelas en borrador, toda " +
        "parcela creada cuenta como medida. No se eligen ni se editan " +
        "ecuaciones de volumen desde aqui: los arboles que se quedan sin " +
        "volumen se nombran en los avisos del informe, agrupados por causa. " +
        "Y no inventa alturas: los arboles sin altura sacan su volumen de " +
        "la relacion altura-diametro del inventario, y si alguno se queda " +
        "sin volumen resuelto el informe no da estadistica de volumen, para " +
        "no ensenar una media calculada sobre parcelas incompletas.",
    consejos = listOf(
        "Recortar los decimales del centro. Se guarda con seis a " +
            "proposito: a tres se pierden unos cien metros, casi nueve " +
            "veces el radio de una parcela de 11,28 m. Con esa " +
            "coordenada no se vuelve a la parcela, se replantea otra " +
            "distinta.",
        "Leer la Lectura UTM como si la letra fuera el hemisferio. 16P " +
            "es la zona con su banda de latitud; el hemisferio es la N o " +
            "la S de la fila Zona y hemisferio. Son dos convenios " +
            "distintos, y puestos uno al lado del otro parecen contradecirse.",
        "Media coordenada no vale. Con la latitud escrita y la longitud " +
            "vacia no deja aceptar la ficha. Si la parcela no tiene centro " +
            "tomado se dejan las dos casillas vacias y queda marcada como " +
            "sin centro, que es una informacion y no un fallo.",
        "Calcular sin centros sale bien, y eso engana. El resumen avisa " +
            "de cuantas parcelas se quedaron sin centro, pero el calculo " +
            "se hace igual y el informe no cojea: lo que se pierde no se " +
            "nota hasta el ano siguiente, cuando hay que volver a la " +
            "parcela y nadie sabe donde estaba.",
        "Esperar que Duplicar parcela ahorre la medicion. Copia la " +
            "cabecera, no los arboles, y tampoco el centro. Nueva parcela " +
            "hereda el estrato de la anterior y tampoco hereda el centro.",
        "Buscar el radio en la ficha de la parcela. No esta ahi: el " +
            "tamano es del inventario entero y se cambia en Datos del " +
            "inventario. Cambiarlo con parcelas ya medidas recalcula el " +
            "inventario entero con el factor de expansion nuevo.",
        "Poner estratos y no poner sus superficies. Se pondera por " +
            "superficie y no por numero de parcelas, asi que sin las " +
            "hectareas de cada estrato no hay media ponderada, ni error, " +
            "ni total del rodal. Y un estrato con una sola parcela aporta " +
            "su media pero cero varianza: el error sale por debajo del " +
            "real, y el informe lo dice en los avisos en vez de callarlo.",
        "Dejar los estratos a medias. Si unas parcelas tienen estrato y " +
            "otras lo tienen vacio, el calculo se para: o se les pone el " +
            "suyo a todas, o se les quita a todas.",
        "Dejar creada una parcela que todavia no se ha capturado. Cuenta " +
            "como una parcela medida con cero arboles: baja la media y " +
            "suma a n, con lo que el error sale menor que el real. El " +
            "aviso las nombra una por una para poder confirmarlas o borrarlas.",
        "Decir que si a las filas incompletas sin leerlas. Al guardar " +
            "los arboles, las filas sin especie o sin diametro no se " +
            "guardan; la ventana dice cuantas son y con que numero, y " +
            "esa lista es la unica oportunidad de recuperarlas.",
        "Escribir cero en la altura del arbol que no se midio. Se deja " +
            "vacia: el cero se confunde con una medicion, y desde un " +
            "guion se rechaza directamente.",
        "Llamar dos veces a circular.arboles_cargar creyendo que suma. " +
            "Reemplaza por defecto los arboles de esa parcela, asi que la " +
            "segunda llamada borra lo que hizo la primera. Para anadir hay " +
            "que pasar reemplazar igual a falso.",
        "Pasar el centro de las dos maneras a la vez. La orden " +
            "circular.centro acepta latitud y longitud, o este, norte y " +
            "zona, pero no las dos cosas: si llegan las dos y no coinciden, " +
            "no hay forma de saber cual es la buena. En UTM la zona es " +
            "obligatoria, porque un par de coordenadas sin zona cae en " +
            "sesenta sitios distintos del mundo.",
        "Leer la fila Lado de la parcela del informe en pantalla como " +
            "si fuera el radio. El motor es el mismo que el de parcelas " +
            "cuadradas y alli la parcela es solo su superficie, asi que " +
            "esa fila ensena el lado del cuadrado equivalente. El radio " +
            "esta en el resumen del inventario, en la ficha y en el PDF.",
        "Creer que el informe abierto se pone al dia solo. No se " +
            "actualiza: despues de corregir cualquier dato hay que pulsar " +
            "Recalcular, y el PDF sale de lo que hay en pantalla."
    ),
    palabrasClave = listOf(
        "circular", "circulares", "parcela circular", "parcelas circulares",
        "radio", "centro", "centro de parcela", "estaca", "estaqueado",
        "replanteo", "cinta", "coordenada", "coordenadas", "geografica",
        "latitud", "longitud", "utm", "zona utm", "hemisferio", "este",
        "norte", "gps", "wgs84", "datum", "georreferenciar", "plano",
        "remedicion", "multiespecie", "multiple", "latifoliado",
        "bosque natural", "diversidad", "shannon", "simpson", "pielou",
        "ivi", "indice de valor de importancia", "abundancia", "frecuencia",
        "dominancia", "clases diametricas", "dap", "area basal", "densidad",
        "volumen", "factor de expansion", "estrato", "estratos",
        "estratificado", "ponderado", "muestreo", "error de muestreo",
        "confianza", "student", "arbol por arbol", "inventario"
    )
)
