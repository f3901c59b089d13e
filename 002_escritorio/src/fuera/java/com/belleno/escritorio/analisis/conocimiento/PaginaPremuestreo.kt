/*
 * Builds, as one value, the help page for the module that estimates volume per hectare and its
 * sampling error from diameter-class tallies. The page holds a key and a title, then four prose
 * parts. One says what is measured. One says when to pick this module over the per-tree plot
 * modules and the census. One lists what the module will not do, and one gives common mistakes.
 * Ordered steps follow the capture-to-report path. Each Herramienta entry pairs a screen control
 * with what it does, how to use it, a warning, and sometimes the command names it issues. Search
 * terms close the page.
 */
package com.belleno.escritorio.analisis.conocimiento

/**
 * Expression-bodied, so each call constructs a fresh PaginaDeModulo. The first four arguments and
 * the unnamed paragraph after herramientas are positional, so their order must match the
 * constructor's parameter order. A positional argument after named ones compiles only while it
 * sits in its own parameter slot. Herramienta entries without ordenes rely on that parameter's
 * default. The text carries no accents or ñ ("Anadir", "diseno"), and search terms are lowercase.
 * Keep new text consistent with this. Figures quoted in the text must agree with each other: a 500
 * m2 plot gives 10 000 / 500 = 20 trees per hectare for each tree counted, and with 4 plots the 95
 * % t is 3,182.
 */
