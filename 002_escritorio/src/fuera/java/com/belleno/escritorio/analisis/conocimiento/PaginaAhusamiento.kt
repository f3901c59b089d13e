/*
 * Builds the help page for the stem-taper module: one expression that creates a PaginaDeModulo
 * made only of fixed Spanish text and string lists, with no state, no input and no side effects.
 * Each call returns a fresh value. The page reads top to bottom as a guide: purpose, when to use
 * it, the ordered steps, the tools, what the module does not do, the pitfalls, and the search
 * tags. Most tools pass ayudaIds that all start with "ahusamiento.", the same text as the page id.
 * The numbers in the prose, such as sixty slices or twenty trees, are literal text and are not
 * read from anywhere else.
 */
package com.belleno.escritorio.analisis.conocimiento

/**
 * The order of the items in pasos, herramientas and trampas is the order in which they appear on
 * the page. Long texts are joined with +, and each piece that continues ends in a space, so
 * dropping that space merges two words. The tool named "El fuste" passes no ayudaIds, which
 * compiles only because Herramienta gives that parameter a default. The tags in etiquetas are
 * lowercase and unaccented, and are grouped under line comments by topic.
 */
fun paginaDeAhusamiento(): PaginaDeModulo = PaginaDeModulo(
    id = "ahusamiento",
    nombre = "Ahusamiento",
    paraQue = "Sacar la ECUACION DE VOLUMEN propia del predio a partir de arboles apeados y medidos " +
        "rodaja a rodaja. Se voltea un arbol, se anota a que altura se corto cada rodaja y que " +
        "diametro dio, y de esas mediciones salen tres cosas, en este orden: el volumen REAL de ese " +
        "arbol -por Smalian entre rodajas, con un cono en la punta, sin ninguna ecuacion de por " +
        "medio-, la curva que describe como se estrecha el fuste, y la ecuacion de volumen, que es " +
        "el entregable de verdad. La ecuacion es una expresion con el diametro y la altura que se " +
        "copia y se pega en el inventario: con ella se cubica el rodal entero sin volver a apear " +
        "ningun arbol. La curva es el paso intermedio y sirve ademas para el aprovechamiento: " +
        "altura comercial, volumen hasta la punta minima y cuantas trozas salen de un arbol de cada " +
        "tamano. El trabajo se organiza por ESTUDIOS, uno por poblacion -una especie, un sitio, un " +
        "manejo-, porque una curva describe la forma del fuste de una sola: mezclar dos especies en " +
        "el mismo ajuste da una forma que no es la de ninguna.",
    cuandoUsarlo = "Cuando hay arboles apeados y medidos por secciones, y lo que se busca es la " +
        "ecuacion con la que cubicar despues el resto. No es un modulo de inventariar: aqui no se " +
        "estima el volumen de un rodal, se construye la herramienta con la que los otros modulos lo " +
        "estiman. Los cuatro modulos de inventario -premuestreo, parcelas cuadradas, parcelas " +
        "circulares e inventario por censo- miden arboles en pie y APLICAN una ecuacion de volumen; " +
        "este es el unico que la fabrica, y lo hace contra volumen medido de verdad. La regla " +
        "practica para elegir es que trae la ficha de campo: si hay una fila por arbol con su " +
        "diametro, y como mucho alguna altura, el trabajo es de un modulo de inventario; si hay " +
        "varias filas por arbol, cada una con una altura de corte y su diametro, es de este. Se usa " +
        "cuando la ecuacion que se venia aplicando viene de otra region o de otra especie y hay " +
        "dudas de que describa a estos arboles, o cuando el plan exige una ecuacion local. Y hay " +
        "que saber lo que cuesta antes de empezar: la ecuacion no sale hasta que hay veinte arboles " +
        "apeados con volumen medido, y la curva no sale hasta que hay sesenta rodajas de la clase " +
        "de corteza configurada.",
    pasos = listOf(
        "Pulsa Nuevo estudio, en el pie del navegador de la izquierda, o el boton del mismo nombre " +
            "de la pantalla que sale cuando todavia no hay ninguno. La ficha se pide ANTES de crear " +
            "nada, asi que cancelarla no deja un estudio vacio en la lista. Se acepta con Crear " +
            "estudio.",

        "Deja la ficha completa de una vez, y sobre todo la casilla Medicion. Ahi se elige Con " +
            "corteza o Sin corteza, y eso decide que rodajas entran en el ajuste. Las rodajas que se " +
            "capturen despues se marcan con la clase que diga la ficha en ese momento: cambiarla " +
            "cuando ya hay arboles medidos los deja fuera del calculo en bloque.",

        "Mete los arboles. Apear un arbol abre la ventana de captura para teclear uno rodaja a " +
            "rodaja; Importar seccionamiento lee un archivo de campo en xlsx, xls, csv, txt o dbf. " +
            "Las dos cosas se combinan en el mismo estudio. Si lo que quieres es ver el modulo entero " +
            "funcionando antes de salir al monte, Arboles de ejemplo mete treinta de demostracion.",

        "Revisa antes de ajustar nada. En la pantalla del estudio, si hay rodajas que contradicen " +
            "la geometria del fuste sale el aviso con su tabla -arbol, altura, diametro, lo que " +
            "marcaban las de al lado y el motivo- y en la lista de la izquierda esos arboles llevan " +
            "la barra en amarillo. No se corrige nada solo: un fuste puede tener una horqueta de " +
            "verdad, y eso lo decide quien tuvo el arbol delante.",

        "Mira en esa misma pantalla lo que falta. Los dos minimos se anuncian por separado porque " +
            "son de dos cosas distintas: rodajas para la CURVA y arboles con volumen medido para la " +
            "ECUACION. Mientras falte cualquiera de los dos, el estudio se puede guardar y " +
            "consultar pero no entrega lo que se vino a buscar.",

        "Pulsa Curva y ecuacion. Sale el informe con su barra propia arriba. Lo primero que " +
            "aparece es la Ecuacion de volumen, que es el entregable, con su error prediciendo " +
            "arboles que el ajuste no vio, su sesgo, su dominio de validez y la tabla de todas las " +
            "formas probadas. Debajo, el sesgo por clase diametrica: donde falla, no solo cuanto.",

        "Sigue leyendo hacia abajo. Curva del fuste trae los coeficientes, el grafico del perfil " +
            "sobre las rodajas medidas y el sesgo por tramo de altura; Perfil aplicado trae lo que " +
            "sale de un arbol de cada tamano con el largo de troza y la punta minima configurados; y " +
            "Como se calculo, paso a paso trae el procedimiento entero con sus formulas, que es lo " +
            "que permite que un auditor rehaga el numero.",

        "Ajusta el aprovechamiento si hace falta y vuelve a mirar el Perfil aplicado. El largo de " +
            "troza, la punta minima y el tocon se cambian en Datos del estudio y NO mueven el " +
            "volumen medido de ningun arbol: solo el reparto en trozas y el volumen comercial que se " +
            "deriva de la curva.",

        "Pulsa Copiar la ecuacion. Se copia al portapapeles la expresion que solo usa el diametro y " +
            "la altura, que es la unica que se puede evaluar en un inventario, y el aviso dice entre " +
            "que diametros vale. Se pega en el otro modulo, en su casilla de ecuacion de volumen.",

        "Si el estudio llego a tener arboles de demostracion, quitalos ahora con Quitar los arboles " +
            "de ejemplo. Mientras esten dentro, la pantalla y el informe llevan el aviso en rojo y " +
            "todas las cifras estan calculadas con ellos.",

        "Pulsa Recalcular antes de descargar nada, porque el informe que se esta viendo es la foto " +
            "del momento en que se calculo. Descargar PDF guarda el documento completo -resumen, " +
            "metodo, resultados, TODAS las mediciones y el procedimiento- y Descargar Excel deja cada " +
            "tabla del estudio en su hoja."
    ),

    herramientas = listOf(
        Herramienta(
            nombre = "Lista de estudios y arboles",
            paraQue = "La columna de la izquierda, bajo el rotulo AHUSAMIENTO DEL FUSTE. Es la " +
                "navegacion entera del modulo: cada estudio con sus arboles apeados colgando.",
            comoFunciona = "Pincha un estudio para ver su resumen, o un arbol para abrir su ficha con " +
                "el dibujo del fuste al lado. El boton derecho abre el menu sin moverse de sitio: " +
                "sobre un estudio da Abrir estudio, Datos del estudio, Apear un arbol, Importar " +
                "seccionamiento, Curva y ecuacion y Borrar estudio; sobre un arbol da Abrir arbol, " +
                "Corregir mediciones y Borrar arbol; sobre el fondo de la lista, Nuevo estudio.",
            recomendaciones = "El segundo nivel es el ARBOL, no una parcela ni un rodal, porque es el " +
                "nivel al que se trabaja. Los dos resumenes de debajo del nombre ahorran abrir uno por " +
                "uno: el del estudio dice arboles apeados, rodajas y si esta con corteza o sin " +
                "corteza, y el de cada arbol dice su DAP, su altura, cuantas rodajas tiene y, cuando " +
                "la rodaja mas alta no pasa de seis metros, anade sin llegar a 6 m. Eso ultimo no es " +
                "un adorno: un arbol que no llega a seis metros medidos no aporta el diametro a 6 m y " +
                "queda fuera de tres de las siete formas de ecuacion. Ademas la barra de color de cada " +
                "arbol se pone amarilla cuando trae rodajas que conviene volver a mirar, que es la " +
                "forma de descubrirlas en una lista de treinta sin entrar en ninguno.",
            ayudaIds = listOf(
                "ahusamiento.listar",
                "ahusamiento.abrir",
                "ahusamiento.arboles"
            )
        ),

        Herramienta(
            nombre = "Buscar...",
            paraQue = "Filtra la lista de estudios del navegador cuando ya hay varios guardados.",
            comoFunciona = "Es la casilla de arriba del navegador. Filtra por nombre del estudio, por " +
                "su nota, por el identificador de cualquiera de sus arboles y por la especie, asi que " +
                "se puede llegar a un estudio por un arbol que se sabe que esta dentro. Mientras hay " +
                "filtro puesto, los estudios que quedan se despliegan solos para ver sus arboles.",
            recomendaciones = "Filtra la lista, no los datos: lo que no se ve sigue existiendo y sigue " +
                "contando en la curva, en la ecuacion y en el informe. Debajo del titulo se lee " +
                "cuantos hay visibles de cuantos en total, y esa linea es la unica forma de darse " +
                "cuenta de que quedo un filtro puesto de antes.",
            ayudaIds = listOf("ahusamiento.listar")
        ),

        Herramienta(
            nombre = "Nuevo estudio",
            paraQue = "Crea un estudio de ahusamiento y lo deja abierto.",
            comoFunciona = "Esta en el pie del navegador de la izquierda, en el menu del boton derecho " +
                "sobre el fondo de la lista y tambien en la pantalla que sale cuando todavia no hay " +
                "ninguno. Se rellena la ficha y se acepta con Crear estudio.",
            recomendaciones = "Un estudio es UNA poblacion: una especie, un sitio, un manejo. La " +
                "tentacion es hacer un solo estudio con todo lo que se apeo en la temporada, y sale " +
                "mal sin avisar en la pantalla: la curva se ajusta igual, los numeros salen igual, y " +
                "describen una forma de fuste que no es la de ninguna de las especies mezcladas. El " +
                "unico sitio donde el programa lo denuncia es el PDF, que cuenta cuantas especies " +
                "distintas hay y las lista. Si hay dos especies, se hacen dos estudios.",
            ayudaIds = listOf("ahusamiento.crear", "ahusamiento.abrir")
        ),

        Herramienta(
            nombre = "Datos del estudio",
            paraQue = "La ficha de cabecera: nombre, nota, clase de corteza, tocon, intervalo entre " +
                "rodajas, largo de troza y punta minima.",
            comoFunciona = "Boton de la barra del estudio, y tambien en el menu del boton derecho " +
                "sobre el estudio. La ventana viene partida en tres apartados que dicen para que sirve " +
                "cada cosa: Que poblacion describe -Nombre y Nota-, Como se midio -Medicion, Altura " +
                "del tocon (m) e Intervalo entre rodajas (m)- y Como se aprovecha -Largo de troza (m) " +
                "y Punta minima (cm)-. Se acepta con Guardar. De fabrica vienen Con corteza, tocon a " +
                "0,30 m, intervalo de 2,00 m, trozas de 2,50 m y punta minima de 20,0 cm.",
            recomendaciones = "La casilla Medicion es la que mas dano hace y la que menos lo parece. " +
                "No es una etiqueta: decide QUE rodajas entran, y el motor no mezcla las dos clases. " +
                "Las rodajas capturadas a mano se graban con la clase que tuviera el estudio en ese " +
                "momento, asi que cambiar la casilla despues no las reinterpreta: las deja fuera. Un " +
                "estudio capturado con corteza al que se le pone Sin corteza se queda con cero volumen " +
                "medido y sin curva, con todas sus mediciones intactas en disco. Aparte de eso, hay " +
                "dos cosas que no cambian nada de lo ya guardado: la Altura del tocon (m) de aqui es " +
                "la que se propone a los arboles NUEVOS y la que usan las tablas derivadas de la " +
                "curva, pero cada arbol guarda la suya y su volumen medido no se mueve al tocarla; y " +
                "el Intervalo entre rodajas (m) se guarda y viaja con el estudio, pero en el " +
                "escritorio no propone nada al capturar.",
            ayudaIds = listOf("ahusamiento.ficha", "ahusamiento.ajustes")
        ),

        Herramienta(
            nombre = "Apear un arbol",
            paraQue = "Abre la ventana de captura para medir un arbol nuevo rodaja a rodaja.",
            comoFunciona = "Boton de la barra del estudio, y tambien en el menu del boton derecho. " +
                "Arriba se rellena Datos del arbol: Identificador, Especie, DAP (cm), Altura total (m) " +
                "y Altura del tocon (m). Debajo, la tabla de Rodajas medidas. A la derecha, el dibujo " +
                "del fuste, que crece segun se escribe. Se cierra con Guardar arbol o con Cancelar.",
            recomendaciones = "La Altura total (m) es la del arbol EN PIE, antes de apearlo, y no es " +
                "un dato mas: la variable de la curva es la altura relativa h/H, asi que sin ella el " +
                "arbol no entra en el ajuste. El Identificador viene propuesto siguiendo la serie que " +
                "ya se estaba usando -si hay A-1 y A-2 propone A-3- para ahorrar teclear y, sobre " +
                "todo, para no repetir uno: un identificador repetido sustituye al arbol anterior. La " +
                "Especie se escribe o se busca en el catalogo con el boton de la derecha del campo. Y " +
                "el DAP tiene que ser mayor que cero y la altura mayor que 1,30 m, que es donde se " +
                "mide el DAP; si no, la ventana no deja guardar.",
            ayudaIds = listOf("ahusamiento.arbol_guardar")
        ),

        Herramienta(
            nombre = "Rodajas medidas",
            paraQue = "La tabla de captura de la ventana del arbol: una fila por medicion, con la " +
                "altura sobre el suelo y el diametro que salio ahi.",
            comoFunciona = "Se rellena como una hoja de calculo: se escribe directamente sin doble " +
                "clic, Intro baja a la fila siguiente, Tab avanza a la derecha, Supr vacia lo marcado " +
                "y Ctrl+V pega un bloque de dos columnas copiado de Excel; al llegar al final se " +
                "anade fila sola. Los botones de debajo son Anadir rodaja, Insertar arriba, Borrar, " +
                "Ordenar por altura y Pegar de Excel. Con el boton derecho sobre una fila salen " +
                "Insertar fila encima, Vaciar esta fila y Borrar esta rodaja. Debajo de los botones, " +
                "en verde o en ambar, va lo que hay que revisar.",
            recomendaciones = "No hace falta ordenar las filas: el programa las ordena por altura al " +
                "calcular. Lo que si hay que mirar es el renglon de avisos, porque una fila a medias " +
                "-altura sin diametro o al reves- NO entra en el calculo y se queda ahi con aspecto " +
                "de dato bueno; el aviso la senala diciendo su numero de fila y la pinta de rojo " +
                "claro. Dos rodajas a la misma altura tampoco suman las dos: el motor de volumen se " +
                "queda con una. Y Borrar pregunta solo cuando la fila tiene algo escrito, con razon: " +
                "una rodaja borrada por error no se recupera sin volver al monte con el arbol ya " +
                "apeado, o sea, no se recupera.",
            ayudaIds = listOf(
                "ahusamiento.secciones",
                "ahusamiento.arbol_guardar"
            )
        ),

        Herramienta(
            nombre = "El fuste",
            paraQue = "El dibujo del arbol a partir de sus rodajas. Esta a la derecha de la ventana " +
                "de captura y tambien al lado de la ficha de cada arbol guardado.",
            comoFunciona = "No se maneja: se mira. Se dibuja segun se teclea, con el suelo, el eje, " +
                "una marca por cada rodaja medida, el rotulo de la altura total, la linea del DAP a " +
                "1,30 m y, cuando el arbol pasa de 6,5 m, la marca del diametro a 6 m. En la ficha " +
                "de un arbol ya guardado se le superpone ademas la curva del estudio, a los dos " +
                "lados y con linea de puntos. Debajo, el resumen dice el volumen medido, las rodajas " +
                "usadas y el factor de forma.",
            recomendaciones = "Es la revision que ninguna regla escrita cubre del todo. Un 220 " +
                "tecleado donde iban 22 es un numero mas en una columna de numeros, alineado con los " +
                "demas, y aqui sale como un bulto que no se puede pasar por alto; la escala " +
                "horizontal la marca la rodaja mas gruesa justo para que un dato disparatado se vea " +
                "dentro del dibujo en vez de salirse por un lado. Con la curva encima, lo que hay que " +
                "mirar es la PUNTA: si la linea de puntos se separa del fuste medido por arriba, ahi " +
                "es donde el modelo no describe a este arbol, y es justo donde esta el volumen " +
                "comercial. El dibujo es simetrico por convenio, no porque se haya medido en dos " +
                "direcciones."
        ),

        Herramienta(
            nombre = "Guardar arbol",
            paraQue = "Guarda el arbol medido dentro del estudio, en disco.",
            comoFunciona = "Es el boton de la derecha del pie de la ventana de captura, y responde a " +
                "Intro. Antes de guardar comprueba lo indispensable: DAP mayor que cero, altura total " +
                "mayor que 1,30 m, al menos dos rodajas con altura y diametro, y un identificador " +
                "escrito. Si falta algo lo dice y no cierra.",
            recomendaciones = "Si el identificador ya existe en el estudio, el arbol nuevo SUSTITUYE " +
                "al anterior. Es lo correcto cuando se esta corrigiendo uno y una perdida irreparable " +
                "cuando se tecleo mal el numero de la ficha de campo, asi que se pregunta antes -" +
                "Identificador repetido- salvo cuando se esta editando ese mismo arbol. Al reves " +
                "tambien esta cubierto: si al corregir un arbol se le cambia el identificador, el " +
                "viejo se quita, porque si no quedarian los dos y el ajuste contaria el mismo fuste " +
                "dos veces. Las rodajas se graban con la clase de corteza que tenga el estudio en ese " +
                "momento.",
            ayudaIds = listOf("ahusamiento.arbol_guardar")
        ),

        Herramienta(
            nombre = "Corregir mediciones",
            paraQue = "Vuelve a abrir un arbol ya guardado para revisarlo o completarlo.",
            comoFunciona = "Boton de la barra de la ficha del arbol, y tambien en el menu del boton " +
                "derecho sobre el arbol en la lista. Abre la misma ventana de captura con todo cargado " +
                "y las rodajas ya ordenadas por altura, con tres filas vacias al final para anadir.",
            recomendaciones = "Es la via para arreglar lo que senala el revisor, y conviene entrar " +
                "con el dato de campo delante y no a ojo. Corregir un arbol cambia la curva y la " +
                "ecuacion de todo el estudio, asi que despues hay que volver a pulsar Curva y " +
                "ecuacion: el informe que se estaba viendo no se refresca solo.",
            ayudaIds = listOf(
                "ahusamiento.secciones",
                "ahusamiento.arbol_guardar"
            )
        ),

        Herramienta(
            nombre = "Borrar este arbol",
            paraQue = "Quita del estudio un arbol apeado, con todas sus rodajas.",
            comoFunciona = "Boton de la barra de la ficha del arbol, y Borrar arbol en el menu del " +
                "boton derecho. Pregunta diciendo cuantas rodajas se van. Para borrar el estudio " +
                "entero, con todos sus arboles, esta Borrar estudio en el menu del boton derecho " +
                "sobre el estudio, que tambien pregunta y dice cuantos arboles y cuantas rodajas se " +
                "pierden.",
            recomendaciones = "Las dos preguntas dicen lo mismo con distintas palabras y no es " +
                "retorica: estas mediciones no se pueden volver a tomar, habria que apear otros " +
                "arboles. Un estudio borrado no esta en ninguna papelera. Si lo que sobra son los " +
                "arboles de demostracion, lo que se usa NO es esto sino Quitar los arboles de " +
                "ejemplo, que deja intactos los medidos en campo.",
            ayudaIds = listOf(
                "ahusamiento.arbol_borrar",
                "ahusamiento.borrar"
            )
        ),

        Herramienta(
            nombre = "Importar seccionamiento",
            paraQue = "Mete en el estudio los arboles seccionados de un archivo de campo en xlsx, " +
                "xls, csv, txt o dbf.",
            comoFunciona = "Boton de la barra del estudio, y tambien en el menu del boton derecho. Se " +
                "elige el archivo y al terminar sale un resumen con cuantos arboles y cuantas rodajas " +
                "se leyeron, cuantas filas no se pudieron usar y, en un apartado aparte, lo que el " +
                "importador DEDUJO. Reconoce los dos formatos con los que se escriben estos archivos: " +
                "el largo, una fila por rodaja con el identificador del arbol repetido, y el ancho, " +
                "una fila por arbol con una columna por altura de medicion.",
            recomendaciones = "Lee lo que el archivo dedujo, no lo cierres sin mirarlo. Los archivos " +
                "de seccionamiento casi nunca rotulan sus columnas -se escribe h y d y ya esta-, asi " +
                "que cuando no vienen rotuladas el importador las reconoce por COMO SE COMPORTAN: " +
                "dentro de un mismo arbol la altura sube rodaja a rodaja y el diametro baja. Esa " +
                "decision hay que poder desmentirla, y por eso se ensena. Y hay tres cosas que " +
                "conviene saber de antemano: un arbol sin altura total se queda FUERA con su motivo " +
                "escrito, porque sin ella no hay h/H y el arbol no describe nada; si el archivo no " +
                "trae columna de DAP, el DAP se toma de la rodaja de 1,30 m interpolando entre las " +
                "dos que la rodean; y un arbol cuyo identificador ya existe en el estudio sustituye " +
                "al que habia. Las rodajas se marcan con la clase de corteza del estudio cuando el " +
                "archivo no la declara, asi que la casilla Medicion hay que dejarla bien ANTES de " +
                "importar.",
            ayudaIds = listOf("ahusamiento.importar")
        ),

        Herramienta(
            nombre = "Arboles de ejemplo",
            paraQue = "Mete treinta arboles de demostracion para ver el modulo entero funcionando sin " +
                "haber apeado nada.",
            comoFunciona = "Boton de la barra del estudio. Pregunta antes, diciendo que no son " +
                "arboles medidos en campo y que llevan el prefijo EJ- para poder distinguirlos. Con " +
                "ellos dentro sale todo: volumen medido, curva, ecuacion, sesgos, surtidos e " +
                "informes. El mismo boton cambia a Quitar los arboles de ejemplo en cuanto estan " +
                "puestos.",
            recomendaciones = "Existen porque este modulo es el unico al que no se puede entrar a " +
                "mirar: hasta que no hay sesenta rodajas no ajusta ninguna curva, y conseguirlas " +
                "cuesta dias de motosierra. No son ruido con forma de arbol: los treinta se reparten " +
                "por diez clases diametricas, cada fuste sigue el mismo polinomio de tres zonas que " +
                "el modulo va a ajustar despues, y llevan una dispersion pequena y repetible " +
                "alrededor, porque sin ella el ajuste saldria con error cero y ensenaria una " +
                "precision que ninguna medicion real da. La serie es identica en cualquier equipo. " +
                "Lo que hay que tener presente es que el boton no sustituye nada: ANADE al estudio " +
                "que este abierto, asi que si se pulsa sobre un estudio con arboles de campo, quedan " +
                "mezclados y todas las cifras pasan a estar contaminadas hasta que se quiten.",
            ayudaIds = listOf("ahusamiento.ejemplo")
        ),

        Herramienta(
            nombre = "Quitar los arboles de ejemplo",
            paraQue = "Borra del estudio los arboles de demostracion y deja intactos los medidos en " +
                "campo.",
            comoFunciona = "Es el mismo boton de la barra, que cambia de nombre cuando hay ejemplo " +
                "puesto, y aparece ademas junto al aviso rojo de la pantalla del estudio con la cuenta " +
                "dentro. Pregunta diciendo cuantos se van y cuantos de campo se quedan, y cuando el " +
                "estudio no tiene mas que el ejemplo lo dice a las claras: se queda sin ningun arbol.",
            recomendaciones = "Se filtra por el PREFIJO EJ- del identificador, que es la marca que el " +
                "propio ejemplo se pone y la unica que sobrevive a que alguien le cambie la especie a " +
                "un arbol de demostracion. Por eso el prefijo no se toca: un arbol de ejemplo " +
                "renombrado deja de poder quitarse asi y se queda dentro del estudio como si fuera de " +
                "campo. Mientras haya ejemplo, el aviso va en rojo arriba del todo en la pantalla del " +
                "estudio y en el informe, y el PDF abre con un apartado de Advertencia: un estudio de " +
                "demostracion entregado como si fuera de campo es un expediente falso, y quien lo " +
                "recibe no tiene forma de saberlo.",
            ayudaIds = listOf("ahusamiento.quitar_ejemplo")
        ),

        Herramienta(
            nombre = "Rodajas que conviene volver a mirar",
            paraQue = "Senala las mediciones que contradicen la geometria del fuste, antes de que " +
                "entren al ajuste.",
            comoFunciona = "No hay boton: sale sola. En la pantalla del estudio, como aviso en ambar " +
                "con una tabla de arbol, altura, diametro, lo que marcaban las rodajas de al lado, el " +
                "motivo y una sugerencia; en la lista de la izquierda, como barra amarilla en los " +
                "arboles afectados; en la ficha de cada arbol, como un aviso por rodaja; y en la " +
                "ventana de captura, en el renglon de debajo de la tabla mientras se escribe. Los " +
                "motivos son cuatro: mas gruesa que el DAP estando por encima de 1,30 m, rompe el " +
                "estrechamiento del fuste, lejos de lo que marcan las rodajas de al lado, y altura " +
                "repetida.",
            recomendaciones = "Avisa, nunca corrige, y las cifras del informe estan calculadas CON " +
                "esas rodajas dentro: no se descarta nada por su cuenta, porque un fuste puede tener " +
                "una horqueta, un tumor o una hinchazon de verdad. El revisor esta hecho para acertar " +
                "antes que para cubrir: senala UNA rodaja y no a sus dos vecinas -cuando el fuste " +
                "engorda entre dos, mira la recta que pasa por las de alrededor y acusa a la que mas " +
                "se aparta-, y cuando puede dice ademas si parece un digito de mas o una coma fuera " +
                "de sitio. Una alarma sobre un dato bueno ensena a ignorar las alarmas, y a partir de " +
                "ahi la herramienta no sirve de nada. En el estudio esta la lista completa; en la " +
                "ventana de captura hay ademas una revision mas basta de lo que se esta tecleando, " +
                "que es la que puede trabajar con filas a medias.",
            ayudaIds = listOf("ahusamiento.revisar")
        ),

        Herramienta(
            nombre = "Curva y ecuacion",
            paraQue = "Ajusta el perfil del fuste, prueba las formas de ecuacion de volumen y pinta " +
                "el informe.",
            comoFunciona = "Boton de la barra del estudio, y tambien en el menu del boton derecho. El " +
                "informe sale ordenado a proposito: Ecuacion de volumen primero, porque es el " +
                "entregable; Curva del fuste despues, que es el paso intermedio; Perfil aplicado, con " +
                "lo que sale de un arbol de cada tamano; y Como se calculo, paso a paso, con el " +
                "procedimiento completo y sus formulas.",
            recomendaciones = "Los dos resultados tienen minimos distintos y se pueden tener por " +
                "separado. La CURVA necesita 60 rodajas de la clase de corteza configurada; la " +
                "ECUACION necesita 20 arboles con volumen medido, y ese numero no es un capricho: la " +
                "forma se elige por su error prediciendo arboles que el ajuste no vio, dejando uno " +
                "fuera cada vez, y con menos no queda con que validar. Se prueban siete formas y no " +
                "se descarta ninguna de entrada: las dos de Spurr, la variable combinada con termino " +
                "en D2, Schumacher-Hall, la del cociente de forma medido, la finlandesa con d6 y la " +
                "variable combinada con d6. Las tres ultimas usan el diametro del fuste a 6 m, que se " +
                "interpola del propio seccionamiento y nunca se supone: el arbol cuyas rodajas no " +
                "llegan ahi simplemente no compite por esas formas. Y hay un numero que se " +
                "malinterpreta: en la tabla de formas probadas, la columna de error es la de cada " +
                "forma suponiendo el d6 MEDIDO, mientras que el error que encabeza la ecuacion " +
                "elegida ya incluye el paso de predecir d6 a partir del diametro y la altura, que es " +
                "como se va a aplicar de verdad. El segundo siempre es peor, y tiene que serlo.",
            ayudaIds = listOf(
                "ahusamiento.curva",
                "ahusamiento.ecuacion",
                "ahusamiento.ecuaciones",
                "ahusamiento.sesgo_tramo",
                "ahusamiento.sesgo_clase",
                "ahusamiento.perfil",
                "ahusamiento.perfil_aplicado",
                "ahusamiento.surtidos"
            )
        ),

        Herramienta(
            nombre = "Copiar la ecuacion",
            paraQue = "Deja en el portapapeles la ecuacion de volumen del estudio, lista para " +
                "pegarla en un inventario.",
            comoFunciona = "Boton de la barra del informe. Ensena lo que copio y dice entre que " +
                "diametros vale, que son el del arbol mas fino y el del mas grueso de los que se " +
                "apearon. Se pega en el otro modulo, en su casilla de ecuacion de volumen. Si todavia " +
                "no hay ecuacion, dice cuantos arboles con volumen medido faltan.",
            recomendaciones = "Copia la expresion APLICABLE, la que solo usa el diametro y la altura, " +
                "y no la que se ajusto con d6 dentro. Es deliberado: en un censo nadie sube a medir " +
                "el fuste a seis metros, asi que pegar la otra dejaria en el inventario una ecuacion " +
                "que no evalua. La informacion de forma que aporto el d6 no se pierde, se queda " +
                "dentro de los coeficientes. Lo segundo que hay que respetar es el rango: fuera de " +
                "los diametros de los arboles apeados la ecuacion extrapola, y una ecuacion de " +
                "volumen extrapolada puede equivocarse mucho sin dar ninguna senal.",
            ayudaIds = listOf("ahusamiento.ecuacion")
        ),

        Herramienta(
            nombre = "Recalcular",
            paraQue = "Vuelve a ajustar y repinta el informe con los datos de ahora.",
            comoFunciona = "Boton de la barra del informe. Al lado esta Volver al estudio, que cierra " +
                "el informe y devuelve al resumen sin perder nada.",
            recomendaciones = "El informe que se esta viendo es la foto del momento en que se pulso " +
                "Curva y ecuacion: no se refresca solo. Despues de corregir un arbol, de borrar uno, " +
                "de quitar el ejemplo o de cambiar cualquier cosa en Datos del estudio hay que pulsar " +
                "Recalcular ANTES de descargar el PDF o el Excel, porque los dos salen de lo que hay " +
                "guardado en ese momento y lo que se esta mirando en pantalla puede ser mas viejo.",
            ayudaIds = listOf(
                "ahusamiento.curva",
                "ahusamiento.ecuacion"
            )
        ),

        Herramienta(
            nombre = "Descargar PDF",
            paraQue = "El informe completo del estudio, con formato de norma para el expediente.",
            comoFunciona = "Boton de la barra del informe. Propone un nombre de archivo con el del " +
                "estudio y la fecha, junto a la carpeta de datos. El documento lleva Resumen, Metodo, " +
                "Resultados, TODAS las mediciones y el apartado Como se calculo, paso a paso; y si el " +
                "estudio trae arboles de demostracion, abre con un apartado de Advertencia antes que " +
                "ninguna cifra.",
            recomendaciones = "El apartado de Mediciones va entero a proposito, arbol por arbol y " +
                "rodaja por rodaja, aunque ocupe: es el dato irrepetible del estudio y es lo que " +
                "permite que quien reciba la ecuacion la rehaga. Un auditor que no puede reproducir " +
                "el numero no puede aceptarlo. Si el estudio no tiene ningun arbol, no se genera nada " +
                "y lo dice.",
            ayudaIds = listOf("ahusamiento.pdf")
        ),

        Herramienta(
            nombre = "Descargar Excel",
            paraQue = "Todas las tablas del estudio en un libro, cada una en su hoja.",
            comoFunciona = "Boton de la barra del informe. Propone el mismo nombre de archivo que el " +
                "PDF, con extension xlsx. Las hojas son Arboles y Mediciones siempre, y ademas " +
                "Revision, Ecuaciones probadas, Sesgo por clase, Sesgo por tramo y Perfil aplicado " +
                "cuando hay algo que poner en ellas.",
            recomendaciones = "Las hojas que no tienen contenido no se escriben, y es una decision, " +
                "no un olvido: una hoja vacia titulada Ecuaciones probadas hace pensar que se " +
                "probaron y ninguna sirvio, cuando lo que pasa es que todavia no hay arboles " +
                "suficientes para probar ninguna; y una hoja Revision en blanco se lee como no se " +
                "reviso, que es justo lo contrario de lo que pasa. Arboles y Mediciones van siempre, " +
                "aunque no haya curva ni ecuacion: con cuatro arboles apeados no sale ninguna " +
                "ecuacion y aun asi el archivo con lo medido tiene que poder entregarse. El libro se " +
                "calcula entero antes de abrir el archivo, para no dejar uno a medias con la mitad " +
                "de las hojas.",
            ayudaIds = listOf("ahusamiento.excel")
        )
    ),

    queNoHace = "No inventaria: no da volumen por hectarea, ni existencias, ni error de muestreo, " +
        "porque aqui no hay parcelas ni superficie, hay arboles apeados. No pega la ecuacion en " +
        "ningun sitio por su cuenta: la copia al portapapeles y es el tecnico quien la lleva al " +
        "modulo de inventario que corresponda, en la casilla de ecuacion de volumen. No convierte " +
        "entre con corteza y sin corteza: son dos cifras distintas, se ajusta sobre la clase que " +
        "diga la ficha y las rodajas de la otra clase no entran, en vez de aplicarles un porcentaje " +
        "supuesto. No corrige ninguna medicion: senala las rodajas raras y las deja como estan, con " +
        "las cifras calculadas con ellas dentro. No separa especies solas dentro de un estudio ni " +
        "impide mezclarlas: solo el PDF avisa de que hay varias. No optimiza el troceo buscando el " +
        "mejor reparto de productos: reparte el fuste en trozas del largo configurado, desde el " +
        "tocon hacia arriba, hasta la punta minima. No guarda la curva ni la ecuacion en disco: lo " +
        "que se guarda es el dato crudo -cada altura con su diametro-, y todo lo demas se vuelve a " +
        "calcular cuando hace falta. Y no mide en el campo: las alturas y los diametros los trae la " +
        "ficha de campo o el archivo.",

    trampas = listOf(
        "La trampa mayor del modulo es la CLASE DE CORTEZA. La casilla Medicion de Datos del estudio " +
            "no es una etiqueta del informe: decide que rodajas entran en el calculo, y el motor no " +
            "mezcla las dos clases nunca. Las rodajas capturadas a mano se graban con la clase que " +
            "tuviera el estudio en ese momento, asi que cambiar la casilla cuando ya hay arboles " +
            "medidos no las reinterpreta, las deja fuera: el volumen medido se va a cero y la curva " +
            "desaparece, con todas las mediciones intactas en disco. Se decide antes de capturar o de " +
            "importar nada, y despues no se toca.",

        "El indicador Rodajas medidas de la pantalla del estudio cuenta TODAS las rodajas, de las dos " +
            "clases, mientras que lo que sostiene la curva son solo las de la clase configurada. Por " +
            "eso se puede ver un numero comodo arriba y, debajo, el aviso de que faltan rodajas para " +
            "la curva. La cuenta que vale esta en la columna Rodajas de la tabla de arboles, que solo " +
            "cuenta las de la clase activa, y en el propio aviso, que dice cuantas faltan y de que " +
            "clase.",

        "Hay DOS minimos y son de dos cosas distintas, asi que un estudio puede tener curva y no " +
            "tener ecuacion, o al reves. La curva pide 60 rodajas de la clase configurada; la " +
            "ecuacion pide 20 arboles con volumen medido, y un arbol solo tiene volumen medido si " +
            "trae al menos dos rodajas de esa clase. Diez arboles muy medidos pueden pasar de sesenta " +
            "rodajas y no llegar a la ecuacion; treinta arboles con dos rodajas cada uno ni siquiera " +
            "llegan a la curva. Ademas, por debajo de 20 arboles la curva avisa de que describe a " +
            "estos arboles mas que a la especie, y con menos de 4 no se puede validar dejando uno " +
            "fuera y el error que se ensena es el de dentro de la muestra, que siempre se queda corto.",

        "El volumen que ensena la tabla de arboles es el MEDIDO, por Smalian entre rodajas con un " +
            "cono en la punta, y no interviene ninguna ecuacion: es contra el contra lo que despues " +
            "se ajusta todo. Dos consecuencias que sorprenden. La primera, que en la ficha de un arbol " +
            "la suma de la columna Smalian (m3) no llega al volumen total: le falta el cono de la " +
            "punta, desde la ultima rodaja hasta la altura total. La segunda, que medir con tramos " +
            "largos infla el numero: por encima de 2,5 m entre rodajas Smalian empieza a sobreestimar, " +
            "y el programa lo avisa tramo por tramo en lugar de callarlo.",

        "El volumen medido se cuenta DESDE EL TOCON, y el tocon de cada arbol se guarda con el arbol. " +
            "Cambiar la Altura del tocon (m) en Datos del estudio no recalcula los arboles ya " +
            "guardados: afecta al que se capture despues y a las tablas que salen de la curva -altura " +
            "comercial, volumen hasta la punta, trozas-. Si hay que uniformar el tocon de arboles ya " +
            "medidos, se abre cada uno con Corregir mediciones.",

        "El LARGO DE TROZA y la PUNTA MINIMA no cambian el volumen medido de ningun arbol. Solo " +
            "mueven los surtidos y el volumen comercial que se deriva de la curva. Es la primera " +
            "confusion de quien viene de un programa de troceo: se toca la punta minima esperando que " +
            "cuadre un volumen, y lo unico que se mueve es la tabla de Perfil aplicado.",

        "La tabla de Perfil aplicado empieza en el DAP del arbol mas fino que se apeo y termina en el " +
            "del mas grueso, no en una lista fija de diametros, y la altura de cada renglon sale de " +
            "una recta ajustada a los propios arboles apeados. Si el rodal que se va a cubicar tiene " +
            "arboles por fuera de ese rango, esa tabla no los cubre, y la ecuacion aplicada a ellos " +
            "extrapola. La forma de arreglarlo no es tocar nada del programa: es apear un arbol de esos " +
            "tamanos.",

        "Un error global pequeno puede esconder una ecuacion que clava los arboles medianos, que son " +
            "la mayoria, y se equivoca en los gruesos, que son los que ponen el volumen del rodal. Por " +
            "eso el informe publica el sesgo por CLASE DIAMETRICA, en clases de 10 cm, y el de la " +
            "curva por TRAMO de altura relativa. El primero dice a que arboles les va a fallar la " +
            "ecuacion; el segundo, en que parte del fuste falla la curva, y si falla en la punta se " +
            "lleva por delante el volumen comercial aunque el numero global sea bueno.",

        "Los errores que se publican son de VALIDACION dejando uno fuera, no de ajuste. El de dentro " +
            "de la muestra tambien se ensena -en la curva, como Error en la muestra- y siempre sale " +
            "mejor, porque esos arboles ayudaron a elegir los coeficientes. Esta para poder comparar " +
            "los dos, no para publicarlo: el unico que dice lo que va a pasar en el monte es el de " +
            "prediccion.",

        "La curva NO esta obligada a pasar por el DAP. Cuando a 1,30 m se aparta mas de medio " +
            "centimetro del DAP medido con forcipula, el informe lo dice con su signo. No es un fallo " +
            "del ajuste, es una propiedad del modelo, pero todo el volumen comercial que se deriva de " +
            "la curva hereda ese desfase. Y si el perfil ajustado engorda hacia arriba en algun tramo, " +
            "el informe lo marca en rojo: un fuste no hace eso, y detras suele haber rodajas mal " +
            "anotadas o pocos arboles para la forma.",

        "El identificador del arbol es la ficha de campo, y repetirlo SUSTITUYE. Al guardar se " +
            "pregunta, pero al importar no: un archivo cuyo arbol A-1 coincide con el A-1 que ya " +
            "estaba guardado reemplaza al que habia. Si se van a juntar dos jornadas de campo en el " +
            "mismo estudio, la numeracion tiene que continuar, no empezar otra vez por uno.",

        "Los treinta ARBOLES DE EJEMPLO se anaden al estudio abierto, no sustituyen a nada, y " +
            "contaminan todas las cifras mientras esten dentro. Se quitan con Quitar los arboles de " +
            "ejemplo, que los reconoce por el prefijo EJ- del identificador y deja intactos los de " +
            "campo; borrar el estudio entero no hace falta y pierde el trabajo de verdad. Mientras " +
            "esten, el aviso va en rojo arriba del todo en la pantalla, en el informe y en la primera " +
            "pagina del PDF.",

        "El informe no se refresca solo. Es la foto del momento en que se pulso Curva y ecuacion, y " +
            "el PDF y el Excel salen de lo guardado en el momento de descargarlos. Despues de tocar " +
            "cualquier cosa, Recalcular antes de descargar.",

        "Lo que se guarda en disco es el DATO CRUDO -cada altura con su diametro-, nunca la curva ni " +
            "la ecuacion. Es a proposito: ajustar una curva cuesta milisegundos y apear un arbol no se " +
            "repite. La consecuencia practica es que la ecuacion que se pego en un inventario hace un " +
            "mes puede no ser exactamente la que sale hoy si alguien anadio o corrigio un arbol; si la " +
            "ecuacion se firmo en un expediente, lo que la conserva es el PDF de ese momento."
    ),

    etiquetas = listOf(
        // Como se le llama en campo al ajuste
        "ahusamiento", "ahusamiento del fuste", "taper", "perfil del fuste", "fuste", "rodaja",
        "rodajas", "seccion", "secciones", "seccionamiento",
        // El acto de medir
        "arbol apeado", "arboles apeados", "apear", "apeo", "derribo", "volteo",
        "arbol tipo", "arboles muestra", "cubicacion", "cubicar",
        // Que es el entregable
        "smalian", "volumen medido", "volumen real", "ecuacion de volumen", "ecuacion local",
        "tabla de volumen", "curva de ahusamiento", "max burkhart", "polinomio segmentado",
        // Las formas que se prueban
        "schumacher", "spurr", "finlandes", "laasasenaho", "factor de forma",
        "cociente de forma", "diametro a 6 m", "altura relativa",
        // Aprovechamiento
        "surtidos", "trozas", "troceo", "punta minima", "punta delgada", "altura comercial",
        "volumen comercial", "aprovechamiento", "tocon",
        // Clase de corteza
        "corteza", "con corteza", "sin corteza",
        // Bondad del ajuste
        "sesgo", "validacion", "clase diametrica",
        // Organizacion
        "estudio"
    )
)
