/*
 * Builds the help page for the taper (stem-profile) module as one immutable data value: steps,
 * tools, limits, pitfalls and search keywords, all as Spanish prose. The public entry point writes
 * its arguments with this page's own parameter names (clave, resumen, donde, para, queCuidar…).
 * Two private adapters at the end rename those arguments to the names the shared PaginaDeModulo
 * and Herramienta builders expect, and forward them. Nothing here reads state or runs logic, so
 * the text can be edited freely. Each renaming, though, lives only in the adapters, so a new field
 * must be added to both the call site and the adapter.
 */
package com.belleno.escritorio.analisis.conocimiento

/**
 * Returns a new page each time it is called, with no caching, and builds it through the private
 * PaginaDeModulo adapter below. Every argument is named, so their order here (resumen before
 * herramientas) need not match the adapter's parameter order. The flow list and each tool keep the
 * order in which they are written, so the first step stays first. The tool "El fuste" gives no
 * conceptos and so gets the adapter's empty default list. The concepto keys, such as
 * "ahusamiento.curva", are plain strings matched elsewhere, so a typo fails silently rather than
 * at compile time.
 */
internal fun paginaDeAhusamiento(): PaginaDeModulo = PaginaDeModulo(
    clave = "ahusamiento",
    titulo = "Ahusamiento",
    resumen =
        "Sacar la ECUACIÓN DE VOLUMEN propia del predio a partir de árboles apeados y " +
            "medidos rodaja a rodaja. Se voltea un árbol, se anota a que altura se cortó " +
            "cada rodaja y que diámetro dio, y de esas mediciones salen tres cosas, en este " +
            "orden: el volumen REAL de ese árbol -por Smalian entre rodajas, con un cono en " +
            "la punta, sin ninguna ecuación de por medio-, la curva que describe como se " +
            "estrecha el fuste, y la ecuación de volumen, que es el entregable de verdad. La " +
            "ecuación es una expresión con el diámetro y la altura que se copia y se pega en " +
            "el inventario: con ella se cubica el rodal entero sin volver a apear ningún " +
            "árbol. La curva es el paso intermedio y sirve además para el aprovechamiento: " +
            "altura comercial, volumen hasta la punta mínima y cuántas trozas salen de un " +
            "árbol de cada tamaño. El trabajo se organiza por ESTUDIOS, uno por población -una " +
            "especie, un sitio, un manejo-, porque una curva describe la forma del fuste de " +
            "una sola: mezclar dos especies en el mismo ajuste da una forma que no es la de " +
            "ninguna.",
    cuando =
        "Cuando hay árboles apeados y medidos por secciones, y lo que se busca es la " +
            "ecuación con la que cubicar después el resto. No es un módulo de inventariar: " +
            "aquí no se estima el volumen de un rodal, se construye la herramienta con la que " +
            "los otros módulos lo estiman. Los cuatro módulos de inventario -premuestreo, " +
            "parcelas cuadradas, parcelas circulares e inventario por censo- miden árboles en " +
            "pie y APLICAN una ecuación de volumen; este es el único que la fabrica, y lo " +
            "hace contra volumen medido de verdad. La regla practica para elegir es que trae " +
            "la ficha de campo: si hay una fila por árbol con su diámetro, y como mucho alguna " +
            "altura, el trabajo es de un módulo de inventario; si hay varias filas por árbol, " +
            "cada una con una altura de corte y su diámetro, es de este. Se usa cuando la " +
            "ecuación que se venía aplicando viene de otra región o de otra especie y hay " +
            "dudas de que describa a estos árboles, o cuando el plan exige una ecuación local. " +
            "Y hay que saber lo que cuesta antes de empezar: la ecuación no sale hasta que hay " +
            "veinte árboles apeados con volumen medido, y la curva no sale hasta que hay " +
            "sesenta rodajas de la clase de corteza configurada.",
    pasosIniciales = listOf(
        "Pulsa Nuevo estudio, en el pie del navegador de la izquierda, o el botón del " +
            "mismo nombre de la pantalla que sale cuando todavía no hay ninguno. La ficha se " +
            "pide ANTES de crear nada, así que cancelarla no deja un estudio vacío en la " +
            "lista. Se acepta con Crear estudio.",
        "Deja la ficha completa de una vez, y sobre todo la casilla Medición. Ahí se elige " +
            "Con corteza o Sin corteza, y eso decide que rodajas entran en el ajuste. Las " +
            "rodajas que se capturen después se marcan con la clase que diga la ficha en ese " +
            "momento: cambiarla cuando ya hay árboles medidos los deja fuera del cálculo en " +
            "bloque.",
        "Mete los árboles. Apear un árbol abre la ventana de captura para teclear uno " +
            "rodaja a rodaja; Importar seccionamiento lee un archivo de campo en xlsx, xls, " +
            "csv, txt o dbf. Las dos cosas se combinan en el mismo estudio. Si lo que quieres " +
            "es ver el módulo entero funcionando antes de salir al monte, Árboles de ejemplo " +
            "mete treinta de demostración.",
        "Revisa antes de ajustar nada. En la pantalla del estudio, si hay rodajas que " +
            "contradicen la geometría del fuste sale el aviso con su tabla -árbol, altura, " +
            "diámetro, lo que marcaban las de al lado y el motivo- y en la lista de la " +
            "izquierda esos árboles llevan la barra en amarillo. No se corrige nada solo: un " +
            "fuste puede tener una horqueta de verdad, y eso lo decide quien tuvo el árbol " +
            "delante.",
        "Mira en esa misma pantalla lo que falta. Los dos mínimos se anuncian por separado " +
            "porque son de dos cosas distintas: rodajas para la CURVA y árboles con volumen " +
            "medido para la ECUACIÓN. Mientras falte cualquiera de los dos, el estudio se " +
            "puede guardar y consultar pero no entrega lo que se vino a buscar.",
        "Pulsa Curva y ecuación. Sale el informe con su barra propia arriba. Lo primero que " +
            "aparece es la Ecuación de volumen, que es el entregable, con su error " +
            "prediciendo árboles que el ajuste no vio, su sesgo, su dominio de validez y la " +
            "tabla de todas las formas probadas. Debajo, el sesgo por clase diamétrica: donde " +
            "falla, no solo cuánto.",
        "Sigue leyendo hacia abajo. Curva del fuste trae los coeficientes, el gráfico del " +
            "perfil sobre las rodajas medidas y el sesgo por tramo de altura; Perfil aplicado " +
            "trae lo que sale de un árbol de cada tamaño con el largo de troza y la punta " +
            "mínima configurados; y Como se cálculo, paso a paso trae el procedimiento entero " +
            "con sus fórmulas, que es lo que permite que un auditor rehaga el número.",
        "Ajusta el aprovechamiento si hace falta y vuelve a mirar el Perfil aplicado. El " +
            "largo de troza, la punta mínima y el tocón se cambian en Datos del estudio y NO " +
            "mueven el volumen medido de ningún árbol: solo el reparto en trozas y el volumen " +
            "comercial que se deriva de la curva.",
        "Pulsa Copiar la ecuación. Se copia al portapapeles la expresión que solo usa el " +
            "diámetro y la altura, que es la única que se puede evaluar en un inventario, y " +
            "el aviso dice entre que diámetros vale. Se pega en el otro módulo, en su casilla " +
            "de ecuación de volumen.",
        "Si el estudio llego a tener árboles de demostración, quítalos ahora con Quitar los " +
            "árboles de ejemplo. Mientras esten dentro, la pantalla y el informe llevan el " +
            "aviso en rojo y todas las cifras están calculadas con ellos.",
        "Pulsa Recalcular antes de descargar nada, porque el informe que se está viendo es " +
            "la foto del momento en que se calculó. Descargar PDF guarda el documento " +
            "completo -resumen, método, resultados, TODAS las mediciones y el procedimiento- " +
            "y Descargar Excel deja cada tabla del estudio en su hoja."
    ),
    herramientas = listOf(
        Herramienta(
            nombre = "Lista de estudios y árboles",
            donde = "La columna de la izquierda, bajo el rótulo AHUSAMIENTO DEL FUSTE. Es la " +
                "navegación entera del módulo: cada estudio con sus árboles apeados colgando.",
            para = "Selecciona un estudio para ver su resumen, o un árbol para abrir su ficha " +
                "con el dibujo del fuste al lado. El botón derecho abre el menú sin moverse de " +
                "sitio: sobre un estudio da Abrir estudio, Datos del estudio, Apear un árbol, " +
                "Importar seccionamiento, Curva y ecuación y Borrar estudio; sobre un árbol da " +
                "Abrir árbol, Corregir mediciones y Borrar árbol; sobre el fondo de la lista, " +
                "Nuevo estudio.",
            queCuidar =
                "El segundo nivel es el ÁRBOL, no una parcela ni un rodal, porque es el nivel " +
                "al que se trabaja. Los dos resúmenes de debajo del nombre ahorran abrir uno " +
                "por uno: el del estudio dice árboles apeados, rodajas y si esta con corteza o " +
                "sin corteza, y el de cada árbol dice su DAP, su altura, cuántas rodajas tiene " +
                "y, cuando la rodaja más alta no pasa de seis metros, añade sin llegar a 6 m. " +
                "Eso último no es un adorno: un árbol que no llega a seis metros medidos no " +
                "aporta el diámetro a 6 m y queda fuera de tres de las siete formas de " +
                "ecuación. Además la barra de color de cada árbol se pone amarilla cuando trae " +
                "rodajas que conviene volver a mirar, que es la forma de descubrirlas en una " +
                "lista de treinta sin entrar en ninguno.",
            conceptos = listOf("ahusamiento.listar", "ahusamiento.abrir", "ahusamiento.arboles")
        ),

        Herramienta(
            nombre = "Buscar",
            donde = "Filtra la lista de estudios del navegador cuando ya hay varios guardados.",
            para = "Es la casilla de arriba del navegador. Filtra por nombre del estudio, por " +
                "su nota, por el identificador de cualquiera de sus árboles y por la especie, " +
                "así que se puede llegar a un estudio por un árbol que se sabe que está dentro. " +
                "Mientras hay filtro puesto, los estudios que quedan se despliegan solos para " +
                "ver sus árboles.",
            queCuidar = "Filtra la lista, no los datos: lo que no se ve sigue existiendo y sigue " +
                "contando en la curva, en la ecuación y en el informe. Debajo del título se lee " +
                "cuántos hay visibles de cuántos en total, y esa línea es la única forma de " +
                "darse cuenta de que quedo un filtro puesto de antes.",
            conceptos = listOf("ahusamiento.listar")
        ),

        Herramienta(
            nombre = "Nuevo estudio",
            donde = "Crea un estudio de ahusamiento y lo deja abierto.",
            para = "Está en el pie del navegador de la izquierda, en el menú del botón derecho " +
                "sobre el fondo de la lista y también en la pantalla que sale cuando todavía no " +
                "hay ninguno. Se rellena la ficha y se acepta con Crear estudio.",
            queCuidar = "Un estudio es UNA población: una especie, un sitio, un manejo. La tentación " +
                "es hacer un solo estudio con todo lo que se apeo en la temporada, y sale mal " +
                "sin avisar en la pantalla: la curva se ajusta igual, los números salen igual, " +
                "y describen una forma de fuste que no es la de ninguna de las especies " +
                "mezcladas. El único sitio donde el programa lo denuncia es el PDF, que cuenta " +
                "cuántas especies distintas hay y las lista. Si hay dos especies, se hacen dos " +
                "estudios.",
            conceptos = listOf("ahusamiento.crear", "ahusamiento.abrir")
        ),

        Herramienta(
            nombre = "Datos del estudio",
            donde = "La ficha de cabecera: nombre, nota, clase de corteza, tocón, intervalo " +
                "entre rodajas, largo de troza y punta mínima.",
            para = "Botón de la barra del estudio, y también en el menú del botón derecho " +
                "sobre el estudio. La ventana viene partida en tres apartados que dicen para " +
                "que sirve cada cosa: Que población describe -Nombre y Nota-, Como se midió " +
                "-Medición, Altura del tocón (m) e Intervalo entre rodajas (m)- y Cómo se " +
                "aprovecha -Largo de troza (m) y Punta mínima (cm)-. Se acepta con Guardar. De " +
                "fabrica vienen Con corteza, tocón a 0,30 m, intervalo de 2,00 m, trozas de " +
                "2,50 m y punta mínima de 20,0 cm.",
            queCuidar = "La casilla Medición es la que más daño hace y la que menos lo parece. No es " +
                "una etiqueta: decide QUE rodajas entran, y el motor no mezcla las dos clases. " +
                "Las rodajas capturadas a mano se graban con la clase que tuviera el estudio en " +
                "ese momento, así que cambiar la casilla después no las reinterpreta: las deja " +
                "fuera. Un estudio capturado con corteza al que se le pone Sin corteza se queda " +
                "con cero volumen medido y sin curva, con todas sus mediciones intactas en " +
                "disco. Aparte de eso, hay dos cosas que no cambian nada de lo ya guardado: la " +
                "Altura del tocón (m) de aquí es la que se propone a los árboles NUEVOS y la " +
                "que usan las tablas derivadas de la curva, pero cada árbol guarda la suya y su " +
                "volumen medido no se mueve al tocarla; y el Intervalo entre rodajas (m) se " +
                "guarda y viaja con el estudio, pero en el escritorio no propone nada al " +
                "capturar.",
            conceptos = listOf("ahusamiento.ficha", "ahusamiento.ajustes")
        ),

        Herramienta(
            nombre = "Apear un árbol",
            donde = "Abre la ventana de captura para medir un árbol nuevo rodaja a rodaja.",
            para = "Botón de la barra del estudio, y también en el menú del botón derecho. " +
                "Arriba se rellena Datos del árbol: Identificador, Especie, DAP (cm), Altura " +
                "total (m) y Altura del tocón (m). Debajo, la tabla de Rodajas medidas. A la " +
                "derecha, el dibujo del fuste, que crece según se escribe. Se cierra con Guardar " +
                "árbol o con Cancelar.",
            queCuidar = "La Altura total (m) es la del árbol EN PIE, antes de apearlo, y no es un " +
                "dato más: la variable de la curva es la altura relativa h/H, así que sin ella " +
                "el árbol no entra en el ajuste. El Identificador viene propuesto siguiendo la " +
                "serie que ya se estaba usando -si hay A-1 y A-2 propone A-3- para ahorrar " +
                "teclear y, sobre todo, para no repetir uno: un identificador repetido sustituye " +
                "al árbol anterior. La Especie se escribe o se busca en el catálogo con el botón " +
                "de la derecha del campo. Y el DAP tiene que ser mayor que cero y la altura " +
                "mayor que 1,30 m, que es donde se mide el DAP; si no, la ventana no deja " +
                "guardar.",
            conceptos = listOf("ahusamiento.arbol_guardar")
        ),

        Herramienta(
            nombre = "Rodajas medidas",
            donde = "La tabla de captura de la ventana del árbol: una fila por medición, con " +
                "la altura sobre el suelo y el diámetro que salió ahí.",
            para = "Se rellena como una hoja de cálculo: se escribe directamente sin doble clic, " +
                "Intro baja a la fila siguiente, Tab avanza a la derecha, Supr vacía lo marcado " +
                "y Ctrl+V pega un bloque de dos columnas copiado de Excel; al llegar al final se " +
                "añade fila sola. Los botones de debajo son Añadir rodaja, Insertar arriba, " +
                "Borrar, Ordenar por altura y Pegar de Excel. Con el botón derecho sobre una " +
                "fila salen Insertar fila encima, Vaciar esta fila y Borrar esta rodaja. Debajo " +
                "de los botones, en verde o en ámbar, va lo que hay que revisar.",
            queCuidar =
                "No hace falta ordenar las filas: el programa las ordena por altura al calcular. " +
                "Lo que si hay que mirar es el renglón de avisos, porque una fila a medias -altura " +
                "sin diámetro o al revés- NO entra en el cálculo y se queda ahí con aspecto de dato " +
                "bueno; el aviso la señala diciendo su número de fila y la pinta de rojo claro. " +
                "Dos rodajas a la misma altura tampoco suman las dos: el motor de volumen se queda " +
                "con una. Y Borrar pregunta solo cuando la fila tiene algo escrito, con razón: una " +
                "rodaja borrada por error no se recupera sin volver al monte con el árbol ya apeado, " +
                "o sea, no se recupera.",
            conceptos = listOf("ahusamiento.secciones", "ahusamiento.arbol_guardar")
        ),

        Herramienta(
            nombre = "El fuste",
            donde = "El dibujo del árbol a partir de sus rodajas. Está a la derecha de la " +
                "ventana de captura y también al lado de la ficha de cada árbol guardado.",
            para = "No se maneja: se mira. Se dibuja según se teclea, con el suelo, el eje, " +
                "una marca por cada rodaja medida, el rótulo de la altura total, la línea del " +
                "DAP a 1,30 m y, cuando el árbol pasa de 6,5 m, la marca del diámetro a 6 m. En " +
                "la ficha de un árbol ya guardado se le superpone además la curva del estudio, a " +
                "los dos lados y con línea de puntos. Debajo, el resumen dice el volumen medido, " +
                "las rodajas usadas y el factor de forma.",
            queCuidar =
                "Es la revisión que ninguna regla escrita cubre del todo. Un 220 tecleado donde " +
                "iban 22 es un número más en una columna de números, alineado con los demás, y " +
                "aquí sale como un bulto que no se puede pasar por alto; la escala horizontal la " +
                "marca la rodaja más gruesa justo para que un dato disparatado se vea dentro del " +
                "dibujo en vez de salirse por un lado. Con la curva encima, lo que hay que mirar " +
                "es la PUNTA: si la línea de puntos se separa del fuste medido por arriba, ahí es " +
                "donde el modelo no describe a este árbol, y es justo donde esta el volumen " +
                "comercial. El dibujo es simetrico por convenio, no porque se haya medido en dos " +
                "direcciones."
        ),

        Herramienta(
            nombre = "Guardar árbol",
            donde = "Guarda el árbol medido dentro del estudio, en disco.",
            para = "Es el botón de la derecha del pie de la ventana de captura, y responde " +
                "a Intro. Antes de guardar comprueba lo indispensable: DAP mayor que cero, " +
                "altura total mayor que 1,30 m, al menos dos rodajas con altura y diámetro, y " +
                "un identificador escrito. Si falta algo lo dice y no cierra.",
            queCuidar = "Si el identificador ya existe en el estudio, el árbol nuevo SUSTITUYE al " +
                "anterior. Es lo correcto cuando se está corrigiendo uno y una perdida " +
                "irreparable cuando se tecleo mal el número de la ficha de campo, así que se " +
                "pregunta antes -Identificador repetido- salvo cuando se está editando ese " +
                "mismo árbol. Al revés también está cubierto: si al corregir un árbol se le " +
                "cambia el identificador, el viejo se quita, porque si no quedarían los dos y el " +
                "ajuste contaría el mismo fuste dos veces. Las rodajas se graban con la clase " +
                "de corteza que tenga el estudio en ese momento.",
            conceptos = listOf("ahusamiento.arbol_guardar")
        ),

        Herramienta(
            nombre = "Corregir mediciones",
            donde = "Vuelve a abrir un árbol ya guardado para revisarlo o completarlo.",
            para = "Botón de la barra de la ficha del árbol, y también en el menú del botón " +
                "derecho sobre el árbol en la lista. Abre la misma ventana de captura con todo " +
                "cargado y las rodajas ya ordenadas por altura, con tres filas vacías al final " +
                "para añadir.",
            queCuidar = "Es la via para arreglar lo que señala el revisor, y conviene entrar con " +
                "el dato de campo delante y no a ojo. Corregir un árbol cambia la curva y la " +
                "ecuación de todo el estudio, así que después hay que volver a pulsar Curva y " +
                "ecuación: el informe que se estaba viendo no se refresca solo.",
            conceptos = listOf("ahusamiento.secciones", "ahusamiento.arbol_guardar")
        ),

        Herramienta(
            nombre = "Borrar este árbol",
            donde = "Quita del estudio un árbol apeado, con todas sus rodajas.",
            para = "Botón de la barra de la ficha del árbol, y Borrar árbol en el menú del " +
                "botón derecho. Pregunta diciendo cuántas rodajas se van. Para borrar el estudio " +
                "entero, con todos sus árboles, esta Borrar estudio en el menú del botón derecho " +
                "sobre el estudio, que también pregunta y dice cuántos árboles y cuántas rodajas " +
                "se pierden.",
            queCuidar =
                "Las dos preguntas dicen lo mismo con distintas palabras y no es retorica: " +
                "estas mediciones no se pueden volver a tomar, habría que apear otros árboles. " +
                "Un estudio borrado no esta en ninguna papelera. Si lo que sobra son los árboles " +
                "de demostración, lo que se usa NO es esto sino Quitar los árboles de ejemplo, " +
                "que deja intactos los medidos en campo.",
            conceptos = listOf("ahusamiento.arbol_borrar", "ahusamiento.borrar")
        ),

        Herramienta(
            nombre = "Importar seccionamiento",
            donde = "Mete en el estudio los árboles seccionados de un archivo de campo en " +
                "xlsx, xls, csv, txt o dbf.",
            para = "Botón de la barra del estudio, y también en el menú del botón derecho. Se " +
                "elige el archivo y al terminar sale un resumen con cuántos árboles y cuántas " +
                "rodajas se leyeron, cuántas filas no se pudieron usar y, en un apartado aparte, " +
                "lo que el importador DEDUJO. Reconoce los dos formatos con los que se escriben " +
                "estos archivos: el largo, una fila por rodaja con el identificador del árbol " +
                "repetido, y el ancho, una fila por árbol con una columna por altura de medición.",
            queCuidar =
                "Lee lo que el archivo dedujo, no lo cierres sin mirarlo. Los archivos de " +
                "seccionamiento casi nunca rotulan sus columnas -se escribe h y d y ya está-, " +
                "así que cuando no vienen rotuladas el importador las reconoce por COMO SE " +
                "COMPORTAN: dentro de un mismo árbol la altura sube rodaja a rodaja y el " +
                "diámetro baja. Esa decisión hay que poder desmentirla, y por eso se enseña. Y " +
                "hay tres cosas que conviene saber de antemano: un árbol sin altura total se " +
                "queda FUERA con su motivo escrito, porque sin ella no hay h/H y el árbol no " +
                "describe nada; si el archivo no trae columna de DAP, el DAP se toma de la " +
                "rodaja de 1,30 m interpolando entre las dos que la rodean; y un árbol cuyo " +
                "identificador ya existe en el estudio sustituye al que había. Las rodajas se " +
                "marcan con la clase de corteza del estudio cuando el archivo no la declara, así " +
                "que la casilla Medición hay que dejarla bien ANTES de importar.",
            conceptos = listOf("ahusamiento.importar")
        ),

        Herramienta(
            nombre = "Árboles de ejemplo",
            donde = "Mete treinta árboles de demostración para ver el módulo entero " +
                "funcionando sin haber apeado nada.",
            para = "Botón de la barra del estudio. Pregunta antes, diciendo que no son árboles " +
                "medidos en campo y que llevan el prefijo EJ- para poder distinguirlos. Con ellos " +
                "dentro sale todo: volumen medido, curva, ecuación, sesgos, surtidos e informes. " +
                "El mismo botón cambia a Quitar los árboles de ejemplo en cuanto están puestos.",
            queCuidar =
                "Existen porque este módulo es el único al que no se puede entrar a mirar: hasta " +
                "que no hay sesenta rodajas no ajusta ninguna curva, y conseguirlas cuesta días " +
                "de motosierra. No son ruido con forma de árbol: los treinta se reparten por diez " +
                "clases diamétricas, cada fuste sigue el mismo polinomio de tres zonas que el " +
                "módulo va a ajustar después, y llevan una dispersión pequeña y repetible " +
                "alrededor, porque sin ella el ajuste saldría con error cero y enseñaría una " +
                "precisión que ninguna medición real da. La serie es identica en cualquier " +
                "equipo. Lo que hay que tener presente es que el botón no sustituye nada: AÑADE " +
                "al estudio que esté abierto, así que si se pulsa sobre un estudio con árboles de " +
                "campo, quedan mezclados y todas las cifras pasan a estar contaminadas hasta que " +
                "se quiten.",
            conceptos = listOf("ahusamiento.ejemplo")
        ),

        Herramienta(
            nombre = "Quitar los árboles de ejemplo",
            donde = "Borra del estudio los árboles de demostración y deja intactos los medidos " +
                "en campo.",
            para = "Es el mismo botón de la barra, que cambia de nombre cuando hay ejemplo " +
                "puesto, y aparece además junto al aviso rojo de la pantalla del estudio con la " +
                "cuenta dentro. Pregunta diciendo cuántos se van y cuántos de campo se quedan, y " +
                "cuando el estudio no tiene más que el ejemplo lo dice a las claras: se queda sin " +
                "ningún árbol.",
            queCuidar =
                "Se filtra por el PREFIJO EJ- del identificador, que es la marca que el propio " +
                "ejemplo se pone y la única que sobrevive a que alguien le cambie la especie a " +
                "un árbol de demostración. Por eso el prefijo no se toca: un árbol de ejemplo " +
                "renombrado deja de poder quitarse así y se queda dentro del estudio como si " +
                "fuera de campo. Mientras haya ejemplo, el aviso va en rojo arriba del todo en la " +
                "pantalla del estudio y en el informe, y el PDF abre con un apartado de " +
                "Advertencia: un estudio de demostración entregado como si fuera de campo es un " +
                "expediente falso, y quien lo recibe no tiene forma de saberlo.",
            conceptos = listOf("ahusamiento.quitar_ejemplo")
        ),

        Herramienta(
            nombre = "Rodajas que conviene volver a mirar",
            donde = "Señala las mediciones que contradicen la geometría del fuste, antes de " +
                "que entren al ajuste.",
            para = "No hay botón: sale sola. En la pantalla del estudio, como aviso en ámbar " +
                "con una tabla de árbol, altura, diámetro, lo que marcaban las rodajas de al " +
                "lado, el motivo y una sugerencia; en la lista de la izquierda, como barra " +
                "amarilla en los árboles afectados; en la ficha de cada árbol, como un aviso por " +
                "rodaja; y en la ventana de captura, en el renglón de debajo de la tabla mientras " +
                "se escribe. Los motivos son cuatro: más gruesa que el DAP estando por encima de " +
                "1,30 m, rompe el estrechamiento del fuste, lejos de lo que marcan las rodajas " +
                "de al lado, y altura repetida.",
            queCuidar =
                "Avisa, nunca corrige, y las cifras del informe están calculadas CON esas " +
                "rodajas dentro: no se descarta nada por su cuenta, porque un fuste puede tener " +
                "una horqueta, un tumor o una hinchazón de verdad. El revisor está hecho para " +
                "acertar antes que para cubrir: señala UNA rodaja y no a sus dos vecinas -cuando " +
                "el fuste engorda entre dos, mira la recta que pasa por las de alrededor y acusa " +
                "a la que más se aparta-, y cuando puede dice además si parece un dígito de más " +
                "o una coma fuera de sitio. Una alarma sobre un dato bueno enseña a ignorar las " +
                "alarmas, y a partir de ahí la herramienta no sirve de nada. En el estudio esta " +
                "la lista completa; en la ventana de captura hay además una revisión más basta " +
                "de lo que se está tecleando, que es la que puede trabajar con filas a medias.",
            conceptos = listOf("ahusamiento.revisar")
        ),

        Herramienta(
            nombre = "Curva y ecuación",
            donde = "Ajusta el perfil del fuste, prueba las formas de ecuación de volumen y " +
                "pinta el informe.",
            para = "Botón de la barra del estudio, y también en el menú del botón derecho. " +
                "El informe sale ordenado a propósito: Ecuación de volumen primero, porque es " +
                "el entregable; Curva del fuste después, que es el paso intermedio; Perfil " +
                "aplicado, con lo que sale de un árbol de cada tamaño; y Como se calculó, paso " +
                "a paso, con el procedimiento completo y sus formulas.",
            queCuidar =
                "Los dos resultados tienen mínimos distintos y se pueden tener por separado. La " +
                "CURVA necesita 60 rodajas de la clase de corteza configurada; la ECUACIÓN " +
                "necesita 20 árboles con volumen medido, y ese número no es un capricho: la " +
                "forma se elige por su error prediciendo árboles que el ajuste no vio, dejando " +
                "uno fuera cada vez, y con menos no queda con que validar. Se prueban siete " +
                "formas y no se descarta ninguna de entrada: las dos de Spurr, la variable " +
                "combinada con termino en D2, Schumacher-Hall, la del cociente de forma medido, " +
                "la finlandesa con d6 y la variable combinada con d6. Las tres últimas usan el " +
                "diámetro del fuste a 6 m, que se interpola del propio seccionamiento y nunca se " +
                "supone: el árbol cuyas rodajas no llegan ahí simplemente no compite por esas " +
                "formas. Y hay un número que se malinterpreta: en la tabla de formas probadas, " +
                "la columna de error es la de cada forma suponiendo el d6 MEDIDO, mientras que el " +
                "error que encabeza la ecuación elegida ya incluye el paso de predecir d6 a " +
                "partir del diámetro y la altura, que es como se va a aplicar de verdad. El " +
                "segundo siempre es peor, y tiene que serlo.",
            conceptos = listOf(
                "ahusamiento.curva", "ahusamiento.ecuacion", "ahusamiento.ecuaciones",
                "ahusamiento.sesgo_tramo", "ahusamiento.sesgo_clase", "ahusamiento.perfil",
                "ahusamiento.perfil_aplicado", "ahusamiento.surtidos"
            )
        ),

        Herramienta(
            nombre = "Copiar la ecuación",
            donde = "Deja en el portapapeles la ecuación de volumen del estudio, lista para " +
                "pegarla en un inventario.",
            para = "Botón de la barra del informe. Enseña lo que copio y dice entre que " +
                "diámetros vale, que son el del árbol más fino y el del más grueso de los que " +
                "se apearon. Se pega en el otro módulo, en su casilla de ecuación de volumen. Si " +
                "todavía no hay ecuación, dice cuántos árboles con volumen medido faltan.",
            queCuidar =
                "Copia la expresión APLICABLE, la que solo usa el diámetro y la altura, y no la " +
                "que se ajusto con d6 dentro. Es deliberado: en un censo nadie sube a medir el " +
                "fuste a seis metros, así que pegar la otra dejaría en el inventario una " +
                "ecuación que no evalúa. La información de forma que aporto el d6 no se pierde, " +
                "se queda dentro de los coeficientes. Lo segundo que hay que respetar es el " +
                "rango: fuera de los diámetros de los árboles apeados la ecuación extrapola, y " +
                "una ecuación de volumen extrapolada puede equivocarse mucho sin dar ninguna " +
                "señal.",
            conceptos = listOf("ahusamiento.ecuacion")
        ),

        Herramienta(
            nombre = "Recalcular",
            donde = "Vuelve a ajustar y repinta el informe con los datos de ahora.",
            para = "Botón de la barra del informe. Al lado esta Volver al estudio, que cierra " +
                "el informe y devuelve al resumen sin perder nada.",
            queCuidar = "El informe que se está viendo es la foto del momento en que se pulso Curva " +
                "y ecuación: no se refresca solo. Después de corregir un árbol, de borrar uno, " +
                "de quitar el ejemplo o de cambiar cualquier cosa en Datos del estudio hay que " +
                "pulsar Recalcular ANTES de descargar el PDF o el Excel, porque los dos salen de " +
                "lo que hay guardado en ese momento y lo que se está mirando en pantalla puede " +
                "ser más viejo.",
            conceptos = listOf("ahusamiento.curva", "ahusamiento.ecuacion")
        ),

        Herramienta(
            nombre = "Descargar PDF",
            donde = "El informe completo del estudio, con formato de norma para el expediente.",
            para = "Botón de la barra del informe. Propone un nombre de archivo con el del " +
                "estudio y la fecha, junto a la carpeta de datos. El documento lleva Resumen, " +
                "Método, Resultados, TODAS las mediciones y el apartado Como se calculó, paso a " +
                "paso; y si el estudio trae árboles de demostración, abre con un apartado de " +
                "Advertencia antes que ninguna cifra.",
            queCuidar = "El apartado de Mediciones va entero a propósito, árbol por árbol y rodaja " +
                "por rodaja, aunque ocupe: es el dato irrepetible del estudio y es lo que " +
                "permite que quien reciba la ecuación la rehaga. Un auditor que no puede " +
                "reproducir el número no puede aceptarlo. Si el estudio no tiene ningún árbol, no " +
                "se genera nada y lo dice.",
            conceptos = listOf("ahusamiento.pdf")
        ),

        Herramienta(
            nombre = "Descargar Excel",
            donde = "Todas las tablas del estudio en un libro, cada una en su hoja.",
            para = "Botón de la barra del informe. Propone el mismo nombre de archivo que el " +
                "PDF, con extensión xlsx. Las hojas son Árboles y Mediciones siempre, y además " +
                "Revisión, Ecuaciones probadas, Sesgo por clase, Sesgo por tramo y Perfil " +
                "aplicado cuando hay algo que poner en ellas.",
            queCuidar =
                "Las hojas que no tienen contenido no se escriben, y es una decisión, no un " +
                "olvido: una hoja vacía titulada Ecuaciones probadas hace pensar que se probaron " +
                "y ninguna sirvió, cuando lo que pasa es que todavía no hay árboles suficientes " +
                "para probar ninguna; y una hoja Revisión en blanco se lee como no se revisó, que " +
                "es justo lo contrario de lo que pasa. Árboles y Mediciones van siempre, aunque " +
                "no haya curva ni ecuación: con cuatro árboles apeados no sale ninguna ecuación y " +
                "aun así el archivo con lo medido tiene que poder entregarse. El libro se calcula " +
                "entero antes de abrir el archivo, para no dejar uno a medias con la mitad de las " +
                "hojas.",
            conceptos = listOf("ahusamiento.excel")
        )
    ),
    queNoHace =
        "No inventaría: no da volumen por hectárea, ni existencias, ni error de muestreo, " +
            "porque aquí no hay parcelas ni superficie, hay árboles apeados. No pega la " +
            "ecuación en ningún sitio por su cuenta: la copia al portapapeles y es el técnico " +
            "quien la lleva al módulo de inventario que corresponda, en la casilla de ecuación " +
            "de volumen. No convierte entre con corteza y sin corteza: son dos cifras distintas, " +
            "se ajusta sobre la clase que diga la ficha y las rodajas de la otra clase no " +
            "entran, en vez de aplicarles un porcentaje supuesto. No corrige ninguna medición: " +
            "señala las rodajas raras y las deja como están, con las cifras calculadas con " +
            "ellas dentro. No separa especies solas dentro de un estudio ni impide mezclarlas: " +
            "solo el PDF avisa de que hay varias. No optimiza el troceo buscando el mejor " +
            "reparto de productos: reparte el fuste en trozas del largo configurado, desde el " +
            "tocón hacia arriba, hasta la punta mínima. No guarda la curva ni la ecuación en " +
            "disco: lo que se guarda es el dato crudo -cada altura con su diámetro-, y todo lo " +
            "demás se vuelve a calcular cuando hace falta. Y no mide en el campo: las alturas " +
            "y los diámetros los trae la ficha de campo o el archivo.",
    cuidados = listOf(
        "La trampa mayor del módulo es la CLASE DE CORTEZA. La casilla Medición de Datos " +
            "del estudio no es una etiqueta del informe: decide que rodajas entran en el " +
            "cálculo, y el motor no mezcla las dos clases nunca. Las rodajas capturadas a " +
            "mano se graban con la clase que tuviera el estudio en ese momento, así que " +
            "cambiar la casilla cuando ya hay árboles medidos no las reinterpreta, las deja " +
            "fuera: el volumen medido se va a cero y la curva desaparece, con todas las " +
            "mediciones intactas en disco. Se decide antes de capturar o de importar nada, y " +
            "después no se toca.",

        "El indicador Rodajas medidas de la pantalla del estudio cuenta TODAS las rodajas, " +
            "de las dos clases, mientras que lo que sostiene la curva son solo las de la clase " +
            "configurada. Por eso se puede ver un número cómodo arriba y, debajo, el aviso de " +
            "que faltan rodajas para la curva. La cuenta que vale está en la columna Rodajas de " +
            "la tabla de árboles, que solo cuenta las de la clase activa, y en el propio aviso, " +
            "que dice cuántas faltan y de que clase.",

        "Hay DOS mínimos y son de dos cosas distintas, así que un estudio puede tener curva y " +
            "no tener ecuación, o al revés. La curva pide 60 rodajas de la clase configurada; " +
            "la ecuación pide 20 árboles con volumen medido, y un árbol solo tiene volumen " +
            "medido si trae al menos dos rodajas de esa clase. Diez árboles muy medidos pueden " +
            "pasar de sesenta rodajas y no llegar a la ecuación; treinta árboles con dos rodajas " +
            "cada uno ni siquiera llegan a la curva. Además, por debajo de 20 árboles la curva " +
            "avisa de que describe a estos árboles más que a la especie, y con menos de 4 no se " +
            "puede validar dejando uno fuera y el error que se enseña es el de dentro de la " +
            "muestra, que siempre se queda corto.",

        "El volumen que enseña la tabla de árboles es el MEDIDO, por Smalian entre rodajas " +
            "con un cono en la punta, y no interviene ninguna ecuación: es contra el contra lo " +
            "que después se ajusta todo. Dos consecuencias que sorprenden. La primera, que en " +
            "la ficha de un árbol la suma de la columna Smalian (m3) no llega al volumen total: " +
            "le falta el cono de la punta, desde la última rodaja hasta la altura total. La " +
            "segunda, que medir con tramos largos infla el número: por encima de 2,5 m entre " +
            "rodajas Smalian empieza a sobreestimar, y el programa lo avisa tramo por tramo en " +
            "lugar de callarlo.",

        "El volumen medido se cuenta DESDE EL TOCÓN, y el tocón de cada árbol se guarda con " +
            "el árbol. Cambiar la Altura del tocón (m) en Datos del estudio no recalcula los " +
            "árboles ya guardados: afecta al que se capture después y a las tablas que salen de " +
            "la curva -altura comercial, volumen hasta la punta, trozas-. Si hay que uniformar " +
            "el tocón de árboles ya medidos, se abre cada uno con Corregir mediciones.",

        "El LARGO DE TROZA y la PUNTA MÍNIMA no cambian el volumen medido de ningún árbol. " +
            "Solo mueven los surtidos y el volumen comercial que se deriva de la curva. Es la " +
            "primera confusión de quien viene de un programa de troceo: se toca la punta mínima " +
            "esperando que cuadre un volumen, y lo único que se mueve es la tabla de Perfil " +
            "aplicado.",

        "La tabla de Perfil aplicado empieza en el DAP del árbol más fino que se apeo y " +
            "termina en el del más grueso, no en una lista fija de diámetros, y la altura de " +
            "cada renglón sale de una recta ajustada a los propios árboles apeados. Si el rodal " +
            "que se va a cubicar tiene árboles por fuera de ese rango, esa tabla no los cubre, " +
            "y la ecuación aplicada a ellos extrapola. La forma de arreglarlo no es tocar nada " +
            "del programa: es apear un árbol de esos tamaños.",

        "Un error global pequeño puede esconder una ecuación que clava los árboles " +
            "medianos, que son la mayoría, y se equivoca en los gruesos, que son los que ponen " +
            "el volumen del rodal. Por eso el informe publica el sesgo por CLASE DIAMÉTRICA, " +
            "en clases de 10 cm, y el de la curva por TRAMO de altura relativa. El primero dice " +
            "a que árboles les va a fallar la ecuación; el segundo, en qué parte del fuste " +
            "falla la curva, y si falla en la punta se lleva por delante el volumen comercial " +
            "aunque el número global sea bueno.",

        "Los errores que se publican son de VALIDACIÓN dejando uno fuera, no de ajuste. El " +
            "de dentro de la muestra también se enseña -en la curva, como Error en la muestra- " +
            "y siempre sale mejor, porque esos árboles ayudaron a elegir los coeficientes. Esta " +
            "para poder comparar los dos, no para publicarlo: el único que dice lo que va a " +
            "pasar en el monte es el de predicción.",

        "La curva NO esta obligada a pasar por el DAP. Cuando a 1,30 m se aparta más de " +
            "medio centímetro del DAP medido con forcípula, el informe lo dice con su signo. No " +
            "es un fallo del ajuste, es una propiedad del modelo, pero todo el volumen " +
            "comercial que se deriva de la curva hereda ese desfase. Y si el perfil ajustado " +
            "engorda hacia arriba en algún tramo, el informe lo marca en rojo: un fuste no hace " +
            "eso, y detrás suele haber rodajas mal anotadas o pocos árboles para la forma.",

        "El identificador del árbol es la ficha de campo, y repetirlo SUSTITUYE. Al guardar " +
            "se pregunta, pero al importar no: un archivo cuyo árbol A-1 coincide con el A-1 " +
            "que ya estaba guardado reemplaza al que había. Si se van a juntar dos jornadas de " +
            "campo en el mismo estudio, la numeración tiene que continuar, no empezar otra vez " +
            "por uno.",

        "Los treinta ÁRBOLES DE EJEMPLO se añaden al estudio abierto, no sustituyen a nada, " +
            "y contaminan todas las cifras mientras esten dentro. Se quitan con Quitar los " +
            "árboles de ejemplo, que los reconoce por el prefijo EJ- del identificador y deja " +
            "intactos los de campo; borrar el estudio entero no hace falta y pierde el trabajo " +
            "de verdad. Mientras esten, el aviso va en rojo arriba del todo en la pantalla, en " +
            "el informe y en la primera página del PDF.",

        "El informe no se refresca solo. Es la foto del momento en que se pulso Curva y " +
            "ecuación, y el PDF y el Excel salen de lo guardado en el momento de descargarlos. " +
            "Después de tocar cualquier cosa, Recalcular antes de descargar.",

        "Lo que se guarda en disco es el DATO CRUDO -cada altura con su diámetro-, nunca la " +
            "curva ni la ecuación. Es a propósito: ajustar una curva cuesta milisegundos y " +
            "apear un árbol no se repite. La consecuencia practica es que la ecuación que se " +
            "pego en un inventario hace un mes puede no ser exactamente la que sale hoy si " +
            "alguien anadió o corrigió un árbol; si la ecuación se firmo en un expediente, lo " +
            "que la conserva es el PDF de ese momento."
    ),
    palabrasClave = listOf(
        "ahusamiento",
        "ahusamiento del fuste",
        "taper",
        "perfil del fuste",
        "fuste",
        "rodaja",
        "rodajas",
        "seccion",
        "secciones",
        "seccionamiento",
        "árbol apeado",
        "árboles apeados",
        "apear",
        "apeo",
        "derribo",
        "volteo",
        "árbol tipo",
        "árboles muestra",
        "cubicacion",
        "cubicar",
        "smalian",
        "volumen medido",
        "volumen real",
        "ecuación de volumen",
        "ecuación local",
        "tabla de volumen",
        "curva de ahusamiento",
        "max burkhart",
        "polinomio segmentado",
        "schumacher",
        "spurr",
        "finlandes",
        "laasasenaho",
        "factor de forma",
        "cociente de forma",
        "diámetro a 6 m",
        "altura relativa",
        "surtidos",
        "trozas",
        "troceo",
        "punta mínima",
        "punta delgada",
        "altura comercial",
        "volumen comercial",
        "aprovechamiento",
        "tocon",
        "corteza",
        "con corteza",
        "sin corteza",
        "sesgo",
        "validacion",
        "clase diamétrica",
        "estudio"
    )
)

/** Las herramientas de esta página nombran sus campos a su manera. */
private fun Herramienta(
    nombre: String,
    conceptos: List<String> = emptyList(),
    donde: String,
    para: String,
    queCuidar: String = "",
) = Herramienta(nombre = nombre, paraQue = donde, comoSeUsa = para, ojo = queCuidar, ordenes = conceptos)

/** La página nombra sus apartados a su manera. */
private fun PaginaDeModulo(
    clave: String,
    titulo: String,
    herramientas: List<Herramienta>,
    resumen: String,
    cuando: String,
    pasosIniciales: List<String>,
    queNoHace: String,
    cuidados: List<String>,
    palabrasClave: List<String> = emptyList(),
) = PaginaDeModulo(
    id = clave, titulo = titulo, objetivo = resumen, cuandoUsarlo = cuando, flujo = pasosIniciales,
    herramientas = herramientas, loQueNoHace = queNoHace, trampas = cuidados, palabras = palabrasClave,
)
