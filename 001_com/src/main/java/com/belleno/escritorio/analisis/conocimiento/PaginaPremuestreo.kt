/*
 * Builds the help page for the pre-sampling module as one PaginaDeModulo value made entirely of
 * fixed Spanish text. That text covers the summary, when to use the module, the ordered field
 * steps, the tools, what the module does not do, common mistakes and search keywords.
 * paginaDePremuestreo hands that text to the private PaginaDeModulo overload at the end of the
 * file, which renames its arguments to the fields the real constructor takes. Each
 * Herramienta(...) call likewise goes through the private Herramienta overload, which maps queEs,
 * truco and relacionados onto paraQue, ojo and ordenes. No state is kept: every call returns a
 * freshly built page.
 */
package com.belleno.escritorio.analisis.conocimiento

/**
 * Every argument is named, so the call binds to the private overloads below: only those declare
 * resumen, paso, errores, queEs, truco and relacionados. Because the arguments are named, their
 * order here does not have to match the parameter order. For example, relacionados comes last in
 * each call but is the second parameter. Tools written without relacionados, such as Lo decide la
 * muestra or Importar parcelas, get the empty-list default, so their ordenes is empty. Both lists
 * keep the order in which they are written. The keyword list holds some terms in both accented and
 * unaccented spelling, for example regeneracion and regeneración.
 */
