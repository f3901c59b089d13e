/*
 * Defines the help pages for six general parts of the desktop program: home, the species
 * catalogue, standalone tools, the consoles, the about screen and the settings. Each public
 * function returns a newly built PaginaDeModulo made only of constant text, so there is no shared
 * state and the functions can be called in any order. Each page is built through the file-private
 * PaginaDeModulo helper at the end of the file, which accepts Spanish section names and passes
 * them on under the real field names. Tools go through the file-private Herramienta helper in the
 * same way, except where a call cannot match that helper.
 */
package com.belleno.escritorio.analisis.conocimiento

/**
 * Builds the home page. Its two tools both pass paraNoSeLeEntiende, so both calls resolve to this
 * file's private Herramienta helper, and that text ends up in the ojo field. The ordenes entries
 * are plain command identifiers such as "programa.abrir_modulo". Nothing in this file checks them
 * against any list, so a misspelt identifier is stored unchanged. The id "inicio" is distinct from
 * the other five ids in this file. The terminos list may contain phrases of more than one word,
 * such as "donde seguir", and they are passed through to palabras unchanged.
 */
fun paginaDeInicio(): PaginaDeModulo = PaginaDeModulo(
    id = "inicio",
    titulo = "Inicio",
    que = "La pantalla con la que arranca el programa. Ensena el " +
        "estado del trabajo -cuantos inventarios por censo hay " +
        "guardados, cuantos arboles y cuantas especies tiene el que " +
        "esta abierto, y cuantas especies trae el catalogo- y unos " +
        "accesos directos a los modulos de analisis, con una frase " +
        "que explica para que sirve cada uno.",
    paraQue = "Al abrir el programa, para ver de un vistazo donde " +
        "quedo el trabajo, y cuando no sepas en que modulo se hace " +
        "lo que quieres hacer: los accesos de \"Por donde seguir\" " +
        "describen cada modulo en una linea y llevan a el.",
    comoFunciona = listOf(
        "Mira el bloque \"Estado actual\": dice cuanto trabajo hay " +
            "guardado y que tiene el inventario abierto.",
        "Elige en \"Por donde seguir\" el modulo que te toca, o usa " +
            "la barra lateral de la izquierda.",
        "El programa recuerda en que modulo estabas y vuelve a el la " +
            "proxima vez que lo abras.",
    ),
    herramientas = listOf(
        Herramienta(
            nombre = "Estado actual",
            paraQue = "Las cifras del trabajo guardado y del inventario " +
                "que esta abierto.",
            comoSeUsa = "Se actualiza solo cada vez que se vuelve a " +
                "Inicio. No hay nada que pulsar.",
            paraNoSeLeEntiende = "El catalogo de especies se carga en " +
                "segundo plano al arrancar, asi que los primeros " +
                "segundos puede poner \"cargando...\" en vez de un " +
                "numero. No es un fallo.",
            ordenes = listOf("programa.version", "programa.modulos"),
        ),
        Herramienta(
            nombre = "Por donde seguir",
            paraQue = "Accesos a los modulos de analisis, cada uno con " +
                "una linea que dice para que sirve.",
            comoSeUsa = "Pincha el que necesites y el programa cambia " +
                "de modulo.",
            paraNoSeLeEntiende = "Es un atajo, no un menu completo: la " +
                "lista entera de modulos esta siempre en la barra " +
                "lateral, agrupada por Proyecto, Analisis, Control y " +
                "Utilidades.",
            ordenes = listOf("programa.abrir_modulo"),
        ),
    ),
    errores = listOf(
        "Buscar aqui el resumen de un inventario. Las cifras de " +
            "Inicio cuentan cuantas cosas hay, no cuanto volumen " +
            "tienen; el resumen esta en el informe de cada modulo.",
        "Creer que \"Arboles del abierto\" cuenta todos los arboles " +
            "del programa. Cuenta los del inventario por censo que " +
            "este abierto en ese momento.",
    ),
    queNoHace = "No calcula, no captura y no guarda nada: solo " +
        "informa y lleva a otro sitio. Los numeros que ensena son " +
        "recuentos de lo que hay guardado, no resultados de ningun " +
        "inventario.",
    terminos = listOf(
        "inicio", "principal", "estado", "empezar", "arranque",
        "accesos", "donde seguir",
    ),
)
/**
 * Builds the species catalogue page. It has three tools, and each names two command identifiers.
 * "especie.volumen" also appears under the calculator tool on the tools page, so renaming that
 * command means editing both pages. As on every page here, que, paraQue, comoFunciona, errores,
 * queNoHace and terminos are renamed by the private helper to objetivo, cuandoUsarlo, flujo,
 * trampas, loQueNoHace and palabras. Because of that renaming, a new section added to a page must
 * use the helper's parameter names, not the field names.
 */
