/*
 * Builds the help page for the circular-plot inventory module as plain data: one PaginaDeModulo
 * holding the module's summary, when to use it, step-by-step flow, limits, common mistakes, search
 * keywords and one Herramienta entry per tool. The page is assembled through two private functions
 * at the end of the file. They take this page's own field names (nombre, resumen, cuandoSirve,
 * pasoAPaso, limitaciones, erroresComunes, palabrasClave, dondeEsta, cuidado,
 * comandosRelacionados) and forward them under the names the shared types use (titulo, objetivo,
 * cuandoUsarlo, flujo, loQueNoHace, trampas, palabras, paraQue, ojo, ordenes). No logic runs
 * beyond building lists and concatenating strings.
 */
package com.belleno.escritorio.analisis.conocimiento

/**
 * Returns a freshly built page on every call and takes no input. Every argument is passed by name,
 * so the order of the tools and texts is the only order that matters here: the herramientas list
 * keeps its written sequence, and each tool's Spanish text reads as a complete entry on its own.
 * Tools that give no comandosRelacionados, such as Catálogo de especies, Ordenar por diámetro,
 * Añadir fila, Quitar fila and Volver al inventario, get an empty command list from the private
 * Herramienta default. Command names such as circular.calcular are plain strings and are not
 * checked against anything in this file.
 */
