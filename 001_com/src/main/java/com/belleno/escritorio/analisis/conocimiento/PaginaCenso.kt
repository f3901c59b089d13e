package com.belleno.escritorio.analisis.conocimiento

/** Página de conocimiento del módulo de inventario por censo. */
fun paginaDeCenso() = PaginaDeModulo(
    codigo = "censo",
    nombre = "Inventario por censo",
    finalidad =
        "Calcular el inventario de un aprovechamiento en el que se midieron TODOS los árboles " +
        "aprovechables, uno por uno, y no una muestra. Se trabaja por unidades de corta, cada una " +
        "con su superficie, y sale lo que se lleva al expediente: volumen total y neto, reparto por " +
        "unidad, por clase comercial, por rangos de diámetro y por especie, la tabla de la unidad por " +
        "clases diamétricas de 2 cm, y el informe en PDF y en Excel. Como se recorrió el monte entero " +
        "no hay error de muestreo que calcular: no hay una muestra de la que estimar, hay la cuenta de " +
        "lo que se midió. La única parte estimada es la altura de los árboles a los que no se les midió, " +
        "y el módulo dice en cada pantalla cuántos son, de donde sale su altura y cuánto puede moverse " +
        "el volumen por ellos.",
    cuandoUsarlo =
        "Cuando se recorrió la unidad entera y hay un renglón por árbol: es el inventario de un plan de " +
        "manejo y lo que llega en la hoja de Excel de la brigada. Los otros tres modos de inventariar " +
        "-premuestreo, parcelas cuadradas y parcelas circulares- levantan unas cuantas parcelas y estiman " +
        "el rodal a partir de ellas, con su error de muestreo y su intervalo de confianza; aquí no hay " +
        "nada de eso porque no hay muestra. La regla practica para elegir es el archivo de campo: si trae " +
        "parcelas, con su tamaño y su ubicación, el trabajo es de los módulos de parcelas; si trae árboles " +
        "sueltos con especie y diámetro, es de este. Y si lo que hay son unos cuántos árboles levantados " +
        "para decidir cuántas parcelas hacen falta después, eso es premuestreo y tampoco es esto.",
    pasos = listOf(
        "Pulsa Nuevo inventario, en el pie del navegador de la izquierda. La ficha se pide ANTES de crear " +
            "nada, así que cancelarla no deja un inventario vacío en la lista. En ella van el nombre del " +
            "trabajo, la ecuación de volumen, la curva de altura, el DAP mínimo de la tabla, el defecto " +
            "general, los dos rangos de diámetro del informe y los datos del levantamiento -sitio, " +
            "municipio, técnico y fecha-. Se acepta con Crear inventario, y el inventario nace con una " +
            "unidad llamada Unidad 1.",
        "Crea las demás unidades de corta con Nueva unidad y ponle a cada una su superficie en hectáreas. " +
            "Si el trabajo entero es una sola unidad, con la que ya trae basta. La superficie es de la " +
            "unidad y no del inventario: es lo que convierte el recuento en valores por hectárea.",
        "Mete los árboles. Importar árboles lee el archivo de campo en xlsx, csv, txt o dbf y reconoce " +
            "las cabeceras en cualquier orden; Anotar árboles abre la tabla de la unidad para teclearlos o " +
            "pegarlos desde Excel. Las dos cosas se pueden combinar en la misma unidad.",
        "Lee la pantalla del inventario antes de calcular. Ahí están los indicadores -Unidades, Árboles " +
            "medidos, Superficie y Con altura medida-, la ecuación en uso con el nombre de la curva, los " +
            "avisos de lo que hay que saber para leer el resultado, la tabla de unidades, la de especies " +
            "medidas y, al final, la sección Falta para poder calcular con lo que de verdad impide dar un " +
            "número.",
        "Abre Curva de altura y mira dos secciones: La curva que se está aplicando, que dice cuál manda " +
            "y con qué coeficientes, y De donde salen los datos, que dice hasta donde llegan las alturas " +
            "medidas. Si hay tramos de diámetro sin ninguna altura medida, ahí la curva no interpola, " +
            "extrapola, y esos son justo los árboles gruesos que más volumen aportan.",
        "Pulsa Calcular inventario. Si falta algo sale el aviso Falta algo para poder calcular y no se " +
            "calcula nada; si no, aparece el resultado con su barra propia arriba.",
        "En el resultado, lee primero De donde sale el volumen: que ecuación recibió cada especie, cuántas " +
            "alturas son medidas y cuántas de curva, y la sección Cuánto se apoya el volumen en alturas " +
            "estimadas cuando se puede calcular. Es lo que pregunta un revisor y lo que hace defendible la " +
            "cifra de arriba.",
        "Comprueba el reparto: Resultado por unidad, Reparto por clase comercial, Reparto por rangos de " +
            "DAP, Reparto por especie y, al final, la Tabla de la unidad por clases diamétricas de 2 cm, " +
            "que es el producto que se entrega.",
        "Corrige lo que haga falta -un árbol, una superficie, la ficha- y pulsa Recalcular: el resultado " +
            "que se está viendo es la foto del momento en que se calculó y no se refresca solo.",
        "Descargar PDF guarda el informe completo con formato APA y Descargar Excel deja cada tabla en su " +
            "hoja. Las dos salen del último cálculo: no lo repiten solas."
    ),
    herramientas = listOf(
        Herramienta(
            nombre = "Lista de inventarios y unidades",
            que = "La columna de la izquierda, bajo el rótulo INVENTARIO POR CENSO. Es la navegación " +
                "entera del módulo: cada inventario con sus unidades colgando.",
            comoSeUsa = "Selecciona un inventario para ver su resumen, o una unidad para abrirla. El botón " +
                "derecho abre el menú sin moverse de sitio: sobre una unidad da Abrir unidad, Anotar árboles, " +
                "Datos de la unidad, Importar árboles aquí y Borrar unidad; sobre un inventario da Abrir " +
                "inventario, Datos del inventario, Nueva unidad, Importar árboles, Curva de altura, Calcular " +
                "inventario y Borrar inventario.",
            trampas = "Debajo de cada nombre hay un resumen que se lee de un vistazo y que evita la mitad de " +
                "los sustos: el del inventario dice unidades, árboles y hectáreas, y el de cada unidad dice " +
                "árboles y si tiene superficie o pone sin superficie. Una unidad sin árboles se pinta con la " +
                "barra apagada. Si el total de hectáreas no cuadra con el plan de manejo, la unidad que falta " +
                "se ve aquí sin abrir nada.",
            acciones = listOf("censo.listar", "censo.abrir", "censo.unidades")
        ),
        Herramienta(
            nombre = "Buscar",
            que = "Filtra la lista de inventarios del navegador cuando ya hay muchos guardados.",
            comoSeUsa = "Es la casilla de arriba del navegador. Filtra por nombre del inventario, nombre de " +
                "unidad, sitio, municipio, técnico y código de especie, así que se puede buscar por quien " +
                "levanto el trabajo o por una especie que se sabe que está dentro. Mientras hay filtro, los " +
                "inventarios que quedan se despliegan solos para ver sus unidades.",
            trampas = "Filtra la lista, no los datos: lo que no se ve sigue existiendo y sigue contando en " +
                "todo lo demás. Debajo del título se lee cuántos hay visibles de cuántos en total, y esa " +
                "línea es la forma de darse cuenta de que quedo un filtro puesto de antes.",
            acciones = listOf("censo.listar")
        ),
        Herramienta(
            nombre = "Nuevo inventario",
            que = "Crea un inventario por censo y lo deja abierto, con su primera unidad ya hecha.",
            comoSeUsa = "Está en el pie del navegador de la izquierda, en el menú del botón derecho sobre " +
                "el fondo de la lista y también en la pantalla que sale cuando todavía no hay ninguno. Se " +
                "rellena la ficha y se acepta con Crear inventario. El inventario nace con una unidad " +
                "llamada Unidad 1, para que se puedan meter árboles sin más tramite.",
            trampas = "Cancelar la ficha no deja basura en la lista, porque se pide antes de crear nada. Lo " +
                "que si conviene es rellenarla entera de una vez: el DAP mínimo, el defecto y los dos " +
                "rangos vienen con valores de partida -18,0 cm, 0 % y 23,9 y 30,0 cm- y, si no se tocan, " +
                "el inventario calcula igual y nadie avisa de que eran los de fabrica y no los del plan de " +
                "manejo.",
            acciones = listOf("censo.crear", "censo.abrir")
        ),
        Herramienta(
            nombre = "Datos del inventario",
            que = "La ficha donde se decide cómo se calcula todo: ecuación de volumen, curva de altura, " +
                "DAP mínimo de la tabla, defecto general, rangos de diámetro del informe y cabecera del " +
                "levantamiento.",
            comoSeUsa = "Botón de la barra del inventario, y también Datos del inventario en el menú del " +
                "botón derecho sobre el en el navegador. La casilla Cual se usa elige entre cinco formas de " +
                "aplicar la ecuación: cada especie con la suya -automático y recomendado-, la de pino del " +
                "censo, la de una especie del catálogo que se busca con Buscar especie, la cilíndrica con " +
                "factor de forma 0,5, o una fórmula propia escrita en la casilla Fórmula con las variables D " +
                "y H. Debajo hay un recuadro que enseña lo que da esa ecuación para un árbol de 30 cm y 20 m " +
                "y para uno de 50 cm y 25 m.",
            trampas = "Que una fórmula se pueda evaluar no quiere decir que esté bien: multiplicar por 50 " +
                "en vez de por 0,5 se evalúa igual de bien y da cien veces el volumen real. Para eso están " +
                "los dos árboles de prueba, y hay que mirarlos. Además, con una especie detrás la casilla " +
                "Fórmula se apaga a propósito: las ecuaciones del censo tienen DOS tramos -la de pino cambia " +
                "de expresión por encima de 29,9 cm- y en una casilla de texto solo cabría uno, así que " +
                "rehacer un árbol grueso con lo que se viera ahí daría otro número.",
            acciones = listOf("censo.ficha", "censo.editar", "censo.configurar", "censo.ecuaciones")
        ),
        Herramienta(
            nombre = "Buscar especie",
            que = "Elige del catálogo la especie cuya ecuación se va a aplicar a TODO el inventario.",
            comoSeUsa = "Botón de la ficha del inventario. Se enciende solo cuando en Cual se usa esta " +
                "elegida la opción de una especie del catálogo. Abre la ventana Elegir especie, se busca " +
                "por código o por nombre, y al aceptar el programa enseña la ecuación resuelta, sus " +
                "coeficientes y en una línea como la resolvió.",
            trampas = "Lo que se guarda es el CÓDIGO de la especie, no una fórmula copiada, y por eso se " +
                "aplica la ecuación entera con sus dos tramos. Esta opción es para cuando el plan de manejo " +
                "exige una ecuación concreta; en un bosque mixto lo correcto sigue siendo el automático, " +
                "porque aquí todos los árboles, sean lo que sean, reciben la ecuación de esa especie.",
            acciones = listOf("censo.configurar", "censo.ecuaciones")
        ),
        Herramienta(
            nombre = "Nueva unidad",
            que = "Añade una unidad de corta al inventario abierto, con su superficie.",
            comoSeUsa = "Botón de la barra del inventario y opción del menú del botón derecho sobre el " +
                "inventario. Se le pone el nombre del plan de manejo -U-1, Unidad 3, lo que sea- y las " +
                "hectáreas en Superficie (ha), y se acepta con Crear unidad. Mientras se escribe la " +
                "superficie, la ficha dice cuántos árboles por hectárea cuenta cada árbol con ese número, " +
                "que es la forma rápida de cazar una coma mal puesta.",
            trampas = "Sin superficie el inventario se calcula igual y el volumen total es correcto: lo que " +
                "no sale es la densidad, ni el área basal por hectárea, ni el volumen por hectárea, que es " +
                "justo lo que se lleva al plan de manejo. El programa lo dice en vez de dividir entre cero " +
                "en silencio, y en el navegador esa unidad aparece marcada como sin superficie. Dos " +
                "unidades no pueden llamarse igual: en el informe no se distinguirían.",
            acciones = listOf("censo.unidad_crear", "censo.unidades")
        ),
        Herramienta(
            nombre = "Datos de la unidad",
            que = "Cambia el nombre, la superficie y las observaciones de una unidad de corta.",
            comoSeUsa = "Botón de la barra que sale al abrir una unidad, y también opción de su menú del " +
                "botón derecho. Es una ficha corta a propósito: una unidad es su nombre y sus hectáreas.",
            trampas = "La superficie vive aquí y no en el inventario. La del inventario entero es la SUMA " +
                "de las de sus unidades, así que no se escribe en ningún sitio: si el total no cuadra, la " +
                "que falta es la de alguna unidad. Por eso la orden censo.configurar solo acepta area_ha " +
                "cuando el inventario tiene una sola unidad, y con varias se para en vez de repartirla " +
                "entre ellas.",
            acciones = listOf("censo.unidad_editar", "censo.unidades")
        ),
        Herramienta(
            nombre = "Importar árboles",
            que = "Lee un archivo de campo -xlsx, csv, txt o dbf- y mete sus árboles en una unidad.",
            comoSeUsa = "Botón de la barra del inventario y opción de su menú del botón derecho. Si hay " +
                "varias unidades pregunta en la ventana Elegir unidad a cual van los árboles antes de abrir " +
                "el archivo; con una sola no pregunta, porque no hay nada que elegir. El reconocimiento de " +
                "columnas es el mismo de la aplicación de campo: acepta las cabeceras en cualquier orden y " +
                "no exige que estén en la primera fila. Al terminar dice cuántos árboles entraron y en que " +
                "unidad.",
            trampas = "Los árboles se AÑADEN a los que ya había; no sustituyen nada, y el propio aviso del " +
                "final lo dice. Está hecho así porque lo normal es que el trabajo llegue partido en dos " +
                "brigadas, pero significa que importar dos veces el mismo archivo duplica el inventario " +
                "entero sin dar ningún error. Si hay que reemplazar, primero se vacía: la unidad, borrando " +
                "sus filas en Anotar árboles; el inventario completo, con censo.limpiar. Y la pregunta de a " +
                "qué unidad van hay que leerla: meter media brigada en la unidad equivocada no da ningún " +
                "fallo y se descubre al repartir el volumen.",
            acciones = listOf("censo.importar", "censo.limpiar")
        ),
        Herramienta(
            nombre = "Importar aquí",
            que = "Lo mismo que Importar árboles, pero sin preguntar: entra en la unidad abierta.",
            comoSeUsa = "Botón de la barra de la unidad. En el menú del botón derecho sobre una unidad, la " +
                "misma acción se llama Importar árboles aquí. Se usa cuando ya se está trabajando dentro de " +
                "una unidad concreta y se sabe que el archivo es suyo.",
            trampas = "Justo porque no pregunta, aquí el error de unidad es más fácil: comprueba en la " +
                "cabecera que la unidad abierta es la del archivo antes de elegirlo. Igual que en el otro, " +
                "los árboles se añaden a los que ya hubiera.",
            acciones = listOf("censo.importar")
        ),
        Herramienta(
            nombre = "Anotar árboles",
            que = "La tabla de captura de la unidad: un renglón por árbol, con N, Especie, DAP (cm), " +
                "Altura (m), Clase, Defecto (%) y Observación.",
            comoSeUsa = "Botón de la barra de la unidad y opción de su menú del botón derecho. Se " +
                "comporta como una hoja de cálculo: escribir empieza a editar sin doble clic, Intro baja de " +
                "fila y Mayúsculas+Intro sube, Supr vacía lo marcado, Ctrl+C y Ctrl+V copian y pegan bloques " +
                "enteros con tabuladores como Excel, Ctrl+D rellena hacia abajo y Ctrl+Z y Ctrl+Y deshacen y " +
                "rehacen el bloque entero. Al llegar al último renglón se añade otro solo, y Añadir fila " +
                "añade uno a mano. Abajo hay un resumen en vivo -árboles válidos, especies, área basal y " +
                "densidad- que se mueve mientras se escribe. Se cierra con Guardar árboles.",
            trampas = "Esta ventana SUSTITUYE todos los árboles de esa unidad por lo que tenga la tabla al " +
                "guardar; los de las demás unidades no se tocan. Tres cosas más: una fila sin especie o sin " +
                "diámetro no se guarda -antes de cerrar se dice cuántas son y cuales, y se puede volver " +
                "atrás-; una altura en blanco no es lo mismo que un cero, porque en blanco significa que no " +
                "se midió y la completa la curva mientras que un cero sería una altura medida de cero " +
                "metros; y en la columna Especie hace falta doble clic para abrir el buscador del catálogo, " +
                "aunque escribir el código directamente funciona siempre.",
            acciones = listOf("censo.arboles", "censo.arboles_cargar", "censo.limpiar")
        ),
        Herramienta(
            nombre = "Catálogo de especies",
            que = "Pone el código de una especie del catálogo en las filas marcadas de la tabla.",
            comoSeUsa = "Botón de la ventana de árboles. Se marcan antes las filas -se puede marcar un " +
                "bloque entero-, se pulsa, se busca la especie en la ventana Elegir especie y su código se " +
                "escribe en todas ellas.",
            trampas = "Si no hay ninguna fila marcada avisa y no hace nada, que es lo que parece un fallo " +
                "la primera vez. Importa acertar con el código: de el sale la ecuación de volumen cuando el " +
                "inventario está en automático, y una especie que el programa no reconoce de ninguna forma " +
                "recibe la de latifoliada como respaldo. El volumen sale igual, así que el único sitio donde " +
                "eso se ve es el aviso del informe.",
            acciones = listOf("censo.ecuaciones")
        ),
        Herramienta(
            nombre = "Renumerar",
            que = "Pone 1, 2, 3 a los árboles de la tabla por el orden en que están ahora.",
            comoSeUsa = "Botón de la ventana de árboles. Solo numera las filas que tienen algo escrito.",
            trampas = "Pisa los números que traía el campo. Si la boleta de marqueo lleva su propia " +
                "numeración -y en un censo con árboles marcados físicamente la lleva-, renumerar rompe la " +
                "correspondencia entre el papel y el archivo, y después no hay forma de volver a atarlos. " +
                "Se usa cuando los números no significan nada fuera del programa."
        ),
        Herramienta(
            nombre = "Ordenar por diámetro",
            que = "Coloca los árboles de menor a mayor diámetro y manda las filas vacías al final.",
            comoSeUsa = "Botón de la ventana de árboles. Sirve para revisar de un vistazo los extremos: el " +
                "árbol de 4 cm que se colo y el de 180 cm que es una coma mal puesta.",
            trampas = "Cambia el orden de las filas, no los números: cada árbol se lleva el suyo consigo, y " +
                "al volver a abrir la tabla los árboles salen otra vez por número. Lo que si cambia las " +
                "cosas es pulsar Renumerar después de ordenar: ahí los números pasan a seguir el orden de " +
                "diámetro, que ya no es el del recorrido de campo."
        ),
        Herramienta(
            nombre = "Quitar fila",
            que = "Borra de la tabla de captura solo las filas marcadas.",
            comoSeUsa = "Botón de la ventana de árboles. Se marcan las filas y se pulsa; si no hay ninguna " +
                "marcada avisa y no borra nada.",
            trampas = "Quitar una fila aquí no borra nada todavía: lo que borra es Guardar árboles, porque " +
                "al guardar la unidad se queda exactamente con lo que hay en la tabla. Cerrar la ventana " +
                "sin guardar deja los árboles como estaban, y esa es la única forma de deshacer un borrado " +
                "de filas una vez pasada la ventana.",
            acciones = listOf("censo.arboles")
        ),
        Herramienta(
            nombre = "Curva de altura",
            que = "La relación diámetro-altura de este inventario: la que completa la altura de los " +
                "árboles a los que no se les midió.",
            comoSeUsa = "Botón de la barra del inventario, opción de su menú del botón derecho y también " +
                "botón de la barra del resultado. La ventana solo explica, no cambia ningún dato, y se " +
                "cierra con Cerrar. Arriba, La curva que se está aplicando dice cuál manda y con qué " +
                "coeficientes. Después: De donde salen los datos, que enseña hasta donde llegan las alturas " +
                "medidas y avisa de los tramos de diámetro sin ninguna; Comparación de los siete modelos, " +
                "con su error fuera de muestra; La curva que se usa, con los pesos del ensamble; y Altura " +
                "que da la curva, una tabla cada 5 cm de diámetro para contrastarla con lo que se ve en el " +
                "monte.",
            trampas = "Casi toda la ventana analiza el ENSAMBLE, que de serie NO es la curva en uso: de " +
                "fabrica se aplica la del censo -se ajustan los siete modelos hipsométricos y manda el de " +
                "mayor correlación-, porque es lo que hace la aplicación de campo y lo que reproducen los " +
                "planes anteriores del mismo predio. Ese análisis está ahí para decidir, no porque sea lo " +
                "aplicado; la sección de arriba es la que dice la verdad. Y la curva no se escribe nunca " +
                "encima de los árboles: las alturas estimadas se calculan al vuelo cada vez, y en la tabla " +
                "de la unidad la columna Origen de la altura dice de cada árbol si es medida, de la curva o " +
                "falta.",
            acciones = listOf("censo.curva", "censo.incertidumbre")
        ),
        Herramienta(
            nombre = "Calcular inventario",
            que = "Calcula el inventario entero y abre el resultado con todas sus tablas.",
            comoSeUsa = "Botón de la barra del inventario y opción de su menú del botón derecho. Si falta " +
                "algo sale el aviso Falta algo para poder calcular y no se calcula: la lista es corta a " +
                "propósito, porque en un censo no hay pesos ni estratos, y lo que de verdad impide dar un " +
                "número es no tener árboles, que ninguno tenga diámetro o que la ecuación escrita a mano no " +
                "se pueda evaluar. El resultado sale por secciones: las cifras principales, De donde sale el " +
                "volumen, Resultado por unidad, Reparto por clase comercial, Reparto por rangos de DAP, " +
                "Reparto por especie y Tabla de la unidad. Cuando se puede calcular la banda aparece además " +
                "Cuánto se apoya el volumen en alturas estimadas.",
            trampas = "El volumen depende de dos cosas que se eligieron en la ficha y que no se ven en " +
                "estas tablas: la ecuación y la curva. Cambiar la curva de la del censo al ensamble da OTRO " +
                "número con los mismos árboles, y es una elección deliberada, no un ajuste fino. Por eso el " +
                "informe pone De donde sale el volumen antes que ningún reparto: un volumen de censo se " +
                "defiende diciendo cuántas alturas se midieron de verdad.",
            acciones = listOf(
                "censo.resumen", "censo.resumen_tabla", "censo.revisar", "censo.por_unidad",
                "censo.por_especie", "censo.por_clase", "censo.bandas_dap", "censo.tabla_unidad"
            )
        ),
        Herramienta(
            nombre = "Recalcular",
            que = "Vuelve a calcular con los datos de ahora, sin salir del resultado.",
            comoSeUsa = "Botón de la barra del resultado. Se usa después de corregir un árbol, cambiar una " +
                "superficie o tocar la ficha.",
            trampas = "El resultado que se está viendo es una foto del momento en que se calculó: no se " +
                "refresca solo cuando cambian los datos por detrás. Si se edito algo y la pantalla sigue " +
                "igual, no es que el cambio no se haya guardado, es que falta pulsar aquí. Lo mismo vale " +
                "para los documentos: Descargar PDF y Descargar Excel salen del último cálculo.",
            acciones = listOf("censo.resumen")
        ),
        Herramienta(
            nombre = "Volver al inventario",
            que = "Cierra el resultado y vuelve al resumen del inventario para seguir corrigiendo.",
            comoSeUsa = "Botón de la barra del resultado, a la izquierda del todo.",
            trampas = "No se pierde nada: el resultado no es un documento que haya que guardar, se vuelve " +
                "a sacar con Calcular inventario cuántas veces haga falta."
        ),
        Herramienta(
            nombre = "Descargar PDF",
            que = "El informe completo del inventario en un documento con formato APA.",
            comoSeUsa = "Botón de la barra del resultado. Propone un nombre de archivo con el del " +
                "inventario y la fecha, y al terminar ofrece abrirlo. El documento va en tres partes " +
                "-resumen, método y resultados- y lleva las ecuaciones escritas con sus coeficientes " +
                "dentro, para que cualquiera pueda rehacer un árbol con una calculadora.",
            trampas = "Hay que calcular antes: sin un cálculo hecho avisa y no genera nada. Y este informe " +
                "NO lleva intervalo de confianza, a propósito: en un censo no hay muestra de la que " +
                "estimar, así que poner uno sería inventarse una incertidumbre que no existe. Lo que si " +
                "lleva, cuando se puede calcular, es cuánto puede moverse el volumen por las alturas que " +
                "nadie midió.",
            acciones = listOf("censo.pdf")
        ),
        Herramienta(
            nombre = "Descargar Excel",
            que = "Todas las tablas del resultado en un libro, cada una en su hoja.",
            comoSeUsa = "Botón de la barra del resultado. El libro lleva las hojas Resumen, Especies, " +
                "Tabla de la unidad y Árboles, y además Unidades cuando el inventario tiene dos o más: con " +
                "una sola, esa hoja repetiría renglón por renglón el resumen.",
            trampas = "Sale del último cálculo, igual que el PDF. La hoja Árboles es la útil para revisar: " +
                "trae un renglón por árbol con su altura, de donde sale esa altura, su clase, su defecto, " +
                "su área basal y su volumen total y neto, que es donde se caza el árbol raro sin tener que " +
                "buscarlo por la pantalla.",
            acciones = listOf("censo.excel")
        ),
        Herramienta(
            nombre = "Publicar en el tablero",
            que = "Sube los volúmenes del censo a tu cuenta para verlos en el tablero web de " +
                "panel-forestal.example.",
            comoSeUsa = "Botón de la barra del resultado, con la sesión de BelleNo iniciada. Se calcula " +
                "el censo y se publica el resultado entero: cada árbol con su volumen total y neto, y los " +
                "repartos por unidad, especie, clase y banda de diámetro. El tablero se abre en " +
                "panel-forestal.example/tablero con la misma cuenta.",
            trampas = "El mapa de calor del tablero necesita coordenadas, y solo las tienen los árboles " +
                "que llegaron del teléfono con GPS o de un archivo con latitud y longitud. El aviso al " +
                "publicar dice cuántos las llevan. Publicar dos veces el mismo censo no lo duplica; " +
                "publicarlo cambiado deja una versión nueva, y el tablero usa la más reciente.",
            acciones = listOf("censo.publicar_tablero")
        ),
        Herramienta(
            nombre = "Borrar unidad",
            que = "Quita una unidad de corta del inventario, con todos sus árboles.",
            comoSeUsa = "Botón de la barra de la unidad y opción de su menú del botón derecho. Antes de " +
                "hacerlo pregunta cuántos árboles se van con ella.",
            trampas = "La última unidad no se puede borrar: sus árboles se quedarían sin sitio. Para " +
                "empezar de cero se borra el inventario entero desde el menú del navegador, o se vacía de " +
                "árboles con censo.limpiar, que conserva las unidades. Y no hay deshacer: los árboles de " +
                "esa unidad se van con ella.",
            acciones = listOf("censo.unidad_borrar", "censo.limpiar")
        ),
        Herramienta(
            nombre = "Borrar inventario",
            que = "Elimina un inventario por censo completo, con sus unidades y sus árboles.",
            comoSeUsa = "Está solo en el menú que sale con el botón derecho sobre el inventario en el " +
                "navegador. Antes de borrar dice cuántas unidades y cuántos árboles se pierden.",
            trampas = "No se puede deshacer, y el aviso lo dice con esas palabras. Los inventarios por " +
                "censo viven en el archivo inventarios-censo.json de la carpeta de datos del programa, no " +
                "en el archivo de Excel del que se importaron: borrar aquí no toca el archivo de campo, " +
                "pero todo lo corregido después de importarlo si se pierde.",
            acciones = listOf("censo.borrar")
        )
    ),
    noHace = "No da error de muestreo, ni intervalo de confianza, ni precisión: no es una carencia, es que no " +
        "hay muestra de la que estimarlos. No mide en el campo ni guarda coordenadas: una unidad de corta " +
        "aquí es un nombre y unas hectáreas, no un polígono. No trocea el fuste en productos ni calcula " +
        "trozas, que eso es otro módulo del programa. No deja configurar el intervalo de las clases " +
        "diamétricas de la tabla de la unidad: son de 2 cm porque es el intervalo con el que se hicieron " +
        "los planes anteriores del mismo predio, y cambiarlo daría una tabla que no cuadra con ellos. No " +
        "escribe las alturas estimadas encima de los árboles, así que lo medido y lo calculado nunca se " +
        "confunden. Y no corrige datos malos: una especie mal codificada o un diámetro con la coma corrida " +
        "se calculan tan bien como los buenos.",
    notas = listOf(
        "La trampa mayor del módulo son las ALTURAS. En campo se mide el diámetro de todos y la altura " +
            "de una parte; el resto salen de la curva del propio inventario, así que el volumen se apoya " +
            "en un modelo en la proporción que diga la sección De donde sale el volumen. No es un problema " +
            "-un censo se hace así- pero hay que saber el número: un inventario en el que casi todas las " +
            "alturas salen de la curva y otro en el que casi todas se midieron no se defienden igual. " +
            "Medir más alturas, sobre todo en los diámetros que no tienen ninguna, estrecha la cifra más " +
            "que cualquier cambio de ecuación.",
        "Hay DOS curvas y dan números distintos. De serie manda la del censo: se ajustan los siete " +
            "modelos hipsométricos y se aplica el de mayor correlación, que es lo que hace la aplicación " +
            "de campo y lo que reproducen los planes anteriores. La otra, el ensamble validado fuera de " +
            "muestra, predice mejor -esa es toda su razón de ser- pero da otro volumen con los mismos " +
            "árboles. Se cambia en la casilla Curva de Datos del inventario y se elige a propósito, porque " +
            "un número que no cuadra con el del expediente anterior hay que poder explicarlo.",
        "Con menos de cinco árboles con altura medida no hay curva que ajustar, y entonces los árboles " +
            "sin altura se quedan FUERA del volumen. El resultado sale igual, solo que es el volumen de " +
            "los otros: está por debajo del real. El informe lo avisa y dice cuántos son, en vez de " +
            "presentar la cifra como si estuviera completa, pero es un aviso que hay que leer.",
        "Cada unidad usa SU curva, no una común. Si la unidad tiene cinco alturas o más se le ajusta la " +
            "suya; si tiene pocas se toma la común del inventario y se le sube o se le baja el nivel con " +
            "las que tiene; si no tiene ninguna, la común tal cual. Una unidad de corta es otro sitio y " +
            "otra calidad de estación, y meter esa diferencia dentro del error de una curva única se la " +
            "reparte a todos por igual. Con el ensamble esto no pasa: ahí hay una sola curva para todo el " +
            "inventario, porque el ensamble se valida sobre el conjunto. Cuando hay dos o más unidades, el " +
            "resultado publica una tabla con las alturas medidas de cada una y la curva que le toco.",
        "Las CLASES COMERCIALES y los RANGOS DE DIÁMETRO son dos cosas distintas, y el resultado enseña " +
            "las dos tablas juntas justo para que se vea que no coinciden. La clase 1 es el árbol de gran " +
            "diámetro, DAP de 60 cm o más; la clase 2 es el árbol con defectos -ápice quebrado, " +
            "bifurcaciones, fuste torcido- y aparece en cualquier diámetro; la clase 3 es la masa normal, " +
            "de 10 a 59 cm. No es un rango ascendente: la clase 1 es la de los más gruesos. Los dos " +
            "números que se ponen en la ficha, Primer rango hasta (cm) y Último rango desde (cm), NO " +
            "clasifican árboles: parten el volumen por diámetro en el informe. Es normal tener decenas de " +
            "árboles en el rango más fino y cero de clase I.",
        "Esos dos números crean cinco rangos, y dos de ellos son de una sola décima de centímetro, " +
            "pegados a cada borde: uno justo por encima del primero y otro justo por debajo del último. " +
            "Como el DAP se anota en centímetros enteros, ahí se acumulan los árboles que caen sobre el " +
            "límite, y el informe lo dice: un centímetro de diferencia al medir le cambia el rango a un " +
            "árbol. Si los dos números se cruzan -el primero mayor o igual que el segundo- la ficha no " +
            "deja guardar, porque no quedaría hueco para el rango de en medio.",
        "La clase que trae anotada el archivo de campo manda; solo cuando falta se deduce del diámetro, " +
            "y entonces NUNCA sale clase 2, porque un defecto no se ve en el DAP. Si unos árboles la traen " +
            "y otros no, en el mismo inventario conviven dos criterios y el informe lo dice con el " +
            "recuento de cada uno. Un censo cargado sin clases no puede tener ni un árbol de clase 2, y su " +
            "volumen neto sale por encima del real sin que nada avise.",
        "En los árboles de CLASE II la altura que se captura en campo es la APROVECHABLE, no la total. " +
            "Por eso su altura total sale igualmente de la curva aunque tengan altura anotada, y lo que " +
            "queda por encima se descuenta del neto. También por eso quedan fuera del ajuste de la curva: " +
            "meterlos la torceria hacia abajo justo en los árboles dañados. Ver una altura en la tabla de " +
            "captura y otra distinta en el resultado no es un fallo del programa.",
        "El DEFECTO GENERAL del inventario no rellena huecos. No es el defecto del árbol que no trae el " +
            "suyo: se SUMA al defecto promedio de cada clase diamétrica de clase III, que es como lo " +
            "aplica el censo y como están hechos los planes anteriores. Por eso el neto del conjunto no " +
            "es la suma de los netos de cada árbol, y por eso subir el defecto general no cambia nada en " +
            "las clases I y II, donde lo que se descuenta es el defecto de cada árbol y, en la clase II, " +
            "lo que queda sobre la altura aprovechable.",
        "La columna de volumen neto del Reparto por rangos de DAP no suma el neto del inventario, y no " +
            "es un descuadre: el descuento de clase III se promedia por clase diamétrica de 2 cm, y esas " +
            "clases cruzan los bordes de los rangos. El informe publica la diferencia en vez de meterla en " +
            "la última casilla para que la columna cierre. La cifra que vale es el neto del inventario.",
        "El DAP mínimo de la ficha no descarta árboles del inventario. Solo los deja fuera de la Tabla " +
            "de la unidad, que es donde se reparte lo aprovechable por clase diamétrica; el recuento, el " +
            "área basal y el volumen totales los siguen contando, y el informe dice cuántos se quedaron " +
            "fuera. Si la tabla sale vacía o con menos árboles de los esperados, ese número es el primero " +
            "que hay que mirar.",
        "En automático, cada especie recibe su ecuación; una que el programa no reconozca de ninguna " +
            "forma recibe la de latifoliada como respaldo y el informe la declara por su código. Aplicar " +
            "una sola ecuación a todo un bosque mixto es el error grande y silencioso de este módulo: la " +
            "cilíndrica subestima un pino y la de pino sobreestima una caoba, y la pantalla se ve igual de " +
            "bien en los dos casos. Una ecuación única solo es correcta si la unidad es de una sola " +
            "especie o de un solo grupo.",
        "Un árbol puede tener altura y quedarse igualmente fuera del volumen: en diámetros muy finos la " +
            "ecuación devuelve un valor negativo porque se está aplicando fuera del rango para el que se " +
            "ajustó. El informe lo dice aparte de los que no tienen altura, y a propósito: mandar al " +
            "técnico a buscar un dato que ya tiene es peor que no decir nada. Lo que hay que revisar ahí " +
            "es la ecuación, no el campo.",
        "Importar añade, la ventana de captura sustituye. Importar dos veces el mismo archivo duplica el " +
            "inventario sin dar ningún error; en cambio Anotar árboles reemplaza todos los árboles de esa " +
            "unidad por lo que tenga la tabla al guardar. Y desde un guion, censo.arboles_cargar borra por " +
            "defecto los árboles que ya tenía la unidad: hay que pasarle reemplazar=false para conservarlos.",
        "El resultado no se refresca solo. Es la foto del momento en que se pulso Calcular inventario, y " +
            "el PDF y el Excel salen de ese mismo cálculo. Después de corregir cualquier cosa hay que " +
            "pulsar Recalcular antes de descargar nada."
    ),
    buscar = listOf(
        "censo", "inventario por censo", "todos los árboles", "árbol por árbol",
        "arboles", "unidad de corta", "unidades", "rodal", "rodales",
        "plan de manejo", "marqueo", "aprovechamiento", "corta",
        "curva de altura", "diámetro altura", "hipsometrico", "altura estimada",
        "clase comercial", "clases diamétricas", "tabla de rodal", "tabla de la unidad",
        "rangos de dap", "dap mínimo", "defecto", "volumen neto",
        "ecuación de volumen", "especie", "importar", "excel", "dbf"
    )
)

/** Las herramientas de esta página nombran sus campos a su manera. */
private fun Herramienta(
    nombre: String,
    acciones: List<String> = emptyList(),
    que: String,
    comoSeUsa: String,
    trampas: String = "",
) = Herramienta(nombre = nombre, paraQue = que, comoSeUsa = comoSeUsa, ojo = trampas, ordenes = acciones)

/** La página nombra sus apartados a su manera. */
private fun PaginaDeModulo(
    codigo: String,
    nombre: String,
    herramientas: List<Herramienta>,
    finalidad: String,
    cuandoUsarlo: String,
    pasos: List<String>,
    noHace: String,
    notas: List<String>,
    buscar: List<String> = emptyList(),
) = PaginaDeModulo(
    id = codigo, titulo = nombre, objetivo = finalidad, cuandoUsarlo = cuandoUsarlo, flujo = pasos,
    herramientas = herramientas, loQueNoHace = noHace, trampas = notas, palabras = buscar,
)