fun paginaDeEspecies(): PaginaDeModulo = PaginaDeModulo(
    id = "especies",
    titulo = "Catalogo de especies",
    que = "El catalogo completo de especies que el escritorio " +
        "comparte con la aplicacion de campo, con su codigo, su " +
        "nombre cientifico, su nombre comun, el genero, la especie " +
        "y la familia. Importa mas de lo que parece: la especie de " +
        "un arbol es lo que decide QUE ECUACION DE VOLUMEN se le " +
        "aplica, asi que escribir mal una especie no es un error de " +
        "nombre, es un error de volumen.",
    paraQue = "Cuando quieras comprobar como se escribe una especie, " +
        "encontrar su codigo, o saber que sabe el programa de ella. " +
        "No hace falta venir hasta aqui: el mismo buscador se abre " +
        "desde cualquier campo de especie de cualquier modulo, que " +
        "es donde de verdad se usa.",
    comoFunciona = listOf(
        "Escribe en la caja de busqueda: vale el nombre cientifico, " +
            "el nombre comun, el genero, la familia o el codigo.",
        "La lista se filtra mientras escribes; pincha la especie que " +
            "buscabas.",
        "Desde un campo de especie de un modulo, elegirla la escribe " +
            "directamente en la ficha.",
    ),
    herramientas = listOf(
        Herramienta(
            nombre = "Busqueda de especies",
            paraQue = "Encuentra una especie por cualquiera de sus " +
                "nombres o por su codigo.",
            comoSeUsa = "Escribe tres o cuatro letras y espera: la " +
                "tabla se reduce sola. Las columnas son Codigo, " +
                "Nombre cientifico, Nombre comun, Genero, Especie y " +
                "Familia.",
            paraNoSeLeEntiende = "El nombre comun cambia de un pais a " +
                "otro y hasta de una comarca a otra. Para dejar " +
                "constancia en un expediente, el que no se discute es " +
                "el codigo o el nombre cientifico.",
            ordenes = listOf("especie.buscar", "especie.catalogo"),
        ),
        Herramienta(
            nombre = "Ficha de la especie",
            paraQue = "Que sabe el programa de una especie: sus " +
                "nombres, la ecuacion que le toca y de donde sale.",
            comoSeUsa = "Pincha una especie de la lista, o pidela " +
                "desde un guion con su codigo.",
            paraNoSeLeEntiende = "La ecuacion que ensena es la que se " +
                "APLICARIA hoy. Si en un inventario concreto se fijo " +
                "otra a mano, manda la del inventario; eso se mira en " +
                "las ecuaciones del modulo.",
            ordenes = listOf("especie.info", "ecuacion.ver"),
        ),
        Herramienta(
            nombre = "Volumen de un arbol",
            paraQue = "Volumen, area basal, biomasa y carbono de un " +
                "arbol, o de una lista de arboles.",
            comoSeUsa = "Desde un guion o la consola, indicando la " +
                "especie, el diametro y la altura. Tambien acepta " +
                "listas, para resolver muchos arboles de una vez.",
            paraNoSeLeEntiende = "Usa la ecuacion que le toca a esa " +
                "especie. Un arbol sin altura no se puede resolver " +
                "con las ecuaciones que la necesitan, y entonces no " +
                "devuelve volumen en vez de inventarlo.",
            ordenes = listOf("especie.volumen", "especie.altura"),
        ),
    ),
    errores = listOf(
        "Elegir la especie por el nombre comun sin mirar el " +
            "cientifico. Dos especies distintas comparten nombre " +
            "comun en la misma region mas a menudo de lo que parece, " +
            "y cada una puede llevar otra ecuacion de volumen.",
        "Escribir la especie a mano en vez de elegirla del catalogo. " +
            "Un codigo que no esta en el catalogo deja al arbol sin " +
            "ecuacion aplicable y, por tanto, sin volumen.",
    ),
    queNoHace = "No se puede anadir ni editar una especie desde " +
        "aqui, y no guarda nada. Tampoco calcula un inventario: " +
        "resuelve arboles sueltos para comprobar una cuenta.",
    terminos = listOf(
        "especies", "especie", "catalogo", "nombre cientifico",
        "nombre comun", "codigo", "genero", "familia", "buscar especie",
    ),
)
/**
 * Builds the page for the four standalone tools. The que text says "Cuatro utilidades", and
 * comoFunciona has one general step followed by one step per tool, which gives 1 + 4 = 5 steps.
 * Adding or removing a tool therefore means updating that count and the matching step by hand,
 * because nothing derives them from the herramientas list. Only the calculator passes ordenes. The
 * coordinates, planner and connection tools leave the argument out, so the helper's default empty
 * list is used for them. The three errores entries cover the calculator, the planner and the
 * connection, in that order.
 */