fun paginaDePremuestreo(): PaginaDeModulo = PaginaDeModulo(
    id = "parcelas",
    titulo = "Premuestreo",
    resumen = "Levantar parcelas de muestreo para saber cuánto volumen hay por hectárea, con cuánta precisión se sabe, y cuántas parcelas harían falta para llegar al error que uno se fijó. La cifra que se persigue no es solo el volumen: es el ERROR DE MUESTREO, o sea cuánto se puede uno fiar de ese volumen. Por eso el módulo se llama premuestreo y no inventario: sirve para decidir si la muestra levantada ya basta o hay que volver al monte.",
    cuandoUsar = "Se usa este cuando en campo se cuenta POR CLASE DIAMÉTRICA y no árbol por árbol: se recorre la parcela, se estima la clase de cada árbol y se hace una marca, como un conteo por rayas. Solo a unos pocos árboles -los árboles tipo- se les mide la altura además del diámetro, y de esos pocos sale la curva que le pone altura a todos los demás. Es el método rápido: el de una brigada que tiene que levantar muchas parcelas en pocos días para estimar la variabilidad del rodal. Si en cambio se anota cada árbol con su diámetro exacto, el módulo es Parcelas cuadradas o Parcelas circulares, que además dan diversidad e índice de valor de importancia, cosas que un conteo por rayas no puede dar. Si se miden TODOS los árboles del rodal, sin muestrear, entonces es Inventario por censo. Elegir mal cuesta una temporada de campo: un conteo por clases no se puede convertir después en un registro árbol por árbol, porque el diámetro exacto de cada árbol nunca llego a anotarse.",
    paso = listOf(
        "Crear el inventario con Nuevo inventario. La ficha pide de una vez el nombre, la superficie efectiva a intervenir, el error objetivo y el t de Student. Se piden ahora a propósito: son los tres números de los que depende el muestreo entero.",
        "Añadir la primera parcela con el botón Nueva del pie de la tabla, o con Nueva parcela desde el menú del botón derecho. En la ficha van el número, el estrato y sobre todo la SUPERFICIE, que es de donde sale el factor de expansión a la hectárea. También se pueden traer de un archivo con Importar parcelas.",
        "Abrir la parcela y pulsar Conteo por clase diamétrica. Elegir la especie, abrir Contar por clases y dar un golpe en el botón de la clase de cada árbol. Cada golpe se guarda en el acto.",
        "En la misma ventana, abajo, anotar la REGENERACIÓN NATURAL: los renuevos de más de 1,3 m de alto y los árboles de menos de 10 cm de diámetro. Se cuentan aparte porque no entran en ninguna clase y no suman volumen.",
        "Pulsar Árboles tipo y anotar los pocos árboles a los que se les midió altura, con su DAP y su edad. De ellos, y solo de ellos, sale la curva altura-diámetro.",
        "Repetir parcela por parcela. El árbol de la izquierda va llevando la cuenta de árboles, árboles tipo y regeneración de cada una, y marca las que todavía están vacías.",
        "Revisar con que ecuación de volumen se va a calcular cada especie, con el botón Ecuaciones. Si no se toca nada se aplica la predeterminada del programa, que es la misma que usa la aplicación de campo.",
        "Pulsar Calcular muestreo. Si falta la superficie efectiva de algún estrato, o hay parcelas sin estrato mezcladas con parcelas que si lo tienen, el programa se para, lo dice con nombre y apellidos y abre la ficha para corregirlo.",
        "Leer el resultado de arriba abajo: primero los avisos de Revisa esto antes de usar los números, después el volumen medio, el error de muestreo actual y las parcelas necesarias.",
        "Si el error todavía está por encima del objetivo, levantar las parcelas que faltan y volver a pulsar Recalcular. Si ya cumple, guardar el expediente con Descargar PDF, y las tablas para seguir trabajandolas con Descargar Excel."
    ),
    herramientas = listOf(
        Herramienta(
            nombre = "INVENTARIOS",
            queEs = "El navegador de la izquierda. Enseña todos los inventarios y, desplegando uno, sus parcelas, con el recuento de cada una debajo del nombre.",
            comoSeUsa = "Un clic en un inventario lo abre y despliega sus parcelas; un clic en una parcela la abre. El cuadro Buscar filtra por nombre, estrato, sitio o especie, y mientras se filtra todo aparece desplegado. Con el botón derecho sale el menú de esa fila: sobre una parcela, Abrir parcela, Datos de la parcela, Duplicar parcela y Borrar parcela; sobre un inventario, Abrir inventario, Datos del inventario, Nueva parcela, Importar parcelas, Calcular muestreo y Borrar inventario.",
            truco = "La barra de color de cada fila dice el estado sin leer el recuento: con la barra apagada y la palabra vacía debajo del nombre, esa parcela no tiene ni un árbol contado ni un árbol tipo. Conviene resolverlas antes de calcular. No hunden la media -el cálculo solo toma las parcelas que dieron volumen-, pero siguen apareciendo en la tabla del informe con volumen cero, y el número de parcelas que encabeza el resultado sale menor que el de está lista: esa diferencia es justo la señal de que hay trabajo sin capturar.",
            relacionados = listOf("inventario.listar", "inventario.abrir", "parcela.listar")
        ),
        Herramienta(
            nombre = "Nuevo inventario",
            queEs = "Crea el trabajo completo: la finca, el rodal o el año al que van a pertenecer todas las parcelas.",
            comoSeUsa = "Está en el pie del navegador, y también en la pantalla que aparece cuando todavía no hay ningún inventario abierto. Abre una ficha con el nombre, la superficie efectiva a intervenir, el error objetivo y el t de Student. Al aceptar, el inventario queda creado y abierto.",
            truco = "Pide los cuatro datos de golpe y no solo el nombre porque antes era una caja de texto de una línea: los tres números del diseño del muestreo se quedaban en sus valores de fabrica hasta que alguien se acordaba de ir a cambiarlos, y para entonces ya se había calculado con ellos. El error objetivo viene al 15 %, que es lo habitual.",
            relacionados = listOf("inventario.crear")
        ),
        Herramienta(
            nombre = "Datos del inventario",
            queEs = "La cabecera del trabajo: nombre, superficie efectiva a intervenir, error objetivo y t de Student.",
            comoSeUsa = "Botón de la barra del inventario. Con un solo estrato pide Superficie del rodal (ha). En cuánto hay dos o más estratos la ficha cambia y pide una superficie POR ESTRATO, y debajo va sumando: la superficie del rodal pasa a ser la suma de las de sus estratos. Mientras falte alguna, el renglón de la suma dice cuántas faltan y la ficha no deja aceptar.",
            truco = "La superficie efectiva no es un adorno del informe. Sin ella el motor tiene que repartir el área total en proporción a la superficie MUESTREADA, o sea suponiendo que se pusieron más parcelas donde hay más hectáreas. Casi nunca es así: dos parcelas en un estrato de 5 ha y dos en uno de 40 le adjudicarian 22,5 ha a cada uno. Y no se queda en el volumen total: de esas áreas salen los pesos de los estratos, del peso sale el coeficiente de variación ponderado, y de ese coeficiente salen el error de muestreo y las parcelas necesarias. Un área inventada contamina el expediente entero sin dar un solo aviso.",
            relacionados = listOf("inventario.ficha", "inventario.editar", "inventario.superficie")
        ),
        Herramienta(
            nombre = "Lo decide la muestra",
            queEs = "La casilla que deja que el t de Student lo calcule el programa a partir de las parcelas que hay, en vez de escribirlo a mano.",
            comoSeUsa = "Está en la ficha Datos del inventario, en el renglón del t de Student. Marcada, se elige la Confianza -80, 90, 95, 98 o 99 %, y lo habitual es 95 %- y el t se recalcula solo cada vez que se añade o se quita una parcela; el campo del t queda bloqueado porque ya no es una decisión. Desmarcada, se escribe el número a mano y debajo se avisa a que confianza equivale de verdad el que se puso.",
            truco = "Esta es la equivocación más cara del módulo y la que un revisor detecta primero. El t no es una preferencia: depende de los grados de libertad, que son las parcelas menos una, y esos cambian cada vez que se levanta una parcela. Con 4 parcelas el t del 95 % es 3,182, no 2. Poner 2 no da ningún error: da un error de muestreo más pequeño del que corresponde y un intervalo de confianza más estrecho, los dos con muy buen aspecto y los dos indefendibles. Dejarlo en Lo decide la muestra es lo correcto; escribirlo a mano solo tiene sentido para reproducir un expediente antiguo que se calculó así. Un detalle más: el t que enseña la ficha se calcula con TODAS las parcelas del inventario, y el que usa el cálculo se deriva de las que aportaron volumen, así que con parcelas vacías los dos números no tienen por qué coincidir.",
            relacionados = listOf("inventario.editar")
        ),
        Herramienta(
            nombre = "Ver la tabla de t de Student",
            queEs = "Enseña la tabla completa de dos colas y, marcado, el renglón que le toca a esta muestra.",
            comoSeUsa = "Botón dentro de la ficha Datos del inventario. Arriba de la tabla hay un diagnóstico que dice cuántos grados de libertad tiene el inventario, que valor corresponde al 95 % y a que confianza REAL equivale el que hay puesto. Se puede seleccionar una casilla -su renglón de grados de libertad y su columna de confianza- y aceptar con Usar el seleccionado, o pulsar el botón que propone directamente el del 95 % para las parcelas que hay. Se sale sin tocar nada con Cerrar sin cambiar.",
            truco = "Los valores son de DOS COLAS, que es lo que pide un intervalo de confianza porque tiene un extremo por encima de la media y otro por debajo. Los de una cola son más pequeños -al 95 % y con 3 grados de libertad, 2,353 en vez de 3,182- y darian un intervalo más estrecho del que corresponde. No son valores copiados de una tabla impresa: se calculan, así que sale el de los grados que haya y no el del renglón de al lado. Con dos o más estratos la ventana avisa además del criterio conservador para una media ponderada: parcelas menos estratos. Y elegir un valor aquí DESMARCA Lo decide la muestra, porque lo que queda puesto es un t escrito a mano."
        ),
        Herramienta(
            nombre = "Parcelas del inventario",
            queEs = "La tabla de todas las parcelas, con su estrato, superficie, árboles contados, árboles tipo, regeneración, especies, sitio y fecha.",
            comoSeUsa = "Ocupa el ancho entero de la pantalla del inventario. Doble clic en una fila la abre. Debajo están Nueva, Abrir, Duplicar, Borrar y Ecuaciones, que trabajan sobre la fila marcada. Duplicar copia la parcela entera con sus conteos y le pone el número siguiente: sirve para repetir una cabecera que se repite, no para inventar datos. Encima van cuatro cifras del inventario: Parcelas, Árboles contados, Superficie muestreada y Superficie total.",
            truco = "La columna Árboles cuenta SOLO los árboles del conteo por clases, que son los que dan volumen; los árboles tipo van en su propia columna. Ojo entonces con la cifra grande Árboles contados de arriba, que si los suma: si hay árboles tipo, ese total es mayor que la suma de la columna, y el que manda para el volumen es el de la columna. La tabla se ordena siempre por número de parcela, no por orden de captura, para que duplicar o importar no deje la parcela 12 entre la 3 y la 4.",
            relacionados = listOf("parcela.listar", "parcela.crear", "parcela.duplicar", "parcela.borrar")
        ),
        Herramienta(
            nombre = "Datos de la parcela",
            queEs = "La cabecera de la boleta de campo: número, estrato, superficie, radio, sitio, municipio, sendero, distancia, azimut, datum, coordenada, técnico y fecha.",
            comoSeUsa = "Botón de la barra de la parcela, y la misma ficha que abre Nueva parcela. La Superficie (m2) y el Radio (m) están enlazados: se escribe uno y el otro se rellena solo, porque en campo se replantea un radio con la cinta y el cálculo necesita la superficie. La lista Forma habitual rellena la superficie con una de las que de verdad se replantean: circular de 250, 500 o 1000 m2, cuadrada de 20 x 20 o 25 x 25 m, rectangular de 10 x 100 m.",
            truco = "Una parcela nueva HEREDA de la anterior lo que se repite -sitio, municipio, técnico, fecha, estrato y superficie-, y eso ahorra errores pero también los arrastra: si la parcela que se replanteo hoy mide 500 m2 y la anterior media 1000, hay que cambiarlo. Una parcela con la superficie de otra no da ningún error, da un volumen por hectárea equivocado con muy buen aspecto, porque el factor de expansión es 10 000 dividido entre la superficie. La ficha lo dice en claro debajo del campo: cuántos árboles por hectárea representa cada árbol contado en esa parcela.",
            relacionados = listOf("parcela.ficha", "parcela.editar", "parcela.crear")
        ),
        Herramienta(
            nombre = "Conteo por clase diamétrica",
            queEs = "La herramienta de captura principal: cuántos árboles hay de cada especie en cada clase de diámetro, más la regeneración natural.",
            comoSeUsa = "Botón grande de la barra de la parcela. Se abre en ventana propia. Arriba se elige la ESPECIE QUE SE ESTA CONTANDO, una sola vez, y a partir de ahí todos los golpes van a esa especie. Debajo, la línea que resume que clases hay ahora y el botón Contar por clases. En el centro, la tabla con todo lo contado; abajo, la regeneración. Se cierra con Guardar y cerrar o con Cerrar, y el rótulo del pie dice la hora del último guardado.",
            truco = "Los botones de clase enseñan solo el conteo de la especie que este puesta arriba. Al cambiar de especie todas las casillas vuelven a cero y parece que se ha perdido el trabajo: no se ha perdido, el conteo de la especie anterior sigue guardado y vuelve a verse al escribir otra vez su código. La tabla del centro de la ventana enseña siempre TODAS las especies contadas en esa parcela, y esa es la forma de comprobarlo. El rótulo del pie no es decoración: el guardado automático funciona pero no se ve, y después de medio día de campo conviene mirar la hora antes de cerrar.",
            relacionados = listOf("conteo.listar", "conteo.fijar", "conteo.sumar", "conteo.cargar", "conteo.vaciar")
        ),
        Herramienta(
            nombre = "Contar por clases",
            queEs = "La botonera de clases diamétricas: un botón por clase, un golpe por árbol, como las rayas de la boleta.",
            comoSeUsa = "Abre su propia ventana con todas las clases a la vista. Clic izquierdo en una clase suma un árbol y el número se ve en el propio botón; clic derecho sobre esa misma casilla quita uno. La clase en la que se acaba de contar queda marcada, y abajo hay una barra que dice cuál es, con el botón - Quitar un árbol -que al haber una clase marcada pasa a nombrarla, - Quitar uno de 12 cm- y el botón Deshacer el último. Arriba se fijan el Ancho en cm y el rango, de un diámetro a otro; la botonera se rehace sola poco después de dejar de teclear. Se sale con Terminar de contar. Pide la especie antes de abrirse: sin ella no sabría a quien sumarle los golpes.",
            truco = "Deshacer el último y - Quitar uno NO son lo mismo, y confundirlos corrompe el conteo sin que se note. Deshacer quita el último golpe que se dio, sea de la clase que sea; para corregir un árbol mal contado hace tres golpes hay que usar el botón de quitar de ESA clase, o el clic derecho sobre su casilla. Y el rango tiene un límite que no es el de la botonera: la parcela solo puede guardar clases de 10 a 300 cm. El rango viene de 10 a 60, y subirlo cuando el rodal tiene árboles más gruesos es lo correcto -la clase que no está en la botonera no se puede contar-, pero bajar el límite inferior por debajo de 10 cm no sirve de nada: esos golpes desaparecen al guardar y no se avisa. Los árboles finos van en la regeneración natural, no en una clase.",
            relacionados = listOf("conteo.sumar", "conteo.fijar")
        ),
        Herramienta(
            nombre = "Diseño de las clases",
            queEs = "Elegir con que número se nombra cada clase: por su límite inferior (10, 12, 14), por su intervalo (10 - 12, 12 - 14) o por su marca de clase (11, 13, 15).",
            comoSeUsa = "Son las tres opciones de arriba de la ventana de conteo: Límite inferior, Intervalo y Marca de clase. Se elige una y cambia el rótulo de los botones y de la tabla de esa ventana, y también el de la columna de clases del PDF y del libro de Excel. La elección se guarda en el inventario, no en las preferencias del programa, para que el documento que se entrega nombre las clases igual que la pantalla donde se capturaron.",
            truco = "Cambiar de diseño NO mueve un solo árbol: los conteos se guardan siempre por el límite inferior. Solo cambia la etiqueta. Se puede cambiar con la parcela ya contada sin miedo. Se ofrece porque cada oficina espera una forma concreta, y el error caro no está aquí sino en el que revisa: confundir la marca 11 con un límite 11, que no existe, y traducir mal toda la tabla de rodal.",
            relacionados = listOf("inventario.clases")
        ),
        Herramienta(
            nombre = "REGENERACIÓN NATURAL",
            queEs = "Contar los árboles jóvenes que todavía no entran en ninguna clase diamétrica.",
            comoSeUsa = "Está abajo del todo de la ventana de conteo, dentro de la misma parcela. Son dos criterios separados, cada uno con su campo y sus botones de más y de menos: Altura > 1,3 m y Diámetro < 10 cm.",
            truco = "No suman volumen ni entran en la tabla de rodal, y eso no es un olvido: dicen si el rodal se está renovando, que es otra pregunta. En el informe salen en su propio apartado, con el número contado y su equivalente por hectárea sobre la superficie muestreada. Es también el sitio del árbol demasiado fino para la botonera: por debajo de 10 cm no hay clase donde guardarlo.",
            relacionados = listOf("regeneracion.listar", "regeneracion.fijar")
        ),
        Herramienta(
            nombre = "Vaciar el conteo",
            queEs = "Borrar de una vez todo lo contado en esa parcela.",
            comoSeUsa = "Botón del pie de la ventana de Conteo por clase diamétrica. Pregunta antes de borrar.",
            truco = "Borra el conteo ENTERO de la parcela, el de todas las especies, no solo el de la que este puesta arriba. No hay deshacer para esto: lo que se vacía se vuelve a contar. Para quitar uno o dos árboles mal contados están el clic derecho sobre su casilla y el botón de quitar de esa clase.",
            relacionados = listOf("conteo.vaciar")
        ),
        Herramienta(
            nombre = "Árboles tipo",
            queEs = "Anotar los pocos árboles a los que además del diámetro se les midió la ALTURA, y estimar su edad. De ellos sale la curva altura-diámetro que le pone altura a todas las clases que no se midieron.",
            comoSeUsa = "Botón grande de la barra de la parcela. Arriba se elige la ESPECIE DE LOS ÁRBOLES TIPO, una sola vez para todas las filas. La tabla se rellena como una hoja de cálculo: se escribe directamente sin doble clic, Intro baja a la fila siguiente, Tab avanza a la derecha, Supr vacía lo marcado, Ctrl+C y Ctrl+V copian y pegan bloques enteros desde Excel, Ctrl+D repite hacia abajo y Ctrl+Z deshace. Al final crece sola. Los botones son Añadir fila, Quitar fila, Aplicar especie a todas y Ordenar por DAP.",
            truco = "Los árboles tipo NO se suman al volumen. Sirven ÚNICAMENTE para calibrar la relación altura-diámetro; si se contabilizaran como individuos sobreestimarían el volumen por hectárea, porque son una selección de los árboles más representativos y no una muestra al azar. Por eso son pocos y por eso una errata aquí pesa muchísimo: dos alturas mal anotadas estropean el volumen de las otras cincuenta. El renglón de abajo va diciendo cuántas filas se guardan y cuántas no: una fila sin DAP o sin altura no se guarda, y se dice en vez de descartarla en silencio. Cuidado además con las alturas por debajo de 1,3 m: esas filas se guardan, pero no entran en el ajuste de la curva.",
            relacionados = listOf("arbol_tipo.listar", "arbol_tipo.agregar", "arbol_tipo.cargar", "arbol_tipo.borrar")
        ),
        Herramienta(
            nombre = "Aplicar especie a todas",
            queEs = "Poner la especie elegida arriba en todas las filas de árboles tipo de la parcela.",
            comoSeUsa = "Botón del pie de la ventana de Árboles tipo. Normalmente no hace falta tocarlo: como un premuestreo es de una sola especie, la columna Especie viene escondida y la de arriba manda sobre todas las filas.",
            truco = "La columna Especie reaparece sola, y con un aviso, cuando la parcela llega con árboles tipo de VARIAS especies: importada, o capturada con una versión anterior. En ese caso no se toca nada por su cuenta. Al pulsar el botón se pregunta antes, porque iguala todas las filas y eso no se puede deshacer."
        ),
        Herramienta(
            nombre = "Catálogo de especies",
            queEs = "Buscar la especie por nombre científico, común, género o familia, en vez de recordar su codigo.",
            comoSeUsa = "El mismo botón está en la ventana de conteo y en la de árboles tipo, al lado del campo de la especie. Al elegir una se escribe su código y al lado aparece su nombre científico y su familia, que es la forma de comprobar que no se ha puesto otra.",
            truco = "Se puede escribir un código que no esté en el catálogo y se guarda tal cual, pero entonces el programa avisa de que está fuera del catálogo. Importa más de lo que parece: de ese código depende que ecuación de volumen se le aplica, y una especie sin reconocer cae a la latifoliada genérica de respaldo.",
            relacionados = listOf("inventario.especies")
        ),
        Herramienta(
            nombre = "Ecuaciones",
            queEs = "Ver y cambiar con que ecuación de volumen se está calculando cada especie del inventario.",
            comoSeUsa = "Botón del pie de la tabla de parcelas. Abre una ventana con un selector de especie y, debajo, la ficha entera de la ecuación que se aplica: nombre, fórmula, coeficientes, la ecuación completa con los números ya sustituidos -la que se puede comprobar con una calculadora-, el grupo del que salió y la fuente. Los cuatro botones del pie son Elegir del catálogo, Escribir una fórmula, Fijar la automática y Volver a la automática.",
            truco = "Si no se elige nada se aplica la predeterminada, que es la misma que usa la aplicación de campo, y la ficha dice de DONDE sale: si la especie tiene ecuación propia, si se le aplico la del grupo de coníferas, o si no se reconoció y se cayó a la latifoliada genérica. Esa última situación antes pasaba en silencio y es justamente la que hay que mirar. Lo que se elija aquí se aplica a esa especie en TODAS las parcelas del inventario, no solo en la que esté abierta. Fijar la automática sirve para congelarla: una vez fijada deja de depender del código de especie, así que corregir mañana el nombre de una especie ya no cambia el volumen de un inventario que ya se entregó.",
            relacionados = listOf(
                "ecuacion.listar",
                "ecuacion.ver",
                "ecuacion.catalogo",
                "ecuacion.fijar",
                "ecuacion.escribir",
                "ecuacion.congelar",
                "ecuacion.restablecer"
            )
        ),
        Herramienta(
            nombre = "Importar parcelas",
            queEs = "Traer parcelas ya capturadas desde un archivo de Excel, CSV, TXT o DBF.",
            comoSeUsa = "Botón de la barra del inventario, y también en el menú del botón derecho sobre un inventario. Se elige el archivo y al terminar dice cuántas parcelas entraron, cuántas filas se analizaron y cuántas dieron problemas.",
            truco = "Las parcelas importadas se AÑADEN a las que ya hay, no las sustituyen. Importar dos veces el mismo archivo deja el inventario con todo duplicado, y como las parcelas duplicadas tienen datos identicos no llaman la atención: lo que hacen es bajar el error de muestreo sin que se haya levantado ni una parcela más. Si se ha importado de más, hay que borrar las sobrantes a mano."
        ),
        Herramienta(
            nombre = "Calcular muestreo",
            queEs = "Calcular el inventario entero: volumen por hectárea, error de muestreo, intervalo de confianza, parcelas necesarias y tabla de rodal.",
            comoSeUsa = "Botón de la barra del inventario. Antes de calcular comprueba que no falte nada: si falta la superficie efectiva de algún estrato, o si hay parcelas sin estrato mezcladas con parcelas que si lo tienen, se para, lo dice con nombre y apellidos y abre la ficha del inventario para que se corrija. El resultado se pinta en su propia pantalla, con la barra Volver al inventario, Recalcular, Descargar PDF y Descargar Excel.",
            truco = "Antes de calcular, el programa deja a cada especie con UNA sola ecuación en todas las parcelas. Sin eso había una trampa silenciosa: se asignaba la ecuación con dos parcelas levantadas, se levantaba una tercera, y esa tercera nacia sin ella; el volumen medio salía de una mezcla de dos ecuaciones que nadie había pedido, sin dar ningún error. Otra cosa que conviene saber: si el motor no puede calcular el volumen -una ecuación que no se puede evaluar, o ningún árbol tipo con altura medida con el que ajustar la curva- no entrega un resultado a medias, no entrega ninguno, y pide que se revise que las parcelas tengan superficie, conteos y al menos tres árboles tipo con altura medida.",
            relacionados = listOf("inventario.revisar", "calculo.premuestreo", "calculo.parcelas", "calculo.estratos")
        ),
        Herramienta(
            nombre = "Revisa esto antes de usar los números",
            queEs = "El apartado que encabeza el resultado con lo que hay que comprobar antes de firmar nada.",
            comoSeUsa = "Sale solo, arriba del todo del informe, cuando hay algo que decir, y lleva la misma redacción en la pantalla, en el PDF y en el libro de Excel. Cada aviso nombra las parcelas o los estratos afectados, uno a uno.",
            truco = "Ninguno de estos avisos cambia el cálculo: cambian lo que el cálculo puede sostener, y por eso no bloquean nada. Son cinco: parcelas sin ningún árbol registrado -que tanto pueden ser un claro de verdad como trabajo sin capturar, y el programa no puede distinguirlos-, estratos declarados con superficie pero sin ninguna parcela, estratos con una sola parcela -que aportan media pero cero varianza, con lo que el error del inventario sale por debajo del real-, estratos donde se midieron más parcelas de las que caben en su superficie, y estratos sin superficie. Si el apartado no aparece es que no había ninguno.",
            relacionados = listOf("inventario.revisar")
        ),
        Herramienta(
            nombre = "Volumen de cada parcela",
            queEs = "La figura que enseña, de un vistazo, si la muestra es pareja o si hay una parcela que se sale del resto.",
            comoSeUsa = "Sale sola dentro del informe, debajo de la tabla de parcelas: una barra por parcela y las líneas de la media del inventario y de los dos límites del intervalo. Con varios estratos las barras se ordenan por estrato y cada una lleva su nombre debajo. El informe trae más figuras en su sitio: Árboles por clase diamétrica y Volumen por clase diamétrica junto a la tabla de rodal, y con dos o más estratos, Volumen por estrato y Peso de cada estrato en el volumen total.",
            truco = "Ninguna figura calcula nada: cada punto es un número que ya está en la tabla de al lado, puesto en un eje. Por eso una figura no puede contradecir a su tabla. El color tampoco es decoración: lo medido en campo y lo que sale de un modelo llevan colores distintos, y los límites del intervalo van en el color de lo que está dentro de lo esperado. Una parcela sin volumen se dibuja como barra a cero, igual que sale en la tabla, para que no se pierda de vista la que hay que ir a revisar. Y la figura que más se pide -el error frente al número de parcelas- no está a propósito: dibujarla desde la pantalla obligaria a repetir por fuera la fórmula del motor, y una curva que cruzara el objetivo en un punto distinto al de la tabla haría dudar de las dos cifras."
        ),
        Herramienta(
            nombre = "Recalcular",
            queEs = "Volver a calcular con los datos de ahora, sin salir de la pantalla del resultado.",
            comoSeUsa = "Botón de la barra del informe. Se usa después de añadir parcelas, corregir un conteo o cambiar una ecuación.",
            truco = "Lo que se ve en pantalla es una foto del último cálculo, no algo que se actualice solo. Si se corrige un conteo y no se recalcula, el informe sigue ensenando las cifras de antes. Por eso Descargar PDF exige haber calculado: un informe con cifras de un cálculo anterior y datos de ahora sería un documento que no corresponde a ningún estado real del inventario.",
            relacionados = listOf("calculo.premuestreo")
        ),
        Herramienta(
            nombre = "Descargar PDF",
            queEs = "Guardar el informe completo del muestreo en un documento con formato APA.",
            comoSeUsa = "Botón de la barra del informe. Pide donde guardarlo, con un nombre ya propuesto que lleva el del inventario y la fecha, y al terminar ofrece abrirlo. Va en apartados: Resumen, Método -parcelas levantadas, ecuaciones de volumen y curva de altura- y Resultados -volumen por parcela, precisión de la estimación, estratos, estructura del rodal, regeneración natural y expansión al sitio-.",
            truco = "El documento habla de ESTE inventario y no del muestreo forestal en general: nombra sus estratos, sus especies, la ecuación evaluable de cada una con sus coeficientes, y de qué parcela a qué parcela va el recorrido de volúmenes, que es la diferencia que sostiene el coeficiente de variación. Con dos o más estratos publica además la curva altura-diámetro que se aplicó en CADA estrato, que puede ser hasta de otro modelo que la global que enseña la pantalla. Lleva los mismos avisos de revisión que la pantalla, con la misma redacción: un aviso que solo saliera en una de las salidas sería un aviso que el expediente no lleva.",
            relacionados = listOf("informe.pdf")
        ),
        Herramienta(
            nombre = "Descargar Excel",
            queEs = "Sacar todas las tablas del resultado a un libro de Excel, cada una en su hoja y con los números como números.",
            comoSeUsa = "Botón de la barra del informe. Hay que calcular antes. Al terminar dice cuántas hojas escribió y ofrece abrirlo. Las hojas fijas son Volumen por parcela, Tabla de rodal, Ecuaciones, Conteo por clases, Árboles tipo, Regeneración y Parcelas.",
            truco = "Dos hojas aparecen y desaparecen a propósito, y conviene saber por qué. Advertencias solo está cuando hay algo que avisar, para que nadie aprenda a no abrirla. Estratos solo con dos o más estratos: una hoja de estratos con un solo renglón es el aparato de la ponderación sin nada que ponderar, y hace creer que el inventario esta estratificado. No se ofrece CSV: con decimales depende de la configuración regional de cada equipo y llega todo como texto, o sea que no se puede sumar sin reformatear columna por columna. El botón usa exactamente la misma orden que un guion, así que la pantalla y la consola exportan lo mismo.",
            relacionados = listOf("informe.excel", "calculo.tabla_rodal")
        )
    ),
    queNoHace = "No lleva un registro árbol por árbol: salvo los árboles tipo, ningún árbol tiene diámetro propio guardado, solo la clase en la que se le contó. De ahí que este módulo no de diversidad ni índice de valor de importancia, que necesitan el árbol individual; eso es Parcelas cuadradas o circulares. No decide por ti cuántas parcelas levantar ni donde ponerlas: dice cuántas harían falta con la variabilidad que ha medido, y el reparto entre estratos y el replanteo en el monte son tuyos. No dibuja mapas ni corrige coordenadas: la coordenada de la parcela se guarda como texto, tal y como se anotó. No hay botón de guardar y no hace falta: cada golpe de conteo y cada celda se guardan solos. No hay deshacer para lo que se borra: borrar una parcela o un inventario es definitivo. Y no calcula volumen si le falta algo con que hacerlo bien: sin ningún árbol tipo con altura medida, o sin una ecuación aplicable a una especie, prefiere no entregar resultado antes que entregar uno incompleto con buen aspecto.",
    errores = listOf(
        "Creer que los árboles tipo suman volumen. No suman: solo calibran la curva altura-diámetro. El volumen, la densidad y el área basal salen EXCLUSIVAMENTE del conteo por clases. Si se sumaran como individuos, siendo como son una selección de los árboles más representativos del rodal, el volumen por hectárea saldría muy por encima del real.",
        "Contar con un ancho de clase distinto de 2 cm sin saber lo que pasa. La parcela guarda por dentro clases de 2 cm desde 10 cm, que es el formato del inventario. Con ancho 2 la correspondencia es exacta; con cualquier otro ancho, TODOS los árboles de un intervalo acaban amontonados en la clase de 2 cm que contiene el centro de ese intervalo, y el programa lo dice en pantalla mientras se cuenta. Contar de 5 en 5 y esperar después una tabla de rodal de 5 en 5 no funciona.",
        "Contar por debajo de 10 cm o por encima de 300 cm. La botonera deja escribir cualquier rango, pero la parcela solo guarda de 10 a 300 cm, de 2 en 2: lo que quede fuera se pierde al guardar y no se avisa. Los árboles de menos de 10 cm tienen su sitio, que es la regeneración natural.",
        "Escribir el t de Student a mano y dejarlo. Con 4 parcelas el del 95 % es 3,182, no 2; un t de 2 con esa muestra equivale a una confianza del 86 %, no del 95 %. El error de muestreo sale más pequeño y el intervalo más estrecho, sin que nada avise. Lo correcto es dejar marcada la casilla Lo decide la muestra, que lo recalcula cada vez que cambia el número de parcelas.",
        "Dejar sin superficie el estrato del que solo se levantaron dos parcelas. Es O TODAS O NINGUNA: con las superficies a medias el motor no pondera, reparte el área total en proporción a lo muestreado -que es suponer que las parcelas se repartieron según el tamaño de cada estrato- y de esos pesos inventados salen el CV ponderado, el error y las parcelas necesarias. Por eso la ficha no deja aceptar mientras falte una, y Calcular muestreo se para y la pide.",
        "Mezclar parcelas con estrato y parcelas sin estrato en el mismo inventario. Las que no lo tienen se agrupan aparte, en un estrato sin nombre al que nadie le pide superficie, y su área sale del reparto por defecto y contamina los pesos igual que si faltara cualquier otra. O se les pone el suyo a todas, o se les quita a todas; el programa lo comprueba antes de calcular.",
        "Dar por buena la cuenta de parcelas del informe sin mirar la del navegador. Las parcelas que no dieron volumen -sin un solo árbol contado- NO entran en la media, ni en el coeficiente de variación, ni en el número de parcelas, ni en la superficie muestreada del resultado; se listan en la tabla con volumen cero porque se levantaron y callarlas se leeria como un olvido. Si el informe dice menos parcelas de las que hay a la izquierda, esa diferencia es trabajo pendiente de capturar, o parcelas que hay que borrar.",
        "Intentar cuadrar a mano el coeficiente de variación dividiendo la desviación entre el volumen medio que encabeza el informe. No sale, y no es un fallo del programa: la media que encabeza es la PONDERADA POR SUPERFICIE -el estimador estratificado-, mientras que la desviación y el coeficiente de variación describen el reparto SIMPLE de las parcelas. Por eso el informe publica aparte el volumen medio simple entre parcelas: es el número con el que si cuadran.",
        "Extranarse de que los desvíos de las parcelas no sumen cero. Se miden contra la media del inventario, que con estratos esta ponderada por superficie, no contra el promedio de las parcelas. Una parcela de un estrato pequeño se aparta más de la media del rodal que de la de su propio estrato. Una parcela que se pasa del 50 % de desvio casi siempre es un error de captura, y merece revisarse antes de aceptar el error de muestreo.",
        "Comprobar el volumen de una clase con el diámetro que uno espera. El motor usa el diámetro del LÍMITE INFERIOR de la clase -la clase de 10 entra en la ecuación como 10 cm, no como 11-, y esa misma cifra es la que encabeza cada renglón de la tabla de rodal y con la que se calcula el área basal. Quien rehaga la cuenta con una calculadora tiene que meter ese número, y la altura que la curva le asigna a ese diámetro.",
        "Pensar que cambiar el diseño de las clases retoca los números. No: los conteos se guardan siempre por el límite inferior, y Límite inferior, Intervalo y Marca de clase solo cambian la etiqueta. Se puede cambiar con todo ya capturado sin perder ni mover un árbol. Lo que si importa es que el documento que se entrega nombre las clases como las espera la oficina que lo revisa.",
        "Fiarse de un error de muestreo del 0 %. Cuando todas las parcelas de cada estrato dan exactamente el mismo volumen no hay variabilidad que medir: el error sale 0 % y las parcelas necesarias salen 0. Eso es cierto para el modelo y engañoso como consejo. Significa que esta muestra no permite estimar el error, no que el inventario sea exacto, y el informe lo dice con todas las letras.",
        "Aceptar un intervalo de confianza cuyo límite inferior es negativo. Un volumen por hectárea no puede ser menor que cero: cuando eso pasa, el intervalo no informa de nada y hacen falta más parcelas. El programa no recorta el número a cero a propósito, porque recortarlo taparía el síntoma.",
        "Esperar error e intervalo con una sola parcela útil. Con menos de dos parcelas con volumen no hay variación que medir: el informe sale con sus parcelas y su tabla, pero el error, el intervalo y las parcelas necesarias se quedan en cero porque no se pueden calcular, no porque sean cero.",
        "Levantar menos de tres árboles tipo en un estrato. Cada estrato calibra su propia curva altura-diámetro con sus propios árboles tipo; por debajo de tres pares de diámetro y altura no le llega para ajustarla y hereda la curva del inventario entero, que puede ser hasta de otro modelo. La pantalla enseña la curva global; el PDF publica la de cada estrato, que es donde se ve cuál heredó. El informe avisa además cuando en total hay menos de cinco.",
        "Leer las parcelas necesarias como un mínimo de reglamento. Salen de la variabilidad medida y del error objetivo, nada más, con la fórmula que el propio informe publica al pie: n es el cuadrado de (t por CV entre el error objetivo). Y cuando el t lo decide la muestra, esa ecuación se resuelve sobre sí misma, porque el t que corresponde a una muestra de n parcelas tiene n-1 grados de libertad y no los de la muestra ya levantada. Cuando eso pasa, el informe dice además cuántas saldrían con el t de la muestra actual, que son más: resolverla con el t del piloto pide siempre parcelas de más.",
        "Importar el mismo archivo dos veces. Las parcelas se añaden, no sustituyen a las que hay. El inventario queda duplicado y el error de muestreo baja sin que se haya caminado una parcela más.",
        "Leer mal la fila de totales de la tabla de parcelas. Se SUMA lo contado -árboles y volumen de cada parcela- y se PROMEDIA el volumen por hectárea, porque el estimador del muestreo es la media entre parcelas; una suma de volúmenes por hectárea de parcelas distintas no significa nada."
    ),
    busqueda = listOf(
        "premuestreo", "parcelas", "parcela", "muestreo", "clase diamétrica",
        "clases diamétricas", "conteo", "conteo por clases", "rayas",
        "árboles tipo", "árbol tipo", "altura diámetro", "curva altura diámetro",
        "hipsometrica", "error de muestreo", "parcelas necesarias",
        "t de student", "student", "confianza", "intervalo de confianza",
        "coeficiente de variación", "cv", "desviacion", "estrato", "estratos",
        "estratificado", "ponderado", "superficie efectiva", "área a intervenir",
        "factor de expansión", "volumen por hectárea", "tabla de rodal",
        "área basal", "regeneracion", "regeneración natural", "ecuación de volumen",
        "boleta", "brigada",
        "piloto", "intensidad de muestreo", "rodal", "inventario forestal",
        "botonera", "ancho de clase", "marca de clase", "diseño de clases",
        "árboles por hectárea", "densidad"
    )
)

/** Las herramientas de esta página nombran sus campos a su manera. */
private fun Herramienta(
    nombre: String,
    relacionados: List<String> = emptyList(),
    queEs: String,
    comoSeUsa: String,
    truco: String = "",
) = Herramienta(nombre = nombre, paraQue = queEs, comoSeUsa = comoSeUsa, ojo = truco, ordenes = relacionados)

/** La página nombra sus apartados a su manera. */
private fun PaginaDeModulo(
    id: String,
    titulo: String,
    herramientas: List<Herramienta>,
    resumen: String,
    cuandoUsar: String,
    paso: List<String>,
    queNoHace: String,
    errores: List<String>,
    busqueda: List<String> = emptyList(),
) = PaginaDeModulo(
    id = id, titulo = titulo, objetivo = resumen, cuandoUsarlo = cuandoUsar, flujo = paso,
    herramientas = herramientas, loQueNoHace = queNoHace, trampas = errores, palabras = busqueda,
)