fun paginaDePremuestreo() = PaginaDeModulo(
    "parcelas",
    "Premuestreo",
    "Levantar parcelas de muestreo para saber cuanto volumen hay por hectarea, con cuanta precision se sabe, y cuantas parcelas harian falta para llegar al error que uno se fijo. La cifra que se persigue no es solo el volumen: es el ERROR DE MUESTREO, o sea cuanto se puede uno fiar de ese volumen. Por eso el modulo se llama premuestreo y no inventario: sirve para decidir si la muestra levantada ya basta o hay que volver al monte.",
    "Se usa este cuando en campo se cuenta POR CLASE DIAMETRICA y no arbol por arbol: se recorre la parcela, se estima la clase de cada arbol y se hace una marca, como un conteo por rayas. Solo a unos pocos arboles -los arboles tipo- se les mide la altura ademas del diametro, y de esos pocos sale la curva que le pone altura a todos los demas. Es el metodo rapido: el de una brigada que tiene que levantar muchas parcelas en pocos dias para estimar la variabilidad del rodal. Si en cambio se anota cada arbol con su diametro exacto, el modulo es Parcelas cuadradas o Parcelas circulares, que ademas dan diversidad e indice de valor de importancia, cosas que un conteo por rayas no puede dar. Si se miden TODOS los arboles del rodal, sin muestrear, entonces es Inventario por censo. Elegir mal cuesta una temporada de campo: un conteo por clases no se puede convertir despues en un registro arbol por arbol, porque el diametro exacto de cada arbol nunca llego a anotarse.",

    pasos = listOf(
        "Crear el inventario con Nuevo inventario. La ficha pide de una vez el nombre, la superficie efectiva a intervenir, el error objetivo y el t de Student. Se piden ahora a proposito: son los tres numeros de los que depende el muestreo entero.",
        "Anadir la primera parcela con el boton Nueva del pie de la tabla, o con Nueva parcela desde el menu del boton derecho. En la ficha van el numero, el estrato y sobre todo la SUPERFICIE, que es de donde sale el factor de expansion a la hectarea. Tambien se pueden traer de un archivo con Importar parcelas.",
        "Abrir la parcela y pulsar Conteo por clase diametrica. Elegir la especie, abrir Contar por clases y dar un golpe en el boton de la clase de cada arbol. Cada golpe se guarda en el acto.",
        "En la misma ventana, abajo, anotar la REGENERACION NATURAL: los renuevos de mas de 1,3 m de alto y los arboles de menos de 10 cm de diametro. Se cuentan aparte porque no entran en ninguna clase y no suman volumen.",
        "Pulsar Arboles tipo y anotar los pocos arboles a los que se les midio altura, con su DAP y su edad. De ellos, y solo de ellos, sale la curva altura-diametro.",
        "Repetir parcela por parcela. El arbol de la izquierda va llevando la cuenta de arboles, arboles tipo y regeneracion de cada una, y marca las que todavia estan vacias.",
        "Revisar con que ecuacion de volumen se va a calcular cada especie, con el boton Ecuaciones. Si no se toca nada se aplica la predeterminada del programa, que es la misma que usa la aplicacion de campo.",
        "Pulsar Calcular muestreo. Si falta la superficie efectiva de algun estrato, o hay parcelas sin estrato mezcladas con parcelas que si lo tienen, el programa se para, lo dice con nombre y apellidos y abre la ficha para corregirlo.",
        "Leer el resultado de arriba abajo: primero los avisos de Revisa esto antes de usar los numeros, despues el volumen medio, el error de muestreo actual y las parcelas necesarias.",
        "Si el error todavia esta por encima del objetivo, levantar las parcelas que faltan y volver a pulsar Recalcular. Si ya cumple, guardar el expediente con Descargar PDF, y las tablas para seguir trabajandolas con Descargar Excel.",
    ),
    herramientas = listOf(
        Herramienta(
            nombre = "INVENTARIOS",
            describeQue = "El navegador de la izquierda. Ensena todos los inventarios y, desplegando uno, " +
                "sus parcelas, con el recuento de cada una debajo del nombre.",
            trucos = "Un clic en un inventario lo abre y despliega sus parcelas; un clic en una parcela " +
                "la abre. El cuadro Buscar... filtra por nombre, estrato, sitio o especie, y mientras " +
                "se filtra todo aparece desplegado. Con el boton derecho sale el menu de esa fila: sobre una " +
                "parcela, Abrir parcela, Datos de la parcela, Duplicar parcela y Borrar parcela; sobre un " +
                "inventario, Abrir inventario, Datos del inventario, Nueva parcela, Importar parcelas, " +
                "Calcular muestreo y Borrar inventario.",
            datoSensible = "La barra de color de cada fila dice el estado sin leer el recuento: con la barra " +
                "apagada y la palabra vacia debajo del nombre, esa parcela no tiene ni un arbol contado " +
                "ni un arbol tipo. Conviene resolverlas antes de calcular. No hunden la media -el calculo solo " +
                "toma las parcelas que dieron volumen-, pero siguen apareciendo en la tabla del informe con " +
                "volumen cero, y el numero de parcelas que encabeza el resultado sale menor que el de esta " +
                "lista: esa diferencia es justo la senal de que hay trabajo sin capturar.",
            ordenes = listOf("inventario.listar", "inventario.abrir", "parcela.listar"),
        ),
        Herramienta(
            nombre = "Nuevo inventario",
            describeQue = "Crea el trabajo completo: la finca, el rodal o el ano al que van a pertenecer " +
                "todas las parcelas.",
            trucos = "Esta en el pie del navegador, y tambien en la pantalla que aparece cuando todavia " +
                "no hay ningun inventario abierto. Abre una ficha con el nombre, la superficie efectiva a " +
                "intervenir, el error objetivo y el t de Student. Al aceptar, el inventario queda creado y " +
                "abierto.",
            datoSensible = "Pide los cuatro datos de golpe y no solo el nombre porque antes era una caja de " +
                "texto de una linea: los tres numeros del diseno del muestreo se quedaban en sus valores de " +
                "fabrica hasta que alguien se acordaba de ir a cambiarlos, y para entonces ya se habia " +
                "calculado con ellos. El error objetivo viene al 15 %, que es lo habitual.",
            ordenes = listOf("inventario.crear"),
        ),
        Herramienta(
            nombre = "Datos del inventario",
            describeQue = "La cabecera del trabajo: nombre, superficie efectiva a intervenir, error objetivo " +
                "y t de Student.",
            trucos = "Boton de la barra del inventario. Con un solo estrato pide Superficie del rodal " +
                "(ha). En cuanto hay dos o mas estratos la ficha cambia y pide una superficie POR ESTRATO, " +
                "y debajo va sumando: la superficie del rodal pasa a ser la suma de las de sus estratos. " +
                "Mientras falte alguna, el renglon de la suma dice cuantas faltan y la ficha no deja aceptar.",
            datoSensible = "La superficie efectiva no es un adorno del informe. Sin ella el motor tiene que " +
                "repartir el area total en proporcion a la superficie MUESTREADA, o sea suponiendo que se " +
                "pusieron mas parcelas donde hay mas hectareas. Casi nunca es asi: dos parcelas en un " +
                "estrato de 5 ha y dos en uno de 40 le adjudicarian 22,5 ha a cada uno. Y no se queda en " +
                "el volumen total: de esas areas salen los pesos de los estratos, del peso sale el " +
                "coeficiente de variacion ponderado, y de ese coeficiente salen el error de muestreo y las " +
                "parcelas necesarias. Un area inventada contamina el expediente entero sin dar un solo aviso.",
            ordenes = listOf("inventario.ficha", "inventario.editar", "inventario.superficie"),
        ),
        Herramienta(
            nombre = "Lo decide la muestra",
            describeQue = "La casilla que deja que el t de Student lo calcule el programa a partir de las " +
                "parcelas que hay, en vez de escribirlo a mano.",
            trucos = "Esta en la ficha Datos del inventario, en el renglon del t de Student. " +
                "Marcada, se elige la Confianza -80, 90, 95, 98 o 99 %, y lo habitual es 95 %- y el t " +
                "se recalcula solo cada vez que se anade o se quita una parcela; el campo del t queda " +
                "bloqueado porque ya no es una decision. Desmarcada, se escribe el numero a mano y debajo " +
                "se avisa a que confianza equivale de verdad el que se puso.",
            datoSensible = "Esta es la equivocacion mas cara del modulo y la que un revisor detecta primero. " +
                "El t no es una preferencia: depende de los grados de libertad, que son las parcelas menos " +
                "una, y esos cambian cada vez que se levanta una parcela. Con 4 parcelas el t del 95 % es " +
                "3,182, no 2. Poner 2 no da ningun error: da un error de muestreo mas pequeno del " +
                "que corresponde y un intervalo de confianza mas estrecho, los dos con muy buen aspecto y " +
                "los dos indefendibles. Dejarlo en Lo decide la muestra es lo correcto; escribirlo a mano " +
                "solo tiene sentido para reproducir un expediente antiguo que se calculo asi. Un detalle " +
                "mas: el t que ensena la ficha se calcula con TODAS las parcelas del inventario, y el que " +
                "usa el calculo se deriva de las que aportaron volumen, asi que con parcelas vacias los dos " +
                "numeros no tienen por que coincidir.",
            ordenes = listOf("inventario.editar"),
        ),
        Herramienta(
            nombre = "Ver la tabla de t de Student",
            describeQue = "Ensena la tabla completa de dos colas y, marcado, el renglon que le toca a esta " +
                "muestra.",
            trucos = "Boton dentro de la ficha Datos del inventario. Arriba de la tabla hay un " +
                "diagnostico que dice cuantos grados de libertad tiene el inventario, que valor corresponde " +
                "al 95 % y a que confianza REAL equivale el que hay puesto. Se puede pinchar una casilla " +
                "-su renglon de grados de libertad y su columna de confianza- y aceptar con Usar el " +
                "seleccionado, o pulsar el boton que propone directamente el del 95 % para las parcelas " +
                "que hay. Se sale sin tocar nada con Cerrar sin cambiar.",
            datoSensible = "Los valores son de DOS COLAS, que es lo que pide un intervalo de " +
                "confianza porque tiene un extremo por encima de la media y otro por debajo. Los de una " +
                "cola son mas pequenos -al 95 % y con 3 grados de libertad, 2,353 en vez de 3,182- y darian " +
                "un intervalo mas estrecho del que corresponde. No son valores copiados de una tabla impresa: " +
                "se calculan, asi que sale el de los grados que haya y no el del renglon de al lado. Con dos " +
                "o mas estratos la ventana avisa ademas del criterio conservador para una media " +
                "ponderada: parcelas menos estratos. Y elegir un valor aqui DESMARCA Lo decide la " +
                "muestra, porque lo que queda puesto es un t escrito a mano.",
        ),
        Herramienta(
            nombre = "Parcelas del inventario",
            describeQue = "La tabla de todas las parcelas, con su estrato, superficie, arboles contados, " +
                "arboles tipo, regeneracion, especies, sitio y fecha.",
            trucos = "Ocupa el ancho entero de la pantalla del inventario. Doble clic en una fila la abre. " +
                "Debajo estan Nueva, Abrir, Duplicar, Borrar y Ecuaciones, " +
                "que trabajan sobre la fila marcada. Duplicar copia la parcela entera con sus " +
                "conteos y le pone el numero siguiente: sirve para repetir una cabecera que se repite, no " +
                "para inventar datos. Encima van cuatro cifras del inventario: Parcelas, " +
                "Arboles contados, Superficie muestreada y Superficie total.",
            datoSensible = "La columna Arboles cuenta SOLO los arboles del conteo por clases, que son los " +
                "que dan volumen; los arboles tipo van en su propia columna. Ojo entonces con la cifra " +
                "grande Arboles contados de arriba, que si los suma: si hay arboles tipo, ese total " +
                "es mayor que la suma de la columna, y el que manda para el volumen es el de la columna. " +
                "La tabla se ordena siempre por numero de parcela, no por orden de captura, para que " +
                "duplicar o importar no deje la parcela 12 entre la 3 y la 4.",
            ordenes = listOf("parcela.listar", "parcela.crear", "parcela.duplicar", "parcela.borrar"),
        ),
        Herramienta(
            nombre = "Datos de la parcela",
            describeQue = "La cabecera de la boleta de campo: numero, estrato, superficie, radio, sitio, " +
                "municipio, sendero, distancia, azimut, datum, coordenada, tecnico y fecha.",
            trucos = "Boton de la barra de la parcela, y la misma ficha que abre Nueva parcela. La " +
                "Superficie (m2) y el Radio (m) estan enlazados: se escribe uno y el otro se " +
                "rellena solo, porque en campo se replantea un radio con la cinta y el calculo necesita la " +
                "superficie. La lista Forma habitual rellena la superficie con una de las que de " +
                "verdad se replantean: circular de 250, 500 o 1000 m2, cuadrada de 20 x 20 o 25 x 25 m, " +
                "rectangular de 10 x 100 m.",
            datoSensible = "Una parcela nueva HEREDA de la anterior lo que se repite -sitio, municipio, " +
                "tecnico, fecha, estrato y superficie-, y eso ahorra errores pero tambien los arrastra: si " +
                "la parcela que se replanteo hoy mide 500 m2 y la anterior media 1000, hay que cambiarlo. " +
                "Una parcela con la superficie de otra no da ningun error, da un volumen por hectarea " +
                "equivocado con muy buen aspecto, porque el factor de expansion es 10 000 dividido entre la " +
                "superficie. La ficha lo dice en claro debajo del campo: cuantos arboles por hectarea " +
                "representa cada arbol contado en esa parcela.",
            ordenes = listOf("parcela.ficha", "parcela.editar", "parcela.crear"),
        ),
        Herramienta(
            nombre = "Conteo por clase diametrica",
            describeQue = "La herramienta de captura principal: cuantos arboles hay de cada especie en cada " +
                "clase de diametro, mas la regeneracion natural.",
            trucos = "Boton grande de la barra de la parcela. Se abre en ventana propia. Arriba se elige la " +
                "ESPECIE QUE SE ESTA CONTANDO, una sola vez, y a partir de ahi todos los golpes van a esa " +
                "especie. Debajo, la linea que resume que clases hay ahora y el boton Contar por " +
                "clases. En el centro, la tabla con todo lo contado; abajo, la regeneracion. Se cierra " +
                "con Guardar y cerrar o con Cerrar, y el rotulo del pie dice la hora del " +
                "ultimo guardado.",
            datoSensible = "Los botones de clase ensenan solo el conteo de la especie que este puesta " +
                "arriba. Al cambiar de especie todas las casillas vuelven a cero y parece que se ha " +
                "perdido el trabajo: no se ha perdido, el conteo de la especie anterior sigue guardado y " +
                "vuelve a verse al escribir otra vez su codigo. La tabla del centro de la ventana ensena " +
                "siempre TODAS las especies contadas en esa parcela, y esa es la forma de comprobarlo. El " +
                "rotulo del pie no es decoracion: el guardado automatico funciona pero no se ve, y despues " +
                "de medio dia de campo conviene mirar la hora antes de cerrar.",
            ordenes = listOf("conteo.listar", "conteo.fijar", "conteo.sumar", "conteo.cargar",
                "conteo.vaciar"),
        ),
        Herramienta(
            nombre = "Contar por clases",
            describeQue = "La botonera de clases diametricas: un boton por clase, un golpe por arbol, como " +
                "las rayas de la boleta.",
            trucos = "Abre su propia ventana con todas las clases a la vista. Clic izquierdo en " +
                "una clase suma un arbol y el numero se ve en el propio boton; clic derecho sobre esa " +
                "misma casilla quita uno. La clase en la que se acaba de contar queda marcada, y abajo " +
                "hay una barra que dice cual es, con el boton - Quitar un arbol -que al haber una " +
                "clase marcada pasa a nombrarla, - Quitar uno de 12 cm- y el boton Deshacer el " +
                "ultimo. Arriba se fijan el Ancho en cm y el rango, de un diametro a otro; " +
                "la botonera se rehace sola poco despues de dejar de teclear. Se sale con Terminar de " +
                "contar. Pide la especie antes de abrirse: sin ella no sabria a quien sumarle los golpes.",
            datoSensible = "Deshacer el ultimo y - Quitar uno NO son lo mismo, y confundirlos " +
                "corrompe el conteo sin que se note. Deshacer quita el ultimo golpe que se dio, sea de la " +
                "clase que sea; para corregir un arbol mal contado hace tres golpes hay que usar el boton " +
                "de quitar de ESA clase, o el clic derecho sobre su casilla. Y el rango tiene un limite que " +
                "no es el de la botonera: la parcela solo puede guardar clases de 10 a 300 cm. El " +
                "rango viene de 10 a 60, y subirlo cuando el rodal tiene arboles mas gruesos es lo " +
                "correcto -la clase que no esta en la botonera no se puede contar-, pero bajar el limite " +
                "inferior por debajo de 10 cm no sirve de nada: esos golpes desaparecen al guardar y no se " +
                "avisa. Los arboles finos van en la regeneracion natural, no en una clase.",
            ordenes = listOf("conteo.sumar", "conteo.fijar"),
        ),
        Herramienta(
            nombre = "Diseno de las clases",
            describeQue = "Elegir con que numero se nombra cada clase: por su limite inferior (10, 12, 14), " +
                "por su intervalo (10 - 12, 12 - 14) o por su marca de clase (11, 13, 15).",
            trucos = "Son las tres opciones de arriba de la ventana de conteo: Limite inferior, " +
                "Intervalo y Marca de clase. Se elige una y cambia el rotulo de los botones " +
                "y de la tabla de esa ventana, y tambien el de la columna de clases del PDF y del libro de " +
                "Excel. La eleccion se guarda en el inventario, no en las preferencias del programa, para " +
                "que el documento que se entrega nombre las clases igual que la pantalla donde se " +
                "capturaron.",
            datoSensible = "Cambiar de diseno NO mueve un solo arbol: los conteos se guardan siempre por " +
                "el limite inferior. Solo cambia la etiqueta. Se puede cambiar con la parcela ya contada " +
                "sin miedo. Se ofrece porque cada oficina espera una forma concreta, y el error caro no " +
                "esta aqui sino en el que revisa: confundir la marca 11 con un limite 11, que no " +
                "existe, y traducir mal toda la tabla de rodal.",
            ordenes = listOf("inventario.clases"),
        ),
        Herramienta(
            nombre = "REGENERACION NATURAL",
            describeQue = "Contar los arboles jovenes que todavia no entran en ninguna clase diametrica.",
            trucos = "Esta abajo del todo de la ventana de conteo, dentro de la misma parcela. Son dos " +
                "criterios separados, cada uno con su campo y sus botones de mas y de menos: Altura > " +
                "1,3 m y Diametro < 10 cm.",
            datoSensible = "No suman volumen ni entran en la tabla de rodal, y eso no es un olvido: " +
                "dicen si el rodal se esta renovando, que es otra pregunta. En el informe salen en su " +
                "propio apartado, con el numero contado y su equivalente por hectarea sobre la superficie " +
                "muestreada. Es tambien el sitio del arbol demasiado fino para la botonera: por debajo de " +
                "10 cm no hay clase donde guardarlo.",
            ordenes = listOf("regeneracion.listar", "regeneracion.fijar"),
        ),
        Herramienta(
            nombre = "Vaciar el conteo",
            describeQue = "Borrar de una vez todo lo contado en esa parcela.",
            trucos = "Boton del pie de la ventana de Conteo por clase diametrica. Pregunta antes de " +
                "borrar.",
            datoSensible = "Borra el conteo ENTERO de la parcela, el de todas las especies, no solo el " +
                "de la que este puesta arriba. No hay deshacer para esto: lo que se vacia se vuelve a " +
                "contar. Para quitar uno o dos arboles mal contados estan el clic derecho sobre su casilla " +
                "y el boton de quitar de esa clase.",
            ordenes = listOf("conteo.vaciar"),
        ),
        Herramienta(
            nombre = "Arboles tipo",
            describeQue = "Anotar los pocos arboles a los que ademas del diametro se les midio la ALTURA, " +
                "y estimar su edad. De ellos sale la curva altura-diametro que le pone altura a todas las " +
                "clases que no se midieron.",
            trucos = "Boton grande de la barra de la parcela. Arriba se elige la ESPECIE DE LOS ARBOLES " +
                "TIPO, una sola vez para todas las filas. La tabla se rellena como una hoja de " +
                "calculo: se escribe directamente sin doble clic, Intro baja a la fila siguiente, " +
                "Tab avanza a la derecha, Supr vacia lo marcado, Ctrl+C y " +
                "Ctrl+V copian y pegan bloques enteros desde Excel, Ctrl+D repite hacia " +
                "abajo y Ctrl+Z deshace. Al final crece sola. Los botones son Anadir fila, " +
                "Quitar fila, Aplicar especie a todas y Ordenar por DAP.",
            datoSensible = "Los arboles tipo NO se suman al volumen. Sirven UNICAMENTE para " +
                "calibrar la relacion altura-diametro; si se contabilizaran como individuos sobreestimarian " +
                "el volumen por hectarea, porque son una seleccion de los arboles mas representativos y no " +
                "una muestra al azar. Por eso son pocos y por eso una errata aqui pesa muchisimo: dos " +
                "alturas mal anotadas estropean el volumen de las otras cincuenta. El renglon de abajo va " +
                "diciendo cuantas filas se guardan y cuantas no: una fila sin DAP o sin altura no se guarda, " +
                "y se dice en vez de descartarla en silencio. Cuidado ademas con las alturas por debajo de " +
                "1,3 m: esas filas se guardan, pero no entran en el ajuste de la curva.",
            ordenes = listOf("arbol_tipo.listar", "arbol_tipo.agregar", "arbol_tipo.cargar",
                "arbol_tipo.borrar"),
        ),
        Herramienta(
            nombre = "Aplicar especie a todas",
            describeQue = "Poner la especie elegida arriba en todas las filas de arboles tipo de la parcela.",
            trucos = "Boton del pie de la ventana de Arboles tipo. Normalmente no hace falta tocarlo: " +
                "como un premuestreo es de una sola especie, la columna Especie viene escondida y " +
                "la de arriba manda sobre todas las filas.",
            datoSensible = "La columna Especie reaparece sola, y con un aviso, cuando la parcela " +
                "llega con arboles tipo de VARIAS especies: importada, o capturada con una version " +
                "anterior. En ese caso no se toca nada por su cuenta. Al pulsar el boton se pregunta antes, " +
                "porque iguala todas las filas y eso no se puede deshacer.",
        ),
        Herramienta(
            nombre = "Catalogo de especies",
            describeQue = "Buscar la especie por nombre cientifico, comun, genero o familia, en vez de " +
                "recordar su codigo.",
            trucos = "El mismo boton esta en la ventana de conteo y en la de arboles tipo, al lado del " +
                "campo de la especie. Al elegir una se escribe su codigo y al lado aparece su nombre " +
                "cientifico y su familia, que es la forma de comprobar que no se ha puesto otra.",
            datoSensible = "Se puede escribir un codigo que no este en el catalogo y se guarda tal cual, " +
                "pero entonces el programa avisa de que esta fuera del catalogo. Importa mas de lo que " +
                "parece: de ese codigo depende que ecuacion de volumen se le aplica, y una especie sin " +
                "reconocer cae a la latifoliada generica de respaldo.",
            ordenes = listOf("inventario.especies"),
        ),
        Herramienta(
            nombre = "Ecuaciones",
            describeQue = "Ver y cambiar con que ecuacion de volumen se esta calculando cada especie del " +
                "inventario.",
            trucos = "Boton del pie de la tabla de parcelas. Abre una ventana con un selector de " +
                "especie y, debajo, la ficha entera de la ecuacion que se aplica: nombre, formula, " +
                "coeficientes, la ecuacion completa con los numeros ya sustituidos -la que se puede " +
                "comprobar con una calculadora-, el grupo del que salio y la fuente. Los cuatro botones " +
                "del pie son Elegir del catalogo, Escribir una formula, Fijar la " +
                "automatica y Volver a la automatica.",
            datoSensible = "Si no se elige nada se aplica la predeterminada, que es la misma que usa la " +
                "aplicacion de campo, y la ficha dice de DONDE sale: si la especie tiene ecuacion propia, " +
                "si se le aplico la del grupo de coniferas, o si no se reconocio y se cayo a la latifoliada " +
                "generica. Esa ultima situacion antes pasaba en silencio y es justamente la que hay que " +
                "mirar. Lo que se elija aqui se aplica a esa especie en TODAS las parcelas del inventario, " +
                "no solo en la que este abierta. Fijar la automatica sirve para congelarla: una vez fijada " +
                "deja de depender del codigo de especie, asi que corregir manana el nombre de una especie " +
                "ya no cambia el volumen de un inventario que ya se entrego.",
            ordenes = listOf("ecuacion.listar", "ecuacion.ver", "ecuacion.catalogo", "ecuacion.fijar",
                "ecuacion.escribir", "ecuacion.congelar", "ecuacion.restablecer"),
        ),
        Herramienta(
            nombre = "Importar parcelas",
            describeQue = "Traer parcelas ya capturadas desde un archivo de Excel, CSV, TXT o DBF.",
            trucos = "Boton de la barra del inventario, y tambien en el menu del boton derecho sobre un " +
                "inventario. Se elige el archivo y al terminar dice cuantas parcelas entraron, cuantas " +
                "filas se analizaron y cuantas dieron problemas.",
            datoSensible = "Las parcelas importadas se ANADEN a las que ya hay, no las sustituyen. " +
                "Importar dos veces el mismo archivo deja el inventario con todo duplicado, y como las " +
                "parcelas duplicadas tienen datos identicos no llaman la atencion: lo que hacen es bajar " +
                "el error de muestreo sin que se haya levantado ni una parcela mas. Si se ha importado de " +
                "mas, hay que borrar las sobrantes a mano.",
        ),
        Herramienta(
            nombre = "Calcular muestreo",
            describeQue = "Calcular el inventario entero: volumen por hectarea, error de muestreo, " +
                "intervalo de confianza, parcelas necesarias y tabla de rodal.",
            trucos = "Boton de la barra del inventario. Antes de calcular comprueba que no falte nada: " +
                "si falta la superficie efectiva de algun estrato, o si hay parcelas sin estrato mezcladas " +
                "con parcelas que si lo tienen, se para, lo dice con nombre y apellidos y abre la ficha " +
                "del inventario para que se corrija. El resultado se pinta en su propia pantalla, con la " +
                "barra Volver al inventario, Recalcular, Descargar PDF y " +
                "Descargar Excel.",
            datoSensible = "Antes de calcular, el programa deja a cada especie con UNA sola ecuacion en " +
                "todas las parcelas. Sin eso habia una trampa silenciosa: se asignaba la ecuacion con dos " +
                "parcelas levantadas, se levantaba una tercera, y esa tercera nacia sin ella; el volumen " +
                "medio salia de una mezcla de dos ecuaciones que nadie habia pedido, sin dar ningun error. " +
                "Otra cosa que conviene saber: si el motor no puede calcular el volumen -una ecuacion que " +
                "no se puede evaluar, o ningun arbol tipo con altura medida con el que ajustar la curva- " +
                "no entrega un resultado a medias, no entrega ninguno, y pide que se revise que las " +
                "parcelas tengan superficie, conteos y al menos tres arboles tipo con altura medida.",
            ordenes = listOf("inventario.revisar", "calculo.premuestreo", "calculo.parcelas",
                "calculo.estratos"),
        ),
        Herramienta(
            nombre = "Revisa esto antes de usar los numeros",
            describeQue = "El apartado que encabeza el resultado con lo que hay que comprobar antes de " +
                "firmar nada.",
            trucos = "Sale solo, arriba del todo del informe, cuando hay algo que decir, y lleva la misma " +
                "redaccion en la pantalla, en el PDF y en el libro de Excel. Cada aviso nombra las " +
                "parcelas o los estratos afectados, uno a uno.",
            datoSensible = "Ninguno de estos avisos cambia el calculo: cambian lo que el calculo puede " +
                "sostener, y por eso no bloquean nada. Son cinco: parcelas sin ningun arbol registrado " +
                "-que tanto pueden ser un claro de verdad como trabajo sin capturar, y el programa no " +
                "puede distinguirlos-, estratos declarados con superficie pero sin ninguna parcela, " +
                "estratos con una sola parcela -que aportan media pero cero varianza, con lo que el error " +
                "del inventario sale por debajo del real-, estratos donde se midieron mas parcelas de las " +
                "que caben en su superficie, y estratos sin superficie. Si el apartado no aparece es que " +
                "no habia ninguno.",
            ordenes = listOf("inventario.revisar"),
        ),
        Herramienta(
            nombre = "Volumen de cada parcela",
            describeQue = "La figura que ensena, de un vistazo, si la muestra es pareja o si hay una " +
                "parcela que se sale del resto.",
            trucos = "Sale sola dentro del informe, debajo de la tabla de parcelas: una barra por parcela " +
                "y las lineas de la media del inventario y de los dos limites del intervalo. Con varios " +
                "estratos las barras se ordenan por estrato y cada una lleva su nombre debajo. El informe " +
                "trae mas figuras en su sitio: Arboles por clase diametrica y Volumen por clase " +
                "diametrica junto a la tabla de rodal, y con dos o mas estratos, Volumen por " +
                "estrato y Peso de cada estrato en el volumen total.",
            datoSensible = "Ninguna figura calcula nada: cada punto es un numero que ya esta en la tabla " +
                "de al lado, puesto en un eje. Por eso una figura no puede contradecir a su tabla. El " +
                "color tampoco es decoracion: lo medido en campo y lo que sale de un modelo llevan " +
                "colores distintos, y los limites del intervalo van en el color de lo que esta dentro de " +
                "lo esperado. Una parcela sin volumen se dibuja como barra a cero, igual que sale en la " +
                "tabla, para que no se pierda de vista la que hay que ir a revisar. Y la figura que mas " +
                "se pide -el error frente al numero de parcelas- no esta a proposito: dibujarla desde la " +
                "pantalla obligaria a repetir por fuera la formula del motor, y una curva que cruzara el " +
                "objetivo en un punto distinto al de la tabla haria dudar de las dos cifras.",
        ),
        Herramienta(
            nombre = "Recalcular",
            describeQue = "Volver a calcular con los datos de ahora, sin salir de la pantalla del resultado.",
            trucos = "Boton de la barra del informe. Se usa despues de anadir parcelas, corregir un " +
                "conteo o cambiar una ecuacion.",
            datoSensible = "Lo que se ve en pantalla es una foto del ultimo calculo, no algo que se " +
                "actualice solo. Si se corrige un conteo y no se recalcula, el informe sigue ensenando " +
                "las cifras de antes. Por eso Descargar PDF exige haber calculado: un informe con cifras " +
                "de un calculo anterior y datos de ahora seria un documento que no corresponde a ningun " +
                "estado real del inventario.",
            ordenes = listOf("calculo.premuestreo"),
        ),
        Herramienta(
            nombre = "Descargar PDF",
            describeQue = "Guardar el informe completo del muestreo en un documento con formato APA.",
            trucos = "Boton de la barra del informe. Pide donde guardarlo, con un nombre ya propuesto que " +
                "lleva el del inventario y la fecha, y al terminar ofrece abrirlo. Va en apartados: " +
                "Resumen, Metodo -parcelas levantadas, ecuaciones de volumen y curva de " +
                "altura- y Resultados -volumen por parcela, precision de la estimacion, estratos, " +
                "estructura del rodal, regeneracion natural y expansion al sitio-.",
            datoSensible = "El documento habla de ESTE inventario y no del muestreo forestal en general: " +
                "nombra sus estratos, sus especies, la ecuacion evaluable de cada una con sus " +
                "coeficientes, y de que parcela a que parcela va el recorrido de volumenes, que es la " +
                "diferencia que sostiene el coeficiente de variacion. Con dos o mas estratos publica ademas " +
                "la curva altura-diametro que se aplico en CADA estrato, que puede ser hasta de otro modelo " +
                "que la global que ensena la pantalla. Lleva los mismos avisos de revision que la pantalla, " +
                "con la misma redaccion: un aviso que solo saliera en una de las salidas seria un aviso que " +
                "el expediente no lleva.",
            ordenes = listOf("informe.pdf"),
        ),
        Herramienta(
            nombre = "Descargar Excel",
            describeQue = "Sacar todas las tablas del resultado a un libro de Excel, cada una en su hoja y " +
                "con los numeros como numeros.",
            trucos = "Boton de la barra del informe. Hay que calcular antes. Al terminar dice cuantas " +
                "hojas escribio y ofrece abrirlo. Las hojas fijas son Volumen por parcela, " +
                "Tabla de rodal, Ecuaciones, Conteo por clases, Arboles tipo, " +
                "Regeneracion y Parcelas.",
            datoSensible = "Dos hojas aparecen y desaparecen a proposito, y conviene saber por que. " +
                "Advertencias solo esta cuando hay algo que avisar, para que nadie aprenda a no " +
                "abrirla. Estratos solo con dos o mas estratos: una hoja de estratos con un solo " +
                "renglon es el aparato de la ponderacion sin nada que ponderar, y hace creer que el " +
                "inventario esta estratificado. No se ofrece CSV: con decimales depende de la " +
                "configuracion regional de cada equipo y llega todo como texto, o sea que no se puede " +
                "sumar sin reformatear columna por columna. El boton usa exactamente la misma orden que un " +
                "guion, asi que la pantalla y la consola exportan lo mismo.",
            ordenes = listOf("informe.excel", "calculo.tabla_rodal"),
        ),
    ),
    "No lleva un registro arbol por arbol: salvo los arboles tipo, ningun arbol tiene diametro propio guardado, solo la clase en la que se le conto. De ahi que este modulo no de diversidad ni indice de valor de importancia, que necesitan el arbol individual; eso es Parcelas cuadradas o circulares. No decide por ti cuantas parcelas levantar ni donde ponerlas: dice cuantas harian falta con la variabilidad que ha medido, y el reparto entre estratos y el replanteo en el monte son tuyos. No dibuja mapas ni corrige coordenadas: la coordenada de la parcela se guarda como texto, tal y como se anoto. No hay boton de guardar y no hace falta: cada golpe de conteo y cada celda se guardan solos. No hay deshacer para lo que se borra: borrar una parcela o un inventario es definitivo. Y no calcula volumen si le falta algo con que hacerlo bien: sin ningun arbol tipo con altura medida, o sin una ecuacion aplicable a una especie, prefiere no entregar resultado antes que entregar uno incompleto con buen aspecto.",
    errores = listOf(
        "Creer que los arboles tipo suman volumen. No suman: solo calibran la curva altura-diametro. " +
            "El volumen, la densidad y el area basal salen EXCLUSIVAMENTE del conteo por clases. Si se " +
            "sumaran como individuos, siendo como son una seleccion de los arboles mas representativos " +
            "del rodal, el volumen por hectarea saldria muy por encima del real.",
        "Contar con un ancho de clase distinto de 2 cm sin saber lo que pasa. La parcela guarda por " +
            "dentro clases de 2 cm desde 10 cm, que es el formato del inventario. Con ancho 2 la " +
            "correspondencia es exacta; con cualquier otro ancho, TODOS los arboles de un intervalo " +
            "acaban amontonados en la clase de 2 cm que contiene el centro de ese intervalo, y el " +
            "programa lo dice en pantalla mientras se cuenta. Contar de 5 en 5 y esperar despues una " +
            "tabla de rodal de 5 en 5 no funciona.",
        "Contar por debajo de 10 cm o por encima de 300 cm. La botonera deja escribir cualquier rango, " +
            "pero la parcela solo guarda de 10 a 300 cm, de 2 en 2: lo que quede fuera se pierde al " +
            "guardar y no se avisa. Los arboles de menos de 10 cm tienen su sitio, que es la regeneracion " +
            "natural.",
        "Escribir el t de Student a mano y dejarlo. Con 4 parcelas el del 95 % es 3,182, no 2; un t " +
            "de 2 con esa muestra equivale a una confianza del 86 %, no del 95 %. El error de muestreo " +
            "sale mas pequeno y el intervalo mas estrecho, sin que nada avise. Lo correcto es dejar " +
            "marcada la casilla Lo decide la muestra, que lo recalcula cada vez que cambia el numero de " +
            "parcelas.",
        "Dejar sin superficie el estrato del que solo se levantaron dos parcelas. Es O TODAS O NINGUNA: " +
            "con las superficies a medias el motor no pondera, reparte el area total en proporcion a lo " +
            "muestreado -que es suponer que las parcelas se repartieron segun el tamano de cada estrato- " +
            "y de esos pesos inventados salen el CV ponderado, el error y las parcelas necesarias. Por " +
            "eso la ficha no deja aceptar mientras falte una, y Calcular muestreo se para y la pide.",
        "Mezclar parcelas con estrato y parcelas sin estrato en el mismo inventario. Las que no lo " +
            "tienen se agrupan aparte, en un estrato sin nombre al que nadie le pide superficie, y su " +
            "area sale del reparto por defecto y contamina los pesos igual que si faltara cualquier otra. " +
            "O se les pone el suyo a todas, o se les quita a todas; el programa lo comprueba antes de " +
            "calcular.",
        "Dar por buena la cuenta de parcelas del informe sin mirar la del navegador. Las parcelas que " +
            "no dieron volumen -sin un solo arbol contado- NO entran en la media, ni en el coeficiente " +
            "de variacion, ni en el numero de parcelas, ni en la superficie muestreada del resultado; " +
            "se listan en la tabla con volumen cero porque se levantaron y callarlas se leeria como un " +
            "olvido. Si el informe dice menos parcelas de las que hay a la izquierda, esa diferencia es " +
            "trabajo pendiente de capturar, o parcelas que hay que borrar.",
        "Intentar cuadrar a mano el coeficiente de variacion dividiendo la desviacion entre el volumen " +
            "medio que encabeza el informe. No sale, y no es un fallo del programa: la media que " +
            "encabeza es la PONDERADA POR SUPERFICIE -el estimador estratificado-, mientras que la " +
            "desviacion y el coeficiente de variacion describen el reparto SIMPLE de las parcelas. Por " +
            "eso el informe publica aparte el volumen medio simple entre parcelas: es el numero con el " +
            "que si cuadran.",
        "Extranarse de que los desvios de las parcelas no sumen cero. Se miden contra la media del " +
            "inventario, que con estratos esta ponderada por superficie, no contra el promedio de las " +
            "parcelas. Una parcela de un estrato pequeno se aparta mas de la media del rodal que de la " +
            "de su propio estrato. Una parcela que se pasa del 50 % de desvio casi siempre es un error " +
            "de captura, y merece revisarse antes de aceptar el error de muestreo.",
        "Comprobar el volumen de una clase con el diametro que uno espera. El motor usa el diametro del " +
            "LIMITE INFERIOR de la clase -la clase de 10 entra en la ecuacion como 10 cm, no como 11-, " +
            "y esa misma cifra es la que encabeza cada renglon de la tabla de rodal y con la que se " +
            "calcula el area basal. Quien rehaga la cuenta con una calculadora tiene que meter ese " +
            "numero, y la altura que la curva le asigna a ese diametro.",
        "Pensar que cambiar el diseno de las clases retoca los numeros. No: los conteos se guardan " +
            "siempre por el limite inferior, y Limite inferior, Intervalo y Marca de clase solo cambian " +
            "la etiqueta. Se puede cambiar con todo ya capturado sin perder ni mover un arbol. Lo que " +
            "si importa es que el documento que se entrega nombre las clases como las espera la oficina " +
            "que lo revisa.",
        "Fiarse de un error de muestreo del 0 %. Cuando todas las parcelas de cada estrato dan " +
            "exactamente el mismo volumen no hay variabilidad que medir: el error sale 0 % y las " +
            "parcelas necesarias salen 0. Eso es cierto para el modelo y enganoso como consejo. " +
            "Significa que esta muestra no permite estimar el error, no que el inventario sea exacto, " +
            "y el informe lo dice con todas las letras.",
        "Aceptar un intervalo de confianza cuyo limite inferior es negativo. Un volumen por hectarea " +
            "no puede ser menor que cero: cuando eso pasa, el intervalo no informa de nada y hacen falta " +
            "mas parcelas. El programa no recorta el numero a cero a proposito, porque recortarlo " +
            "taparia el sintoma.",
        "Esperar error e intervalo con una sola parcela util. Con menos de dos parcelas con volumen no " +
            "hay variacion que medir: el informe sale con sus parcelas y su tabla, pero el error, el " +
            "intervalo y las parcelas necesarias se quedan en cero porque no se pueden calcular, no " +
            "porque sean cero.",
        "Levantar menos de tres arboles tipo en un estrato. Cada estrato calibra su propia curva " +
            "altura-diametro con sus propios arboles tipo; por debajo de tres pares de diametro y " +
            "altura no le llega para ajustarla y hereda la curva del inventario entero, que puede ser " +
            "hasta de otro modelo. La pantalla ensena la curva global; el PDF publica la de cada " +
            "estrato, que es donde se ve cual heredo. El informe avisa ademas cuando en total hay " +
            "menos de cinco.",
        "Leer las parcelas necesarias como un minimo de reglamento. Salen de la variabilidad medida y " +
            "del error objetivo, nada mas, con la formula que el propio informe publica al pie: n es el " +
            "cuadrado de (t por CV entre el error objetivo). Y cuando el t lo decide la muestra, esa " +
            "ecuacion se resuelve sobre si misma, porque el t que corresponde a una muestra de n " +
            "parcelas tiene n-1 grados de libertad y no los de la muestra ya levantada. Cuando eso " +
            "pasa, el informe dice ademas cuantas saldrian con el t de la muestra actual, que son mas: " +
            "resolverla con el t del piloto pide siempre parcelas de mas.",
        "Importar el mismo archivo dos veces. Las parcelas se anaden, no sustituyen a las que hay. El " +
            "inventario queda duplicado y el error de muestreo baja sin que se haya caminado una parcela " +
            "mas.",
        "Leer mal la fila de totales de la tabla de parcelas. Se SUMA lo contado -arboles y volumen de " +
            "cada parcela- y se PROMEDIA el volumen por hectarea, porque el estimador del muestreo es " +
            "la media entre parcelas; una suma de volumenes por hectarea de parcelas distintas no " +
            "significa nada.",
    ),
    terminos = listOf(
        "premuestreo", "parcelas", "parcela", "muestreo",
        "clase diametrica", "clases diametricas", "conteo", "conteo por clases", "rayas",
        "arboles tipo", "arbol tipo", "altura diametro", "curva altura diametro", "hipsometrica",
        "error de muestreo", "parcelas necesarias",
        "t de student", "student", "confianza", "intervalo de confianza",
        "coeficiente de variacion", "cv", "desviacion",
        "estrato", "estratos", "estratificado", "ponderado",
        "superficie efectiva", "area a intervenir", "factor de expansion",
        "volumen por hectarea", "tabla de rodal", "area basal",
        "regeneracion", "regeneracion natural",
        "ecuacion de volumen", "boleta", "brigada", "piloto",
        "intensidad de muestreo", "rodal", "inventario forestal",
        "botonera", "ancho de clase", "marca de clase", "diseno de clases",
        "arboles por hectarea", "densidad",
    ),
)