fun paginaDeHerramientas(): PaginaDeModulo = PaginaDeModulo(
    id = "herramientas",
    titulo = "Herramientas",
    que = "Cuatro utilidades sueltas que no pertenecen a ningun " +
        "inventario: el calculo de un arbol aislado, la conversion " +
        "entre coordenadas geograficas y UTM, el planificador que " +
        "reparte un numero de parcelas entre estratos, y el " +
        "interruptor de la conexion con Claude.",
    paraQue = "Cuando necesites una cuenta suelta sin abrir ningun " +
        "inventario: comprobar a mano el volumen de un arbol, pasar " +
        "unas coordenadas de un formato a otro, o decidir cuantas " +
        "parcelas levantar en cada estrato ANTES de salir a campo.",
    comoFunciona = listOf(
        "Elige la pestana de la utilidad que necesitas.",
        "En \"Calculadora de arbol\", escribe el DAP y la altura, " +
            "elige la ecuacion y pulsa Calcular.",
        "En \"Coordenadas\", escribe las coordenadas y pulsa la " +
            "conversion que toque.",
        "En \"Planificador de muestreo\", escribe un renglon por " +
            "estrato y pulsa Planificar.",
        "En \"Conexion con Claude\", enciende el puente solo si lo " +
            "vas a usar, y apagalo al terminar.",
    ),
    herramientas = listOf(
        Herramienta(
            nombre = "Calculadora de arbol",
            paraQue = "El volumen de un arbol suelto, con la ecuacion " +
                "que elijas o con una formula propia.",
            comoSeUsa = "Escribe el DAP en centimetros y la altura en " +
                "metros, elige la ecuacion de la lista y pulsa " +
                "\"Calcular\". Para una formula tuya, elige \"Formula " +
                "propia (escribela abajo)\" y escribela con las " +
                "variables D y H; admite ^ ln log exp sqrt pi.",
            paraNoSeLeEntiende = "Esto NO cambia la ecuacion de " +
                "ningun inventario: es una calculadora. Para que un " +
                "inventario use otra ecuacion hay que asignarla en su " +
                "modulo de ecuaciones.",
            ordenes = listOf("especie.volumen", "ecuacion.catalogo"),
        ),
        Herramienta(
            nombre = "Coordenadas",
            paraQue = "Convierte de geografica a UTM y de UTM a " +
                "geografica.",
            comoSeUsa = "Escribe la latitud y la longitud y pulsa " +
                "\"Convertir a UTM\", o escribe este, norte y zona y " +
                "pulsa \"Convertir a geografica\". La casilla " +
                "\"Hemisferio norte\" decide el hemisferio del par " +
                "UTM.",
            paraNoSeLeEntiende = "Los decimales de la latitud y la " +
                "longitud importan mucho mas de lo que parece: a tres " +
                "decimales se pierden alrededor de cien metros. Copia " +
                "las coordenadas enteras.",
        ),
        Herramienta(
            nombre = "Planificador de muestreo",
            paraQue = "Reparte un numero total de parcelas entre los " +
                "estratos, antes de ir a campo.",
            comoSeUsa = "Escribe un renglon por estrato con su " +
                "superficie, su media por hectarea, su desviacion por " +
                "hectarea y el coste por parcela; pon el total de " +
                "parcelas y el minimo por estrato, y pulsa " +
                "\"Planificar\".",
            paraNoSeLeEntiende = "Necesita una media y una desviacion " +
                "de PARTIDA, que salen de un premuestreo previo o de " +
                "un inventario parecido. Sin ese dato no hay nada que " +
                "repartir: el reparto pesa mas donde hay mas " +
                "variabilidad, no donde hay mas superficie.",
        ),
        Herramienta(
            nombre = "Conexion con Claude",
            paraQue = "Abre el puente por el que un asistente externo " +
                "puede usar las ordenes del programa.",
            comoSeUsa = "Pulsa \"Activar la conexion con Claude\". El " +
                "programa escucha en 127.0.0.1 y deja apuntados el " +
                "puerto y la contrasena en un acta; \"Copiar la ruta " +
                "del acta\" la lleva al portapapeles. Para cerrarlo, " +
                "\"Apagar la conexion con Claude\".",
            paraNoSeLeEntiende = "NO se abre sola al arrancar, y es " +
                "una decision de seguridad, no un olvido: encendida, " +
                "deja que un programa de fuera ejecute cualquier " +
                "orden, incluidas las que borran. Un puerto abierto " +
                "que nadie pidio es una puerta abierta que nadie " +
                "vigila. Se cierra siempre al salir del programa.",
        ),
    ),
    errores = listOf(
        "Usar la calculadora para \"corregir\" el volumen de un arbol " +
            "de un inventario. El volumen de un inventario sale de su " +
            "propia ecuacion; si no cuadra, lo que hay que revisar " +
            "es la ecuacion asignada, no copiar un numero a mano.",
        "Planificar con una desviacion inventada. El reparto entre " +
            "estratos depende enteramente de ella: con una desviacion " +
            "a ojo, el plan es a ojo.",
        "Dejar encendida la conexion con Claude despues de usarla.",
    ),
    queNoHace = "Ninguna de estas utilidades guarda nada en los " +
        "inventarios. La calculadora no cambia ecuaciones, el " +
        "conversor no mueve ninguna parcela y el planificador no " +
        "crea el inventario que planifica.",
    terminos = listOf(
        "herramientas", "calculadora", "coordenadas", "utm",
        "geografica", "planificador", "planificar", "claude",
        "conexion", "mcp", "puente", "utilidades",
    ),
)
/**
 * Builds the page for the consoles and scripts. It has six tools. The two interpreter tools list
 * no commands, so they get the default empty ordenes list. The file-output tool lists four
 * identifiers from two prefixes, "archivo." and "informe.". The batch import tool pairs
 * "archivo.importar_lote" with "archivo.respaldo", matching its advice to make a backup first.
 * terminos includes the single letter "r" as a search word; how such a short term matches depends
 * on the code that reads palabras.
 */