fun paginaDeCirculares() = PaginaDeModulo(
    id = "circulares",
    nombre = "Parcelas circulares",
    resumen =
        "Inventario de una muestra por parcelas circulares del mismo radio, replanteadas con " +
        "la cinta desde un centro estaqueado, midiendo árbol por árbol: especie, diámetro y, " +
        "cuando se puede, altura. De ahí salen la densidad, el área basal, el volumen, la " +
        "diversidad, el índice de valor de importancia y la distribución por clase diamétrica, " +
        "cada uno con su error de muestreo, y si hay estratos la estimación ponderada del " +
        "rodal. De cada parcela se guarda además su CENTRO como coordenada, en geográfica y en " +
        "UTM a la vez, que es lo que permite volver a ella otro año para remedirla y situarla " +
        "en un plano. Multiespecie quiere decir exactamente eso y no un modo especial: aquí no " +
        "hay una especie única ni conteo por clases, el dato es el árbol entero con su diámetro " +
        "exacto, y sin ese detalle no se pueden calcular ni la diversidad, ni el índice de valor " +
        "de importancia, ni las clases diamétricas reales. Multiple es que el inventario son " +
        "varias parcelas: la parcela es la unidad de muestreo y también la unidad de frecuencia, " +
        "así que la frecuencia de una especie se cuenta en cuantas parcelas aparece.",
    cuandoSirve =
        "Cuando el diseño de campo es de radio fijo y el punto de cada parcela importa: bosque " +
        "natural latifoliado con muchas especies, y parcelas a las que se piensa volver. Frente " +
        "a parcelas cuadradas la matemática es identica -el mismo motor, el mismo informe-, así " +
        "que la elección no se hace por los resultados: se elige circular cuando la parcela se " +
        "replantea girando la cinta alrededor de una estaca y esa estaca se georreferencia, y " +
        "cuadrada cuando se replantean lados y esquinas. Frente al premuestreo, allí hay una " +
        "especie y conteo por clase diamétrica y aquí se anota cada árbol entero. Frente al " +
        "censo, aquí se mide una muestra y por eso hay error de muestreo: un censo mide todos " +
        "los árboles del rodal y no lo tiene.",
    pasoAPaso = listOf(
        "Pulsa Nuevo inventario y rellena su ficha: nombre, objetivo, el radio de la parcela -o su superficie-, la amplitud y el origen de las clases diamétricas, la confianza del intervalo y los datos del levantamiento. La ficha se pide antes de crear nada, así que cancelarla no deja un inventario vacío en la lista.",
        "Por cada punto medido en campo, Nueva parcela: número, estrato si el rodal no es homogéneo, y el centro en geográfica o en UTM. Al escribir en un lado se rellena el otro solo.",
        "Abre cada parcela y pulsa Anotar árboles. Un renglón por árbol: especie, DAP, altura cuando se midió. Se puede pegar el bloque entero desde Excel.",
        "Si hay dos o más estratos, vuelve a Datos del inventario y escribe la superficie en hectáreas de cada uno. Es su peso al ponderar, y sin ella no hay resultado del rodal.",
        "Pulsa Calcular inventario. Si falta algo no calcula: sale la lista de lo que falta, dicha por su nombre. El resumen del inventario ya lo adelanta en el indicador Estado, que dice Listo o Faltan y cuántos.",
        "Lee el informe de arriba abajo: los avisos primero, después Diseño y superficie medida, Precisión entre parcelas, los estratos con la Estimación ponderada del rodal, Composición por especie con el índice de valor de importancia, Diversidad, Distribución por clase diamétrica, Parcelas y las fórmulas de Como se calculó.",
        "Corrige lo que haga falta y pulsa Recalcular: el informe abierto no se pone al día solo.",
        "Descargar PDF para el expediente que se firma, y Descargar Excel para seguir trabajando con las tablas.",
    ),
    herramientas = listOf(
        Herramienta(
            nombre = "PARCELAS CIRCULARES",
            dondeEsta = "La columna de la izquierda, con ese rótulo arriba. Es la navegación entera del módulo: cada inventario con sus parcelas colgando.",
            comoSeUsa = "Selecciona un inventario para ver su resumen, o una parcela para abrirla. El botón derecho abre el menú sin cambiar de pantalla: sobre una parcela da Abrir parcela, Anotar árboles, Datos de la parcela, Duplicar parcela y Borrar parcela; sobre un inventario da Abrir inventario, Datos del inventario, Nueva parcela, Importar parcelas, Calcular inventario y Borrar inventario.",
            cuidado = "La segunda línea de cada parcela dice con centro o sin centro, y la barra de color de su izquierda se queda apagada mientras esa parcela no tenga ningún árbol. Esas dos señales son el repaso de antes de dar el trabajo por cerrado: sin centro no se vuelve a la parcela, y una parcela sin árboles sigue contando como parcela medida, o sea que entra en la media como un cero.",
            comandosRelacionados = listOf("circular.listar", "circular.abrir", "circular.parcelas")
        ),
        Herramienta(
            nombre = "Buscar",
            dondeEsta = "Filtra la lista de la izquierda cuando hay muchos inventarios guardados.",
            comoSeUsa = "Escribe en la casilla de arriba del navegador. Filtra por nombre del inventario, estrato, sitio, municipio, técnico y código de especie.",
            cuidado = "Que también busque por especie no es un detalle: escribir un código del catálogo deja a la vista los inventarios que tienen ese árbol anotado aunque no lo lleven en el nombre. Mientras hay filtro todos salen desplegados, y el rótulo de arriba dice cuántos se están viendo de cuántos hay.",
            comandosRelacionados = listOf("circular.listar")
        ),
        Herramienta(
            nombre = "Nuevo inventario",
            dondeEsta = "Crea el trabajo completo: el diseño de la parcela, las clases diamétricas y la cabecera del levantamiento. Las parcelas se añaden después.",
            comoSeUsa = "Está en el pie del navegador, y también en la pantalla que sale cuando todavía no hay ninguno. Abre la ficha del inventario antes de crear nada.",
            cuidado = "Trae puesto radio 11,28 m, que la ficha enseña como 400 m2 y factor de expansión 25. Si se cancela la ficha no queda ningún inventario a medias en la lista que alguien tenga que borrar después.",
            comandosRelacionados = listOf("circular.crear")
        ),
        Herramienta(
            nombre = "Datos del inventario",
            dondeEsta = "La ficha de cabecera: nombre, objetivo, tamaño de la parcela, clases diamétricas, confianza, superficie de cada estrato y datos del levantamiento.",
            comoSeUsa = "Radio (m) y Superficie (m2) son el mismo dato dicho de dos maneras: al escribir uno se rellena el otro, y debajo se enseña el factor de expansión a la hectárea con su cuenta. Amplitud (cm) y Origen (cm) definen las clases diamétricas. El objetivo -diversidad y estructura, o existencias- decide que sale destacado en el informe; el cálculo se hace entero igual. Sitio, Municipio, Técnico, Fecha, Datum y Observaciones son la cabecera que después encabeza el PDF.",
            cuidado = "El tamaño es del inventario entero, nunca de una parcela suelta: en este diseño todas miden igual, y es eso lo que permite promediar entre parcelas sin ponderar por tamaño. Lo que se guarda es la SUPERFICIE y el radio se deriva de ella, así que no puede haber un radio que no corresponda a su superficie; además la casilla de superficie se enseña redondeada a metros cuadrados enteros, y es ese valor redondeado el que queda guardado al aceptar. Por eso el mismo diseño creado desde un guion con circular.crear(radio_m=11.28) guarda 399,72 m2 y creado en esta ficha guarda 400 m2: la diferencia es de menos de una décima de uno por ciento, pero explica que los dos factores de expansión no salgan identicos.",
            comandosRelacionados = listOf("circular.ficha", "circular.editar")
        ),
        Herramienta(
            nombre = "Medida habitual",
            dondeEsta = "Rellena el radio con uno de los tamaños que se replantean de verdad en campo.",
            comoSeUsa = "Es el desplegable de arriba del bloque de tamaño, dentro de Datos del inventario. Trae radio 7,98 m (200 m2), 11,28 m (400 m2), 12,62 m (500 m2) y 17,84 m (1000 m2), además de la opción Escribir las medidas a mano.",
            cuidado = "Los tres primeros existen porque dan superficies redondas, que es como se disena un inventario. El de 17,84 m se usa en bosque latifoliado, donde hacen falta parcelas grandes para que entren suficientes individuos de cada especie. Elegir uno solo escribe el radio; la superficie se recalcula sola.",
            comandosRelacionados = listOf("circular.crear", "circular.editar")
        ),
        Herramienta(
            nombre = "Ver la tabla de t de Student",
            dondeEsta = "La tabla completa de t, con el renglón de esta muestra marcado y un parrafo que dice con cuántas parcelas y cuántos grados de libertad se está trabajando.",
            comoSeUsa = "Está dentro de Datos del inventario, debajo del desplegable Confianza. Los valores de la tabla son de DOS COLAS, que es lo que pide un intervalo de confianza: tiene un extremo por encima de la media y otro por debajo.",
            cuidado = "Aquí es para consultar: el t no se escribe a mano ni se fija desde esa ventana, sale de la confianza del desplegable y de los grados de libertad que haya. Con dos o más estratos el t de la tabla es solo el techo, porque el cálculo final usa los grados efectivos de Satterthwaite, que nunca pasan de n menos L: el t definitivo puede salir algo mayor y el intervalo algo más ancho. Desde un guion, pasar confianza= a una orden de cálculo cambia solo ese resultado; para dejarla guardada hay que usar circular.editar.",
            comandosRelacionados = listOf("circular.precision", "circular.editar")
        ),
        Herramienta(
            nombre = "Superficie de cada estrato",
            dondeEsta = "Las hectáreas que tiene cada estrato dentro del rodal. Son su peso al ponderar.",
            comoSeUsa = "El bloque aparece dentro de Datos del inventario solo cuando hay dos o más estratos escritos en las parcelas, con un renglón por cada uno. Debajo se suma la superficie del rodal, o se dice cuántos estratos faltan.",
            cuidado = "En muestreo estratificado el peso es la SUPERFICIE, no el número de parcelas: un estrato de 40 ha con dos parcelas pesa el doble que uno de 20 ha con seis. Si falta alguna, la ficha no deja aceptar y el inventario no llega a la estimación del rodal. Cuidado también con quedarse corto: si en la superficie declarada no caben las parcelas que se midieron, el informe avisa de que se midieron más parcelas de las que caben y calcula sin corrección por población finita, que da un error mayor del que corresponde.",
            comandosRelacionados = listOf("circular.area_estrato", "circular.estratos", "circular.ponderado")
        ),
        Herramienta(
            nombre = "Nueva parcela",
            dondeEsta = "Añade una parcela al inventario abierto: su número, su estrato y su centro.",
            comoSeUsa = "Con el inventario abierto, desde su barra de arriba o desde el menú del botón derecho. El número viene propuesto como el siguiente al mayor que haya, y el estrato se hereda de la parcela anterior con una nota que lo dice.",
            cuidado = "El estrato se hereda; el centro NO. Dos parcelas no comparten centro jamás, y copiarlo pondría dos círculos en el mismo punto sin que nadie lo notara hasta ver el plano. El número tampoco puede repetirse dentro del inventario: con dos parcelas numeradas igual no hay manera de saber a cual pertenece cada árbol cuando se revisa el expediente en papel.",
            comandosRelacionados = listOf("circular.parcela_crear")
        ),
        Herramienta(
            nombre = "Datos de la parcela",
            dondeEsta = "Número, estrato, observaciones y -lo propio de este módulo- el centro de la parcela.",
            comoSeUsa = "El centro se escribe como se tenga a mano: Latitud y Longitud en grados decimales, o Zona UTM, Hemisferio, Este (m) y Norte (m). Al escribir en un lado se rellena el otro solo y debajo se enseña la lectura completa, así que no hay que convertir a mano. Se guardan siempre las dos: la geográfica es la canonica porque no depende de la zona, y la UTM se conserva porque es la que el técnico leyó del GPS y la que lleva a un plano.",
            cuidado = "El centro no se guarda a medias: con la latitud escrita y la longitud vacía no deja aceptar, y si esa parcela no tiene centro tomado se dejan las dos casillas vacías. La latitud es negativa al sur del ecuador y la longitud al oeste de Greenwich; el signo al revés da una coordenada que existe y que está en otro continente. El tamaño de la parcela no se toca aquí: solo se recuerda al pie, y se cambia en Datos del inventario para todas a la vez.",
            comandosRelacionados = listOf("circular.centro", "circular.parcelas")
        ),
        Herramienta(
            nombre = "Centro de la parcela",
            dondeEsta = "El punto desde el que se replanteo el radio, con sus dos lecturas. Es lo único que una parcela circular tiene y una cuadrada no.",
            comoSeUsa = "Se escribe en Datos de la parcela y se lee en el panel de la parcela, en la tabla que dice Latitud, Longitud, Lectura UTM, Zona y hemisferio, Este (m), Norte (m) y Sistema de referencia. Si no se tomó, ahí sale el aviso de lo que se pierde.",
            cuidado = "Dos cosas. Una: las coordenadas se guardan con seis decimales a propósito, porque a tres decimales se pierden unos cien metros, casi nueve veces el radio de una parcela de 11,28 m; una coordenada recortada al copiarla a otro sitio no lleva a la parcela, lleva a otro punto del rodal. Dos: la Lectura UTM empieza por la zona con su letra de banda -16P, por ejemplo- y la fila de debajo dice 16 N. No se contradicen: la P es la banda de latitud y la N es el hemisferio, que son dos convenios distintos.",
            comandosRelacionados = listOf("circular.centro", "circular.parcelas")
        ),
        Herramienta(
            nombre = "Anotar árboles",
            dondeEsta = "La tabla de los árboles de una parcela. Es la pieza donde de verdad se pasa el tiempo, y por eso es una tabla y no una ficha por árbol.",
            comoSeUsa = "Un renglón por árbol: Especie, DAP (cm), Altura (m), Edad, Estado y Observaciones. Se teclea de corrido sin doble clic; Intro baja de fila y crea una nueva al llegar al final, Mayúsculas+Intro sube, Ctrl+V pega un bloque desde Excel, Ctrl+C copia, Ctrl+D copia la primera celda marcada al resto de la selección, Supr vacía lo marcado, Ctrl+Z deshace y Ctrl+Y rehace. Abajo se enseña en vivo cuántos árboles válidos hay, de cuántas especies, el área basal y la densidad por hectárea.",
            cuidado = "La escritura es de una sola pieza: al guardar se sustituyen TODOS los árboles de esa parcela por lo que devuelve la ventana, y los de las demás no se tocan. La altura se deja vacía cuando no se midió, nunca en cero: esos árboles sacan su volumen de la relación altura-diámetro del inventario, no de una altura inventada, y un cero se confundiría con una medición.",
            comandosRelacionados = listOf("circular.arboles", "circular.arboles_cargar")
        ),
        Herramienta(
            nombre = "Catálogo de especies",
            dondeEsta = "Busca una especie en el catálogo y la pone en las filas marcadas de la tabla de arboles.",
            comoSeUsa = "Marca antes las filas y después pulsa el botón; se abre la ventana Elegir especie, donde el doble clic sobre una fila también la elige. La columna Especie también se escribe directamente: si lo tecleado coincide con una sola especie del catálogo, se adopta su código sin preguntar.",
            cuidado = "Si no hay ninguna fila marcada avisa y no hace nada, que es el tropiezo de siempre. Lo que se guarda es el código del catálogo; una especie que no esté en él se admite -un técnico no puede quedarse bloqueado por eso- pero queda escrita en color de aviso, y en el informe ese árbol sale sin nombre científico."
        ),
        Herramienta(
            nombre = "Ordenar por diámetro",
            dondeEsta = "Ordena las filas de menor a mayor DAP; las filas vacías se van al final.",
            comoSeUsa = "Dentro de la ventana de árboles. Sirve para leer la parcela como una distribución y para que un diámetro imposible salte a la vista. Las cabeceras de la tabla no ordenan: este botón es la única forma de ordenarla.",
            cuidado = "No es solo una vista: reescribe las filas, y si después se pulsa Guardar árboles los árboles quedan guardados en ese orden y las filas que estaban en blanco entre medias desaparecen. Lo que no se mezcla es lo que la tabla no enseña -el volumen ya calculado de un árbol importado, su ecuación y de dónde salió-: cada fila se lleva consigo su árbol de origen."
        ),
        Herramienta(
            nombre = "Añadir fila",
            dondeEsta = "Añade una fila vacía al final de la tabla de árboles.",
            comoSeUsa = "En la ventana de árboles. Casi nunca hace falta: al pulsar Intro en la última fila se crea una sola, y al pegar un bloque más largo que la tabla se crean las que hagan falta.",
            cuidado = "Una fila añadida y dejada en blanco no molesta: las filas vacías no se guardan ni cuentan como árbol."
        ),
        Herramienta(
            nombre = "Quitar fila",
            dondeEsta = "Borra las filas marcadas de la tabla de árboles.",
            comoSeUsa = "Marca las filas y pulsa el botón. Si no hay ninguna marcada, avisa y no borra nada.",
            cuidado = "Borra renglones enteros, no vacía celdas: para dejar en blanco lo marcado sin quitar el renglón esta Supr. Y nada de esto toca el inventario hasta que se pulsa Guardar árboles, así que cerrar la ventana sin guardar deshace también el borrado."
        ),
        Herramienta(
            nombre = "Guardar árboles",
            dondeEsta = "Cierra la ventana de árboles escribiendo lo tecleado en la parcela.",
            comoSeUsa = "Es el botón que confirma la ventana. Antes de escribir nada revisa las filas y avisa de las que no se pueden guardar.",
            cuidado = "Las filas sin especie o sin diámetro no se guardan. No se descartan en silencio: dice cuántas son y con que número de fila, y pregunta si se guardan las otras igualmente. Merece la pena leer esa lista, porque ahí es donde se pierde media tarde de campo sin enterarse hasta el informe.",
            comandosRelacionados = listOf("circular.arboles")
        ),
        Herramienta(
            nombre = "Duplicar parcela",
            dondeEsta = "Crea otra parcela con la cabecera de la abierta y un número nuevo.",
            comoSeUsa = "Con la parcela abierta, desde su barra o desde el menú del botón derecho. La copia queda abierta y seleccionada para ponerle lo suyo.",
            cuidado = "Copia el estrato y las observaciones; no copia los árboles NI el centro. Duplicar mediciones inventariaría trabajo que nadie hizo, y duplicar el centro pondría dos parcelas en el mismo punto del plano.",
            comandosRelacionados = listOf("circular.parcela_crear")
        ),
        Herramienta(
            nombre = "Borrar parcela",
            dondeEsta = "Quita la parcela del inventario.",
            comoSeUsa = "Con la parcela abierta, o desde el menú del botón derecho sobre ella en la lista. Pregunta antes y dice cuántos árboles tiene.",
            cuidado = "Se lleva sus árboles por delante. Las demás parcelas conservan su número: no se renumeran, y eso es lo correcto porque ese número es el que está escrito en la boleta de campo. Para vaciar una parcela sin borrarla -una que hay que recapturar- se entra en Anotar árboles y se quitan las filas, o se usa circular.arboles_borrar.",
            comandosRelacionados = listOf("circular.parcela_borrar", "circular.arboles_borrar")
        ),
        Herramienta(
            nombre = "Importar parcelas",
            dondeEsta = "El botón previsto para leer un archivo de campo con sus árboles.",
            comoSeUsa = "Hoy avisa de que la importación de parcelas circulares todavía no esta disponible en el escritorio, y dice por donde entrar mientras tanto.",
            cuidado = "El botón esta y no importa nada, así que no se pierde tiempo buscando el archivo: los árboles se pegan desde Excel dentro de la ventana Anotar árboles de cada parcela, o se cargan por columnas desde un guion con circular.arboles_cargar, que acepta listas paralelas de especie, dap, altura y edad.",
            comandosRelacionados = listOf("circular.arboles_cargar")
        ),
        Herramienta(
            nombre = "Calcular inventario",
            dondeEsta = "Ejecuta el motor y abre el informe completo del inventario.",
            comoSeUsa = "Con el inventario abierto. Si falta algo no calcula: sale la lista de lo que falta, escrita por su nombre y no como un código de error.",
            cuidado = "Lo que más frena aquí son los estratos: con dos o más hace falta la superficie en hectáreas de cada uno, y además no se admite que unas parcelas tengan estrato y otras lo tengan vacío. Y que el cálculo salga no quiere decir que los números se sostengan: arriba del informe esta la sección Revisa esto antes de usar los números, donde aparecen el estrato de una sola parcela -que da media pero no varianza-, las parcelas sin ningún árbol y los árboles que se quedaron sin volumen, cada uno con su motivo.",
            comandosRelacionados = listOf("circular.calcular", "circular.revisar", "circular.avisos")
        ),
        Herramienta(
            nombre = "Volver al inventario",
            dondeEsta = "Cierra el informe y vuelve al resumen del inventario.",
            comoSeUsa = "Está en la barra del informe, junto a Recalcular, Descargar PDF y Descargar Excel.",
            cuidado = "No tira el resultado: al volver a entrar en el informe sigue el último cálculo, que es lo que permite descargar el PDF sin recalcular. Por eso mismo ese informe puede estar viejo si entre medias se toco un dato."
        ),
        Herramienta(
            nombre = "Recalcular",
            dondeEsta = "Vuelve a calcular con los datos de ahora, sin salir del informe.",
            comoSeUsa = "En la barra del informe. Se pulsa después de corregir cualquier cosa: un árbol, un centro, la superficie de un estrato o la confianza.",
            cuidado = "El informe en pantalla es la foto del momento en que se calculó: si se corrige un árbol o se añade una parcela, lo que se sigue viendo es lo anterior hasta que se pulsa aquí. Es el error más fácil de cometer y el más difícil de detectar, porque un informe viejo tiene exactamente el mismo aspecto que uno recien hecho.",
            comandosRelacionados = listOf(
                "circular.calcular", "circular.precision", "circular.estratos", "circular.ponderado",
                "circular.especies", "circular.diversidad", "circular.clases", "circular.resultado_parcelas",
            )
        ),
        Herramienta(
            nombre = "Descargar PDF",
            dondeEsta = "Guarda el informe completo en un documento con formato APA, que es lo que se firma y se entrega.",
            comoSeUsa = "Desde la barra del informe. Propone un nombre de archivo con el nombre del inventario y la fecha de hoy, recuerda la última carpeta usada y ofrece abrirlo al terminar.",
            cuidado = "Hay que haber calculado antes; si no, avisa de que se calcule primero. El PDF si describe la parcela como circular y con su radio, porque la forma se le dice al documento desde el módulo: al motor solo le viaja la superficie. El informe en pantalla, en cambio, comparte tabla con parcelas cuadradas y por eso enseña una fila Lado de la parcela, que es el lado del cuadrado de la misma superficie y no el radio.",
            comandosRelacionados = listOf("circular.pdf")
        ),
        Herramienta(
            nombre = "Descargar Excel",
            dondeEsta = "Todas las tablas del resultado, cada una en su hoja, con los números como números y no como texto.",
            comoSeUsa = "Desde la barra del informe. Escribe las hojas Resultado por parcela, Precisión, Especies e IVI, Clases diamétricas, Parcelas y Árboles.",
            cuidado = "Las hojas Estratos y Estimación ponderada solo salen cuando hay estratos de verdad, y la hoja Advertencias solo cuando hay algo que revisar: una hoja de estratos con un renglón es el aparato de la ponderación sin nada que ponderar. La hoja Parcelas es la que lleva los centros -latitud, longitud, zona, hemisferio, este y norte- y es hoy la via para llevar el trabajo a un plano.",
            comandosRelacionados = listOf("circular.excel")
        ),
        Herramienta(
            nombre = "Borrar inventario",
            dondeEsta = "Borra el inventario entero, con sus parcelas y sus árboles.",
            comoSeUsa = "Desde el menú del botón derecho sobre el inventario en la lista. Antes de confirmar dice cuántas parcelas y cuántos árboles se van con él.",
            cuidado = "No se puede deshacer y no vuelve a preguntar. Al terminar se abre el siguiente inventario de la lista, así que la pantalla no se queda como estaba: conviene mirar cual quedo abierto antes de seguir tocando botones.",
            comandosRelacionados = listOf("circular.borrar")
        ),
    ),
    limitaciones =
        "No importa archivos de campo todavía: el botón Importar parcelas lo avisa, y los " +
        "árboles entran pegandolos desde Excel en Anotar árboles o cargandolos por columnas " +
        "desde un guion. No dibuja las parcelas en un mapa ni escribe un archivo para un " +
        "programa de SIG: lo que entrega son los centros en tabla, en la hoja Parcelas del " +
        "Excel y con la orden circular.parcelas. No admite radios distintos dentro del mismo " +
        "inventario, ni subparcelas ni parcelas anidadas: la unidad de medida y de frecuencia " +
        "es la parcela entera. No hay parcelas en borrador, toda parcela creada cuenta como " +
        "medida. No se eligen ni se editan ecuaciones de volumen desde aquí: los árboles que se " +
        "quedan sin volumen se nombran en los avisos del informe, agrupados por causa. Y no " +
        "inventa alturas: los árboles sin altura sacan su volumen de la relación " +
        "altura-diámetro del inventario, y si alguno se queda sin volumen resuelto el informe " +
        "no da estadística de volumen, para no enseñar una media calculada sobre parcelas " +
        "incompletas.",
    erroresComunes = listOf(
        "Recortar los decimales del centro. Se guarda con seis a propósito: a tres se pierden unos cien metros, casi nueve veces el radio de una parcela de 11,28 m. Con esa coordenada no se vuelve a la parcela, se replantea otra distinta.",
        "Leer la Lectura UTM como si la letra fuera el hemisferio. 16P es la zona con su banda de latitud; el hemisferio es la N o la S de la fila Zona y hemisferio. Son dos convenios distintos, y puestos uno al lado del otro parecen contradecirse.",
        "Media coordenada no vale. Con la latitud escrita y la longitud vacía no deja aceptar la ficha. Si la parcela no tiene centro tomado se dejan las dos casillas vacías y queda marcada como sin centro, que es una información y no un fallo.",
        "Calcular sin centros sale bien, y eso engaña. El resumen avisa de cuántas parcelas se quedaron sin centro, pero el cálculo se hace igual y el informe no cojea: lo que se pierde no se nota hasta el año siguiente, cuando hay que volver a la parcela y nadie sabe dónde estaba.",
        "Esperar que Duplicar parcela ahorre la medición. Copia la cabecera, no los árboles, y tampoco el centro. Nueva parcela hereda el estrato de la anterior y tampoco hereda el centro.",
        "Buscar el radio en la ficha de la parcela. No está ahí: el tamaño es del inventario entero y se cambia en Datos del inventario. Cambiarlo con parcelas ya medidas recalcula el inventario entero con el factor de expansión nuevo.",
        "Poner estratos y no poner sus superficies. Se pondera por superficie y no por número de parcelas, así que sin las hectáreas de cada estrato no hay media ponderada, ni error, ni total del rodal. Y un estrato con una sola parcela aporta su media pero cero varianza: el error sale por debajo del real, y el informe lo dice en los avisos en vez de callarlo.",
        "Dejar los estratos a medias. Si unas parcelas tienen estrato y otras lo tienen vacío, el cálculo se para: o se les pone el suyo a todas, o se les quita a todas.",
        "Dejar creada una parcela que todavía no se ha capturado. Cuenta como una parcela medida con cero árboles: baja la media y suma a n, con lo que el error sale menor que el real. El aviso las nombra una por una para poder confirmarlas o borrarlas.",
        "Decir que si a las filas incompletas sin leerlas. Al guardar los árboles, las filas sin especie o sin diámetro no se guardan; la ventana dice cuántas son y con que número, y esa lista es la única oportunidad de recuperarlas.",
        "Escribir cero en la altura del árbol que no se midió. Se deja vacía: el cero se confunde con una medición, y desde un guion se rechaza directamente.",
        "Llamar dos veces a circular.arboles_cargar creyendo que suma. Reemplaza por defecto los árboles de esa parcela, así que la segunda llamada borra lo que hizo la primera. Para añadir hay que pasar reemplazar igual a falso.",
        "Pasar el centro de las dos maneras a la vez. La orden circular.centro acepta latitud y longitud, o este, norte y zona, pero no las dos cosas: si llegan las dos y no coinciden, no hay forma de saber cuál es la buena. En UTM la zona es obligatoria, porque un par de coordenadas sin zona cae en sesenta sitios distintos del mundo.",
        "Leer la fila Lado de la parcela del informe en pantalla como si fuera el radio. El motor es el mismo que el de parcelas cuadradas y allí la parcela es solo su superficie, así que esa fila enseña el lado del cuadrado equivalente. El radio está en el resumen del inventario, en la ficha y en el PDF.",
        "Creer que el informe abierto se pone al día solo. No se actualiza: después de corregir cualquier dato hay que pulsar Recalcular, y el PDF sale de lo que hay en pantalla.",
    ),
    palabrasClave = listOf(
        "circular", "circulares", "parcela circular", "parcelas circulares", "radio", "centro",
        "centro de parcela", "estaca", "estaqueado", "replanteo", "cinta",
        "coordenada", "coordenadas", "geografica", "latitud", "longitud", "utm",
        "zona utm", "hemisferio", "este", "norte", "gps", "wgs84", "datum", "georreferenciar",
        "plano", "remedicion",
        "multiespecie", "multiple", "latifoliado", "bosque natural", "diversidad", "shannon",
        "simpson", "pielou", "ivi", "índice de valor de importancia", "abundancia", "frecuencia",
        "dominancia", "clases diamétricas", "dap", "área basal", "densidad", "volumen",
        "factor de expansión", "estrato", "estratos", "estratificado", "ponderado",
        "muestreo", "error de muestreo", "confianza", "student", "árbol por árbol", "inventario",
    ),
)

/** Las herramientas de esta página nombran sus campos a su manera. */
private fun Herramienta(
    nombre: String,
    comandosRelacionados: List<String> = emptyList(),
    dondeEsta: String,
    comoSeUsa: String,
    cuidado: String = "",
) = Herramienta(nombre = nombre, paraQue = dondeEsta, comoSeUsa = comoSeUsa, ojo = cuidado, ordenes = comandosRelacionados)

/** La página nombra sus apartados a su manera. */
private fun PaginaDeModulo(
    id: String,
    nombre: String,
    herramientas: List<Herramienta>,
    resumen: String,
    cuandoSirve: String,
    pasoAPaso: List<String>,
    limitaciones: String,
    erroresComunes: List<String>,
    palabrasClave: List<String> = emptyList(),
) = PaginaDeModulo(
    id = id, titulo = nombre, objetivo = resumen, cuandoUsarlo = cuandoSirve, flujo = pasoAPaso,
    herramientas = herramientas, loQueNoHace = limitaciones, trampas = erroresComunes, palabras = palabrasClave,
)