fun paginaDeConsola(): PaginaDeModulo = PaginaDeModulo(
    id = "consola",
    titulo = "Consola y guiones",
    que = "Consolas de Python y de R conectadas al programa, con la " +
        "lista completa de ordenes y la historia de lo que se ha " +
        "hecho. Es por donde se automatiza el trabajo repetido: sacar " +
        "veinte informes, cargar arboles en lote, o rehacer un " +
        "calculo con otra ecuacion sin ir pulsando botones uno a " +
        "uno. Todo lo que el programa sabe hacer esta declarado en un " +
        "unico catalogo de ordenes, y la ventana, las dos consolas y " +
        "la linea de ordenes usan ese mismo catalogo: no hay una " +
        "version para guiones y otra para la interfaz.",
    paraQue = "Cuando una tarea se repite. Para un inventario suelto " +
        "es mas rapido el modulo; a partir del tercero igual, un " +
        "guion se escribe una vez y se vuelve a correr cuando haga " +
        "falta, y ademas queda escrito lo que se hizo, que es lo que " +
        "se puede defender despues.",
    comoFunciona = listOf(
        "Abre la pestana \"Ordenes\" y busca en el filtro lo que " +
            "quieras hacer: parcela, volumen, pdf, ecuacion.",
        "Elige una orden y pulsa \"Llevar a Python\" o \"Llevar a R\": " +
            "el ejemplo se escribe solo en la consola.",
        "Ajusta los argumentos y pulsa \"Ejecutar\".",
        "Cuando el guion haga lo que quieres, ve a la pestana " +
            "\"Historia\" y pulsa \"Guardar como guion\".",
    ),
    herramientas = listOf(
        Herramienta(
            nombre = "Python",
            paraQue = "Una consola de Python conectada a las ordenes " +
                "del programa.",
            comoSeUsa = "Escribe y pulsa \"Ejecutar\". \"Detener\" " +
                "corta lo que este corriendo y \"Reiniciar\" arranca " +
                "un interprete limpio.",
            paraNoSeLeEntiende = "El programa NO trae Python dentro, " +
                "y es a proposito: quien usa Python para analisis ya " +
                "tiene el suyo con sus librerias, y una copia " +
                "escondida dentro de la instalacion, con otra version " +
                "y sin sus paquetes, confunde mas de lo que ayuda. Si " +
                "no lo encuentra, se instala desde python.org " +
                "marcando \"Add Python to PATH\", o se le senala a " +
                "mano el ejecutable.",
        ),
        Herramienta(
            nombre = "R",
            paraQue = "La misma consola, en R, con las tablas como " +
                "data.frame.",
            comoSeUsa = "Igual que la de Python: escribir y " +
                "\"Ejecutar\".",
            paraNoSeLeEntiende = "Tampoco viene dentro: se descarga " +
                "de cran.r-project.org, o se senala el Rscript.exe " +
                "que ya tengas. Las ordenes que devuelven una tabla " +
                "llegan ya como data.frame, asi que se les puede " +
                "aplicar mean() directamente sin armarlo a mano.",
        ),
        Herramienta(
            nombre = "Ordenes",
            paraQue = "La lista completa de lo que el programa sabe " +
                "hacer, con sus argumentos y un ejemplo.",
            comoSeUsa = "Filtra por el nombre de la orden o por lo " +
                "que hace. Las columnas son Orden, Que hace, " +
                "Argumentos, Cambia datos y Ejemplo. \"Ver la ayuda " +
                "completa\" abre la ficha entera, \"Copiar el ejemplo" +
                "\" lo lleva al portapapeles.",
            paraNoSeLeEntiende = "Mira SIEMPRE la columna \"Cambia " +
                "datos\" antes de ejecutar en lote. Las ordenes que " +
                "modifican tocan los inventarios de verdad, y algunas " +
                "no se pueden deshacer.",
            ordenes = listOf("programa.ordenes", "programa.ayuda"),
        ),
        Herramienta(
            nombre = "Historia",
            paraQue = "Lo que se ha hecho en esta sesion, listo para " +
                "convertirse en un guion.",
            comoSeUsa = "\"Llevar a la consola\" pone la historia " +
                "entera donde poder ejecutarla, \"Copiar\" la lleva " +
                "al portapapeles y \"Guardar como guion\" escribe un " +
                "archivo ejecutable.",
            paraNoSeLeEntiende = "Solo apunta lo que MODIFICA datos: " +
                "consultar no es una accion que haya que repetir, y " +
                "meterlo ensuciaria el guion. Es la lista de pasos " +
                "para reproducir el trabajo, no un registro de todo " +
                "lo que se miro.",
            ordenes = listOf("programa.historia"),
        ),
        Herramienta(
            nombre = "Carga en lote de archivos de campo",
            paraQue = "Importa todos los archivos de campo de una " +
                "carpeta, uno por uno, y dice que paso con cada uno.",
            comoSeUsa = "Desde la consola, con la orden de " +
                "importacion en lote, indicando la carpeta.",
            paraNoSeLeEntiende = "Haz un respaldo ANTES. Es la orden " +
                "que mas datos mueve de una vez, y si el mapeo de " +
                "columnas no es el que creias, deshacerlo a mano " +
                "cuesta una tarde.",
            ordenes = listOf("archivo.importar_lote", "archivo.respaldo"),
        ),
        Herramienta(
            nombre = "Escribir resultados a un archivo",
            paraQue = "Manda el resultado de unas ordenes a un CSV o " +
                "a un libro de Excel.",
            comoSeUsa = "Con las ordenes de archivo, indicando que " +
                "ordenes ejecutar y donde escribir el archivo.",
            paraNoSeLeEntiende = "Escriben en el disco, encima de un " +
                "archivo que podia existir. Elige un nombre nuevo si " +
                "no quieres perder el anterior.",
            ordenes = listOf(
                "archivo.csv", "archivo.excel",
                "informe.pdf", "informe.excel",
            ),
        ),
    ),
    errores = listOf(
        "Ejecutar en lote una orden que cambia datos sin haber " +
            "hecho un respaldo antes.",
        "Escribir los argumentos por posicion. Van SIEMPRE con " +
            "nombre: un guion con numeros sueltos no se puede " +
            "releer dentro de seis meses, y un guion que no se puede " +
            "releer no se puede defender.",
        "Esperar que la Historia traiga tambien las consultas. Solo " +
            "guarda lo que modifica.",
        "Suponer que el interprete que encuentra el programa es el " +
            "que tu usas. Si tienes varios, senala a mano el que " +
            "lleva tus librerias.",
    ),
    queNoHace = "No trae los interpretes dentro: si no hay Python ni " +
        "R en el equipo, las consolas no arrancan y el resto del " +
        "programa sigue funcionando igual. Y no hay ninguna orden " +
        "que no este en el catalogo: si una tarea no aparece ahi, " +
        "tampoco se puede automatizar, y eso se ve de un vistazo en " +
        "vez de descubrirse a mitad de un guion.",
    terminos = listOf(
        "consola", "consolas", "python", "r", "guion", "guiones",
        "script", "automatizar", "automatizacion", "ordenes", "catalogo",
        "historia", "lote", "interprete",
    ),
)
/**
 * Builds the about page. Its "Creditos de elaboracion" tool passes neither paraNoSeLeEntiende nor
 * ojo. The private Herramienta helper requires paraNoSeLeEntiende because that parameter has no
 * default, so this one call cannot bind to the helper. It binds to the other Herramienta overload,
 * which takes nombre, paraQue and comoSeUsa by the same names. Adding a paraNoSeLeEntiende
 * argument to it would move the call onto the helper. None of the three tools lists any commands.
 * The version text is fixed wording and carries no version number.
 */
fun paginaDeAcercaDe(): PaginaDeModulo = PaginaDeModulo(
    id = "acerca",
    titulo = "Acerca de",
    que = "Dice que es el programa, en que version esta, quien lo " +
        "hizo y que hace con tus datos. Sirve para dos cosas " +
        "concretas: saber que version se tiene delante antes de pedir " +
        "ayuda o informar de un fallo, y saber a quien se atribuye el " +
        "programa.",
    paraQue = "Cuando haga falta el numero de version -al informar " +
        "de un fallo o al comprobar si una actualizacion llego- y " +
        "cuando alguien pregunte de quien es el programa.",
    comoFunciona = listOf(
        "Abre Acerca de en el grupo Utilidades de la barra lateral.",
        "Arriba estan el nombre y la version.",
        "Debajo, lo que hace el programa, los creditos y lo que hace " +
            "con tus datos.",
    ),
    herramientas = listOf(
        Herramienta(
            nombre = "Creditos de elaboracion",
            paraQue = "Quien diseno y desarrollo BelleNo.",
            comoSeUsa = "Se lee. Son los mismos creditos que ensena la " +
                "aplicacion de Android.",
        ),
        Herramienta(
            nombre = "Privacidad y responsabilidad",
            paraQue = "Que hace el programa con los datos, y de quien " +
                "es la responsabilidad tecnica.",
            comoSeUsa = "Se lee. Es el apartado que hay que consultar " +
                "antes de instalar el programa en un equipo de una " +
                "institucion, porque contesta a que sale de este " +
                "ordenador y que no.",
            paraNoSeLeEntiende = "Lo importante de ese apartado: el " +
                "asistente corre en este mismo equipo y no envia nada " +
                "a ninguna empresa de inteligencia artificial; y los " +
                "volumenes son estimaciones de un modelo, que el " +
                "tecnico responsable tiene que validar.",
        ),
        Herramienta(
            nombre = "Version",
            paraQue = "El numero que hay que decir al pedir ayuda o " +
                "informar de un fallo.",
            comoSeUsa = "Sale en la linea de debajo del nombre del " +
                "programa.",
            paraNoSeLeEntiende = "No coincide con la de la aplicacion " +
                "de Android, y es a proposito: son numeraciones " +
                "distintas porque alli la impone la tienda de Google " +
                "y aqui no hay tienda.",
        ),
    ),
    errores = listOf(
        "Confundir la version del escritorio con la de la " +
            "aplicacion de Android. Son numeraciones distintas a " +
            "proposito: la del telefono la impone la tienda de Google, " +
            "y aqui no hay tienda. Que coincidan alguna vez seria " +
            "casualidad.",
        "Respaldar la carpeta del programa creyendo que lleva los " +
            "inventarios dentro. No los lleva: los datos viven aparte, " +
            "para que actualizar el programa no borre nada.",
    ),
    queNoHace = "No calcula, no guarda y no cambia ni un dato. No " +
        "comprueba si hay una version mas nueva ni descarga nada. Y " +
        "NO ensena la ruta de la carpeta de datos: esa ruta lleva " +
        "dentro el nombre de la cuenta de Windows, y esta es justo " +
        "la pantalla que se fotografia para ensenar el programa o " +
        "para pedir ayuda.",
    terminos = listOf(
        "acerca", "creditos", "autor", "version", "quien lo hizo",
        "ramiro", "quintana", "privacidad", "seguridad", "licencia",
        "responsabilidad",
    ),
)
/**
 * Builds the settings page. It has five tools, and none of them passes ordenes, so each gets the
 * helper's default empty list. Every one passes paraNoSeLeEntiende, so all five go through the
 * private helper and fill ojo. The "Idioma del programa" text names four options, and that wording
 * has to be kept in step by hand with whatever the language selector actually offers. The last
 * terminos entry, "cuenta", is the only search word here that relates to the account, trial and
 * access tools; the other words are about the settings page and the language choice.
 */
fun paginaDeAjustes(): PaginaDeModulo = PaginaDeModulo(
    id = "ajustes",
    titulo = "Ajustes",
    que = "Reune lo que se configura una vez y afecta a todo el " +
        "programa. Hoy es el idioma: espanol, ingles o portugues, " +
        "los mismos tres que habla la aplicacion de campo y con el " +
        "mismo catalogo de frases, de modo que una misma etiqueta se " +
        "lee igual en el telefono y aqui.",
    paraQue = "Al empezar a trabajar, si el programa no arranco en " +
        "el idioma que se quiere, y cuando hay que entregar un " +
        "expediente a alguien que no lee espanol.",
    comoFunciona = listOf(
        "Abre Ajustes en el grupo Utilidades de la barra lateral.",
        "Elige el idioma en el desplegable. Los nombres estan " +
            "escritos cada uno en su propio idioma, para que se " +
            "reconozca el suyo aunque el programa este en otro.",
        "El cambio se aplica al momento: no hay que cerrar ni volver " +
            "a abrir nada.",
    ),
    herramientas = listOf(
        Herramienta(
            nombre = "Idioma del programa",
            paraQue = "Elige en que idioma se ve el programa y en que " +
                "idioma salen los archivos que escribe.",
            comoSeUsa = "Cuatro opciones: Automatico -sigue al idioma " +
                "de Windows-, Espanol, English y Portugues. Se guarda " +
                "con tus ajustes, asi que se conserva al actualizar " +
                "el programa.",
            paraNoSeLeEntiende = "Lo que se traduce es el texto que " +
                "lee una persona. Los nombres de las columnas de los " +
                "archivos de datos NO se traducen nunca, y no es un " +
                "olvido: el importador los busca por su nombre " +
                "exacto, asi que traducirlos impediria volver a " +
                "importar lo que se acaba de exportar.",
        ),
        Herramienta(
            nombre = "Automatico (el del sistema)",
            paraQue = "Deja que el idioma lo decida Windows en vez de " +
                "fijarlo.",
            comoSeUsa = "Es lo que viene de fabrica. Si Windows esta " +
                "en portugues, el programa arranca en portugues sin " +
                "que haya que tocar nada.",
            paraNoSeLeEntiende = "Si el equipo esta en un idioma que " +
                "el programa no habla, se usa el espanol, que es el " +
                "idioma en el que esta escrito el original.",
        ),
        Herramienta(
            nombre = "Cuenta de BelleNo",
            paraQue = "Entra con tu cuenta. Es lo que abre el " +
                "programa: sin ella no se usa.",
            comoSeUsa = "Escribe el correo y la contrasena de la " +
                "MISMA cuenta que usas en la aplicacion de campo y " +
                "pulsa Entrar. Comprobar vuelve a preguntarle al " +
                "servidor -sirve justo despues de contratar Premium-, " +
                "y Cerrar sesion borra del equipo la sesion y la " +
                "autorizacion.",
            paraNoSeLeEntiende = "BelleNo Desktop es de pago " +
                "ENTERO: no hay una parte gratuita. Sin sesion " +
                "iniciada no se abre, y quien decide si hay Premium " +
                "es el servidor, no el programa, asi que hace falta " +
                "conexion al menos la primera vez.",
        ),
        Herramienta(
            nombre = "Prueba gratuita",
            paraQue = "Siete dias para probar el programa entero antes " +
                "de pagar.",
            comoSeUsa = "Al entrar con una cuenta que todavia no " +
                "tiene Premium, la puerta ofrece estrenar la prueba. " +
                "Se pulsa una vez y el programa se abre con todo " +
                "dentro.",
            paraNoSeLeEntiende = "La prueba va POR EQUIPO y no por " +
                "cuenta: crear una cuenta nueva no la estrena otra " +
                "vez, y borrar la carpeta de datos tampoco la " +
                "reinicia. Es una sola por ordenador, y una vez " +
                "gastada hace falta Premium.",
        ),
        Herramienta(
            nombre = "Acceso",
            paraQue = "Dice de que se sostiene el derecho a usar el " +
                "programa ahora mismo.",
            comoSeUsa = "Sale junto al plan: Premium, los dias que " +
                "quedan de prueba, o sin acceso.",
            paraNoSeLeEntiende = "Si dice Premium sin firma, ese " +
                "acceso dura lo que dure el programa abierto: el " +
                "servidor todavia no firma la autorizacion y lo que " +
                "no lleva firma no se guarda.",
        ),
    ),
    errores = listOf(
        "Creer que cambiar el idioma traduce los datos. Traduce el " +
            "programa; los nombres que escribio el tecnico se quedan " +
            "como los escribio, que es lo correcto: un rodal no se " +
            "llama distinto en ingles.",
        "Esperar que un expediente ya exportado cambie de idioma al " +
            "cambiar el ajuste. El archivo se escribio con el idioma " +
            "que habia; hay que volver a exportarlo.",
    ),
    queNoHace = "No vende nada: aqui no se contrata Premium, solo se " +
        "entra con la cuenta que ya lo tenga. No guarda la " +
        "contrasena, que se usa para pedir la sesion y se borra del " +
        "campo en el acto. No cambia el formato de los numeros ni de " +
        "las fechas, que siguen el del sistema. No traduce lo que " +
        "escribiste tu -nombres de inventario, de rodal o de especie-, " +
        "porque eso son datos y no texto del programa. Y no traduce " +
        "las cabeceras de columna de los archivos de datos, que son " +
        "el contrato del formato.",
    terminos = listOf(
        "ajustes", "idioma", "idiomas", "ingles", "portugues", "espanol",
        "english", "portugues", "traducir", "traduccion", "configuracion",
        "preferencias", "cuenta",
    ),
)

/** Las herramientas de esta página nombran sus campos a su manera. */
private fun Herramienta(
    nombre: String,
    ordenes: List<String> = emptyList(),
    paraQue: String,
    comoSeUsa: String,
    paraNoSeLeEntiende: String,
) = Herramienta(nombre = nombre, paraQue = paraQue, comoSeUsa = comoSeUsa, ojo = paraNoSeLeEntiende, ordenes = ordenes)

/** La página nombra sus apartados a su manera. */
private fun PaginaDeModulo(
    id: String,
    titulo: String,
    herramientas: List<Herramienta>,
    que: String,
    paraQue: String,
    comoFunciona: List<String>,
    queNoHace: String,
    errores: List<String>,
    terminos: List<String> = emptyList(),
) = PaginaDeModulo(
    id = id, titulo = titulo, objetivo = que, cuandoUsarlo = paraQue, flujo = comoFunciona,
    herramientas = herramientas, loQueNoHace = queNoHace, trampas = errores, palabras = terminos,
)
